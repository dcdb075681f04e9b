package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.priletra.android.tools.Util;
import com.priletra.generic.android.mobile.tv.networking.SessionManager;
import com.priletra.generic.android.mobile.tv.repository.Repository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import stubs.server.StubServer;

/** J5 session keep-alive and silent re-login. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
        AppRun.newProcess();
    }

    @After
    public void stopServers() {
        AppRun.newProcess();
        StubServer.stop();
    }

    /** Moves the app clock on in 1 s steps until the session id is no longer sid; returns the clock then. */
    private static long newSessionAfter(String sid) {
        for (int s = 0; s <= 30 && sid.equals(Repository.getSessionId()); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertNotEquals(sid, Repository.getSessionId());
        assertTrue(Jobs11.mw("gud", Repository.getSessionId()).contains("Demo User"));
        return SystemClock.uptimeMillis();
    }

    @Test
    public void keepAliveEvery30SecondsReopensAnExpiredSessionAndLogsInAgain() {
        Util.add(Jobs11.context(), "CREDENTIALS_KEY", Jobs11.DEMO_CREDENTIALS);
        AppRun.start();
        String first = Repository.getSessionId();
        assertTrue(Jobs11.mw("gud", first).contains("Demo User"));
        // The keep-alive's request then runs within its tick, so the tick's time can be read off the clock.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        StubServer.expireAllSessions();
        long reopened = newSessionAfter(first);
        StubServer.expireSession(Repository.getSessionId());
        assertEquals(30000, newSessionAfter(Repository.getSessionId()) - reopened);
        assertTrue(Repository.isLoggedIn());
    }

    @Test
    public void keepAliveGivesUpWhileTheServerOpensNoSession() {
        AppRun.start();
        AppRun.setStatic(SessionManager.class, "MAX_RETRY", 1); // one retry for each, to keep the run short
        try {
            StubServer.expireAllSessions();
            StubServer.refuseSessions(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the next keep-alive tick
            // two keep-alive attempts, each opening a session twice, after the start's one
            AppRun.waitFor(() -> StubServer.sessionOpens() >= 5, 20000);
            Util.suspendThread(4000);
            assertEquals(5, StubServer.sessionOpens());
        } finally {
            AppRun.setStatic(SessionManager.class, "MAX_RETRY", 5);
        }
    }
}
