package com.priletra.generic.android.mobile.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.priletra.android.client.lib.PriletraPlayer;
import com.priletra.generic.android.mobile.tv.helper.Statistic;
import com.priletra.generic.android.mobile.tv.networking.AuthorisationManager;
import com.priletra.generic.android.mobile.tv.networking.SessionManager;
import com.priletra.generic.android.mobile.tv.networking.StatisticsServerParam;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Supplier;

/** Test helper: runs the app as its host would, on the stand-in servers, and waits for its results. */
public final class AppRun {
    /** The app the last start left running. */
    private static ActivityController<MainActivity> last;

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
        newProcess();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity(), 20000);
        welcome.pause().stop();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        last = main;
        waitFor(() -> true, 200);
        return main;
    }

    /**
     * The app's statics as a new process has them: tests share one JVM, and an app an earlier start
     * left behind keeps its account, session keep-alive, player (bound to its TV tab) and
     * statistics loop. Also answers image downloads as Android does (see TvJobs.androidUrlContent).
     */
    static void newProcess() {
        if (last != null && !last.get().isDestroyed()) {
            try {
                last.pause().stop().destroy();
            } catch (RuntimeException alreadyClosing) {
                // a test closed it part way
            }
        }
        last = null;
        TvJobs.androidUrlContent();
        SessionManager.stopSessionKeepAlive();
        Repository.clear(true, null);
        Repository.setAccount(null);
        Repository.setSaveUserKey(null);
        Repository.setSilkIdToken(null);
        Repository.setSilkIdType(null);
        PriletraPlayer player = TVFragment.getOldPriletraPlayer();
        if (player != null) {
            player.deinitialize();
            setStatic(TVFragment.class, "oldPriletraPlayer", null);
        }
        StatisticsServerParam.clear(null);
        StatisticsServerParam.setStatistics(new ArrayList<>());
        setStatic(StatisticsServerParam.class, "lastStatistic", null);
        Statistic.globalSequenceNumber = 0;
        setStatic(AuthorisationManager.class, "temporaryCredentials", null);
    }

    /** The text a TextView inside v shows. */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
