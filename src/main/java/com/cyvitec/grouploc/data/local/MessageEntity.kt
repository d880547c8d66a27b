/*
 * Chat message keyed by id. horodatage drives both the read order and which rows MessageDao.purger
 * keeps.
 */
package com.cyvitec.grouploc.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val pseudo: String,
    val texte: String,
    val horodatage: Long,
)
