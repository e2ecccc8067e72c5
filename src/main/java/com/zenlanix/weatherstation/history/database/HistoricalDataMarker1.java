/*
 * Declares another empty public class, alike in form, holding no state or behaviour.
 */
package com.zenlanix.weatherstation.history.database;

public class HistoricalDataMarker1 {}
