package com.fenratia.app.bt

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Módulo nativo de React Native que hace de puente entre el frontend
 * y el hardware de medición.
 *
 * Llama a los métodos con:
 *   NativeModules.SensitBT.scanDevices()
 *   NativeModules.SensitBT.connect(address)
 *   NativeModules.SensitBT.startMeasurement(params)
 *   NativeModules.SensitBT.disconnect()
 *
 * Emite eventos hacia el cliente:
 *   "SensitBT_Progress"     : progreso del barrido
 *   "SensitBT_Sample"       : muestra {index, potentialV, currentUa} en tiempo real
 *   "SensitBT_Disconnected" : el dispositivo se desconectó
 */
class SensitBTModule(private val reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    // Hardware real por USB.
    private val bt: ISensitBT by lazy {
        // The lazy property creates the USB implementation on the first bridge call and registers
        // the listener once; a device loss is sent as SensitBT_Disconnected with a null payload.
        RealSensitUSB(reactContext).also { usb ->
            usb.setOnDeviceDisconnectedListener { emit("SensitBT_Disconnected", null) }
        }
    }

    override fun getName() = "SensitBT"

    /**
     * Events go to every JS subscriber of the device event emitter; no listener is needed for the
     * call to succeed.
     */
    private fun emit(event: String, data: Any?) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, data)
    }

    // ── scanDevices ───────────────────────────────────────────────────────────────

    @ReactMethod
    fun scanDevices(promise: Promise) {
        // A promise settles only once, so only the first onFound or onError reaches the caller.
        bt.scanDevices(
            onFound = { devices ->
                val arr = Arguments.createArray()
                devices.forEach { d ->
                    val m = Arguments.createMap()
                    m.putString("name", d.name)
                    m.putString("address", d.address)
                    arr.pushMap(m)
                }
                promise.resolve(arr)
            },
            onError = { msg -> promise.reject("BT_SCAN_ERROR", msg) },
        )
    }

    @ReactMethod
    fun stopScan(promise: Promise) {
        // Resolves as soon as stopScan returns, whether or not a scan was running.
        bt.stopScan()
        promise.resolve(null)
    }

    // ── connect ───────────────────────────────────────────────────────────────────

    @ReactMethod
    fun connect(address: String, promise: Promise) {
        bt.connect(
            address = address,
            onSuccess = { promise.resolve(true) },
            onError   = { msg -> promise.reject("BT_CONNECT_ERROR", msg) },
        )
    }

    // ── startMeasurement ──────────────────────────────────────────────────────────

    /**
     * Inicia la medición CV. Si se pasa [params] desde el frontend se usan esos
     * valores; de lo contrario se usan los defaults de [MethodScript].
     * Emite eventos "SensitBT_Progress" y "SensitBT_Sample" a lo largo de la medición.
     */
    @ReactMethod
    fun startMeasurement(params: ReadableMap?, promise: Promise) {
        // A null map selects the built-in defaults.
        val cv = if (params == null) {
            MethodScript.DEFAULT_CV_PARAMS
        } else {
            // A non-null map must carry all the numeric keys. expectedPoints is at least 1, cycles
            // falls in 1..10 (0 becomes 1, 25 becomes 10), and equilibrationS falls in 0..120.
            // maxBandwidthHz falls in 0.016..100, so 500 becomes 100.
            MethodScript.CvParams(
                beginV         = params.getDouble("beginV"),
                vertex1V       = params.getDouble("vertex1V"),
                vertex2V       = params.getDouble("vertex2V"),
                stepV          = params.getDouble("stepV"),
                scanRateVs     = params.getDouble("scanRateVs"),
                expectedPoints = params.getInt("expectedPoints").coerceAtLeast(1),
                daMinV         = params.getDouble("daMinV"),
                daMaxV         = params.getDouble("daMaxV"),
                cycles         = (if (params.hasKey("cycles")) params.getInt("cycles") else MethodScript.CV_CYCLES).coerceIn(1, MethodScript.MAX_CV_CYCLES),
                currentRangeMin = params.getString("currentRangeMin") ?: "100n",
                currentRangeMax = params.getString("currentRangeMax") ?: "5m",
                // Rango inicial de la rampa; por defecto vacío
                currentRangeStart = params.getString("currentRangeStart") ?: "",
                // Tiempo de equilibrado en segundos. Por defecto 5 s.
                equilibrationS = (if (params.hasKey("equilibrationS")) params.getInt("equilibrationS") else MethodScript.EQUILIBRATION_S).coerceIn(0, 120),
                // Ancho de banda del front-end (Hz). Por defecto 100 Hz.
                maxBandwidthHz = (if (params.hasKey("maxBandwidthHz")) params.getDouble("maxBandwidthHz") else MethodScript.DEFAULT_MAX_BANDWIDTH_HZ)
                    .coerceIn(0.016, 100.0),
            )
        }
        // Progress and live samples arrive as events while the measurement runs. The promise
        // carries only the final result or the error.
        bt.startMeasurement(
            params     = cv,
            onProgress = { pct -> emit("SensitBT_Progress", pct) },
            onSample   = { s ->
                val m = Arguments.createMap()
                m.putInt("index",      s.index)
                m.putDouble("potentialV", s.potentialV)
                m.putDouble("currentUa",  s.currentUa)
                emit("SensitBT_Sample", m)
            },
            onResult   = { r ->
                val m = Arguments.createMap()
                m.putDouble("rawValue",       r.rawValue)
                m.putDouble("concentration",  r.concentration)
                m.putString("riskLevel",      r.riskLevel)
                m.putInt("confidence",        r.confidence)
                m.putDouble("peakHeightUa",   r.peakHeightUa)
                m.putDouble("peakPotentialV", r.peakPotentialV)
                m.putInt("peakIndex",         r.peakIndex)
                val arr = Arguments.createArray()
                r.cyclePeaksUa.forEach { arr.pushDouble(it) }
                m.putArray("cyclePeaksUa", arr)
                promise.resolve(m)
            },
            onError    = { msg -> promise.reject("BT_MEASURE_ERROR", msg) },
        )
    }

    // ── disconnect ────────────────────────────────────────────────────────────────

    @ReactMethod
    fun disconnect(promise: Promise) {
        // Resolves right after disconnect returns, without waiting for a disconnect event.
        bt.disconnect()
        promise.resolve(null)
    }

    // ── requeridos por NativeEventEmitter ─────────────────────────────────────────

    @ReactMethod fun addListener(eventName: String) {}
    /**
     * Both are no-ops so a JS NativeEventEmitter can subscribe to this module; events are emitted
     * whether or not anyone is listening.
     */
    @ReactMethod fun removeListeners(count: Int) {}
}
