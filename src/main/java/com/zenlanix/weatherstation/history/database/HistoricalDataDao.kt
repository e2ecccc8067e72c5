/*
 * Declares the Room access to the history table: one insert, a time-range read with both ends
 * included, and three deletes by time, by the forecast flag or of everything. Room implements it
 * as HistoricalDataDao_Impl, and every call blocks until SQLite is done.
 */
package com.zenlanix.weatherstation.history.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Times are epoch milliseconds, as stored in [HistoricalData.time].
 */
@Dao
interface HistoricalDataDao {
    /**
     * Returns the new row id; an id of 0 lets SQLite assign the next one.
     */
    @Insert
    fun insert(data: HistoricalData): Long

    /** Rows from [from] to [to], both included, oldest first. */
    @Query("SELECT * FROM historical_values WHERE time >= :from AND time <= :to ORDER BY time")
    fun getData(from: Long, to: Long): List<HistoricalData>

    /** Forecasts are replaced by newer ones, so the stored ones are dropped before. */
    @Query("DELETE FROM historical_values WHERE isFuture = 1")
    fun deleteFutureData()

    /**
     * Strictly earlier times only, so a row stamped exactly at time is kept.
     */
    @Query("DELETE FROM historical_values WHERE time < :time")
    fun deleteOldData(time: Long)

    @Query("DELETE FROM historical_values")
    fun deleteAllData()
}
