/*
 * Stand-in for React Native's Arguments and its map and array types, backed by plain Java
 * collections instead of the native ones.
 */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}

/**
 * Declares only these getters. React Native's ReadableMap also has getBoolean, getMap, getType and
 * others.
 */
interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun getDouble(name: String): Double

  fun getInt(name: String): Int

  fun getString(name: String): String?

  fun getArray(name: String): ReadableArray?
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putInt(key: String, value: Int)

  fun putDouble(key: String, value: Double)

  fun putArray(key: String, value: ReadableArray?)
}

/**
 * Declares only size, getDouble and getMap. React Native's ReadableArray also has getString,
 * getInt, getBoolean and others.
 */
interface ReadableArray {
  fun size(): Int

  fun getDouble(index: Int): Double

  fun getMap(index: Int): ReadableMap
}

interface WritableArray : ReadableArray {
  fun pushDouble(value: Double)

  fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun getDouble(name: String) = (values.getValue(name) as Number).toDouble()

  override fun getInt(name: String) = (values.getValue(name) as Number).toInt()

  override fun getString(name: String) = values[name] as String?

  override fun getArray(name: String) = values[name] as ReadableArray?

  override fun putString(key: String, value: String?) = values.set(key, value)

  override fun putInt(key: String, value: Int) = values.set(key, value)

  override fun putDouble(key: String, value: Double) = values.set(key, value)

  override fun putArray(key: String, value: ReadableArray?) = values.set(key, value)

  override fun toString() = values.toString()
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size

  override fun getDouble(index: Int) = (values[index] as Number).toDouble()

  override fun getMap(index: Int) = values[index] as ReadableMap

  override fun pushDouble(value: Double) {
    values += value
  }

  override fun pushMap(map: ReadableMap?) {
    values += map
  }

  override fun toString() = values.toString()
}
