package com.cyvitec.grouploc.data

import org.json.JSONObject

/**
 * Dernière position connue d'un membre du groupe.
 *
 * Mappée depuis le JSON : `pseudo`, `lat`, `lon`, `horodatage`, et optionnellement `precision`
 * (mètres) et `batterie`. Un membre dont l'horodatage remonte à plus de [DUREE_HORS_LIGNE_MS] est
 * considéré **hors-ligne**.
 *
 * [pseudo] sert à l'affichage et [subject] à l'identification stable du membre.
 */
data class Membre(
    val pseudo: String,
    val lat: Double,
    val lon: Double,
    val horodatage: Long,
    val precision: Float = 0f,
    /** Niveau de batterie, ou -1 si inconnu. */
    val batterie: Int = -1,
    /** Sujet stable du membre (par défaut le pseudo). */
    val subject: String = pseudo,
) {
    /** True si le membre a répondu il y a moins de [DUREE_HORS_LIGNE_MS]. */
    val enLigne: Boolean
        get() = (System.currentTimeMillis() - horodatage) < DUREE_HORS_LIGNE_MS

    /** Sérialise en JSON ; la batterie n'est écrite que si elle est connue. */
    fun versJson(): String = JSONObject().apply {
        put("pseudo", pseudo)
        put("lat", lat)
        put("lon", lon)
        put("horodatage", horodatage)
        put("precision", precision.toDouble())
        // Omitted when unknown; depuisJson turns the missing key back into -1.
        if (batterie >= 0) put("batterie", batterie)
    }.toString()

    /**
     * 5 × 60 × 1000 = 300 000 ms. enLigne is checked against the clock at each read, so a member
     * goes offline with no new data. A future horodatage counts as online.
     */
    companion object {
        /** Au-delà, un membre est dit hors-ligne (5 minutes sans nouvelle). */
        const val DUREE_HORS_LIGNE_MS: Long = 5L * 60L * 1000L

        /** Parse un membre (tolérant aux champs optionnels). */
        fun depuisJson(texte: String): Membre {
            val json = JSONObject(texte)
            // pseudo, lat, lon and horodatage are required. subject is never read, so here it
            // always equals pseudo.
            return Membre(
                pseudo = json.getString("pseudo"),
                lat = json.getDouble("lat"),
                lon = json.getDouble("lon"),
                horodatage = json.getLong("horodatage"),
                precision = json.optDouble("precision", 0.0).toFloat(),
                batterie = json.optInt("batterie", -1),
            )
        }
    }
}
