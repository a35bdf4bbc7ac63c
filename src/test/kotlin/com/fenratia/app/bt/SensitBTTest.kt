package com.fenratia.app.bt

import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JsPromise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.fenratia.app.answerUsbPrompt
import com.fenratia.app.await
import com.fenratia.app.call
import com.fenratia.app.launchApp
import com.fenratia.app.module
import com.fenratia.app.reactContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensor.SensorStandIn

@RunWith(RobolectricTestRunner::class)
class SensitBTTest {

    private val sensor = SensorStandIn()
    /**
     * A getter, so it returns the application of the running test's Robolectric environment rather
     * than one captured when the field was created.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var bt: SensitBTModule

    @Before
    fun launch() {
        // plugged lives in the companion object, so devices from earlier tests would otherwise
        // still appear. With it cleared, the first scan in scanListsPluggedSensors finds none.
        SensorStandIn.plugged.clear()
        launchApp()
        bt = module("SensitBT")
    }

    /**
     * The permission is granted at plug time, so connect resolves true without a prompt. The
     * module is returned so a call can follow in the same expression.
     */
    private fun connected(): SensitBTModule {
        sensor.plug(app, permissionGranted = true)
        assertEquals(true, call { bt.connect(sensor.device.deviceName, it) }.value)
        return bt
    }

    /**
     * The code must match exactly, but the message only has to contain the fragment. The message
     * doubles as the assertion text. A rejection without a message fails on the !!.
     */
    private fun assertRejected(promise: JsPromise, code: String, messagePart: String) {
        assertEquals(code, promise.code)
        assertTrue(promise.message, promise.message!!.contains(messagePart))
    }

    @Test
    fun scanListsPluggedSensors() {
        assertEquals(0, (call { bt.scanDevices(it) }.value as ReadableArray).size())
        sensor.plug(app, permissionGranted = false)
        val found = (call { bt.scanDevices(it) }.value as ReadableArray).getMap(0)
        assertEquals("Sensor stand-in", found.getString("name"))
        assertEquals(sensor.device.deviceName, found.getString("address"))
        assertTrue(call { bt.stopScan(it) }.settled)
    }

    @Test
    fun connectAsksForUsbPermission() {
        sensor.plug(app, permissionGranted = false)
        // The answer is given inside the call block, right after connect. Its broadcast is
        // therefore already queued when await starts idling the main looper.
        val denied = call { bt.connect(sensor.device.deviceName, it); answerUsbPrompt(sensor.device, false) }
        assertRejected(denied, "BT_CONNECT_ERROR", "denied")
        assertEquals(true, call { bt.connect(sensor.device.deviceName, it); answerUsbPrompt(sensor.device, true) }.value)
        // Allowed once, the permission is held: no prompt.
        assertEquals(true, call { bt.connect(sensor.device.deviceName, it) }.value)
        // An address that matches no plugged device is rejected without any prompt.
        assertRejected(call { bt.connect("/dev/bus/usb/009/009", it) }, "BT_CONNECT_ERROR", "No sensor found")
    }

    @Test
    fun unansweredPromptTimesOutAfter30Seconds() {
        sensor.plug(app, permissionGranted = false)
        // call is not used here: await only runs tasks that are already due, so the 30 s timeout
        // would never fire. idleFor moves the looper's clock forward instead: at 29 s the promise
        // is still pending, and one more second rejects it.
        val promise = JsPromise()
        bt.connect(sensor.device.deviceName, promise)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(promise.settled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertRejected(promise, "BT_CONNECT_ERROR", "not answered")
    }

    @Test
    fun measureWithDefaults() {
        val samples = mutableListOf<ReadableMap>()
        val progress = mutableListOf<Int>()
        reactContext().addListener("SensitBT_Sample") { samples += it as ReadableMap }
        reactContext().addListener("SensitBT_Progress") { progress += it as Int }
        // Null parameters mean the defaults, with a single cycle.
        val result = call { connected().startMeasurement(null, it) }.value as ReadableMap

        assertEquals(sensor.samplePeakUa, result.getDouble("rawValue"), 1e-3)
        assertEquals(sensor.samplePeakUa / MethodScript.PEAK_HEIGHT_STANDARD_UA * 1000, result.getDouble("concentration"), 1e-2)
        assertEquals("SAFE", result.getString("riskLevel"))
        assertEquals(85, result.getInt("confidence"))
        assertEquals(SensorStandIn.PEAK_V, result.getDouble("peakPotentialV"), 1e-3)
        assertEquals(1, result.getArray("cyclePeaksUa")!!.size())
        // The expected number of sample events for the default sweep.
        assertEquals(479, samples.size)
        assertEquals(SensorStandIn.PEAK_V, samples.maxBy { it.getDouble("currentUa") }.getDouble("potentialV"), 1e-3)
        assertEquals(100, progress.last())
        // Progress is expected to reach 100 only on its last event, after values within 0..99.
        assertTrue(progress.dropLast(1).all { it in 0..99 })
    }

    @Test
    fun measureWithParametersFromJs() {
        // Set before connecting. 12 µA is above the 10.43 µA that MethodScriptTest already rates
        // HIGH. Three equal cycle peaks give the capped confidence of 99.
        sensor.samplePeakUa = 12.0
        val params = Arguments.createMap().apply {
            putDouble("beginV", 0.0); putDouble("vertex1V", -0.2); putDouble("vertex2V", 0.6)
            putDouble("stepV", 0.01); putDouble("scanRateVs", 0.5); putInt("expectedPoints", 160)
            putDouble("daMinV", -0.5); putDouble("daMaxV", 1.0); putInt("cycles", 3); putInt("equilibrationS", 0)
        }
        val result = call { connected().startMeasurement(params, it) }.value as ReadableMap
        assertEquals(3, result.getArray("cyclePeaksUa")!!.size())
        assertEquals(12.0, result.getDouble("rawValue"), 1e-3)
        assertEquals("HIGH", result.getString("riskLevel"))
        assertEquals(99, result.getInt("confidence"))

        // The same map is reused with an invalid range. The rejection is expected to quote the
        // script line the value ended up in.
        params.putString("currentRangeMin", "bogus")
        assertRejected(call { bt.startMeasurement(params, it) }, "BT_MEASURE_ERROR", "\"set_autoranging ba bogus 5m\"")
    }

    @Test
    fun measureRefusals() {
        assertRejected(call { bt.startMeasurement(null, it) }, "BT_MEASURE_ERROR", "No sensor connected")

        // 0.01 µA is below the 0.04 µA that computeAggregateResult already refuses. first is not
        // awaited yet, so the second call finds a measurement still running. first is then awaited
        // to its "Signal too weak" rejection.
        sensor.samplePeakUa = 0.01
        val first = JsPromise()
        connected().startMeasurement(null, first)
        assertRejected(call { bt.startMeasurement(null, it) }, "BT_MEASURE_ERROR", "already running")
        assertRejected(first.await(), "BT_MEASURE_ERROR", "Signal too weak")
    }

    @Test
    fun unplugTellsJsAndEndsTheConnection() {
        var disconnected = 0
        reactContext().addListener("SensitBT_Disconnected") { disconnected++ }
        connected()
        sensor.unplug(app)
        // The unplug reaches the module through the main looper. Idling delivers it, and exactly
        // one SensitBT_Disconnected event is expected. Disconnecting afterwards still settles, and
        // measuring finds no sensor.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, disconnected)
        assertTrue(call { bt.disconnect(it) }.settled)
        assertRejected(call { bt.startMeasurement(null, it) }, "BT_MEASURE_ERROR", "No sensor connected")
    }
}
