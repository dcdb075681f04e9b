/*
 * Robolectric tests of the profile jobs: password and SilkID login, logout, deactivation, account
 * and privacy pages, language and player settings. Each test starts the stub server and a new app
 * process through AppRun.newProcess, then drives the UI through the Jobs11 helpers. The result is
 * checked on three sides: what the screen shows, what Util keeps in preferences, and what the
 * middleware reports for the session through Jobs11.mw("gud", ...). Tests that call AppRun.start()
 * a second time use it as the next launch, where only stored preferences carry over. A new process
 * is made again after each test.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.priletra.android.client.lib.ShadowPriletraNative;
import com.priletra.android.tools.Util;
import com.priletra.generic.android.mobile.tv.networking.SessionManager;
import com.priletra.generic.android.mobile.tv.pix.PixRewindHelper;
import com.priletra.generic.android.mobile.tv.profile.ProfileFragment;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

/** J6 login, J7 SilkID, J8 logout, J9 deactivation, J10 account web pages, J11 language, J12 settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * This is the application context through which the tests read and write the preferences the
     * app keeps.
     */
    private final Context context = Jobs11.context();

    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
        // Each test begins as a new app process, after the server is up.
        AppRun.newProcess();
    }

    @After
    public void stopServers() {
        // The process is reset again at teardown, before the server stops.
        AppRun.newProcess();
        StubServer.stop();
    }

    @Test
    public void loginWithUserAndPasswordShowsTheUsersNameAndProfileItems() {
        MainActivity main = AppRun.start().get();
        Dialog login = Jobs11.loginDialog(main);
        Jobs11.typeAndLogin(login, "demo", "demo123");
        ProfileFragment profile = Jobs11.profileOf(main);
        // Success is seen through the name shown in the profile; the 20 s limit covers the round
        // trips to the server.
        AppRun.waitFor(() -> "Demo User".equals(Jobs11.userNameShown(profile)), 20000);
        assertFalse(login.isShowing());
        for (int id : new int[]{R.id.myPackages, R.id.changePassword, R.id.logOut}) {
            assertEquals(View.VISIBLE, profile.getView().findViewById(id).getVisibility());
        }
        // With "save user" left on, the stored credentials equal the demo ones.
        assertEquals(Jobs11.DEMO_CREDENTIALS, Util.get(context, "CREDENTIALS_KEY", null));
        // The middleware's user data for this session must name the same user.
        assertTrue(Jobs11.mw("gud", Repository.getSessionId()).contains("Demo User"));
    }

    @Test
    public void aLoginNotKeptLeavesNoPasswordThatLogsInAfterTheNextStart() {
        MainActivity main = AppRun.start().get();
        Dialog login = Jobs11.loginDialog(main);
        Jobs11.click(login.getWindow().getDecorView(), R.id.saveUserL); // "save user" off
        Jobs11.typeAndLogin(login, "demo", "demo123");
        AppRun.waitFor(() -> "Demo User".equals(Jobs11.userNameShown(Jobs11.profileOf(main))), 20000);
        // With saving off, no credentials are stored.
        assertNull(Util.get(context, "CREDENTIALS_KEY", null));

        AppRun.start(); // the next start: anonymous, and a lost session is opened again without a login
        assertFalse(Repository.isLoggedIn());
        // Reopening a session without stored credentials stays anonymous, so the typed password
        // was kept nowhere that logs in.
        SessionManager.openAndLogin();
        assertFalse(Repository.isLoggedIn());
    }

    @Test
    public void aStoredPasswordTheServerRefusesStartsAsAnonymousUserAndTheTypedOneLogsIn() {
        // This stores the demo user with the MD5 of a different password, so the stored login at
        // start is refused.
        Util.add(context, "CREDENTIALS_KEY", "demo:" + Util.getMD5Encode("changed"));
        MainActivity main = AppRun.start().get();
        assertFalse(Repository.isLoggedIn());
        Dialog login = Jobs11.loginDialog(main);
        // The refused login leaves the profile showing the sign-in label.
        assertEquals("Sign in", Jobs11.userNameShown(Jobs11.profileOf(main)));
        // the password now typed is the one sent
        Jobs11.typeAndLogin(login, "demo", "demo123");
        AppRun.waitFor(() -> "Demo User".equals(Jobs11.userNameShown(Jobs11.profileOf(main))), 20000);
    }

    @Test
    public void emptyFieldsAndAWrongPasswordShowTheirErrors() {
        MainActivity main = AppRun.start().get();
        Dialog login = Jobs11.loginDialog(main);
        // With both fields empty, the user name field carries the required-field error; the
        // password error is checked next, once a name is typed.
        Jobs11.typeAndLogin(login, "", "");
        assertEquals("This field is required", ((TextInputLayout) login.findViewById(R.id.userNameLayout)).getError());
        Jobs11.typeAndLogin(login, "demo", "");
        assertEquals("This field is required", ((TextInputLayout) login.findViewById(R.id.passwordLayout)).getError());

        // A wrong password gets past the field checks. The error view appears, while the dialog
        // and its login button stay and the app remains logged out.
        Jobs11.typeAndLogin(login, "demo", "wrong");
        View error = login.findViewById(R.id.error);
        AppRun.waitFor(() -> error.getVisibility() == View.VISIBLE, 20000);
        assertTrue(login.isShowing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
        assertFalse(Repository.isLoggedIn());
    }

    @Test
    public void silkIdWebLoginLogsInAndTheStoredKeyLogsInAgainAtTheNextStart() {
        MainActivity main = AppRun.start().get();
        Jobs11.silkIdLogin(main);
        assertFalse(main.isWebBottomSheetOpen());
        // The web login stores the SilkID key, and the token stored beside it is used for the page
        // URLs below.
        assertEquals("SK-9b1e2c7d", Util.get(context, "SILK_ID_KEY", null));
        String token = Util.get(context, "SILK_ID_TOKEN", null);

        main = AppRun.start().get(); // the next start: a new process with only the stored preferences
        // The stored key alone logs in again: both the account and the middleware session name the
        // SilkID user.
        assertEquals("nino", Repository.getAccount().getFullName());
        assertTrue(Jobs11.mw("gud", Repository.getSessionId()).contains("Nino"));
        ProfileFragment profile = Jobs11.profileTab(main);
        assertEquals("nino", Jobs11.userNameShown(profile));
        Jobs11.click(profile.getView(), R.id.changePassword);
        // The change-password URL carries the stored token and without_wrapper=true, and fetching
        // it must return the user's page.
        String page = StubServer.baseUrl() + "profile/en/change-password2?without_wrapper=true&token=" + token;
        assertEquals(page, Jobs11.web(main).getLastLoadedUrl());
        assertTrue(Jobs11.http(page, null).contains("nino_7f3a"));
    }

    @Test
    public void logoutEndsTheUsersSessionAndReloadsTheCatalogue() {
        // The test starts already logged in through stored credentials.
        Util.add(context, "CREDENTIALS_KEY", Jobs11.DEMO_CREDENTIALS);
        MainActivity main = AppRun.start().get();
        ProfileFragment profile = Jobs11.profileTab(main);
        Jobs11.click(profile.getView(), R.id.logOut);
        Dialog confirm = Jobs11.dialog();
        // This is the logout button of the confirmation dialog.
        Jobs11.click(confirm.getWindow().getDecorView(), R.id.logout);
        AppRun.waitFor(() -> !confirm.isShowing(), 20000);
        // Logout clears the login state and the stored credentials, hides the logOut item, and
        // turns the session into one without a profile. The catalogue is then reloaded with 4
        // channels.
        assertFalse(Repository.isLoggedIn());
        assertNull(Util.get(context, "CREDENTIALS_KEY", null));
        assertEquals("Sign in", Jobs11.userNameShown(profile));
        assertEquals(View.GONE, profile.getView().findViewById(R.id.logOut).getVisibility());
        assertTrue(Jobs11.mw("gud", Repository.getSessionId()).contains("s_no_profile"));
        assertEquals(4, Repository.getChannels().size());
    }

    @Test
    public void deactivationMessageLogsTheSilkIdUserOut() {
        // A stored SilkID key makes the start log in with SilkID.
        Util.add(context, "SILK_ID_KEY", "SK-9b1e2c7d");
        MainActivity main = AppRun.start().get();
        ProfileFragment profile = Jobs11.profileTab(main);
        Jobs11.click(profile.getView(), R.id.profileIcon);
        assertTrue(main.isWebBottomSheetOpen());
        // The page's JavaScript interface is registered as "Android"; calling it directly acts as
        // the page posting a deactivate message.
        JSBridgeDeactivate bridge = (JSBridgeDeactivate) Jobs11.web(main).getJavascriptInterface("Android");
        bridge.receiveMessage("{\"type\":\"deactivate\"}");
        // The sheet must close and the catalogue reload. The end state then matches a logout, with
        // the SilkID key removed.
        AppRun.waitFor(() -> !main.isWebBottomSheetOpen() && Repository.getChannels().size() == 4, 20000);
        assertFalse(Repository.isLoggedIn());
        assertNull(Util.get(context, "SILK_ID_KEY", null));
        assertEquals("Sign in", Jobs11.userNameShown(profile));
        assertTrue(Jobs11.mw("gud", Repository.getSessionId()).contains("s_no_profile"));
    }

    @Test
    public void accountPagesOpenWithTheUrlsTheAppBuilds() {
        MainActivity main = AppRun.start().get();
        ProfileFragment profile = Jobs11.silkIdLogin(main);
        String token = Util.get(context, "SILK_ID_TOKEN", null);
        String base = StubServer.baseUrl() + "profile/en/";
        // items and pages are parallel arrays, so the i-th item must load base plus the i-th page.
        // Only the terms page carries no token.
        int[] items = {R.id.myPackages, R.id.changePassword, R.id.profileIcon, R.id.termsConditions};
        String[] pages = {"packages2?without_wrapper=true&token=" + token,
                "change-password2?without_wrapper=true&token=" + token,
                "profile2?without_wrapper=true&token=" + token, "terms?without_wrapper=true"};
        ShadowWebView web = Jobs11.web(main);
        for (int i = 0; i < items.length; i++) {
            Jobs11.click(profile.getView(), items[i]);
            assertTrue(main.isWebBottomSheetOpen());
            assertEquals(base + pages[i], web.getLastLoadedUrl());
            // A reply starting with "HTTP " is taken as a failed fetch, so each URL must answer
            // with a page.
            assertFalse(Jobs11.http(base + pages[i], null).startsWith("HTTP "));
            // The sheet is closed before the next item, so each click opens it afresh.
            main.closeWebBottomSheet();
        }
    }

    @Test
    public void privacyPolicyTheConfigurationOffersShowsAndOpensItsPage() {
        MainActivity main = AppRun.start().get();
        ProfileFragment profile = Jobs11.profileTab(main);
        // The item is visible because the configuration offers it, and its URL has no token.
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.privacyPolicy).getVisibility());
        Jobs11.click(profile.getView(), R.id.privacyPolicy);
        assertTrue(main.isWebBottomSheetOpen());
        assertEquals(StubServer.baseUrl() + "profile/en/privacy", Jobs11.web(main).getLastLoadedUrl());
    }

    @Test
    public void languageChangeReachesTheMiddlewareAndReloadsTheCatalogueInIt() {
        MainActivity main = AppRun.start().get();
        assertEquals("First Channel", Repository.getChannels().get(0).getName());
        ProfileFragment profile = Jobs11.profileTab(main);
        Jobs11.click(profile.getView(), R.id.settings);
        Dialog settings = Jobs11.dialog();
        Jobs11.click(settings.getWindow().getDecorView(), R.id.ge);
        AppRun.waitFor(() -> !settings.isShowing(), 20000);
        // The choice is stored under APP_LANGUAGE. The catalogue is reloaded with 4 channels, and
        // channel, VOD and UI strings all change to the new language.
        assertEquals("ge", Util.get(context, "APP_LANGUAGE", null));
        assertEquals(4, Repository.getChannels().size());
        assertEquals("პირველი არხი", Repository.getChannels().get(0).getName());
        assertEquals("მხატვრული ფილმები", Repository.getVideotekaList().get(0).getName());
        assertEquals("პარამეტრები", ((TextView) profile.getView().findViewById(R.id.settings)).getText().toString());
    }

    @Test
    @Config(shadows = ShadowPriletraNative.class)
    public void rewindDirectionAndStartMutedAreStoredAndUsed() {
        MainActivity main = AppRun.start().get();
        ProfileFragment profile = Jobs11.profileTab(main);
        Jobs11.click(profile.getView(), R.id.settings);
        Jobs11.click(Jobs11.dialog().getWindow().getDecorView(), R.id.right);
        // Choosing right stores changeDir as true and sets PixRewindHelper's static flag at once.
        assertTrue(Util.get(context, "changeDir", false));
        assertTrue(PixRewindHelper.changeDir);

        main.getBottomNavigationView().setSelectedItemId(R.id.tv);
        TVFragment tv = AppRun.waitFor(() -> main.getCurrentFragment() instanceof TVFragment
                && main.getCurrentFragment().getView() != null ? (TVFragment) main.getCurrentFragment() : null, 5000);
        Jobs11.click(tv.getView(), R.id.tvSettingsIcon);
        Jobs11.click(Jobs11.dialog().getWindow().getDecorView(), R.id.startMuted);
        // Start muted, chosen in the TV settings, is stored under INITIAL_MUTE.
        assertTrue(Util.get(context, "INITIAL_MUTE", false));

        // The static flag is cleared by hand, so that only the next start reading preferences can
        // set it again.
        PixRewindHelper.changeDir = false;
        MainActivity next = AppRun.start().get(); // the next start: the stored settings apply
        assertTrue(PixRewindHelper.changeDir);
        next.getBottomNavigationView().setSelectedItemId(R.id.tv);
        TVFragment tv2 = AppRun.waitFor(() -> next.getCurrentFragment() instanceof TVFragment
                && next.getCurrentFragment().getView() != null ? (TVFragment) next.getCurrentFragment() : null, 5000);
        View controls = tv2.getView().findViewById(R.id.controls);
        Jobs11.click(tv2.getView(), R.id.surfaceView); // hides the controls shown at the tune, then shows them
        AppRun.waitFor(() -> controls.getVisibility() == View.GONE, 5000);
        Jobs11.click(tv2.getView(), R.id.surfaceView);
        ImageView mute = tv2.getView().findViewById(R.id.muteIcon);
        // The mute icon was created from volume_mute, so the stored start-muted setting took
        // effect when the channel was tuned.
        assertEquals(R.drawable.volume_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }
}
