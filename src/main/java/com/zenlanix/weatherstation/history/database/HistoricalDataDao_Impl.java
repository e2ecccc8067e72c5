/*
 * Implements HistoricalDataDao on Room's runtime. Each method binds its arguments into a prepared
 * statement, runs it and maps the result. The constructor creates one insertion adapter and three
 * shared delete statements, which live as long as this object; each is acquired and released
 * around a single call. Every write runs in its own transaction, and every method first checks
 * that it is not inside a suspending transaction. Rows are read back by looking up each column by
 * name, so the mapping does not depend on the column order of SELECT *.
 */
package com.zenlanix.weatherstation.history.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoricalDataDao_Impl implements HistoricalDataDao {
    // The database that supplies the connection and transactions for every method below.
    private final RoomDatabase __db;

    // Holds the INSERT statement and the binding of one HistoricalData row into it.
    private final EntityInsertionAdapter<HistoricalData> __insertionAdapterOfHistoricalData;

    // A shared statement is prepared once and handed out by acquire(); release() returns it for
    // the next call.
    private final SharedSQLiteStatement __preparedStmtOfDeleteFutureData;

    private final SharedSQLiteStatement __preparedStmtOfDeleteOldData;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAllData;

    // Only creates the statement holders; no SQL runs until a method is called.
    public HistoricalDataDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHistoricalData = new EntityInsertionAdapter<HistoricalData>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // The id is bound last; nullif turns an unset id of 0 into NULL, so SQLite
                // assigns the next one.
                return "INSERT OR ABORT INTO `historical_values` (`time`,`isFuture`,`timeStr`,`lat`,`lon`,`temperature`,`temperatureIn`,`pressure`,`humidity`,`humidityIn`,`windSpeed`,`windDeg`,`dewPoint`,`apparentTemp`,`precipIntensity`,`precipIntensityTotal`,`precipType`,`cloudCover`,`uvIndexDouble`,`ozone`,`ozoneConcentration`,`solarRadiation`,`windGust`,`visibility`,`co2`,`co`,`no2`,`so2`,`pm2_5`,`pm10`,`us_epa_index`,`gb_defra_index`,`precip_probability`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            // Bind positions follow the column list of createQuery one for one, from 1 to 34. A
            // new column must go into the query, here and into the cursor converter, or values
            // land in the wrong columns.
            @Override
            protected void bind(@NonNull final SupportSQLiteStatement stmt, final HistoricalData value) {
                // Non-null fields bind directly; nullable ones go through the helpers at the end,
                // which bind NULL for null.
                stmt.bindLong(1, value.getTime());
                // SQLite has no boolean type, so isFuture is stored as 1 or 0, which
                // deleteFutureData matches with isFuture = 1.
                stmt.bindLong(2, value.isFuture() ? 1 : 0);
                bindString(stmt, 3, value.getTimeStr());
                stmt.bindDouble(4, value.getLat());
                stmt.bindDouble(5, value.getLon());
                bindDouble(stmt, 6, value.getTemperature());
                bindDouble(stmt, 7, value.getTemperatureIn());
                bindDouble(stmt, 8, value.getPressure());
                bindInteger(stmt, 9, value.getHumidity());
                bindInteger(stmt, 10, value.getHumidityIn());
                bindDouble(stmt, 11, value.getWindSpeed());
                bindDouble(stmt, 12, value.getWindDeg());
                bindDouble(stmt, 13, value.getDewPoint());
                bindDouble(stmt, 14, value.getApparentTemp());
                bindDouble(stmt, 15, value.getPrecipIntensity());
                bindDouble(stmt, 16, value.getPrecipIntensityTotal());
                bindString(stmt, 17, value.getPrecipType());
                bindDouble(stmt, 18, value.getCloudCover());
                bindDouble(stmt, 19, value.getUvIndexDouble());
                bindDouble(stmt, 20, value.getOzone());
                bindDouble(stmt, 21, value.getOzoneConcentration());
                bindDouble(stmt, 22, value.getSolarRadiation());
                bindDouble(stmt, 23, value.getWindGust());
                bindDouble(stmt, 24, value.getVisibility());
                bindInteger(stmt, 25, value.getCo2());
                bindDouble(stmt, 26, value.getCo());
                bindDouble(stmt, 27, value.getNo2());
                bindDouble(stmt, 28, value.getSo2());
                bindDouble(stmt, 29, value.getPm25());
                bindDouble(stmt, 30, value.getPm10());
                bindInteger(stmt, 31, value.getUsEpaIndex());
                bindInteger(stmt, 32, value.getGbDefraIndex());
                bindDouble(stmt, 33, value.getPrecipProbability());
                stmt.bindLong(34, value.getId());
            }
        };
        this.__preparedStmtOfDeleteFutureData = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "DELETE FROM historical_values WHERE isFuture = 1";
            }
        };
        this.__preparedStmtOfDeleteOldData = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "DELETE FROM historical_values WHERE time < ?";
            }
        };
        this.__preparedStmtOfDeleteAllData = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "DELETE FROM historical_values";
            }
        };
    }

    @Override
    public long insert(final HistoricalData data) {
        // Refuses to run inside a suspending transaction, which this blocking call cannot take
        // part in.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final long _result = __insertionAdapterOfHistoricalData.insertAndReturnId(data);
            // Without this mark, endTransaction rolls the insert back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // Runs on success and on exception, so no transaction stays open; an exception still
            // reaches the caller.
            __db.endTransaction();
        }
    }

    @Override
    public void deleteFutureData() {
        __db.assertNotSuspendingTransaction();
        // acquire() hands out the shared statement, or a new one while another thread holds it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFutureData.acquire();
        __db.beginTransaction();
        try {
            // Returns the number of deleted rows, which is discarded here.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released only after the transaction has ended, so the statement is free for the next
            // call.
            __preparedStmtOfDeleteFutureData.release(_stmt);
        }
    }

    @Override
    public void deleteOldData(final long time) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldData.acquire();
        // The time is bound as a parameter, never written into the SQL text.
        _stmt.bindLong(1, time);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteOldData.release(_stmt);
        }
    }

    @Override
    public void deleteAllData() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllData.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllData.release(_stmt);
        }
    }

    // Reads without a transaction. Both bounds are inclusive, so from = to returns the rows at
    // exactly that time.
    @Override
    @NonNull
    public List<HistoricalData> getData(final long from, final long to) {
        final String _sql = "SELECT * FROM historical_values WHERE time >= ? AND time <= ? ORDER BY time";
        // Takes a query object from Room's pool with two argument slots, filled in the order of
        // the ? marks.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, from);
        _statement.bindLong(2, to);
        __db.assertNotSuspendingTransaction();
        // Runs the query; false leaves the cursor uncopied and null passes no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Sized to the row count; an empty range gives an empty list, not null.
            final List<HistoricalData> _result = new ArrayList<HistoricalData>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(__entityCursorConverter_HistoricalData(_cursor));
            }
            return _result;
        } finally {
            // The pooled statement goes back to Room's pool once the cursor is closed.
            _cursor.close();
            _statement.release();
        }
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // The entity holds only SQLite types, so no type converter is needed.
        return Collections.emptyList();
    }

    // Finds each column by name with getColumnIndexOrThrow, which throws if a column is absent
    // from the cursor. Nullable columns go through the null-aware readers below.
    private HistoricalData __entityCursorConverter_HistoricalData(@NonNull final Cursor cursor) {
        final HistoricalData item = new HistoricalData();
        item.setTime(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "time")));
        // Any non-zero integer reads as true.
        item.setFuture(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "isFuture")) != 0);
        item.setTimeStr(getString(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "timeStr")));
        item.setLat(cursor.getDouble(CursorUtil.getColumnIndexOrThrow(cursor, "lat")));
        item.setLon(cursor.getDouble(CursorUtil.getColumnIndexOrThrow(cursor, "lon")));
        item.setTemperature(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "temperature")));
        item.setTemperatureIn(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "temperatureIn")));
        item.setPressure(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "pressure")));
        item.setHumidity(getInteger(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "humidity")));
        item.setHumidityIn(getInteger(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "humidityIn")));
        item.setWindSpeed(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "windSpeed")));
        item.setWindDeg(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "windDeg")));
        item.setDewPoint(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "dewPoint")));
        item.setApparentTemp(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "apparentTemp")));
        item.setPrecipIntensity(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "precipIntensity")));
        item.setPrecipIntensityTotal(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "precipIntensityTotal")));
        item.setPrecipType(getString(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "precipType")));
        item.setCloudCover(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "cloudCover")));
        item.setUvIndexDouble(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "uvIndexDouble")));
        item.setOzone(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "ozone")));
        item.setOzoneConcentration(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "ozoneConcentration")));
        item.setSolarRadiation(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "solarRadiation")));
        item.setWindGust(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "windGust")));
        item.setVisibility(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "visibility")));
        item.setCo2(getInteger(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "co2")));
        item.setCo(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "co")));
        item.setNo2(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "no2")));
        item.setSo2(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "so2")));
        item.setPm25(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "pm2_5")));
        item.setPm10(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "pm10")));
        item.setUsEpaIndex(getInteger(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "us_epa_index")));
        item.setGbDefraIndex(getInteger(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "gb_defra_index")));
        item.setPrecipProbability(getDouble(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "precip_probability")));
        item.setId(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "id")));
        return item;
    }

    // Binds SQL NULL for null and otherwise makes the typed call.
    private static void bindString(final SupportSQLiteStatement stmt, final int index, final String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    private static void bindDouble(final SupportSQLiteStatement stmt, final int index, final Double value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindDouble(index, value);
        }
    }

    // Binds an Int through bindLong, since SQLite integers are 64-bit.
    private static void bindInteger(final SupportSQLiteStatement stmt, final int index, final Integer value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindLong(index, value);
        }
    }

    // Each reader checks isNull first, so that SQL NULL becomes null instead of a number.
    private static String getString(final Cursor cursor, final int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static Double getDouble(final Cursor cursor, final int index) {
        return cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    private static Integer getInteger(final Cursor cursor, final int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }
}
