package com.cyvitec.grouploc.data

/** Position partagée. */
data class Position(val lat: Double, val lon: Double, val precisionM: Float = 0f)
