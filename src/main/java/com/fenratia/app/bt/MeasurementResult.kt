package com.fenratia.app.bt

/** Resultado retornado por el hardware tras una medición. */
data class MeasurementResult(
    val rawValue: Double,
    val concentration: Double,
    val riskLevel: String,
    val confidence: Int,
    val cyclePeaksUa: List<Double>,
    val peakHeightUa: Double,
    val peakPotentialV: Double,
    val peakIndex: Int,
)
