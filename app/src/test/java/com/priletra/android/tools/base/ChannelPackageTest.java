/*
 * Covers three parts of ChannelPackage: its play-duration rules, its preview countdown, and the
 * mapping of message text and action type. The duration given to setPlayTimeOut chooses between
 * blocked (unset or 0), limited (a positive number of seconds) and free (-1). startTimer and
 * stopTimer count preview time on the main looper. idle moves that looper's clock forward in whole
 * seconds, so the countdown runs without real waiting, and the callback counts previewFinished
 * calls in finished.
 */
package com.priletra.android.tools.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChannelPackageTest {

    /**
     * Counts the previewFinished calls made so far. Each test gets a new instance, so the count
     * starts at 0.
     */
    private int finished;

    private final ChannelPackage.Callback callback = new ChannelPackage.Callback() {
        @Override
        public void packageMessageLoaded(boolean showImmediately) {
        }

        @Override
        public void previewFinished() {
            finished++;
        }
    };

    /**
     * Builds a package for a test; null leaves the play duration unset, which stands for a package
     * sent without one.
     */
    private static ChannelPackage pack(Integer playDuration) {
        ChannelPackage cp = new ChannelPackage();
        if (playDuration != null) {
            cp.setPlayTimeOut(playDuration);
        }
        return cp;
    }

    @Test
    public void playDurationDecidesBetweenBlockedLimitedAndFree() {
        // a package without PLAY_DURATION, or with 0, cannot be played at all
        assertTrue(pack(null).cantPlay());
        assertTrue(pack(0).cantPlay());
        // A zero duration blocks playback outright, so the package is not counted as limited.
        assertFalse(pack(0).isLimited());
        ChannelPackage limited = pack(300);
        assertFalse(limited.cantPlay());
        // A positive duration of 300 s gives limited playback that has not yet timed out.
        assertTrue(limited.isLimited());
        assertFalse(limited.isTimeOut());
        // -1 means unlimited play: the package is not blocked, not limited and not timed out.
        ChannelPackage free = pack(-1);
        assertFalse(free.cantPlay() || free.isLimited() || free.isTimeOut());
    }

    @Test
    public void previewTimeRunsOnlyWhileTheTimerRunsAndIsNotGivenAgain() {
        ChannelPackage cp = pack(10);
        cp.startTimer(callback);
        // Six of the ten preview seconds pass before the timer is stopped.
        idle(6);
        cp.stopTimer();           // fragment paused / other channel tuned
        // While the timer is stopped, 60 more seconds do not count, so nothing finishes and no
        // timeout is set.
        idle(60);
        assertEquals(0, finished);
        assertFalse(cp.isTimeOut());

        cp.startTimer(callback);  // tuned again: only the 4 s left remain
        // Only the remaining 4 s count now: after 3 s nothing has fired, and the fourth second
        // ends the preview, because 6 + 4 = 10.
        idle(3);
        assertEquals(0, finished);
        idle(1);
        assertEquals(1, finished);
        assertTrue(cp.isTimeOut());

        cp.startTimer(callback);  // a new tune does not start a new preview
        // Restarting after a timeout reports previewFinished once more, so finished reaches 2,
        // while the package stays timed out.
        idle(60);
        assertTrue(cp.isTimeOut());
        assertEquals(2, finished);
    }

    @Test
    public void messageTypeChoosesTheActionAndLanguageTheText() {
        ChannelPackage cp = pack(0);
        assertFalse(cp.isMessageLoaded());
        // Setting both texts is what marks the message as loaded.
        cp.setMessageGEO("ka text");
        cp.setMessageENG("en text");
        assertTrue(cp.isMessageLoaded());
        // "ge" selects the text set with setMessageGEO, and "en" selects the one set with
        // setMessageENG.
        assertEquals("ka text", cp.getMessage("ge"));
        assertEquals("en text", cp.getMessage("en"));

        // Rows are indexed by action type, and the columns are authorisationNeeded, isForPurchase
        // and needsPay. Types 1 to 3 each switch on exactly one flag, while type 0 and the
        // out-of-range type 4 switch on none.
        boolean[][] expected = {
                // authorisation, purchase, pay
                {false, false, false}, // 0: no action, OK only
                {true, false, false},
                {false, true, false},
                {false, false, true},
                {false, false, false}, // unknown type
        };
        for (int type = 0; type < expected.length; type++) {
            cp.setActionType(type);
            assertEquals("type " + type, expected[type][0], cp.authorisationNeeded());
            assertEquals("type " + type, expected[type][1], cp.isForPurchase());
            assertEquals("type " + type, expected[type][2], cp.needsPay());
        }
    }

    private static void idle(int seconds) {
        // Moves Robolectric's main looper clock forward, running any timer callbacks posted there
        // that fall due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }
}
