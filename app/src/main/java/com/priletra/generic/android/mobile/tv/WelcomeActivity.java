/*
 * Startup screen that decides how the app is entered. It reads a deep-link token and saved
 * credentials; when the biometric flag and a credential are stored, it asks for biometric
 * authentication or a 4-digit PIN before loading, and otherwise it starts NetworkTaskKt.loadData
 * directly. dataLoaded opens MainActivity and forceUpdate shows an update dialog; both are public.
 * postResume also calls dataLoaded when the repository already reports loaded data. The PIN code
 * shares pinStr, pinTryCounter and the dots and numbers rows between the text watcher, fillPin and
 * run, and the activity posts itself as the delayed Runnable that masks typed digits.
 */
package com.priletra.generic.android.mobile.tv;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager;
import com.priletra.generic.android.mobile.tv.helper.FAnalytics;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.helper.HelperK;
import com.priletra.generic.android.mobile.tv.networking.NetworkTaskKt;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.wang.avi.AVLoadingIndicatorView;
import com.wang.avi.R;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Implements Runnable so that fillPin can post this activity to handler as the step that turns
 * shown PIN digits back into dots. One onClick serves the update text, both force-update dialog
 * buttons and the fingerprint icon.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener, Runnable {

    private LinearLayout loader;
    private AVLoadingIndicatorView aviLoadingIndicator;
    private ImageView fingerprint;
    private Dialog forceUpdateDialog;
    private Dialog errorPopup;
    private TextView update;
    /**
     * Set true in onStop. When the connection comes back, waitConnection uses it to start a new
     * WelcomeActivity instead of reloading into views that are no longer on screen.
     */
    private boolean closed;
    private String credentialsKey;
    private String credentialsSilkId;
    private boolean biometric;
    /**
     * The stored PIN. A typed value is compared with it only once it has exactly 4 characters.
     */
    private String savedPin;
    /**
     * The current PIN text, copied on every text change. run reads its length to decide how many
     * dots are drawn filled, and the Done action compares it with savedPin.
     */
    private String pinStr = "";
    private Dialog pinDialog;
    public static final int MAX_PIN_TRY_COUNTER = 5;
    /**
     * Counts wrong 4-character entries. Once it reaches MAX_PIN_TRY_COUNTER, both openBiometrics
     * and fillPin refuse entry. It is set back to 0 five seconds after the lock, or in onStop.
     */
    private int pinTryCounter;
    /**
     * A single Handler, so that removeCallbacks(this) can cancel a pending masking run before a
     * new one is posted.
     */
    private Handler handler = new Handler();
    /**
     * Parallel rows in the PIN dialog: child i of dots and child i of numbers both stand for PIN
     * position i.
     */
    private FlexboxLayout dots;
    private FlexboxLayout numbers;
    /**
     * Recorded by the key listener before the text changes, so that fillPin can tell a deletion
     * from an added digit.
     */
    private boolean deleteKetWasClicked;
    /**
     * Last path segment of the launching data URI; for a URI ending in /abc it is abc. It stays
     * null when no URI was given.
     */
    private String token;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HelperK.Companion.startTimer();
        Intent intent = getIntent();
        Util.log("indent => " + intent);
        if (intent != null) {
            Uri url = intent.getData();
            Util.log("indent url => " + url);
            if (url != null) {
                token = url.getLastPathSegment();
                Util.log("indent token => " + token);
            }
        }

        Util.log("Mobile APP: " + Util.getStrFromRes(this, R.string.app_name));
        Util.log(Helper.getAppVersions(this));
        Util.logDeviceInfo(this);
        Util.disableLogs(true);
        Helper.initLanguage(this);
        setContentView(com.priletra.ottplayer.R.layout.welcome_screen);
        closed = false;

        update = findViewById(com.priletra.ottplayer.R.id.update);
        update.setOnClickListener(this);
        loader = findViewById(com.priletra.ottplayer.R.id.loader);
        aviLoadingIndicator = findViewById(com.priletra.ottplayer.R.id.aviLoadingIndicator);
        fingerprint = findViewById(com.priletra.ottplayer.R.id.fingerprint);
        fingerprint.setOnClickListener(this);
        TextView loading = findViewById(com.priletra.ottplayer.R.id.loading);
        Helper.setFont(this, loading, Helper.Font.ONLY_BOLD);

        // Each value falls back to null or false when it was never saved.
        credentialsSilkId = Util.get(this, "SILK_ID_KEY", null);
        credentialsKey = Util.get(this, "CREDENTIALS_KEY", null);
        biometric = Util.get(this, "BIOMETRIC_APP_ENTER", false);
        savedPin = Util.get(this, "BIOMETRIC_APP_ENTER_BACKUP_PIN", null);

        // && binds tighter than ||, so this means the biometric flag is set and at least one
        // credential is saved. In that case nothing is loaded here: onResume opens authentication,
        // and loading waits for authenticationIsDone.
        if (credentialsKey != null && biometric || credentialsSilkId != null && biometric) {
            Util.hide(loader);
        } else {
            // Without a network nothing starts here. onResume runs next and shows the error popup,
            // and its polling thread starts the load once the device is connected.
            if (Util.isNetworkConnected(this)) {
                NetworkTaskKt.loadData(WelcomeActivity.this);
                FAnalytics.Companion.startingApp();
            }
        }
    }

    /**
     * The proxy URL is stored before MainActivity is started, so it is saved by the time the next
     * screen begins. The token extra is added only when a deep link supplied one.
     */
    public void dataLoaded() {
        Intent intent = new Intent(this, MainActivity.class);
        if (!Util.isEmptyOrNull(token)) {
            intent.putExtra("TOKEN_INTENT_KEY_FROM_ANDROID_DEEP_LINK", token);
        }
        Util.add(WelcomeActivity.this, "SILK_CAST_PROXY_URL", AppConfig.getSilkCastProxyUrl());
        startActivity(intent);
    }

    /**
     * Runs after onCreate and after every return to the screen, so each branch here must be safe
     * to repeat.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Util.log("WelcomeActivity onResume");
        if (Util.isNetworkConnected(this)) {
            Util.clearDialog(errorPopup);
            if (credentialsKey != null && biometric || credentialsSilkId != null && biometric) {
                // Skips the biometric prompt while a PIN dialog is already open, so the prompt
                // does not cover a PIN entry in progress.
                if (pinDialog == null || !pinDialog.isShowing()) {
                    openBiometrics();
                }
            } else {
                postResume();
            }
        } else {
            networkErrorPopup();
        }
    }

    /**
     * Clears any earlier popup so only one is shown. Each call starts its own polling thread
     * through waitConnection.
     */
    private void networkErrorPopup() {
        Util.clearDialog(errorPopup);
        if (loader != null) {
            loader.setVisibility(View.GONE);
        }

        errorPopup = AppInfoManager.showErrorPopup(this,
                Util.getStrFromRes(this, com.priletra.ottplayer.R.string.noConnection));
        waitConnection();
    }

    /**
     * Shows the force-update dialog again, since onStop dismissed it. Otherwise it restarts the
     * loading animation on the UI thread through View.post.
     */
    private void postResume() {
        if (forceUpdateDialog != null) {
            forceUpdateDialog.show();
        } else if (aviLoadingIndicator != null) {
            aviLoadingIndicator.post(() -> {
                aviLoadingIndicator.invalidate();
                aviLoadingIndicator.requestLayout();
                aviLoadingIndicator.show();
                Util.log("WelcomeActivity onResume show loader ");
                // When the repository already holds loaded data but no session id, MainActivity is
                // started again without a new load.
                if (Util.isEmptyOrNull(Repository.getSessionId()) && Repository.isDataLoaded()) {
                    dataLoaded();
                }
            });
        }
    }

    /**
     * Polls once a second on a background thread. When connected, it switches to the UI thread
     * because dialogs and views may only be changed there. An interruption ends the thread without
     * action.
     */
    private void waitConnection() {
        new Thread() {
            @Override
            public void run() {
                try {
                    while (!Util.isNetworkConnected(WelcomeActivity.this)) {
                        Thread.sleep(1000);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.clearDialog(errorPopup);
                            if (closed) {
                                startActivity(new Intent(WelcomeActivity.this, WelcomeActivity.class));
                            } else {
                                if (loader != null) {
                                    loader.setVisibility(View.VISIBLE);
                                }
                                NetworkTaskKt.loadData(WelcomeActivity.this);
                                FAnalytics.Companion.startingApp();
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * The dialog is kept in a field so that postResume can show it again after a stop. The update
     * text is made visible so the store stays reachable after the dialog is cancelled.
     */
    public void forceUpdate() {
        Util.hide(loader);
        forceUpdateDialog = Util.create(this, false, true, true, com.priletra.ottplayer.R.layout.force_update);
        forceUpdateDialog.findViewById(com.priletra.ottplayer.R.id.cancel).setOnClickListener(this);
        forceUpdateDialog.findViewById(com.priletra.ottplayer.R.id.action).setOnClickListener(this);
        forceUpdateDialog.show();
        Util.show(update);
    }

    @Override
    public void onClick(View v) {
        // action and update both open the Play Store. cancel only dismisses the dialog and leaves
        // the update text showing. fingerprint retries authentication.
        switch (v.getId()) {
            case com.priletra.ottplayer.R.id.action:
            case com.priletra.ottplayer.R.id.update:
                Util.openPlayStore(this);
                break;
            case com.priletra.ottplayer.R.id.cancel:
                forceUpdateDialog.dismiss();
                break;
            case com.priletra.ottplayer.R.id.fingerprint:
                openBiometrics();
                break;
        }
    }

    /**
     * Resetting pinTryCounter means a lockout does not last past leaving the screen. The dialog
     * and animation hidden here are shown again by postResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        closed = true;
        pinTryCounter = 0;
        if (forceUpdateDialog != null) {
            forceUpdateDialog.dismiss();
        }
        if (aviLoadingIndicator != null) {
            aviLoadingIndicator.hide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.log("WelcomeActivity onDestroy");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Util.log("WelcomeActivity finalize");
    }

    /**
     * Checks the lock first, then asks whether weak or strong biometrics can be used. The four
     * listed states fall back to the PIN dialog; any other state goes on to the system prompt.
     */
    private void openBiometrics() {
        try {
            if (pinTryCounter >= MAX_PIN_TRY_COUNTER) {
                Util.toast(this, Util.getStrFromRes(this, com.priletra.ottplayer.R.string.blockAccount), true);
                return;
            }
            int biometricState = androidx.biometric.BiometricManager.from(this).canAuthenticate(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK |
                    androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
            );
            if (biometricState == androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
                    biometricState == androidx.biometric.BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ||
                    biometricState == androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ||
                    biometricState == androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {

                // no usable biometrics, fall back to the pin
                Util.toast(this, Util.getStrFromRes(this, com.priletra.ottplayer.R.string.ActivateBiometricsInfo2));
                Util.show(fingerprint);
                openWithPin();
                return;
            }
            // The callbacks run on the main executor, so they can change views directly.
            Executor executor = ContextCompat.getMainExecutor(this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(WelcomeActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                // Both lockout codes show a message and fall back to the PIN. A user cancel only
                // shows the fingerprint icon for a manual retry. The negative button, labelled
                // with the asGuest text, opens the PIN dialog. Other codes are only logged.
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Util.log("Authentication error: " + errString + " [" + errorCode + "]");
                    if (errorCode == BiometricPrompt.ERROR_LOCKOUT) { //7
                        Util.toast(WelcomeActivity.this, Util.getStrFromRes(WelcomeActivity.this, com.priletra.ottplayer.R.string.biometricErrorLockout), true);
                        Util.show(fingerprint);
                        openWithPin();
                    } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) { //9
                        Util.show(fingerprint);
                        Util.toast(WelcomeActivity.this, Util.getStrFromRes(WelcomeActivity.this, com.priletra.ottplayer.R.string.biometricErrorLockoutPermanent), true);
                        openWithPin();
                    } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) { //10
                        Util.show(fingerprint);
                    } else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) { // 13
                        Util.show(fingerprint);
                        openWithPin();
                    }
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    finishAuthentication();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }
            });

            // The builder needs negative button text when device credentials are not allowed.
            // Pressing that button yields ERROR_NEGATIVE_BUTTON, which is handled above.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(Util.getStrFromRes(this, com.priletra.ottplayer.R.string.biometricTitle))
                    .setSubtitle(Util.getStrFromRes(this, com.priletra.ottplayer.R.string.biometricSubTitle))
                    .setNegativeButtonText(Util.getStrFromRes(this, com.priletra.ottplayer.R.string.asGuest))
                    .build();
            biometricPrompt.authenticate(promptInfo);
            // The icon stays hidden while the prompt is up; the error branches show it again.
            Util.hide(fingerprint);
        } catch (Exception e) {
            Util.log("Problem in openBiometrics: " + e, Util.LogType.ERROR);
            Util.show(fingerprint);

        }
    }

    /**
     * Shared by biometric success and a PIN match. With the PIN dialog open, it shows the success
     * title and done icon for 500 ms before dismissing the dialog and continuing.
     */
    private void finishAuthentication() {
        if (pinDialog != null && pinDialog.isShowing()) {
            ((TextView) pinDialog.findViewById(androidx.media.R.id.title)).setText(Util.getStrFromRes(WelcomeActivity.this, com.priletra.ottplayer.R.string.biometricSettupSuccess));
            Util.show(pinDialog.findViewById(com.priletra.ottplayer.R.id.doneIcon));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pinDialog.dismiss();
                    authenticationIsDone();
                }
            }, 500
            );
        } else {
            authenticationIsDone();
        }
    }

    /**
     * Starts the same load as the non-biometric path in onCreate. Without a network it shows the
     * popup instead, whose thread restarts the load once connected.
     */
    private void authenticationIsDone() {
        if (Util.isNetworkConnected(this)) {
            Util.hide(fingerprint);
            Util.show(loader);
            NetworkTaskKt.loadData(WelcomeActivity.this);
            FAnalytics.Companion.startingApp();
        } else {
            networkErrorPopup();
        }
    }

    /**
     * Builds a new dialog on each call and replaces the field. The EditText holds the typed digits
     * while the dots and numbers rows display them. The show listener clicks dots after 500 ms so
     * focus and the keyboard come up without a tap.
     */
    private void openWithPin() {
        final EditText editText;
        final TextView title;
        try {
            pinDialog = Util.create(this, false, true, false, com.priletra.ottplayer.R.layout.pin);
            editText = pinDialog.findViewById(com.priletra.ottplayer.R.id.pin);
            title = pinDialog.findViewById(androidx.media.R.id.title);
            numbers = pinDialog.findViewById(com.priletra.ottplayer.R.id.numbers);
            dots = pinDialog.findViewById(com.priletra.ottplayer.R.id.dots);
            dots.setOnClickListener((view) -> {
                editText.requestFocus();
                Util.getKeyboard(this).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s == null) return;
                    pinStr = s.toString();
                    fillPin(s.toString(), dots, numbers, title);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });
            // Accepts only an exact 4-character match. Returning true for any other value consumes
            // Done, so the default handling that closes the keyboard is skipped. A match usually
            // fires first through fillPin on the fourth character.
            editText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (savedPin != null && pinStr != null && pinStr.length() == 4 && savedPin.equals(pinStr)) {
                        finishAuthentication();
                        return false;
                    }
                    return true;
                }
                return false;
            });
            // Returns false so the key still reaches the EditText. It only records whether the
            // latest event was a delete press.
            editText.setOnKeyListener((v, keyCode, event) -> {
                deleteKetWasClicked = keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN;
                return false;
            });

            pinDialog.setOnShowListener((dialog) -> editText.postDelayed(dots::performClick, 500));
            pinDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Under 4 characters, the title is reset. At 4, the value is compared with savedPin. With
     * savedPin "1234", typing "1235" shows incorrectPin and raises the counter to 1. The fifth
     * wrong entry closes the dialog, shows the block message, and sets the counter back to 0 after
     * 5 s.
     */
    private void fillPin(String pinValue, FlexboxLayout dots, FlexboxLayout numbers, TextView title) {
        try {
            if (pinValue == null || pinValue.length() != 4) {
                title.setText(Util.getStrFromRes(this, com.priletra.ottplayer.R.string.pin));
                title.setTextColor(Util.getColorFromRes(this, com.priletra.ottplayer.R.color.white));
            } else {
                if (savedPin == null) {
                    return;
                }
                if (savedPin.equals(pinValue)) {
                    finishAuthentication();
                } else {
                    title.setText(Util.getStrFromRes(this, com.priletra.ottplayer.R.string.incorrectPin));
                    title.setTextColor(Util.getColorFromRes(this, com.priletra.ottplayer.R.color.pinError));
                    pinTryCounter++;
                    if (pinTryCounter >= MAX_PIN_TRY_COUNTER) {
                        pinDialog = Util.clearDialog(pinDialog);
                        Util.toast(this, Util.getStrFromRes(this, com.priletra.ottplayer.R.string.blockAccount), true);
                        new Handler().postDelayed(() -> pinTryCounter = 0, TimeUnit.SECONDS.toMillis(5)); //later we allow user to enter again!
                        return;
                    }
                }
            }

            // Deleting from "123" to "12" gives a length of 2, so numbers child 2 is cleared and
            // dot 2 is shown grey. An empty value takes this branch too and resets position 0.
            if (deleteKetWasClicked || pinValue.isEmpty()) {
                deleteKetWasClicked = false;
                TextView number = (TextView) numbers.getChildAt(pinValue.length());
                number.setText("");
                View dot = dots.getChildAt(pinValue.length());
                dot.setBackgroundResource(com.priletra.ottplayer.R.drawable.fingerprint_pin_grey);
                Util.show(dot);
            } else {
                // Adding, from "12" to "123", puts '3' into numbers child 2 and makes dot 2
                // invisible so the digit is visible in its place.
                TextView number = (TextView) numbers.getChildAt(pinValue.length() - 1);
                number.setText(String.valueOf(pinValue.charAt(pinValue.length() - 1)));
                View dot = dots.getChildAt(pinValue.length() - 1);
                Util.invisible(dot);
            }
            // Restarts the 500 ms timer, so fast typing masks the digits only after the last
            // keystroke.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 500); //number animation
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every digit, draws positions 0 to pinStr.length()-1 as filled dots and the rest as
     * grey. For example, pinStr "12" with four dots gives dots 0 and 1 filled and dots 2 and 3
     * grey.
     */
    @Override
    public void run() { //call after 500 milliseconds to change number to the dot
        try {
            for (int i = 0; i < numbers.getChildCount(); i++) {
                TextView number = (TextView) numbers.getChildAt(i);
                number.setText("");
            }
            for (int i = 0; i < pinStr.length(); i++) {
                View dot = dots.getChildAt(i);
                dot.setBackgroundResource(com.priletra.ottplayer.R.drawable.fingerprint_pin_back);
                Util.show(dot);
            }
            for (int i = pinStr.length(); i < dots.getChildCount(); i++) {
                View dot = dots.getChildAt(i);
                dot.setBackgroundResource(com.priletra.ottplayer.R.drawable.fingerprint_pin_grey);
                Util.show(dot);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
