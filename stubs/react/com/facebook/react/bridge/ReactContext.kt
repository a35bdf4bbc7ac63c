/*
 * Stand-in for React Native's React context and native-module base classes. The context holds
 * the modules the host created, the current activity, and the JavaScript side's event listeners,
 * to which the device event emitter hands every event.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

open class ReactContext(base: Context) : ContextWrapper(base) {

  var currentActivity: Activity? = null

  private val modules = LinkedHashMap<String, NativeModule>()
  private val listeners = HashMap<String, MutableList<(Any?) -> Unit>>()

  private val eventEmitter =
      object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          listeners[eventName]?.toList()?.forEach { it(data) }
        }
      }

  val nativeModules: Collection<NativeModule>
    get() = modules.values

  fun registerNativeModule(module: NativeModule) {
    modules[module.getName()] = module
  }

  /** NativeModules.<name> on the JavaScript side. */
  fun getNativeModule(name: String): NativeModule? = modules[name]

  /** DeviceEventEmitter.addListener on the JavaScript side. */
  fun addListener(eventName: String, listener: (Any?) -> Unit) {
    listeners.getOrPut(eventName) { mutableListOf() } += listener
  }

  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(eventEmitter)
}

class ReactApplicationContext(context: Context) : ReactContext(context)

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
