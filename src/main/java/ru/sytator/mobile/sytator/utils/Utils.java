/*
 * Resolves time zones through a fallback chain (camera, user preference, default id) built on
 * toTimeZone, which turns null, blank or unknown ids into null instead of throwing. Day bounds
 * come from a Calendar set in the given zone, and the today and yesterday checks compare those
 * start-of-day values. getDate accepts both seconds and milliseconds. The last two helpers read
 * the connectivity service and a preference flag.
 */
package ru.sytator.mobile.sytator.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Time zone and day helpers, the network check and the Tricolor service state. Timestamps are in
 * milliseconds unless a method says otherwise.
 */
public class Utils {

    /**
     * Below this a timestamp is read as seconds (10^11 ms is March 1973, 10^11 s is far ahead).
     */
    private static final long MAX_SECONDS_TIMESTAMP = 100_000_000_000L;

    /**
     * The camera's own zone (CameraInfo timezone, e.g. "Asia/Yekaterinburg"); without one, or
     * with an unknown id, the user's zone from the preferences (Europe/Moscow by default).
     */
    public static TimeZone getCameraTimeZone(CameraInfo camera) {
        String userZoneId = PreferencesController.getInstance().getUserTimeZoneId();
        String zoneId = camera != null ? camera.getTimezone() : null;
        TimeZone zone = toTimeZone(zoneId);
        // Example: a camera timezone id that ZoneId.of cannot parse gives null, so the user's zone
        // is used; if that is also blank or unknown, the default id is tried last.
        if (zone == null) zone = toTimeZone(userZoneId);
        if (zone == null) zone = toTimeZone(PreferencesController.DEFAULT_TIMEZONE_ID);
        return zone;
    }

    /**
     * The one zone the events tab uses for the days of all cameras (the events-list zone from the
     * preferences, Europe/Moscow by default).
     */
    public static TimeZone getTimezoneForAllEvents() {
        TimeZone zone = toTimeZone(PreferencesController.getInstance().getTimeZoneIdForEventsList());
        return zone != null ? zone : toTimeZone(PreferencesController.DEFAULT_TIMEZONE_ID);
    }

    private static TimeZone toTimeZone(String zoneId) {
        // Surrounding spaces are trimmed, so " Europe/Moscow " still parses.
        if (zoneId == null || zoneId.trim().isEmpty()) return null;
        try {
            // Going through ZoneId.of makes an unknown id throw, which is caught below, whereas
            // TimeZone.getTimeZone(String) alone would quietly return GMT.
            return TimeZone.getTimeZone(ZoneId.of(zoneId.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Midnight (00:00:00.000) of the day that holds timestamp in timeZone.
     */
    public static long getStartOfDayTimestamp(long timestamp, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timestamp);
        // The fields are set in the calendar's zone. Example in Moscow (UTC+3): 01:13 local gives
        // 00:00 local of that day, which is 21:00 UTC of the day before.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The last millisecond (23:59:59.999) of the day that holds timestamp in timeZone.
     */
    public static long getEndOfDayTimestamp(long timestamp, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timestamp);
        // Same approach as getStartOfDayTimestamp, with the fields pushed to the day's last
        // millisecond, so a start..end pair covers the whole day inclusively.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Whether timestampSeconds (seconds, not milliseconds) falls on today in the camera's zone.
     */
    public static boolean isToday(CameraInfo camera, long timestampSeconds) {
        TimeZone timeZone = getCameraTimeZone(camera);
        // The seconds are scaled to milliseconds first, and both moments are cut to midnight in
        // the same camera zone, so only the camera's calendar date decides.
        return getStartOfDayTimestamp(timestampSeconds * 1000L, timeZone)
                == getStartOfDayTimestamp(System.currentTimeMillis(), timeZone);
    }

    /**
     * Whether the calendar's moment falls on today in timeZone.
     */
    public static boolean isTodayInTimezone(Calendar calendar, TimeZone timeZone) {
        return isSameDay(calendar.getTimeInMillis(), System.currentTimeMillis(), timeZone);
    }

    /**
     * Whether the calendar's moment falls on the day before today in timeZone.
     */
    public static boolean isYesterdayInTimezone(Calendar calendar, TimeZone timeZone) {
        // One calendar day back from now in timeZone, so the check still lands on the previous
        // date across a daylight-saving change.
        Calendar yesterday = Calendar.getInstance(timeZone);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(calendar.getTimeInMillis(), yesterday.getTimeInMillis(), timeZone);
    }

    private static boolean isSameDay(long first, long second, TimeZone timeZone) {
        return getStartOfDayTimestamp(first, timeZone) == getStartOfDayTimestamp(second, timeZone);
    }

    /**
     * Where the ruler starts playing an alert of startTime..endTime (ms). An alert that began on
     * an earlier day of timeZone than it ended (the first interval of a day, running over
     * midnight) starts at the midnight of its end day, so the shown day stays the one selected;
     * any other alert starts at startTime. Example (Moscow): 23:58 to 00:03 gives 00:00.
     */
    public static long calculateResultTimestamp(long startTime, long endTime, TimeZone timeZone) {
        long endDayStart = getStartOfDayTimestamp(endTime, timeZone);
        // Trace in Moscow: 23:58 to 00:03 gives an endDayStart of 00:00 of the end day; the start
        // is before it, so 00:00 is returned. For 10:00 to 10:05 the start is not before
        // endDayStart, and an end before the start fails the second test, so both return
        // startTime.
        if (startTime < endDayStart && endTime >= startTime) {
            return endDayStart;
        }
        return startTime;
    }

    /**
     * A date as text in the given SimpleDateFormat pattern, in the device zone and locale. time is
     * epoch milliseconds (as the installment date comes); a value below 10^11, which only seconds
     * can be for a date after 1973, is read as seconds.
     */
    public static String getDate(long time, String pattern) {
        // Example: 1 700 000 000 is below 10^11, so it becomes 1 700 000 000 000 ms; a value
        // already in milliseconds is used as is, and abs lets negative seconds be scaled the same
        // way.
        long millis = Math.abs(time) < MAX_SECONDS_TIMESTAMP ? time * 1000L : time;
        // A new formatter on every call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(new Date(millis));
    }

    /**
     * Whether the device has a connected network right now.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Activity activity) {
        // A missing activity or a missing service gives false rather than an exception.
        if (activity == null) return false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        // getActiveNetworkInfo is deprecated, hence the suppression above; null means there is no
        // active network.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Whether the server has reported the Tricolor service closed (state 1, saved by MainActivity
     * from the transfer state). The cut-off date is checked by the callers.
     */
    public static boolean isTricolorClosed() {
        return PreferencesController.getInstance().isTricolorServiceAlreadyClosed();
    }
}
