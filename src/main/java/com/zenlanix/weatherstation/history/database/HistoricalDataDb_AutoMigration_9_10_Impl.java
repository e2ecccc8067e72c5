/*
 * Moves the historical data database from version 9 to 10 by adding the isFuture integer column to
 * historical_values; SQLite only accepts NOT NULL on an added column with a default, so DEFAULT 0
 * gives every existing row a value.
 */
package com.zenlanix.weatherstation.history.database;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class HistoricalDataDb_AutoMigration_9_10_Impl extends Migration {
    public HistoricalDataDb_AutoMigration_9_10_Impl() {
        super(9, 10);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `historical_values` ADD COLUMN `isFuture` INTEGER NOT NULL DEFAULT 0");
    }
}
