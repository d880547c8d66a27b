/*
 * Single cached JSON row; the fixed id 1 makes each write overwrite it.
 */
package com.cyvitec.grouploc.hosted

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class HostedSnapshot(
    @PrimaryKey val id: Int = 1,
    val json: String,
    val savedAt: Long,
)
