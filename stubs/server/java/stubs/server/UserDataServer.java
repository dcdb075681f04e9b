/*
 * Stand-in for the user-data REST server (server-api.md D1-D5, <userDataUrl>api/v1/...): watch
 * history and favourites kept per user, starting from stubs/data/users.json. The caller is the user
 * whose hash (as guk serves it) and salt both appear among the request body's values (the body's key
 * names are not fixed); otherwise 401. Every change is answered with the user's new state.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Each user's history and favourites are deep copies of the loaded user data, so changes made here
 * never alter StubServer.users. Because json() and handle() are synchronized on the instance, one
 * lock guards the state map. Every primitive value found anywhere in the body, at any depth, is
 * matched against the users; if several users match, the last one in the data wins. The path
 * segments after the prefix select the call. Favourites are removed by content id before a PUT
 * adds the id again, so an id is never stored twice.
 */
final class UserDataServer {

    private final Map<String, JsonObject> state = new HashMap<>();

    UserDataServer() {
        for (JsonElement e : StubServer.users) {
            JsonObject u = e.getAsJsonObject();
            JsonObject s = new JsonObject();
            s.add("history", u.getAsJsonArray("history").deepCopy());
            s.add("favorites", u.getAsJsonArray("favorites").deepCopy());
            state.put(u.get("username").getAsString(), s);
        }
    }

    synchronized String json(String userName) {
        return state.containsKey(userName) ? StubServer.GSON.toJson(state.get(userName)) : null;
    }

    private static void values(JsonElement e, Set<String> into) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonPrimitive()) {
            into.add(e.getAsString());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) values(x, into);
        } else {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) values(x.getValue(), into);
        }
    }

    private static double number(JsonElement e, String... keys) {
        if (e == null || !e.isJsonObject()) return 0;
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            for (String k : keys) {
                if (x.getKey().equals(k) && x.getValue().isJsonPrimitive()) return x.getValue().getAsDouble();
            }
        }
        return 0;
    }

    synchronized void handle(StubServer.Req r) throws IOException {
        JsonElement body;
        try {
            body = r.body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(r.body);
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        Set<String> values = new HashSet<>();
        values(body, values);
        String userName = null;
        for (JsonElement e : StubServer.users) {
            JsonObject u = e.getAsJsonObject();
            if (values.contains(StubServer.hash(u)) && values.contains(u.get("salt").getAsString())) {
                userName = u.get("username").getAsString();
            }
        }
        if (userName == null) {
            StubServer.json(r.ex, 401, error("unknown user"));
            return;
        }
        JsonObject s = state.get(userName);
        String[] p = r.path.substring("/ud/api/v1/".length()).split("/");
        if (p[0].equals("user_data") && r.method.equals("POST")) {
            StubServer.json(r.ex, 200, s);
        } else if (p[0].equals("history") && p.length == 1 && r.method.equals("DELETE")) {
            s.add("history", new JsonArray());
            StubServer.json(r.ex, 200, s);
        } else if (p[0].equals("history") && p.length == 2 && r.method.equals("PUT")) {
            saveHistory(s, p[1], body, r.get("season_index"), r.get("episode_index"));
            StubServer.json(r.ex, 200, s);
        } else if (p[0].equals("favorites") && p.length == 3 && (r.method.equals("PUT") || r.method.equals("DELETE"))) {
            int id;
            try {
                id = Integer.parseInt(p[2]);
            } catch (NumberFormatException e) {
                StubServer.json(r.ex, 400, error("bad content id"));
                return;
            }
            JsonArray favs = s.getAsJsonArray("favorites");
            for (int i = favs.size() - 1; i >= 0; i--) {
                if (favs.get(i).getAsJsonObject().get("content_id").getAsInt() == id) favs.remove(i);
            }
            if (r.method.equals("PUT")) {
                JsonObject f = new JsonObject();
                f.addProperty("content_id", id);
                f.addProperty("content_type", p[1]);
                favs.add(f);
            }
            StubServer.json(r.ex, 200, s);
        } else {
            StubServer.json(r.ex, 404, error("no such call"));
        }
    }

    /** D2: the entry moves to the front; a series keeps every episode's progress and the last one watched. */
    private static void saveHistory(JsonObject s, String coverId, JsonElement body, String season, String episode) {
        JsonArray history = s.getAsJsonArray("history");
        JsonObject entry = null;
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).getAsJsonObject().get("cover_id").getAsString().equals(coverId)) {
                entry = history.remove(i).getAsJsonObject();
                break;
            }
        }
        if (entry == null) entry = new JsonObject();
        entry.addProperty("cover_id", coverId);
        String type = "";
        if (body.isJsonObject() && body.getAsJsonObject().has("content_type")) type = body.getAsJsonObject().get("content_type").getAsString();
        entry.addProperty("content_type", type);
        JsonObject times = new JsonObject();
        times.addProperty("duration", (long) number(body, "duration"));
        times.addProperty("current_time", (long) number(body, "time", "current_time"));
        if (season == null || episode == null) {
            entry.remove("seasons");
            entry.add("movie", times);
        } else {
            entry.remove("movie");
            JsonObject seasons = entry.has("seasons") ? entry.getAsJsonObject("seasons") : new JsonObject();
            JsonObject eps = seasons.has(season) ? seasons.getAsJsonObject(season) : new JsonObject();
            eps.add(episode, times);
            seasons.add(season, eps);
            JsonObject last = times.deepCopy();
            last.addProperty("season_index", Integer.parseInt(season));
            last.addProperty("episode_index", Integer.parseInt(episode));
            seasons.add("last", last);
            entry.add("seasons", seasons);
        }
        history.add(entry);
        for (int i = history.size() - 1; i > 0; i--) history.set(i, history.get(i - 1));
        history.set(0, entry);
    }

    private static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return o;
    }
}
