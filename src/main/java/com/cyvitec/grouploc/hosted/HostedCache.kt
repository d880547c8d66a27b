/*
 * Room database holding hosted snapshots, with one instance per scope kept in a shared map so
 * callers for the same scope reuse it.
 */
package com.cyvitec.grouploc.hosted

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [HostedSnapshot::class], version = 1, exportSchema = false)
abstract class HostedCache : RoomDatabase() {
    abstract fun snapshot(): HostedSnapshotDao

    companion object {
        private val instances = mutableMapOf<String, HostedCache>()

        /**
         * Synchronized so two threads opening the same key cannot build two databases on one file.
         */
        @Synchronized
        fun open(context: Context, scope: HostedScope): HostedCache =
            instances.getOrPut(scope.cacheKey) {
                Room.databaseBuilder(
                    context.applicationContext,
                    HostedCache::class.java,
                    "hosted-${scope.cacheKey}.db",
                ).build()
            }
    }
}
