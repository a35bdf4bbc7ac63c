package com.fenratia.app.bt

/** Dispositivo descubierto (nombre + dirección). */
data class BTDevice(val name: String, val address: String)
