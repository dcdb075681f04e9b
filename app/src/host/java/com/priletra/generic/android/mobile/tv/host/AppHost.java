/*
 * Runs the app under Robolectric with native graphics at a 360x780 dp screen: it starts the stub
 * server and proxy, builds the manifest's launcher activity, and waits for the intent it starts
 * next. It then builds that activity, requires MainActivity, and clicks each bottom-navigation
 * item after the first, capturing every screen. idle and waitFor step the main looper in 20 ms
 * slices while real time passes, so the app's background threads can progress. The stubs are
 * stopped in finally, even when a step throws.
 */
package com.priletra.generic.android.mobile.tv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priletra.android.client.lib.ShadowPriletraNative;
import com.priletra.generic.android.mobile.tv.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.server.StubServer;
import stubs.silkcast.SilkCastStubs;

/**
 * The app's host (not a test): starts the stand-in servers, launches the launcher activity as a phone
 * would, follows it into MainActivity and its bottom-navigation tabs, and writes a PNG and a text dump
 * of each screen to target/screens (-Dscreens.dir). Fails if the app does not reach MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp", shadows = ShadowPriletraNative.class)
public class AppHost {
    /**
     * Resolved against the working directory when the property is unset.
     */
    private final File dir = new File(System.getProperty("screens.dir", "target/screens"));

    @Test
    public void run() throws Exception {
        StubServer.start();
        SilkCastStubs.startProxy();
        try {
            // The mkdirs result is ignored; if the directory cannot be made, the first
            // FileOutputStream in screen throws.
            dir.mkdirs();
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) throw new AssertionError("no launcher activity in the manifest");
            // The launcher class is loaded by name from the launch intent, and setup takes it
            // through create, start and resume.
            ActivityController<? extends Activity> welcome = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
            idle(300);
            screen(welcome.get(), "1-welcome");
            // getNextStartedActivity returns null until the welcome activity calls startActivity,
            // so this polls for up to 30 s.
            Intent next = waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity(), 30000);
            welcome.pause().stop();
            ActivityController<? extends Activity> main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            // The next activity is built from the exact intent the welcome screen sent, so its
            // extras reach it.
            if (!(main.get() instanceof MainActivity)) throw new AssertionError("reached " + main.get() + ", not MainActivity");
            idle(3000);
            screen(main.get(), "2-home");
            Menu menu = ((MainActivity) main.get()).getBottomNavigationView().getMenu();
            // Item 0 is the tab already captured as 2-home, so the loop starts at 1 and numbers
            // from 3, e.g. i=1 gives "3-" plus that item's resource entry name.
            for (int i = 1; i < menu.size(); i++) {
                int id = menu.getItem(i).getItemId();
                // Clicks the view whose id equals the menu item's id, as a user tap would.
                main.get().findViewById(id).performClick();
                idle(2000);
                screen(main.get(), (i + 2) + "-" + main.get().getResources().getResourceEntryName(id));
            }
            main.pause().stop().destroy();
            System.out.println("Screens written to " + dir.getAbsolutePath());
        } finally {
            SilkCastStubs.stopProxy();
            StubServer.stop();
        }
    }

    /** Writes NAME.png (the decor view drawn into a bitmap) and NAME.txt (the visible text views). */
    private void screen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws when the decor view has zero width or height, i.e. when it was never
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), StandardCharsets.UTF_8.name())) {
            out.println(activity.getClass().getName());
            dump(root, out);
        }
    }

    private static void dump(View view, PrintWriter out) {
        // Returning here skips the whole subtree of a hidden or off-screen view.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Ids whose top byte is 0, such as generated view ids, have no resource entry name, so
            // they print as "-".
            String id = view.getId() != View.NO_ID && view.getId() >>> 24 != 0
                    ? view.getResources().getResourceEntryName(view.getId()) : "-";
            out.println(view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Runs the main looper (and its clock) for ms of real time while background work goes on. */
    private static void idle(long ms) {
        // The supplier never yields a value, so this always runs the full time and returns null.
        waitFor(() -> null, ms, false);
    }

    private static <T> T waitFor(java.util.function.Supplier<T> value, long ms) {
        return waitFor(value, ms, true);
    }

    private static <T> T waitFor(java.util.function.Supplier<T> value, long ms, boolean required) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Each pass advances the looper clock by 20 ms but sleeps only 10 ms of real time, so
            // the looper clock can run ahead of the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            if (v != null) return v;
            // The deadline is checked after the supplier, so a value that appears on the last pass
            // is still returned.
            if (System.currentTimeMillis() > end) {
                if (required) throw new AssertionError("the app did not start its next activity within " + ms + " ms");
                return null;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the run, instead of returning a null value.
                throw new AssertionError(e);
            }
        }
    }
}
