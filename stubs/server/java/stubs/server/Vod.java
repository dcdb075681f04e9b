/*
 * Stand-in for the VOD side of the middleware (B13 vod-tree-append, B14 vod-expand) and for the
 * Elasticsearch-shaped VOD details (C1) and search (C2) services, built from stubs/data/vod.json.
 * Tree nodes: type 1 = category (genre when flagnum 0), type 0 = title, season or episode;
 * flagnum bits 1 = expandable (movie, season, episode), 2 = series (series, season). A node lists its extra parents
 * in "also" (e.g. genres). Titles carry "content"; episodes inherit the fields of their series.
 * Qualities are made per content: id vodid*10+1 (SD, type 1) and vodid*10+2 (HD, type 2).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Vod {

    private final Map<Integer, JsonObject> nodes = new LinkedHashMap<>();

    Vod(JsonObject data) {
        for (JsonElement e : data.getAsJsonArray("nodes")) {
            nodes.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
    }

    private List<JsonObject> children(int par) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : nodes.values()) {
            boolean also = false;
            if (n.has("also")) {
                for (JsonElement a : n.getAsJsonArray("also")) also |= a.getAsInt() == par;
            }
            if (n.get("parid").getAsInt() == par || also) out.add(n);
        }
        return out;
    }

    private JsonObject byVodId(int vodId) {
        for (JsonObject n : nodes.values()) {
            if (vodId > 0 && n.has("vodid") && n.get("vodid").getAsInt() == vodId) return n;
        }
        return null;
    }

    private int root(JsonObject n) {
        while (nodes.containsKey(n.get("parid").getAsInt())) n = nodes.get(n.get("parid").getAsInt());
        return n.get("parid").getAsInt();
    }

    /** The node's content fields over those of its ancestors (an episode gets its series' cast, package...). */
    private JsonObject content(JsonObject n) {
        List<JsonObject> chain = new ArrayList<>();
        for (JsonObject x = n; x != null; x = nodes.get(x.get("parid").getAsInt())) chain.add(0, x);
        JsonObject c = new JsonObject();
        for (JsonObject x : chain) {
            if (!x.has("content")) continue;
            for (Map.Entry<String, JsonElement> e : x.getAsJsonObject("content").entrySet()) c.add(e.getKey(), e.getValue());
        }
        return c;
    }

    /** B13: the children of one tree node (par 0 = Videoteka root, 4 = Amediateka root). */
    JsonObject tree(int par, String lang) {
        if (par != 0 && par != 4 && !nodes.containsKey(par)) return Middleware.error(404, "Vod not found");
        List<JsonObject> list = children(par);
        if (list.isEmpty() && (par == 0 || par == 4)) return Middleware.error(404, "Empty tree");
        JsonArray out = new JsonArray();
        for (JsonObject n : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.get("id").getAsInt());
            o.addProperty("parid", par);
            o.addProperty("name", StubServer.text(n.get("name"), lang));
            o.addProperty("descr", StubServer.text(n.get("descr"), lang));
            o.addProperty("vodid", n.has("vodid") ? n.get("vodid").getAsInt() : 0);
            o.addProperty("type", n.get("type").getAsInt());
            o.addProperty("coverid", n.get("coverid").getAsInt());
            o.addProperty("flagnum", n.get("flagnum").getAsInt());
            o.addProperty("order", n.get("order").getAsInt());
            out.add(o);
        }
        return Middleware.ok(out);
    }

    /** B14: details of one content; "play" is 1 only when the session's user holds the content's package. */
    JsonObject expand(int vodId, Middleware.Session s) {
        JsonObject n = byVodId(vodId);
        if (n == null) return Middleware.error(404, "Vod not found");
        JsonObject c = content(n);
        String lang = s.lang;
        JsonObject d = new JsonObject();
        d.addProperty("id", vodId);
        d.addProperty("name", StubServer.text(n.get("name"), lang));
        d.addProperty("descr", StubServer.text(n.has("descr") ? n.get("descr") : c.get("descr"), lang));
        d.addProperty("genres", StubServer.text(c.get("genres"), lang));
        d.addProperty("country", StubServer.text(c.get("country"), lang));
        d.addProperty("iconid", n.get("coverid").getAsInt());
        d.addProperty("coverid", n.get("coverid").getAsInt());
        d.addProperty("year", StubServer.text(c.get("year"), lang));
        d.addProperty("cast", StubServer.text(c.get("cast"), lang));
        d.addProperty("play", s.user != null && StubServer.holds(s.user, StubServer.str(c, "package")) ? 1 : 0);
        d.add("groups", c.has("groups") ? c.get("groups") : new JsonArray());
        if (c.has("season")) d.addProperty("season", c.get("season").getAsString());
        if (c.has("episode")) d.addProperty("episode", c.get("episode").getAsString());
        JsonArray contents = new JsonArray();
        for (int type = 1; type <= 2; type++) {
            JsonObject q = new JsonObject();
            q.addProperty("id", vodId * 10 + type);
            q.addProperty("type", type);
            q.addProperty("name", type == 1 ? "SD" : "HD");
            q.addProperty("audios", c.get("audios").getAsString());
            q.addProperty("length", c.get("length").getAsInt());
            contents.add(q);
        }
        d.add("contents", contents);
        return Middleware.ok(d);
    }

    /** Length (s), audio and subtitle languages of a quality id, or null when no content has it. */
    JsonObject quality(int qualityId) {
        int type = qualityId % 10;
        JsonObject n = type == 1 || type == 2 ? byVodId(qualityId / 10) : null;
        if (n == null) return null;
        JsonObject c = content(n);
        JsonObject q = new JsonObject();
        q.addProperty("length", c.get("length").getAsInt());
        q.addProperty("audios", c.get("audios").getAsString());
        if (c.has("subtitles")) q.addProperty("subtitles", c.get("subtitles").getAsString());
        q.addProperty("type", type);
        return q;
    }

    /** C1: the details document of an image (cover) id. */
    JsonObject details(String imageId) {
        JsonObject o = new JsonObject();
        for (JsonObject n : nodes.values()) {
            JsonObject c = content(n);
            if (n.get("coverid").getAsString().equals(imageId) && c.has("imdb")) {
                // A found document gets only "_id" and "_source" in this stub. Elasticsearch's get
                // API also returns "found": true, "_index" and version fields.
                o.addProperty("_id", imageId);
                o.add("_source", source(n));
                return o;
            }
        }
        o.addProperty("_id", imageId);
        o.addProperty("found", false);
        return o;
    }

    private JsonObject source(JsonObject n) {
        JsonObject c = content(n);
        JsonObject s = new JsonObject();
        String[][] fields = {{"name", "name"}, {"description", "descr"}, {"country", "country"}, {"castCrew", "cast"},
                {"director", "director"}, {"genre", "genres"}};
        for (String[] f : fields) {
            JsonElement v = f[1].equals("name") || f[1].equals("descr") ? n.get(f[1]) : c.get(f[1]);
            if (v == null && (f[1].equals("director") || f[1].equals("genres"))) continue;
            s.addProperty(f[0] + "Ge", StubServer.text(v, "ka"));
            s.addProperty(f[0] + "En", StubServer.text(v, "en"));
        }
        s.addProperty("releaseYear", StubServer.text(c.get("year"), "en"));
        s.addProperty("id", n.get("id").getAsInt());
        if (n.has("vodid")) s.addProperty("vodId", n.get("vodid").getAsInt());
        // The app opens a hit with image id coverId + 1, so the tree's cover id is served minus one.
        s.addProperty("coverId", n.get("coverid").getAsInt() - 1);
        String hit = n.has("hit") ? n.get("hit").getAsString() : "movie";
        s.addProperty("hitType", hit);
        if (hit.equals("series")) s.addProperty("seasons", String.valueOf(children(n.get("id").getAsInt()).size()));
        s.addProperty("vodType", root(n) == 4 ? "Amediateka" : "Videoteka");
        if (c.has("imdb")) s.addProperty("imdb", c.get("imdb").getAsString());
        return s;
    }

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}*]+")) {
            if (!w.isEmpty()) out.add(w);
        }
        return out;
    }

    private static boolean matches(String term, String fieldText) {
        for (String w : words(fieldText)) {
            if (term.endsWith("*") ? w.startsWith(term.substring(0, term.length() - 1)) : w.equals(term)) return true;
        }
        return false;
    }

    /** C2: simple_query_string over the named fields (boost ^n; operator and/or), minus must_not.match. */
    JsonObject search(JsonObject request) {
        JsonObject bool = request.getAsJsonObject("query").getAsJsonObject("bool");
        JsonObject sqs = bool.getAsJsonObject("must").getAsJsonObject("simple_query_string");
        List<String> terms = words(sqs.get("query").getAsString());
        // A request without default_operator is treated here as "and", whereas Elasticsearch's
        // simple_query_string defaults to "or".
        boolean and = !sqs.has("default_operator") || "and".equalsIgnoreCase(sqs.get("default_operator").getAsString());
        Map.Entry<String, JsonElement> not = null;
        if (bool.has("must_not") && bool.getAsJsonObject("must_not").has("match")) {
            for (Map.Entry<String, JsonElement> e : bool.getAsJsonObject("must_not").getAsJsonObject("match").entrySet()) not = e;
        }
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject n : nodes.values()) {
            if (!n.has("hit")) continue;
            JsonObject src = source(n);
            if (not != null && !not.getValue().getAsString().isEmpty() && src.has(not.getKey())
                    && matches(not.getValue().getAsString().toLowerCase(Locale.ROOT), src.get(not.getKey()).getAsString())) continue;
            // The score is the plain sum of the boosts of every field each term matched. For
            // example, one term found in "nameEn^3" and in "descriptionEn" adds 4. This differs
            // from the relevance score Elasticsearch computes.
            double score = 0;
            int matched = 0;
            for (String t : terms) {
                double termScore = 0;
                for (JsonElement f : sqs.getAsJsonArray("fields")) {
                    String[] fb = f.getAsString().split("\\^");
                    if (src.has(fb[0]) && matches(t, src.get(fb[0]).getAsString())) {
                        termScore += fb.length > 1 ? Double.parseDouble(fb[1]) : 1;
                    }
                }
                if (termScore > 0) matched++;
                score += termScore;
            }
            if (terms.isEmpty() || matched == 0 || (and && matched < terms.size())) continue;
            JsonObject hit = new JsonObject();
            hit.addProperty("_index", "vod");
            hit.addProperty("_id", n.get("id").getAsString());
            hit.addProperty("_score", score);
            hit.add("_source", src);
            int i = 0;
            while (i < hits.size() && hits.get(i).get("_score").getAsDouble() >= score) i++;
            hits.add(i, hit);
        }
        JsonArray arr = new JsonArray();
        for (JsonObject h : hits) arr.add(h);
        JsonObject total = new JsonObject();
        total.addProperty("value", hits.size());
        JsonObject h = new JsonObject();
        h.add("total", total);
        h.add("hits", arr);
        JsonObject o = new JsonObject();
        // "took" is fixed at 1 here, while Elasticsearch reports the time the search took in
        // milliseconds.
        o.addProperty("took", 1);
        o.addProperty("timed_out", false);
        o.add("hits", h);
        return o;
    }
}
