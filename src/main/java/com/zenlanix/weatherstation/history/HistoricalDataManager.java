package com.zenlanix.weatherstation.history;

import android.location.Location;

import com.zenlanix.weatherstation.helpers.DateTimeHelper;
import com.zenlanix.weatherstation.history.database.HistoricalData;
import com.zenlanix.weatherstation.history.database.HistoricalDataDao;
import com.zenlanix.weatherstation.json.Forecast;
import com.zenlanix.weatherstation.json.WeatherInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the stored observations and forecasts near the device for the graph's time stamps:
 * historyValuesNumber past points historyInterval hours apart, ending on the current hour, then
 * futureValuesNumber forecast points after it. Values stay in the backend's units; the graph
 * converts them.
 */
public class HistoricalDataManager {

  private static final int HOUR_IN_MILLIS = 3600 * 1000;

  private final HistoricalDataDao dao;
  private final int historyValuesNumber;
  private final int futureValuesNumber;
  private final int historyInterval;
  private final long granularityInMilliseconds;
  private final double deviceLat;
  private final double deviceLon;
  private final double distanceInMeters;

  private final List<HistoricalData> historicalData = new ArrayList<>();
  private final List<Date> missingDataPoints = new ArrayList<>();
  private final Date[] timeStamps;
  private final Date now;
  /** The current observation, shown on the newest past point when no stored value is there. */
  private HistoricalData current;
  /** Forecasts count only after this time. */
  private long observationTime;

  public HistoricalDataManager(HistoricalDataDao dao,
                               int historyValuesNumber, int futureValuesNumber, int historyInterval,
                               Location location, double distanceInMeters) {
    this(dao, historyValuesNumber, futureValuesNumber, historyInterval, location, distanceInMeters, new Date());
  }

  public HistoricalDataManager(HistoricalDataDao dao,
                               int historyValuesNumber, int futureValuesNumber, int historyInterval,
                               Location location, double distanceInMeters, Date now) {
    this.dao = dao;
    this.historyValuesNumber = historyValuesNumber;
    this.futureValuesNumber = futureValuesNumber;
    this.historyInterval = historyInterval;
    this.granularityInMilliseconds = (long) historyInterval * HOUR_IN_MILLIS;
    this.deviceLat = location.getLatitude();
    this.deviceLon = location.getLongitude();
    this.distanceInMeters = distanceInMeters;
    this.now = now;
    this.observationTime = now.getTime();
    this.timeStamps = getHistoricalTimeStamps(now);

    readHistoricalData();
  }

  public Date[] getTimeStamps() {
    return timeStamps;
  }

  public int getNumberOfData() {
    return timeStamps.length;
  }

  /**
   * The past time stamps for which no observation is stored nearby, oldest first. Their range is
   * what the backend is asked to fill with historical forecasts.
   */
  public List<Date> getMissingDataPoints() {
    return missingDataPoints;
  }

  /**
   * The values of one type by position: keys are the 1-based float positions 1..numberOfData in
   * timeStamps order; points without a value get no key.
   */
  public Map<Float, Float> getHistoricalValues(HistoryType type) {
    Map<Float, Float> result = new TreeMap<>();
    for(int i = 0; i < timeStamps.length; i++) {
      Double value = getNearestValue(type, timeStamps[i]);
      // The current observation fills the newest past point when nothing stored is near it.
      if(value == null && i == historyValuesNumber - 1 && current != null) {
        value = getValue(current, type);
      }
      if(value != null) {
        result.put((float) i + 1, value.floatValue());
      }
    }
    return result;
  }

  /**
   * Stores forecasts at the given place. Future values replace the forecasts stored before; past
   * values (historical forecasts) are stored only where no observation is stored at their time.
   */
  public void insertValues(final List<Forecast> forecasts, final double lat, final double lon,
                           final boolean isFuture) {
    if(isFuture) {
      dao.deleteFutureData();
    }
    for(Forecast forecast : forecasts) {
      if(forecast.getTime() == null) {
        continue;
      }
      long time = forecast.getTime().getTime();
      if(!isFuture && isStored(time, lat, lon)) {
        continue;
      }
      dao.insert(createHistoricalData(forecast, lat, lon, isFuture));
    }
    readHistoricalData();
  }

