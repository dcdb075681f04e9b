/*
 * Tests VOD playback under Robolectric against a stub server: the title is played from its DASH
 * manifest and resumed from the history position, and pausing saves the position. They also check
 * the dialogs shown to logged-out users and for restricted titles, and the settings dialog for
 * quality, language and autoplay with the values it stores. The rest cover the frame-preview strip
 * and swipe seeking in landscape full screen. Tests log in with VodJobs before AppRun.start and
 * open a title by tab, row and item with VodJobs.open. The teardown undoes the global state a test
 * may leave: the server, a default uncaught-exception handler and ExoPlayer's cached decoder list.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.gson.JsonParser;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Pix;
import com.priletra.generic.android.mobile.tv.pix.vod.PixFragment;
import com.priletra.generic.android.mobile.tv.profile.ProfileFragment;
import com.priletra.generic.android.mobile.tv.vod.content.VodPlayerFragment;
import com.priletra.ottplayer.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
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
        // The first test installs a handler that collects crashes; clearing it keeps later tests'
        // exceptions from going into that list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // MediaCodecUtil caches decoder lookups, so the fake H.264 decoder from VodJobs.avcDecoder
        // would otherwise still be seen by later tests.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * Pauses briefly so the dialog is shown, then reads its title; it fails with an exception if
     * no dialog has appeared.
     */
    private static String dialogText() {
        AppRun.waitFor(() -> true, 100);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void playPreparesTheStandInManifestResumesAndPauseSavesThePosition() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects exceptions from any thread, including player and background threads, so they
        // can be asserted empty instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Without a registered H.264 decoder the player could not pick the video track, and
        // VodJobs.play would not see the ready state.
        VodJobs.avcDecoder();
        VodJobs.demoLogin();
        ActivityController<MainActivity> run = AppRun.start();
        VodPlayerFragment content = VodJobs.open(run.get(), R.id.videoteka, 2, 0);
        assertEquals("The Long Road", content.getVodCategory().getName());
        VodJobs.play(content);
        // The manifest URL is built on the server's base URL and the title's media id.
        assertEquals(StubServer.baseUrl() + "media/70012/output.mpd", VodJobs.manifest(content));
        // 5400000 ms is 90 minutes; playback starts at or after the 1200000 ms history position.
        assertEquals(5400000, content.player.getDuration());
        assertTrue(content.player.getCurrentTime() >= 1200000);
        // Waits for 3 s of playback past the resume point, so pausing then has a later position to
        // save.
        AppRun.waitFor(() -> content.player.getCurrentTime() >= 1203000, 10000);
        // Clear video read through the player's Widevine session manager; the licence stand-in refuses all.
        assertEquals("video/avc", VodJobs.player(content).getVideoFormat().sampleMimeType);
        assertNull(VodJobs.player(content).getPlayerError());
        assertEquals(Collections.emptyList(), crashes);
        run.pause();
        // The saved position is in seconds: 1203000 ms becomes at least 1203 in the first history
        // entry's movie.current_time.
        AppRun.waitFor(() -> JsonParser.parseString(StubServer.userData("demo")).getAsJsonObject().getAsJsonArray("history")
                .get(0).getAsJsonObject().getAsJsonObject("movie").get("current_time").getAsLong() >= 1203, 5000);
        // Closing the playing page: the ticker (about 1 s a tick) ends without a crash.
        run.get().onBackPressed();
        // Sleeps longer than one tick of about 1 s, so any tick still running after the close
        // would have failed and been collected by now.
        Thread.sleep(1500);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void aLoggedOutUserIsAskedToLogIn() {
        // No login is stored, so the app starts logged out.
        MainActivity main = AppRun.start().get();
        VodPlayerFragment content = VodJobs.open(main, R.id.videoteka, 0, 0);
        content.getView().findViewById(R.id.startPlayer).performClick();
        assertEquals(main.getString(R.string.authMsg), dialogText());
        // -1 shows the click did not start playback.
        assertEquals(-1, content.player.getPlaybackState());
        // The dialog's login button leaves the content page: the profile page is shown and the
        // bottom sheet is closed.
        ShadowDialog.getLatestDialog().findViewById(R.id.login).performClick();
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof ProfileFragment, 2000);
        assertTrue(!main.isVodBottomSheetOpen());

        // The login dialog the profile page opens: history and favourites load with it (J26).
        AppRun.waitFor(() -> true, 300);
        // The latest dialog is now the login dialog the profile page opened.
        Dialog login = ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(R.id.userNameEditText)).setText("demo");
        ((TextView) login.findViewById(R.id.passwordEditText)).setText("demo123");
        login.findViewById(R.id.login).performClick();
        AppRun.waitFor(() -> !login.isShowing(), 10000);
        main.getBottomNavigationView().setSelectedItemId(R.id.videoteka);
        AppRun.waitFor(() -> true, 300);
        // After this login, row 0 of the tab is History, loaded together with the login.
        View history = VodJobs.item(main.findViewById(R.id.topRecyclerView), 0);
        assertEquals("History", ((TextView) history.findViewById(R.id.categoryName)).getText().toString());
    }

    @Test
    public void titlesWithoutTheRightOrOnlyOnTvSaySo() {
        VodJobs.demoLogin();
        MainActivity main = AppRun.start().get();
        // Row 2, item 2 is a title that may only be played on TV, so play shows onlyTvMsg instead.
        VodPlayerFragment content = VodJobs.open(main, R.id.videoteka, 2, 2);
        assertEquals("Stadium Nights", content.getVodCategory().getName());
        content.getView().findViewById(R.id.startPlayer).performClick();
        assertEquals(main.getString(R.string.onlyTvMsg), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        // Closes the content page before the next title is opened.
        main.onBackPressed();

        content = VodJobs.open(main, R.id.amediateka, 1, 1);
        assertEquals("Locked Vault", content.getVodCategory().getName());
        content.getView().findViewById(R.id.startPlayer).performClick();
        assertEquals(main.getString(R.string.amediatekaMsg), dialogText());
        // The refused title also leaves the player in state -1.
        assertEquals(-1, content.player.getPlaybackState());
    }

    /**
     * Each call opens a new settings dialog and returns it as the latest one.
     */
    private static Dialog openSettings(VodPlayerFragment content) {
        content.getView().findViewById(R.id.settings).performClick();
        AppRun.waitFor(() -> true, 100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsSwitchTheQualityAndKeepLanguageAndAutoplayForTheNextEpisode() {
        VodJobs.demoLogin();
        // Stored before the start, so the autoplay switch begins unchecked, as asserted below.
        Util.add(RuntimeEnvironment.getApplication(), "VOD_AUTOPLAY", false);
        MainActivity main = AppRun.start().get();
        VodPlayerFragment content = VodJobs.open(main, R.id.videoteka, 3, 0);
        assertEquals("City Lights", content.getVodCategory().getName());
        VodJobs.play(content);
        // The default quality plays media 71012; choosing SD reloads the player with 71011 and
        // stores "SD".
        assertEquals(StubServer.baseUrl() + "media/71012/output.mpd", VodJobs.manifest(content));

        openSettings(content).findViewById(R.id.sd).performClick();
        assertEquals(StubServer.baseUrl() + "media/71011/output.mpd", VodJobs.manifest(content));
        assertEquals("SD", Util.get(main, "VOD_QUALITY", null));
        Dialog settings = openSettings(content);
        // The Russian language option is hidden for this title.
        assertEquals(View.GONE, settings.findViewById(R.id.ru).getVisibility());
        // Choosing the Georgian option stores the language code "ka".
        settings.findViewById(R.id.ge).performClick();
        assertEquals("ka", Util.get(main, "VOD_LANGUAGE", null));
        Switch autoPlay = openSettings(content).findViewById(R.id.autoPlay);
        assertTrue(!autoPlay.isChecked());
        autoPlay.performClick();
        assertTrue(Util.get(main, "VOD_AUTOPLAY", false));

        // Seeks to 1499000 ms (24 min 59 s); with autoplay now on, the wait expects the next
        // episode's manifest, media 71021.
        content.tuneToTime(1499000);
        AppRun.waitFor(() -> VodJobs.manifest(content).endsWith("/71021/output.mpd"), 10000);
        // The new episode's player keeps "ka" as its first preferred audio language.
        assertEquals("ka", ((DefaultTrackSelector) VodJobs.player(content).getTrackSelector()).getParameters().preferredAudioLanguages.get(0));
        // The history sent to the server carries the series' id 5201 as cover_id.
        AppRun.waitFor(() -> StubServer.userData("demo").contains("\"cover_id\":\"5201\""), 5000);
    }

    /** "The Long Road" playing in full screen, the device turned to landscape. */
    private static VodPlayerFragment landscapeVod() {
        VodJobs.demoLogin();
        ActivityController<MainActivity> run = AppRun.start();
        MainActivity main = run.get();
        VodPlayerFragment content = VodJobs.open(main, R.id.videoteka, 2, 0);
        VodJobs.play(content);
        View page = content.getView();
        // Switches the playing page to full screen before the rotation.
        page.findViewById(R.id.screenMode).performClick();
        // The landscape configuration swaps the width and height in dp, as a turned device would
        // report.
        Configuration land = new Configuration(main.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = main.getResources().getConfiguration().screenHeightDp;
        land.screenHeightDp = main.getResources().getConfiguration().screenWidthDp;
        run.configurationChange(land);
        AppRun.waitFor(() -> true, 300);
        // The strip button must be visible in landscape full screen, or the strip tests could not
        // open it.
        assertEquals(View.VISIBLE, page.findViewById(R.id.showPix).getVisibility());
        return content;
    }

    @Test
    public void pixStripLoadsFramesFromThePixUrlsAndSeeksToTheTappedOne() {
        VodPlayerFragment content = landscapeVod();
        View page = content.getView();
        page.findViewById(R.id.showPix).performClick();
        RecyclerView strip = page.findViewById(R.id.pixRecyclerView);
        // 540 frames 10 s apart cover 5400 s, the 90-minute duration.
        assertEquals(540, strip.getAdapter().getItemCount());
        View frame = VodJobs.item(strip, 125);
        // Frame 125 is 125 × 10 s = 1250 s, shown as 00:20:50.
        assertEquals("00:20:50", ((TextView) frame.findViewById(R.id.pixTime)).getText().toString());
        AppRun.waitFor(() -> ((ImageView) frame.findViewById(R.id.picture)).getDrawable() != null, 5000);
        frame.performClick();
        // Tapping the frame seeks to its time, 1250000 ms, checked within a 10 s window.
        AppRun.waitFor(() -> content.player.getCurrentTime() >= 1250000 && content.player.getCurrentTime() < 1260000, 5000);
    }

    /** Whether each item of the strip shows no frame or its own one (own: it must show it). */
    private static boolean framesOwn(RecyclerView strip, boolean own) {
        // Items are matched to their Pix by adapter position and compared, by identity, with the
        // bitmap cached for that Pix.
        List<Pix> items = ((PixFragment.PixRecyclerViewAdapter) strip.getAdapter()).getData();
        for (int i = 0; i < strip.getChildCount(); i++) {
            View item = strip.getChildAt(i);
            Drawable shown = ((ImageView) item.findViewById(R.id.picture)).getDrawable();
            Bitmap frame = PixFragment.Companion.getBitmapCash().get(items.get(strip.getChildAdapterPosition(item)));
            // A missing drawable passes only when own is false; a drawable passes only if it is a
            // BitmapDrawable holding exactly this item's cached bitmap.
            if (shown == null ? own : !(shown instanceof BitmapDrawable) || ((BitmapDrawable) shown).getBitmap() != frame) return false;
        }
        return true;
    }

    @Test
    public void stripItemsReusedForOtherTimesShowOnlyTheirOwnFrames() {
        View page = landscapeVod().getView();
        page.findViewById(R.id.showPix).performClick();
        RecyclerView strip = page.findViewById(R.id.pixRecyclerView);
        View frame = VodJobs.item(strip, 125);
        AppRun.waitFor(() -> ((ImageView) frame.findViewById(R.id.picture)).getDrawable() != null, 5000);
        // further on the holders are reused: before the frames there land, they show none
        VodJobs.item(strip, 300);
        // Right after the rebind no item may show another time's frame.
        assertTrue(framesOwn(strip, false));
        // Then every laid-out item must show its own frame.
        AppRun.waitFor(() -> framesOwn(strip, true), 5000);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aSwipeOverTheVideoSeeksAlsoWhenAParentViewTakesItOver() {
        VodPlayerFragment content = landscapeVod();
        View page = content.getView();
        View video = page.findViewById(R.id.qExoPlayer);
        TextView label = page.findViewById(R.id.rewindInfoTime);
        // 50 dp above the foot of the display (its bottom band, 33 dp, opens the strip), 30 dp (the
        // start of a seek, past 25 dp) then 30 dp more to the left: 3 s back
        float dp = page.getResources().getDisplayMetrics().density;
        Point display = Util.getDisplayPoint(page.getContext());
        // Starts 20 dp right of the display's centre and 50 dp above its foot.
        float x = display.x / 2f + 20 * dp, y = display.y - 50 * dp;
        long before = content.player.getCurrentTime(), t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves of 10 dp each, 20 ms apart, make a 60 dp swipe to the left.
        for (int i = 1; i <= 6; i++) {
            video.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 10 * dp, y, 0));
            AppRun.waitFor(() -> true, 20);
        }
        assertEquals(View.VISIBLE, label.getVisibility());
        // While the seek is in progress the label shows and playback is held.
        assertTrue(!VodJobs.player(content).getPlayWhenReady());
        // ACTION_CANCEL is what a view receives when a parent takes over the gesture; the seek
        // must still be applied on it.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_CANCEL, x - 60 * dp, y, 0));
        AppRun.waitFor(() -> label.getVisibility() == View.GONE && VodJobs.player(content).getPlayWhenReady(), 3000);
        // After the cancel, playback resumes at an earlier position than before the swipe.
        assertTrue(content.player.getCurrentTime() < before);
        // the frames' streams were closed after their loads
        AppRun.waitFor(() -> TvJobs.openImageStreams().stream().noneMatch(u -> u.contains("/pix/")), 3000);
    }
}
