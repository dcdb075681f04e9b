/*
 * Robolectric tests of the live picture rewind in landscape. Each test first turns the TV tab to
 * landscape through landscapeTv. It then drives the picture strip or touch swipes over the video.
 * Finally it checks which frames the stub server served and which time the native shadow was tuned
 * to. pix builds the UTC server path expected for a frame, and clock formats the same engine
 * second in the default zone, so paths and on-screen labels are compared through one number. Each
 * test gets its own server start and stop, and teardown also closes the activity kept in app.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.LocaleList;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.client.lib.ShadowPriletraNative;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import stubs.server.StubServer;

/** J18 live picture rewind: picture strip and swipe, in landscape. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPriletraNative.class)
public class PixRewindTest {
    /**
     * Set by landscapeTv so that stopServers can close the activity the test started, even after a
     * failed assertion.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
    }

    @After
    public void stopServers() {
        // The activity is closed before the server it loads from is stopped.
        TvJobs.close(app);
        StubServer.stop();
    }

    /** Path of the live pix frame of channel 101 at the engine time (s), with its suffix. */
    private static String pix(long seconds, String suffix) {
        // The frame time becomes nested date and time directories down to the second; for example,
        // 90061 s gives 1970/01/02/01/01/01 (one day plus 1 h 1 min 1 s).
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");
        // UTC keeps the path independent of the machine's zone, while clock below uses the default
        // zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Seconds are scaled to milliseconds for Date. The suffix picks the file: the strip test
        // expects "s.jpg" to be served for the strip and ".jpg" to follow after the tap.
        return "/pix/live/101/" + f.format(new Date(seconds * 1000)) + suffix;
    }

    private static String clock(long seconds, String pattern) {
        // The pattern is applied in the default zone, so results compare directly with the labels
        // on screen; "HH : mm : ss" matches the rewind label's spacing, and "HH:mm:ss" matches the
        // strip's.
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    private static boolean hasPicture(View view) {
        // The view must be an ImageView. A picture counts only when the view is visible and holds
        // a BitmapDrawable with a non-null bitmap, so a drawable of another kind is not taken for
        // a loaded frame.
        ImageView image = (ImageView) view;
        return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    /** The TV tab playing its first channel, the device turned to landscape. */
    private MainActivity landscapeTv() {
        // Assigning app inside the expression lets teardown close this activity whatever happens
        // below.
        MainActivity main = (app = TvJobs.start(null)).get();
        TvJobs.openTv(main);
        // the device turns: same activity (it handles the change), the app keeps its own locale
        LocaleList appLocale = main.getResources().getConfiguration().getLocales();
        // The +land qualifier turns the resources. The new Configuration is copied from the
        // application's resources, which now carry the turn.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration turned = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // The locale read before the turn is put back, so that the configuration handed over
        // differs by the orientation and not by the app's own locale.
        turned.setLocales(appLocale);
        // The identity check below proves that the activity handled the change in place rather
        // than being recreated.
        app.configurationChange(turned);
        TvJobs.idle(500);
        assertTrue(app.get() == main);
        // In landscape the bottom navigation must be gone.
        assertEquals(View.GONE, main.findViewById(R.id.nav_view).getVisibility());
        return main;
    }

    @Test
    public void stripAndSwipeLoadFramesAndTuneToTheirTime() {
        MainActivity main = landscapeTv();
        TVFragment tv = (TVFragment) main.getCurrentFragment();

        // picture strip: thumbnails from the pix server, a tap tunes to the frame's time
        View showPix = main.findViewById(R.id.showPix);
        assertEquals(View.VISIBLE, showPix.getVisibility());
        showPix.performClick();
        TvJobs.idle(400);
        RecyclerView strip = main.findViewById(R.id.rewindPicsList);
        View frame = AppRun.waitFor(() -> {
            // This takes the item three from the end of the strip and returns it only once its
            // picture is loaded; returning null keeps waitFor polling for up to 5000 ms.
            View item = TvJobs.item(strip, strip.getAdapter().getItemCount() - 3);
            return item != null && hasPicture(item.findViewById(R.id.picture)) ? item : null;
        }, 5000);
        // The label is read before the tap so that it can be compared with the time the player is
        // tuned to.
        String frameTime = ((TextView) frame.findViewById(R.id.pixTime)).getText().toString();
        frame.performClick();
        AppRun.waitFor(() -> ShadowPriletraNative.tunedTime() != 0 && tv.isPriletraPlayerPlaying(), 5000);
        long tapped = ShadowPriletraNative.tunedTime();
        // The tune time formatted as the strip formats it must equal the tapped item's label, so
        // the tune lands on the frame's second.
        assertEquals(frameTime, clock(tapped, "HH:mm:ss"));
        // The thumbnail of that second must already have been served. The full frame may come
        // later, hence the wait on the next line.
        assertTrue(StubServer.livePixServed().contains(pix(tapped, "s.jpg")));
        AppRun.waitFor(() -> StubServer.livePixServed().contains(pix(tapped, ".jpg")), 5000);
        // After the tap the strip panel is hidden but keeps its place in layout: INVISIBLE, not
        // GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rewindPicsLayout).getVisibility());

        // swipe to the left over the video, inside its middle band (10 s a 100 dp): earlier frames
        View video = main.findViewById(R.id.surfaceView);
        // x at 64% of the width and y at a third of the height place the finger in the band the
        // comment above names.
        float x = video.getWidth() * 0.64f, y = video.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Thirteen moves of 10 px each, 20 ms apart, carry the finger 130 px to the left, the same
        // offset the ACTION_UP below uses. The idle after each move lets the app handle it before
        // the next one.
        for (int i = 1; i <= 13; i++) {
            video.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 10, y, 0));
            TvJobs.idle(20);
        }
        TextView label = main.findViewById(R.id.rewindInfoTime);
        // The label reads like "12 : 34 : 56". Replacing " : " with "/" yields the tail of a frame
        // path, "12/34/56", so the wait ends once the labelled frame's full .jpg was served and a
        // picture is visible.
        AppRun.waitFor(() -> hasPicture(main.findViewById(R.id.rewindImage)) && StubServer.livePixServed().stream()
                .anyMatch(p -> p.endsWith(label.getText().toString().replace(" : ", "/") + ".jpg")), 5000);
        String shown = label.getText().toString();
        // Zero-padded labels of one day sort as times, so this holds only when the swipe moved
        // back more than 5 s from the tapped second.
        assertTrue(shown.compareTo(clock(tapped - 5, "HH : mm : ss")) < 0);
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x - 130, y, 0));
        // The release must tune away from the tapped time, and the new tune time must be exactly
        // the one the label last showed.
        AppRun.waitFor(() -> ShadowPriletraNative.tunedTime() != tapped, 3000);
        assertEquals(shown, clock(ShadowPriletraNative.tunedTime(), "HH : mm : ss"));
    }

    @Test
    public void theStripOpensWhilePausedBeforeTheFirstPicture() {
        MainActivity main = landscapeTv();
        // Playback is paused, and then the native shadow is told that no picture has been shown
        // yet.
        main.findViewById(R.id.playPause).performClick();
        ShadowPriletraNative.noPictureYet(true);
        // a picture after 5 s ends a wait for one, so that such a wait fails the test instead of hanging it
        Thread picture = new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException opened) {
                return;
            }
            ShadowPriletraNative.noPictureYet(false);
        });
        picture.start();
        long start = System.currentTimeMillis();
        // The click runs on this thread. If it blocked waiting for a picture, only the helper
        // thread would release it after 5 s, and the elapsed-time check below would then fail.
        main.findViewById(R.id.showPix).performClick();
        // The helper is stopped and the state cleared here, so nothing changes the shadow after
        // the test.
        picture.interrupt();
        ShadowPriletraNative.noPictureYet(false);
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rewindPicsLayout).getVisibility());
    }

    /** The frame of the time label shows, as the stand-in serves it for the label's path. */
    private static boolean showsFrameOf(ImageView image, TextView label) {
        // This finds the first served path whose tail matches the label, using the same " : " to
        // "/" mapping as the strip test.
        String path = StubServer.livePixServed().stream()
                .filter(p -> p.endsWith(label.getText().toString().replace(" : ", "/") + ".jpg")).findFirst().orElse(null);
        // No served path or no visible picture both count as not shown yet, so waitFor keeps
        // polling.
        if (path == null || !hasPicture(image)) return false;
        // The leading slash of the path is dropped before it is appended to the base URL. The same
        // file is then fetched again and compared pixel by pixel with the shown bitmap.
        try (InputStream in = new URL(StubServer.baseUrl() + path.substring(1)).openStream()) {
            return ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // A failed fetch fails the test instead of counting as not shown.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSwipeFasterThanItsFramesShowsItsLastFrameAndATakenOverOneEnds() throws Exception {
        MainActivity main = landscapeTv();
        View video = main.findViewById(R.id.surfaceView);
        ImageView image = main.findViewById(R.id.rewindImage);
        TextView label = main.findViewById(R.id.rewindInfoTime);
        float x = video.getWidth() * 0.64f, y = video.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // the finger moves on before the app takes each frame in: their loads end one after the other
        for (int i = 1; i <= 13; i++) {
            video.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 10, y, 0));
            // Unlike the strip test's idle, this is a real 150 ms pause per move, so 13 moves span
            // about two seconds of wall time for the loads to finish in.
            Thread.sleep(150);
        }
        // The picture shown must be exactly the frame of the time on the label.
        AppRun.waitFor(() -> showsFrameOf(image, label), 5000);

        // into the fast band on the left, then a parent view takes the gesture over
        long tuned = ShadowPriletraNative.tunedTime();
        // x at a tenth of the width lies in the fast band the comment above names.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, video.getWidth() * 0.1f, y, 0));
        TvJobs.idle(300);
        // A parent taking over delivers CANCEL, not UP; the gesture must still end with a new tune
        // and the label gone.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_CANCEL, video.getWidth() * 0.1f, y, 0));
        AppRun.waitFor(() -> ShadowPriletraNative.tunedTime() != tuned && label.getVisibility() == View.GONE, 3000);
        // The count of served frames once the gesture ended must not grow over the following idle,
        // so no frame loads continue afterwards.
        int served = StubServer.livePixServed().size();
        TvJobs.idle(1000);
        AppRun.waitFor(() -> true, 300);
        assertEquals(served, StubServer.livePixServed().size());
        // and each frame's stream was closed after its load
        AppRun.waitFor(() -> TvJobs.openImageStreams().stream().noneMatch(u -> u.contains("/pix/live/")), 3000);
    }
}
