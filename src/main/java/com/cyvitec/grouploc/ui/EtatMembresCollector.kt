/*
 * Refreshes the map for each new member list: markers, toolbar subtitle, and a zoom fitting
 * everyone. If a route target is set and that member is in the list, the route is redrawn once the
 * member's new position is far enough from the stored target point.
 */
package com.cyvitec.grouploc.ui

import com.cyvitec.grouploc.data.EtatSession
import com.cyvitec.grouploc.data.Membre
import com.cyvitec.grouploc.data.Position
import com.cyvitec.grouploc.utils.Itineraire
import kotlinx.coroutines.flow.FlowCollector

internal class EtatMembresCollector(private val activity: MainActivity) :
    FlowCollector<List<Membre>> {
    override suspend fun emit(list: List<Membre>) {
        activity.majMarqueursMembres(list)
        // Adds one for the local user, so two listed members display as "3 membre(s)".
        activity.binding.barre.subtitle =
            "@${activity.prefs.pseudo} • ${list.size + 1} membre(s)"
        activity.ajusterZoomSurTous()
        val cible = EtatSession.cibleItineraire.value ?: return
        val miseAJour = list.firstOrNull { it.subject == cible.subject } ?: return
        val depuis = Position(cible.lat, cible.lon)
        val vers = Position(miseAJour.lat, miseAJour.lon)
        // Reroute only when the target member is more than 25 m away from the stored target point.
        if (Itineraire.distanceVol(depuis, vers) > 25.0) {
            activity.tracerItineraire()
        }
    }
}
