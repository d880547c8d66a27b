/*
 * lire and supprimer only touch row id 1. definir replaces the row with the same id, so with the
 * default id the table holds a single rdv, and lire returns null when none is set.
 */
package com.cyvitec.grouploc.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RdvDao {
    @Query("SELECT * FROM rdv WHERE id = 1")
    suspend fun lire(): RdvEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun definir(rdv: RdvEntity)

    @Query("DELETE FROM rdv WHERE id = 1")
    suspend fun supprimer()
}
