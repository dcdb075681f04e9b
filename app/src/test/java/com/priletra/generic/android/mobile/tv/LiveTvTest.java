package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.priletra.android.client.lib.ShadowPriletraNative;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** J14 live TV: channel list, tuning, info bar, server failures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPriletraNative.class)
public class LiveTvTest {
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

    @Test
    public void channelTapTunesItsStreamOnItsServersAndShowsItInTheInfoBar() {
        MainActivity main = (app = TvJobs.start(null)).get();
        TVFragment tv = TvJobs.openTv(main);
        assertEquals(5001, ShadowPriletraNative.tunedStream());
        assertEquals("127.0.0.1:6000:4", ShadowPriletraNative.tunedAqua());
        assertEquals(0, ShadowPriletraNative.tunedTime());

        TvJobs.tapChannel(main, 1);
        AppRun.waitFor(() -> ShadowPriletraNative.tunedStream() == 5002 && tv.isPriletraPlayerPlaying(), 5000);
        assertEquals("127.0.0.1:6004:4", ShadowPriletraNative.tunedAqua());
        assertEquals("News 24", ((TextView) main.findViewById(R.id.channelName)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.liveIndicator).getVisibility());
        assertEquals(View.VISIBLE, TvJobs.item(main.findViewById(R.id.channelRecyclerView), 1)
                .findViewById(R.id.channelBack).getVisibility());
        assertEquals(View.GONE, TvJobs.item(main.findViewById(R.id.channelRecyclerView), 0)
                .findViewById(R.id.channelBack).getVisibility());
    }

    @Test
    public void aChannelWithoutStreamIdIsLeftOutOnceItsReloadsAreUsedUp() {
        StubServer.setStreamId(102, "");
        AppRun.newProcess();
        ActivityController<WelcomeActivity> welcome = Jobs11.launch();
        AppRun.waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity(), 40000);
        assertEquals(3, Repository.getChannels().size());
        assertEquals(103, Repository.getChannels().get(1).getId());
    }

    @Test
    public void serverFailuresOnLiveShowChannelOffAndNetworkDialogs() {
        MainActivity main = (app = TvJobs.start(null)).get();
        TVFragment tv = TvJobs.openTv(main);

        ShadowPriletraNative.report(ShadowPriletraNative.NODATA);
        Dialog off = TvJobs.nextDialog(null);
        assertEquals(main.getString(R.string.channelIsOff), ((TextView) off.findViewById(R.id.title)).getText().toString());

        ShadowPriletraNative.report(ShadowPriletraNative.TIMEOUT);
        Dialog network = TvJobs.nextDialog(off);
        assertFalse(off.isShowing());
        assertEquals(main.getString(R.string.networkError), ((TextView) network.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, network.findViewById(R.id.close).getVisibility());
        // re-checked every 2.3 s: gone once the player plays with a position
        assertTrue(tv.isPriletraPlayerPlaying());
        TvJobs.idle(2400);
        assertFalse(network.isShowing());
    }
}
