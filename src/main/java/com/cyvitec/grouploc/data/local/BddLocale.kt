/*
 * Room database behind the local cache, with one table per entity. obtenir builds a single shared
 * instance on the application context, and callers reach the tables through the three DAO
 * accessors.
 */
package com.cyvitec.grouploc.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Base Room servant de cache local. */
@Database(
    entities = [RdvEntity::class, MessageEntity::class, MembreEntity::class],
    version = 1,
    exportSchema = false
)
abstract class BddLocale : RoomDatabase() {
    abstract fun rdvDao(): RdvDao
    abstract fun messageDao(): MessageDao
    abstract fun membreDao(): MembreDao

    companion object {
        @Volatile private var instance: BddLocale? = null
        /**
         * The volatile field is checked once without the lock and again inside it, so two racing
         * threads still build only one database. A schema version change wipes the data instead of
         * migrating it.
         */
        fun obtenir(contexte: Context): BddLocale = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                contexte.applicationContext,
                BddLocale::class.java,
                "grouploc.db",
            ).fallbackToDestructiveMigration().build().also { instance = it }
        }
    }
}
