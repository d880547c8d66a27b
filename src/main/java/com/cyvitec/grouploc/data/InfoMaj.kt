package com.cyvitec.grouploc.data

import org.json.JSONObject

/**
 * Métadonnées d'une version publiée de l'application.
 *
 * [versionCode] identifie la version ; [versionName] et [changelog] servent à l'affichage ;
 * [fichierApk] est le nom du fichier APK.
 */
data class InfoMaj(
    val versionCode: Int,
    val versionName: String,
    val changelog: List<String>,
    val fichierApk: String,
) {
    companion object {
        /** Parse le contenu JSON. Lève si les champs obligatoires sont absents. */
        fun depuisJson(texte: String): InfoMaj {
            // Malformed text throws JSONException.
            val json = JSONObject(texte)
            val notes = mutableListOf<String>()
            // changelog is optional: absent, the list stays empty.
            val tableau = json.optJSONArray("changelog")
            if (tableau != null) {
                for (index in 0 until tableau.length()) {
                    notes.add(tableau.getString(index))
                }
            }
            // versionCode and versionName are required (getInt/getString throw). A missing apk
            // gives an empty name.
            return InfoMaj(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                changelog = notes,
                fichierApk = json.optString("apk", ""),
            )
        }
    }
}
