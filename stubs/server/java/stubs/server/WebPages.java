/*
 * Stand-in for the web pages the app opens (server-api.md J): the SilkID login page
 * (<SILKIDProxyUrl><ka|en>/?session_id=<sid>) and the account pages (<profileUrl><ka|en>/<page>).
 * Plain HTML without scripts. A SilkID login on the page authorises the middleware session and
 * shows the two bridge messages ({"type":"done1",..} and {"type":"done",..}) in <pre id="done1">
 * and <pre id="done">, for a test to hand to JSBridge.receiveMessage.
 * Account pages: "...2" pages take the SilkID token (?token=), classic pages a POST u/p/s (user
 * name, hash, salt as guk serves them); registration, recover, terms and privacy are open.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class WebPages {

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    void handle(StubServer.Req r) throws IOException {
        String[] p = r.path.split("/");
        String lang = p.length > 2 ? p[2] : "en";
        if (p[1].equals("silkid")) {
            silkId(r, lang, p.length > 3 ? p[3] : "");
        } else {
            profile(r, lang, p.length > 3 ? p[3] : "");
        }
    }

    private void silkId(StubServer.Req r, String lang, String action) throws IOException {
        String sid = r.get("session_id");
        Middleware.Session s = StubServer.middleware.session(sid);
        if (s == null) {
            StubServer.html(r.ex, 401, "SilkID", "<p>The session has expired. Close this page and try again.</p>");
            return;
        }
        if (action.equals("login") && r.method.equals("POST")) {
            JsonObject u = StubServer.user(r.get("username"));
            String pwd = r.get("password") == null ? "" : StubServer.md5(r.get("password"));
            if (u != null && u.has("silkIdKey") && u.get("passwordMd5").getAsString().equalsIgnoreCase(pwd)) {
                s.user = u.get("username").getAsString();
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                tokens.put(token, s.user);
                JsonObject keyData = new JsonObject();
                keyData.addProperty("key", u.get("silkIdKey").getAsString());
                keyData.addProperty("token", token);
                JsonObject done1 = new JsonObject();
                done1.addProperty("type", "done1");
                done1.add("data", keyData);
                JsonObject done = new JsonObject();
                done.addProperty("type", "done");
                done.addProperty("data", token);
                StubServer.html(r.ex, 200, "SilkID", "<p>Signed in as " + StubServer.esc(u.get("name").getAsString()) + ".</p>"
                        + "<pre id=\"done1\">" + StubServer.esc(StubServer.GSON.toJson(done1)) + "</pre>"
                        + "<pre id=\"done\">" + StubServer.esc(StubServer.GSON.toJson(done)) + "</pre>");
                return;
            }
            loginForm(r, lang, sid, 401, "<p id=\"error\">Wrong user name or password.</p>");
            return;
        }
        loginForm(r, lang, sid, 200, "");
    }

    private static void loginForm(StubServer.Req r, String lang, String sid, int status, String error) throws IOException {
        StubServer.html(r.ex, status, "SilkID", error + "<form method=\"post\" action=\"/silkid/" + StubServer.esc(lang) + "/login?session_id="
                + StubServer.esc(sid) + "\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form>");
    }

    private void profile(StubServer.Req r, String lang, String page) throws IOException {
        if (page.equals("registration") || page.equals("recover") || page.equals("terms") || page.equals("privacy")) {
            StubServer.html(r.ex, 200, page, "<p>" + page + " (" + StubServer.esc(lang) + ")</p>");
            return;
        }
        String userName = null;
        if (page.endsWith("2")) {
            userName = r.get("token") == null ? null : tokens.get(r.get("token"));
            page = page.substring(0, page.length() - 1);
        } else if (r.method.equals("POST")) {
            JsonObject u = StubServer.user(r.get("u"));
            if (u != null && StubServer.hash(u).equals(r.get("p")) && u.get("salt").getAsString().equals(r.get("s"))) {
                userName = r.get("u");
            }
        }
        JsonObject u = userName == null ? null : StubServer.user(userName);
        if (!page.equals("packages") && !page.equals("change-password") && !page.equals("profile")) {
            StubServer.html(r.ex, 404, "Not found", "<p>No such page.</p>");
        } else if (u == null) {
            StubServer.html(r.ex, 401, "Not signed in", "<p>Sign in to see this page.</p>");
        } else if (page.equals("packages")) {
            StringBuilder list = new StringBuilder("<ul id=\"packages\">");
            for (JsonElement pack : u.getAsJsonArray("packages")) list.append("<li>").append(StubServer.esc(pack.getAsString())).append("</li>");
            StubServer.html(r.ex, 200, "My packages", list.append("</ul>").toString());
        } else if (page.equals("profile")) {
            StubServer.html(r.ex, 200, "Profile", "<p id=\"name\">" + StubServer.esc(u.get("name").getAsString()) + "</p><p id=\"username\">"
                    + StubServer.esc(userName) + "</p>");
        } else {
            StubServer.html(r.ex, 200, "Change password", "<p>Password of " + StubServer.esc(userName) + " is changed on the operator's site.</p>");
        }
    }
}
