/*
 * Cached member row keyed by pseudo, so each member has at most one stored position.
 */
package com.cyvitec.grouploc.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "membres")
data class MembreEntity(
    @PrimaryKey val pseudo: String,
    val lat: Double,
    val lon: Double,
    val horodatage: Long,
    val precision: Float,
    val batterie: Int,
)
