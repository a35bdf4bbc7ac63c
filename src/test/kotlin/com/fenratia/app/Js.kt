package com.fenratia.app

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

/** Calls a module method with a promise and idles the main looper until it settles. */
fun call(timeoutMs: Long = 20_000, block: (JsPromise) -> Unit): JsPromise {
    val promise = JsPromise().also(block)
    val end = System.currentTimeMillis() + timeoutMs
    while (!promise.settled && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return promise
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
