/*
 * Small replacement for usb-serial-for-android's CDC-ACM driver: claims the communications and
 * data interfaces, sets line coding and DTR/RTS by control transfers and moves data over the bulk
 * endpoints.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

/**
 * Drives a CDC-ACM device through a single port: open finds the communications and data interfaces
 * by class, claims both and picks the bulk endpoints before keeping the connection, so later
 * calls, setting dtr or rts included, throw IOException until open succeeds or after close.
 */
class CdcAcmSerialDriver(device: UsbDevice) : UsbSerialDriver {
  override val ports: List<UsbSerialPort> = listOf(CdcAcmSerialPort(device))
}

private class CdcAcmSerialPort(private val device: UsbDevice) : UsbSerialPort {

  private var connection: UsbDeviceConnection? = null
  private lateinit var interfaces: List<UsbInterface>
  private lateinit var readEndpoint: UsbEndpoint
  private lateinit var writeEndpoint: UsbEndpoint

  override var dtr = false
    set(value) {
      field = value
      sendControlLineState()
    }

  override var rts = false
    set(value) {
      field = value
      sendControlLineState()
    }

  override fun open(connection: UsbDeviceConnection) {
    if (this.connection != null) throw IOException("Port already open")
    val all = (0 until device.interfaceCount).map(device::getInterface)
    val control = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
        ?: throw IOException("No CDC communications interface")
    val data = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
        ?: throw IOException("No CDC data interface")
    interfaces = listOf(control, data)
    for (usbInterface in interfaces) {
      if (!connection.claimInterface(usbInterface, true)) throw IOException("Could not claim interface ${usbInterface.id}")
    }
    val bulk = (0 until data.endpointCount).map(data::getEndpoint).filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
    readEndpoint = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: throw IOException("No bulk IN endpoint")
    writeEndpoint = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: throw IOException("No bulk OUT endpoint")
    this.connection = connection
  }

  override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
    // Stop bits go out as given, unlike the library, which maps its own stop-bit constants to CDC
    // codes and rejects baud rates below one.
    val lineCoding = byteArrayOf(
        baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
        stopBits.toByte(), parity.toByte(), dataBits.toByte())
    controlTransfer(SET_LINE_CODING, 0, lineCoding)
  }

  private fun sendControlLineState() =
      controlTransfer(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)

  private fun controlTransfer(request: Int, value: Int, data: ByteArray?) {
    val sent = openConnection().controlTransfer(
        REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value, interfaces[0].id, data, data?.size ?: 0, CONTROL_TIMEOUT_MS)
    if (sent < 0) throw IOException("Control transfer $request failed")
  }

  override fun write(src: ByteArray, timeout: Int) {
    var offset = 0
    while (offset < src.size) {
      val sent = openConnection().bulkTransfer(writeEndpoint, src, offset, src.size - offset, timeout)
      if (sent <= 0) throw IOException("Write failed after $offset of ${src.size} bytes")
      offset += sent
    }
  }

  override fun read(dest: ByteArray, timeout: Int): Int =
      openConnection().bulkTransfer(readEndpoint, dest, dest.size, timeout).coerceAtLeast(0)

  override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) =
      throw UnsupportedOperationException("CDC-ACM has no request to purge buffers")

  override fun close() {
    val open = openConnection()
    connection = null
    interfaces.forEach { open.releaseInterface(it) }
    open.close()
  }

  private fun openConnection() = connection ?: throw IOException("Port not open")

  private companion object {
    const val REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21
    const val SET_LINE_CODING = 0x20
    const val SET_CONTROL_LINE_STATE = 0x22
    const val CONTROL_TIMEOUT_MS = 5000
  }
}
