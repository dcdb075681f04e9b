/*
 * Checks the WelcomeActivity start-up path against the stub server on port 8089. A normal start
 * must load config, session, server time offset and catalogues and then show MainActivity. An
 * offline start waits for the network, a start with no server still moves on, and a minimum
 * version above the app's stops at a forced-update dialog. AppRun.newProcess runs before each test
 * and again before the server stops afterwards.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/** J1 start-up, J2 forced update. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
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

    @Test
    public void startLoadsConfigSessionCatalogueAndShowsMainActivity() {
        Util.add(Jobs11.context(), "APP_LANGUAGE", "ge");
        Repository.setTimeDiffBetwLocalToServer(Long.MIN_VALUE);
        MainActivity main = AppRun.start().get();
        // The middleware address comes from the config the stub server gave, on local port 8089.
        assertTrue(AppConfig.getMiddlewareUrl().startsWith("http://127.0.0.1:8089/"));
        assertTrue(Repository.getSessionId() != null);
        assertTrue(Math.abs(Repository.getTimeDiffBetwLocalToServer()) < 60000);
        // The stub catalogue holds four channels.
        assertEquals(4, Repository.getChannels().size());
        assertEquals("პირველი არხი", Repository.getChannels().get(0).getName());
        assertTrue(!Repository.getVideotekaList().isEmpty());
        assertTrue(!Repository.getaMediatekaList().isEmpty());
        assertTrue(main.getCurrentFragment() != null);
    }

    @Test
    public void offlineStartShowsNoConnectionAndLoadsOnceTheNetworkIsBack() {
        Jobs11.online(false);
        ActivityController<WelcomeActivity> welcome = Jobs11.launch();
        Dialog popup = Jobs11.dialog();
        assertTrue(popup.isShowing());
        assertTrue(Jobs11.shows(popup.getWindow().getDecorView(), "No internet connection"));
        // After 1.5 s offline, no session has been opened and the welcome screen has not moved on.
        Jobs11.pause(1500);
        assertNull(Repository.getSessionId());
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());

        Jobs11.online(true);
        // Once the network returns, the load resumes on its own: within 20 s MainActivity is
        // started, the popup is gone and the channels are loaded.
        Intent next = AppRun.waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity(), 20000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(popup.isShowing());
        assertEquals(4, Repository.getChannels().size());
    }

    @Test
    public void aConfigThatCannotBeReadStillEndsTheWelcomeScreensLoad() {
        // With the server stopped before launch, the config request cannot be answered. The
        // welcome screen must still hand over to MainActivity, given up to 40 s.
        StubServer.stop();
        ActivityController<WelcomeActivity> welcome = Jobs11.launch();
        Intent next = AppRun.waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity(), 40000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void minimumVersionAboveTheAppShowsForceUpdateAndOpensNoSession() {
        // A minimum version no real build reaches, so the update gate always triggers.
        StubServer.setMinAppVersion(9999);
        ActivityController<WelcomeActivity> welcome = Jobs11.launch();
        // Polls for up to 10 s and returns the dialog once it is showing.
        Dialog update = AppRun.waitFor(() -> Jobs11.dialog() != null && Jobs11.dialog().isShowing()
                ? Jobs11.dialog() : null, 10000);
        assertEquals(View.VISIBLE, welcome.get().findViewById(R.id.update).getVisibility());
        Jobs11.pause(500);
        // After a further 0.5 s there is still no session and no next activity: the gate stops
        // start-up before the session is opened.
        assertNull(Repository.getSessionId());
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());

        // The dialog's action button opens the store page for the app's own package.
        update.findViewById(R.id.action).performClick();
        Intent store = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.priletra.ottplayer", store.getDataString());
    }
}
