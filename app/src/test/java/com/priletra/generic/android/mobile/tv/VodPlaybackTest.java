package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priletra.android.tools.Util;
import com.priletra.generic.android.mobile.tv.profile.ProfileFragment;
import com.priletra.generic.android.mobile.tv.vod.content.VodPlayerFragment;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** J23 VOD playback, J24 player settings, J25 pix preview. */
@RunWith(RobolectricTestRunner.class)
public class VodPlaybackTest {
    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
    }

    @After
    public void stopServers() {
        StubServer.stop();
    }

    private static String dialogText() {
        AppRun.waitFor(() -> true, 100);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void playPreparesTheStandInManifestResumesAndPauseSavesThePosition() {
        VodJobs.demoLogin();
        ActivityController<MainActivity> run = AppRun.start();
        VodPlayerFragment content = VodJobs.open(run.get(), R.id.videoteka, 2, 0);
        assertEquals("The Long Road", content.getVodCategory().getName());
        VodJobs.play(content);
        assertEquals(StubServer.baseUrl() + "media/70012/output.mpd", VodJobs.manifest(content));
        assertEquals(5400000, content.player.getDuration());
        assertTrue(content.player.getCurrentTime() >= 1200000);
        AppRun.waitFor(() -> content.player.getCurrentTime() >= 1203000, 10000);
        run.pause();
        AppRun.waitFor(() -> JsonParser.parseString(StubServer.userData("demo")).getAsJsonObject().getAsJsonArray("history")
                .get(0).getAsJsonObject().getAsJsonObject("movie").get("current_time").getAsLong() >= 1203, 5000);
    }

    @Test
    public void aLoggedOutUserIsAskedToLogIn() {
        MainActivity main = AppRun.start().get();
        VodPlayerFragment content = VodJobs.open(main, R.id.videoteka, 0, 0);
        content.getView().findViewById(R.id.startPlayer).performClick();
        assertEquals(main.getString(R.string.authMsg), dialogText());
        assertEquals(-1, content.player.getPlaybackState());
        ShadowDialog.getLatestDialog().findViewById(R.id.login).performClick();
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof ProfileFragment, 2000);
        assertTrue(!main.isVodBottomSheetOpen());
    }

    @Test
    public void titlesWithoutTheRightOrOnlyOnTvSaySo() {
        VodJobs.demoLogin();
        MainActivity main = AppRun.start().get();
        VodPlayerFragment content = VodJobs.open(main, R.id.videoteka, 2, 2);
        assertEquals("Stadium Nights", content.getVodCategory().getName());
        content.getView().findViewById(R.id.startPlayer).performClick();
        assertEquals(main.getString(R.string.onlyTvMsg), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        main.onBackPressed();

        content = VodJobs.open(main, R.id.amediateka, 1, 1);
        assertEquals("Locked Vault", content.getVodCategory().getName());
        content.getView().findViewById(R.id.startPlayer).performClick();
        assertEquals(main.getString(R.string.amediatekaMsg), dialogText());
        assertEquals(-1, content.player.getPlaybackState());
    }
}
