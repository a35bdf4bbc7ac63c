package com.fenratia.app

import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.fenratia.app.bt.SensitBTModule
import com.fenratia.app.downloads.DownloadsModule
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sensor.SensorStandIn

/**
 * The app's start, run under Robolectric: `mvn -q test -Dtest=AppStart` (see README). It launches
 * MainActivity, plugs in the sensor stand-in and does what the JavaScript screens do: measures,
 * then saves a report to Downloads and opens it.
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

        // A report, as the screens generate it, saved to Downloads. Robolectric's MediaStore keeps
        // the new entry's bytes in the stream given for it: here a file in the Download folder.
        val report = File(activity.cacheDir, "report.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        val stored = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf")
        stored.parentFile!!.mkdirs()
        val entry = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1")
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(entry) { FileOutputStream(stored) }
        val downloads = module<DownloadsModule>("AgroDownloads")
        val saved = call { downloads.saveToDownloads(report.path, "report.pdf", "application/pdf", it) }
        println("saveToDownloads: $saved (${stored.length()} bytes stored)")

        installPdfViewer()
        val uri = (saved.value as ReadableMap).getString("uri")!!
        println("openFile: ${call { downloads.openFile(uri, "application/pdf", it) }}, " +
            "viewer started with ${shadowOf(activity.application).nextStartedActivity}")
    }
}
