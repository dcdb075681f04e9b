/*
 * Stand-in for the aQua load-balancer service (server-api.md F1-F4), answering from the channels'
 * server lists (channels.json "servers", "ip:portBase:portCount;...") and archive depth:
 *  F1 GET|POST <lb>live/?client_ip=..&channel_ids=101,102 (or a JSON array of ids as body)
 *     -> {"channels":[{"id":101,"earliestStart":<s>,"aquas":[{"protocols":{"ott":"ip:pb:pc"}}]}]}
 *  F3 GET <lb>aquas/?client_ip=..&channel_id=101&time=<ms, player time>
 *     -> {"aquas":[{"protocols":{..},"timeToShift":<ms>}]}, 404 {"error":"norecording"} outside the archive
 *  F4 POST <lb> or <lb>feedback with a JSON body -> kept (StubServer.balancerFeedback()), {"status":"ok"};
 *     an aQua reported failed ("channel" + "aqua") is listed last for that channel from then on.
 * The app's "protocol" parameter is not needed: the only protocol served is "ott".
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Balancer {

    final List<JsonElement> feedback = Collections.synchronizedList(new ArrayList<JsonElement>());
    private final Set<String> failed = ConcurrentHashMap.newKeySet();

    private static JsonObject channel(String id) {
        for (JsonElement e : StubServer.channels.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static long earliest(JsonObject c) {
        return System.currentTimeMillis() - c.get("archiveHours").getAsLong() * 3600000L;
    }

    private JsonArray aquas(JsonObject c, Long timeToShift) {
        List<String> servers = new ArrayList<>();
        List<String> bad = new ArrayList<>();
        for (String server : c.get("servers").getAsString().split(";")) {
            (failed.contains(c.get("id").getAsString() + "|" + server) ? bad : servers).add(server);
        }
        servers.addAll(bad);
        JsonArray out = new JsonArray();
        for (String server : servers) {
            JsonObject protocols = new JsonObject();
            protocols.addProperty("ott", server);
            JsonObject a = new JsonObject();
            a.add("protocols", protocols);
            if (timeToShift != null) a.addProperty("timeToShift", timeToShift);
            out.add(a);
        }
        return out;
    }

    void handle(StubServer.Req r) throws IOException {
        String rest = r.path.substring("/lb/".length());
        String live = StubServer.str(StubServer.config, "loadBalancerLive");
        if (live != null && !rest.isEmpty() && rest.startsWith(live.replaceAll("^/+|/+$", ""))) {
            List<String> ids = new ArrayList<>();
            if (r.get("channel_ids") != null) {
                for (String id : r.get("channel_ids").split(",")) ids.add(id.trim());
            } else if (r.body.trim().startsWith("[")) {
                for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) ids.add(e.getAsString());
            }
            JsonArray out = new JsonArray();
            for (String id : ids) {
                JsonObject c = channel(id);
                if (c == null) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", c.get("id").getAsInt());
                o.addProperty("earliestStart", earliest(c) / 1000);
                o.add("aquas", aquas(c, null));
                out.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("channels", out);
            StubServer.json(r.ex, 200, o);
        } else if (rest.startsWith("aquas")) {
            JsonObject c = channel(r.get("channel_id"));
            long time;
            try {
                time = Long.parseLong(r.get("time")) - StubServer.configLong("timeShiftMS");
            } catch (RuntimeException e) {
                StubServer.json(r.ex, 400, message("error", "time and channel_id needed"));
                return;
            }
            if (c == null || time < earliest(c) || time > System.currentTimeMillis()) {
                StubServer.json(r.ex, 404, message("error", "norecording"));
                return;
            }
            JsonObject o = new JsonObject();
            o.add("aquas", aquas(c, time + StubServer.configLong("timeShiftMS")));
            StubServer.json(r.ex, 200, o);
        } else if ((rest.isEmpty() || rest.startsWith("feedback")) && r.method.equals("POST")) {
            try {
                JsonElement body = JsonParser.parseString(r.body);
                feedback.add(body);
                if (body.isJsonObject() && body.getAsJsonObject().has("channel") && body.getAsJsonObject().has("aqua")) {
                    failed.add(body.getAsJsonObject().get("channel").getAsString() + "|" + body.getAsJsonObject().get("aqua").getAsString());
                }
            } catch (RuntimeException e) {
                StubServer.json(r.ex, 400, message("error", "feedback must be JSON"));
                return;
            }
            StubServer.json(r.ex, 200, message("status", "ok"));
        } else {
            StubServer.json(r.ex, 404, message("error", "not found"));
        }
    }

    private static JsonObject message(String key, String text) {
        JsonObject o = new JsonObject();
        o.addProperty(key, text);
        return o;
    }
}
