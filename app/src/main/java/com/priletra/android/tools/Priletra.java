package com.priletra.android.tools;

import com.priletra.generic.android.mobile.tv.repository.Repository;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for middleware answers and middleware time strings.
 * <p>
 * A middleware answer is {"code":0,"data":...} on success; any other code is an error whose text
 * is in "message" or, without one, in "data".
 * <p>
 * Middleware time strings are yyyyMMddHHmmss. {@link #stringToTime} and {@link #stringToDate} read
 * them as UTC (EPG strings are wall clock of the EPG zone, and the caller subtracts that zone's
 * offset; Silk Cast sends UTC); {@link #convertStringToMilliseconds} reads them on the device's
 * wall clock, as {@link Time#timeToString} writes them.
 */
public class Priletra {

    private static final String MW_FORMAT = "yyyyMMddHHmmss";

    /** Null when the answer reports success (code 0), else the error text. Throws without a code. */
    public static String isError(JSONObject json) throws JSONException {
        if (json.getInt("code") == 0) {
            return null;
        }
        String message = json.optString("message", "");
        if (!message.isEmpty()) {
            return message;
        }
        return json.optString("data", "error code " + json.getInt("code"));
    }

    /** The "code" of an answer (0 = success; e.g. 100 no session, 101 wrong credentials). */
    public static int getErrorCode(JSONObject json) throws JSONException {
        return json.getInt("code");
    }

    /** A yyyyMMddHHmmss string read as UTC, in ms. */
    public static long stringToTime(String str) throws ParseException {
        return parse(str, TimeZone.getTimeZone("UTC"));
    }

    /** Start (00:00:00) of the date of a yyyyMMddHHmmss string, read as UTC, in ms. */
    public static long stringToDate(String str) throws ParseException {
        return parse(str.substring(0, 8) + "000000", TimeZone.getTimeZone("UTC"));
    }

    /** A yyyyMMddHHmmss string read on the device's wall clock, in ms. */
    public static long convertStringToMilliseconds(String str) throws ParseException {
        return parse(str, TimeZone.getDefault());
    }

    public static void setToStartOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public static void setToEndOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }

    /** Date and time of a time in ms, on the device's wall clock (for logs). */
    public static String millisecondsToDate(long ms) {
        return Time.format("yyyy-MM-dd HH:mm:ss.SSS", ms, TimeZone.getDefault());
    }

    /** A duration in ms as [-]HH:mm:ss.SSS (hours may exceed 24). */
    public static String millisecondsToTime(long ms) {
        long abs = Math.abs(ms);
        return String.format(Locale.US, "%s%02d:%02d:%02d.%03d", ms < 0 ? "-" : "",
                TimeUnit.MILLISECONDS.toHours(abs),
                TimeUnit.MILLISECONDS.toMinutes(abs) % 60,
                TimeUnit.MILLISECONDS.toSeconds(abs) % 60,
                abs % 1000);
    }

    /** Difference between the middleware's clock and the device's clock (server - device), in ms. */
    public static long getTimeDiff() {
        return Repository.getTimeDiffBetwLocalToServer();
    }

    /** The middleware's "now" (live edge), in ms: the device clock corrected by {@link #getTimeDiff()}. */
    public static long getServerLive() {
        return System.currentTimeMillis() + getTimeDiff();
    }

    private static long parse(String str, TimeZone zone) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(MW_FORMAT, Locale.US);
        sdf.setTimeZone(zone);
        sdf.setLenient(false);
        return sdf.parse(str).getTime();
    }
}
