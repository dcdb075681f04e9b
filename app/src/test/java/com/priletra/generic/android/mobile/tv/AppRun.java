package com.priletra.generic.android.mobile.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.Supplier;

/** Test helper: runs the app as its host would, on the stand-in servers, and waits for its results. */
public final class AppRun {
    private AppRun() {
    }

    /** Runs the main looper (and its clock) while background work goes on, until the value is there. */
    public static <T> T waitFor(Supplier<T> value, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches WelcomeActivity from the launcher, waits for its data and starts MainActivity with its intent. */
    public static ActivityController<MainActivity> start() {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity(), 20000);
        welcome.pause().stop();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitFor(() -> true, 200);
        return main;
    }
}
