package com.fenratia.app

import com.facebook.react.bridge.ReadableArray
import com.fenratia.app.bt.SensitBTModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sensor.SensorStandIn

/**
 * The app's start, run under Robolectric: `mvn -q test -Dtest=AppStart` (see README). It launches
 * MainActivity, plugs in the sensor stand-in and does what the JavaScript screens do.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launchApp().get()
        println("Theme applied: ${activity.resources.getResourceEntryName(activity.themeResId)}")
        println("Native modules: ${reactContext().nativeModules.map { it.getName() }}")

        val sensor = SensorStandIn().apply { plug(activity, permissionGranted = false) }
        val bt = module<SensitBTModule>("SensitBT")
        val found = call { bt.scanDevices(it) }
        println("scanDevices: $found")
        val address = (found.value as ReadableArray).getMap(0).getString("address")!!
        println("connect (user allows USB access): " +
            call { bt.connect(address, it); answerUsbPrompt(sensor.device, allow = true) })
        var samples = 0
        var lastProgress: Any? = null
        reactContext().addListener("SensitBT_Sample") { samples++ }
        reactContext().addListener("SensitBT_Progress") { lastProgress = it }
        println("startMeasurement: ${call { bt.startMeasurement(null, it) }}")
        println("samples: $samples, last progress: $lastProgress")
        println("disconnect: ${call { bt.disconnect(it) }}")
    }
}
