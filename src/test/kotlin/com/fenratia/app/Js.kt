package com.fenratia.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Looper
import com.facebook.react.bridge.JsPromise
import com.facebook.react.bridge.ReactContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Plays what the JavaScript screens do: launch the app, reach its modules, await their calls. */
fun launchApp() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun reactContext(): ReactContext =
    (RuntimeEnvironment.getApplication() as MainApplication).reactHost.currentReactContext!!

inline fun <reified T> module(name: String) = reactContext().getNativeModule(name) as T

/** Calls a module method with a promise and waits for it. */
fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()

/** Idles the main looper, where the modules settle their promises, until this one settles. */
fun JsPromise.await(timeoutMs: Long = 20_000): JsPromise {
    val end = System.currentTimeMillis() + timeoutMs
    while (!settled && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return this
}

/** Runs [block] as on an older Android version, then restores the SDK level. */
fun <T> onSdk(level: Int, block: () -> T): T {
    val saved = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    try {
        return block()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", saved)
    }
}

/** Plays the user answering Android's USB permission prompt; Android then sends the app's PendingIntent. */
fun answerUsbPrompt(device: UsbDevice, allow: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    if (allow) app.getSystemService(UsbManager::class.java)!!.grantPermission(device)
    app.sendBroadcast(Intent("com.fenratia.app.USB_PERMISSION").setPackage(app.packageName)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
}

/** Installs the device's other app that views PDFs. */
fun installPdfViewer() {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val viewer = ComponentName("org.example.pdfviewer", "org.example.pdfviewer.ViewerActivity")
    packageManager.addActivityIfNotPresent(viewer)
    packageManager.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataType("application/pdf")
    })
}
