package com.cyvitec.grouploc.data

import org.json.JSONObject

/**
 * Point de rendez-vous partagé par la session.
 *
 * - `createur` : pseudo de celui qui l'a posé.
 * - `label` : description, "RDV" si absente du JSON.
 * - `heureCible` : instant cible en epoch ms, 0L si absent.
 * - `creeLe` : instant de dépose en epoch ms, 0L si absent.
 */
data class PointRdv(
    val createur: String,
    val lat: Double,
    val lon: Double,
    val label: String,
    val heureCible: Long,
    val creeLe: Long,
    val revision: String = "",
) {
    /**
     * revision is not written, and depuisJson leaves it at its default.
     */
    fun versJson(): String = JSONObject().apply {
        put("createur", createur)
        put("lat", lat)
        put("lon", lon)
        put("label", label)
        put("heureCible", heureCible)
        put("creeLe", creeLe)
    }.toString()

    companion object {
        fun depuisJson(texte: String): PointRdv {
            val json = JSONObject(texte)
            // createur, lat and lon are required and throw JSONException when missing. label and
            // both times fall back to defaults.
            return PointRdv(
                createur = json.getString("createur"),
                lat = json.getDouble("lat"),
                lon = json.getDouble("lon"),
                label = json.optString("label", "RDV"),
                heureCible = json.optLong("heureCible", 0L),
                creeLe = json.optLong("creeLe", 0L),
            )
        }
    }
}
