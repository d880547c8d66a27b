/*
 * Runs the activity's sync loop for one selected HostedScope until that selection changes, then
 * opens LoginActivity and finishes. While the activity is resumed, each pass fetches a full
 * snapshot on the IO dispatcher. It then publishes members, messages and rdv into EtatSession,
 * with the offline flag and a status string. On failure it falls back to the cached snapshot and
 * sets an offline status. The selection is rechecked after the fetch, so results are dropped if
 * the scope changed while it ran.
 */
package com.cyvitec.grouploc.ui

import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.cyvitec.grouploc.data.EtatSession
import com.cyvitec.grouploc.hosted.HostedScope
import com.cyvitec.grouploc.hosted.HostedSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Surveillance d’un **seul** groupe : un serveur (`HostedScope`) sélectionné, une boucle de synchro.
 */
suspend fun MainActivity.observerServeurBoucle(observedScope: HostedScope) {
    while (true) {
        if (HostedSession.selected != observedScope) {
            if (!isFinishing) {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            return
        }
        // When not resumed, the pass is skipped but the loop keeps waiting, so syncing restarts
        // within one wait period after the activity resumes.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            try {
                val instantane = withContext(Dispatchers.IO) {
                    depot.synchroniserTout(null, -1, false)
                }
                if (HostedSession.selected != observedScope) {
                    if (!isFinishing) {
                        startActivity(Intent(this@observerServeurBoucle, LoginActivity::class.java))
                        finish()
                    }
                    return
                }
                EtatSession.membres.value = instantane.membres
                EtatSession.messages.value = instantane.messages
                EtatSession.rdv.value = instantane.rdv
                // modeHorsLigne is the inverse of HostedSession.sharing, and the menu is refreshed
                // to match.
                prefs.modeHorsLigne = !HostedSession.sharing
                actualiserMenuHorsLigne()
                EtatSession.statutSynchro.value =
                    if (HostedSession.sharing) "GPS partagé — notification active" else "Privé — GPS non partagé"
            } catch (e: Exception) {
                if (HostedSession.selected != observedScope) {
                    if (!isFinishing) {
                        startActivity(Intent(this@observerServeurBoucle, LoginActivity::class.java))
                        finish()
                    }
                    return
                }
                // A failed cache read becomes null and leaves the previous EtatSession values in
                // place, but the status still switches to offline.
                val cached = runCatching {
                    withContext(Dispatchers.IO) {
                        depot.instantaneEnCache()
                    }
                }.getOrNull()
                if (cached != null) {
                    EtatSession.membres.value = cached.membres
                    EtatSession.messages.value = cached.messages
                    EtatSession.rdv.value = cached.rdv
                }
                EtatSession.statutSynchro.value = "Hors connexion — cache de ce groupe uniquement"
            }
        }
        // Passes repeat every 15 seconds until the selection changes, or sooner on signalSynchro.
        withTimeoutOrNull(15_000) { EtatSession.signalSynchro.first() }
    }
}
