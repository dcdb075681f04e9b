// Stand-in for the SilkCast proxy (AppConfig.getSilkCastProxyUrl(), server-api.md I1): a websocket
// relay on 127.0.0.1 between the phone app and TVs (TvStub), keyed by pairing token and device UUID.
package stubs.silkcast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Phone -> proxy: a pair request (PairRequestOut {"token","device_model","MOBILEUUID"} or Pair
 * {"token"}; key spellings are matched loosely), "play" commands (device_id = TV UUID), errors
 * {"command":"error","device_id",...} and a disconnect {"UUID": TV UUID}. Proxy -> phone: "found",
 * "not found", "pair", "reconnected", "play", "error". TVs register with {"command":"register","token","UUID","device_model"} and
 * answer "pair request" with {"command":"pair","accept","device_id","MOBILEUUID"}.
 */
public class SilkCastProxyStub extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private final Object lock = new Object();   // not "this": stop() holds that while it waits
    private final Map<String, WebSocket> tvConns = new HashMap<>();      // TV UUID -> socket
    private final Map<String, String> tvByToken = new HashMap<>();       // token -> TV UUID
    private final Map<String, String> tvModels = new HashMap<>();        // TV UUID -> model
    private final Map<String, WebSocket> phoneConns = new HashMap<>();   // mobile UUID -> socket
    private final Map<String, Set<String>> pairings = new HashMap<>();   // mobile UUID -> TV UUIDs

    public SilkCastProxyStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts the server and waits at most timeoutMs for it to listen. */
    public boolean startAndWait(long timeoutMs) throws InterruptedException {
        start();
        return started.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override public void onStart() { started.countDown(); }
    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
    @Override public void onError(WebSocket conn, Exception ex) { }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            tvConns.values().remove(conn);
            phoneConns.values().remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject o;
        try {
            o = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            send(conn, error("Bad message: " + message));
            return;
        }
        String command = str(o, "command");
        synchronized (lock) {
            if ("register".equals(command)) {
                registerTv(conn, o);
            } else if (tvConns.containsValue(conn)) {
                fromTv(conn, o, command);
            } else {
                fromPhone(conn, o, command);
            }
        }
    }

    private void registerTv(WebSocket conn, JsonObject o) {
        String tv = str(o, "UUID");
        tvConns.put(tv, conn);
        tvByToken.put(str(o, "token").toUpperCase(Locale.ROOT), tv);
        tvModels.put(tv, str(o, "device_model"));
        JsonObject ack = new JsonObject();
        ack.addProperty("command", "registered");
        send(conn, ack);
    }

    private void fromTv(WebSocket conn, JsonObject o, String command) {
        String tv = "";
        for (Map.Entry<String, WebSocket> e : tvConns.entrySet()) if (e.getValue() == conn) tv = e.getKey();
        if ("pair".equals(command)) {
            // the TV's answer to a pair request: remember an accepted pairing, tell the phone
            String mobile = str(o, "MOBILEUUID");
            boolean accept = o.has("accept") && o.get("accept").getAsBoolean();
            if (accept) pairingsOf(mobile).add(tv);
            JsonObject out = new JsonObject();
            out.addProperty("command", "pair");
            out.addProperty("accept", accept);
            out.addProperty("device_id", tv);
            send(phoneConns.get(mobile), out);
        } else if ("play".equals(command) || "error".equals(command)) {
            // to the phone in device_id (an error falls back to its data.source_device_id),
            // a play command without device_id to every paired phone that is online
            if (str(o, "source_device_id").isEmpty()) o.addProperty("source_device_id", tv);
            String target = target(o);
            for (Map.Entry<String, Set<String>> e : pairings.entrySet()) {
                if (e.getValue().contains(tv) && (target.isEmpty() || target.equals(e.getKey()))
                        && phoneConns.containsKey(e.getKey())) {
                    send(phoneConns.get(e.getKey()), o);
                    if (!target.isEmpty()) return;
                }
            }
            if (!target.isEmpty()) send(conn, error("Device " + target + " is not connected"));
        }
    }

    private void fromPhone(WebSocket conn, JsonObject o, String command) {
        String mobile = conn.getAttachment() != null ? conn.<String>getAttachment() : "";
        if (o.has("token")) {
            pairRequest(conn, o, mobile);
        } else if ("play".equals(command) || "error".equals(command) || o.has("code") || o.has("data")) {
            // a command or an error for a paired TV that is online; else {"error": ...} back
            if (!"play".equals(command)) o.addProperty("command", "error");
            if (str(o, "source_device_id").isEmpty()) o.addProperty("source_device_id", mobile);
            String tv = target(o);
            if (pairingsOf(mobile).contains(tv) && tvConns.containsKey(tv)) send(tvConns.get(tv), o);
            else send(conn, error("Device " + tv + " is not connected"));
        } else {
            // Disconnect(uuid): drop the pairing, tell the TV, and answer the phone with a reject
            // for that device (the app removes a known device on "pair" with accept false)
            String tv = loose(o, "uuid", "deviceid");
            pairingsOf(mobile).remove(tv);
            JsonObject toTv = new JsonObject();
            toTv.addProperty("command", "disconnect");
            toTv.addProperty("MOBILEUUID", mobile);
            send(tvConns.get(tv), toTv);
            JsonObject out = new JsonObject();
            out.addProperty("command", "pair");
            out.addProperty("accept", false);
            out.addProperty("device_id", tv);
            send(conn, out);
        }
    }

    /** PairRequestOut(token, device name, mobile UUID) or Pair(token). */
    private void pairRequest(WebSocket conn, JsonObject o, String known) {
        String token = str(o, "token").toUpperCase(Locale.ROOT);
        String mobile = loose(o, "mobileuuid", "uuid");
        if (mobile.isEmpty()) mobile = known.isEmpty() ? UUID.randomUUID().toString() : known;
        conn.setAttachment(mobile);
        phoneConns.put(mobile, conn);
        JsonObject out = new JsonObject();
        String tv = tvByToken.get(token);
        if (token.isEmpty() && !pairingsOf(mobile).isEmpty()) {
            out.addProperty("command", "reconnected");
            JsonObject list = new JsonObject();
            for (String id : pairingsOf(mobile)) {
                JsonObject p = new JsonObject();
                p.addProperty("UUID", id);
                p.addProperty("device", tvModels.get(id));
                p.addProperty("connected", tvConns.containsKey(id));
                list.add(id, p);
                out.addProperty("TVUUID", id);
                out.addProperty("device_model", tvModels.get(id));
            }
            out.addProperty("MOBILEUUID", mobile);
            out.add("pairings", list);
            send(conn, out);
        } else if (tv == null || !tvConns.containsKey(tv)) {
            out.addProperty("command", "not found");
            out.addProperty("MOBILEUUID", mobile);
            send(conn, out);
        } else {
            out.addProperty("command", "found");
            out.addProperty("TVUUID", tv);
            out.addProperty("deviceModel", tvModels.get(tv));
            out.addProperty("MOBILEUUID", mobile);
            send(conn, out);
            JsonObject toTv = new JsonObject();
            toTv.addProperty("command", "pair request");
            toTv.addProperty("token", token);
            toTv.addProperty("device_name", loose(o, "devicemodel", "devicename", "device", "name"));
            toTv.addProperty("MOBILEUUID", mobile);
            send(tvConns.get(tv), toTv);
        }
    }

    private Set<String> pairingsOf(String mobile) {
        return pairings.computeIfAbsent(mobile, k -> new LinkedHashSet<>());
    }

    /** The receiver of a relayed message: device_id, else the first key naming a target, else data.source_device_id. */
    private static String target(JsonObject o) {
        String t = loose(o, "deviceid", "targetdeviceid", "target");
        if (t.isEmpty() && o.has("data") && o.get("data").isJsonObject()) t = str(o.getAsJsonObject("data"), "source_device_id");
        return t;
    }

    private static JsonObject error(String text) {
        JsonObject e = new JsonObject();
        e.addProperty("command", "error");
        e.addProperty("error", text);
        return e;
    }

    private static void send(WebSocket conn, JsonObject o) {
        if (conn != null && conn.isOpen()) conn.send(o.toString());
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    /** The first non-empty string value whose key, lower-cased without '_', equals one of names in order. */
    static String loose(JsonObject o, String... names) {
        Map<String, String> byName = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            byName.putIfAbsent(e.getKey().toLowerCase(Locale.ROOT).replace("_", ""), str(o, e.getKey()));
        for (String n : names) if (byName.get(n) != null && !byName.get(n).isEmpty()) return byName.get(n);
        return "";
    }
}
