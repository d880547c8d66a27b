package com.cyvitec.grouploc

import com.cyvitec.grouploc.data.Position
import com.cyvitec.grouploc.utils.Formats
import com.cyvitec.grouploc.utils.Itineraire
import org.junit.Assert.assertEquals
import org.junit.Test

class ItineraireTest {
    @Test fun distanceVolDUnDegreDeMeridienEtDUnQuartDEquateur() {
        assertEquals(111_194.9, Itineraire.distanceVol(Position(45.0, 4.0), Position(46.0, 4.0)), 0.5)
        assertEquals(10_007_543.4, Itineraire.distanceVol(Position(0.0, 0.0), Position(0.0, 90.0)), 0.5)
    }

    @Test fun textesDuBandeau() {
        assertEquals(listOf("850 m", "1,2 km"), listOf(Formats.distance(849.6), Formats.distance(1_234.0)))
        assertEquals(listOf("12 min", "1 h 05"), listOf(Formats.duree(731.0), Formats.duree(3_900.0)))
    }
}
