package com.priletra.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PriletraTest {
    private static final long HOUR = 3600_000L;
    /** 2024-01-01T05:00:00Z = 09:00 in Tbilisi (+4), 00:00 in New York (-5). */
    private static final long T = 1704085200000L;

    private final TimeZone original = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(original);
    }

    @Test
    public void middlewareAnswerIsErrorOnlyForNonZeroCode() throws Exception {
        assertNull(Priletra.isError(new JSONObject("{\"code\":0,\"data\":\"sid\"}")));
        JSONObject noSession = new JSONObject("{\"code\":100,\"data\":\"x\",\"message\":\"s_no_session\"}");
        assertEquals("s_no_session", Priletra.isError(noSession));
        JSONObject badLogin = new JSONObject("{\"code\":101,\"data\":\"-1\"}");
        assertEquals("-1", Priletra.isError(badLogin));
        assertEquals(101, Priletra.getErrorCode(badLogin));
        try {
            Priletra.isError(new JSONObject("{\"data\":\"sid\"}"));
            fail("an answer without code must not pass as success");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void middlewareTimeStringsInANonUtcZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        long epgShift = 4 * HOUR; // EPG zone Tbilisi
        long deviceZone = Time.getTimeZone();
        assertEquals(-5 * HOUR, deviceZone);

        // EPG strings are Tbilisi wall clock: read as UTC, minus the EPG offset, give the instant.
        assertEquals(T, Priletra.stringToTime("20240101090000") - epgShift);
        // Silk Cast times are written in UTC by the sender and read back unchanged.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(T, Priletra.stringToTime(utc.format(new Date(T))));

        // EPG request window: device time moved by (EPG - device zone) is written as Tbilisi wall clock.
        assertEquals("20240101090000", Time.timeToString(T + epgShift - deviceZone));
        assertEquals("20240101000000", Time.timeToString(T));
        assertEquals(T, Priletra.convertStringToMilliseconds(Time.timeToString(T)));

        // Day fields are UTC; EPG day key of a programme start is its date's start.
        int[] f = Time.getTime(T);
        assertEquals(5, f[0]);
        assertEquals(2024, f[2]);
        assertEquals(0, f[3]);
        assertEquals(1, f[4]);
        assertEquals(Time.getUTCDateTime(2024, 0, 1), Priletra.stringToDate("20240101090000"));
    }
}
