package com.priletra.generic.android.mobile.tv;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.priletra.android.tools.BitmapCash;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.filter.Filter;
import com.priletra.generic.android.mobile.tv.helper.FAnalytics;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.home.HomeFragment;
import com.priletra.generic.android.mobile.tv.networking.NetworkTask;
import com.priletra.generic.android.mobile.tv.networking.SessionManager;
import com.priletra.generic.android.mobile.tv.networking.StatisticsServerParam;
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCast;
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCastCallback;
import com.priletra.generic.android.mobile.tv.pix.PixRewindHelper;
import com.priletra.generic.android.mobile.tv.profile.ProfileFragment;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.repository.RepositoryK;
import com.priletra.generic.android.mobile.tv.search.SearchAdapter;
import com.priletra.generic.android.mobile.tv.silkcast.SilkCastUI;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.generic.android.mobile.tv.vod.VodFragment;
import com.priletra.generic.android.mobile.tv.vod.content.VodPlayerFragment;
import com.priletra.generic.android.mobile.tv.vod.grid.VodGridFragment;
import com.priletra.ottplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The single activity after the start screen. Bottom navigation switches the fragments of
 * fragmentList in R.id.fragmentContainer: 0 home, 1 TV, then the Amediateka VOD page (only when
 * Amediateka is on), the Videoteka VOD page and the profile ("others"), so profile is 4 with
 * Amediateka and 3 without. On top of them it hosts the search, the grid buttons, a VOD bottom
 * sheet holding VodPlayerFragment, a web bottom sheet and the about page.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Name of the JavaScript interface the web pages post their messages to, e.g.
     * Android.receiveMessage(text).
     */
    private static final String JS_INTERFACE_NAME = "Android";

    /**
     * Made in onCreate; stays null when Firebase can not be set up, and FAnalytics then drops its
     * events.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    private final List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Menu item id of each fragment of fragmentList, at the same index.
     */
    private final List<Integer> menuItemIds = new ArrayList<>();
    private VodFragment amediatekaFragment;
    private VodFragment videotekaFragment;
    private ProfileFragment profileFragment;
    private Fragment currentFragment;
    private int currentFragmentIndex;

    private BottomNavigationView bottomNavigationView;
    private AppBarLayout appBarLayout;
    private EditText searchEditText;
    private RecyclerView searchRecyclerView;
    private View filterButton;
    private View clearHistoryButton;
    private View silkCastIcon;
    private List<VodCategory> filterGenres;
    private boolean clearAmediatekaHistory;

    /**
     * Present only while the VOD bottom sheet is open.
     */
    private VodPlayerFragment vodContentFragment;
    private BottomSheetBehavior<View> vodContentBottomSheetBehavior;

    private BottomSheetBehavior<View> webBottomSheetBehavior;
    private WebView webView;
    private TextView webBottomSheetTitle;
    private boolean webBottomSheetOpen;

    private View aboutAppLayout;

    /**
     * Deep-link pairing token handed over by WelcomeActivity, until clearToken.
     */
    private String token;

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    /** Made once as the app process starts (App.onCreate), so WelcomeActivity's events are logged too. */
    static void initFirebaseAnalytics(Context context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            firebaseAnalytics = null;
            Util.log("Can not make firebase analytics: " + e, Util.LogType.ERROR);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FAnalytics.Companion.appStarted();
        Helper.initLanguage(this);
        setContentView(R.layout.activity_main);

        token = getIntent().getStringExtra(Helper.TOKEN_INTENT);

        // The swipe-rewind direction chosen in the profile settings.
        PixRewindHelper.changeDir = Util.get(this, "changeDir", false);

        // The Others tab shows its Privacy policy item when the loaded configuration has the page.
        Repository.setPrivacyPolicyAvailable(AppConfig.getIsPrivacyPolicyAvailable());

        // The live pix strip (PicsRewind) reads this cache; sized like the VOD one.
        if (PixRewindHelper.bitmapCash == null) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            PixRewindHelper.bitmapCash = new BitmapCash(activityManager != null
                    ? 1024 * 1024 * activityManager.getMemoryClass() : 1024 * 1024 / 2);
        }

        appBarLayout = findViewById(R.id.appBarLayout);
        initFragments();
        initBottomNavigation();
        initSearch();
        initGridButtons();
        initVodContentBottomSheet();
        initWebBottomSheet();
        initAboutApp();
        findViewById(R.id.aboutAppClose).setOnClickListener(v -> closeAboutApp());

        silkCastIcon = findViewById(R.id.silkCastIcon);
        silkCastIcon.setOnClickListener(v -> openSilkCast());
        // SilkCastUI clears its dialog and camera when this activity stops.
        getLifecycle().addObserver(SilkCastUI.INSTANCE);

        // Popping a grid (Back) makes the page below it current again and drops the grid buttons.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (fragment != null) {
                currentFragment = fragment;
            }
            if (!(fragment instanceof VodGridFragment)) {
                hideAllGridButtons();
            }
        });

        replaceFragment(this, false, 0);
    }

    private void initFragments() {
        fragmentList.add(new HomeFragment());
        menuItemIds.add(R.id.home);
        fragmentList.add(new TVFragment());
        menuItemIds.add(R.id.tv);
        if (AppConfig.getIsAmediatekaOn()) {
            amediatekaFragment = new VodFragment();
            amediatekaFragment.setVideoteka(false);
            amediatekaFragment.setData(Repository.getaMediatekaList());
            fragmentList.add(amediatekaFragment);
            menuItemIds.add(R.id.amediateka);
        }
        videotekaFragment = new VodFragment();
        videotekaFragment.setVideoteka(true);
        videotekaFragment.setData(Repository.getVideotekaList());
        fragmentList.add(videotekaFragment);
        menuItemIds.add(R.id.videoteka);
        profileFragment = new ProfileFragment();
        fragmentList.add(profileFragment);
        menuItemIds.add(R.id.others);
    }

    private void initBottomNavigation() {
        bottomNavigationView = findViewById(R.id.nav_view);
        if (amediatekaFragment == null) {
            bottomNavigationView.getMenu().removeItem(R.id.amediateka);
        }
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{Util.getColorFromRes(this, R.color.silkLite), Util.getColorFromRes(this, R.color.white)});
        bottomNavigationView.setItemIconTintList(colors);
        bottomNavigationView.setItemTextColor(colors);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int index = menuItemIds.indexOf(item.getItemId());
            if (index < 0) {
                return false;
            }
            closeVodPage();
            closeWebBottomSheet();
            closeAboutApp();
            closeSearch();
            // Callers that already called replaceFragment for this page only select its item.
            if (index != currentFragmentIndex || currentFragment != fragmentList.get(index)) {
                replaceFragment(this, true, index);
            }
            return true;
        });
    }

    /**
     * Shows fragment index of fragmentList in R.id.fragmentContainer. Grids opened over the
     * current page are dropped first.
     */
    public void replaceFragment(AppCompatActivity activity, boolean animate, int index) {
        if (index < 0 || index >= fragmentList.size()) {
            Util.log("replaceFragment: no fragment with index " + index, Util.LogType.ERROR);
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        hideAllGridButtons();

        Fragment fragment = fragmentList.get(index);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
        currentFragmentIndex = index;
    }

    public BottomNavigationView getBottomNavigationView() {
        return bottomNavigationView;
    }

    public List<Fragment> getFragmentList() {
        return fragmentList;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    public int getCurrentFragmentIndex() {
        return currentFragmentIndex;
    }

    /**
     * Called when a data load started while this activity was current has finished: the VOD pages
     * get the loaded lists and the page on screen is built again.
     */
    public void dataLoaded() {
        if (amediatekaFragment != null) {
            amediatekaFragment.setData(Repository.getaMediatekaList());
        }
        videotekaFragment.setData(Repository.getVideotekaList());

        Fragment fragment = currentFragment;
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().detach(fragment).commitNowAllowingStateLoss();
        fragmentManager.beginTransaction().attach(fragment).commitNowAllowingStateLoss();
    }

    /**
     * Switches to the TV page, which then plays channel.
     */
    public void selectChannelMenuItem(Channel channel) {
        TVFragment tvFragment = (TVFragment) fragmentList.get(1);
        tvFragment.setData(channel);
        if (currentFragment == tvFragment) {
            tvFragment.tuneToContent(channel);
            return;
        }
        bottomNavigationView.setSelectedItemId(R.id.tv);
    }

    public void selectHomeMenuItem() {
        bottomNavigationView.setSelectedItemId(R.id.home);
    }

    /**
     * Undoes TVFragment's hiding of the app bar (height 0, gone).
     */
    public void expandActionBar() {
        appBarLayout.getLayoutParams().height = (int) Util.dpToPixel(this, 50f);
        appBarLayout.setVisibility(View.VISIBLE);
        appBarLayout.setExpanded(true);
        appBarLayout.requestLayout();
    }

    /**
     * Moves the cast icon to position index of the app bar's icon row (0 first, -1 last) and shows
     * it when SilkCast is on and a proxy URL is configured.
     */
    public void silkCastIconleftOf(int index) {
        ViewGroup row = (ViewGroup) silkCastIcon.getParent();
        row.removeView(silkCastIcon);
        row.addView(silkCastIcon, index);
        boolean visible = Util.getBoolFromRes(this, R.bool.silkCast)
                && !Util.isEmptyOrNullOrNullStr(AppConfig.getSilkCastProxyUrl());
        silkCastIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMenuVisibility(boolean visible) {
        bottomNavigationView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Login from the VOD page: closes it and opens the login dialog on the profile page.
     */
    public void goToPairActivation() {
        closeVodPage();
        openLoginDialogOnStart();
        replaceFragment(this, true, fragmentList.indexOf(profileFragment));
        bottomNavigationView.setSelectedItemId(R.id.others);
    }

    public void openLoginDialogOnStart() {
        profileFragment.openLoginDialogOnStart();
    }

    public void openPackageDialogOnStart() {
        profileFragment.openPackageDialogOnStart();
    }

    // ---- VOD content bottom sheet ----

    private void initVodContentBottomSheet() {
        vodContentBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.vodContentContainer));
        vodContentBottomSheetBehavior.setHideable(true);
        vodContentBottomSheetBehavior.setSkipCollapsed(true);
        vodContentBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        vodContentBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Dragged down by the user.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && vodContentFragment != null) {
                    closeVodPage();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Opens the VOD bottom sheet with vodCategory. An open sheet stops the title it played first.
     * videoteka is not needed here: the category itself tells its catalogue.
     */
    public void showVodContent(VodCategory vodCategory, boolean videoteka) {
        if (vodContentFragment == null) {
            vodContentFragment = new VodPlayerFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.vodContentContainer, vodContentFragment)
                    .commitNowAllowingStateLoss();
        } else {
            vodContentFragment.stopPlayer();
        }
        vodContentFragment.updateData(vodCategory);
        setMenuVisibility(false);
        vodContentBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Stops the player (its position goes to the history), removes VodPlayerFragment and hides
     * the sheet. Does nothing more when the sheet is closed.
     */
    public void closeVodPage() {
        VodPlayerFragment fragment = vodContentFragment;
        if (fragment == null) {
            return;
        }
        vodContentFragment = null;
        fragment.stopPlayer();
        getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        vodContentBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        setMenuVisibility(true);
    }

    public boolean isVodBottomSheetOpen() {
        return vodContentFragment != null;
    }

    public VodPlayerFragment getVodContentFragment() {
        return vodContentFragment;
    }

    public BottomSheetBehavior<View> getVodContentBottomSheetBehavior() {
        return vodContentBottomSheetBehavior;
    }

    // ---- web bottom sheet ----

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebBottomSheet() {
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webBottomSheetTitle = findViewById(R.id.webBottomSheetTitle);
        findViewById(R.id.webBottomSheetClose).setOnClickListener(v -> closeWebBottomSheet());

        webBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.webBottomSheet));
        webBottomSheetBehavior.setHideable(true);
        webBottomSheetBehavior.setSkipCollapsed(true);
        webBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        webBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN && webBottomSheetOpen) {
                    closeWebBottomSheet();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Loads url (posted with postData when given) into the web sheet, with bridge as the page's
     * JavaScript interface, and opens the sheet.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    private void openWebBottomSheet(String url, byte[] postData, int titleRes, Object bridge) {
        webBottomSheetTitle.setText(titleRes);
        webView.removeJavascriptInterface(JS_INTERFACE_NAME);
        webView.addJavascriptInterface(bridge, JS_INTERFACE_NAME);
        if (postData != null) {
            webView.postUrl(url, postData);
        } else {
            webView.loadUrl(url);
        }
        webBottomSheetOpen = true;
        webBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * SilkID login page; its messages go to JSBridge.
     */
    public void showWebBotSht(String url, byte[] postData, int titleRes) {
        openWebBottomSheet(url, postData, titleRes, new JSBridge(this));
    }

    /**
     * Profile pages; their messages go to JSBridgeDeactivate.
     */
    public void showWebBottomSheetBehavior(String url, byte[] postData, int titleRes, ProfileFragment profileFragment) {
        openWebBottomSheet(url, postData, titleRes, new JSBridgeDeactivate(this, profileFragment));
    }

    public void showWebBottomSheetBehaviorRegistration(String url, byte[] postData, int titleRes, ProfileFragment profileFragment) {
        openWebBottomSheet(url, postData, titleRes, new JSBridgeDeactivate(this, profileFragment));
    }

    public void showWebBottomSheetBehaviorPP(String url, byte[] postData, int titleRes, ProfileFragment profileFragment) {
        openWebBottomSheet(url, postData, titleRes, new JSBridgeDeactivate(this, profileFragment));
    }

    public void closeWebBottomSheet() {
        if (!webBottomSheetOpen) {
            return;
        }
        webBottomSheetOpen = false;
        webView.stopLoading();
        webBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public boolean isWebBottomSheetOpen() {
        return webBottomSheetOpen;
    }

    // ---- search ----

    private void initSearch() {
        searchEditText = findViewById(R.id.searchEditText);
        searchRecyclerView = findViewById(R.id.searchRecyclerView);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.searchIcon).setOnClickListener(v -> openSearch());

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSearchKeyboard();
                search(v.getText().toString());
                return true;
            }
            return false;
        });
    }

    private void search(String text) {
        String query = text.trim();
        if (query.isEmpty() || !isSearchOpen()) {
            return;
        }
        NetworkTask.search(this, query);
    }

    private boolean isSearchOpen() {
        return searchEditText.getVisibility() == View.VISIBLE;
    }

    private void openSearch() {
        searchEditText.setVisibility(View.VISIBLE);
        searchRecyclerView.setVisibility(View.VISIBLE);
        searchEditText.requestFocus();
        InputMethodManager keyboard = Util.getKeyboard(this);
        if (keyboard != null) {
            keyboard.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Shows the results SearchManager left in Repository's search list, unless the search was
     * closed meanwhile.
     */
    public void searchedData() {
        if (!isSearchOpen()) {
            return;
        }
        searchRecyclerView.setAdapter(new SearchAdapter(this, Repository.getSearchList()));
        FAnalytics.Companion.searched();
    }

    public void closeSearch() {
        if (!isSearchOpen()) {
            return;
        }
        hideSearchKeyboard();
        searchEditText.setVisibility(View.GONE);
        searchEditText.setText("");
        searchRecyclerView.setVisibility(View.GONE);
        searchRecyclerView.setAdapter(null);
    }

    public void hideSearchKeyboard() {
        Util.hideKeyboard(this, searchEditText.getWindowToken());
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    // ---- grid buttons ----

    private void initGridButtons() {
        filterButton = findViewById(R.id.filterButton);
        filterButton.setOnClickListener(v -> new Filter(this, filterGenres));
        clearHistoryButton = findViewById(R.id.clearHistoryButton);
        clearHistoryButton.setOnClickListener(v -> {
            RepositoryK.Companion.clearAllHistoryFromServer();
            FAnalytics.Companion.clearHistory(clearAmediatekaHistory ? "amediateka" : "videoteka");
        });
    }

    /**
     * Shows the filter button, which opens the genre Filter over genres.
     */
    public void showFilter(boolean show, List<VodCategory> genres) {
        filterGenres = genres;
        clearHistoryButton.setVisibility(View.GONE);
        filterButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the button that clears the whole watch history.
     */
    public void showClearAllHistory(boolean amediateka) {
        clearAmediatekaHistory = amediateka;
        filterButton.setVisibility(View.GONE);
        clearHistoryButton.setVisibility(View.VISIBLE);
    }

    public void hideAllGridButtons() {
        filterButton.setVisibility(View.GONE);
        clearHistoryButton.setVisibility(View.GONE);
    }

    /**
     * From the Filter: the shown grid gets the children of the selected genres; no selection
     * restores its own list.
     */
    public void filterVodGridFragment(List<VodCategory> selected) {
        if (!(currentFragment instanceof VodGridFragment)) {
            return;
        }
        VodGridFragment vodGridFragment = (VodGridFragment) currentFragment;
        if (selected.isEmpty()) {
            vodGridFragment.loaded(null);
            return;
        }
        vodGridFragment.loading();
        NetworkTask.filter(selected, this, vodGridFragment.isVideoteka());
    }

    public void vodGridFragmentFiltered(List<VodCategory> genres) {
        if (currentFragment instanceof VodGridFragment) {
            ((VodGridFragment) currentFragment).loaded(genres);
        }
    }

    // ---- SilkCast ----

    public void openSilkCast() {
        SilkCastUI.open(this);
    }

    public String getToken() {
        return token;
    }

    public void clearToken() {
        token = null;
    }

    /**
     * A deep-link token opens the pairing sheet, whose PairedDeviceListUpdater pairs it once the
     * proxy has answered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!Util.isEmptyOrNull(token)) {
            openSilkCast();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // SilkCastUI asked for the camera to scan the TV's QR code; opening again goes on from there.
        if (requestCode == SilkCastUI.CAMERA_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SilkCastUI.open(this);
        }
    }

    // ---- about ----

    public void openAboutApp() {
        initAboutApp();
        aboutAppLayout.setVisibility(View.VISIBLE);
    }

    /**
     * (Re)writes the about page's texts in the current language.
     */
    public void initAboutApp() {
        aboutAppLayout = findViewById(R.id.aboutAppLayout);
        ((TextView) findViewById(R.id.aboutAppTitle)).setText(Util.getStrFromRes(this, R.string.aboutApp));
        ((TextView) findViewById(R.id.aboutAppVersion)).setText(getString(R.string.mainAboutAppVersion,
                Util.getStrFromRes(this, R.string.app_name), Util.getAppVersionName(this)));
    }

    private boolean closeAboutApp() {
        if (aboutAppLayout.getVisibility() != View.VISIBLE) {
            return false;
        }
        aboutAppLayout.setVisibility(View.GONE);
        return true;
    }

    /**
     * Back closes, in turn, the about page, the web sheet, the VOD sheet and the search before it
     * leaves a grid or the activity.
     */
    @Override
    public void onBackPressed() {
        if (closeAboutApp()) {
            return;
        }
        if (webBottomSheetOpen) {
            closeWebBottomSheet();
        } else if (isVodBottomSheetOpen()) {
            closeVodPage();
        } else if (isSearchOpen()) {
            closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        SessionManager.stopSessionKeepAlive();
        StatisticsServerParam.clear((TVFragment) fragmentList.get(1));
        SilkCastCallback.Companion.dismissPopup();
        SilkCast.Companion.dismiss();
        super.onDestroy();
    }
}
