package com.priletra.android.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers. Fields and formats named "UTC"/"ExcludeTimeZone" read a time as UTC (callers add
 * {@link #getTimeZone()} to get the device's wall clock); the others use the device time zone.
 */
public class Time {

    /** Milliseconds in a second; EPG day keys are times divided by it. */
    public static final long second = 1000;

    private static final String MW_FORMAT = "yyyyMMddHHmmss";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Fields of the time read as UTC: [0] hour, [1] minute, [2] year, [3] month (0-based),
     * [4] day of month, [5] second.
     */
    public static int[] getTime(long ms) {
        Calendar cal = Calendar.getInstance(UTC);
        cal.setTimeInMillis(ms);
        return new int[]{
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.SECOND)};
    }

    /** Current offset of the device time zone from UTC, in ms (daylight saving included). */
    public static long getTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /** Current offset of the device time zone from UTC, in whole hours. */
    public static int getTimeZoneGMT() {
        return (int) (getTimeZone() / (60 * 60 * second));
    }

    /**
     * The time as a middleware date string, yyyyMMddHHmmss on the device's wall clock (the EPG
     * caller moves the time by the EPG zone's offset first to get the EPG zone's wall clock).
     */
    public static String timeToString(long ms) {
        return format(MW_FORMAT, ms, TimeZone.getDefault());
    }

    /** "HH:mm" on the device's wall clock. */
    public static String getTimeHHmm(long ms) {
        return format("HH:mm", ms, TimeZone.getDefault());
    }

    /** "mm:ss" of a position or duration in ms. */
    public static String getTimemmss(long ms) {
        return format("mm:ss", ms, UTC);
    }

    /** "HH:mm:ss" of a position or duration in ms (no time zone applied). */
    public static String getTimeHHmmssExcludeTimeZone(long ms) {
        return format("HH:mm:ss", ms, UTC);
    }

    /** UTC time in ms of the given date and time; month is 0-based. */
    public static long getUTCDateTime(int year, int month, int day, int hour, int minute, int sec) {
        Calendar cal = Calendar.getInstance(UTC);
        cal.clear();
        cal.set(year, month, day, hour, minute, sec);
        return cal.getTimeInMillis();
    }

    /** UTC time in ms of the start of the given date; month is 0-based. */
    public static long getUTCDateTime(int year, int month, int day) {
        return getUTCDateTime(year, month, day, 0, 0, 0);
    }

    static String format(String pattern, long ms, TimeZone zone) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(zone);
        return sdf.format(new Date(ms));
    }
}
