/*
 * Stand-in for the USB potentiostat, for Robolectric (a device cannot be had here). It is a USB
 * device with a CDC communications interface and a data interface with bulk IN/OUT endpoints,
 * plugged in and out through Robolectric's UsbManager. It reads MethodScript lines up to the blank
 * line that ends a script, checks every line, and runs the script's loops: a constant-potential
 * loop and a cyclic sweep stepped from the script's own begin, vertex and step values, with
 * currents from the sample on its electrode. Its replies are queued for bulk IN reads.
 */
package sensor

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.robolectric.Shadows.shadowOf

class SensorStandIn(deviceName: String = "/dev/bus/usb/001/002") {

    /** Peak current (µA) that the sample on the electrode gives at [PEAK_V]. */
    @Volatile var samplePeakUa = 2.0

    val device: UsbDevice = buildDevice(deviceName)

    private val lineBuffer = StringBuilder()
    private val script = mutableListOf<String>()
    private val replies = LinkedBlockingQueue<Byte>()

    fun plug(context: Context, permissionGranted: Boolean) {
        plugged[device.deviceName] = this
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permissionGranted)
    }

    /** Pulls the plug, and Android tells the apps. */
    fun unplug(context: Context) {
        plugged.remove(device.deviceName)
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Bytes from the bulk OUT endpoint. */
    @Synchronized
    fun receive(bytes: ByteArray, offset: Int, length: Int): Int {
        for (i in offset until offset + length) {
            val c = bytes[i].toInt().toChar()
            if (c != '\n') {
                lineBuffer.append(c)
                continue
            }
            val line = lineBuffer.toString().trim()
            lineBuffer.setLength(0)
            if (line.isNotEmpty()) {
                script += line
            } else if (script.isNotEmpty()) {
                send(run(script.toList()))
                script.clear()
            }
        }
        return length
    }

    /** A bulk IN read: waits at most [timeoutMs] for the first byte, then takes what is queued. */
    fun reply(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        var n = 0
        var next = replies.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        while (next != null) {
            buffer[offset + n++] = next
            next = if (n < length) replies.poll() else null
        }
        return n
    }

    private fun send(text: String) = text.toByteArray(Charsets.US_ASCII).forEach { replies.put(it) }

    private fun run(lines: List<String>): String {
        val out = StringBuilder("e\n")
        val commands = lines.map { it.split(' ') }
        commands.forEachIndexed { i, args ->
            if (!readable(args)) return out.append("!0004: Line ${i + 1}\n").toString()
        }
        var loop = 0
        for (args in commands) {
            val cv = args[0] == "meas_loop_cv"
            val potentials = when {
                // meas_loop_cv p c begin vertex1 vertex2 step rate [nscans(N)]
                cv -> sweep(value(args[3]), value(args[4]), value(args[5]), value(args[6]))
                // meas_loop_ca p c E interval time
                args[0] == "meas_loop_ca" -> List((value(args[5]) / value(args[4])).roundToInt()) { value(args[3]) }
                else -> continue
            }
            out.append("M%04d\n".format(loop++))
            repeat(if (cv) args.getOrNull(8)?.let(::nscans) ?: 1 else 1) {
                potentials.forEach { e -> out.append("P${encode("da", e, 'm', 1e-3)};${encode("ba", currentA(e), 'n', 1e-9)}\n") }
                if (cv) out.append("-\n")
            }
            out.append("*\n")
        }
        return out.toString()
    }

    private fun currentA(potentialV: Double) =
        samplePeakUa * 1e-6 * exp(-((potentialV - PEAK_V) / PEAK_WIDTH_V).let { it * it })

    companion object {
        const val PEAK_V = 0.3
        const val PEAK_WIDTH_V = 0.1
        private const val SERIAL = "0001"

        /** Sensors plugged in, by device name; the connection shadow finds its sensor here. */
        val plugged = ConcurrentHashMap<String, SensorStandIn>()

        private val PREFIX = mapOf('a' to 1e-18, 'f' to 1e-15, 'p' to 1e-12, 'n' to 1e-9, 'u' to 1e-6,
            'm' to 1e-3, 'k' to 1e3, 'M' to 1e6, 'G' to 1e9, 'T' to 1e12, 'P' to 1e15, 'E' to 1e18)
        private val VALUE = Regex("-?\\d+(\\.\\d+)?[afpnumkMGTPE]?")
        private val NAME = Regex("[a-z]+")
        private val NSCANS = Regex("nscans\\((\\d+)\\)")

        /** Argument kinds per command: n a variable or range name, v a value with an SI prefix. */
        private val COMMANDS = mapOf(
            "e" to "", "var" to "n", "set_pgstat_chan" to "v", "set_pgstat_mode" to "v",
            "set_max_bandwidth" to "v", "set_range_minmax" to "nvv", "set_range" to "nv",
            "set_autoranging" to "nvv", "set_e" to "v", "cell_on" to "", "cell_off" to "",
            "meas_loop_ca" to "nnvvv", "meas_loop_cv" to "nnvvvvv", "pck_start" to "",
            "pck_add" to "n", "pck_end" to "", "endloop" to "", "on_finished:" to "")

        private fun readable(args: List<String>): Boolean {
            val kinds = COMMANDS[args[0]] ?: return false
            val given = args.drop(1)
            val extra = given.drop(kinds.length)
            val optionalScans = args[0] == "meas_loop_cv" && extra.size == 1 && nscans(extra[0]) != null
            return given.size >= kinds.length && (extra.isEmpty() || optionalScans) &&
                kinds.indices.all { if (kinds[it] == 'n') NAME.matches(given[it]) else VALUE.matches(given[it]) }
        }

        private fun nscans(arg: String) = NSCANS.matchEntire(arg)?.groupValues?.get(1)?.toInt()

        private fun value(text: String): Double {
            val prefix = PREFIX[text.last()]
            return if (prefix == null) text.toDouble() else text.dropLast(1).toDouble() * prefix
        }

        /** begin to vertex 1 to vertex 2 and back to begin, one step apart. */
        private fun sweep(begin: Double, vertex1: Double, vertex2: Double, step: Double): List<Double> {
            val points = mutableListOf<Double>()
            for ((from, to) in listOf(begin to vertex1, vertex1 to vertex2, vertex2 to begin)) {
                val steps = (abs(to - from) / step).roundToInt()
                for (k in 0 until steps) points += from + (to - from) * k / steps
            }
            return points + begin
        }

        /** A MethodScript variable: type, value over the prefix's unit plus 0x8000000 in 7 hex digits, prefix. */
        private fun encode(type: String, value: Double, prefix: Char, unit: Double) =
            "%s%07X%c".format(type, (value / unit).roundToLong() + 0x8000000, prefix)

        private fun buildDevice(name: String): UsbDevice {
            val control = UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1)
            control.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)))
            val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            data.setEndpoints(arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            val configuration = UsbConfiguration(1, "CDC", 0x80, 50)
            configuration.setInterfaces(arrayOf(control, data))
            return UsbDevice.Builder(name, 0x2FE3, 0x0100, UsbConstants.USB_CLASS_MISC, 2, 1, "Stand-in",
                "Sensor stand-in", "1.0", arrayOf(configuration), SERIAL, false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String?) = SERIAL
                })
        }
    }
}
