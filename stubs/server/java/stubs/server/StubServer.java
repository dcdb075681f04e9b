/*
 * Stand-in for the app's backend servers (server-api.md): the configuration server (A1), debug
 * permissions (A2), the OTT middleware (B), VOD details and search (C), the user-data server (D),
 * statistics (E), the aQua load balancer (F), the DASH media and Widevine licence servers (G2, G3),
 * picture servers (H) and the SilkID / profile web pages (J), all on one port of 127.0.0.1.
 * Answers are worked out from the JSON files in stubs/data (system property stubs.data).
 * Test hooks: start(port), stop(), baseUrl(), setMinAppVersion(..), setEpgEnd(..), expireSession(..),
 * expireAllSessions(), statistics(), balancerFeedback(), userData(..), livePixServed(), failTree(..).
 * Session and channel hooks: refuseSessions(..), sessionOpens(), setStreamId(..).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile String base;
    private static volatile Integer minAppVersion;
    static volatile Long epgEnd;
    /** Parents whose vod-tree-append answers HTTP 503 until the next start (failTree). */
    static final java.util.Set<Integer> failingTrees = java.util.concurrent.ConcurrentHashMap.newKeySet();

    static JsonObject config;
    static JsonObject channels;
    static JsonArray users;
    static Middleware middleware;
    static Vod vod;
    static UserDataServer userData;
    static Balancer balancer;
    static Media media;
    static WebPages pages;

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("stubs.port", 8089));
        System.out.println("Stand-in servers at " + baseUrl() + " (config: " + baseUrl() + "config.json)");
    }

    /** Starts the servers on the port (0 = any free port) with fresh state read from the data files. */
    public static synchronized void start(int port) throws IOException {
        stop();
        minAppVersion = null;
        epgEnd = null;
        failingTrees.clear();
        System.setProperty("java.awt.headless", "true");
        File dir = dataDir();
        config = read(dir, "config.json").getAsJsonObject();
        channels = read(dir, "channels.json").getAsJsonObject();
        users = read(dir, "users.json").getAsJsonObject().getAsJsonArray("users");
        vod = new Vod(read(dir, "vod.json").getAsJsonObject());
        middleware = new Middleware(Long.getLong("stubs.sessionTtl", 600L) * 1000L);
        userData = new UserDataServer();
        balancer = new Balancer();
        media = new Media();
        pages = new WebPages();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", StubServer::route);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void start() throws IOException {
        start(Integer.getInteger("stubs.port", 8089));
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** "http://127.0.0.1:<port>/" of the running server. */
    public static String baseUrl() {
        return base;
    }

    /** Overrides the configuration's minimum app version (forced update) until the next start; null restores the data value. */
    public static void setMinAppVersion(Integer version) {
        minAppVersion = version;
    }

    /** Ends every EPG answer with its first programme starting at or after this time (ms) until the next start; null: no such end. */
    public static void setEpgEnd(Long time) {
        epgEnd = time;
    }

    /** Ends a middleware session as if it had timed out; true if it was open. */
    public static boolean expireSession(String sid) {
        return middleware.expire(sid);
    }

    public static void expireAllSessions() {
        middleware.expireAll();
    }

    /** Statistics records received so far (E1), each with the sending session as "sid". */
    public static List<JsonObject> statistics() {
        synchronized (middleware.statistics) {
            return new ArrayList<>(middleware.statistics);
        }
    }

    /** Feedback bodies the load balancer received (F4). */
    public static List<JsonElement> balancerFeedback() {
        synchronized (balancer.feedback) {
            return new ArrayList<>(balancer.feedback);
        }
    }

    /** Paths of the live pix frames (H1) served so far. */
    public static List<String> livePixServed() {
        synchronized (media.livePixServed) {
            return new ArrayList<>(media.livePixServed);
        }
    }

    /** Makes the middleware's vod-tree-append for this parent answer HTTP 503 until the next start. */
    public static void failTree(int par) {
        failingTrees.add(par);
    }

    /** History and favourites the user-data server holds for the user, as JSON. */
    public static String userData(String userName) {
        return userData.json(userName);
    }

    // ---- A1 configuration, A2 debug permissions, G3 licence, payment page

    private static void route(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String p = r.path;
            if (p.equals("/config.json")) {
                String text = GSON.toJson(config).replace("${base}", base)
                        .replace("${ws}", "ws://127.0.0.1:" + Integer.getInteger("stubs.wsport", 8090) + "/");
                JsonObject c = JsonParser.parseString(text).getAsJsonObject();
                c.remove("_note");
                Integer min = minAppVersion != null ? minAppVersion : Integer.getInteger("stubs.minAppVersion");
                if (min != null) c.addProperty("miniAppVersion", min);
                json(ex, 200, c);
            } else if (p.equals("/debug.json")) {
                JsonArray list = new JsonArray();
                for (JsonElement u : users) {
                    if (u.getAsJsonObject().has("debug") && u.getAsJsonObject().get("debug").getAsBoolean()) {
                        list.add(u.getAsJsonObject().get("username"));
                    }
                }
                JsonObject o = new JsonObject();
                o.add("users", list);
                json(ex, 200, o);
            } else if (p.startsWith("/mw/") && "vod-tree-append".equals(r.get("m")) && failingTrees.contains(r.getInt("par", -1))) {
                send(ex, 503, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
            } else if (p.startsWith("/mw/")) {
                json(ex, 200, middleware.handle(r));
            } else if (p.startsWith("/stat/")) {
                json(ex, 200, middleware.statistics(r));
            } else if (p.startsWith("/vod/details/")) {
                JsonObject d = vod.details(p.substring("/vod/details/".length()));
                json(ex, d.has("_source") ? 200 : 404, d);
            } else if (p.startsWith("/search/")) {
                json(ex, 200, vod.search(JsonParser.parseString(r.body).getAsJsonObject()));
            } else if (p.startsWith("/ud/api/v1/")) {
                userData.handle(r);
            } else if (p.startsWith("/lb/")) {
                balancer.handle(r);
            } else if (p.startsWith("/img/") || p.startsWith("/pix/") || p.startsWith("/media/")) {
                media.handle(r);
            } else if (p.equals("/widevine")) {
                // Licence server stand-in: no licence is ever issued.
                send(ex, 403, "text/plain", "licence refused".getBytes(StandardCharsets.UTF_8));
            } else if (p.startsWith("/silkid/") || p.startsWith("/profile/")) {
                pages.handle(r);
            } else if (p.startsWith("/pay/")) {
                html(ex, 200, "Payment", "<p>Package payment is made on the operator's site.</p>");
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- helpers shared by the handlers

    /** One request: method, path, query and form parameters (query first, form body over it), body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final String body;
        final Map<String, String> params = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            parse(ex.getRequestURI().getRawQuery(), params);
            body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String t = body.trim();
            if ((type != null && type.contains("form-urlencoded")) || (!t.isEmpty() && !t.startsWith("{") && !t.startsWith("["))) {
                parse(t, params);
            }
        }

        String get(String name) {
            return params.get(name);
        }

        int getInt(String name, int def) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        private static void parse(String query, Map<String, String> into) throws IOException {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, int status, String title, String content) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + content + "</body></html>";
        send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Text of a data value in the language ("en" or "ka"): a plain string, or {"en":..,"ka":..}. */
    static String text(JsonElement e, String lang) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        JsonObject o = e.getAsJsonObject();
        JsonElement v = o.has(lang) ? o.get(lang) : o.get("en");
        return v == null ? "" : v.getAsString();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject user(String userName) {
        for (JsonElement u : users) {
            if (u.getAsJsonObject().get("username").getAsString().equals(userName)) return u.getAsJsonObject();
        }
        return null;
    }

    /** The user's hash as guk serves it: MD5 of the stored password MD5 followed by the salt. */
    static String hash(JsonObject user) {
        return md5(user.get("passwordMd5").getAsString() + user.get("salt").getAsString());
    }

    static boolean holds(String userName, String pack) {
        if (pack == null) return true;
        JsonObject u = userName == null ? null : user(userName);
        if (u == null) return false;
        for (JsonElement p : u.getAsJsonArray("packages")) {
            if (p.getAsString().equals(pack)) return true;
        }
        return false;
    }

    static long configLong(String key) {
        return config.has(key) && !config.get(key).isJsonNull() ? config.get(key).getAsLong() : 0L;
    }

    private static File dataDir() {
        File dir = new File(System.getProperty("stubs.data", "../stubs/data"));
        if (!dir.isDirectory() && System.getProperty("stubs.data") == null) dir = new File("stubs/data");
        return dir;
    }

    private static JsonElement read(File dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    /** Makes the middleware answer every session open (son) with an error (true) until the next start. */
    public static void refuseSessions(boolean refuse) {
        middleware.refuseSessions = refuse;
    }

    /** Session opens (son) the middleware received since the start, refused ones included. */
    public static int sessionOpens() {
        return middleware.sessionOpens.get();
    }

    /** Serves the channel's STREAM_ID as this text until the next start. */
    public static void setStreamId(int channelId, String streamId) {
        for (JsonElement e : channels.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("id").getAsInt() == channelId) e.getAsJsonObject().addProperty("streamId", streamId);
        }
    }
}
