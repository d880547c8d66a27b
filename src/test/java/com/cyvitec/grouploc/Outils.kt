/*
 * Helpers shared by the Robolectric tests, in three groups: clearing state between tests, stepping
 * the main looper until a condition holds, and searching or tapping views by their text. Compte
 * signs in through a direct HTTPS call when it is created, keeps the access token, and uses it on
 * every later group request, so tests can stage data as another device would. ouvrirCarte signs
 * this device in, selects one group, writes the Prefs the map screen reads, and returns only once
 * the screen reports its first sync. sansReseau makes every HTTPS socket opened during its block
 * fail.
 */
package com.cyvitec.grouploc

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.cyvitec.grouploc.data.Prefs
import com.cyvitec.grouploc.hosted.HostedPolicy
import com.cyvitec.grouploc.hosted.HostedSession
import com.cyvitec.grouploc.ui.MainActivity
import java.net.URL
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

const val ESPACE = "https://martin.grouploc.hosting.example"
/**
 * Compte.groupe appends "/groups/<id>" and then the request's own path to this base.
 */
const val FAMILLE = "$ESPACE/api/v1/tenants/t-martin/families/f-martin"

/**
 * Between tests: no session left, and FileProvider forgets the files folder of the previous test's
 * application, which it keeps in a static cache.
 */
fun nettoyer() {
    runCatching { HostedSession.invalidate() }
    // The private static field is reached by reflection and cast to a map before being cleared; if
    // the field is missing, getDeclaredField throws and every test fails at setup.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
}

/** Runs the main looper (without moving its clock) until the condition holds. */
fun attendre(quoi: String, condition: () -> Boolean) {
    // The 15_000 ms limit is measured on the wall clock, because idle() runs due tasks without
    // moving the looper clock.
    val fin = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is tested before the deadline, so one last pass after time runs out can
        // still succeed before check throws IllegalStateException.
        check(System.currentTimeMillis() < fin) { "Attendu en vain : $quoi" }
        // The 20 ms pause gives background threads time to post their results to the main looper.
        Thread.sleep(20)
    }
}

/**
 * Walks the tree depth first, each parent before its children.
 */
fun View.vues(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).vues() } } ?: emptyList())
/**
 * EditText and Button are TextView subclasses, so their texts are included too.
 */
fun View.textes(): List<String> = vues().filterIsInstance<TextView>().map { it.text.toString() }
fun Activity.textes(): List<String> = window.decorView.textes()
fun Dialog.textes(): List<String> = window!!.decorView.textes()
fun dialogue(): Dialog = ShadowDialog.getLatestDialog()

fun View.cliquer(libelle: String) {
    // The last match in tree order wins, and labels that are not clickable are skipped.
    val bouton = vues().filterIsInstance<TextView>().lastOrNull { it.text.toString() == libelle && it.isClickable }
    checkNotNull(bouton) { "Pas de bouton « $libelle » parmi ${textes()}" }.performClick()
}
fun Activity.cliquer(libelle: String) = window.decorView.cliquer(libelle)
fun Activity.saisir(indice: String, valeur: String) =
    window.decorView.vues().filterIsInstance<EditText>().first { it.hint == indice }.setText(valeur)

/** Every HTTPS connection opened meanwhile fails, as when the network is gone. */
fun <T> sansReseau(bloc: () -> T): T {
    val avant = HttpsURLConnection.getDefaultSSLSocketFactory()
    // The cipher-suite queries still go to the saved factory, while every createSocket overload
    // throws SocketException.
    HttpsURLConnection.setDefaultSSLSocketFactory(object : SSLSocketFactory() {
        private fun coupe(): Nothing = throw SocketException("hors réseau")
        override fun getDefaultCipherSuites() = avant.defaultCipherSuites
        override fun getSupportedCipherSuites() = avant.supportedCipherSuites
        override fun createSocket(): Socket = coupe()
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = coupe()
        override fun createSocket(host: String, port: Int): Socket = coupe()
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = coupe()
        override fun createSocket(host: InetAddress, port: Int): Socket = coupe()
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = coupe()
    })
    // The saved factory is restored in finally, even when the block throws.
    try { return bloc() } finally { HttpsURLConnection.setDefaultSSLSocketFactory(avant) }
}

