/*
 * Rdv row whose id defaults to 1, the only row RdvDao reads or deletes.
 */
package com.cyvitec.grouploc.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rdv")
data class RdvEntity(
    @PrimaryKey val id: Int = 1,
    val createur: String,
    val lat: Double,
    val lon: Double,
    val label: String,
    val heureCible: Long,
    val creeLe: Long,
)
