/*
 * Wraps an HTTP file store reached at a base URL, sending the key as an X-App-Key header with
 * every request. Each public method builds an encoded URL, opens a connection with fixed timeouts,
 * checks the status through verifierCode and disconnects in a finally block. Apart from the base
 * and key given at construction, no state is shared between calls, so they need no set order.
 */
package com.cyvitec.grouploc.net

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class StockageClient(private val base: String, private val cle: String) {
    private fun norm(chemin: String) = chemin.trim('/')

    private fun url(chemin: String, requete: String = ""): URL {
        // Each segment is encoded on its own so the slashes stay separators, and the "+" that
        // URLEncoder gives for a space becomes "%20"; for example "a b/c.json" becomes
        // "a%20b/c.json".
        val encode = norm(chemin).split("/").joinToString("/") {
            java.net.URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }
        return URL(base.trimEnd('/') + "/" + encode + requete)
    }

    private fun ouvrir(adresse: URL, methode: String): HttpURLConnection {
        val c = adresse.openConnection() as HttpURLConnection
        c.requestMethod = methode
        c.connectTimeout = 15_000
        c.readTimeout = 25_000
        c.setRequestProperty("X-App-Key", cle)
        return c
    }

    /**
     * Returns the code so callers can tell expected outcomes apart; 401 is tested before the
     * expected set, so it throws even where 401 is listed.
     */
    private fun verifierCode(c: HttpURLConnection, attendu: Set<Int>, cible: String): Int {
        val code = c.responseCode
        if (code == 401) throw Exception("Clé d'application refusée par le serveur")
        if (code !in attendu) throw Exception("Serveur : HTTP $code ($cible)")
        return code
    }

    fun creerDossiers(chemin: String) { }

    fun existe(chemin: String): Boolean {
        val c = ouvrir(url(chemin), "HEAD")
        // A 404 becomes false instead of an exception.
        try { return verifierCode(c, setOf(200, 404), chemin) == 200 } finally { c.disconnect() }
    }

    fun envoyerTexte(chemin: String, contenu: String) {
        val octets = contenu.toByteArray(Charsets.UTF_8)
        val c = ouvrir(url(chemin), "PUT")
        try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The response code is only read after the body stream is closed.
            c.setFixedLengthStreamingMode(octets.size)
            c.outputStream.use { it.write(octets) }
            verifierCode(c, setOf(200, 201), chemin)
        } finally { c.disconnect() }
    }

    fun lireTexte(chemin: String): String? {
        val c = ouvrir(url(chemin), "GET")
        try {
            if (verifierCode(c, setOf(200, 404), chemin) == 404) return null
            val tampon = java.io.ByteArrayOutputStream()
            c.inputStream.use { it.copyTo(tampon) }
            return tampon.toString(Charsets.UTF_8.name())
        } finally { c.disconnect() }
    }

    fun listerFichiersJson(chemin: String): List<String> {
        val prefixe = norm(chemin) + "/"
        // Listing queries the base URL with a prefix parameter instead of the path, then strips
        // the prefix and keeps direct children ending in ".json"; with prefix "g/", "g/a.json"
        // gives "a.json" and "g/s/b.json" is dropped.
        val adresse = URL(base.trimEnd('/') + "?prefix=" + java.net.URLEncoder.encode(prefixe, "UTF-8"))
        val c = ouvrir(adresse, "GET")
        try {
            verifierCode(c, setOf(200), chemin)
            val corps = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val fichiers = JSONObject(corps).getJSONArray("files")
            return (0 until fichiers.length())
                .map { fichiers.getJSONObject(it).getString("path").removePrefix(prefixe) }
                .filter { !it.contains('/') && it.endsWith(".json") }
        } finally { c.disconnect() }
    }

    fun supprimer(chemin: String): Boolean {
        val c = ouvrir(url(chemin), "DELETE")
        // Returns true only for 204; a 404 gives false.
        try { return verifierCode(c, setOf(204, 404), chemin) == 204 } finally { c.disconnect() }
    }

    fun telechargerFichier(cheminDistant: String, destination: java.io.File) {
        val c = ouvrir(url(cheminDistant), "GET")
        try {
            verifierCode(c, setOf(200), cheminDistant)
            // verifierCode throws before this line on an unexpected code, so the destination file
            // is then left untouched.
            c.inputStream.use { entree -> destination.outputStream().use { sortie -> entree.copyTo(sortie) } }
        } finally { c.disconnect() }
    }

    fun fermer() { /* rien à libérer */ }
}
