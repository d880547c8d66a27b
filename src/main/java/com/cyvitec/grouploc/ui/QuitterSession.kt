package com.cyvitec.grouploc.ui

import com.cyvitec.grouploc.hosted.HostedSession

/**
 * Quitte la session hébergée : déconnexion complète si [logout],
 * sinon simple sortie de la session.
 */
internal fun quitterSession(logout: Boolean) {
    // Exactly one of the two calls runs, never both.
    if (logout) {
        HostedSession.logout()
    } else {
        HostedSession.leave()
    }
}
