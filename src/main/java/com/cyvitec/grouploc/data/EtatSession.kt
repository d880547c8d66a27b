package com.cyvitec.grouploc.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Sources de vérité temps-réel du partage de position, partagées entre le moteur de partage et l'UI.
 *
 * On y trouve : ma dernière position ([maPosition]), les membres à jour ([membres]), le statut
 * lisible ([statutSynchro]) et le membre ciblé pour l'itinéraire ([cibleItineraire]).
 */
object EtatSession {
    /** Ma dernière position connue, ou `null` tant qu'aucune n'a été lue. */
    val maPosition = MutableStateFlow<Position?>(null)

    /** Positions des membres, à jour. */
    val membres = MutableStateFlow<List<Membre>>(emptyList())

    /** Statut affichable de la boucle de synchro. */
    val statutSynchro = MutableStateFlow("⏳ Prêt")

    /** Membre ciblé pour lancer un itinéraire, sinon `null`. */
    val cibleItineraire = MutableStateFlow<Membre?>(null)

    /** Messages texte partagés de la session. */
    val messages = MutableStateFlow<List<Message>>(emptyList())

    /** Point de rendez-vous partagé, ou `null` s'il n'y en a pas. */
    val rdv = MutableStateFlow<PointRdv?>(null)

    /** Signal de rafraîchissement anticipé de la boucle de synchronisation. */
    val signalSynchro = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Remet tout l'état de la session à ses valeurs initiales. */
    fun reinitialiser() {
        // Each flow is reset on its own, so a collector can briefly see some fields cleared and
        // others not yet.
        maPosition.value = null
        membres.value = emptyList()
        // Must match the initial value of statutSynchro above.
        statutSynchro.value = "⏳ Prêt"
        cibleItineraire.value = null
        messages.value = emptyList()
        rdv.value = null
        // These three are plain vars, not flows, so resetting them notifies no collector.
        derniereSynchroReussieMs = 0L
        latenceDerniereSynchroMs = 0L
        erreursConsecutives = 0
    }

    /** Horodatage (epoch ms) de la dernière synchro réussie (0 si jamais). */
    var derniereSynchroReussieMs: Long = 0L

    /** Durée mesurée en ms de la dernière synchro, 0 si inconnue. */
    var latenceDerniereSynchroMs: Long = 0L

    /** Compteur d'erreurs consécutives de la boucle de synchro. */
    var erreursConsecutives: Int = 0
}
