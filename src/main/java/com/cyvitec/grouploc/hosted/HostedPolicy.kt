/*
 * Validates space addresses and derives per-scope cache keys; origin normalizes the input, bind
 * adds the account membership check on top of it, and cacheKey hashes the identity tuple.
 */
package com.cyvitec.grouploc.hosted

import java.net.URI
import java.security.MessageDigest

object HostedPolicy {
    const val IDENTITY = "https://licences.hosting.example/v1/vinyles"
    fun origin(input: String): String {
        val parsed = URI(input)
        // Only a bare HTTPS host passes: an explicit :443 still fails because port is no longer
        // -1, as does any path other than empty or slash.
        require(parsed.scheme == "https" &&
            parsed.userInfo == null &&
            parsed.port == -1 &&
            (parsed.rawPath ?: "") in listOf("", "/") &&
            parsed.rawQuery == null &&
            parsed.rawFragment == null) {
            "Adresse d’espace HTTPS sans chemin, port ni identifiants requise"
        }
        val host = checkNotNull(parsed.host) { "Hôte invalide" }
        // Host must be one lowercase label of up to 63 characters directly under
        // grouploc.hosting.example; uppercase or deeper subdomains fail.
        require(Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.grouploc\\.hosting\\.example").matches(host)) {
            "Seuls les espaces *.grouploc.hosting.example sont autorisés"
        }
        // Rebuilt from the host alone, so inputs with and without a trailing slash give the same
        // origin.
        return "https://$host"
    }

    fun bind(input: String, authorizedOrigins: Set<String>): String {
        val value = origin(input)
        require(value in authorizedOrigins) { "Cet espace n’est pas attribué à ce compte" }
        return value
    }

    // Length-prefixed parts are joined so distinct tuples cannot collide, then hashed to hex.
    fun cacheKey(origin: String, issuer: String, subject: String, tenant: String, family: String, group: String): String =
        listOf(origin, issuer, subject, tenant, family, group).also { parts -> require(parts.all(String::isNotBlank)) }
        .joinToString("") { "${it.toByteArray(Charsets.UTF_8).size}:$it" }
        .let { encoded ->
        MessageDigest.getInstance("SHA-256").digest(encoded.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        }

    /**
     * Blank names fall back to a generic label.
     */
    fun identityLabel(name: String, subject: String): String =
        "${name.ifBlank { "Membre" }} · $subject"
}
