/*
 * Tests DownloadsModule's two ways of saving and its file opener under Robolectric. At the default
 * SDK the report goes through MediaStore, and output streams registered on the shadow content
 * resolver receive the copied bytes. onSdk(28) switches to writing the public Download folder
 * after a runtime WRITE_EXTERNAL_STORAGE request. openFile is checked both without and with a PDF
 * viewer installed. Each test instance takes its module from a freshly launched app and writes the
 * same small PDF into the cache.
 */
package com.fenratia.app.downloads

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.facebook.react.bridge.ReadableMap
import com.fenratia.app.call
import com.fenratia.app.installPdfViewer
import com.fenratia.app.launchApp
import com.fenratia.app.module
import com.fenratia.app.onSdk
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The app is launched first, so the React host has started and registered its modules before
     * the lookup.
     */
    private val downloads = launchApp().let { module<DownloadsModule>("AgroDownloads") }
    private val report = File(app.cacheDir, "report.pdf").apply { writeBytes(PDF) }

    private fun save(path: String = report.path) =
        call { downloads.saveToDownloads(path, "report.pdf", "application/pdf", it) }

    /**
     * A rejected promise has a null value, so the cast fails and the test stops there.
     */
    private fun Any?.pair() = (this as ReadableMap).getString("name") to getString("uri")

    @Test
    fun savesThroughMediaStoreOnAndroid10AndUp() {
        val resolver = shadowOf(app.contentResolver)
        // The URI the shadow resolver is expected to hand back for the first insert.
        val entry = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1")
        val written = ByteArrayOutputStream().also { resolver.registerOutputStream(entry, it) }

        assertEquals("report.pdf" to entry.toString(), save().value.pair())
        assertArrayEquals(PDF, written.toByteArray())
        // The insert is expected to create the entry as pending, with its name, type and Download
        // path. A single update afterwards clears IS_PENDING to 0.
        val inserted = resolver.insertStatements.single().contentValues
        assertEquals(listOf("report.pdf", "application/pdf", Environment.DIRECTORY_DOWNLOADS, 1), listOf(
            inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME), inserted.getAsString(MediaStore.Downloads.MIME_TYPE),
            inserted.getAsString(MediaStore.Downloads.RELATIVE_PATH), inserted.getAsInteger(MediaStore.Downloads.IS_PENDING)))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))

        // A path with nothing behind it is rejected before MediaStore is touched.
        assertEquals("DOWNLOAD_NO_SOURCE", save(path = "file:///nowhere/report.pdf").code)

        // A copy that fails leaves no pending entry behind.
        val second = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2")
        resolver.registerOutputStream(second, object : OutputStream() {
            override fun write(b: Int) = throw IOException("No space left")
        })
        // The second insert gets entry 2. The stream's IOException message is expected to come
        // through unchanged, and the half-made entry is expected to be deleted.
        val failed = save()
        assertEquals("DOWNLOAD_FAILED" to "No space left", failed.code to failed.message)
        assertEquals(listOf(second), resolver.deletedUris)
    }

    @Test
    fun writesTheDownloadFolderOnAndroid9() {
        // As on a device, the public folders lie in external storage, where FileProvider's external-path points.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The permission starts out denied, so the module has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val answers = listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED).map { answer ->
            // Android takes one permission request per activity until it answers: the user comes back to the screen.
            val activity = launchApp().get()
            // The request is answered synchronously inside the call block: it is read from the
            // shadow activity and handed to onRequestPermissionsResult. ReactActivity then passes
            // the answer on to the module's waiting listener.
            onSdk(28) { call { p ->
                downloads.saveToDownloads(report.path, "report.pdf", "application/pdf", p)
                val request = shadowOf(activity).lastRequestedPermission
                assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
            } }
        }
        assertEquals("DOWNLOAD_PERMISSION_DENIED", answers[0].code)
        // On Android 9 the saved file is expected to be exposed as a FileProvider content URI.
        assertEquals("report.pdf" to "content://com.fenratia.app.fileprovider/downloads/report.pdf", answers[1].value.pair())
        assertArrayEquals(PDF, File(folder, "report.pdf").readBytes())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With the permission held, no request is made. The existing report.pdf pushes the new
        // copy to "report (1).pdf".
        assertEquals("report (1).pdf", (onSdk(28) { save() }.value as ReadableMap).getString("name"))
        assertArrayEquals(PDF, File(folder, "report (1).pdf").readBytes())

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // This activity is the current one, and destroying it makes ReactHost clear
        // currentActivity. The module then has no activity to ask for permission.
        launchApp().pause().stop().destroy()
        assertEquals("DOWNLOAD_NO_ACTIVITY", onSdk(28) { save() }.code)
    }

    @Test
    fun opensAFileInAViewer() {
        val uri = "content://com.fenratia.app.fileprovider/downloads/report.pdf"
        assertEquals("DOWNLOAD_NO_VIEWER", call { downloads.openFile(uri, "application/pdf", it) }.code)

        installPdfViewer()
        assertEquals(true, call { downloads.openFile(uri, "application/pdf", it) }.value)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, uri, "application/pdf"), listOf(started.action, started.dataString, started.type))
        // Read access is granted on the content URI so the viewer can open it. The new-task flag
        // is expected because the intent is started from the application rather than from an
        // activity.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        // Exactly one activity is expected to be started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private companion object {
        /**
         * Just enough bytes to look like a PDF. The copies are compared byte for byte against this
         * array.
         */
        val PDF = "%PDF-1.4\n%%EOF\n".toByteArray()
    }
}
