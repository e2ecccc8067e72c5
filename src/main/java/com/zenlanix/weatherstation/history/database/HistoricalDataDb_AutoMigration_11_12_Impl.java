/*
 * Upgrades the history table from schema 11 to 12 by adding the air-quality columns, one ALTER
 * TABLE per column, because SQLite adds only one column per statement. All of them are nullable
 * and have no default, so older rows read them as null. The statements use the stored column
 * names, so pm2_5 and the two index columns carry the names set by @ColumnInfo rather than the
 * Kotlin property names.
 */
package com.zenlanix.weatherstation.history.database;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class HistoricalDataDb_AutoMigration_11_12_Impl extends Migration {
    public HistoricalDataDb_AutoMigration_11_12_Impl() {
        super(11, 12);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `historical_values` ADD COLUMN `co` REAL");
        database.execSQL("ALTER TABLE `historical_values` ADD COLUMN `no2` REAL");
        database.execSQL("ALTER TABLE `historical_values` ADD COLUMN `so2` REAL");
        database.execSQL("ALTER TABLE `historical_values` ADD COLUMN `pm2_5` REAL");
        database.execSQL("ALTER TABLE `historical_values` ADD COLUMN `pm10` REAL");
        database.execSQL("ALTER TABLE `historical_values` ADD COLUMN `us_epa_index` INTEGER");
        database.execSQL("ALTER TABLE `historical_values` ADD COLUMN `gb_defra_index` INTEGER");
    }
}
