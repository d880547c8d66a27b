package com.cyvitec.grouploc.utils

import com.cyvitec.grouploc.data.Position
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

/**
 * Itinéraire à pied par un service de routage de type OSRM ; s'il échoue, la ligne droite.
 */
object Itineraire {
    private const val SERVICE = "https://router.project-osrm.org/route/v1/foot"
    private const val RAYON_TERRE_M = 6_371_000.0
    /** Marche : 5 km/h. */
    private const val VITESSE_MARCHE_MS = 5_000.0 / 3_600.0

    data class Trajet(val points: List<GeoPoint>, val distanceMetres: Double, val dureeSecondes: Double, val routier: Boolean)

    /** Distance orthodromique en mètres (haversine). */
    fun distanceVol(a: Position, b: Position): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
        return 2 * RAYON_TERRE_M * asin(sqrt(h))
    }

    /** Bloquant : à appeler hors du thread principal. */
    fun obtenir(depart: Position, arrivee: Position): Trajet = try {
        parLaRoute(depart, arrivee)
    } catch (e: Exception) {
        val distance = distanceVol(depart, arrivee)
        Trajet(listOf(GeoPoint(depart.lat, depart.lon), GeoPoint(arrivee.lat, arrivee.lon)), distance, distance / VITESSE_MARCHE_MS, false)
    }

    private fun parLaRoute(depart: Position, arrivee: Position): Trajet {
        val coordonnees = String.format(Locale.ROOT, "%.6f,%.6f;%.6f,%.6f", depart.lon, depart.lat, arrivee.lon, arrivee.lat)
        val connexion = URL("$SERVICE/$coordonnees?overview=full&geometries=geojson").openConnection() as HttpsURLConnection
        val json = try {
            connexion.connectTimeout = 8_000; connexion.readTimeout = 10_000
            if (connexion.responseCode != HttpsURLConnection.HTTP_OK) throw Exception("HTTP ${connexion.responseCode}")
            JSONObject(connexion.inputStream.bufferedReader().use { it.readText() })
        } finally { connexion.disconnect() }
        require(json.getString("code") == "Ok") { json.optString("message", "Aucun itinéraire") }
        val route = json.getJSONArray("routes").getJSONObject(0)
        val coords = route.getJSONObject("geometry").getJSONArray("coordinates")
        val points = (0 until coords.length()).map { i -> coords.getJSONArray(i).let { GeoPoint(it.getDouble(1), it.getDouble(0)) } }
        return Trajet(points, route.getDouble("distance"), route.getDouble("duration"), true)
    }
}
