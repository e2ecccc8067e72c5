/*
 * Declares an empty public class with no fields, methods or explicit constructor.
 */
package com.zenlanix.weatherstation.history.database;

public class HistoricalDataMarker0 {}
