package com.cyvitec.grouploc.data

import org.json.JSONObject

/**
 * Message texte partagé dans la session de groupe.
 *
 * - `pseudo` : nom lisible de l'expéditeur.
 * - `texte` : contenu du message.
 * - `horodatage` : instant d'envoi en epoch millis.
 */
data class Message(
    val pseudo: String,
    val texte: String,
    val horodatage: Long,
    /** Sujet stable de l'expéditeur (par défaut le pseudo). */
    val authorSubject: String = pseudo,
    val id: String = "",
) {
    /**
     * authorSubject and id are not written. depuisJson rebuilds them as the pseudo and an empty
     * id, so they do not survive a round trip.
     */
    fun versJson(): String = JSONObject().apply {
        put("pseudo", pseudo)
        put("texte", texte)
        put("horodatage", horodatage)
    }.toString()

    companion object {
        fun depuisJson(texte: String): Message {
            val json = JSONObject(texte)
            return Message(
                pseudo = json.getString("pseudo"),
                texte = json.getString("texte"),
                horodatage = json.getLong("horodatage"),
            )
        }
    }
}
