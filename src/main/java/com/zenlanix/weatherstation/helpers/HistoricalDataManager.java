package com.zenlanix.weatherstation.helpers;

import android.location.Location;

import com.zenlanix.weatherstation.database.HistoricalData;
import com.zenlanix.weatherstation.database.HistoricalDataDbHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HistoricalDataManager {

  public static final int FIVE_MINUTES_IN_MILLIS = 5 * 60 * 1000;
  private static final int HISTORICAL_DATA_GRANULARITY_IN_HOURS = 3;
  public static final int HISTORICAL_DATA_GRANULARITY_IN_MILLISECONDS = HISTORICAL_DATA_GRANULARITY_IN_HOURS * 3600 * 1000;
  public static final int NUMBER_OF_HISTORICAL_DATA = 5;

  private final HistoricalDataDbHelper dbHelper;
  private final UnitHelper unitHelper;

  private final Map<Float, Float> historicalPressures;
  private final Map<Float, Float> historicalTemperatures;
  private final List<Date> missingDataPoints = new ArrayList<>();
  private final Date[] timeStamps;

  public HistoricalDataManager(HistoricalDataDbHelper dbHelper,
                               UnitHelper unitHelper,
                               double deviceLat, double deviceLon, double distanceInMeters) {
    this.dbHelper = dbHelper;
    this.unitHelper = unitHelper;
    this.timeStamps = getHistoricalTimeStamps(new Date());

    // The limit is the newest timestamp. The helper's 18-hour reach-back covers the oldest point,
    // 12 hours earlier, plus its 1.5-hour matching window.
    Map<Date, HistoricalData> timeStampedHistoricalData =
      dbHelper.readHistoricalData(timeStamps[timeStamps.length - 1]);

    // exclude data farther than distanceInMeters from the device
    // if no data the closest to that timestamp, indicate we need a reading
    Map<Date, Double> pressures = new HashMap<>();
    Map<Date, Double> temperatures = new HashMap<>();
    for(Date timeStamp : timeStampedHistoricalData.keySet()) {
      HistoricalData data = timeStampedHistoricalData.get(timeStamp);
      Location deviceLocation = new Location("Current");
      deviceLocation.setLatitude(deviceLat);
      deviceLocation.setLongitude(deviceLon);
      Location closeLocation = new Location("Historical");
      closeLocation.setLatitude(data.getLat());
      closeLocation.setLongitude(data.getLon());
      // distanceTo is in meters. Rows taken farther away are dropped and cannot fill any point.
      if(deviceLocation.distanceTo(closeLocation) <= distanceInMeters) {
        pressures.put(timeStamp, unitHelper.getPressureValue(data.getPressure()));
        temperatures.put(timeStamp, unitHelper.getTempValue(data.getTemperature()));
      }
    }
    historicalPressures = getNearestValues(pressures, timeStamps);
    historicalTemperatures = getNearestValues(temperatures, timeStamps);
  }

  public Map<Float, Float> getHistoricalPressures() {
    return historicalPressures;
  }

  public Map<Float, Float> getHistoricalTemperatures() {
    return historicalTemperatures;
  }

  public Date[] getTimeStamps() {
    return timeStamps;
  }

  public int getNumberOfData() {
    return NUMBER_OF_HISTORICAL_DATA;
  }

  public List<Date> getMissingDataPoints() {
    return missingDataPoints;
  }

  public void injectValue(final Date timeStamp, final double pressure,
                          final double temperature, final double lat, final double lon) {
    dbHelper.storeHistoricalValue(timeStamp, pressure, temperature, lat, lon);

    boolean found = false;
    int i = 0;
    for(Date ts : timeStamps) {
      long delta = timeStamp.getTime() - ts.getTime();
      // The window is 300,000 ms either side. Only the first matching timestamp is updated,
      // overwriting any value read from the database. Without a match the reading goes only to the
      // database.
      if(Math.abs(delta) <= HistoricalDataManager.FIVE_MINUTES_IN_MILLIS) {
        found = true;
        historicalTemperatures.put((float) i + 1, (float)unitHelper.getTempValue(temperature));
        historicalPressures.put((float) i + 1, (float)unitHelper.getPressureValue(pressure));
      }
      i++;
      if(found) {
        return;
      }
    }
  }

  public void injectLast(final Date timeStamp, final double pressure,
                          final double temperature, final double lat, final double lon) {
    dbHelper.storeHistoricalValue(timeStamp, pressure, temperature, lat, lon);
    // Key 5 is the newest point. Unlike injectValue, an existing value here is kept.
    Float key = (float) timeStamps.length;
    if(!historicalPressures.containsKey(key)) {
      historicalPressures.put(key, (float)unitHelper.getPressureValue(pressure));
    }
    if(!historicalTemperatures.containsKey(key)) {
      historicalTemperatures.put(key, (float)unitHelper.getTempValue(temperature));
    }
  }

  private Date[] getHistoricalTimeStamps(Date referenceTime) {
    List<Date> timeStamps = new ArrayList<>();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(referenceTime);
    final int hour = calendar.get(Calendar.HOUR_OF_DAY);
    // Five points three hours apart, ending on the current hour. At 14:37, t runs 2, 5, 8, 11, 14,
    // giving 02:00 to 14:00. Before noon t goes negative and the lenient default Calendar rolls
    // back a day, so at 05:10 the value -1 becomes 23:00 the previous day.
    for(int t = hour - HISTORICAL_DATA_GRANULARITY_IN_HOURS * (NUMBER_OF_HISTORICAL_DATA - 1);
        t <= hour; t+= HISTORICAL_DATA_GRANULARITY_IN_HOURS) {
      Date timeStamp = getTimeForHour(t);
      timeStamps.add(timeStamp);
    }

    return timeStamps.toArray(new Date[0]);
  }

  private Double getNearestValue(Map<Date, Double> pressures, Date timeStampOfInterest) {
    Double result = null;
    Date closestTimeStamp = null;
    long closestTimeDiff = 0;
    for(Date ts : pressures.keySet()) {
      long timeDiff = getTimeDiff(timeStampOfInterest, ts);
      // only accept values within half the granularity
      if (timeDiff <= HISTORICAL_DATA_GRANULARITY_IN_MILLISECONDS / 2) {
        // Half of 3 hours is 5,400,000 ms. Equal distances keep the first one seen, and HashMap
        // iteration order is unspecified.
        if (closestTimeStamp == null || timeDiff < closestTimeDiff) {
          closestTimeStamp = ts;
          closestTimeDiff = timeDiff;
        }
      }
    }

    if(closestTimeStamp != null) {
      result = pressures.get(closestTimeStamp);
    }

    return result;
  }

  private long getTimeDiff(Date timeStampOfInterest, Date ts) {
    return Math.abs(ts.getTime() - timeStampOfInterest.getTime());
  }

  private Map<Float, Float> getNearestValues(Map<Date, Double> pressures, Date[] timeStamps) {
    Map<Float, Float> result = new TreeMap<>();
    for(int i = 0; i < timeStamps.length; i++) {
      Date ts =  timeStamps[i];
      Double pressure = getNearestValue(pressures, ts);
      if(pressure == null) {
        missingDataPoints.add(ts);
        continue;
      }
      // Keys are 1-based float positions 1..5 in timeStamps order. Points without a value get no
      // key and are recorded as missing instead.
      result.put((float) i + 1, pressure.floatValue());
    }

    return result;
  }

  /**
   * The date comes from the clock at call time, not from the reference time.
   */
  private Date getTimeForHour(final int hour) {
    Calendar timeStampCalendar =  Calendar.getInstance();
    timeStampCalendar.set(Calendar.HOUR_OF_DAY, hour);
    timeStampCalendar.set(Calendar.MINUTE, 0);
    timeStampCalendar.set(Calendar.SECOND, 0);
    timeStampCalendar.set(Calendar.MILLISECOND, 0);
    return timeStampCalendar.getTime();
  }
}
