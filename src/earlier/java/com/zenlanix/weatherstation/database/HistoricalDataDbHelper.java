/*
 * Keeps a local SQLite table of timed pressure and temperature readings, each with its latitude
 * and longitude. Rows are written one at a time, read back as a time-ordered map, and pruned
 * either all at once or by age. Reads and age-based deletes share one cutoff, 18 hours before the
 * caller's limit. Whatever deleteOldData keeps is therefore exactly what readHistoricalData can
 * return for the same limit.
 */
package com.zenlanix.weatherstation.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class HistoricalDataDbHelper extends SQLiteOpenHelper {

  private static final String TAG = HistoricalDataDbHelper.class.getSimpleName();

  /**
   * Passed to SQLiteOpenHelper; onUpgrade and onDowngrade are empty, so a version change leaves
   * the existing table and its rows as they are.
   */
  private static final int DATABASE_VERSION = 2;
  private static final String DATABASE_NAME = "WeatherApp.db";

  /**
   * Time goes into an INTEGER column as epoch milliseconds, so range filters and ORDER BY compare
   * plain numbers.
   */
  private static final String SQL_CREATE_HISTORICAL_ENTRIES =
    "CREATE TABLE historical_values (" +
      "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "time INTEGER," +
      "pressure REAL, " +
      "temperature REAL, " +
      "lat REAL, " +
      "lon REAL)";

  private static final String SQL_DELETE_HISTORICAL_ENTRIES =
    "DROP TABLE IF EXISTS historical_values";

  public HistoricalDataDbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(SQL_CREATE_HISTORICAL_ENTRIES);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public void storeHistoricalValue(final Date timeStamp, final double pressure,
                                   final double temperature, double lat, double lon) {
    // Gets the data repository in write mode
    SQLiteDatabase db = getWritableDatabase();

    // Create a new map of values, where column names are the keys
    ContentValues values = new ContentValues();
    // Date.getTime gives epoch milliseconds, the same scale that getTimeWhereParam produces for
    // the WHERE arguments.
    values.put("time", timeStamp.getTime());
    values.put("pressure", pressure);
    values.put("temperature", temperature);
    values.put("lat", lat);
    values.put("lon", lon);

    // Insert the new row
    db.insert("historical_values", null, values);

    // Logs the moment of the call, not the reading's own timestamp.
    Log.d(TAG, "storeHistoricalValue: called at " + new Date());
  }

  public Map<Date, HistoricalData> readHistoricalData(final Date timeStampLimit) {
    SQLiteDatabase db = getReadableDatabase();

    // Filter results WHERE time >= limit
    String selection = "time >= ?";
    // The bound argument is a decimal string of milliseconds. With a limit of 12:00 it selects
    // rows from 18:00 on the previous day onward.
    String[] selectionArgs = { String.valueOf(getTimeWhereParam(timeStampLimit)) };

    // How you want the results sorted in the resulting Cursor
    String sortOrder = "time";

    Cursor cursor = db.query(
      "historical_values",
      // FROM TABLE_NAME
      new String[] { "time",
        "pressure",
        "temperature",
        "lat",
        "lon" }, // SELECT columns
      selection, // WHERE...
      selectionArgs, // args after ?
      null, // GROUP BY
      null, // HAVING
      sortOrder // ORDER By
    );

    // TreeMap keeps entries ordered by Date. Two rows with the same time collapse into one entry,
    // and the row the cursor returns last wins.
    Map<Date, HistoricalData> entries = new TreeMap<>();
    while(cursor.moveToNext()) {
      Date timeStamp = new Date(cursor.getLong(
        cursor.getColumnIndexOrThrow("time")));
      Double pressure = cursor.getDouble(
        cursor.getColumnIndexOrThrow("pressure"));
      Double temperature = cursor.getDouble(
        cursor.getColumnIndexOrThrow("temperature"));
      Double lat = cursor.getDouble(
        cursor.getColumnIndexOrThrow("lat"));
      Double lon = cursor.getDouble(
        cursor.getColumnIndexOrThrow("lon"));
      HistoricalData historicalData = new HistoricalData(timeStamp, pressure, temperature, lat, lon);
      entries.put(timeStamp, historicalData);
    }
    cursor.close();

    return entries;
  }

  public void deleteAllData() {
    SQLiteDatabase db = getWritableDatabase();
    db.delete("historical_values", null, null);
  }

  public void deleteOldData(Date timeStampLimit) {
    SQLiteDatabase db = getWritableDatabase();
    // Uses the same cutoff as readHistoricalData but with a strict less-than. The two queries
    // split the table so that no row falls in both and none falls in neither.
    db.delete("historical_values",
      "time < ?",
      new String[] { String.valueOf(getTimeWhereParam(timeStampLimit)) });
  }

  // 18 hours before the given time
  private long getTimeWhereParam(Date timeStampLimit) {
    // 18 h × 3600 s × 1000 ms = 64800000 ms.
    return timeStampLimit.getTime() - 64800000L;
  }
}
