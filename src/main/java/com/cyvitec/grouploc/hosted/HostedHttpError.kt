/*
 * Exception that maps an HTTP status to a French message for the user; 403 and 404 share one text,
 * and other codes show their number.
 */
package com.cyvitec.grouploc.hosted

class HostedHttpError(val status: Int) : Exception(
    when (status) {
        503 -> "Identité centrale indisponible : partage arrêté par sécurité"
        401 -> "Connexion expirée ou code MFA requis : reconnectez-vous"
        403, 404 -> "Accès révoqué ou non autorisé"
        412 -> "Le rendez-vous a changé : actualisez avant de réessayer"
        else -> "Requête refusée (HTTP $status)"
    }
)
