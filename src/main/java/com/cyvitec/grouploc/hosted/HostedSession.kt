/*
 * Keeps one process-wide hosted session. It logs in against the central identity service or renews
 * a saved refresh token, then lists the hosted spaces and checks that a chosen space matches them.
 * It then selects a group and runs position sharing inside it. Every call goes through http; calls
 * made for a space or group are wrapped by guarded, so a rejected session drops all state. The
 * call order is initialize, then login or restore, loadSpaces, validateSpace, select, startSharing
 * and publish, and finally stopSharing, leave or logout. invalidate resets tokens, selection,
 * share state, the vault and EtatSession.
 */
package com.cyvitec.grouploc.hosted

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.cyvitec.grouploc.data.EtatSession
import com.cyvitec.grouploc.location.LocationService
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object HostedSession {
    /**
     * Upper bound on a response body: 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private const val LIMIT = 2 * 1024 * 1024
    private const val CENTRAL_ORIGIN = "https://central.example"
    /**
     * A space's config must name exactly this URL as its identityBaseUrl.
     */
    private const val CENTRAL = "$CENTRAL_ORIGIN/v1/vinyles"
    private lateinit var app: Context
    /**
     * Volatile because admitted() reads it without taking the lock.
     */
    @Volatile private var access: String? = null
    private var expiresAt = 0L
    private var spaces: List<HostedSpace> = emptyList()
    private val share = HostedShareState()
    private var issuer = ""
    var subject = ""; private set
    var displayName = ""; private set
    /**
     * A new RefreshVault is built on each access, so initialize must have run before any call that
     * touches the vault.
     */
    private val vault get() = RefreshVault(app)
    @Volatile var selected: HostedScope? = null; private set

    val sharing: Boolean get() = share.consent
    val needsRemoval: Boolean get() = share.pendingRemoval
    val lease: String? get() = share.lease

    fun initialize(context: Context) {
        app = context.applicationContext
    }

    fun admitted(): Boolean = selected != null && access != null

    private fun http(
        origin: String, path: String, method: String, body: JSONObject? = null,
        bearer: String? = null, headers: Map<String, String> = emptyMap()
    ): JSONObject {
        // The path is appended straight after the origin, so it must start with one slash and have
        // no "..", which keeps the request on that origin.
        require(path.startsWith("/") && !path.startsWith("//") && !path.contains(".."))
        return (URL("$origin$path").openConnection() as HttpsURLConnection).run {
            try {
                // Redirects are not followed, so a 3xx status fails the range check below and is
                // thrown as HostedHttpError.
                instanceFollowRedirects = false; connectTimeout = 10_000; readTimeout = 15_000
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
                bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                body?.let {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { out -> out.write(it.toString().toByteArray(Charsets.UTF_8)) }
                }
                // Reading responseCode sends the request and waits for the status.
                val status = responseCode
                if (status !in 200..299) throw HostedHttpError(status)
                // A 204 returns an empty object; any other 2xx body must parse as one JSON object.
                if (status == 204) JSONObject() else inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before writing, so the buffer never grows past the limit. For
                        // example, 2,090,000 bytes held plus an 8,192-byte read would exceed it
                        // and throw.
                        require(output.size() + read <= LIMIT) { "Réponse trop volumineuse" }
                        output.write(buffer, 0, read)
                    }
                    require(output.size() <= LIMIT) { "Réponse trop volumineuse" }
                    JSONObject(String(output.toByteArray(), Charsets.UTF_8))
                }
            } finally {
                // Runs on success and on every thrown error, so no connection is left open.
                disconnect()
            }
        }
    }

    private fun central(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null) =
        http(CENTRAL_ORIGIN, "/v1/vinyles$path", method, body, token)

    // Reads the payload part of the access token.
    private fun claims(token: String): JSONObject = JSONObject(
        String(Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
    )

    /**
     * When previous is given (a renewal), the new token must carry the same iss and sub as the
     * saved pair. The refresh token is stored before the in-memory fields change. An expires_in of
     * 3600 sets expiresAt to now + 3,600,000 ms, and access is assigned last.
     */
    private fun accept(tokens: JSONObject, previous: JSONObject? = null) {
        val access = tokens.getString("access_token")
        val claims = claims(access)
        val issuer = claims.getString("iss")
        val subject = claims.getString("sub")
        require(issuer.isNotBlank() && subject.isNotBlank())
        require(previous == null || previous.getString("issuer") == issuer && previous.getString("subject") == subject) {
            "Identité renouvelée différente"
        }
        vault.save(tokens.getString("refresh_token"), issuer, subject)
        this.issuer = issuer
        this.subject = subject
        expiresAt = System.currentTimeMillis() + tokens.getLong("expires_in") * 1000
        this.access = access
    }

    @Synchronized
    fun login(email: String, password: String, code: String) {
        // A new login is refused while a group is still selected.
        require(selected == null) { "Quittez le groupe avant une nouvelle connexion" }
        accept(
            central(
                "/login", "POST",
                JSONObject().put("email", email).put("password", password).put("device", "Group_Loc Android")
                    .also { if (code.isNotBlank()) it.put("code", code) }
            )
        )
        loadSpaces()
    }

    @Synchronized
    fun restore(): Boolean {
        // Returns false only when nothing is saved; any failure afterwards clears the whole
        // session and rethrows.
        val saved = vault.load() ?: return false
        return try {
            accept(central("/token/refresh", "POST", JSONObject().put("refresh_token", saved.getString("refresh"))), saved)
            loadSpaces(); true
        } catch (error: Exception) {
            invalidate(); throw error
        }
    }

    private fun token(): String {
        val current = access ?: error("Connexion centrale requise")
        // The token is renewed once fewer than 30 seconds remain; with expiresAt = T, a call at T
        // - 20 s refreshes.
        if (System.currentTimeMillis() < expiresAt - 30_000) return current
        try {
            val saved = vault.load() ?: error("Renouvellement absent")
            accept(central("/token/refresh", "POST", JSONObject().put("refresh_token", saved.getString("refresh"))), saved)
        } catch (error: Exception) {
            invalidate(); throw error
        }
        // access is read again because accept has just replaced it.
        return access ?: error("Session fermée")
    }

    @Synchronized
    fun loadSpaces(): List<HostedSpace> {
        // Replaces the cached space list, which later calls match against.
        val values = central("/spaces", token = token()).getJSONArray("spaces")
        return (0 until values.length()).mapNotNull { index ->
            val item = values.getJSONObject(index)
            // Entries for another product, or whose host HostedPolicy.origin rejects, are skipped
            // without error.
            if (item.optString("product") != "grouploc") return@mapNotNull null
            val origin = runCatching { HostedPolicy.origin("https://${item.getString("host")}") }.getOrNull()
                ?: return@mapNotNull null
            // Ids are taken with toString, so both numeric and string JSON values are accepted.
            HostedSpace(origin, item.get("tenant_id").toString(), item.get("family_id").toString(), item.optString("name", "Espace"))
        }.also { spaces = it }
    }

    @Synchronized
    fun validateSpace(input: String): HostedSpace {
        val origin = HostedPolicy.bind(input, spaces.map { it.origin }.toSet())
        // single throws when no cached space, or more than one, has the bound origin.
        val space = spaces.single { it.origin == origin }
        // The config is fetched without a bearer token, and all four fields must match the cached
        // entry.
        val config = http(origin, "/api/v1/config", "GET")
        require(
            config.getString("product") == "grouploc" &&
            config.get("tenantId").toString() == space.tenant &&
            config.get("familyId").toString() == space.family &&
            config.getString("identityBaseUrl") == CENTRAL
        ) { "Configuration de l’espace incompatible" }
        // Tenant and family are placed in request paths, so only letters, digits, '_' and '-' are
        // allowed.
        require(space.tenant.matches(Regex("[A-Za-z0-9_-]+")) && space.family.matches(Regex("[A-Za-z0-9_-]+")))
        return space
    }

    @Synchronized
    fun spaceRequest(space: HostedSpace, suffix: String, method: String = "GET", body: JSONObject? = null, headers: Map<String, String> = emptyMap()): JSONObject {
        // Only spaces from the current cached list are accepted, compared with equals.
        require(spaces.contains(space))
        return guarded { http(space.origin, "/api/v1/tenants/${space.tenant}/families/${space.family}$suffix", method, body, token(), headers) }
    }

    @Synchronized
    fun select(space: HostedSpace, group: JSONObject) {
        check(!sharing && !needsRemoval && lease == null) { "Arrêt du partage requis" }
        // Called only to throw when the group id is not a UUID.
        UUID.fromString(group.getString("id"))
        val me = spaceRequest(space, "/me")
        // The space must report the same subject as the central token.
        require(me.getString("subject") == subject)
        displayName = me.getString("displayName")
        selected = HostedScope(space, group.getString("id"), group.getString("name"), group.getString("role"), issuer, subject)
        // Share state and EtatSession are reset before the server-side position is deleted. If
        // that DELETE fails, selected returns to null.
        share.clear(); EtatSession.reinitialiser()
        val scope = selected ?: error("Session fermée")
        try { request(scope, "/positions/me", "DELETE") } catch (error: Exception) {
            selected = null; throw error
        }
    }

    @Synchronized
    fun request(scope: HostedScope, suffix: String, method: String = "GET", body: JSONObject? = null, headers: Map<String, String> = emptyMap()): JSONObject {
        // Compared by reference, so a scope kept from an earlier select is refused.
        check(selected === scope) { "Groupe ou session changé" }
        return guarded { http(scope.space.origin, scope.path + suffix, method, body, token(), headers) }
    }

    // Drops the whole session when the server rejects or no longer knows it.
    private fun <T> guarded(block: () -> T): T = try {
        block()
    } catch (error: HostedHttpError) {
        // Only these statuses drop the session; other HTTP errors just propagate.
        if (error.status in listOf(401, 403, 404, 503)) {
            invalidate()
        }
        throw error
    }

    @Synchronized
    fun startSharing(scope: HostedScope) {
        // A viewer cannot share. The device id is created once and written with commit, then
        // reused on later calls.
        check(scope.role != "viewer" && !sharing && lease == null && !needsRemoval && selected === scope)
        val prefs = app.getSharedPreferences("grouploc_hosted_device_v1", Context.MODE_PRIVATE)
        val device = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
            check(prefs.edit().putString("id", it).commit()) { "Identifiant appareil non enregistré" }
        }
        val lease = request(scope, "/devices", "POST", JSONObject().put("deviceId", device)).getString("deviceSessionId")
        share.open(lease)
    }

    @Synchronized
    fun publish(scope: HostedScope, lat: Double, lon: Double, accuracy: Float, capturedAt: Long, battery: Int) {
        check(sharing && selected === scope)
        val lease = checkNotNull(lease) { "Partage arrêté" }
        request(
            scope, "/positions/me", "PUT",
            JSONObject().put("deviceSessionId", lease).put("sequence", share.next(lease))
                .put("capturedAt", capturedAt).put("latitude", lat).put("longitude", lon).put("accuracyM", accuracy)
                .also { if (battery in 0..100) it.put("batteryPercent", battery) }
        )
    }

    /**
     * Not synchronized; it defaults to the lease current at the time of the call.
     */
    fun withdrawConsent(expectedLease: String? = lease) = share.withdraw(expectedLease)

    @Synchronized
    fun stopSharing(scope: HostedScope, expectedLease: String? = lease) {
        // Does nothing when no lease is given or the lease has changed since the caller read it.
        val lease = expectedLease ?: return
        if (this.lease != lease) return
        // share.removed runs only after the DELETE succeeds.
        share.withdraw(lease); request(scope, "/positions/me", "DELETE"); share.removed(lease)
    }

    @Synchronized
    fun leave() {
        // An error from stopSharing propagates before selected is cleared.
        selected?.let { if (lease != null || needsRemoval) stopSharing(it) }
        selected = null; EtatSession.reinitialiser()
    }

    @Synchronized
    fun logout() {
        // Read before leave, because leave can invalidate through guarded and empty the vault.
        val refresh = vault.load()?.getString("refresh")
        var first: Exception? = null
        try { leave() } catch (error: Exception) { first = error }
        refresh?.let {
            // Only the first Exception is kept. A non-Exception Throwable invalidates at once and
            // is rethrown.
            try { central("/logout", "POST", JSONObject().put("refresh_token", it)) } catch (error: Exception) { if (first == null) first = error } catch (error: Throwable) { invalidate(); throw error }
        }
        // The session is always cleared before the first stored error is rethrown.
        invalidate(); first?.let { throw it }
    }

    @Synchronized
    fun invalidate() {
        share.clear(); selected = null; access = null; expiresAt = 0; spaces = emptyList(); subject = ""; issuer = ""; displayName = ""
        vault.clear(); EtatSession.reinitialiser()
        // Also stops LocationService, so no sharing keeps running after the session is gone.
        app.stopService(Intent(app, LocationService::class.java))
    }
}
