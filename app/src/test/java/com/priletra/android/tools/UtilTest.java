/*
 * Exercises Util's preference helpers and language setup under Robolectric. Values are written
 * with add, read back through get with a default whose type matches the stored value, and deleted
 * with remove. The MD5 helper is checked against a fixed digest, and initLang is checked by the
 * language it leaves in the activity's resource configuration.
 */
package com.priletra.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void preferencesKeepLoginStateAndPasswordIsSentAsMd5() {
        Application app = RuntimeEnvironment.getApplication();
        // Reading a key that has not been added yet returns the supplied default, here null.
        assertNull(Util.get(app, "CREDENTIALS_KEY", null));
        Util.add(app, "CREDENTIALS_KEY", "user:pwd");
        Util.add(app, "BIOMETRIC_APP_ENTER", true);
        assertEquals("user:pwd", Util.get(app, "CREDENTIALS_KEY", null));
        // The stored true wins over the boolean default false that is passed in.
        assertTrue(Util.get(app, "BIOMETRIC_APP_ENTER", false));
        Util.remove(app, "CREDENTIALS_KEY");
        Util.remove(app, "BIOMETRIC_APP_ENTER");
        assertNull(Util.get(app, "CREDENTIALS_KEY", null));
        // After remove, each read falls back to its default again, for the boolean key as well as
        // the string key.
        assertFalse(Util.get(app, "BIOMETRIC_APP_ENTER", false));

        // The expected value is the lowercase hexadecimal MD5 digest of "password".
        assertEquals("5f933566e6a228758725650790720349", Util.getMD5Encode("password"));
    }

    @Test
    public void georgianAppLanguageSetsTheKaLocale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Locale before = Locale.getDefault();
        try {
            // The app's code "ge" is not the locale language itself; initLang has to turn it into
            // "ka".
            Util.initLang(activity, "ge");
            assertEquals("ka", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
            // Switching back to "en" shows that initLang replaces the earlier locale rather than
            // keeping it.
            Util.initLang(activity, "en");
            assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            // The default locale is restored in finally, so a language switch here cannot leak
            // into later tests running in the same JVM.
            Locale.setDefault(before);
        }
    }
}
