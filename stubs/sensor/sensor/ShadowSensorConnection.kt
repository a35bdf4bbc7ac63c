/*
 * Shadow of UsbDeviceConnection for the sensor stand-in (Robolectric's own sends every bulk
 * transfer to one pipe and cannot read IN with a timeout): OUT bytes go to the plugged sensor, IN
 * reads are served from its replies within the timeout. Registered in robolectric.properties.
 */
package sensor

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowSensorConnection {

    @RealObject private lateinit var real: UsbDeviceConnection

    private val sensor: SensorStandIn?
        get() = SensorStandIn.plugged[ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName]

    @Implementation
    fun claimInterface(usbInterface: UsbInterface, force: Boolean) = sensor != null

    @Implementation
    fun releaseInterface(usbInterface: UsbInterface) = true

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        if (sensor != null) length else -1

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val sensor = sensor ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            sensor.receive(buffer, offset, length)
        } else {
            sensor.reply(buffer, offset, length, timeout)
        }
    }
}