  /**
   * Stores the current observation at the device's place, once per observation time.
   */
  public void insertCurrent(final WeatherInfo weatherInfo) {
    HistoricalData data = createHistoricalData(weatherInfo);
    if(!isStored(data.getTime(), deviceLat, deviceLon)) {
      dao.insert(data);
    }
    readHistoricalData();
    injectCurrent(weatherInfo);
  }

  /**
   * Shows the current observation on the graph without storing it, and makes its time the one
   * after which forecasts count.
   */
  public void injectCurrent(final WeatherInfo weatherInfo) {
    current = createHistoricalData(weatherInfo);
    observationTime = current.getTime();
  }

  private void readHistoricalData() {
    historicalData.clear();
    missingDataPoints.clear();
    // Rows within half the granularity of the first and last time stamps can still fill them.
    List<HistoricalData> rows = dao.getData(timeStamps[0].getTime() - granularityInMilliseconds / 2,
        timeStamps[timeStamps.length - 1].getTime() + granularityInMilliseconds / 2);

    // exclude data farther than distanceInMeters from the device
    for(HistoricalData data : rows) {
      if(isNear(data.getLat(), data.getLon())) {
        historicalData.add(data);
      }
    }

    // if no data the closest to that timestamp, indicate we need a reading
    for(int i = 0; i < historyValuesNumber; i++) {
      if(getNearestData(timeStamps[i], null) == null) {
        missingDataPoints.add(timeStamps[i]);
      }
    }
  }

  private boolean isNear(double lat, double lon) {
    Location deviceLocation = new Location("Current");
    deviceLocation.setLatitude(deviceLat);
    deviceLocation.setLongitude(deviceLon);
    Location closeLocation = new Location("Historical");
    closeLocation.setLatitude(lat);
    closeLocation.setLongitude(lon);
    // distanceTo is in meters. Rows taken farther away are dropped and cannot fill any point.
    return deviceLocation.distanceTo(closeLocation) <= distanceInMeters;
  }

  private boolean isStored(long time, double lat, double lon) {
    for(HistoricalData data : dao.getData(time, time)) {
      if(!data.isFuture() && data.getLat() == lat && data.getLon() == lon) {
        return true;
      }
    }
    return false;
  }

  private Date[] getHistoricalTimeStamps(Date referenceTime) {
    List<Date> timeStamps = new ArrayList<>();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(referenceTime);
    final int hour = calendar.get(Calendar.HOUR_OF_DAY);
    // Points historyInterval hours apart, ending on the current hour, then the future points. At
    // 14:37 with 5 past points 3 hours apart and 2 future ones, t runs 2, 5, 8, 11, 14, 17, 20.
    // The lenient Calendar rolls a negative hour back into the previous days and an hour past 23
    // into the next ones.
    for(int t = hour - historyInterval * (historyValuesNumber - 1);
        t <= hour + historyInterval * futureValuesNumber; t+= historyInterval) {
      Date timeStamp = getTimeForHour(referenceTime, t);
      timeStamps.add(timeStamp);
    }

    return timeStamps.toArray(new Date[0]);
  }

  private Double getNearestValue(HistoryType type, Date timeStampOfInterest) {
    HistoricalData data = getNearestData(timeStampOfInterest, type);
    return data == null ? null : getValue(data, type);
  }

  /**
   * The row nearest to the time stamp that holds a value of the type (any row when type is null).
   * Forecasts count only for time stamps after the observation time and only when they are
   * themselves after it.
   */
  private HistoricalData getNearestData(Date timeStampOfInterest, HistoryType type) {
    HistoricalData result = null;
    long closestTimeDiff = 0;
    for(HistoricalData data : historicalData) {
      if(data.isFuture() && (timeStampOfInterest.getTime() <= observationTime || data.getTime() <= observationTime)) {
        continue;
      }
      if(type != null && getValue(data, type) == null) {
        continue;
      }
      long timeDiff = getTimeDiff(timeStampOfInterest, data.getTime());
      // only accept values within half the granularity
      if (timeDiff <= granularityInMilliseconds / 2) {
        // Equal distances keep the first one seen, which is the older one as rows come sorted
        // by time.
        if (result == null || timeDiff < closestTimeDiff) {
          result = data;
          closestTimeDiff = timeDiff;
        }
      }
    }

    return result;
  }

  private long getTimeDiff(Date timeStampOfInterest, long ts) {
    return Math.abs(ts - timeStampOfInterest.getTime());
  }

