/*
 * Stand-ins for React Native's host and application entry points: the host creates the native
 * modules of the packages it was given, in one React context, and tracks the current activity.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactApplication {
  val reactHost: ReactHost
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {

  var currentReactContext: ReactContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    packages.flatMap { it.createNativeModules(reactContext) }.forEach(reactContext::registerNativeModule)
    currentReactContext = reactContext
  }

  fun onHostResume(activity: Activity?) {
    start()
    currentReactContext?.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity?) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }
}

/** The autolinked packages; nothing is autolinked in this build. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** React Native's native libraries are not loaded on the JVM, so there is nothing to load. */
  fun loadReactNative(context: Context) {}
}
