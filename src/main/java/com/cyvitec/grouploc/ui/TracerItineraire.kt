package com.cyvitec.grouploc.ui

import android.graphics.Color
import android.widget.Toast
import com.cyvitec.grouploc.data.Membre
import com.cyvitec.grouploc.data.Position
import com.cyvitec.grouploc.utils.Formats
import com.cyvitec.grouploc.utils.Itineraire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.overlay.Polyline

/**
 * Calcule l'itinéraire sur le thread courant, puis bascule sur le thread UI
 * pour tracer la polyligne et zoomer sur l'ensemble du trajet. Remplace toute
 * trace précédente et affiche le bandeau récapitulatif. En cas d'échec, affiche
 * un toast « impossible ».
 */
internal suspend fun MainActivity.tracerItineraire(depart: Position, cible: Membre) {
    try {
        // This runs on the caller's dispatcher. Any failure here skips the drawing and leads to
        // the toast.
        val trajet = Itineraire.obtenir(depart, Position(cible.lat, cible.lon))
        withContext(Dispatchers.Main) {
            // on retire l'ancienne trace s'il y en a une
            traceItineraire?.let { binding.carte.overlays.remove(it) }
            // Keeping the reference lets the next call remove this trace, so the map holds one
            // route at most.
            traceItineraire = Polyline(binding.carte).apply {
                setPoints(trajet.points)
                outlinePaint.color = Color.parseColor("#FF6F00")
                outlinePaint.strokeWidth = 12f
            }
            binding.carte.overlays.add(traceItineraire)
            // The overlay list changed, so the map must be redrawn.
            binding.carte.invalidate()

            binding.carteItineraire.visibility = android.view.View.VISIBLE
            // When routier is false, the distance is a straight line, and the banner says so.
            binding.txtItineraire.text = "🧭 Vers ${cible.pseudo} : " +
                    "${Formats.distance(trajet.distanceMetres)} • ⏱️ ${Formats.duree(trajet.dureeSecondes)}" +
                    if (trajet.routier) " 🛣️" else " ➖ (à vol d’oiseau)"

            // cadre toute la route dans la vue
            val englobant = BoundingBox.fromGeoPoints(trajet.points)
            // Scaling by 1.3 leaves a margin around both ends. Passing false zooms without
            // animation.
            binding.carte.zoomToBoundingBox(englobant.increaseByScale(1.3f), false)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@tracerItineraire, "Itinéraire impossible : ${e.message}",
                Toast.LENGTH_SHORT).show()
        }
    }
}
