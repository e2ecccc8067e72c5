/*
 * Declares the Room database that holds the history table and gives access to its DAO. create()
 * builds it on the application context, so the database does not keep an activity alive, and opens
 * the file named DATABASE_NAME. Each call to create() builds a new instance with its own
 * connections.
 */
package com.zenlanix.weatherstation.history.database

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The history store. Room builds HistoricalDataDb_Impl, which upgrades older files step by step
 * from version 9 with the auto-migrations listed here.
 */
@Database(
    entities = [HistoricalData::class],
    version = 13,
    autoMigrations = [
        AutoMigration(from = 9, to = 10),
        AutoMigration(from = 10, to = 11),
        AutoMigration(from = 11, to = 12),
        AutoMigration(from = 12, to = 13)
    ]
)
abstract class HistoricalDataDb : RoomDatabase() {
    /**
     * Room supplies the implementation, HistoricalDataDao_Impl.
     */
    abstract fun historicalDataDao(): HistoricalDataDao

    companion object {
        const val DATABASE_NAME = "historical_data.db"

        /**
         * The screen reads and writes the history while it paints, so queries are allowed on the
         * main thread.
         */
        fun create(context: Context): HistoricalDataDb {
            // Room opens the file and runs any pending migrations on first use, not here.
            return Room.databaseBuilder(context.applicationContext, HistoricalDataDb::class.java, DATABASE_NAME)
                .allowMainThreadQueries()
                .build()
        }
    }
}
