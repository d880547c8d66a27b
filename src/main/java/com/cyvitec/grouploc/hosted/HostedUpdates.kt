package com.cyvitec.grouploc.hosted

import android.content.Context
import com.cyvitec.grouploc.data.InfoMaj
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Mises à jour publiées sur HTTPS, lisibles sans groupe choisi (l'écran de connexion s'en sert
 * avant toute connexion) ; GroupeRepository passe par les mêmes fonctions.
 */
object HostedUpdates {
    /** La version publiée si elle est plus récente que la 9 installée, sinon `null`. */
    fun check(): InfoMaj? { val texte = lireTexteHttps(urlMaj("version.json")) ?: return null; return InfoMaj.depuisJson(texte).takeIf { it.versionCode > 9 } }

    /** Télécharge l'APK dans le dossier que partage le FileProvider. */
    fun download(context: Context, info: InfoMaj): File =
        destination(context, info).also { telechargerHttps(urlMaj(info.fichierApk), it) }

    fun destination(context: Context, info: InfoMaj): File =
        File(File(context.cacheDir, "maj").apply { mkdirs() }, File(info.fichierApk).name)

    internal fun urlMaj(fichier: String) = "https://licences.example/v1/apps/grouploc/$fichier"
    private fun connexionHttps(adresse: String): HttpsURLConnection =
        (URL(adresse).openConnection() as HttpsURLConnection)

    internal fun lireTexteHttps(adresse: String): String? {
        val connexion = connexionHttps(adresse)
        return try {
            connexion.connectTimeout = 8_000; connexion.readTimeout = 8_000
            if (connexion.responseCode != HttpsURLConnection.HTTP_OK) null
            else connexion.inputStream.bufferedReader().use { it.readText() }
        } finally { connexion.disconnect() }
    }

    internal fun telechargerHttps(adresse: String, destination: File) {
        val connexion = connexionHttps(adresse)
        try {
            connexion.connectTimeout = 10_000; connexion.readTimeout = 30_000
            if (connexion.responseCode != HttpsURLConnection.HTTP_OK) throw Exception("HTTP ${connexion.responseCode}")
            connexion.inputStream.use { source -> FileOutputStream(destination).use { source.copyTo(it) } }
            if (destination.length() == 0L) throw Exception("Fichier téléchargé vide")
        } finally { connexion.disconnect() }
    }
}
