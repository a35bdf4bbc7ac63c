package com.fenratia.app.bt

/** Muestra en tiempo real del barrido CV. */
data class LiveSample(
    val index: Int,
    val potentialV: Double,
    val currentUa: Double,
)
