/*
 * Small replacement for usb-serial-for-android (not served by the reachable registries): the
 * driver, port and prober types that the app calls, for CDC-ACM devices only.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

interface UsbSerialDriver {
  val ports: List<UsbSerialPort>
}

interface UsbSerialPort {
  var dtr: Boolean
  var rts: Boolean

  fun open(connection: UsbDeviceConnection)

  fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

  fun write(src: ByteArray, timeout: Int)

  /** Reads what arrives within [timeout] ms; 0 when nothing came. */
  fun read(dest: ByteArray, timeout: Int): Int

  fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean)

  fun close()

  /** The values are CDC's own line-coding codes (bDataBits, bCharFormat, bParityType). */
  companion object {
    const val DATABITS_8 = 8
    const val STOPBITS_1 = 0
    const val PARITY_NONE = 0
  }
}

class UsbSerialProber {
  /**
   * This replacement carries no vendor/product table, so it knows no device by its ids; CDC-ACM
   * devices are driven by creating CdcAcmSerialDriver for them.
   */
  fun probeDevice(device: UsbDevice): UsbSerialDriver? = null

  companion object {
    @JvmStatic fun getDefaultProber() = UsbSerialProber()
  }
}
