/*
 * Checks the playback statistics that the app queues and posts to the stub server once a minute.
 * Each test starts the app without a login, opens the TV tab, toggles R.id.playPause to add
 * records and advances the main looper clock with TvJobs.idle. It then reads what the server
 * received through StubServer.statistics(). The second test expires the session, so one minute's
 * batch is refused, and expects those records in a later batch.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.priletra.android.client.lib.ShadowPriletraNative;
import com.priletra.generic.android.mobile.tv.helper.Statistic;
import com.priletra.generic.android.mobile.tv.networking.SessionManager;
import com.priletra.generic.android.mobile.tv.networking.StatisticsServerParam;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.server.StubServer;

/** J19 playback statistics, sent each minute. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPriletraNative.class)
public class StatisticsJobTest {
    /**
     * Kept in a field so teardown can close the app even when an assertion failed. TvJobs.close
     * ignores null.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
    }

    @After
    public void stopServers() {
        TvJobs.close(app);
        StubServer.stop();
    }

    /**
     * Joins one field of each record with single spaces. Example: three records with playstate 6,
     * 5 and 2 give "6 5 2".
     */
    private static String states(List<JsonObject> records, String field) {
        StringBuilder sb = new StringBuilder();
        for (JsonObject r : records) sb.append(r.get(field).getAsString()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void playbackStatesReachTheServerEachMinute() {
        MainActivity main = (app = TvJobs.start(null)).get();
        TvJobs.openTv(main);
        TvJobs.idle(200);
        main.findViewById(R.id.playPause).performClick();
        TvJobs.idle(58000);
        // At 58.2 s after the tab opened (200 ms plus 58000 ms), nothing has been sent yet.
        assertTrue(StubServer.statistics().isEmpty());

        // first minute: waiting, live, pause of channel 101; the newest is flagged recent
        TvJobs.idle(2000);
        // Two seconds on, at 60.2 s, the first batch of exactly three records has arrived.
        List<JsonObject> first = AppRun.waitFor(() -> StubServer.statistics().size() == 3 ? StubServer.statistics() : null, 5000);
        assertEquals("6 5 2", states(first, "playstate"));
        assertEquals("1 2 3", states(first, "sequencenum"));
        assertEquals("101 101 101", states(first, "contentid"));
        assertEquals("0 0 1", states(first, "flgrecent"));
        // Every record carries the current session id as sid. The first is checked.
        assertEquals(Repository.getSessionId(), first.get(0).get("sid").getAsString());

        // next minute: the resumed playback, the newest flagged recent; resumed in a second's last
        // hundredth (placed there: the app reads the wall clock), so its start, sent one
        // hundredth on, falls in the next second
        main.findViewById(R.id.playPause).performClick();
        List<Statistic> queued = StatisticsServerParam.getStatistics();
        Statistic resumed = queued.get(queued.size() - 1);
        // Keeps the whole second and sets the milliseconds to 995. Example: 12345678 becomes
        // 12345000 + 995 = 12345995.
        resumed.setStartTime(resumed.getStartTime() / 1000 * 1000 + 995);
        TvJobs.idle(60000);
        List<JsonObject> all = AppRun.waitFor(() -> StubServer.statistics().size() > 3 ? StubServer.statistics() : null, 5000);
        List<JsonObject> second = all.subList(3, all.size());
        assertEquals("1", second.get(second.size() - 1).get("playstate").getAsString());
        assertEquals("1", second.get(second.size() - 1).get("flgrecent").getAsString());
        // Every start time in the second batch, the shifted one included, is sent with the same
        // 16-character length.
        for (JsonObject r : second) assertEquals(16, r.get("starttime").getAsString().length());
    }

    @Test
    public void aBatchTheServerRefusesGoesWithTheNextMinutesBatch() {
        MainActivity main = (app = TvJobs.start(null)).get();
        TvJobs.openTv(main);
        TvJobs.idle(200);
        main.findViewById(R.id.playPause).performClick();
        TvJobs.idle(60000);
        AppRun.waitFor(() -> StubServer.statistics().size() == 3, 5000);

        // the next minute's batch finds the session gone and is refused
        SessionManager.stopSessionKeepAlive();
        StubServer.expireAllSessions();
        main.findViewById(R.id.playPause).performClick();
        TvJobs.idle(60000);
        // One more real second passes so a late post would show up before the count is checked.
        Jobs11.pause(1000);
        assertEquals(3, StubServer.statistics().size());

        // on a new session the minute after sends the refused records, each once
        SessionManager.openAndLogin();
        TvJobs.idle(60000);
        List<JsonObject> all = AppRun.waitFor(() -> StubServer.statistics().size() > 3 ? StubServer.statistics() : null, 5000);
        StringBuilder refused = new StringBuilder("3");
        // The expected text runs from 3 up to Statistic.globalSequenceNumber. Example: with 6 it
        // reads "3 4 5 6", so the pause record sent in the first batch appears again ahead of the
        // refused ones.
        for (int n = 4; n <= Statistic.globalSequenceNumber; n++) refused.append(' ').append(n);
        assertEquals(refused.toString(), states(all.subList(3, all.size()), "sequencenum"));
    }
}
