package com.priletra.generic.android.mobile.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.priletra.android.tools.Util;
import com.priletra.generic.android.mobile.tv.profile.ProfileFragment;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.ottplayer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import stubs.server.StubServer;

/** Helpers for the tests of jobs J1-J12: app state between tests, network, profile tab, stand-in look-ups. */
final class Jobs11 {
    static final String DEMO_CREDENTIALS = "demo:" + Util.getMD5Encode("demo123");

    private Jobs11() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    static ActivityController<WelcomeActivity> launch() {
        return Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Selects the profile ("others") tab and returns its fragment once its views are there. */
    static ProfileFragment profileTab(MainActivity main) {
        main.getBottomNavigationView().setSelectedItemId(R.id.others);
        return AppRun.waitFor(() -> main.getCurrentFragment() instanceof ProfileFragment
                && main.getCurrentFragment().getView() != null ? (ProfileFragment) main.getCurrentFragment() : null, 5000);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work run for ms of real time, then runs what it left on the main looper. */
    static void pause(long ms) {
        Util.suspendThread(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a TextView under root shows the text. */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static ProfileFragment profileOf(MainActivity main) {
        return (ProfileFragment) main.getFragmentList().get(main.getFragmentList().size() - 1);
    }

    /** Opens the login dialog as J15/J23 do (openLoginDialogOnStart, then the profile tab). */
    static Dialog loginDialog(MainActivity main) {
        profileOf(main).openLoginDialogOnStart();
        profileTab(main);
        return dialog();
    }

    /** Types user name and password into the login dialog and taps login. */
    static void typeAndLogin(Dialog login, String user, String password) {
        ((TextView) login.findViewById(R.id.userNameEditText)).setText(user);
        ((TextView) login.findViewById(R.id.passwordEditText)).setText(password);
        click(login.getWindow().getDecorView(), R.id.login);
    }

    static String userNameShown(ProfileFragment profile) {
        return ((TextView) profile.getView().findViewById(R.id.userName)).getText().toString();
    }

    static ShadowWebView web(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webView));
    }

    /**
     * J7 through the profile tab: taps the profile icon, signs nino_7f3a in on the stand-in SilkID page
     * the app opened (as the page's form would) and hands the page's two messages to the app's bridge.
     */
    static ProfileFragment silkIdLogin(MainActivity main) {
        ProfileFragment profile = profileTab(main);
        String sid = Repository.getSessionId();
        click(profile.getView(), R.id.profileIcon);
        if (!(StubServer.baseUrl() + "silkid/en/?session_id=" + sid).equals(web(main).getLastLoadedUrl())) {
            throw new AssertionError("SilkID page not opened: " + web(main).getLastLoadedUrl());
        }
        JSBridge bridge = (JSBridge) web(main).getJavascriptInterface("Android");
        String page = http(StubServer.baseUrl() + "silkid/en/login?session_id=" + sid, "username=nino_7f3a&password=silk123");
        bridge.receiveMessage(pre(page, "done1"));
        bridge.receiveMessage(pre(page, "done"));
        AppRun.waitFor(() -> "nino".equals(userNameShown(profile)), 20000);
        return profile;
    }

    /** Text of the page's <pre id="id"> element, unescaped. */
    static String pre(String page, String id) {
        String start = "<pre id=\"" + id + "\">";
        int from = page.indexOf(start) + start.length();
        return page.substring(from, page.indexOf("</pre>", from)).replace("&quot;", "\"")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** GET (body null) or form POST to the stand-in; the response text, "HTTP <code>" when not 200. */
    static String http(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode();
            try (InputStream in = c.getInputStream()) {
                return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the stand-in middleware directly, e.g. to ask whom a session belongs to. */
    static String mw(String method, String sid) {
        return http(StubServer.baseUrl() + "mw/?m=" + method + "&sid=" + sid, null);
    }
}
