/*
 * Stand-in for React Native's Promise, and JsPromise, the JavaScript side's await: it records
 * how a native call settled.
 */
package com.facebook.react.bridge

/**
 * React Native's Promise also has rejects that take a Throwable alone or a user-info map.
 */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

class JsPromise : Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) = settle(value, null, null)

  override fun reject(code: String, message: String?) = settle(null, code, message)

  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)

  private fun settle(value: Any?, code: String?, message: String?) {
    if (settled) return
    this.value = value
    this.code = code
    this.message = message
    settled = true
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}
