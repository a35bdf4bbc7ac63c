package com.fenratia.app.bt

/** Contrato del hardware de medición. */
interface ISensitBT {

    /** Escanea dispositivos disponibles. */
    fun scanDevices(
        onFound: (List<BTDevice>) -> Unit,
        onError: (String) -> Unit,
    )

    /**
     * Stops a scan started by scanDevices.
     */
    fun stopScan()

    /**
     * Conecta con el dispositivo [address].
     * onSuccess se llama cuando la conexión está establecida.
     */
    fun connect(
        address: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    )

    /**
     * Inicia la medición CV con [params].
     * onProgress reporta el avance del barrido.
     */
    fun startMeasurement(
        params: MethodScript.CvParams,
        onProgress: (Int) -> Unit,
        onSample: (LiveSample) -> Unit,
        onResult: (MeasurementResult) -> Unit,
        onError: (String) -> Unit,
    )

    /**
     * Closes the connection opened by connect.
     */
    fun disconnect()

    /**
     * The default does nothing, so implementations without disconnect detection need not override
     * it.
     */
    fun setOnDeviceDisconnectedListener(listener: () -> Unit) {}
}
