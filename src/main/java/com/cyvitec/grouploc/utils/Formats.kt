package com.cyvitec.grouploc.utils

import java.util.Locale
import kotlin.math.roundToLong

/** Textes courts du bandeau d'itinéraire : « 850 m », « 1,2 km », « 12 min », « 1 h 05 ». */
object Formats {
    fun distance(metres: Double): String =
        if (metres < 1000) "${metres.roundToLong()} m" else String.format(Locale.FRANCE, "%.1f km", metres / 1000)

    fun duree(secondes: Double): String {
        val minutes = (secondes / 60).roundToLong()
        return if (minutes < 60) "$minutes min" else String.format(Locale.FRANCE, "%d h %02d", minutes / 60, minutes % 60)
    }
}