  /**
   * The hour is set on the reference time's day and may lie outside 0..23.
   */
  private Date getTimeForHour(final Date referenceTime, final int hour) {
    Calendar timeStampCalendar =  Calendar.getInstance();
    timeStampCalendar.setTime(referenceTime);
    timeStampCalendar.set(Calendar.HOUR_OF_DAY, hour);
    timeStampCalendar.set(Calendar.MINUTE, 0);
    timeStampCalendar.set(Calendar.SECOND, 0);
    timeStampCalendar.set(Calendar.MILLISECOND, 0);
    return timeStampCalendar.getTime();
  }

  /**
   * The value of a type in a row, in the backend's units; null when the row has none.
   */
  public static Double getValue(HistoricalData data, HistoryType type) {
    switch (type) {
      case WIND_SPEED: return data.getWindSpeed();
      case HUMIDITY_OUT: return toDouble(data.getHumidity());
      case HUMIDITY_IN: return toDouble(data.getHumidityIn());
      case PRESSURE: return data.getPressure();
      case UV: return data.getUvIndexDouble();
      case PRECIP_1H: return data.getPrecipIntensity();
      case PRECIP_24H: return data.getPrecipIntensityTotal();
      case DEW_POINT: return data.getDewPoint();
      case CO2: return toDouble(data.getCo2());
      case CLOUDINESS: return data.getCloudCover();
      case TEMPERATURE: return data.getTemperature();
      case APPARENT_TEMPERATURE: return data.getApparentTemp();
      case TEMPERATURE_IN: return data.getTemperatureIn();
      case OZONE: return data.getOzone();
      case VISIBILITY: return data.getVisibility();
      case OZONE_CONCENTRATION: return data.getOzoneConcentration();
      case SOLAR_RADIATION: return data.getSolarRadiation();
      case CO: return data.getCo();
      case NO2: return data.getNo2();
      case SO2: return data.getSo2();
      case PM2_5: return data.getPm25();
      case PM10: return data.getPm10();
      case US_EPA_INDEX: return toDouble(data.getUsEpaIndex());
      case GB_DEFRA_INDEX: return toDouble(data.getGbDefraIndex());
      case PRECIP_PROBABILITY: return data.getPrecipProbability();
    }
    return null;
  }

  private static Double toDouble(Integer value) {
    return value == null ? null : value.doubleValue();
  }

  private HistoricalData createHistoricalData(final WeatherInfo w) {
    // Without an observation time the observation counts as made now.
    long time = w.getTime() != null ? w.getTime() : now.getTime();
    return new HistoricalData(time, false, DateTimeHelper.Companion.getUniversalDateTimeFormat().format(new Date(time)),
        deviceLat, deviceLon, w.getTemp(), w.getTempIn(), w.getPressure(), w.getHumidity(), w.getHumidityIn(),
        w.getWindSpeed(), w.getWindDeg(), w.getDewPoint(), w.getApparentTemp(), w.getPrecipIntensity(),
        w.getPrecipIntensityTotal(), w.getPrecipType(), w.getCloudCover(), w.getUvIndex(), w.getOzone(),
        w.getOzoneConcentration(), w.getSolarRadiation(), w.getWindGust(), w.getVisibility(), w.getCo2(),
        w.getCo(), w.getNo2(), w.getSo2(), w.getPm2_5(), w.getPm10(), w.getUsEpaIndex(), w.getGbDefraIndex(),
        w.getPrecipProbability(), 0);
  }

  private static HistoricalData createHistoricalData(final Forecast f, final double lat, final double lon,
                                                     final boolean isFuture) {
    long time = f.getTime().getTime();
    return new HistoricalData(time, isFuture, DateTimeHelper.Companion.getUniversalDateTimeFormat().format(new Date(time)),
        lat, lon, f.getTemperature(), f.getTemperatureIn(), f.getPressure(), f.getHumidity(), f.getHumidityIn(),
        f.getWindSpeed(), f.getWindDeg(), f.getDewPoint(), f.getApparentTemp(), f.getPrecipIntensity(),
        f.getPrecipIntensityTotal(), f.getPrecipType(), f.getCloudCover(), f.getUvIndex(), f.getOzone(),
        f.getOzoneConcentration(), f.getSolarRadiation(), f.getWindGust(), f.getVisibility(), f.getCo2(),
        f.getCo(), f.getNo2(), f.getSo2(), f.getPm2_5(), f.getPm10(), f.getUsEpaIndex(), f.getGbDefraIndex(),
        f.getPrecipProbability(), 0);
  }
}
