/*
 * Tests AquaLoadBalancer against a local HttpServer that answers with fixed JSON and records the
 * query strings and feedback bodies it receives. In the live flow, loadAvailableLive fetches the
 * aquas for a set of channels. getAvailable then hands the first aqua with the requested protocol
 * to a callback, and nextAqua posts feedback about that aqua and moves on to the next one. The
 * time-shift flow fetches and answers in one getAvailable call, and its nextAqua takes no channel
 * id. The balancer's companion keeps the loaded lists and the current position between calls, so
 * each flow depends on load, then getAvailable, then nextAqua.
 */
package com.priletra.aqua.load.balancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AquaLoadBalancerTest {
    /**
     * Channel 7 has three aquas. The first offers only hls, so an OTT request skips it; the other
     * two carry ott strings in the ip:portBase:portCount form.
     */
    private static final String LIVE = "{\"channels\":[{\"id\":7,\"earliestStart\":1700000000,\"aquas\":["
            + "{\"protocols\":{\"hls\":\"http://a0/7.m3u8\"}},"
            + "{\"protocols\":{\"ott\":\"10.0.0.1:5000:4\"}},"
            + "{\"protocols\":{\"ott\":\"10.0.0.2:6000:2\"}}]}]}";
    /**
     * Only the first time-shift aqua carries timeToShift. The second has none, so its time has to
     * come from the requested time.
     */
    private static final String TIME_SHIFT = "{\"aquas\":["
            + "{\"protocols\":{\"ott\":\"10.0.0.3:5000:4\"},\"timeToShift\":5000},"
            + "{\"protocols\":{\"ott\":\"10.0.0.4:5000:4\"}}]}";

    private HttpServer server;
    private String base;
    /**
     * Holds the raw query strings the server saw, in arrival order, so a test can check the
     * parameters the balancer appended.
     */
    private final BlockingQueue<String> queries = new ArrayBlockingQueue<>(10);
    /**
     * Holds the bodies posted to /feedback, read as UTF-8 text.
     */
    private final BlockingQueue<String> feedbacks = new ArrayBlockingQueue<>(10);

    /**
     * Holds one callback result for the test thread, which waits for it through a blocking queue
     * polled for up to 10 s.
     */
    private static class Answer {
        final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        /**
         * Each result is stored as {resultType, item, exception}.
         */
        final AquaLoadBalancerCallback callback = (result, item, exception) -> results.add(new Object[]{result.getResultType(), item, exception});

        Object[] get() throws InterruptedException {
            Object[] answer = results.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }
    }

    @Before
    public void startBalancer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> reply(exchange, LIVE));
        server.createContext("/aquas/", exchange -> reply(exchange, TIME_SHIFT));
        server.createContext("/feedback", exchange -> {
            feedbacks.add(read(exchange.getRequestBody()));
            reply(exchange, "{}");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Set before each test, so the balancer's requests, feedback included, go to this server's
        // port.
        AquaLoadBalancer.Companion.setServiceUrl(base);
    }

    @After
    public void stopBalancer() {
        server.stop(0);
    }

    @Test
    public void liveTakesTheFirstOttAquaAndFeedbackMovesToTheNext() throws Exception {
        // queries.poll() does not wait, so loadAvailableLive has finished its request when it
        // returns. The recorded query shows protocol and the comma-joined channel ids appended
        // after the given client_ip.
        AquaLoadBalancer.Companion.loadAvailableLive(base + "live?client_ip=10.1.1.1", Arrays.asList(7, 8), StreamingProtocol.OTT);
        assertEquals("client_ip=10.1.1.1&protocol=ott&channel_ids=7,8", queries.poll());
        assertEquals(1700000000L, AquaLoadBalancer.Companion.getEarliestStart(7));
        // Channel 8 was requested but is missing from the answer, so its earliest start defaults
        // to 0.
        assertEquals(0L, AquaLoadBalancer.Companion.getEarliestStart(8));

        Answer answer = new Answer();
        AquaLoadBalancer.Companion.getAvailable(7, answer.callback);
        Object[] first = answer.get();
        assertEquals(AquaLoadBalancerCallback.ResultType.SUCCESS, first[0]);
        // The hls-only aqua at index 0 is skipped, and the first aqua that offers ott is returned.
        assertEquals("10.0.0.1:5000:4", ((AquaItem) first[1]).getProtocols().get(StreamingProtocol.OTT.getValue()));

        AquaLoadBalancerFeedback feedback = new AquaLoadBalancerFeedback("nolive", AquaStatus.NO_DATA, StreamingProtocol.OTT);
        // nextAqua posts feedback about the current aqua, then returns the next aqua that offers
        // ott.
        AquaItem next = AquaLoadBalancer.Companion.nextAqua(7, feedback);
        assertEquals("10.0.0.2:6000:2", next.getProtocols().get("ott"));
        // The feedback names the aqua that failed, which is the one handed out before, together
        // with the reason and the status name.
        JSONObject sent = new JSONObject(feedbacks.poll(10, TimeUnit.SECONDS));
        assertEquals("nolive", sent.getString("reason"));
        assertEquals("NO_DATA", sent.getString("status"));
        assertEquals("10.0.0.1:5000:4", sent.getString("aqua"));
        // With no ott aquas left for channel 7, nextAqua returns null.
        assertNull(AquaLoadBalancer.Companion.nextAqua(7, feedback));

        Answer unknown = new Answer();
        AquaLoadBalancer.Companion.getAvailable(8, unknown.callback);
        Object[] none = unknown.get();
        // A channel with no loaded aquas gives FAILURE and no item.
        assertEquals(AquaLoadBalancerCallback.ResultType.FAILURE, none[0]);
        assertNull(none[1]);
    }

    @Test
    public void timeShiftTakesTheBalancersTimeOrTheAskedOne() throws Exception {
        Answer answer = new Answer();
        // For time shift, channel_id and time are appended to the given query, as the recorded
        // query on the next lines shows.
        AquaLoadBalancer.Companion.getAvailable(base + "aquas/?client_ip=10.1.1.1", 7, 9000L, answer.callback, StreamingProtocol.OTT);
        AquaItem first = (AquaItem) answer.get()[1];
        assertEquals("client_ip=10.1.1.1&protocol=ott&channel_id=7&time=9000", queries.poll());
        assertEquals("10.0.0.3:5000:4", first.getProtocols().get("ott"));
        // The balancer's timeToShift of 5000 takes precedence over the requested 9000.
        assertEquals(5000L, first.getTimeToShift());

        AquaItem next = AquaLoadBalancer.Companion.nextAqua(
                new AquaLoadBalancerFeedback("norecording", AquaStatus.NO_RECORDING, StreamingProtocol.OTT));
        assertEquals("10.0.0.4:5000:4", next.getProtocols().get("ott"));
        // The second aqua has no timeToShift of its own, so the requested 9000 is used.
        assertEquals(9000L, next.getTimeToShift());

        Answer failed = new Answer();
        // No context handles /missing, so HttpServer answers 404, and the callback gets FAILURE
        // with an exception.
        AquaLoadBalancer.Companion.getAvailable(base + "missing?client_ip=10.1.1.1", 7, 9000L, failed.callback, StreamingProtocol.OTT);
        Object[] failure = failed.get();
        assertEquals(AquaLoadBalancerCallback.ResultType.FAILURE, failure[0]);
        assertTrue(failure[2] instanceof Exception);
        // After the failed request there is no time-shift list to advance through, so nextAqua
        // returns null.
        assertNull(AquaLoadBalancer.Companion.nextAqua(
                new AquaLoadBalancerFeedback("norecording", AquaStatus.NO_RECORDING, StreamingProtocol.OTT)));
    }

    private void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        // Requests without a query string are not recorded in queries.
        if (exchange.getRequestURI().getRawQuery() != null) queries.add(exchange.getRequestURI().getRawQuery());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read stops returning a positive count, so the whole request body is
        // collected before it is decoded as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
