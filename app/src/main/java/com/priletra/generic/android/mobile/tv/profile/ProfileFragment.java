/*
 * Builds the account screen: it inflates the layout, wires each row and icon to one click handler,
 * and switches between a logged-in and a logged-out look based on Repository.isLoggedIn(). A click
 * leads to one of several targets: a web bottom sheet hosted by MainActivity, the default browser,
 * a native login dialog, a logout confirmation dialog or a settings dialog. URLs are chosen by
 * whether a saved user key exists, whether the SilkId type is "done", and AppConfig values. Login,
 * logout and language changes go through NetworkTaskKt, which reports back through loggedIn,
 * loggedInSilkId, logOutWasDone and languageChanged. The fields hold the views found in initViews,
 * the open dialogs and the flags shared by clicks, lifecycle callbacks and those callbacks, so
 * initViews must run before any UI update.
 */
package com.priletra.generic.android.mobile.tv.profile;

import static com.priletra.android.tools.Util.add;
import static com.priletra.android.tools.Util.create;
import static com.priletra.android.tools.Util.dpToPixel;
import static com.priletra.android.tools.Util.get;
import static com.priletra.android.tools.Util.getColorFromRes;
import static com.priletra.android.tools.Util.getDisplayPoint;
import static com.priletra.android.tools.Util.getMD5Encode;
import static com.priletra.android.tools.Util.getStrFromRes;
import static com.priletra.android.tools.Util.hide;
import static com.priletra.android.tools.Util.hideKeyboard;
import static com.priletra.android.tools.Util.hidePassword;
import static com.priletra.android.tools.Util.isEmptyOrNull;
import static com.priletra.android.tools.Util.isNetworkConnected;
import static com.priletra.android.tools.Util.isPasswordVisible;
import static com.priletra.android.tools.Util.log;
import static com.priletra.android.tools.Util.show;
import static com.priletra.android.tools.Util.showPassword;
import static com.priletra.android.tools.Util.toast;
import static com.priletra.android.tools.config.AppConfig.getProfileUrl;
import static com.priletra.android.tools.config.AppConfig.getRegistrationUrl;
import static com.priletra.generic.android.mobile.tv.repository.Repository.getSaveUserKey;
import static com.priletra.generic.android.mobile.tv.repository.Repository.getSilkIdToken;
import static com.priletra.generic.android.mobile.tv.repository.Repository.getSilkIdType;
import static com.priletra.generic.android.mobile.tv.repository.Repository.isLoggedIn;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Account;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager;
import com.priletra.generic.android.mobile.tv.helper.FAnalytics;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.networking.NetworkTaskKt;
import com.priletra.generic.android.mobile.tv.networking.ServerResponse;
import com.priletra.generic.android.mobile.tv.pix.PixRewindHelper;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.ottplayer.R;

import java.util.Objects;

