/*
 * Drives a serial sensor over USB: it lists attached serial devices, opens one after the user
 * grants USB permission, sends a cyclic voltammetry script and turns the streamed reply into
 * per-cycle sweeps that are reduced to one result. Connection setup and each measurement run on
 * their own worker threads, while every callback to the caller is posted to the main looper
 * through the shared handler. The port, receivers, connected device and the volatile cancel flag
 * are shared between those threads and the broadcast receivers. connect must succeed before
 * startMeasurement. An unplug or disconnect closes the port, which makes the measurement thread's
 * blocking read fail and end the run.
 */
package com.fenratia.app.bt

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class RealSensitUSB(private val context: Context) : ISensitBT {

    /**
     * Every callback to the caller goes through this main-looper handler, so the UI sees results
     * in posting order no matter which thread produced them.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    private var port: UsbSerialPort? = null
    private var permissionReceiver: BroadcastReceiver? = null
    private var permissionTimeoutRunnable: Runnable? = null

    /**
     * Written from main-thread receivers and disconnect, and read by the measurement worker
     * thread, so it is volatile for cross-thread visibility.
     */
    @Volatile private var measurementCancelled = false
    /**
     * Allows only one measurement at a time; it is set by compareAndSet in startMeasurement and
     * cleared in that worker's finally block.
     */
    private val isMeasuring = AtomicBoolean(false)
    private var detachReceiver: BroadcastReceiver? = null
    private var onDisconnected: (() -> Unit)? = null
    /**
     * Kept only so the detach receiver can tell whether the unplugged device is the one in use.
     */
    private var connectedUsbDevice: UsbDevice? = null

    private companion object {
        const val BAUD_RATE = 230_400
        const val WRITE_TIMEOUT_MS = 2_000
        const val READ_TIMEOUT_MS = 250
        const val PURGE_READ_TIMEOUT_MS = 50
        const val PURGE_DRAIN_MS = 400L
        const val FIRST_DATA_TIMEOUT_MS = 20_000L
        const val POST_DATA_IDLE_TIMEOUT_MS = 5_000L
        const val PERMISSION_TIMEOUT_MS = 30_000L
        const val MEASUREMENT_TIMEOUT_FLOOR_MS = 90_000L
        const val MEASUREMENT_TIMEOUT_HEADROOM_MS = 30_000L
        const val ACTION_USB_PERMISSION = "com.fenratia.app.USB_PERMISSION"
    }

    // ── Scan (list plugged-in USB serial devices) ───────────────────────────

    override fun scanDevices(onFound: (List<BTDevice>) -> Unit, onError: (String) -> Unit) {
        // Scanning is a single synchronous pass over the devices already attached, so nothing
        // keeps running afterwards.
        try {
            val devices = usbManager.deviceList.values
                .filter { findDriver(it) != null }
                .map { BTDevice(displayName(it), it.deviceName) }
            handler.post { onFound(devices) }
        } catch (e: Exception) {
            handler.post { onError("Could not search for the sensor. Unplug it, plug it back in, and try again. (${e.message})") }
        }
    }

    /**
     * There is nothing to stop, because scanDevices finishes within one call.
     */
    override fun stopScan() { /* no-op */ }

    // ── Connect (with one-time USB permission) ──────────────────────────────

    override fun connect(address: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // The address is the deviceName that scanDevices put into each BTDevice, so connect finds
        // a device only if it is still attached.
        val device = usbManager.deviceList.values.firstOrNull { it.deviceName == address }
        if (device == null) {
            onError("No sensor found. Plug the Sensit SMART into the phone's USB-C port and tap Scan again.")
            return
        }
        if (usbManager.hasPermission(device)) {
            openPort(device, onSuccess, onError)
        } else {
            requestPermission(device, onSuccess, onError)
        }
    }

    private fun requestPermission(device: UsbDevice, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Drops any earlier pending request, along with its timeout, so two receivers and two
        // timers never race for the same prompt.
        unregisterPermissionReceiver()

        permissionReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != ACTION_USB_PERMISSION) return
                // Unregistering also cancels the pending timeout runnable, so onError is not
                // raised later for a prompt that was already answered.
                unregisterPermissionReceiver()
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openPort(device, onSuccess, onError)
                } else {
                    handler.post {
                        onError("USB access was denied. Tap Scan again and choose Allow so the app can talk to the sensor.")
                    }
                }
            }
        }

        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, a runtime receiver must declare whether other apps may send to it;
            // this one accepts only broadcasts from inside the app.
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(permissionReceiver, filter)
        }

        // From Android 12 the flag must be given explicitly, and it is mutable so the system can
        // add EXTRA_PERMISSION_GRANTED to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // setPackage makes the broadcast explicit, so it reaches the not-exported receiver
        // registered above.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        val pi = PendingIntent.getBroadcast(context, 0, intent, flags)
        usbManager.requestPermission(device, pi)

        // The system prompt can be dismissed and never calls back — time out cleanly.
        permissionTimeoutRunnable = Runnable {
            // This runs on the main looper through the handler, so onError is called directly and
            // not posted.
            unregisterPermissionReceiver()
            onError("The USB permission prompt was not answered. Unplug the sensor, plug it back in, and tap Scan again.")
        }
        handler.postDelayed(permissionTimeoutRunnable!!, PERMISSION_TIMEOUT_MS)
    }

    private fun openPort(device: UsbDevice, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Opening and configuring the port block on USB transfers, so they run off the main thread
        // and report back through the handler.
        Thread {
            try {
                val driver = findDriver(device)
                    ?: throw IOException("This USB device is not a Sensit SMART. Check that the right sensor is plugged in.")
                val connection = usbManager.openDevice(device)
                    ?: throw IOException("Could not open the sensor. Unplug it, plug it back in, and allow USB access when asked.")

                // Releases any port that is already open before the new one takes its place in the
                // field.
                closePort()
                // Only the first serial port of the driver is used.
                val p = driver.ports[0]
                p.open(connection)
                try {
                    p.setParameters(BAUD_RATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                } catch (e: Exception) {
                    // port is still null, so closePort can't release this one.
                    try { p.close() } catch (_: Exception) {}
                    throw e
                }
                // Assert DTR/RTS so a CDC-ACM device is ready to accept data.
                try { p.dtr = true } catch (_: Exception) {}
                try { p.rts = true } catch (_: Exception) {}

                // The field is set only after configuration succeeds, so startMeasurement keeps
                // seeing null until the port is fully ready.
                port = p
                connectedUsbDevice = device
                registerDetachReceiver()
                handler.post { onSuccess() }
            } catch (e: Exception) {
                closePort()
                handler.post {
                    onError("Could not connect to the sensor. Unplug it, plug it back in, and tap Scan again. (${e.message})")
                }
            }
        }.start()
    }

    private fun findDriver(device: UsbDevice): UsbSerialDriver? {
        // The library's prober is tried first, and the CDC-ACM fallback is used only when it
        // recognises nothing.
        UsbSerialProber.getDefaultProber().probeDevice(device)?.let { return it }
        // Fall back to a plain CDC-ACM driver for any device with a communications interface.
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_COMM) {
                return CdcAcmSerialDriver(device)
            }
        }
        return null
    }

    private fun displayName(device: UsbDevice): String {
        val product = try { device.productName } catch (_: Exception) { null }
        // If reading the product name throws, or the name is blank, a fixed label is shown.
        return if (!product.isNullOrBlank()) product else "Sensit SMART (USB)"
    }

    // ── Measurement ─────────────────────────────────────────────────────────

    override fun startMeasurement(
        params: MethodScript.CvParams,
        onProgress: (Int) -> Unit,
        onSample: (LiveSample) -> Unit,
        onResult: (MeasurementResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // Takes a local copy of the port; a later closePort sets the field to null, but this
        // thread keeps its reference, and its reads then throw.
        val p = port
        if (p == null) { onError("No sensor connected. Tap Scan for Devices and connect before measuring."); return }
        if (!isMeasuring.compareAndSet(false, true)) { onError("A measurement is already running. Wait for it to finish."); return }
        // Clears a cancel left by an earlier disconnect or unplug, which would otherwise abort
        // this run at once.
        measurementCancelled = false

        Thread {
            try {
                val cycleCurrentsUa = mutableListOf<Double>()
                var lastSweep: MethodScript.Sweep? = null
                var lastPeak: MethodScript.PeakInfo? = null
                // runMeasurement already posts its progress to the main looper, in order with the final 100.
                val sweeps = runMeasurement(p, params, onSample) { pct -> onProgress(pct.coerceIn(0, 99)) }
                // Empty output and output whose sweeps are all empty give the same no-readings
                // error.
                if (sweeps.isEmpty() || sweeps.all { it.isEmpty }) {
                    handler.post { onError("The sensor did not send any readings. Unplug it, plug it back in, and scan again.") }
                    return@Thread
                }
                // Every requested cycle must have come back; a partial set is reported as an error.
                if (sweeps.size < params.cycles) {
                    handler.post {
                        onError("The measurement ended early — only ${sweeps.size} of ${params.cycles} " +
                            "scans came back. Check the sensor is firmly plugged in, then run the scan again.")
                    }
                    return@Thread
                }

                // Collect each cycle's highest current (µA); the last cycle's peak info goes with
                // them into the aggregate result.
                for (sw in sweeps) {
                    lastSweep = sw
                    val pk = MethodScript.peakInfo(sw)
                    lastPeak = pk
                    // Currents arrive in amperes and are scaled to µA; for example, a maximum of
                    // 2.5e-6 A is stored as 2.5. A sweep with no currents adds 0.0.
                    cycleCurrentsUa.add((sw.currents.maxOrNull() ?: 0.0) * 1e6)
                }

                // A null aggregate is handled below as a signal that is too weak.
                val aggregate = MethodScript.computeAggregateResult(cycleCurrentsUa, lastPeak)
                if (aggregate == null) {
                    val plotDiag = lastSweep?.let { s ->
                        val peakUa = (s.currents.maxOrNull() ?: 0.0) * 1e6
                        val minUa = (s.currents.minOrNull() ?: 0.0) * 1e6
                        // Builds a short diagnostic from the last sweep only, giving its point
                        // count and current range in µA.
                        String.format(" (%d points, current ran %.2f to %.2f µA)", s.size, minUa, peakUa)
                    } ?: ""
                    val shown = cycleCurrentsUa.joinToString(", ") { "%.5f".format(it) }
                    handler.post {
                        onError(
                            ("Signal too weak to trust$plotDiag — highest current %.5f µA, need ≥ %.5f µA. " +
                                "Check that the electrode is wetted and making contact, then re-run (cycles: [%s]).")
                                    .format(cycleCurrentsUa.average(), MethodScript.MIN_SIGNAL_UA, shown)
                        )
                    }
                    return@Thread
                }
                // Both posts join the main-looper queue behind the earlier progress posts, so the
                // caller sees 100 before the result.
                handler.post { onProgress(100) }
                handler.post { onResult(aggregate) }
            } catch (e: Exception) {
                // The cancel flag is set by an unplug or by disconnect, and closing the port makes
                // the pending read throw, so that error is reported as a disconnect.
                val msg = if (measurementCancelled) {
                    "Sensor disconnected. Plug it back in and connect again."
                } else {
                    // A non-blank IOException message, such as the ones built in runMeasurement,
                    // is shown as it is. Any other exception is shown with its class name.
                    e.message?.takeIf { e is IOException && it.isNotBlank() }
                        ?: "The measurement could not be completed. Unplug the sensor, plug it back in, and try again. (${e.javaClass.simpleName}: ${e.message ?: "no detail"})"
                }
                handler.post { onError(msg) }
            } finally {
                isMeasuring.set(false)
            }
        }.start()
    }

    private fun runMeasurement(
        p: UsbSerialPort,
        params: MethodScript.CvParams,
        onSample: (LiveSample) -> Unit,
        onProgress: (Int) -> Unit
    ): List<MethodScript.Sweep> {
        purgeStaleInput(p)

        // Each script line is sent as ASCII ending in a newline, and cancellation is checked
        // between lines.
        val script = MethodScript.cvScript(params)
        val scriptLines = script.lines()
        for (line in scriptLines) {
            if (measurementCancelled) throw IOException("Measurement cancelled")
            p.write((line + "\n").toByteArray(Charsets.US_ASCII), WRITE_TIMEOUT_MS)
        }

        // One sweep per cycle; boundaries come from markers in the sensor's output.
        val sweeps = mutableListOf<MethodScript.Sweep>()
        var potentials = mutableListOf<Double>()
        var currents = mutableListOf<Double>()

        // Close the in-progress sweep as a completed cycle (nothing happens when it is empty).
        fun closeSweep() {
            if (currents.isNotEmpty() || potentials.isNotEmpty()) {
                sweeps.add(MethodScript.Sweep(potentials, currents))
                potentials = mutableListOf()
                currents = mutableListOf()
            }
        }

        // Expected points across all cycles, used only for the live progress percentage (0..99).
        val expectedPoints = (params.expectedPoints * params.cycles).coerceAtLeast(1)

        // 'M' markers to see before data points are recorded (one more when equilibration runs).
        val warmupMarkers = if (params.equilibrationS > 0) 2 else 1

        val started = System.currentTimeMillis()
        val deadline = started + totalTimeoutMs(params)
        // Updated on every parsed data package, even one that arrives before the warm-up markers.
        // The idle timeout below measures from here.
        var lastDataAt = started
        var seenWarmupMarkers = 0
        var runEnded = false
        var pointsSeen = 0

        // The line buffer persists across reads so a line split between reads is reassembled.
        val rbuf = ByteArray(1024)
        val lineBuf = ByteArrayOutputStream()

        while (true) {
            if (measurementCancelled) throw IOException("Measurement cancelled")
            val now = System.currentTimeMillis()

            // The whole run took longer than its time limit: fail rather than analyse a partial set.
            if (now > deadline) {
                // Elapsed whole seconds, used only in the message.
                val elapsed = (now - started) / 1000
                throw IOException(
                    "The sensor stopped part-way through the measurement (after ${elapsed}s, " +
                    "${sweeps.size} of ${params.cycles} scans complete). Check the sensor is " +
                    "firmly plugged in, then run the scan again."
                )
            }
            // Points have arrived but none for POST_DATA_IDLE_TIMEOUT_MS: treat that as the end of
            // the run and analyse what was captured.
            if (pointsSeen > 0 && now - lastDataAt > POST_DATA_IDLE_TIMEOUT_MS) break
            // No data points at all within FIRST_DATA_TIMEOUT_MS is a hard error.
            if (pointsSeen == 0 && now - started > FIRST_DATA_TIMEOUT_MS) {
                throw IOException("The sensor did not send any readings. Unplug it, plug it back in, and scan again.")
            }

            // Waits up to READ_TIMEOUT_MS, so the cancel and timeout checks above run at least
            // that often even when the sensor is silent.
            val n = p.read(rbuf, READ_TIMEOUT_MS)
            if (n <= 0) continue

            // Split the received bytes into lines and handle each complete line.
            for (k in 0 until n) {
                val b = rbuf[k]
                // Bytes are gathered until a newline arrives; trim removes a trailing carriage
                // return and spaces before the line is matched.
                if (b == '\n'.code.toByte()) {
                    val line = String(lineBuf.toByteArray(), Charsets.US_ASCII).trim()
                    lineBuf.reset()
                    // A blank line after data points ends the run.
                    val isCycleSeparator = line.isEmpty()
                    when {
                        // The branch order matters. A blank line ends the run only after points
                        // and warm-up; otherwise it falls through to the next branch and is
                        // ignored, like "e".
                        isCycleSeparator && pointsSeen > 0 && seenWarmupMarkers >= warmupMarkers -> {
                            closeSweep(); runEnded = true
                        }
                        line.isEmpty() || line == "e" -> {}
                        line.startsWith("!") -> {
                            // Scripting error from the sensor: name the failing script line so a
                            // method fault is distinguishable from a real connection fault.
                            val lineNo = Regex("Line (\\d+)").find(line)?.groupValues?.get(1)?.toIntOrNull()
                            val badLine = lineNo?.let { scriptLines.getOrNull(it - 1) }
                            val where = badLine?.let { " at \"$it\"" } ?: ""
                            throw IOException("the sensor rejected the measurement script ($line)$where. " +
                                "This is a method/script fault, not a connection fault.")
                        }
                        // 'M' marker (5 characters): a measurement stage has started.
                        line.startsWith("M") && line.length == 5 -> {
                            // Progress 1 shows the run has started before any data points arrive.
                            seenWarmupMarkers++
                            handler.post { onProgress(1) }
                        }
                        // 'C' marker (5 characters) ends the current scan.
                        line.startsWith("C") && line.length == 5 -> closeSweep()
                        // '-' ends the current scan.
                        line == "-" -> closeSweep()
                        // Lines that parseDataPackage cannot read give null and are ignored. A
                        // valid one gives a potential and a current in amperes.
                        line.startsWith("P") -> MethodScript.parseDataPackage(line)?.let { (pot, amp) ->
                            lastDataAt = System.currentTimeMillis()
                            // Data package: recorded only once the warm-up markers have been seen.
                            if (seenWarmupMarkers >= warmupMarkers) {
                                currents.add(amp)
                                potentials.add(pot)
                                pointsSeen++
                                val sample = LiveSample(potentials.size - 1, pot, amp * 1e6)
                                handler.post { onSample(sample) }
                                // Integer percentage of all expected points; it is capped at 99 so
                                // only the final post from the caller reports 100.
                                val pct = (pointsSeen * 100) / expectedPoints
                                handler.post { onProgress(pct.coerceIn(0, 99)) }
                            }
                        }
                        // '*' ends the whole run — close the trailing sweep and finish.
                        line == "*" && seenWarmupMarkers >= warmupMarkers -> {
                            closeSweep(); runEnded = true
                        }
                    }
                } else {
                    lineBuf.write(b.toInt())
                }
                // Any bytes left in this read after the end of the run are not processed.
                if (runEnded) break
            }
            if (runEnded) break
        }

        // Does nothing when the sweep is empty, so a run ended by '*', a separator or a 'C' marker
        // is not counted twice.
        closeSweep()   // flush a sweep left open when the run ended by the idle timeout

        // Log every sweep's raw points for diagnosis.
        for (sw in sweeps) dumpRawTrace(sw)

        return sweeps
    }

    // Log one sweep's raw data to logcat under RAW_TAG: point index, potential (V) and current (µA).
    private val RAW_TAG = "FenraTiaRaw"
    private fun dumpRawTrace(sw: MethodScript.Sweep) {
        try {
            val n = sw.size
            Log.i(RAW_TAG, "SWEEP_BEGIN points=$n")
            if (n > 0) {
                val pk = MethodScript.peakInfo(sw)
                // The current with the largest absolute value, in µA, is reported as a magnitude
                // whatever its sign.
                val maxAbsUa = abs((sw.currents.maxByOrNull { abs(it) } ?: 0.0) * 1e6)
                Log.i(RAW_TAG, "anodic_peak raw_uA=%.5f height_uA=%.5f E=%.4f idx=%d max_abs_uA=%.5f"
                    .format(pk?.rawCurrentUa ?: 0.0, pk?.heightUa ?: 0.0,
                        pk?.potentialV ?: 0.0, pk?.index ?: -1, maxAbsUa))
            }
            // CSV-style lines, logged in chunks of about 3000 characters to stay under the logcat
            // message size limit.
            val sb = StringBuilder()
            for (i in 0 until n) {
                // One line per point: index, potential to six decimals, and current in µA.
                val line = "%d,%.6f,%.6f\n".format(i, sw.potentials[i], sw.currents[i] * 1e6)
                sb.append(line)
                // Flushes the buffer once it passes 3000 characters, so each log call stays within
                // the message limit and no point line is split between calls.
                if (sb.length > 3000) { Log.i(RAW_TAG, sb.toString()); sb.setLength(0) }
            }
            if (sb.isNotEmpty()) Log.i(RAW_TAG, sb.toString())
            Log.i(RAW_TAG, "SWEEP_END")
        } catch (e: Exception) {
            // Logging problems are caught here so they never fail the measurement that called
            // this.
            Log.w(RAW_TAG, "raw trace dump failed: ${e.message}")
        }
    }

    /** Drain bytes left over from an earlier measurement so they can't corrupt this one. */
    private fun purgeStaleInput(p: UsbSerialPort) {
        // Flushes only the hardware read buffer; the write side is left alone.
        try { p.purgeHwBuffers(false, true) } catch (_: Exception) { /* best effort; the drain below covers it */ }
        val buf = ByteArray(1024)
        val drainUntil = System.currentTimeMillis() + PURGE_DRAIN_MS
        // Stops at the first read that returns nothing within PURGE_READ_TIMEOUT_MS; a device that
        // keeps sending is drained for at most PURGE_DRAIN_MS.
        while (System.currentTimeMillis() < drainUntil) {
            val n = try { p.read(buf, PURGE_READ_TIMEOUT_MS) } catch (_: Exception) { 0 }
            if (n <= 0) break
        }
    }

    // ── Connection monitoring (unplug detection) ────────────────────────────

    override fun setOnDeviceDisconnectedListener(listener: () -> Unit) { onDisconnected = listener }

    /**
     * Replaces any earlier detach receiver, so one open port never has two listeners.
     */
    private fun registerDetachReceiver() {
        unregisterDetachReceiver()
        detachReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return
                val detached = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                }
                // Compared by deviceName, because the device in the broadcast is a separate object
                // from the stored one.
                if (detached != null && detached.deviceName == connectedUsbDevice?.deviceName) {
                    // The flag is set before the port closes, so the read failure that follows is
                    // reported as a disconnect and not as a generic error.
                    measurementCancelled = true
                    closePort()
                    unregisterDetachReceiver()
                    connectedUsbDevice = null
                    handler.post { onDisconnected?.invoke() }
                }
            }
        }
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(detachReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(detachReceiver, filter)
        }
    }

    private fun unregisterDetachReceiver() {
        // Errors from unregistering, such as the receiver no longer being registered, are ignored,
        // and the field is cleared anyway.
        detachReceiver?.let { try { context.unregisterReceiver(it) } catch (_: Exception) {} }
        detachReceiver = null
    }

    // ── Cleanup ─────────────────────────────────────────────────────────────

    private fun totalTimeoutMs(p: MethodScript.CvParams): Long {
        // Equilibration plus the sweep time of every cycle, with 50% margin and fixed headroom,
        // never below the floor.
        val spanV = abs(p.vertex1V - p.beginV) + abs(p.vertex2V - p.vertex1V) + abs(p.beginV - p.vertex2V)
        // With a non-positive scan rate the sweep time counts as zero, so only equilibration and
        // headroom count toward the limit.
        val sweepSec = if (p.scanRateVs > 0.0) spanV / p.scanRateVs else 0.0
        // Seconds times 1500 gives milliseconds with the 50% margin. For example, a 0.8 V rise and
        // fall at 0.1 V/s is 16 s per cycle; 3 cycles plus 5 s of equilibration gives 53 × 1500 =
        // 79,500, plus 30,000 = 109,500 ms, which is above the floor.
        val total = ((p.equilibrationS + sweepSec * p.cycles) * 1500).toLong() + MEASUREMENT_TIMEOUT_HEADROOM_MS
        return maxOf(MEASUREMENT_TIMEOUT_FLOOR_MS, total)
    }

    /**
     * Sets the cancel flag first, so a measurement in progress ends with the disconnect message
     * once its read fails on the closed port.
     */
    override fun disconnect() {
        measurementCancelled = true
        closePort()
        unregisterPermissionReceiver()
        unregisterDetachReceiver()
        connectedUsbDevice = null
    }

    private fun closePort() {
        // Closing errors are ignored, and the field is cleared either way, so this can be called
        // repeatedly and with no port open.
        try { port?.close() } catch (_: Exception) {}
        port = null
    }

    private fun unregisterPermissionReceiver() {
        // Cancels the pending permission timeout as well, so every path that ends a request stops
        // the timer.
        permissionTimeoutRunnable?.let { handler.removeCallbacks(it) }
        permissionTimeoutRunnable = null
        permissionReceiver?.let { try { context.unregisterReceiver(it) } catch (_: Exception) {} }
        permissionReceiver = null
    }
}
