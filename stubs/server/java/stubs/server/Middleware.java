/*
 * Stand-in for the OTT middleware (server-api.md B1-B15: <middlewareUrl>?m=<method>) and the
 * statistics server (E1: <statisticsUrl>?m=add2). Sessions open (son), stay alive (ska, any call)
 * and expire after stubs.sessionTtl seconds without calls (default 600) or by
 * StubServer.expireSession. Answers are {"code":0,"data":..}; errors are
 * {"code":<n>,"data":<text>,"message":<text>} with the texts and codes the app checks.
 * StubServer.refuseSessions makes session opens fail.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Middleware {

    static final class Session {
        final String id;
        final Map<String, String> device;
        volatile String user;
        volatile String lang = "en";
        volatile long lastSeen = System.currentTimeMillis();

        Session(String id, Map<String, String> device) {
            this.id = id;
            this.device = device;
        }
    }

    private static final long DAY = 24L * 3600 * 1000;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final List<JsonObject> statistics = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final SecureRandom random = new SecureRandom();
    private final long ttlMs;
    volatile boolean refuseSessions;
    final AtomicInteger sessionOpens = new AtomicInteger();

    Middleware(long ttlMs) {
        this.ttlMs = ttlMs;
    }

    /** The open session with this id (its use keeps it alive), or null when unknown or expired. */
    Session session(String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null) return null;
        long now = System.currentTimeMillis();
        if (now - s.lastSeen > ttlMs) {
            sessions.remove(sid);
            return null;
        }
        s.lastSeen = now;
        return s;
    }

    boolean expire(String sid) {
        return sid != null && sessions.remove(sid) != null;
    }

    void expireAll() {
        sessions.clear();
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.add("data", data);
        return o;
    }

    static JsonObject ok(String data) {
        return ok(new JsonPrimitive(data));
    }

    static JsonObject error(int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("data", text);
        o.addProperty("message", text);
        return o;
    }

    JsonObject handle(StubServer.Req r) {
        String m = r.get("m") == null ? "" : r.get("m");
        if (m.equals("son")) {
            sessionOpens.incrementAndGet();
            if (refuseSessions) return error(1, "Session not opened");
            String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            sessions.put(sid, new Session(sid, new HashMap<>(r.params)));
            return ok(sid);
        }
        if (m.equals("get-message")) return message(r.get("id"));
        Session s = session(r.get("sid"));
        if (m.equals("vod-tree-append")) {
            int par = r.getInt("par", -1);
            if (s == null) return error(404, par == 0 || par == 4 ? "Empty tree" : "Vod not found");
            return StubServer.vod.tree(par, s.lang);
        }
        if (m.equals("vod-expand")) {
            if (s == null) return error(404, "Vod not found");
            return StubServer.vod.expand(r.getInt("vid", -1), s);
        }
        if (m.equals("epg")) {
            if (s == null) return error(500, "ORA-24338: statement handle not executed");
            return epg(r, s);
        }
        if (s == null) return error(100, "s_no_session");
        switch (m) {
            case "ska":
                return ok(s.id);
            case "uin":
                return login(s, r.get("un"), r.get("pwd"));
            case "kin":
                return keyLogin(s, r.get("key"));
            case "out":
                s.user = null;
                return ok("1");
            case "ssp":
                String lang = r.get("lang");
                if (!"1".equals(lang) && !"2".equals(lang)) return error(1, "Wrong language");
                s.lang = "1".equals(lang) ? "ka" : "en";
                return ok("1");
            case "get-profile-data-with-packinfo":
                return profile(s);
            case "list-channels-all":
                return channels(s);
            case "gud":
            case "guk":
            case "gst":
                JsonObject u = s.user == null ? null : StubServer.user(s.user);
                if (u == null) return error(101, "s_no_profile");
                return ok(userInfo(m, u));
            default:
                return error(1, "Unknown method " + m);
        }
    }

    // ---- B3/B4 login

    private JsonObject login(Session s, String un, String pwd) {
        if (un == null || un.isEmpty() || pwd == null || pwd.isEmpty()) return error(101, "-1");
        JsonObject u = StubServer.user(un);
        if (u == null) return error(101, "s_no_profile");
        if (!u.get("passwordMd5").getAsString().equalsIgnoreCase(pwd)) return error(101, "-1");
        s.user = un;
        return ok(un);
    }

    private JsonObject keyLogin(Session s, String key) {
        for (JsonElement e : StubServer.users) {
            JsonObject u = e.getAsJsonObject();
            if (key != null && key.equals(StubServer.str(u, "silkIdKey"))) {
                s.user = u.get("username").getAsString();
                return ok(s.user);
            }
        }
        return error(101, "-1");
    }

    // ---- B5-B8 user data, key, status, profile with the server clock

    private static JsonObject userInfo(String m, JsonObject u) {
        JsonObject d = new JsonObject();
        if (m.equals("gud")) {
            d.addProperty("name", u.get("name").getAsString());
            d.addProperty("logo", StubServer.baseUrl() + "img/avatar/" + u.get("username").getAsString() + ".png");
        } else if (m.equals("guk")) {
            d.addProperty("username", u.get("username").getAsString());
            d.addProperty("hash", StubServer.hash(u));
            d.addProperty("salt", u.get("salt").getAsString());
        } else {
            d.addProperty("stat", u.get("status").getAsInt());
            d.addProperty("msg", u.get("statusMessage").getAsString());
        }
        return d;
    }

    private static JsonObject profile(Session s) {
        JsonObject d = new JsonObject();
        JsonObject u = s.user == null ? null : StubServer.user(s.user);
        d.addProperty("name", u == null ? "" : u.get("name").getAsString());
        d.addProperty("time", String.valueOf(System.currentTimeMillis()));
        d.add("packages", u == null ? new JsonArray() : u.getAsJsonArray("packages"));
        return ok(d);
    }

    // ---- B11 channels, B12 EPG, B15 package messages

    private JsonObject channels(Session s) {
        JsonArray out = new JsonArray();
        String base = StubServer.baseUrl();
        for (JsonElement e : StubServer.channels.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            int id = c.get("id").getAsInt();
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("lid", c.get("lid").getAsInt());
            o.addProperty("name", StubServer.text(c.get("name"), s.lang));
            o.addProperty("logo", base + "img/logo/" + id + ".png");
            JsonObject phy = new JsonObject();
            phy.addProperty("STREAM_ID", c.get("streamId").getAsString());
            phy.addProperty("MEDIA_SERVER_IP", c.get("servers").getAsString());
            if (c.get("pix").getAsBoolean()) phy.addProperty("PIX_URL", base + "pix/live/" + id);
            phy.addProperty("LOGO_URL", base + "img/logo/" + id + ".png");
            o.add("physicalSettings", phy);
            // The package settings (preview, upsell message) come only while the user lacks the
            // package; an anonymous session is asked to log in (anonMessage) instead.
            if (!StubServer.holds(s.user, StubServer.str(c, "package"))) {
                JsonObject packeting = c.getAsJsonObject("packeting").deepCopy();
                if (s.user == null && c.has("anonMessage")) packeting.add("MESSAGE", c.get("anonMessage"));
                o.add("packetingSettings", packeting);
            }
            out.add(o);
        }
        return ok(out);
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** Programmes from each channel's day template, in the EPG time zone (config timeShiftEPG), cut to sdt..edt. */
    private JsonObject epg(StubServer.Req r, Session s) {
        JsonObject channel = null;
        for (JsonElement e : StubServer.channels.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(r.get("cid"))) channel = e.getAsJsonObject();
        }
        if (channel == null) return error(404, "Channel not found");
        SimpleDateFormat f = format();
        long from, to;
        try {
            from = f.parse(r.get("sdt")).getTime();
            to = f.parse(r.get("edt")).getTime();
        } catch (ParseException | NullPointerException e) {
            return error(1, "Wrong date");
        }
        String lang = r.get("language") == null ? s.lang : ("ge".equals(r.get("language")) ? "ka" : r.get("language"));
        JsonObject days = StubServer.channels.getAsJsonObject("epgDays");
        long today = (System.currentTimeMillis() + StubServer.configLong("timeShiftEPG")) / DAY * DAY;
        JsonArray template = channel.getAsJsonArray("schedule");
        List<long[]> starts = new ArrayList<>();
        for (int d = -days.get("before").getAsInt(); d <= days.get("after").getAsInt() + 1; d++) {
            for (int i = 0; i < template.size(); i++) {
                String[] hm = template.get(i).getAsJsonObject().get("at").getAsString().split(":");
                starts.add(new long[]{today + d * DAY + Long.parseLong(hm[0]) * 3600000L + Long.parseLong(hm[1]) * 60000L, i});
            }
        }
        JsonArray out = new JsonArray();
        for (int k = 0; k + 1 < starts.size(); k++) {
            long start = starts.get(k)[0], end = starts.get(k + 1)[0];
            if (start >= to || end <= from || start >= today + (days.get("after").getAsInt() + 1) * DAY) continue;
            JsonObject p = new JsonObject();
            p.addProperty("title", StubServer.text(template.get((int) starts.get(k)[1]).getAsJsonObject().get("title"), lang));
            p.addProperty("start", f.format(start));
            p.addProperty("end", f.format(end));
            out.add(p);
            if (StubServer.epgEnd != null && start >= StubServer.epgEnd + StubServer.configLong("timeShiftEPG")) break;
        }
        return ok(out);
    }

    private static JsonObject message(String id) {
        JsonObject messages = StubServer.channels.getAsJsonObject("messages");
        if (id == null || !messages.has(id)) return error(404, "Message not found");
        return ok(messages.get(id));
    }

    // ---- E1 statistics

    JsonObject statistics(StubServer.Req r) {
        Session s = session(r.get("sid"));
        if (!"add2".equals(r.get("m"))) return error(1, "Unknown method");
        if (s == null) return error(100, "s_no_session");
        JsonArray records;
        try {
            records = JsonParser.parseString(r.body).getAsJsonArray();
        } catch (RuntimeException e) {
            return error(2, "Wrong statistics body");
        }
        for (JsonElement e : records) {
            JsonObject rec = e.getAsJsonObject().deepCopy();
            rec.addProperty("sid", s.id);
            rec.addProperty("tz", r.get("tz"));
            statistics.add(rec);
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("count", records.size());
        return o;
    }
}
