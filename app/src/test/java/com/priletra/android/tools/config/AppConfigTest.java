/*
 * Tests AppConfig, which keeps the parsed configuration in static fields that its getters read
 * back. The first test serves a JSON document from a local HttpServer on a free port and lets
 * AppConfig.parse fetch it by URL. It then checks the parsed values and the debug-user check. The
 * second test parses an empty JSON object and checks that each absent value comes back as null,
 * false or 0. Because the state is static, what the getters return depends on the most recent
 * parse call.
 */
package com.priletra.android.tools.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.priletra.android.tools.Util;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * miniAppVersion is Integer.MAX_VALUE, so it is above any installed version code and the
     * forced-update check below holds.
     */
    private static final String CONFIG = "{\"middlewareUrl\":\"http://mw.test/mw/\","
            + "\"statisticsUrl\":\"http://st.test/\",\"userDataUrl\":\"http://ud.test/\","
            + "\"isAmediatekaOn\":true,\"miniAppVersion\":2147483647,\"timeShiftMS\":1000,"
            + "\"timeShiftEPG\":14400000,\"GET_EPG_DAYS_AGO\":2,\"GET_EPG_DAYS_AFTER\":4,"
            + "\"mutedPlayer\":true,\"clientLibParams\":{\"a\":1},\"debugUrl\":\"http://dbg.test/\","
            + "\"currentUIStructure\":{\"pixEnabled\":true}}";

    @Test
    public void configFromServerDrivesTheJobs() throws Exception {
        // Port 0 lets the system pick a free port, and the actual port is read back from
        // getAddress when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // parse fetches the configuration over HTTP itself. The server is stopped in finally,
            // so a failed parse does not leave the port bound.
            AppConfig.parse(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/config");
        } finally {
            server.stop(0);
        }
        assertEquals("http://mw.test/mw/", AppConfig.getMiddlewareUrl());
        // The public middlewareUrl field and its getter hold the same value after parse.
        assertEquals("http://mw.test/mw/", AppConfig.middlewareUrl);
        assertEquals("http://st.test/", AppConfig.getStatisticsUrl());
        assertTrue(AppConfig.getIsAmediatekaOn());
        // 14400000 ms is four hours, and it is returned as a long.
        assertEquals(14400000L, AppConfig.getTimeShiftEPG());
        assertEquals(2, AppConfig.getGET_EPG_DAYS_AGO());
        assertEquals(4, AppConfig.getGET_EPG_DAYS_AFTER());
        assertEquals(Boolean.TRUE, AppConfig.isMutedPlayer());
        // The nested clientLibParams object comes back as JSON text, so it is compared with
        // JSONObject's own serialisation of the same object.
        assertEquals(new JSONObject("{\"a\":1}").toString(), AppConfig.getClientLibParams());
        assertTrue(AppConfig.getCurrentUIStructure().isPixEnabled());
        // J2: a minimum version above the installed one forces the update.
        assertTrue(AppConfig.getMiniAppVersion() > Util.getAppVersionCode(activity));

        // Debug permissions switch debug mode on for listed users only.
        assertFalse(AppConfig.isDebugMode());
        // isUserDebuggable sets debug mode as a side effect; a users list that does not contain
        // "tester" leaves it off.
        AppConfig.isUserDebuggable(new JSONObject("{\"users\":[\"other\"]}"), "tester");
        assertFalse(AppConfig.isDebugMode());
        // Once "tester" is added to the users list, the same call switches debug mode on.
        AppConfig.isUserDebuggable(new JSONObject("{\"users\":[\"other\",\"tester\"]}"), "tester");
        assertTrue(AppConfig.isDebugMode());
    }

    @Test
    public void absentValuesDisableTheirFeatures() {
        // This overload takes the JSON directly with a null context, so no network fetch happens,
        // and each missing key falls back to null, false or 0.
        AppConfig.parse(null, new JSONObject());
        assertNull(AppConfig.getStatisticsUrl());
        assertNull(AppConfig.getSilkCastProxyUrl());
        assertNull(AppConfig.getDisableSilkId());
        assertNull(AppConfig.getCurrentUIStructure());
        assertFalse(AppConfig.getIsBalancerActivated());
        assertEquals(0, AppConfig.getGET_EPG_DAYS_AGO());
        assertEquals(0, AppConfig.getMiniAppVersion());
        assertFalse(AppConfig.isDebugMode());
    }
}
