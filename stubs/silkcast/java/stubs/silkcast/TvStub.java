// Stand-in for a TV running the SilkCast companion app (server-api.md I1): a websocket client of the
// proxy that shows a pairing token, accepts or rejects pairings, answers play commands and casts
// channels / VOD to the paired phone.
package stubs.silkcast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** A TV: registers its token, answers "pair request" and "play", records every message it receives. */
public class TvStub extends WebSocketClient {
    public final String token;
    public final String uuid = UUID.randomUUID().toString();
    public final String model;
    private final boolean accept;
    private final List<JsonObject> received = new ArrayList<>();
    private final Set<String> cannotServe = new HashSet<>();
    private String pairedPhone = "";

    public TvStub(URI proxy, String token, boolean accept) {
        super(proxy);
        this.token = token;
        this.accept = accept;
        this.model = "Stub TV " + token;
    }

    /** Connects and registers; false if the proxy did not confirm within timeoutMs. */
    public boolean connectAndRegister(long timeoutMs) throws InterruptedException {
        return connectBlocking(timeoutMs, TimeUnit.MILLISECONDS) && awaitCommand("registered", timeoutMs) != null;
    }

    /** Play commands whose content_id (channel) or cover_id (VOD) is one of these get error 404 (channel / VOD not found). */
    public TvStub cannotServe(String... contentIds) {
        synchronized (received) { cannotServe.addAll(Arrays.asList(contentIds)); }
        return this;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        JsonObject o = new JsonObject();
        o.addProperty("command", "register");
        o.addProperty("token", token);
        o.addProperty("UUID", uuid);
        o.addProperty("device_model", model);
        send(o.toString());
    }

    @Override
    public void onMessage(String message) {
        JsonObject o = JsonParser.parseString(message).getAsJsonObject();
        String command = SilkCastProxyStub.str(o, "command");
        boolean refuse;
        synchronized (received) {
            received.add(o);
            if ("pair request".equals(command) && accept) pairedPhone = SilkCastProxyStub.str(o, "MOBILEUUID");
            if ("disconnect".equals(command) && pairedPhone.equals(SilkCastProxyStub.str(o, "MOBILEUUID"))) pairedPhone = "";
            refuse = cannotServe.contains(SilkCastProxyStub.str(o, "content_id"))
                    || cannotServe.contains(SilkCastProxyStub.str(o, "cover_id"));
            received.notifyAll();
        }
        if ("pair request".equals(command)) {
            JsonObject out = new JsonObject();
            out.addProperty("command", "pair");
            out.addProperty("accept", accept);
            out.addProperty("device_id", uuid);
            out.addProperty("MOBILEUUID", SilkCastProxyStub.str(o, "MOBILEUUID"));
            send(out.toString());
        } else if ("play".equals(command) && refuse) {
            JsonObject out = new JsonObject();
            out.addProperty("command", "error");
            out.addProperty("code", 404);
            out.addProperty("message", "channel".equals(SilkCastProxyStub.str(o, "content_type"))
                    ? "Channel not found" : "VOD not found");
            out.add("data", o);
            out.addProperty("device_id", SilkCastProxyStub.str(o, "source_device_id"));
            out.addProperty("source_device_id", uuid);
            send(out.toString());
        }
    }

    /** Casts to the paired phone: a Command with command "play" and source_device_id = this TV. */
    public void sendPlay(String contentType, String contentId, String contentTime, String coverId,
                         String seasonIndex, String seriesIndex) {
        JsonObject o = new JsonObject();
        synchronized (received) { o.addProperty("device_id", pairedPhone); }
        o.addProperty("content_id", contentId);
        o.addProperty("content_time", contentTime);
        o.addProperty("content_type", contentType);
        o.addProperty("cover_id", coverId);
        o.addProperty("season_index", seasonIndex);
        o.addProperty("series_index", seriesIndex);
        o.addProperty("command", "play");
        o.addProperty("source_device_id", uuid);
        send(o.toString());
    }

    /** A channel, live when time is "" or else at UTC yyyyMMddHHmmss. */
    public void sendPlayChannel(String channelId, String time) {
        sendPlay("channel", channelId, time, "", "", "");
    }

    /** Every message received so far, oldest first. */
    public List<JsonObject> receivedCommands() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    /** The first received message with this "command" value, waiting at most timeoutMs; null if none came. */
    public JsonObject awaitCommand(String command, long timeoutMs) throws InterruptedException {
        return awaitCommand(command, 1, timeoutMs);
    }

    /** The n-th (from 1) received message with this "command" value, waiting at most timeoutMs; null if none came. */
    public JsonObject awaitCommand(String command, int n, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (received) {
            while (true) {
                int seen = 0;
                for (JsonObject o : received)
                    if (command.equals(SilkCastProxyStub.str(o, "command")) && ++seen == n) return o;
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** The mobile UUID of the last phone this TV accepted ("" if none). */
    public String pairedPhone() {
        synchronized (received) { return pairedPhone; }
    }

    @Override public void onClose(int code, String reason, boolean remote) { }
    @Override public void onError(Exception ex) { }
}