/**
 * Acting as the OnClickListener lets one onClick serve both the screen rows and the login dialog's
 * buttons. Acting as the OnDismissListener lets the fragment drop its login dialog reference when
 * that dialog closes.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener, DialogInterface.OnDismissListener {

    public static final int BIOMETRIC_AUTHENTICATION_REQUEST_CODE = 2222;
    /**
     * Set in onCreateView. View lookups wait until initViews runs from onActivityCreated, so they
     * must not happen earlier.
     */
    private View mainView;
    private ImageView profileIcon;
    private TextView userName;
    private ImageView logOut;
    private TextView cabinet;
    private TextView myPackages;
    private ImageView myPackagesIcon;
    private TextView changePassword;
    private ImageView changePasswordIcon;
    private View delimiter1;
    private TextView termsConditions;
    private TextView privacyPolicy;
    private ImageView privacyPolicyIcon;
    private View delimiter3;
    private TextView development;
    private TextView aboutApp;
    private ImageView aboutAppIcon;
    private TextView settings;
    /**
     * Rebuilt on each openSettings call. resetLanguage and languageChanged act on whichever
     * instance was built last.
     */
    private Dialog settingsDialog;
    /**
     * Dismissed in onStop when one is set.
     */
    private Snackbar snackbar;
    /**
     * Cleared when the user closes the dialog and again in logOutWasDone, so it is null whenever
     * no logout dialog is pending.
     */
    private Dialog logoutDialog;
    /**
     * Non-null only while the login dialog is open, because onDismiss clears it. login,
     * authorisationLoader and the login callbacks all check it before touching dialog views.
     */
    private Dialog loginDialog;
    private boolean undo;
    /**
     * Starts true and is toggled by the save-user row in the login dialog. It lives on this
     * fragment instance, so the choice survives closing and reopening the dialog. login and
     * loginSilkId pass it to Account.keepUserLoggedIn.
     */
    private boolean saveUser = true;
    /**
     * Set through the public openLoginDialogOnStart() and acted on in onResume. It is cleared in
     * onStop, so a request does not survive the fragment being stopped.
     */
    private boolean openLoginDialogOnStart;
    /**
     * Set through openPackageDialogOnStart() and acted on in onResume only when no login request
     * is pending. It is cleared only inside openPackageDialog.
     */
    private boolean openPackageDialogOnStart;
    /**
     * Created in onActivityCreated. It is used by the settings dialog for the biometric switch and
     * after login responses for the biometric prompt.
     */
    private Fingerprint fingerprint;

    /**
     * Keeps the inflated root so later lookups and the top-margin change can reach it.
     * attachToRoot is false so that the container adds the view itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mainView = inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * Looks up the screen's rows and icons and registers this fragment as their click handler. It
     * runs from onActivityCreated and again from deactivateSilkIdAcc; a second run fetches the
     * same views and reapplies the same listeners and layout rule.
     */
    private void initViews() {
        profileIcon = mainView.findViewById(R.id.profileIcon);
        profileIcon.setOnClickListener(this);
        userName = mainView.findViewById(R.id.userName);
        Helper.setFont(getActivity(), userName, Helper.Font.ONLY_BOLD);
        userName.setOnClickListener(this);
        logOut = mainView.findViewById(R.id.logOut);
        logOut.setOnClickListener(this);
        cabinet = mainView.findViewById(R.id.cabinet);
        cabinet.setOnClickListener(this);
        myPackages = mainView.findViewById(R.id.myPackages);
        myPackagesIcon = mainView.findViewById((R.id.myPackagesIcon));
        myPackagesIcon.setOnClickListener(this);
        myPackages.setOnClickListener(this);
        changePassword = mainView.findViewById(R.id.changePassword);
        changePasswordIcon = mainView.findViewById((R.id.changePasswordIcon));
        changePasswordIcon.setOnClickListener(this);
        changePassword.setOnClickListener(this);
        delimiter1 = mainView.findViewById(R.id.delimiter1);
        termsConditions = mainView.findViewById(R.id.termsConditions);
        termsConditions.setOnClickListener(this);
        privacyPolicy = mainView.findViewById(R.id.privacyPolicy);
        privacyPolicyIcon = mainView.findViewById(R.id.privacyPolicyIcon);
        privacyPolicy.setOnClickListener(this);
        delimiter3 = mainView.findViewById(R.id.delimiter3);

        // Where delimiter3 goes depends on whether the privacy policy row is shown. When it is,
        // the divider sits under privacyPolicy; otherwise it sits under termsConditions, so no gap
        // is left where the hidden row would be. The params object the view already holds is
        // changed in place.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) delimiter3.getLayoutParams();
        boolean available = Repository.getPrivacyPolicyAvailable();
        if(available) {
            Log.e("bugFixTest", "Privacy policy is available");
            privacyPolicy.setVisibility(View.VISIBLE);
            privacyPolicyIcon.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.BELOW, R.id.privacyPolicy);
        } else {
            Log.e("bugFixTest", "Privacy policy isn't available");
            privacyPolicy.setVisibility(View.GONE);
            privacyPolicyIcon.setVisibility(View.GONE);
            params.addRule(RelativeLayout.BELOW, R.id.termsConditions);
        }
        aboutApp = mainView.findViewById(R.id.aboutApp);
        aboutApp.setOnClickListener(this);
        aboutAppIcon = mainView.findViewById((R.id.aboutAppIcon));
        aboutAppIcon.setOnClickListener(this);
        settings = mainView.findViewById((R.id.settings));
        settings.setOnClickListener(this);
        View settingsIcon = mainView.findViewById(R.id.settingsIcon);
        settingsIcon.setOnClickListener(this);
        development = mainView.findViewById(R.id.development);
        // A long press on the development label opens a dialog listing Helper.getAppVersions.
        // Returning true consumes the press, so no click is sent afterwards.
        development.setOnLongClickListener((View view) -> {
            Dialog plugDialog = create(getActivity(), false, true, true, R.layout.version_view);
            ((TextView) plugDialog.findViewById(R.id.versions)).setText(Helper.getAppVersions(getActivity()));
            plugDialog.show();
            return true;
        });
    }

    /**
     * Builds the views here because mainView exists once onCreateView has returned. The cast to
     * FrameLayout.LayoutParams means the fragment's container must be a FrameLayout for the 50dp
     * top margin to apply.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainView.getLayoutParams();
        params.topMargin = (int) dpToPixel(getActivity(), 50);
        fingerprint = new Fingerprint(getActivity());
        // Picks the starting look from the stored login state. loginUi needs
        // Repository.getAccount() to be non-null at this point.
        if (isLoggedIn()) {
            loginUi();
        } else {
            logoutUi();
        }
    }

    /**
     * Without a network connection every click only shows the error popup. Otherwise the saved
     * language decides the URL path segment: "ge" becomes "ka" and any other value becomes "en".
     * For example, a saved "ge" produces getProfileUrl() + "ka/packages2?...". The stored
     * SILK_ID_TOKEN is used only in the branches where a saved user key exists.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        if(!isNetworkConnected(getActivity())) {
            AppInfoManager.showErrorPopup(getActivity(), null);
            return;
        }

        String lang = get(getActivity(), "APP_LANGUAGE", null);
        if (lang == null) lang = getStrFromRes(getActivity(), R.string.defaultLanguage);
        lang = "ge".equals(lang) ? "ka" : "en";
        String token = get(getActivity(), "SILK_ID_TOKEN",null);

        // The ids login, registration and passwordRecovery belong to the login dialog. They arrive
        // here because openLoginDialog registers this fragment on them.
        switch (view.getId()) {
            // Checks run in this order. A saved user key opens the SilkId packages page with the
            // stored token. Otherwise SilkId type "done" opens the same page with Repository's
            // token. Otherwise a non-empty configured package URL goes to the external browser.
            // Last comes the older packages page, which openWeb opens with the account credentials
            // as POST data.
            case R.id.myPackagesIcon:
            case R.id.myPackages:
                if (getSaveUserKey() != null) {
                    openWebSilkId(
                            getProfileUrl() + lang + "/packages2?without_wrapper=true&token=" + token,
                            R.string.myPackages
                    );
                } else if (Objects.equals(getSilkIdType(), "done")) {
                    Util.log("SilkId type is " + getSilkIdType() + " so opening SilkId package");
                    openWebSilkId(getProfileUrl() + lang + "/packages2?without_wrapper=true&token=" + getSilkIdToken(), R.string.myPackages);
                } else
                if (AppConfig.getPackageUrl() != null && !AppConfig.getPackageUrl().isEmpty()) {
                    openDefBrowser(AppConfig.getPackageUrl());
                } else {
                    openWeb(getProfileUrl() + lang + "/packages?without_wrapper=true", R.string.myPackages);
                }
                break;
            // Uses the same order as packages, but with no external-browser option. The older
            // change-password page is opened through openWeb and so needs account data.
            case R.id.changePasswordIcon:
            case R.id.changePassword:
                if (getSaveUserKey() != null) {
                    openWebSilkId(
                            getProfileUrl() + lang + "/change-password2?without_wrapper=true&token=" + token,
                            R.string.changePassword);
                } else if (Objects.equals(getSilkIdType(), "done")) {
                    Util.log("SilkId type is " + getSilkIdType() + " so opening SilkId change password");
                    openWebSilkId(getProfileUrl() + lang + "/change-password2?without_wrapper=true&token=" + getSilkIdToken(), R.string.changePassword);
                } else
                    openWeb(getProfileUrl() + lang + "/change-password?without_wrapper=true", R.string.changePassword);
                break;
            // The two SilkId branches open the profile page. Otherwise the user is sent to log in.
            // DisableSilkId set to true forces the native dialog. A non-empty proxy URL opens the
            // authorization sheet, for example proxy + "ka/?session_id=" + the session id. Any
            // other case falls back to the native dialog.
            case R.id.profileIcon:
            case R.id.userName:

                if (getSaveUserKey() != null) {
                    openWebSilkId(
                            getProfileUrl() + lang + "/profile2?without_wrapper=true&token=" + token,
                            R.string.profile
                    );
                } else if (Objects.equals(getSilkIdType(), "done")) {
                    Util.log(getProfileUrl() + lang + "/profile2?without_wrapper=true");
                    openWebSilkId(getProfileUrl() + lang + "/profile2?without_wrapper=true&token=" + getSilkIdToken(), R.string.profile);
                } else {
                    if(Boolean.TRUE.equals(AppConfig.getDisableSilkId())) {
                        Util.log("DisableSilkId => true => Open old authorization");
                        openLoginDialog();
                    } else if (AppConfig.getSILKIDProxyUrl() != null && !AppConfig.getSILKIDProxyUrl().isEmpty()) {
                        Util.log("Open silk id authorization with url => " + AppConfig.getSILKIDProxyUrl() + lang);
                        openAuthWeb(AppConfig.getSILKIDProxyUrl() + lang
                                        + "/?session_id=" + Repository.getSessionId(),
                                R.string.authorisation
                        );
                    } else {
                        Util.log("SILKIDProxyUrl => " + AppConfig.getSILKIDProxyUrl() + " Open old authorization");
                        openLoginDialog();
                    }
                }
                break;
            case R.id.logOut:
                logout();
                break;
            case R.id.login:
                login();
                break;
            // Dismissing first fires onDismiss, which clears loginDialog before the next page
            // opens. With no registration URL configured, the in-app registration page is used;
            // otherwise the configured URL opens in the browser.
            case R.id.registration:
                loginDialog.dismiss();
                if(getRegistrationUrl() == null){
                    openRegistration(getProfileUrl() + lang + "/registration?without_wrapper=true", R.string.registration);
                }else {
                    openDefBrowser(getRegistrationUrl());
                }
                break;
            // The recovery page reuses the same bottom-sheet opener as terms and conditions.
            case R.id.passwordRecovery:
                loginDialog.dismiss();
                openTermsAndConditions(getProfileUrl() + lang + "/recover?without_wrapper=true", R.string.passwordRecovery);
                break;
            // All three branches build the same terms URL and call the same opener, so the result
            // does not depend on login type.
            case R.id.termsConditions:
                if (getSaveUserKey() != null) {
                    openTermsAndConditions(getProfileUrl() + lang + "/terms?without_wrapper=true", R.string.termsConditions);
                } else if (Objects.equals(getSilkIdType(), "done")) {
                    Util.log("SilkId type is " + getSilkIdType() + " so opening SilkId termsConditions");
                    openTermsAndConditions(getProfileUrl() + lang + "/terms?without_wrapper=true", R.string.termsConditions);
                } else
                    openTermsAndConditions(getProfileUrl() + lang + "/terms?without_wrapper=true", R.string.termsConditions);
                break;
            // The privacy URL has no without_wrapper parameter and opens through MainActivity's
            // privacy-policy-specific sheet.
            case R.id.privacyPolicy:
                openPrivacyPolicy(getProfileUrl() + lang + "/privacy", R.string.privacyPolicy);
                break;
            case R.id.aboutAppIcon:
            case R.id.aboutApp:
                openAboutApp();
                break;
            case R.id.settingsIcon:
            case R.id.settings:
                openSettings();
                break;
        }
    }

    /**
     * Hands the URL to any app that handles ACTION_VIEW. startActivity throws
     * ActivityNotFoundException if no such app exists.
     */
    private void openDefBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Any exception, including a ClassCastException when the host is not MainActivity, is logged
     * and swallowed. The analytics call comes after the cast, so it is skipped in that case.
     */
    private void openAboutApp() {
        try {
            ((MainActivity) getActivity()).openAboutApp();
            FAnalytics.Companion.about();
        } catch (Exception e) {
            Util.log("openAboutApp: " + e.toString());
        }
    }

    /**
     * Builds a new settings dialog on every call and highlights the current language and rewind
     * direction. Choosing a language saves it to preferences, applies it with Util.initLang, asks
     * the server to switch, and relabels the screen through resetLanguage. languageChanged then
     * closes the dialog.
     */
    private void openSettings() {
        TextView ge;
        TextView en;
        ImageView left;
        ImageView right;
        settingsDialog = Util.create(getActivity(), false, true, true, R.layout.settings);
        ge = settingsDialog.findViewById(R.id.ge);
        en = settingsDialog.findViewById(R.id.en);
        String lang = get(getActivity(), "APP_LANGUAGE", null);
        if (lang == null) lang = getStrFromRes(getActivity(), R.string.defaultLanguage);
        // Only an exact "ge" highlights the first button; any other stored or default value
        // highlights English.
        boolean geSelected = lang.equals("ge");
        if (geSelected) {
            en.setTextColor(getColorFromRes(getActivity(), R.color.white));
            en.setBackgroundColor(getColorFromRes(getActivity(), android.R.color.transparent));
            ge.setTextColor(getColorFromRes(getActivity(), R.color.bottomNavigation));
            ge.setBackgroundResource(R.drawable.settings_fill_back);
        } else {
            ge.setTextColor(getColorFromRes(getActivity(), R.color.white));
            ge.setBackgroundColor(getColorFromRes(getActivity(), android.R.color.transparent));
            en.setTextColor(getColorFromRes(getActivity(), R.color.bottomNavigation));
            en.setBackgroundResource(R.drawable.settings_fill_back);
        }
        ge.setOnClickListener((View view) -> {
            Util.add(getActivity(), "APP_LANGUAGE", "ge");
            Util.initLang(getActivity(), "ge");
            en.setTextColor(getColorFromRes(getActivity(), R.color.white));
            en.setBackgroundColor(getColorFromRes(getActivity(), android.R.color.transparent));
            ge.setTextColor(getColorFromRes(getActivity(), R.color.bottomNavigation));
            ge.setBackgroundResource(R.drawable.settings_fill_back);
            // Both language buttons stay disabled so that a second tap cannot start another change
            // while the first is running. The next openSettings builds fresh, enabled buttons.
            en.setEnabled(false);
            ge.setEnabled(false);
            NetworkTaskKt.Companion.changeLanguage(this);
            resetLanguage();

        });
        en.setOnClickListener((View view) -> {
            add(getActivity(), "APP_LANGUAGE", "en");
            Util.initLang(getActivity(), "en");
            ge.setTextColor(getColorFromRes(getActivity(), R.color.white));
            ge.setBackgroundColor(getColorFromRes(getActivity(), android.R.color.transparent));
            en.setTextColor(getColorFromRes(getActivity(), R.color.bottomNavigation));
            en.setBackgroundResource(R.drawable.settings_fill_back);
            en.setEnabled(false);
            ge.setEnabled(false);
            NetworkTaskKt.Companion.changeLanguage(this);
            resetLanguage();
        });
        // Reloads the stored direction, defaulting to false, into the static
        // PixRewindHelper.changeDir, so the shared flag matches preferences whenever the dialog
        // opens. False highlights left and true highlights right.
        PixRewindHelper.changeDir = get(getActivity(), "changeDir", false);
        left = settingsDialog.findViewById(R.id.left);
        right = settingsDialog.findViewById(R.id.right);
        if (PixRewindHelper.changeDir) {
            right.setBackgroundResource(R.drawable.settings_fill_back);
            right.setColorFilter(getColorFromRes(getActivity(), R.color.bottomNavigation), PorterDuff.Mode.SRC_IN);
            left.setBackgroundColor(getColorFromRes(getActivity(), android.R.color.transparent));
            left.setColorFilter(getColorFromRes(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
        } else {
            left.setBackgroundResource(R.drawable.settings_fill_back);
            left.setColorFilter(getColorFromRes(getActivity(), R.color.bottomNavigation), PorterDuff.Mode.SRC_IN);
            right.setBackgroundColor(getColorFromRes(getActivity(), android.R.color.transparent));
            right.setColorFilter(getColorFromRes(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
        }
        // Each direction button writes both the static flag and the "changeDir" preference. That
        // keeps the rest of the app and the next dialog open in agreement.
        left.setOnClickListener((View view) -> {
            PixRewindHelper.changeDir = false;
            add(getActivity(), "changeDir", PixRewindHelper.changeDir);
            left.setBackgroundResource(R.drawable.settings_fill_back);
            left.setColorFilter(getColorFromRes(getActivity(), R.color.bottomNavigation), PorterDuff.Mode.SRC_IN);
            right.setBackgroundColor(getColorFromRes(getActivity(), android.R.color.transparent));
            right.setColorFilter(getColorFromRes(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
        });

        right.setOnClickListener((View view) -> {
            PixRewindHelper.changeDir = true;
            add(getActivity(), "changeDir", PixRewindHelper.changeDir);
            right.setBackgroundResource(R.drawable.settings_fill_back);
            right.setColorFilter(getColorFromRes(getActivity(), R.color.bottomNavigation), PorterDuff.Mode.SRC_IN);
            left.setBackgroundColor(getColorFromRes(getActivity(), android.R.color.transparent));
            left.setColorFilter(getColorFromRes(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
        });
        // The Fingerprint helper adds its biometric on/off control to this dialog. It is skipped
        // if onActivityCreated has not yet created the helper.
        if(fingerprint != null) fingerprint.setupBiometricOnOff(settingsDialog);
        settingsDialog.show();
    }

    /**
     * Relabels the screen and the open settings dialog with strings in the newly applied language.
     * It also locks the dialog and shows its progress bar while the server-side change runs, and
     * relies on settingsDialog having been built by openSettings. Views that the layout may lack
     * are null-checked before use.
     */
    private void resetLanguage() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).initAboutApp();
        }
        settingsDialog.setCanceledOnTouchOutside(false);
        settingsDialog.setCancelable(false);
        if (settingsDialog != null) {
            TextView language = settingsDialog.findViewById(R.id.languageText);
            language.setText(getStrFromRes(getActivity(), R.string.language));
            settingsDialog.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            TextView direction = settingsDialog.findViewById(R.id.directionText);
            if (direction != null) {
                direction.setText(getStrFromRes(getActivity(), R.string.swipeRewindDir));
            }
        }
        // The header shows the account's full name when logged in and the authorisation prompt
        // otherwise, matching loginUi and logoutUi.
        String uName = isLoggedIn() ? Repository.getAccount().getFullName() : getStrFromRes(getActivity(), R.string.authorisation);
        userName.setText(uName);
        termsConditions.setText(getStrFromRes(getActivity(), R.string.termsConditions));
        privacyPolicy.setText(getStrFromRes(getActivity(), R.string.privacyPolicy));
        settings.setText(getStrFromRes(getActivity(), R.string.settings));
        myPackages.setText(getStrFromRes(getActivity(), R.string.myPackages));
        changePassword.setText(getStrFromRes(getActivity(), R.string.changePassword));
        TextView developmentText = mainView.findViewById(R.id.development);
        if (developmentText != null) {
            developmentText.setText(getStrFromRes(getActivity(), R.string.development));
        }
        if (aboutApp != null) {
            aboutApp.setText(getStrFromRes(getActivity(), R.string.aboutApp));
        }
    }

    /**
     * Like the other openers below, this casts the host to MainActivity, so the fragment must be
     * hosted there. Unlike them, it passes no fragment to the sheet.
     */
    private void openAuthWeb(String url, int name) {
        ((MainActivity) getActivity()).showWebBotSht(url, null, name);
    }

    /**
     * Uses the same MainActivity method as openWebSilkId; only the callers' URLs differ.
     */
    private void openTermsAndConditions(String url, int name) {
        ((MainActivity) getActivity()).showWebBottomSheetBehavior(url, null, name, this);
    }

    private void openRegistration(String url, int name) {
        ((MainActivity) getActivity()).showWebBottomSheetBehaviorRegistration(url, null, name, this);
    }

    private void openPrivacyPolicy(String url, int name) {
        ((MainActivity) getActivity()).showWebBottomSheetBehaviorPP(url, null, name, this);
    }

    private void openWebSilkId(String url, int name) {
        ((MainActivity) getActivity()).showWebBottomSheetBehavior(url, null, name, this);
    }

    /**
     * Builds a form body from the stored account, for example "u=name&p=HASH&s=SALT", and passes
     * its bytes (the platform default charset, UTF-8 on Android) to the sheet as POST data. With
     * no account or no account data, it only logs and opens nothing. Errors from the sheet are
     * logged and swallowed.
     */
    private void openWeb(String url, int name) {
        MainActivity mainActivity = (MainActivity) getActivity();
        Account account = Repository.getAccount();
        if (account != null && account.hasData()) {
            String postStr = "u=" + account.getUserName()+ "&";
            postStr += "p=" + account.getHash()+ "&";
            postStr += "s=" + account.getSalt();
            byte[] postData = postStr.getBytes();
            try {
                log("url: " + url);
                mainActivity.showWebBottomSheetBehavior(url, postData, name, this);
            } catch (Exception e) {
                log("WebActivity error: " + e.toString());
            }
        } else {
            log("hash salt is empty: " + url);
        }
    }
    /**
     * Removes the same four stored keys as the logout confirmation and clears the saved user key,
     * then rebuilds the views and shows the logged-out look. No server logout request is made
     * here.
     */
    public void deactivateSilkIdAcc(ProfileFragment profileFragment){
        Util.remove(getActivity(), "BIOMETRIC_APP_ENTER");
        Util.remove(getActivity(), "BIOMETRIC_APP_ENTER_BACKUP_PIN");
        Util.remove(getActivity(), "SILK_ID_KEY");
        Util.remove(getActivity(), "SILK_ID_TOKEN");
        Repository.setSaveUserKey(null);
        initViews();
        logoutUi();
    }

    /**
     * The confirm button shows the loader and starts the server logout. It then clears the stored
     * biometric and SilkId keys and switches to the logged-out look right away, without waiting
     * for the server. logOutWasDone later closes the dialog.
     */
    private void logout() {
        logoutDialog = create(getActivity(), false, true, true, R.layout.log_out_dialog);
        logoutDialog.findViewById(R.id.close).setOnClickListener((View view) -> {
            logoutDialog.dismiss();
            logoutDialog = null;
        });
        logoutDialog.findViewById(R.id.logout).setOnClickListener((View view) -> {
            logOutLoader(true);
            NetworkTaskKt.Companion.logout(this);
            Util.remove(getActivity(), "BIOMETRIC_APP_ENTER");
            Util.remove(getActivity(), "BIOMETRIC_APP_ENTER_BACKUP_PIN");
            Util.remove(getActivity(), "SILK_ID_KEY");
            Util.remove(getActivity(), "SILK_ID_TOKEN");
            Repository.setSaveUserKey(null);
            logoutUi();
        });
        logoutDialog.show();
    }

    /**
     * True locks the dialog and swaps both buttons for a progress bar. False restores the
     * cancelable state and the buttons.
     */
    private void logOutLoader(boolean show) {
        if (show) {
            logoutDialog.setCancelable(false);
            logoutDialog.setCanceledOnTouchOutside(false);
            logoutDialog.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            logoutDialog.findViewById(R.id.close).setVisibility(View.GONE);
            logoutDialog.findViewById(R.id.logout).setVisibility(View.GONE);
        } else {
            logoutDialog.setCancelable(true);
            logoutDialog.setCanceledOnTouchOutside(true);
            logoutDialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
            logoutDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);
            logoutDialog.findViewById(R.id.logout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears only the pending login request here; a pending package request stays set for the next
     * resume.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (snackbar != null) {
            snackbar.dismiss();
        }
        openLoginDialogOnStart = false;
    }

    /**
     * If both start flags are set, the login request wins and the package request waits. The
     * profile analytics event is logged on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
            ((MainActivity) getActivity()).silkCastIconleftOf(-1);
        if (openLoginDialogOnStart) {
            openLoginDialog();
        } else if (openPackageDialogOnStart) {
            openPackageDialog();
        }
        FAnalytics.Companion.profile();
    }

    /**
     * Clears the flag first so that the next resume does not reopen the page. It always opens the
     * older packages page through openWeb, which does nothing without account data.
     */
    private void openPackageDialog() {
        openPackageDialogOnStart = false;
        String lang = get(getActivity(), "APP_LANGUAGE", null);
        if (lang == null) lang = getStrFromRes(getActivity(), R.string.defaultLanguage);
        lang = "ge".equals(lang) ? "ka" : "en";
        openWeb(getProfileUrl() + lang + "/packages?without_wrapper=true", R.string.myPackages);
    }
    /**
     * Runs only when the SilkId type is "done". It stores a fresh Account carrying just the
     * keep-logged-in choice before the network task starts, and loggedInSilkId receives the
     * answer. In any other state it only logs.
     */
    public void loginSilkId() {
        if(Objects.equals(Repository.getSilkIdType(), "done")) {
            Account account = new Account();
            account.keepUserLoggedIn(saveUser);
            Repository.setAccount(account);
            authorisationLoader(true);
            NetworkTaskKt.Companion.loginSilkId(this);
        } else
        {
            Log.e("bugFix", "silk id type is not done" + Repository.getSilkIdType());
        }
    }
    /**
     * Checks the user name and then the password, marks the first empty field as required and
     * stops there. The password is hashed with getMD5Encode before it goes into the Account. The
     * account is placed in Repository before NetworkTaskKt.login runs, and loggedIn receives the
     * reply.
     */
    private void login() {
        if (loginDialog == null) return;
        Editable userNameText = ((TextInputEditText) loginDialog.findViewById(R.id.userNameEditText)).getText();
        if (userNameText == null || isEmptyOrNull(userNameText.toString())) {
            ((TextInputLayout) loginDialog.findViewById(R.id.userNameLayout)).setError(
                    getStrFromRes(getActivity(), R.string.necessaryFiled)
            );
            return;
        }
        Editable passwordText = ((TextInputEditText) loginDialog.findViewById(R.id.passwordEditText)).getText();
        if (passwordText == null || isEmptyOrNull(passwordText.toString())) {
            ((TextInputLayout) loginDialog.findViewById(R.id.passwordLayout)).setError(
                    getStrFromRes(getActivity(), R.string.necessaryFiled)
            );
            return;
        }
        Account account = new Account();
        account.keepUserLoggedIn(saveUser);
        account.setUserName(userNameText.toString());
        account.setPassword(getMD5Encode(passwordText.toString()));
        Repository.setAccount(account);
        authorisationLoader(true);
        NetworkTaskKt.Companion.login(this);
    }

    /**
     * Loading hides the keyboard, locks the dialog and replaces the login button with a progress
     * bar. False restores them so the user can retry after wrong credentials.
     */
    private void authorisationLoader(boolean loading) {
        if(loginDialog == null) return;
        if (loading) {
            hideKeyboard(getActivity(), loginDialog.findViewById(R.id.passwordEditText).getWindowToken());
            loginDialog.setCancelable(false);
            loginDialog.setCanceledOnTouchOutside(false);
            loginDialog.findViewById(R.id.login).setVisibility(View.GONE);
            loginDialog.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            loginDialog.setCancelable(true);
            loginDialog.setCanceledOnTouchOutside(true);
            loginDialog.findViewById(R.id.login).setVisibility(View.VISIBLE);
            loginDialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * A user who is already logged in gets the older profile page instead of the dialog. Otherwise
     * the width is min(screen width − 20dp, 360dp) and the height is fixed at 380dp. For example,
     * on a 1080px-wide screen at density 3 this gives min(1020, 1080) = 1020px.
     */
    private void openLoginDialog() {
        if(isLoggedIn()) {
            String lang = get(getActivity(), "APP_LANGUAGE", null);
            if (lang == null) lang = getStrFromRes(getActivity(), R.string.defaultLanguage);
            lang = "ge".equals(lang) ? "ka" : "en";
            openWeb(
                    getProfileUrl() + lang + "/profile?without_wrapper=true",
                    R.string.profile);
            return;
        }
        loginDialog = create(getActivity(), false, true, true, R.layout.authorisation);
        // Registering this fragment as the dismiss listener makes onDismiss clear loginDialog
        // however the dialog closes.
        loginDialog.setOnDismissListener(this);

        loginDialog.findViewById(R.id.login).setOnClickListener(this);
        loginDialog.findViewById(R.id.registration).setOnClickListener(this);
        loginDialog.findViewById(R.id.passwordRecovery).setOnClickListener(this);
        Point point = getDisplayPoint(getActivity());
        int uiMaxWidth = (int) dpToPixel(getActivity(), 360);
        int layoutWidth = uiMaxWidth;
        if (point != null) {
            float delta = dpToPixel(getActivity(), 20);
            layoutWidth = (int) Math.min(point.x - delta, uiMaxWidth);
        }
        loginDialog.getWindow().setLayout(layoutWidth, (int) dpToPixel(getActivity(), 380));
        loginDialog.show();

        ImageView saveUserCheck = loginDialog.findViewById(R.id.saveUserCheck);
        RelativeLayout saveUserL = loginDialog.findViewById(R.id.saveUserL);
        TextView saveUserText = loginDialog.findViewById(R.id.saveUserText);
        // Posting waits for layout so that the measured widths are real. The row is widened by
        // 53dp past its measured width. The check mark is then placed to match saveUser: checked
        // moves it to the text width plus 30dp with the check image, and unchecked puts it back at
        // 0 with no image.
        saveUserL.post(() -> {
            float padding = dpToPixel(getActivity(), 53);
            int width = (int) (saveUserL.getMeasuredWidth() + padding);
            ViewGroup.LayoutParams params = saveUserL.getLayoutParams();
            params.width = width;
            saveUserL.invalidate();
            saveUserL.requestLayout();
            if (saveUser) {
                // The second setBackgroundResource call replaces the first, so the checked state
                // ends with filter_check_mark_back.
                saveUserCheck.setBackgroundResource(R.drawable.save_user_back);
                saveUserCheck.setImageResource(R.drawable.check_mark);
                saveUserCheck.setBackgroundResource(R.drawable.filter_check_mark_back);
                saveUserCheck.setTranslationX(saveUserText.getMeasuredWidth() + dpToPixel(getActivity(), 30));
            } else {
                saveUserCheck.setBackgroundResource(R.drawable.save_user_back);
                saveUserCheck.setImageBitmap(null);
                saveUserCheck.animate().translationX(0);
            }
        });
        // Each tap flips saveUser and animates the mark over 150ms between the same two positions
        // the initial placement uses.
        saveUserL.setOnClickListener((View view) -> {
            if (saveUser) {
                saveUser = false;
                saveUserCheck.animate().translationX(0)
                        .setDuration(150).start();
                saveUserCheck.setBackgroundResource(R.drawable.save_user_back);
                saveUserCheck.setImageBitmap(null);
            } else {
                saveUser = true;
                saveUserCheck.animate().translationX(saveUserText.getMeasuredWidth() + dpToPixel(getActivity(), 30))
                        .setDuration(150)
                        .start();
                saveUserCheck.setBackgroundResource(R.drawable.save_user_back);
                saveUserCheck.setImageResource(R.drawable.check_mark);
                saveUserCheck.setBackgroundResource(R.drawable.filter_check_mark_back);
            }
        });
        ImageView passwordOnOff = loginDialog.findViewById(R.id.passwordOnOff);
        // A layout without the eye icon ends setup here, leaving password visibility fixed.
        if (passwordOnOff == null) return;
        // Toggles between hidden and visible text and swaps the eye icon. It then moves the cursor
        // to the end, because changing the input transformation can reset the selection; that step
        // is skipped when the text is empty.
        passwordOnOff.setOnClickListener((View view) -> {
            TextInputEditText passwordEditText = loginDialog.findViewById(R.id.passwordEditText);
            if (passwordEditText == null) return;
            if (isPasswordVisible(passwordEditText)) {
                hidePassword(passwordEditText);
                passwordOnOff.setImageResource(R.drawable.eye_on);
            } else {
                showPassword(passwordEditText);
                passwordOnOff.setImageResource(R.drawable.eye_off);
            }
            Editable editable = passwordEditText.getText();
            if (editable == null) return;
            String txt = editable.toString();
            if (isEmptyOrNull(txt)) return;
            passwordEditText.setSelection(txt.length());
        });

    }

    /**
     * Only the login dialog uses this listener, so loginDialog here is the dialog being dismissed.
     * Clearing it makes later login callbacks skip dialog updates.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        hideKeyboard(loginDialog.getWindow());
        loginDialog = null;
    }

    /**
     * Wrong credentials show the error, re-enable the form and clear the stored account, but only
     * while the dialog is open. Any other response closes the dialog and, 100ms later, checks
     * Repository again: it shows the logged-in look, or a server-error toast with the logged-out
     * look. Whatever the response, a biometric prompt is offered only when a saved user key is
     * present.
     */
    public void loggedInSilkId(ServerResponse response) {
        Log.e("bugFix", "loggedInSilkId from ProfileFragment");
        if (response == ServerResponse.INCORRECT_CREDENTIALS) {
            Log.e("bugFix", "loggedInSilkId from ProfileFragment if statement");
            if (loginDialog != null) {
                TextView error = loginDialog.findViewById(R.id.error);
                error.setVisibility(View.VISIBLE);
                authorisationLoader(false);
                Repository.setAccount(null);
            }
        } else {
            Log.e("bugFix", "loggedInSilkId from ProfileFragment else statement");
            if (loginDialog != null) {
                loginDialog.dismiss();
            }
            FAnalytics.Companion.login();

            // The no-argument Handler binds to the calling thread's Looper, so this callback must
            // arrive on a thread that has one, such as the main thread.
            new Handler().postDelayed(() -> {
                if (Repository.isLoggedIn()) {
                    Log.e("bugFix", "loggedInSilkId from ProfileFragment if from Repository.isLoggedIn()");
                    loginUi();
                } else {
                    Log.e("bugFix", "loggedInSilkId from ProfileFragment else from Repository.isLoggedIn()");
                    toast(getActivity(), getStrFromRes(getActivity(), R.string.loginServerError));
                    logoutUi();
                }
            }, 100);
        }
        Log.e("bugFix", "loggedInSilkId from ProfileFragment fingerprint != null");
        if (fingerprint != null && !Util.isEmptyOrNull(getSaveUserKey())) {
            fingerprint.promptToOpenAppWithBiometrics();
        }
    }
    /**
     * Follows the same flow as loggedInSilkId. The difference is the biometric prompt, which is
     * offered whenever the Fingerprint helper exists, even after wrong credentials.
     */
    public void loggedIn(ServerResponse response) {
        if (response == ServerResponse.INCORRECT_CREDENTIALS) {
            if (loginDialog != null) {
                TextView error = loginDialog.findViewById(R.id.error);
                error.setVisibility(View.VISIBLE);
                authorisationLoader(false);
                Repository.setAccount(null);
            }
        } else {
            if (loginDialog != null) {
                loginDialog.dismiss();
            }
            FAnalytics.Companion.login();

            new Handler().postDelayed(() -> {
                if (Repository.isLoggedIn()) {
                    loginUi();
                } else {
                    toast(getActivity(), getStrFromRes(getActivity(), R.string.loginServerError));
                    logoutUi();
                }
            }, 100);
        }
        if (fingerprint != null) {
            fingerprint.promptToOpenAppWithBiometrics();
        }
    }

    /**
     * Requires a non-null account in Repository. cabinet is not shown here even though logoutUi
     * hides it.
     */
    private void loginUi() {
        userName.setText(Repository.getAccount().getFullName());

        show(myPackages);
        show(myPackagesIcon);
        show(changePassword);
        show(changePasswordIcon);
        show(delimiter1);
        show(logOut);
    }

    /**
     * Hides every account-only row and puts the authorisation prompt in the header, which makes
     * the header open the login flow when clicked.
     */
    private void logoutUi() {
        userName.setText(getStrFromRes(getActivity(), R.string.authorisation));

        hide(cabinet);
        hide(myPackages);
        hide(myPackagesIcon);
        hide(changePassword);
        hide(changePasswordIcon);
        hide(delimiter1);
        hide(logOut);
    }

    /**
     * Only sets the flag; the dialog opens on the next onResume, unless onStop clears the flag
     * first.
     */
    public void openLoginDialogOnStart() {
        openLoginDialogOnStart = true;
    }

    /**
     * Dismisses the confirmation if it is still open and always drops the reference.
     */
    public void logOutWasDone() {
        log("logOutWasDone");
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }
        logoutDialog = null;
    }

    /**
     * Closes the settings dialog once the server language change finishes. resetLanguage made the
     * dialog non-cancelable, so the user cannot close it while the change is running.
     */
    public void languageChanged() {
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
    }
    /**
     * Only sets the flag; onResume opens the page when no login request is pending.
     */
    public void openPackageDialogOnStart() {
        openPackageDialogOnStart = true;
    }
}
