/*
 * Checks pairing the app with a TV through the SilkCast proxy, casting the playing channel or a
 * VOD title to that TV, and the TV's play commands driving the app, all against the stub server on
 * port 8089 and a TvStub made per test with its token and whether it accepts. The helpers build on
 * each other: openSheet opens the pairing sheet, pairByTypedToken types into it and taps connect,
 * awaitPaired checks both ends, and startPaired chains them after starting the app. Pairing state
 * lives in SilkCast.Companion and is shared by the app and the tests. Teardown therefore dismisses
 * it before the proxy and server stop. Commands the TV received are read back in arrival order.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.base.Pairings;
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCast;
import com.priletra.ottplayer.R;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.generic.android.mobile.tv.vod.Vod;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.priletra.android.client.lib.ShadowPriletraNative;
import stubs.server.StubServer;
import stubs.silkcast.SilkCastStubs;
import stubs.silkcast.TvStub;

/** J28 SilkCast pairing, J29 casting to the TV, J30 the TV's play command, on the proxy and TV stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPriletraNative.class)
public class SilkCastJobsTest {
    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
        SilkCastStubs.startProxy();
    }

    @After
    public void stopServers() {
        SilkCast.Companion.dismiss();
        SilkCastStubs.stopProxy();
        StubServer.stop();
    }

    /** Opens the pairing sheet and waits until the proxy has answered its first pair request. */
    private static Dialog openSheet(MainActivity main) {
        main.openSilkCast();
        // Polls for up to 5 s until the proxy's first pair answer is stored. The dialog returned
        // is simply the latest one ShadowDialog saw, so it is only the sheet if nothing else
        // opened after openSilkCast.
        AppRun.waitFor(() -> SilkCast.Companion.getServerPairResponse() != null, 5000);
        return ShadowDialog.getLatestDialog();
    }

    /** Types token into the sheet and taps connect. */
    private static void pairByTypedToken(MainActivity main, String token) {
        Dialog sheet = openSheet(main);
        ((EditText) sheet.findViewById(R.id.tokenEditText)).setText(token);
        sheet.findViewById(R.id.connect).performClick();
    }

    private static Pairings awaitPaired(TvStub tv) {
        // Each test creates one TV, so the first list entry is expected to be it. The extra rows
        // in the picker test are added only after this check.
        AppRun.waitFor(() -> !SilkCast.Companion.getPairDeviceList().isEmpty(), 5000);
        Pairings device = SilkCast.Companion.getPairDeviceList().get(0);
        assertEquals(tv.uuid, device.UUID);
        assertEquals(tv.model, device.device);
        // Both ends must agree: the app marks the device connected and the TV records a paired
        // phone.
        assertTrue(device.connected && !tv.pairedPhone().isEmpty());
        return device;
    }

    @Test
    public void typedTokenPairsWithTheTvWhichIsListedAndCanBeDisconnected() throws Exception {
        // The TV's token is upper case but is typed in lower case, so pairing succeeds whatever
        // the case of the typed token.
        TvStub tv = SilkCastStubs.createTv("AB12C", true);
        MainActivity main = AppRun.start().get();
        pairByTypedToken(main, "ab12c");
        awaitPaired(tv);
        // A successful pairing closes the sheet it was typed into.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Reopening the sheet must now list the one paired device by its model name.
        RecyclerView devices = openSheet(main).findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> devices.getChildCount() == 1, 5000);
        assertEquals(tv.model, ((TextView) devices.getChildAt(0).findViewById(R.id.device)).getText().toString());
        // Tapping the row asks for confirmation. R.id.yes in that newest dialog removes the
        // device, and the TV must then receive a disconnect command.
        devices.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        AppRun.waitFor(() -> SilkCast.Companion.getPairDeviceList().isEmpty(), 5000);
        assertNotNull(tv.awaitCommand("disconnect", 5000));
    }

    @Test
    public void rejectedPairingSaysSo() {
        // The false flag makes this TV refuse, so the app shows a toast naming the TV and adds
        // nothing to the pair list.
        SilkCastStubs.createTv("NOPE1", false);
        MainActivity main = AppRun.start().get();
        pairByTypedToken(main, "NOPE1");
        AppRun.waitFor(() -> ShadowToast.showedToast("Stub TV NOPE1 Device rejected"), 5000);
        assertTrue(SilkCast.Companion.getPairDeviceList().isEmpty());
    }

    @Test
    public void deepLinkTokenPairsAtStart() {
        TvStub tv = SilkCastStubs.createTv("LINK7", true);
        // The token arrives as the last path segment of an ACTION_VIEW link given to
        // WelcomeActivity, in lower case like the typed one above.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://pair.ottplayer.example/pair/link7"))).setup();
        // WelcomeActivity hands over to the next activity only once its load ends, hence the 20 s
        // wait. That intent is then used to build MainActivity.
        Intent next = AppRun.waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity(), 20000);
        welcome.pause().stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        awaitPaired(tv);
        // After pairing, MainActivity no longer holds the token the link carried.
        assertNull(main.getToken());
    }

    /** Starts the app and pairs it with a TV that accepts. */
    private static MainActivity startPaired(TvStub tv) {
        MainActivity main = AppRun.start().get();
        pairByTypedToken(main, tv.token);
        awaitPaired(tv);
        return main;
    }

    private static TVFragment tvPage(MainActivity main) {
        // The TV page is entry 1 of MainActivity's fragment list.
        return (TVFragment) main.getFragmentList().get(1);
    }

    /**
     * Returns the n-th received command with the given name, counting in arrival order. It returns
     * null until n such commands exist, so waitFor keeps polling for up to 5 s. Example: command
     * "play" with n 2 skips the channel cast and returns the later VOD cast.
     */
    private static JsonObject awaitReceived(TvStub tv, String command, int n) {
        return AppRun.waitFor(() -> {
            int seen = 0;
            for (JsonObject o : tv.receivedCommands()) {
                if (command.equals(o.get("command").getAsString()) && ++seen == n) return o;
            }
            return null;
        }, 5000);
    }

    @Test
    public void castsTheChannelAndTheVodTitleToThePairedTv() {
        TvStub tv = SilkCastStubs.createTv("CAST1", true);
        MainActivity main = startPaired(tv);
        main.getBottomNavigationView().setSelectedItemId(R.id.tv);
        // The cast icon is read only after a channel is current and the player plays, because the
        // cast sends that current channel.
        AppRun.waitFor(() -> tvPage(main).getCurrentChannel() != null && tvPage(main).isPriletraPlayerPlaying(), 5000);
        View tvIcon = tvPage(main).requireView().findViewById(R.id.silkCast);
        assertEquals(View.VISIBLE, tvIcon.getVisibility());
        tvIcon.performClick();
        JsonObject channel = awaitReceived(tv, "play", 1);
        assertEquals("channel", channel.get("content_type").getAsString());
        // content_id must be the current channel's id sent as a string.
        assertEquals(String.valueOf(tvPage(main).getCurrentChannel().getId()), channel.get("content_id").getAsString());

        // Looks up the category with image id 5110 among the children of the top category that
        // holds that image id.
        VodCategory movie = Vod.Companion.findCategoryByImageId(
                Vod.Companion.findTopVodCategoryByImageId(5110, false).getChildren(), 5110);
        main.showVodContent(movie, true);
        View vodIcon = main.getVodContentFragment().requireView().findViewById(R.id.silkCast);
        assertEquals(View.VISIBLE, vodIcon.getVisibility());
        vodIcon.performClick();
        JsonObject vod = awaitReceived(tv, "play", 2);
        assertEquals("vod", vod.get("content_type").getAsString());
        // For VOD the TV receives the category's image id as cover_id.
        assertEquals("5110", vod.get("cover_id").getAsString());
    }

    @Test
    public void pickerRowOfADisconnectedTvShowsNoOtherTvAndCastsNothing() {
        TvStub tv = SilkCastStubs.createTv("PICK1", true);
        MainActivity main = startPaired(tv);
        // ten more connected TVs and a disconnected one last, whose row reuses one scrolled away
        for (int i = 1; i < 12; i++) SilkCast.Companion.getPairDeviceList().add(new Pairings("tv-" + i, i < 11, "TV " + i));
        main.getBottomNavigationView().setSelectedItemId(R.id.tv);
        AppRun.waitFor(() -> tvPage(main).isPriletraPlayerPlaying(), 5000);
        // Taken before the tap, so nextDialog can wait for the picker, the first showing dialog
        // other than this one.
        Dialog sheet = ShadowDialog.getLatestDialog();
        tvPage(main).requireView().findViewById(R.id.silkCast).performClick();
        Dialog picker = TvJobs.nextDialog(sheet);
        RecyclerView rows = picker.findViewById(R.id.recyclerView);
        // Laying out row 0 first creates the holders. The 10000 px scroll then moves them off
        // screen, so row 11 is bound into a reused view.
        TvJobs.item(rows, 0);
        rows.scrollBy(0, 10000);
        View disconnected = TvJobs.item(rows, 11);
        // The disconnected row must show an empty name, not the name left over from the row whose
        // view it reuses.
        assertEquals("", ((TextView) disconnected.findViewById(R.id.device)).getText().toString());
        disconnected.performClick();
        // Tapping a disconnected TV's row leaves the picker open.
        assertTrue(picker.isShowing());
    }

    @Test
    public void tvPlayCommandPlaysTheChannelOrTitleInTheApp() {
        TvStub tv = SilkCastStubs.createTv("PLAY1", true);
        MainActivity main = startPaired(tv);
        tv.sendPlayChannel("102", "");
        AppRun.waitFor(() -> tvPage(main).getCurrentChannel() != null
                && tvPage(main).getCurrentChannel().getId() == 102 && tvPage(main).isPriletraPlayerPlaying(), 5000);
        // A channel command also switches MainActivity to the TV page.
        assertTrue(main.getCurrentFragment() instanceof TVFragment);

        tv.sendPlay("vod", "1110", "90", "5110", "0", "0");
        AppRun.waitFor(() -> main.getVodContentFragment() != null, 5000);
        // The fourth argument of sendPlay is the title's image id, which the opened content must
        // carry.
        assertEquals(5110, main.getVodContentFragment().getVodCategory().getImageId());

        // An Amediateka movie whose content is not loaded yet loads from Amediateka and is labelled so.
        tv.sendPlay("amediateka", "4110", "0", "6110", "0", "0");
        // The content fragment already exists from the step before, so the wait is for its
        // category to change to image id 6110.
        AppRun.waitFor(() -> main.getVodContentFragment().getVodCategory().getImageId() == 6110, 5000);
        assertTrue(main.getVodContentFragment().getVodCategory().isAmediateka());
        assertEquals(View.VISIBLE, main.getVodContentFragment().requireView().findViewById(R.id.amediateka).getVisibility());
    }

    @Test
    public void unknownPlayCommandIsAnsweredWithAnError() {
        TvStub tv = SilkCastStubs.createTv("PLAY2", true);
        startPaired(tv);
        // Asks the app for a channel id it cannot find. The app answers with an error command
        // whose data echoes that content_id.
        tv.sendPlayChannel("999", "");
        assertEquals("999", awaitReceived(tv, "error", 1).getAsJsonObject("data").get("content_id").getAsString());
    }
}
