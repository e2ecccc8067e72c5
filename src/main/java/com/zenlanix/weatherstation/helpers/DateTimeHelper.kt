/*
 * Builds the time and date strings used across the app, each with a new SimpleDateFormat per call.
 * Only the locale is fixed when the helper is constructed, so a language change needs a new
 * helper, while a clock-format change does not. The companion holds a shared UTC formatter and a
 * factory for hour-only labels.
 */
package com.zenlanix.weatherstation.helpers

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats times and dates in the app's locale. 12- or 24-hour times follow the system setting,
 * read at each call.
 */
class DateTimeHelper(private val context: Context) {
    private val locale: Locale = Helper.getLocale(context)

    private val is24Hour: Boolean
        get() = DateFormat.is24HourFormat(context)

    /**
     * "14:05" (or "2:05 PM"); a time on another day than today is preceded by its date, e.g.
     * "16.12.24 14:05" in the locale's short date form.
     */
    fun getTimeStringWithMinutesEvtlWithDate(date: Date): String {
        // SimpleDateFormat is not thread-safe, so creating a fresh one per call needs no locking.
        val time = SimpleDateFormat(if (is24Hour) "HH:mm" else "h:mm a", locale).format(date)
        // The date is compared with now at the moment of the call. The same time therefore reads
        // without its date today and with it once the day has passed.
        if (isSameDay(date, Date())) return time
        val dateString = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale).format(date)
        return "$dateString $time"
    }

    /**
     * "14:05" or "2:05", without AM/PM; null for no date.
     */
    fun getTimeStringHoursAndMinutesNoAmPm(date: Date?): String? {
        if (date == null) return null
        return SimpleDateFormat(if (is24Hour) "HH:mm" else "h:mm", locale).format(date)
    }

    /**
     * The short week day, e.g. "Mon".
     */
    fun getWeekDayStringShort(date: Date): String {
        return SimpleDateFormat("EEE", locale).format(date)
    }

    /**
     * The short week day with day and month in the locale's order, e.g. "Mon, Dec 16".
     */
    fun getDateStringWithShortWeekDay(date: Date): String {
        return SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEEdMMM"), locale).format(date)
    }

    /**
     * Whether both times fall on the same calendar day in the device's time zone.
     */
    fun isSameDay(date1: Date, date2: Date): Boolean {
        // Both calendars use the default time zone. Year and day-of-year are compared together,
        // because day-of-year alone would match the same date in different years.
        val calendar1 = Calendar.getInstance().apply { time = date1 }
        val calendar2 = Calendar.getInstance().apply { time = date2 }
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
    }

    companion object {
        /**
         * ISO 8601 time in UTC, e.g. "2024-12-16T14:05:00Z", as the radar meta keys come.
         */
        val universalDateTimeFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

        /**
         * The hour alone: "14" (24-hour) or "2 PM" (12-hour), for the graph's time labels.
         */
        fun getTimeFormatHours(context: Context, locale: Locale): SimpleDateFormat {
            // Like is24Hour, this reads the system clock setting each time it is called.
            return SimpleDateFormat(if (DateFormat.is24HourFormat(context)) "HH" else "h a", locale)
        }
    }
}
