/*
 * Checks live TV in MainActivity against StubServer with the native player shadowed. The tests
 * cover which stream and server string a channel tap tunes, and how the list and info bar mark the
 * current channel. They also cover dropping a channel with an empty stream id at start-up, the
 * dialogs raised by player errors and when the network one clears, landscape behaviour across
 * rotations, and release of the orientation sensor. ShadowPriletraNative records what was tuned
 * and lets tests report player events. Each test's activity is closed before StubServer stops.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.LocaleList;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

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
        // Opening the TV tab tunes the first channel live: stream 5001 with tuned time 0.
        assertEquals(5001, ShadowPriletraNative.tunedStream());
        assertEquals("127.0.0.1:6000:4", ShadowPriletraNative.tunedAqua());
        assertEquals(0, ShadowPriletraNative.tunedTime());

        TvJobs.tapChannel(main, 1);
        AppRun.waitFor(() -> ShadowPriletraNative.tunedStream() == 5002 && tv.isPriletraPlayerPlaying(), 5000);
        // Each channel tunes its own server string, compared as the shadow recorded it.
        assertEquals("127.0.0.1:6004:4", ShadowPriletraNative.tunedAqua());
        assertEquals("News 24", ((TextView) main.findViewById(R.id.channelName)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.liveIndicator).getVisibility());
        // Only the tuned row shows channelBack; row 0 loses it once row 1 is tuned.
        assertEquals(View.VISIBLE, TvJobs.item(main.findViewById(R.id.channelRecyclerView), 1)
                .findViewById(R.id.channelBack).getVisibility());
        assertEquals(View.GONE, TvJobs.item(main.findViewById(R.id.channelRecyclerView), 0)
                .findViewById(R.id.channelBack).getVisibility());
    }

    @Test
    public void aChannelWithoutStreamIdIsLeftOutOnceItsReloadsAreUsedUp() {
        // Gives channel 102 an empty stream id before a fresh start.
        StubServer.setStreamId(102, "");
        // A new app process launched from WelcomeActivity, so the channel list is loaded again
        // with the changed data.
        AppRun.newProcess();
        ActivityController<WelcomeActivity> welcome = Jobs11.launch();
        // Up to 40 s for the welcome screen to start its next activity, long enough for the
        // reloads to be used up.
        AppRun.waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity(), 40000);
        // Three channels remain and 103 sits right after the first, so only 102 was left out.
        assertEquals(3, Repository.getChannels().size());
        assertEquals(103, Repository.getChannels().get(1).getId());
    }

    @Test
    public void serverFailuresOnLiveShowChannelOffAndNetworkDialogs() {
        MainActivity main = (app = TvJobs.start(null)).get();
        TVFragment tv = TvJobs.openTv(main);

        ShadowPriletraNative.report(ShadowPriletraNative.NODATA);
        Dialog off = TvJobs.nextDialog(null);
        // A NODATA report shows the channel-off dialog.
        assertEquals(main.getString(R.string.channelIsOff), ((TextView) off.findViewById(R.id.title)).getText().toString());

        ShadowPriletraNative.report(ShadowPriletraNative.TIMEOUT);
        Dialog network = TvJobs.nextDialog(off);
        // A TIMEOUT report replaces the off dialog with the network one.
        assertFalse(off.isShowing());
        assertEquals(main.getString(R.string.networkError), ((TextView) network.findViewById(R.id.title)).getText().toString());
        // The network dialog has no close button; only the re-check can dismiss it.
        assertEquals(View.GONE, network.findViewById(R.id.close).getVisibility());
        // re-checked every 2.3 s: gone once the player plays with a position
        assertTrue(tv.isPriletraPlayerPlaying());
        // 2.4 s covers one 2.3 s check, and the player already plays, so the dialog goes.
        TvJobs.idle(2400);
        assertFalse(network.isShowing());
    }

    /** The device turns (qualifiers "+land" or "+port"): same activity, the app keeps its own locale. */
    private void turn(String orientation) {
        // The app's locale is captured before the qualifiers change.
        LocaleList appLocale = app.get().getResources().getConfiguration().getLocales();
        RuntimeEnvironment.setQualifiers(orientation);
        // A configuration copied from the application's resources takes the new orientation, then
        // gets the app's locales back before delivery.
        Configuration turned = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        turned.setLocales(appLocale);
        app.configurationChange(turned);
    }

    @Test
    public void landscapeTvTunesTappedChannelsAndTurnsBackWhileItsSheetCloses() {
        // the TV tab opens with the device already in landscape: a tap on a channel after the
        // controls hid tunes it
        RuntimeEnvironment.setQualifiers("+land");
        // The TV tab is opened with the device already in landscape.
        MainActivity main = (app = TvJobs.start(null)).get();
        TVFragment tv = TvJobs.openTv(main);
        // Pausing and then idling 3.5 s hides the controls.
        main.findViewById(R.id.playPause).performClick();
        TvJobs.idle(3500);
        assertEquals(View.GONE, main.findViewById(R.id.controls).getVisibility());
        TvJobs.tapChannel(main, 1);
        AppRun.waitFor(() -> ShadowPriletraNative.tunedStream() == 5002 && tv.isPriletraPlayerPlaying(), 5000);
        // The tap that tuned the channel also brought the controls back.
        assertEquals(View.VISIBLE, main.findViewById(R.id.controls).getVisibility());

        // turned to portrait and back: the sheet and a channel's EPG show, the video tap closes
        // them and the device turns to portrait at once
        turn("+port");
        // Half a second after each turn lets the layout settle.
        TvJobs.idle(500);
        turn("+land");
        TvJobs.idle(500);
        View video = main.findViewById(R.id.surfaceView);
        video.performClick();
        TvJobs.idle(400);
        View arrow = TvJobs.item(main.findViewById(R.id.channelRecyclerView), 0).findViewById(R.id.arrowDown);
        arrow.performClick();
        TvJobs.idle(400);
        // Two arrow taps, 400 ms apart, end with the channel's EPG showing.
        arrow.performClick();
        TvJobs.idle(400);
        assertEquals(View.VISIBLE, main.findViewById(R.id.channelEpgL).getVisibility());
        // from here animation frames come every 16 ms, as on a device, not all at once
        ShadowChoreographer.setPaused(true);
        // The video tap and the turn to portrait happen together, before any frame runs.
        video.performClick();
        turn("+port");
        // Thirty steps of 16 ms, about 480 ms of frames, let the closing run out.
        for (int i = 0; i < 30; i++) TvJobs.idle(16);
        // In portrait the bottom navigation is back and the landscape EPG is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.channelEpgL).getVisibility());
    }

    @Test
    public void leavingTheTvTabReleasesTheOrientationSensor() {
        MainActivity main = (app = TvJobs.start(null)).get();
        ShadowSensorManager sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
        // Adds an accelerometer so the TV tab has a sensor to register a listener on.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        TvJobs.openTv(main);
        // Exactly one listener while the TV tab is shown.
        assertEquals(1, sensors.getListeners().size());
        main.findViewById(R.id.home).performClick();
        AppRun.waitFor(() -> !(main.getCurrentFragment() instanceof TVFragment), 2000);
        // No listeners remain once home replaces the TV fragment.
        assertTrue(sensors.getListeners().isEmpty());
    }
}
