/*
 * Reads, empties and bulk-writes the cached member rows. tout returns them sorted by pseudo.
 */
package com.cyvitec.grouploc.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MembreDao {
    @Query("SELECT * FROM membres ORDER BY pseudo")
    suspend fun tout(): List<MembreEntity>

    @Query("DELETE FROM membres")
    suspend fun vider()

    /**
     * A member whose pseudo is already stored has its whole row overwritten, so each pseudo keeps
     * only its latest values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun remplacer(membres: List<MembreEntity>)
}
