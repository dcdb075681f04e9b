/*
 * Drives MainActivity under Robolectric against StubServer to check how the TV tab handles
 * channels outside the user's packages. A channel with no preview shows its package message at
 * once. A channel with a preview plays for 20 s and then pauses behind the message. Each message's
 * action button opens payment, purchase or login. Each test stores the controller from
 * TvJobs.start in app so the @After step can close it, and passes the dialog it has already seen
 * to TvJobs.nextDialog so it gets the newer one.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.priletra.android.client.lib.ShadowPriletraNative;
import com.priletra.generic.android.mobile.tv.profile.ProfileFragment;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** J15 channel packages: preview limit and the package message's purchase, pay and log-in actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPriletraNative.class)
public class ChannelPackageJobTest {
    /**
     * Null until a test assigns it; stopServers hands it to TvJobs.close.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
    }

    @After
    public void stopServers() {
        // The activity is closed before the server stops, so requests the app makes while shutting
        // down still reach a running server.
        TvJobs.close(app);
        StubServer.stop();
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void previewEndsInPurchaseAndUnplayableChannelAsksToPayAtOnce() {
        // TvJobs.DEMO starts logged in; the anonymous case is covered by the other test.
        MainActivity main = (app = TvJobs.start(TvJobs.DEMO)).get();
        TVFragment tv = TvJobs.openTv(main);

        // 104: no preview, the message shows at once and "Pay" opens the payment page
        TvJobs.tapChannel(main, 3);
        // Null means no earlier dialog to skip.
        Dialog pay = TvJobs.nextDialog(null);
        assertEquals("Cinema Premium needs the Premium package. Buy it to watch.", text(pay, R.id.text));
        assertEquals(main.getString(R.string.pay), text(pay, R.id.action));
        // The stream is still 5001, the first channel's stream that opening the TV tab tuned, so
        // tapping 104 tuned nothing.
        assertEquals(5001, ShadowPriletraNative.tunedStream());
        pay.findViewById(R.id.action).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Pay leaves the app: it sends an ACTION_VIEW intent for the server's pay/en page rather
        // than opening it inside the app.
        assertEquals(StubServer.baseUrl() + "pay/en", browser.getDataString());

        // 103: plays for its 20 s preview, then pauses and offers the package
        TvJobs.tapChannel(main, 2);
        // 5003 is 103's stream; the player must be playing before the clock runs, or the preview
        // would not have started.
        AppRun.waitFor(() -> ShadowPriletraNative.tunedStream() == 5003 && tv.isPriletraPlayerPlaying(), 5000);
        // After 19 s, 1 s short of the 20 s preview, the latest dialog must still be the Pay one
        // and the player still running.
        TvJobs.idle(19000);
        assertTrue(ShadowDialog.getLatestDialog() == pay && tv.isPriletraPlayerPlaying());
        // Another 1.1 s brings the total to 20.1 s, past the limit, so the purchase message
        // appears.
        TvJobs.idle(1100);
        Dialog buy = TvJobs.nextDialog(pay);
        assertEquals("Sport Plus is in the Sport package. Subscribe to keep watching.", text(buy, R.id.text));
        assertEquals(main.getString(R.string.purchase), text(buy, R.id.action));
        // The player stops after the dialog shows, so this is polled rather than asserted at once.
        AppRun.waitFor(() -> !tv.isPriletraPlayerPlaying(), 2000);
        buy.findViewById(R.id.action).performClick();
        // Purchase switches to the profile tab and opens the web bottom sheet there.
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof ProfileFragment && main.isWebBottomSheetOpen(), 3000);

        // the preview time stays used up: back on 103 the message shows at once
        main.findViewById(R.id.tv).performClick();
        // Tapping the TV tab returns to 103 with no idling, and the same text comes back, so the
        // used preview time was not reset.
        Dialog again = TvJobs.nextDialog(buy);
        assertEquals(text(buy, R.id.text), text(again, R.id.text));
    }

    @Test
    public void unplayableChannelAsksAnonymousUserToLogIn() {
        // A null user starts anonymous, so the same unplayable channel asks for login instead of
        // payment.
        MainActivity main = (app = TvJobs.start(null)).get();
        TvJobs.openTv(main);
        TvJobs.tapChannel(main, 3);
        Dialog login = TvJobs.nextDialog(null);
        assertEquals("Log in to watch this channel.", text(login, R.id.text));
        assertEquals(main.getString(R.string.authorization), text(login, R.id.action));
        login.findViewById(R.id.action).performClick();
        // Authorization switches to the profile tab, which shows a dialog holding the login field
        // and dismisses the package message.
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof ProfileFragment, 3000);
        Dialog form = TvJobs.nextDialog(login);
        assertTrue(form.findViewById(R.id.login) != null);
        assertFalse(login.isShowing());
    }
}
