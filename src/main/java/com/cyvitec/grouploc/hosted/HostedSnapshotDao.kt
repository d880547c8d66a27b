/*
 * Reads and writes the one snapshot row at id 1; REPLACE lets each save overwrite it, and read
 * gives null before any save.
 */
package com.cyvitec.grouploc.hosted

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HostedSnapshotDao {
    @Query("SELECT * FROM HostedSnapshot WHERE id = 1")
    suspend fun read(): HostedSnapshot?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun write(snapshot: HostedSnapshot)
}
