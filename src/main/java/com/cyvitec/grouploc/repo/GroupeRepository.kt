/*
 * Wraps one selected hosted group scope: it fetches "/state", decodes it into members, messages
 * and an optional rendezvous, and caches the raw JSON so it can be decoded again offline. Decoding
 * also records the rendezvous revision in a mutable field. Later PUT and DELETE calls send that
 * revision back as If-Match, so a sync or a cached read should come before changing the
 * rendezvous. Update checks and downloads are handed straight to HostedUpdates.
 */
package com.cyvitec.grouploc.repo

import android.content.Context
import com.cyvitec.grouploc.data.InfoMaj
import com.cyvitec.grouploc.data.Membre
import com.cyvitec.grouploc.data.Message
import com.cyvitec.grouploc.data.PointRdv
import com.cyvitec.grouploc.data.Position
import com.cyvitec.grouploc.data.Prefs
import com.cyvitec.grouploc.hosted.HostedCache
import com.cyvitec.grouploc.hosted.HostedPolicy
import com.cyvitec.grouploc.hosted.HostedScope
import com.cyvitec.grouploc.hosted.HostedSession
import com.cyvitec.grouploc.hosted.HostedSnapshot
import com.cyvitec.grouploc.hosted.HostedUpdates
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The scope is captured once here, so constructing the repository throws if no scope is currently
 * selected.
 */
class GroupeRepository(private val prefs: Prefs, context: Context) {
    private val scope: HostedScope = HostedSession.selected
        ?: throw IllegalStateException("Choisissez un espace et un groupe")
    /**
     * Opened on first use, so building the repository does no cache I/O.
     */
    private val cache by lazy { HostedCache.open(context, scope) }
    private var revision: String? = null
    private fun JSONArray.each(block: (JSONObject) -> Unit) { for (i in 0 until length()) block(getJSONObject(i)) }
    /**
     * Besides building the result, this overwrites the revision field: it takes the rendezvous
     * revision, or clears it to null when there is no rendezvous.
     */
    private fun decode(json: JSONObject): Instantane {
        // Skips our own entry and positions older than five minutes
        val membres = mutableListOf<Membre>(); json.getJSONArray("members").each { m ->
            if (m.getString("subject") != scope.subject && System.currentTimeMillis() - m.getLong("capturedAt") <= Membre.DUREE_HORS_LIGNE_MS)
                // A missing accuracyM becomes 0.0 and a missing batteryPercent becomes -1.
                membres.add(Membre(HostedPolicy.identityLabel(m.optString("displayName"), m.getString("subject")),
                    m.getDouble("latitude"), m.getDouble("longitude"), m.getLong("capturedAt"), m.optDouble("accuracyM", 0.0).toFloat(), m.optInt("batteryPercent", -1), m.getString("subject")))
        }
        val messages = mutableListOf<Message>(); json.getJSONArray("messages").each { m ->
            messages.add(Message(HostedPolicy.identityLabel(m.optString("displayName"), m.getString("authorSubject")),
                m.getString("text"), m.getLong("createdAt"), m.getString("authorSubject"), m.getString("id")))
        }
        val rdvJson = json.optJSONObject("rendezvous")
        // The revision is read with get(...).toString(), so a numeric 7 and a string "7" both
        // become "7".
        val rdv = rdvJson?.let { revision = it.get("revision").toString(); PointRdv(it.getString("creatorSubject"), it.getDouble("latitude"), it.getDouble("longitude"), it.getString("label"), it.getLong("targetAt"), it.getLong("createdAt"), revision!!) }
        if (rdv == null) revision = null
        return Instantane(membres, messages, rdv)
    }
    fun synchroniserTout(position: Position?, batterie: Int, publier: Boolean): Instantane {
        val state = HostedSession.request(scope, "/state")
        // Decoding runs before the cache write, so a malformed response throws and is never saved.
        val result = decode(state)
        // runBlocking holds the calling thread until the snapshot is written.
        runBlocking { cache.snapshot().write(HostedSnapshot(json = state.toString(), savedAt = System.currentTimeMillis())) }
        return result
    }
    suspend fun instantaneEnCache(): Instantane = withContext(Dispatchers.IO) {
        // This is an identity check: it fails if the session now selects a different scope object
        // than the one captured at construction. With no snapshot, the result is empty lists and
        // no rendezvous.
        check(HostedSession.selected === scope) { "Session ou groupe changé" }
        cache.snapshot().read()?.let { decode(JSONObject(it.json)) } ?: Instantane(emptyList(), emptyList(), null)
    }
    fun envoyerMessage(texte: String) {
        // The text is trimmed before both checks, so whitespace-only input fails. Anything over
        // 2000 characters throws IllegalArgumentException.
        require(texte.trim().length in 1..2000)
        // Each call sends a fresh random messageId.
        HostedSession.request(scope, "/messages", "POST", JSONObject().put("messageId", UUID.randomUUID().toString()).put("text", texte.trim()))
    }
    fun definirRdv(rdv: PointRdv) {
        // A known revision 7 is sent as If-Match "\"7\"". With no revision, "*" is sent instead.
        // The revision in the response replaces the stored one.
        revision = HostedSession.request(scope, "/rendezvous", "PUT", JSONObject().put("latitude", rdv.lat).put("longitude", rdv.lon).put("label", rdv.label).put("targetAt", rdv.heureCible), mapOf("If-Match" to revision?.let { "\"$it\"" }.orEmpty().ifEmpty { "*" })).get("revision").toString()
    }
    /**
     * Throws before any request when no revision is known. The revision is cleared only after the
     * request returns.
     */
    fun supprimerRdv() { HostedSession.request(scope, "/rendezvous", "DELETE", headers = mapOf("If-Match" to (revision?.let { "\"$it\"" } ?: throw IllegalStateException("Actualisez le rendez-vous")))); revision = null }
    fun verifierMiseAJour(): InfoMaj? = HostedUpdates.check()
    fun telechargerMiseAJour(info: InfoMaj, destination: File) { HostedUpdates.telechargerHttps(HostedUpdates.urlMaj(info.fichierApk), destination) }
    /**
     * Returns a status line and never rethrows. Failure messages are cut to 70 characters.
     */
    suspend fun testerMiseAJourHttps(): String = withContext(Dispatchers.IO) {
        val debut = System.currentTimeMillis()
        try {
            HostedUpdates.lireTexteHttps(HostedUpdates.urlMaj("version.json")) ?: error("Réponse HTTP autre que 200")
            "✅ HTTP 200 en ${System.currentTimeMillis() - debut} ms"
        } catch (e: Exception) {
            "❌ ${e.message?.take(70) ?: "échec"}"
        }
    }
    /**
     * The decoded result of one state fetch or cached read.
     */
    data class Instantane(val membres: List<Membre>, val messages: List<Message>, val rdv: PointRdv?)
}
