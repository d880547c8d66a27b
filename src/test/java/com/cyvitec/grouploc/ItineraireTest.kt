package com.cyvitec.grouploc

import com.cyvitec.grouploc.data.Position
import com.cyvitec.grouploc.utils.Itineraire
import org.junit.Assert.assertEquals
import org.junit.Test

class ItineraireTest {
    @Test fun distanceVolDUnDegreDeMeridienEtDUnQuartDEquateur() {
        assertEquals(111_194.9, Itineraire.distanceVol(Position(45.0, 4.0), Position(46.0, 4.0)), 0.5)
        assertEquals(10_007_543.4, Itineraire.distanceVol(Position(0.0, 0.0), Position(0.0, 90.0)), 0.5)
    }
}
