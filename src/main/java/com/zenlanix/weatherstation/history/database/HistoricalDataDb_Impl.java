/*
 * Implements the Room database for one table of weather readings at schema version 13.
 * createOpenHelper builds a RoomOpenHelper whose delegate creates, drops, opens and validates the
 * table, then wraps it in the configured SQLite open helper; the invalidation tracker watches the
 * same table. Older files at version 9 through 12 reach 13 through the chain of automatic
 * migrations, after which onValidateSchema checks the table against the expected column list. The
 * DAO is created lazily once per database instance and shared between threads.
 */
package com.zenlanix.weatherstation.history.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HistoricalDataDb_Impl extends HistoricalDataDb {
    /**
     * Volatile so a DAO written under the lock in historicalDataDao is visible to threads that
     * read it without taking the lock.
     */
    private volatile HistoricalDataDao _historicalDataDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // 13 is the schema version RoomOpenHelper compares with the version stored in the file to
        // choose between create, migrate and plain open; it must equal the last target version in
        // getAutoMigrations.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(13) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Columns, types, nullability and defaults here must match onValidateSchema
                // exactly, including DEFAULT 0 on isFuture and the autoincrement id key; a change
                // here without the same change there makes validation fail even on a freshly
                // created database.
                db.execSQL("CREATE TABLE IF NOT EXISTS `historical_values` (`time` INTEGER NOT NULL, `isFuture` INTEGER NOT NULL DEFAULT 0, `timeStr` TEXT, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `temperature` REAL, `temperatureIn` REAL, `pressure` REAL, `humidity` INTEGER, `humidityIn` INTEGER, `windSpeed` REAL, `windDeg` REAL, `dewPoint` REAL, `apparentTemp` REAL, `precipIntensity` REAL, `precipIntensityTotal` REAL, `precipType` TEXT, `cloudCover` REAL, `uvIndexDouble` REAL, `ozone` REAL, `ozoneConcentration` REAL, `solarRadiation` REAL, `windGust` REAL, `visibility` REAL, `co2` INTEGER, `co` REAL, `no2` REAL, `so2` REAL, `pm2_5` REAL, `pm10` REAL, `us_epa_index` INTEGER, `gb_defra_index` INTEGER, `precip_probability` REAL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Writes the identity hash into a fixed row so later opens can compare it with the
                // expected hash passed to RoomOpenHelper; this literal must equal that first hash
                // argument.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '863239a1a1a4f0cfb666cb2b3c596df4')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Only historical_values is dropped; room_master_table is kept, and its hash row
                // is rewritten when the tables are created again.
                db.execSQL("DROP TABLE IF EXISTS `historical_values`");
                // The callback list is read into a local once, and callbacks hear of the
                // destructive migration only after the table is already gone.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // The database handle and invalidation tracker are set before user callbacks run,
                // so a callback that queries or observes the table already finds them in place.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Runs before any migration step and removes FTS sync triggers so migration SQL
                // can change tables freely.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    @NonNull final SupportSQLiteDatabase db) {
                // Builds the expected shape: each Column gives name, type affinity, not-null flag,
                // position in the primary key and default value, with 34 entries, one per column
                // in the create statement.
                final HashMap<String, TableInfo.Column> _columnsHistoricalValues = new HashMap<String, TableInfo.Column>(34);
                _columnsHistoricalValues.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The default "0" is part of the comparison, so a table whose isFuture column
                // lacks DEFAULT 0 does not match.
                _columnsHistoricalValues.put("isFuture", new TableInfo.Column("isFuture", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("timeStr", new TableInfo.Column("timeStr", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("lon", new TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("temperature", new TableInfo.Column("temperature", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("temperatureIn", new TableInfo.Column("temperatureIn", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("pressure", new TableInfo.Column("pressure", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("humidity", new TableInfo.Column("humidity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("humidityIn", new TableInfo.Column("humidityIn", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("windSpeed", new TableInfo.Column("windSpeed", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("windDeg", new TableInfo.Column("windDeg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("dewPoint", new TableInfo.Column("dewPoint", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("apparentTemp", new TableInfo.Column("apparentTemp", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("precipIntensity", new TableInfo.Column("precipIntensity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("precipIntensityTotal", new TableInfo.Column("precipIntensityTotal", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("precipType", new TableInfo.Column("precipType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("cloudCover", new TableInfo.Column("cloudCover", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("uvIndexDouble", new TableInfo.Column("uvIndexDouble", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("ozone", new TableInfo.Column("ozone", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("ozoneConcentration", new TableInfo.Column("ozoneConcentration", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("solarRadiation", new TableInfo.Column("solarRadiation", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("windGust", new TableInfo.Column("windGust", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("visibility", new TableInfo.Column("visibility", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("co2", new TableInfo.Column("co2", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("co", new TableInfo.Column("co", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("no2", new TableInfo.Column("no2", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("so2", new TableInfo.Column("so2", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("pm2_5", new TableInfo.Column("pm2_5", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("pm10", new TableInfo.Column("pm10", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("us_epa_index", new TableInfo.Column("us_epa_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("gb_defra_index", new TableInfo.Column("gb_defra_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoricalValues.put("precip_probability", new TableInfo.Column("precip_probability", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // id alone has primary-key position 1; every other column has 0, meaning it is not
                // part of the key.
                _columnsHistoricalValues.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHistoricalValues = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHistoricalValues = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHistoricalValues = new TableInfo("historical_values", _columnsHistoricalValues, _foreignKeysHistoricalValues, _indicesHistoricalValues);
                // Reads the real columns, foreign keys and indices from the open file; equals
                // compares them with the expected description, so a missing, extra or retyped
                // column, e.g. humidity stored as REAL instead of INTEGER, gives a mismatch.
                final TableInfo _existingHistoricalValues = TableInfo.read(db, "historical_values");
                if (!_infoHistoricalValues.equals(_existingHistoricalValues)) {
                    // The message names the table and entity class and prints both descriptions,
                    // so the differing column is found by comparing the Expected and Found blocks.
                    return new RoomOpenHelper.ValidationResult(false, "historical_values(com.zenlanix.weatherstation.history.database.HistoricalData).\n"
                            + " Expected:\n" + _infoHistoricalValues + "\n"
                            + " Found:\n" + _existingHistoricalValues);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "863239a1a1a4f0cfb666cb2b3c596df4", "6a26606de28e42aa0e8ca4efdaa82585");
        // The RoomOpenHelper is set as the SQLite callback, so create, upgrade and open events
        // from the underlying helper all pass through the delegate above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openHelper).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // With no shadow tables or views, the tracker watches only historical_values, and writes
        // to it notify observers of queries on that table.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "historical_values");
    }

    @Override
    public void clearAllTables() {
        // The delete, checkpoint and vacuum all block, so calling this on the main thread is
        // rejected.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a transaction so the table is emptied in one step and the tracker
            // sees a single change.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `historical_values`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after the transaction has ended; a full WAL checkpoint moves logged pages back
            // into the main file before VACUUM rebuilds it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller still
            // holds an outer transaction; the rows are then gone but the file is not shrunk.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Keyed by DAO interface, with the converter classes its implementation needs; Room checks
        // these against the converters supplied when the database is built.
        _typeConvertersMap.put(HistoricalDataDao.class, HistoricalDataDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // The set is empty, so none of the listed auto migrations needs a spec and the map passed
        // to getAutoMigrations is not read.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // Listed in version order so Room can chain them; e.g. a version 10 file runs 10 to 11,
        // then 11 to 12, then 12 to 13, while a file below version 9 has no path here.
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        _autoMigrations.add(new HistoricalDataDb_AutoMigration_9_10_Impl());
        _autoMigrations.add(new HistoricalDataDb_AutoMigration_10_11_Impl());
        _autoMigrations.add(new HistoricalDataDb_AutoMigration_11_12_Impl());
        _autoMigrations.add(new HistoricalDataDb_AutoMigration_12_13_Impl());
        return _autoMigrations;
    }

    @Override
    public HistoricalDataDao historicalDataDao() {
        // Double-checked locking: the unlocked read serves the usual case, and the second null
        // check inside the lock stops two threads that both saw null from each creating a DAO.
        if (_historicalDataDao != null) {
            return _historicalDataDao;
        } else {
            synchronized(this) {
                if(_historicalDataDao == null) {
                    _historicalDataDao = new HistoricalDataDao_Impl(this);
                }
                return _historicalDataDao;
            }
        }
    }
}
