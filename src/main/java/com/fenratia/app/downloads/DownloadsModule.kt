package com.fenratia.app.downloads

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import java.io.File

/**
 * Copies a generated file out of app-private storage into the user's public
 * Download folder.
 *
 * API levels worth naming:
 *   - Android 10+: MediaStore with `IS_PENDING`. No permission needed.
 *   - Android 9 and below: the public Download directory is plain filesystem
 *     access, so it needs `WRITE_EXTERNAL_STORAGE`; denying it rejects the
 *     save with its own error code.
 */
class DownloadsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "AgroDownloads"

  @ReactMethod
  fun saveToDownloads(
      sourcePath: String,
      fileName: String,
      mimeType: String,
      promise: Promise,
  ) {
    // Accept either a file URI or a bare path.
    val path = Uri.parse(sourcePath).path ?: sourcePath.removePrefix("file://")
    val source = File(path)
    if (!source.exists()) {
      promise.reject(
          "DOWNLOAD_NO_SOURCE",
          "The generated file is missing: ${source.path}",
      )
      return
    }

    // Android 10 is API 29; from there the public Download folder is reached only through
    // MediaStore, so no storage permission is asked for.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      saveViaMediaStore(source, fileName, mimeType, promise)
    } else {
      saveToLegacyDownloadsDir(source, fileName, promise)
    }
  }

  // -- Android 10+ ---------------------------------------------------------

  private fun saveViaMediaStore(
      source: File,
      fileName: String,
      mimeType: String,
      promise: Promise,
  ) {
    val resolver = reactContext.contentResolver
    val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI

    val values =
        ContentValues().apply {
          put(MediaStore.Downloads.DISPLAY_NAME, fileName)
          put(MediaStore.Downloads.MIME_TYPE, mimeType)
          put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
          put(MediaStore.Downloads.IS_PENDING, 1)
        }

    var uri: Uri? = null
    try {
      uri =
          resolver.insert(collection, values)
              ?: throw IllegalStateException("MediaStore refused to create the entry.")

      resolver.openOutputStream(uri)?.use { out ->
        source.inputStream().use { input -> input.copyTo(out) }
      } ?: throw IllegalStateException("Could not open the Downloads entry for writing.")

      // Flip this to 0 only once the bytes are fully written — until then the
      // entry stays hidden, so a crash mid-copy leaves a pending row rather
      // than a truncated file sitting in the user's Downloads folder.
      val publish = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
      resolver.update(uri, publish, null, null)

      // The name MediaStore stored can differ from the requested one, for example when it already
      // exists, so the stored name is reported when the lookup succeeds.
      promise.resolve(result(displayNameOf(uri) ?: fileName, uri.toString()))
    } catch (e: Exception) {
      // Removes the pending row so a failed copy leaves nothing behind. When insert itself failed,
      // uri is still null and there is nothing to remove. runCatching keeps a failing delete from
      // replacing the original error.
      uri?.let { runCatching { resolver.delete(it, null, null) } }
      promise.reject("DOWNLOAD_FAILED", e.message, e)
    }
  }

  // -- Android 9 and below -------------------------------------------------

  private fun saveToLegacyDownloadsDir(source: File, fileName: String, promise: Promise) {
    if (reactContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
        PackageManager.PERMISSION_GRANTED) {
      writeLegacyFile(source, fileName, promise)
      return
    }

    // Null both when no activity is current and when it cannot request permissions.
    val activity = reactContext.currentActivity as? PermissionAwareActivity
    if (activity == null) {
      promise.reject(
          "DOWNLOAD_NO_ACTIVITY",
          "Storage permission is needed on this Android version, but the app is " +
              "not in the foreground."
      )
      return
    }

    activity.requestPermissions(
        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        WRITE_PERMISSION_REQUEST,
    ) { requestCode, _, grantResults ->
      if (requestCode != WRITE_PERMISSION_REQUEST) {
        // Returning false leaves this listener for other request codes; returning true below marks
        // the result as handled.
        return@requestPermissions false
      }
      // An empty result array, for example from an interrupted request, counts as a denial.
      if (grantResults.isNotEmpty() &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        writeLegacyFile(source, fileName, promise)
      } else {
        promise.reject(
            "DOWNLOAD_PERMISSION_DENIED",
            "Storage permission is needed to save into the Downloads folder.",
        )
      }
      true
    }
  }

  private fun writeLegacyFile(source: File, fileName: String, promise: Promise) {
    try {
      @Suppress("DEPRECATION")
      val downloads =
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
      // A failure to create the folder surfaces from the copy below and is rejected as
      // DOWNLOAD_FAILED.
      if (!downloads.exists()) {
        downloads.mkdirs()
      }
      // File.copyTo throws when the target exists and overwrite is not set, so a free name is
      // picked first.
      val target = uniqueFileIn(downloads, fileName)
      source.copyTo(target)

      // Make the new file known to the MediaStore index right away.
      MediaScannerConnection.scanFile(
          reactContext,
          arrayOf(target.absolutePath),
          null,
          null,
      )

      // The authority must match the FileProvider declared for this package, or getUriForFile
      // throws. The caller gets a content URI rather than a filesystem path.
      val uri =
          FileProvider.getUriForFile(
              reactContext,
              "${reactContext.packageName}.fileprovider",
              target,
          )
      promise.resolve(result(target.name, uri.toString()))
    } catch (e: Exception) {
      promise.reject("DOWNLOAD_FAILED", e.message, e)
    }
  }

  // -- openFile ------------------------------------------------------------

  @ReactMethod
  fun openFile(uriString: String, mimeType: String, promise: Promise) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(Uri.parse(uriString), mimeType)
    // Read grant: a device on Android 9 or below hands back a FileProvider
    // content URI, and the viewer needs to be able to read through it.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Required because the activity is started from the application context, not from an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    if (intent.resolveActivity(reactContext.packageManager) == null) {
      // No viewer installed; rejected without a stack trace.
      promise.reject("DOWNLOAD_NO_VIEWER", "No app on this device is registered to open a PDF.")
      return
    }

    try {
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: ActivityNotFoundException) {
      promise.reject("DOWNLOAD_NO_VIEWER", "No app on this device is registered to open a PDF.", e)
    }
  }

  // -- helpers -------------------------------------------------------------

  private fun result(name: String, uri: String): WritableMap =
      Arguments.createMap().apply {
        putString("name", name)
        putString("uri", uri)
      }

  private fun displayNameOf(uri: Uri): String? {
    return try {
      reactContext.contentResolver
          .query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
          ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    } catch (e: Throwable) {
      // A failed lookup must not turn a file that already saved into a failed
      // export — the caller falls back to the name it asked for.
      null
    }
  }

  /** `report.pdf` → `report (1).pdf`: two exports must not overwrite each other. */
  private fun uniqueFileIn(dir: File, fileName: String): File {
    // dot > 0 keeps a leading-dot name such as ".notes" whole, giving ".notes (1)" rather than an
    // empty base.
    val dot = fileName.lastIndexOf('.')
    val base = if (dot > 0) fileName.substring(0, dot) else fileName
    val extension = if (dot > 0) fileName.substring(dot) else ""

    var candidate = File(dir, fileName)
    var n = 1
    // Counts up until a name is free: "report.pdf", "report (1).pdf", "report (2).pdf".
    while (candidate.exists()) {
      candidate = File(dir, "$base ($n)$extension")
      n++
    }
    return candidate
  }

  companion object {
    /**
     * Identifies this module's request in the shared permission callback.
     */
    private const val WRITE_PERMISSION_REQUEST = 4711
  }
}