/** Another account, talking to the stand-ins directly, as its own device would. */
class Compte(email: String, motDePasse: String, code: String = "") {
    /**
     * Creating a Compte performs the login request right away and fails through appel's check on
     * any non-2xx reply.
     */
    val jeton = appel("POST", "https://central.example/v1/vinyles/login", JSONObject().put("email", email).put("password", motDePasse).put("code", code)).getString("access_token")

    fun groupe(id: String, suite: String, methode: String = "GET", corps: JSONObject? = null, entetes: Map<String, String> = emptyMap()) =
        appel(methode, "$FAMILLE/groups/$id$suite", corps, jeton, entetes)

    fun creerGroupe(membres: Map<String, String>): String {
        // A random Idempotency-Key makes each call create a new group.
        val id = appel("POST", "$FAMILLE/groups", JSONObject().put("name", "Sortie"), jeton, mapOf("Idempotency-Key" to UUID.randomUUID().toString())).getString("id")
        membres.forEach { (sujet, role) -> groupe(id, "/members/$sujet", "PUT", JSONObject().put("role", role)) }
        return id
    }

    fun position(id: String, lat: Double, lon: Double, ilYaMs: Long = 0) {
        // Each call registers a new device and sends sequence 1 for it; capturedAt is moved back
        // by ilYaMs, for example 360000 ms for a reading taken six minutes ago.
        val appareil = groupe(id, "/devices", "POST", JSONObject().put("deviceId", UUID.randomUUID().toString())).getString("deviceSessionId")
        groupe(id, "/positions/me", "PUT", JSONObject().put("deviceSessionId", appareil).put("sequence", 1)
            .put("capturedAt", System.currentTimeMillis() - ilYaMs).put("latitude", lat).put("longitude", lon).put("accuracyM", 8).put("batteryPercent", 64))
    }

    companion object {
        /**
         * corps is written using its toString(); if jeton is null, no Authorization header is
         * sent.
         */
        fun appel(methode: String, adresse: String, corps: Any? = null, jeton: String? = null, entetes: Map<String, String> = emptyMap()): JSONObject {
            val c = URL(adresse).openConnection() as HttpsURLConnection
            try {
                c.requestMethod = methode
                jeton?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                entetes.forEach { (k, v) -> c.setRequestProperty(k, v) }
                corps?.let { c.doOutput = true; c.outputStream.use { o -> o.write(it.toString().toByteArray()) } }
                check(c.responseCode in 200..299) { "HTTP ${c.responseCode} : $methode $adresse" }
                // A 204 reply has no body, so an empty JSONObject is returned in its place.
                return if (c.responseCode == 204) JSONObject() else JSONObject(c.inputStream.bufferedReader().readText())
            } finally { c.disconnect() }
        }
    }
}

fun alice() = Compte("alice@famille.example", "alice-secret")
fun bruno() = Compte("bruno@famille.example", "bruno-secret")

/**
 * Signs this device in as [email], chooses the group [groupe] as the login screen does, and opens
 * the map screen.
 */
fun ouvrirCarte(groupe: String, email: String = "alice@famille.example", motDePasse: String = "alice-secret"): MainActivity {
    HostedSession.login(email, motDePasse, "")
    val espace = HostedSession.validateSpace(ESPACE)
    val groupes = HostedSession.spaceRequest(espace, "/groups").getJSONArray("groups")
    // first throws NoSuchElementException if the group is not in the list this account can see.
    HostedSession.select(espace, (0 until groupes.length()).map { groupes.getJSONObject(it) }.first { it.getString("id") == groupe })
    // The Prefs are written before the activity is built, so it reads these values when it is
    // created.
    Prefs(RuntimeEnvironment.getApplication()).apply {
        nomGroupe = "Sortie"
        pseudo = HostedPolicy.identityLabel(HostedSession.displayName, HostedSession.subject)
        modeHorsLigne = true
    }
    // setup() takes the activity through create, start and resume before the first-sync wait.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { carte ->
        attendre("première synchro") { carte.binding.txtStatut.text.startsWith("Privé") }
    }
}

fun MainActivity.menu(titre: String) {
    val menu = binding.barre.menu
    // The first item whose title matches exactly is used; if none matches, the call throws
    // NoSuchElementException.
    val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == titre }
    // Runs the item's action as a tap would, with flags 0.
    menu.performIdentifierAction(item.itemId, 0)
}
