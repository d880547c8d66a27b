/*
 * Reacts to each own-position update on the map. A null position removes the user's marker and
 * stops there. A real position moves the marker, refits the zoom, and redraws the route when a
 * target exists and deplacementSignificatif reports enough movement since dernierePositionRoutee.
 */
package com.cyvitec.grouploc.ui

import com.cyvitec.grouploc.data.EtatSession
import com.cyvitec.grouploc.data.Position
import kotlinx.coroutines.flow.FlowCollector
import org.osmdroid.util.GeoPoint

internal class EtatPositionCollector(private val activity: MainActivity) :
    FlowCollector<Position?> {
    override suspend fun emit(position: Position?) {
        if (position == null) {
            val ancien = activity.marqueurMoi
            if (ancien != null) activity.binding.carte.overlays.remove(ancien)
            activity.marqueurMoi = null
            activity.binding.carte.invalidate()
            return
        }
        activity.majMarqueurMoi(position)
        // Only the first non-null fix centres the map at zoom 17; later fixes only refit.
        if (!activity.centreInitialFait) {
            activity.centreInitialFait = true
            activity.binding.carte.controller.setCenter(GeoPoint(position.lat, position.lon))
            activity.binding.carte.controller.setZoom(17.0)
        }
        activity.ajusterZoomSurTous()
        if (EtatSession.cibleItineraire.value != null &&
            activity.deplacementSignificatif(activity.dernierePositionRoutee, position)
        ) {
            activity.tracerItineraire()
        }
    }
}
