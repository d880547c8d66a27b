/*
 * Builds a meeting point from the map centre, label and target time, stores it through depot, then
 * reports success or the caught exception on the main thread.
 */
package com.cyvitec.grouploc.ui

import com.cyvitec.grouploc.data.PointRdv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.api.IGeoPoint

/**
 * Enregistre le rendez-vous proposé puis notifie le résultat (succès ou échec)
 * sur le thread principal.
 */
internal suspend fun MainActivity.proposerCreationRdv(
   centre: IGeoPoint,
   label: String,
   heureCible: Long
) {
    try {
        val rdv = PointRdv(
            createur = prefs.pseudo,
            lat = centre.latitude,
            lon = centre.longitude,
            label = label,
            heureCible = heureCible,
            creeLe = System.currentTimeMillis(),
        )
        // Runs on the caller's dispatcher; an exception thrown here or while building the point
        // skips the success notice and goes to the error notice.
        depot.definirRdv(rdv)
        withContext(Dispatchers.Main) {
            notifierRdvDefini()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            notifierErreurRdv(e)
        }
    }
}
