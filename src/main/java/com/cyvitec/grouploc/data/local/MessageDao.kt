/*
 * Cached chat messages, always read oldest first, either once through tout or through a Flow that
 * emits again whenever the table changes.
 */
package com.cyvitec.grouploc.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages ORDER BY horodatage ASC")
    fun observerTout(): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages ORDER BY horodatage ASC")
    suspend fun tout(): List<MessageEntity>

    /**
     * A message whose id is already stored is skipped, not updated.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun ajouter(messages: List<MessageEntity>)

    /**
     * Deletes every row whose timestamp is not among the garder newest timestamps. Ties keep extra
     * rows: with garder = 2 and timestamps 5, 5, 5, 3, all three 5s stay and only the 3 is
     * removed.
     */
    @Query("DELETE FROM messages WHERE horodatage NOT IN (SELECT horodatage FROM messages ORDER BY horodatage DESC LIMIT :garder)")
    suspend fun purger(garder: Int)
}
