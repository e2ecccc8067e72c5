/*
 * Upgrades the history table from schema 10 to 11 by adding the nullable REAL column
 * ozoneConcentration. Existing rows get NULL there, which matches the entity's null default.
 */
package com.zenlanix.weatherstation.history.database;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class HistoricalDataDb_AutoMigration_10_11_Impl extends Migration {
    public HistoricalDataDb_AutoMigration_10_11_Impl() {
        super(10, 11);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `historical_values` ADD COLUMN `ozoneConcentration` REAL");
    }
}
