/*
 * Runs the app lock end to end under Robolectric, against StubServer on port 8089, with
 * AppRun.newProcess resetting the app's statics before and after each test. The lock lives in
 * three preferences: saved credentials, the BIOMETRIC_APP_ENTER flag and a backup PIN.
 * lockedWithPin seeds them so that WelcomeActivity starts locked. ShadowBiometricManager and
 * ShadowBiometricPrompt script the biometric outcome. pinDialog and AppRun.waitFor run the main
 * looper while background loading goes on, so each step waits for a visible result rather than a
 * fixed time.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priletra.android.tools.Util;
import com.priletra.generic.android.mobile.tv.profile.ProfileFragment;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.server.StubServer;

/** J3 app lock at start (biometric prompt, PIN fallback), J4 app-lock set-up and toggle. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * The application context the app also uses, so preferences written here are the ones the app
     * reads.
     */
    private final Context context = Jobs11.context();

    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
        // Clears the statics that an earlier test's app left behind in the shared JVM.
        AppRun.newProcess();
    }

    @After
    public void stopServers() {
        // The reset runs again before the server stops, so the session keep-alive and the app left
        // running are shut down first.
        AppRun.newProcess();
        StubServer.stop();
    }

    private ShadowBiometricManager biometrics() {
        // The shadow of the system BiometricManager, through which a test decides what the device
        // can authenticate with.
        return Shadow.extract(context.getSystemService(BiometricManager.class));
    }

    /**
     * Writes the three values that make the next start locked: the credentials to log in with, the
     * lock flag, and the PIN that unlocks it.
     */
    private void lockedWithPin(String pin) {
        Util.add(context, "CREDENTIALS_KEY", Jobs11.DEMO_CREDENTIALS);
        Util.add(context, "BIOMETRIC_APP_ENTER", true);
        Util.add(context, "BIOMETRIC_APP_ENTER_BACKUP_PIN", pin);
    }

    private static Dialog pinDialog(Dialog not) {
        // Waits up to 5 s for a showing dialog with a pin field that is not the dialog passed in,
        // so passing the previous dialog makes it wait for a new one.
        return AppRun.waitFor(() -> Jobs11.dialog() != not && Jobs11.dialog().findViewById(R.id.pin) != null
                && Jobs11.dialog().isShowing() ? Jobs11.dialog() : null, 5000);
    }

    /**
     * Digits are entered by setting the text directly, with no key events.
     */
    private static void type(Dialog pin, String digits) {
        ((TextView) pin.findViewById(R.id.pin)).setText(digits);
    }

    private static String title(Dialog pin) {
        return ((TextView) pin.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void lockedStartFallsBackToThePinAndOnlyTheRightPinLoadsTheData() {
        lockedWithPin("2468");
        biometrics().setCanAuthenticate(true);
        ActivityController<WelcomeActivity> welcome = Jobs11.launch();
        // Waits until the biometric prompt is up before answering it.
        AppRun.waitFor(ShadowBiometricPrompt::getCurrentPrompt, 5000);
        // The lockout error makes the app show the retry toast and fall back to the PIN dialog.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        Dialog pin = pinDialog(null);
        assertEquals("Too many attempts. Try again later.", ShadowToast.getTextOfLatestToast());

        type(pin, "1357");
        // A wrong PIN only changes the title; even after 500 ms no session has been created.
        assertEquals("Incorrect PIN", title(pin));
        Jobs11.pause(500);
        assertNull(Repository.getSessionId());
        TvJobs.idle(500);
        type(pin, "");  // emptied without a delete key, as a cut does: the dots are grey again
        TvJobs.idle(500);
        // After clearing, the first dot's background is the grey drawable again.
        assertEquals(R.drawable.fingerprint_pin_grey, shadowOf(((ViewGroup) pin.findViewById(R.id.dots)).getChildAt(0).getBackground()).getCreatedFromResId());

        type(pin, "2468");
        // The right PIN logs in with the saved credentials and starts the next activity; up to 20
        // s is allowed for the network round trip.
        AppRun.waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity(), 20000);
        assertFalse(pin.isShowing());
        // The account name comes from the stub server, which shows that the login actually ran.
        assertEquals("Demo User", Repository.getAccount().getFullName());
    }

    @Test
    public void fiveWrongPinsBlockTheLockForAWhile() {
        lockedWithPin("2468");
        // With no biometrics enrolled, the app shows a toast and goes straight to the PIN dialog
        // without a prompt.
        biometrics().setAuthenticatorType(android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        ActivityController<WelcomeActivity> welcome = Jobs11.launch();
        assertEquals("No biometrics set up on this device. Enter your PIN.", ShadowToast.getTextOfLatestToast());
        Dialog pin = pinDialog(null);
        // Five wrong PINs close the dialog and block the lock.
        for (String wrong : new String[]{"0000", "1111", "2222", "3333", "4444"}) {
            type(pin, wrong);
        }
        assertFalse(pin.isShowing());
        assertEquals("Too many wrong attempts. Try again in a few seconds.", ShadowToast.getTextOfLatestToast());

        View fingerprint = welcome.get().findViewById(R.id.fingerprint);
        ShadowToast.reset();
        // While the lock is blocked, a tap on the fingerprint button only repeats the toast, and
        // the current dialog is still the old one.
        fingerprint.performClick();
        assertEquals("Too many wrong attempts. Try again in a few seconds.", ShadowToast.getTextOfLatestToast());
        assertSame(pin, Jobs11.dialog());

        // Moving the looper clock forward by 5 s ends the block, so the next tap opens a new PIN
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fingerprint.performClick();
        Dialog again = pinDialog(pin);
        type(again, "2468");
        AppRun.waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity(), 20000);
    }

    /** Passes the biometric prompt, then gives the PIN twice; returns the repeat dialog. */
    private static Dialog passPromptAndGivePin(Dialog offer, String first, String repeat) {
        // The prompt has to succeed before the PIN dialog appears.
        AppRun.waitFor(ShadowBiometricPrompt::getCurrentPrompt, 5000);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Dialog pin = pinDialog(offer);
        type(pin, first);
        // next confirms the first PIN and opens a second dialog for the repeat.
        Jobs11.click(pin.getWindow().getDecorView(), R.id.next);
        Dialog again = pinDialog(pin);
        type(again, repeat);
        return again;
    }

    @Test
    public void afterLoginThePinGivenTwiceIsStoredAndAMismatchIsShown() {
        biometrics().setCanAuthenticate(true);
        MainActivity main = AppRun.start().get();
        Dialog login = Jobs11.loginDialog(main);
        Jobs11.typeAndLogin(login, "demo", "demo123");
        // After login, a dialog other than the login one appears and offers the lock; waiting for
        // any dialog but the login dialog catches it.
        Dialog offer = AppRun.waitFor(() -> Jobs11.dialog() != login ? Jobs11.dialog() : null, 20000);

        // Accepting the offer starts the biometric prompt.
        Jobs11.click(offer.getWindow().getDecorView(), R.id.yes);
        Dialog repeat = passPromptAndGivePin(offer, "2468", "1357");
        // A repeat that differs from the first PIN shows the error title, hides next, and leaves
        // the lock off.
        assertEquals("Incorrect PIN", title(repeat));
        assertEquals(View.GONE, repeat.findViewById(R.id.next).getVisibility());
        assertFalse(Util.get(context, "BIOMETRIC_APP_ENTER", false));

        type(repeat, "");  // emptied without a delete key, as a cut does
        type(repeat, "2468");
        // With a matching repeat, next stores the PIN and turns the lock on.
        Jobs11.click(repeat.getWindow().getDecorView(), R.id.next);
        assertTrue(Util.get(context, "BIOMETRIC_APP_ENTER", false));
        assertEquals("2468", Util.get(context, "BIOMETRIC_APP_ENTER_BACKUP_PIN", null));
    }

    @Test
    public void theSettingsSwitchTurnsTheLockOnAndOff() {
        Util.add(context, "SILK_ID_KEY", "SK-9b1e2c7d");
        biometrics().setCanAuthenticate(true);
        MainActivity main = AppRun.start().get();
        ProfileFragment profile = Jobs11.profileTab(main);
        Jobs11.click(profile.getView(), R.id.settings);
        Dialog settings = Jobs11.dialog();
        CompoundButton lock = settings.findViewById(R.id.fingerprint);
        // Biometrics are available, so the lock row is shown, and its switch starts unchecked.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.fingerprintLayout).getVisibility());
        assertFalse(lock.isChecked());

        // Turning the switch on closes settings and runs the same prompt-and-PIN setup as the
        // offer after login.
        lock.performClick();
        assertFalse(settings.isShowing());
        Dialog repeat = passPromptAndGivePin(settings, "1357", "1357");
        Jobs11.click(repeat.getWindow().getDecorView(), R.id.next);
        assertEquals("1357", Util.get(context, "BIOMETRIC_APP_ENTER_BACKUP_PIN", null));

        Jobs11.click(profile.getView(), R.id.settings);
        CompoundButton again = Jobs11.dialog().findViewById(R.id.fingerprint);
        assertTrue(again.isChecked());
        // Reopened settings show the switch checked; turning it off clears the flag and removes
        // the backup PIN.
        again.performClick();
        assertFalse(Util.get(context, "BIOMETRIC_APP_ENTER", false));
        assertNull(Util.get(context, "BIOMETRIC_APP_ENTER_BACKUP_PIN", null));
    }
}
