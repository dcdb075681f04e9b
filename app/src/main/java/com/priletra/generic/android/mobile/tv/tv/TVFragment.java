/*
 * Plays TV on one PriletraPlayer held in a static field, tuning it to a Channel either live or at
 * a past time, and reacting to the player's status and server callbacks on the UI thread. Tuning
 * starts in tuneToContent or tuneToTime. Each runs the channel-package check, then either tunes
 * through an aQua server chosen by AquaLoadBalancer or tunes directly, and then refreshes the info
 * bar, the list highlight and the statistics. When a balancer-chosen server fails,
 * serverStatusCallback calls the same methods again with retry feedback; when a direct tune fails,
 * it shows an info dialog instead. The layout switches between a portrait stack and a full-screen
 * landscape view with a side sheet, an EPG panel that slides open over the channel list, and
 * controls that fade out three seconds after the last tap.
 */
package com.priletra.generic.android.mobile.tv.tv;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.priletra.android.client.lib.PriletraPlayer;
import com.priletra.android.logger.Logger;
import com.priletra.android.tools.Net;
import com.priletra.android.tools.PlayMode;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.base.ChannelPackage;
import com.priletra.android.tools.base.Command;
import com.priletra.android.tools.base.Epg;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.android.tools.config.OTTParams;
import com.priletra.aqua.load.balancer.AquaItem;
import com.priletra.aqua.load.balancer.AquaLoadBalancer;
import com.priletra.aqua.load.balancer.AquaLoadBalancerCallback;
import com.priletra.aqua.load.balancer.AquaLoadBalancerFeedback;
import com.priletra.aqua.load.balancer.AquaStatus;
import com.priletra.aqua.load.balancer.Feedback;
import com.priletra.aqua.load.balancer.StreamingProtocol;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.customview.SideSheet;
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager;
import com.priletra.generic.android.mobile.tv.helper.FAnalytics;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.helper.HelperK;
import com.priletra.generic.android.mobile.tv.helper.Statistic;
import com.priletra.generic.android.mobile.tv.networking.ChannelManager;
import com.priletra.generic.android.mobile.tv.networking.NetworkTask;
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCast;
import com.priletra.generic.android.mobile.tv.pix.PicsRewind;
import com.priletra.generic.android.mobile.tv.pix.PixRewindHelper;
import com.priletra.generic.android.mobile.tv.pix.SwipeRewind;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.ottplayer.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * TV screen: live and time-shift playback on the shared PriletraPlayer, with the channel list, the
 * EPG panel and auto-hiding controls. As a Runnable it is the once-a-second clock ticker.
 */
public class TVFragment extends Fragment implements View.OnClickListener, PriletraPlayer.PriletraPlayerCallBack, Runnable, ChannelPackage.Callback {

    /**
     * Root view inflated from fragment_tv. Its FrameLayout top margin is 50 dp while the app bar
     * is shown and 0 while it is hidden, so the video starts right under the bar.
     */
    private View mainView;
    private ImageView backward, forward, live, timeShift, screenMode, showPix, muteIcon, settingsIcon, silkCast;
    private ImageView playerModeImage, channelLogo, playPause;
    private TextView currentTimeView, channelName, liveIndicator;
    private LinearLayout infoBar;
    private RelativeLayout controls;
    private Dialog timePopup;
    private SurfaceView surfaceView;
    /**
     * The mode the screen believes it is in. tuneToContent sets LIVE, tuneToTime and resume set
     * NORMAL, and the buttons set PAUSE, FORWARD or BACKWARD. serverStatusCallback reads it to
     * choose a live or a time retry, and to pick the feedback reason.
     */
    private PlayMode playMode;
    /**
     * Shared by all instances. It is created once in initOldPriletraPlayer and released only in
     * onDestroyView.
     */
    private static PriletraPlayer oldPriletraPlayer = null;
    /**
     * Panel with one channel's program guide. showEpg slides it up over the list, and the arrow
     * slides it back and sets it GONE. Its tag holds the channel it currently shows, which
     * epgDataIsLoaded compares against.
     */
    private RelativeLayout epgLayout;
    private Channel currentChannel;
    private OrientationEventListener orientationEventListener;
    /**
     * True after the screen-mode button forced an orientation. The orientation listener clears it,
     * and releases the lock, once the device is physically turned to match.
     */
    private boolean isOrientationChangedByUser;
    private LinearLayout surfaceViewLayout;
    /**
     * Static, so every instance and outside code read the same value. Each tune and each playing
     * callback clears it. It becomes true only after a no-data or no-recording dialog shown
     * outside live mode.
     */
    public static boolean noData;
    private RecyclerView recyclerView;
    private ChannelAdapter channelAdapter;
    private SideSheet sideSheet;
    private SwipeRewind swipeRewind;
    private PicsRewind picsRewind;
    private RewindHelper rewindHelper;
    /**
     * Last status received from the player, written on the UI thread. isPriletraPlayerPlaying
     * treats NORMAL and LIVE as playing.
     */
    private PriletraPlayer.PlayerStatus currentPlayerStatus;
    private Handler toastHandler;
    private Dialog upsellDialog, systemInfoDialog, settingsDialog;
    private Runnable toastRunnable;
    /**
     * Position to resume at, in the player's time domain. When it is non-zero, startVideo tunes to
     * it instead of to live and then resets it to 0. A value of 0 therefore means nothing is
     * saved.
     */
    public long savedTime;
    private PriletraPlayer.ServerStatus serverStatus;
    /**
     * Handler and runnable that would show the wait state. stopChanSwitchWatcher removes anything
     * pending on them once video plays, when a dialog appears, or when a preview ends.
     */
    private Handler chanSwitchHandler = new Handler();
    private Runnable chanSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            setWait(true);
        }
    };
    private Handler handlerDatePicker;
    private Runnable autoCloseRunnable;
    /**
     * True while the current tune went through a balancer-chosen aQua server. Only then do failure
     * statuses trigger a retry on the next server. A direct tune sets it back to false.
     */
    private AtomicBoolean isLoadingAqua = new AtomicBoolean(false);
    /**
     * Player position taken just before a time tune. The no-recording dialog's close action tunes
     * back to it. tuneToContent resets it to 0.
     */
    private long playerTimeBeforeTune = 0;
    /**
     * Time the user picked in the time popup, in the player's domain. findCurrentEpg uses it once
     * in place of the player's position and then clears it.
     */
    public long timeForFindEPG = 0;
    /**
     * Requested position of the latest time tune. Time retries after a failure reuse it, and
     * getVirtualTime exposes it.
     */
    private long virtualTime;
    /**
     * Earliest position the balancer reports for the channel, in seconds. Each tune resets it, and
     * showTimePopup refreshes it. The pickers multiply it by 1000 to get their lower bound in ms.
     */
    private static long minTimeShiftSec = 0;
    /**
     * Current mute state. startVideo loads it from the INITIAL_MUTE preference. The mute icon
     * toggles it. controls(true) forces it to false when the mute feature is off.
     */
    private boolean muted;

    /**
     * Gives helpers such as the rewind classes the shared player. It is null before the first init
     * and after onDestroyView.
     */
    public static PriletraPlayer getOldPriletraPlayer() {
        return oldPriletraPlayer;
    }

    /**
     * Timer pair that fades the controls out. resetControlHider reposts the runnable, and
     * controls(false) removes it.
     */
    private Handler controlHideHandler;
    private Runnable controlHideRunnable;

    /**
     * Interval used for controls hide
     */
    public static final long CONTROL_HIDE_INTERVAL = TimeUnit.SECONDS.toMillis(3);

    /**
     * Reset controls hide timer
     */
    private void resetControlHider() {
        // The handler is created lazily in case the constructor's one is missing. Removing the
        // pending runnable before posting keeps a single hide queued. Each tap on a control
        // therefore pushes the fade CONTROL_HIDE_INTERVAL (3000 ms) past that tap, rather than
        // stacking several hides.
        if (controlHideHandler == null) {
            controlHideHandler = new Handler();
        }

        // If the Handler and Runnable exists, remove any Callbacks.
        controlHideHandler.removeCallbacks(controlHideRunnable);

        // Reset the timer
        controlHideHandler.postDelayed(controlHideRunnable, CONTROL_HIDE_INTERVAL);
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, which is the one
     * the hide runs on. The runnable only calls controls(false), and that call also removes any
     * later pending hide.
     */
    public TVFragment() {
        controlHideHandler = new Handler();
        controlHideRunnable = new Runnable() {
            @Override
            public void run() {
                // Just hide the buttons
                controls(false);
            }
        };
    }

    /**
     * Finds every control and routes its clicks to onClick, which switches on the view id. It sets
     * the starting visibility of the mute and settings icons and clears the static pix-rewind
     * flags, so a rewind left running by an earlier screen does not carry over.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_tv, container, false);

        infoBar = mainView.findViewById(R.id.infoBar);
        controls = mainView.findViewById(R.id.controls);
        liveIndicator = mainView.findViewById(R.id.liveIndicator);
        playerModeImage = mainView.findViewById(R.id.playerModeImage);
        channelLogo = mainView.findViewById(R.id.channelLogo);
        channelName = mainView.findViewById(R.id.channelName);
        // The clock's id comes from the androidx.media resources, not the app's R. run() writes
        // the playing time into this view each second.
        currentTimeView = mainView.findViewById(androidx.media.R.id.time);
        playPause = mainView.findViewById(R.id.playPause);
        playPause.setOnClickListener(this);
        backward = mainView.findViewById(R.id.backward);
        backward.setOnClickListener(this);
        forward = mainView.findViewById(R.id.forward);
        forward.setOnClickListener(this);
        live = mainView.findViewById(R.id.live);
        live.setOnClickListener(this);
        timeShift = mainView.findViewById(R.id.timeShift);
        timeShift.setOnClickListener(this);
        screenMode = mainView.findViewById(R.id.screenMode);
        screenMode.setOnClickListener(this);
        showPix = mainView.findViewById(R.id.showPix);
        showPix.setOnClickListener(this);

        // Starts listening for the device's physical rotation. Only that listener undoes an
        // orientation forced by the screen-mode button.
        initOrientationChangeListener();

        silkCast = mainView.findViewById(R.id.silkCast);
        silkCast.setOnClickListener(this);
        muteIcon = mainView.findViewById(R.id.muteIcon);
        muteIcon.setOnClickListener(this);

        settingsIcon = mainView.findViewById(R.id.tvSettingsIcon);
        settingsIcon.setOnClickListener(this);

        toastHandler = new Handler();

        /*init silkCast*/
        if (!SilkCast.Companion.getPairDeviceList().isEmpty()) {
            // When the SilkCast pairing list is not empty, pairing is redone with the stored
            // token, so casting works without a new pair step.
            SilkCast.Companion.pair(SilkCast.Companion.getToken());
        }

        // Boolean.TRUE.equals treats a null result like false. Without the mute feature, both
        // icons stay hidden and muted stays false.
        if (Boolean.TRUE.equals(AppConfig.isMutedPlayer())) {
            settingsIcon.setVisibility(View.VISIBLE);
            muteIcon.setVisibility(View.VISIBLE);
        } else {
            settingsIcon.setVisibility(View.GONE);
            muteIcon.setVisibility(View.GONE);
            muted = false;
        }
        /*reset pix rewind state*/
        PixRewindHelper.isSwipeRewindGoing = false;
        PixRewindHelper.isPicsRewindGoing = false;
        return mainView;
    }

    /**
     * Runs after the activity exists, which the player init, list, bars and fonts all need. The
     * player is created first so that fixSurfaceViewAspectRatio and the ticker find it. The 50 dp
     * top margin matches the app bar height that showActionBar sets.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isOldPlayer()) {
            initOldPriletraPlayer();
        }
        initRecyclerView();
        setupBars();
        ((FrameLayout.LayoutParams) mainView.getLayoutParams()).topMargin = (int) Util.dpToPixel(getActivity(), 50f);
        Helper.setFont(getActivity(), channelName, Helper.Font.ONLY_BOLD);
        Helper.setFont(getActivity(), currentTimeView, Helper.Font.NBAKADEMIEGEO_REGULAR);
        // Lets the sensor rotate the screen freely until the screen-mode button forces an
        // orientation.
        Util.setUnspecifiedOrientation(getActivity());
        initEpg();
    }

    /**
     * Clamps negatives to 0, and 0 means no resume point in startVideo. For example, a player time
     * of -5 stored from onStop becomes 0, so the next start tunes to live.
     */
    public void setSavedTime(long savedTime) {
        if (savedTime <= 0) {
            savedTime = 0;
        }
        this.savedTime = savedTime;
    }

    /**
     * With the adapter cleared, onResume sees null and rebuilds the list from Repository.
     */
    public void removeAdapter() {
        channelAdapter = null;
    }

    public SideSheet getSideSheet() {
        return sideSheet;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Resizes the video to the new screen and moves the channel list and EPG panel for the new
     * orientation. Landscape fills the screen and adds swipe and picture rewind. Portrait restores
     * the bars, puts the video in a band of width / 1.6, and stops any rewind. Both branches
     * re-fit the aspect ratio and reset the bar widths.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Util.setNewConfig(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Util.hideStatusBar(getActivity());
            hideActionBar();
            hideNavigationView();
            Point displayPoint = Util.getDisplayPoint(getActivity());
            // In landscape the surface and its container take the full display.
            // fixSurfaceViewAspectRatio then shrinks one side to match the video's ratio.
            surfaceView.getLayoutParams().height = displayPoint.y;
            surfaceView.getLayoutParams().width = displayPoint.x;
            surfaceViewLayout.getLayoutParams().height = displayPoint.y;
            surfaceViewLayout.getLayoutParams().width = displayPoint.x;
            fixSurfaceViewAspectRatio(currentChannel);
            initEpg();
            screenMode.setImageResource(R.drawable.small_screen_silk);
            // Fresh rewind helpers are built on every switch to landscape. Touches on the video go
            // to swipe rewind, which is only possible in this orientation.
            picsRewind = new PicsRewind(this);
            swipeRewind = new SwipeRewind(this);
            surfaceView.setOnTouchListener(swipeRewind);
            surfaceViewLayout.setOnTouchListener(swipeRewind);
            disableOrEnablePix(currentChannel);
            Util.hideNavigationButtons(getActivity());
            Helper.initLanguage(getActivity());

            // relocateChannels only posts its work. The SideSheet below is therefore built over
            // the list and panel before they are moved to their landscape places, and it starts
            // closed with the controls hidden.
            relocateChannels();

            sideSheet = new SideSheet(this, getActivity(), recyclerView, epgLayout);
            sideSheet.close();
            controls(false);
            setupBars();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            /*stop pix rewind*/
            PixRewindHelper.isSwipeRewindGoing = false;
            // Both rewind modes exist only in landscape, so they are stopped before the layout
            // turns portrait. The picture strip is hidden only if it is running and exists.
            if (PixRewindHelper.isPicsRewindGoing && picsRewind != null) picsRewind.hide();
            PixRewindHelper.isPicsRewindGoing = false;
            Util.showStatusBar(getActivity());
            Util.setStatusBarColor(getActivity(), R.color.statusBar);
            showActionBar();
            showNavigationView();
            Point displayPoint = Util.getDisplayPoint(getActivity());
            // The portrait video band has a ratio of 1.6 to 1. For example, a display 1080 px wide
            // gives a height of (int) (1080 / 1.6) = 675 px.
            surfaceView.getLayoutParams().height = (int) (Util.getDisplayPoint(getActivity()).x / 1.6);
            surfaceView.getLayoutParams().width = displayPoint.x;
            surfaceViewLayout.getLayoutParams().height = (int) (Util.getDisplayPoint(getActivity()).x / 1.6);
            surfaceViewLayout.getLayoutParams().width = displayPoint.x;
            fixSurfaceViewAspectRatio(currentChannel);
            relocateChannels();
            initEpg();
            screenMode.setImageResource(R.drawable.full_screen);
            // Portrait has no picture rewind and no swipe gestures, so the button is hidden and
            // the touch listeners are removed.
            Util.hide(showPix);
            surfaceView.setOnTouchListener(null);
            surfaceViewLayout.setOnTouchListener(null);
            Util.showNavigationButtons(getActivity());
            Helper.initLanguage(getActivity());
            setupBars();
        }
    }

    /**
     * In landscape, the info bar and controls are 80% of the display width. The mute icon then
     * moves left by the remaining 20% while the controls show, so it stays beside them. In
     * portrait both bars span the parent and the icon sits at its own place.
     */
    private void setupBars() {
        if (Util.isLandscapeMode(getActivity())) {
            int barWidth;
            // Example: a display 2000 px wide gives barWidth = 2000 - 400 = 1600. With the
            // controls visible, the mute icon's translationX becomes 1600 - 2000 = -400.
            barWidth = (int) ((Util.getDisplayPoint(getActivity()).x) - ((Util.getDisplayPoint(getActivity()).x) * 0.2));
            ((RelativeLayout.LayoutParams) infoBar.getLayoutParams()).width = barWidth;
            ((RelativeLayout.LayoutParams) controls.getLayoutParams()).width = barWidth;
            if (controls.getVisibility() == View.GONE) {
                muteIcon.setTranslationX(0);
            } else {
                muteIcon.setTranslationX(barWidth - Util.getDisplayPoint(getActivity()).x);
            }

        } else {
            ((RelativeLayout.LayoutParams) infoBar.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
            ((RelativeLayout.LayoutParams) controls.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
            muteIcon.setTranslationX(0);
        }
    }

    /**
     * Shows the picture-rewind button only in landscape, and only when the channel has a non-empty
     * pix URL. A null channel leaves the button as it is.
     */
    public void disableOrEnablePix(Channel channel) {
        if (channel == null) return;
        ChannelPackage cp = channel.getPackage();
        if (Util.isLandscapeMode(getActivity())) {
            try {
                // With packages enabled, a package that shows a preview icon or cannot play hides
                // the button whatever the pix URL is. Any error while checking leaves the button
                // unchanged and is only logged.
                if (Util.getBoolFromRes(getActivity(), R.bool.enableChannelPackages) && cp != null && (cp.hasPreviewIcon() || cp.cantPlay())) {
                    Util.hide(showPix);
                } else if (channel.getPixUrl() != null && channel.getPixUrl().length() > 0) {
                    Util.show(showPix);
                } else {
                    Util.hide(showPix);
                }
            } catch (Exception ex) {
                Util.log("problem in disableOrEnablePix: " + ex.toString());
            }
        } else {
            Util.hide(showPix);
        }
    }

    /**
     * hides the bottom navigation view
     */

    private void hideNavigationView() {
        getActivity().findViewById(R.id.nav_view).setVisibility(View.GONE);
    }

    /**
     * shows the bottom navigation view
     */
    private void showNavigationView() {
        getActivity().findViewById(R.id.nav_view).setVisibility(View.VISIBLE);
    }

    /**
     * hides the action bar
     */
    private void hideActionBar() {
        // The bar's height is set to 0 as well as GONE, and the fragment's 50 dp top margin drops
        // to 0, so the video can use the whole screen. showActionBar below restores both to 50 dp.
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appBarLayout);
        appBarLayout.getLayoutParams().height = 0;
        appBarLayout.setVisibility(View.GONE);
        ((FrameLayout.LayoutParams) mainView.getLayoutParams()).topMargin = 0;
    }

    /**
     * shows the action bar
     */
    private void showActionBar() {
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appBarLayout);
        appBarLayout.getLayoutParams().height = (int) Util.dpToPixel(getActivity(), 50f);
        appBarLayout.setVisibility(View.VISIBLE);
        ((FrameLayout.LayoutParams) mainView.getLayoutParams()).topMargin = (int) Util.dpToPixel(getActivity(), 50f);
    }

    /**
     * The change is posted to the main looper, so it runs after the current configuration callback
     * returns. In landscape, the list and the EPG panel leave their spot below the video and
     * become 320 dp wide columns of full display height: the list at the left edge and the EPG
     * panel at the right.
     */
    private void relocateChannels() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams recyclerViewLayoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                RelativeLayout.LayoutParams epgLayoutParams = (RelativeLayout.LayoutParams) epgLayout.getLayoutParams();
                if (Util.isLandscapeMode(getActivity())) {
                    recyclerViewLayoutParams.removeRule((RelativeLayout.BELOW));
                    recyclerViewLayoutParams.height = Util.getDisplayPoint(getActivity()).y;
                    recyclerViewLayoutParams.width = (int) Util.dpToPixel(getActivity(), 320f);
                    recyclerViewLayoutParams.leftMargin = 0;
                    recyclerViewLayoutParams.bottomMargin = 0;

                    epgLayoutParams.removeRule((RelativeLayout.BELOW));
                    epgLayoutParams.height = Util.getDisplayPoint(getActivity()).y;
                    epgLayoutParams.bottomMargin = 0;
                    epgLayoutParams.width = (int) Util.dpToPixel(getActivity(), 320f);
                    // leftMargin pushes the panel against the right edge. For example, with a
                    // display 2000 px wide and 320 dp = 960 px, the margin is 2000 - 960 = 1040.
                    epgLayoutParams.leftMargin = Util.getDisplayPoint(getActivity()).x - epgLayoutParams.width;
                } else {
                    recyclerViewLayoutParams.addRule(RelativeLayout.BELOW, surfaceViewLayout.getId());
                    recyclerViewLayoutParams.width = Util.getDisplayPoint(getActivity()).x;
                    recyclerViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    recyclerViewLayoutParams.leftMargin = 0;
                    recyclerViewLayoutParams.bottomMargin = (int) Util.dpToPixel(getActivity(), 60f);
                    recyclerView.requestLayout();

                    epgLayoutParams.addRule(RelativeLayout.BELOW, surfaceViewLayout.getId());
                    epgLayoutParams.width = Util.getDisplayPoint(getActivity()).x;
                    epgLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    epgLayoutParams.leftMargin = 0;
                    epgLayoutParams.bottomMargin = (int) Util.dpToPixel(getActivity(), 60f);
                    epgLayout.requestLayout();

                    // Portrait has no side sheet. It is cleared and dropped, so surface taps
                    // toggle the controls instead.
                    if (sideSheet != null) sideSheet.clear();
                    sideSheet = null;
                }
            }
        });
    }

    /**
     * Only landscape has a side sheet, so in portrait this does nothing.
     */
    public void closeChannels() {
        if (Util.isLandscapeMode(getActivity())) {
            if (sideSheet != null) {
                sideSheet.close();
            }
        }
    }


    /**
     * Sets the portrait video band on the surface and its container, and builds the shared player
     * only if none exists yet. Callbacks go to the fragment passed to getInstance at that moment.
     * Calling run() here starts the once-a-second clock. Any exception is logged and leaves the
     * player as it was.
     */
    private void initOldPriletraPlayer() {
        try {
            surfaceView = mainView.findViewById(R.id.surfaceView);
            surfaceView.setOnClickListener(this);
            surfaceView.getLayoutParams().height = (int) (Util.getDisplayPoint(getActivity()).x / 1.6);
            surfaceViewLayout = mainView.findViewById(R.id.surfaceViewLayout);
            surfaceViewLayout.setOnClickListener(this);
            surfaceViewLayout.getLayoutParams().height = (int) (Util.getDisplayPoint(getActivity()).x / 1.6);
            if (oldPriletraPlayer == null) {
                oldPriletraPlayer = PriletraPlayer.getInstance(0, this.surfaceView, this);
            }
            // A new RewindHelper is made for each init, bound to the current player and this view
            // tree. The tune and play paths call reset on it before every tune.
            rewindHelper = new RewindHelper(this, oldPriletraPlayer, mainView);
            run();
        } catch (Exception ex) {
            Util.log("some problem, while trying to init priletraPlayer: " + ex.toString());
        }
    }

    /**
     * Used only when the oldPlayer resource flag is off. It sets up the surface and tunes the
     * current channel, or the first channel in Repository when none is chosen. An empty list
     * throws, and the exception is only logged.
     */
    private void initPlayer() {
        if (isOldPlayer()) {
            return;
        }
        Util.log("init player");
        surfaceView = mainView.findViewById(R.id.surfaceView);
        surfaceView.setOnClickListener(this);
        surfaceView.getLayoutParams().height = (int) (Util.getDisplayPoint(getActivity()).x / 1.6);
        surfaceView.requestLayout();
        try {
            if (currentChannel != null) {
                tuneToContent(currentChannel);
            } else {
                tuneToContent(Repository.getChannels().get(0));
            }
        } catch (Exception e) {
            Util.log("Problem while retrieving channels from list: " + e.toString());
        }
    }

    /**
     * On each return to the screen, the channel list is rebuilt if it was dropped and playback
     * starts again: startVideo for the shared player, initPlayer otherwise. The list scrolls to
     * the playing channel 200 ms later, after the adapter has had a chance to lay out.
     */
    @Override
    public void onResume() {
        super.onResume();
        FAnalytics.Companion.tv();

        if (getActivity() != null) {
            ((MainActivity) getActivity()).silkCastIconleftOf(-1);
        }
        if (channelAdapter == null) {
            Util.log("reload channels!");
            initRecyclerView();
        }
        setupSilkCastIcon();
        if (isOldPlayer()) {
            startVideo();
        } else {
            initPlayer();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToCurrentChannel();
            }
        }, 200);

    }

    /**
     * The cast icon needs both a configured SilkCast proxy URL and at least one remembered paired
     * device. Otherwise it is hidden.
     */
    public void setupSilkCastIcon() {
        if (AppConfig.getSilkCastProxyUrl() == null) {
            silkCast.setVisibility(View.GONE);
        } else if (SilkCast.Companion.getPairDeviceList().isEmpty()) {
            silkCast.setVisibility(View.GONE);
        } else {
            silkCast.setVisibility(View.VISIBLE);
        }
    }

    /**
     * indexOf returns -1 when the current channel is not in Repository's list, including when it
     * is null, so no scroll happens then.
     */
    private void scrollToCurrentChannel() {
        try {
            int position = Repository.getChannels().indexOf(currentChannel);
            if (position < 0) {
                return;
            }
            recyclerView.smoothScrollToPosition(position);
        } catch (Exception ex) {
            Util.log("Problem in scrollToCurrentChannel: " + ex.toString());
        }
    }


    /**
     * Creates the player if needed and applies the stored start-muted choice. It then tunes a
     * saved position first, or live otherwise, on the current channel or the first one in
     * Repository. A saved position is used once and then cleared.
     */
    public void startVideo() {
        try {
            if (oldPriletraPlayer == null) {
                initOldPriletraPlayer();
            }
            muted = Util.get(getActivity(), "INITIAL_MUTE", false);
            oldPriletraPlayer.mute(muted);
            if (savedTime != 0) {
                if (currentChannel != null) {
                    tuneToTime(currentChannel, savedTime);
                } else {
                    tuneToTime(Repository.getChannels().get(0), savedTime);
                }
                savedTime = 0;
            } else if (currentChannel != null) {
                tuneToContent(currentChannel);
            } else {
                tuneToContent(Repository.getChannels().get(0));
            }
        } catch (Exception ex) {
            Util.log("Some problem in startVideo: " + ex.toString());
        }
    }

    public void setData(Channel channel) {
        currentChannel = channel;
    }

    /**
     * Returns true when the channel must not play: its package cannot play, or its limited preview
     * has run out. In that case the preview-finished path pauses playback and shows the upsell
     * dialog, and the surface is blanked. For a limited package that still has time, the preview
     * timer starts with this fragment as its callback and the upsell message is fetched without
     * being shown.
     */
    private boolean checkChannelPackage(Channel channel) {
        // The first call has no previous channel, so it is seeded with the new one before
        // getPackage is read from it below.
        if (currentChannel == null) {
            currentChannel = channel;
        }
        disableOrEnablePix(channel);
        if (Util.getBoolFromRes(getActivity(), R.bool.enableChannelPackages)) {
            ChannelPackage pack = currentChannel.getPackage();
            if (pack != null) {
                // The outgoing channel's preview timer is stopped before switching, so it cannot
                // fire previewFinished for a channel that is no longer on screen.
                pack.stopTimer();
            }
            currentChannel = channel;
            pack = channel.getPackage();

            if ((pack != null && pack.cantPlay())) {
                previewFinished(channel);
                clearSurfaceViewImage();
                return true;
            } else if (pack != null && pack.isLimited() && pack.isTimeOut()) {
                previewFinished(channel);
                clearSurfaceViewImage();
                return true;
            } else if (pack != null && pack.isLimited()) {
                pack.startTimer(this);
                cashChannelPackageMessage(channel, false);
            }
        }
        return false;
    }

    //it's invoked on pause
    private void stopChannelTimer() {
        // Called from onPause, so a limited preview does not keep counting while the screen is
        // away. Without a channel, or with packages disabled, there is nothing to stop.
        if (currentChannel == null) {
            return;
        }
        if (Util.getBoolFromRes(getActivity(), R.bool.enableChannelPackages)) {
            ChannelPackage pack = currentChannel.getPackage();
            if (pack != null) {
                pack.stopTimer();
            }
        }
    }

    /**
     * Plain live tune with no retry feedback. It clears the position saved before a time tune.
     */
    public void tuneToContent(Channel channel) {
        playerTimeBeforeTune = 0;
        tuneToContent(channel, false, null);
    }

    /**
     * Live tune. With retry set, feedback describes the failure that led here, and the balancer
     * returns the next server for the channel. If no server is left, a noconnection feedback is
     * sent and the channel is tuned directly. Blocked packages stop at the package check after the
     * info bar and highlight are refreshed. In all other cases the UI shows live, statistics
     * record WAITING, and the EPG for the channel starts loading.
     */
    public void tuneToContent(Channel channel, boolean retry, AquaLoadBalancerFeedback feedback) {
        playerTimeBeforeTune = 0;
        minTimeShiftSec = 0;
        if (channel != null) {
            FAnalytics.Companion.selectChannel(channel);
        }
        noData = false;
        if (checkChannelPackage(channel)) {
            updateInfo(channel);
            if (channelAdapter != null) {
                channelAdapter.setCurrentChannel(currentChannel);
            }
            highLightCurrentChannel();
            controls(true);
            return;
        }
        disableControls(false);
        playPause.setImageResource(R.drawable.pause_circular_white_silk);
        currentChannel = channel;
        playMode = PlayMode.LIVE;

        if (AppConfig.getIsBalancerActivated()) {
            // The earliest available position is refreshed here and later bounds the time popup's
            // pickers.
            minTimeShiftSec = AquaLoadBalancer.Companion.getEarliestStart(channel.getId());
            if (retry) {
                AquaItem aquaItem = AquaLoadBalancer.Companion.nextAqua(channel.getId(), feedback);
                if (aquaItem != null) {
                    tuneToChannelWithAqua(channel, aquaItem);
                } else {
                    Feedback.Companion.sendToServer(
                            new AquaLoadBalancerFeedback(
                                    "noconnection",
                                    AquaStatus.UNKNOWN,
                                    StreamingProtocol.OTT
                            ),
                            null,
                            ChannelManager.getBalancerUrlForFeedback()
                    );
                    tuneToChannel(channel);
                }
            } else {
                // The first attempt asks the balancer asynchronously. Its result is handled on the
                // UI thread. If the fragment has been detached meanwhile, the result is dropped.
                // Anything but SUCCESS with an item falls back to a direct tune after sending
                // noconnection feedback.
                AquaLoadBalancer.Companion.getAvailable(channel.getId(), (aquaLoadBalancingResult, aquaItem, exception) -> {
                    Activity activity = getActivity();
                    if (activity == null) return;

                    activity.runOnUiThread(() -> {
                        if (aquaLoadBalancingResult.getResultType() == AquaLoadBalancerCallback.ResultType.SUCCESS
                                && aquaItem != null) {
                            tuneToChannelWithAqua(channel, aquaItem);
                        } else {

                            Feedback.Companion.sendToServer(
                                    new AquaLoadBalancerFeedback(
                                            "noconnection",
                                            AquaStatus.UNKNOWN,
                                            StreamingProtocol.OTT
                                    ),
                                    null,
                                    ChannelManager.getBalancerUrlForFeedback()
                            );

                            tuneToChannel(channel);
                        }
                    });
                });
            }

        } else {
            tuneToChannel(channel);
        }

        // Statistics record the start of waiting with position 0, meaning live. Once video plays,
        // the playing callbacks record the real mode 100 ms later.
        Statistic.collectData(this, channel, PlayMode.WAITING, 0);

        updateInfo(channel);
        playerModeImage.setImageDrawable(null);
        liveIndicator.setVisibility(View.VISIBLE);
        // At live, the live and forward buttons have nothing to jump to, so they are dimmed to
        // half opacity and disabled.
        enableLive(false);

        Util.log("tuneToContent:" + channel.getStreamId());

        controls(true);

        if (channelAdapter != null) {
            channelAdapter.setCurrentChannel(currentChannel);
        }
        highLightCurrentChannel();

        // The EPG loads with no fragment callback. The data lands on the channel, and
        // findCurrentEpg reads it once video plays.
        NetworkTask.loadEpg(currentChannel, null);
    }

    /**
     * Tunes through a balancer server. isLoadingAqua is set first, so a failure status from this
     * tune is retried on the next server. When the aQuaFromChanConfig flag is on and the channel
     * has OTT params, the server's OTT entry replaces the address and ports from the client-lib
     * params. An empty entry, or a null item, falls back to a direct tune.
     */
    private void tuneToChannelWithAqua(Channel channel, AquaItem aquaItem) {
        if (!isOldPlayer()) return;
        if (aquaItem != null) {
            isLoadingAqua.set(true);
            PriletraPlayer.OTTParams params = PriletraPlayer.OTTParams.parse(AppConfig.getClientLibParams());

            OTTParams ottParams = currentChannel.getCurrentOttParams();

            if (Util.getBoolFromRes(getActivity(), R.bool.aQuaFromChanConfig) && ottParams != null) {
                String ott = aquaItem.getProtocols().get(StreamingProtocol.OTT.getValue());
                if (ott == null || ott.isEmpty()) {
                    tuneToChannel(channel);
                    return;
                }
                // The OTT entry holds three colon-separated parts: address, port base and port
                // count. For example, X:5000:4 gives address X, port base 5000 and 4 ports.
                String[] split = ott.split(":");
                int portBase = Integer.parseInt(split[1]);
                int portCount = Integer.parseInt(split[2]);

                params.setAquaIP(split[0]);
                params.setAquaPortBase(portBase);
                params.setAquaPortCount(portCount);
            }

            if (rewindHelper != null) {
                rewindHelper.reset();
            }
            if (oldPriletraPlayer == null) {
                return;
            }

            Util.log("Tune to Live channel[" + channel.getName() + "]   ID[" + channel.getId() + "]   StreamID[" + channel.getStreamId() + "]   on aQua: IP[" + params.getAquaIP() + "]   portBase[" + params.getAquaPortBase() + "]   portCount[" + params.getAquaPortCount() + "]");
            // tune replaces whatever the shared player was playing with this stream.
            oldPriletraPlayer.tune(channel.getStreamId(), params);
        } else {
            tuneToChannel(channel);
        }
    }

    /**
     * Direct live tune that avoids the balancer. isLoadingAqua is cleared so failures now end in
     * dialogs rather than retries. The address and ports come from the channel's OTT params when
     * the aQuaFromChanConfig flag allows it, and from the client-lib params otherwise.
     */
    private void tuneToChannel(Channel channel) {

        if (!isOldPlayer()) return;
        isLoadingAqua.set(false);
        PriletraPlayer.OTTParams params = PriletraPlayer.OTTParams.parse(AppConfig.getClientLibParams());

        OTTParams ottParams = currentChannel.getCurrentOttParams();

        if (Util.getBoolFromRes(getActivity(), R.bool.aQuaFromChanConfig) && ottParams != null) {
            params.setAquaIP(ottParams.getIp());
            params.setAquaPortBase(ottParams.getPortBase());
            params.setAquaPortCount(ottParams.getPortCount());
            Logger.Companion.log("aqua => " + ottParams.getIp(), true, Logger.Level.DEBUG, Logger.Tag.MIDDLEWARE);
        }

        if (rewindHelper != null) {
            rewindHelper.reset();
        }
        if (oldPriletraPlayer == null) {
            return;
        }

        Util.log("Tune to Live channel[" + channel.getName() + "]   ID[" + channel.getId() + "]   StreamID[" + channel.getStreamId() + "]   on aQua: IP[" + params.getAquaIP() + "]   portBase[" + params.getAquaPortBase() + "]   portCount[" + params.getAquaPortCount() + "]");
        oldPriletraPlayer.tune(channel.getStreamId(), params);
    }

    /**
     * Disabled means alpha 0.5 and no clicks, for both live and forward, which only make sense
     * behind live.
     */
    private void enableLive(boolean enable) {
        if (enable) {
            live.setEnabled(true);
            live.setAlpha((float) 1.0);
            forward.setEnabled(true);
            forward.setAlpha((float) 1.0);
        } else {
            live.setEnabled(false);
            live.setAlpha((float) 0.5);
            forward.setEnabled(false);
            forward.setAlpha((float) 0.5);
        }
    }

    /**
     * The channel's cached logo bitmap is used when present. Otherwise NetworkTask loads it into
     * the logo view.
     */
    private void updateInfo(Channel channel) {
        channelName.setText(channel.getName());
        if (channel.getLogo() == null) {
            NetworkTask.loadLogo(channel, channelLogo);
        } else if (channelLogo != null) {
            channelLogo.setImageBitmap(channel.getLogo());
        }
    }

    private void refreshChannelList() {
        channelAdapter.notifyDataSetChanged();
    }

    public void tuneToTime(Channel channel, long time) {
        tuneToTime(channel, time, false, null);
    }

    /**
     * Tune to a past position given in the player's time domain. Before switching, the player's
     * current position is kept in playerTimeBeforeTune, which the no-recording dialog later uses
     * to return there. virtualTime keeps the request, so failure retries ask for the same moment.
     * The balancer and fallback flow mirrors tuneToContent, except that a retry asks nextAqua with
     * the feedback alone.
     */
    public void tuneToTime(Channel channel, long time, boolean retry, AquaLoadBalancerFeedback feedback) {
        noData = false;
        minTimeShiftSec = 0;
        if (checkChannelPackage(channel)) {
            highLightCurrentChannel();
            return;
        }
        //save state
        playerTimeBeforeTune = oldPriletraPlayer.getNowPlayingTime();
        disableControls(false);
        playPause.setImageResource(R.drawable.pause_circular_white_silk);
        currentChannel = channel;
        playMode = PlayMode.NORMAL;
        virtualTime = time;

        if (AppConfig.getIsBalancerActivated()) {
            minTimeShiftSec = AquaLoadBalancer.Companion.getEarliestStart(channel.getId());
            if (retry) {
                AquaItem aquaItem = AquaLoadBalancer.Companion.nextAqua(feedback);
                if (aquaItem != null) {
                    tuneToChannelWithTimeAndAqua(channel, time, aquaItem);
                } else {
                    Feedback.Companion.sendToServer(
                            new AquaLoadBalancerFeedback(
                                    "noconnection",
                                    AquaStatus.UNKNOWN,
                                    StreamingProtocol.OTT
                            ),
                            null,
                            ChannelManager.getBalancerUrlForFeedback()
                    );

                    tuneToChannelWithTime(channel, time);
                }
            } else {
                // The first attempt sends the timeshift balancer URL, the channel id, the time and
                // the OTT protocol. As with live, the answer is handled on the UI thread and
                // dropped if the fragment is detached.
                AquaLoadBalancer.Companion.getAvailable(ChannelManager.getBalancerUrlForTimeshift(), channel.getId(), time, (aquaLoadBalancingResult, aquaItem, exception) -> {
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        if (aquaLoadBalancingResult.getResultType() == AquaLoadBalancerCallback.ResultType.SUCCESS
                                && aquaItem != null) {
                            tuneToChannelWithTimeAndAqua(channel, time, aquaItem);
                        } else {
                            Feedback.Companion.sendToServer(
                                    new AquaLoadBalancerFeedback(
                                            "noconnection",
                                            AquaStatus.UNKNOWN,
                                            StreamingProtocol.OTT
                                    ),
                                    null,
                                    ChannelManager.getBalancerUrlForFeedback()
                            );

                            tuneToChannelWithTime(channel, time);
                        }
                    });
                }, StreamingProtocol.OTT);
            }
        } else {
            tuneToChannelWithTime(channel, time);
        }

        // Statistics get the position without the time-shift offset, in the same wall-clock form
        // that run() displays.
        Statistic.collectData(this, channel, PlayMode.WAITING, time - AppConfig.getTimeShiftMS());

        updateInfo(channel);
        // In time-shift mode the live badge is hidden and live and forward become usable.
        playerModeImage.setImageResource(R.drawable.play);
        playerModeImage.setVisibility(View.GONE);
        liveIndicator.setVisibility(View.GONE);
        enableLive(true);

        Util.log("tuneToContent:" + channel.getStreamId());

        controls(true);

        if (channelAdapter != null) {
            channelAdapter.setCurrentChannel(currentChannel);
        }
        highLightCurrentChannel();

    }

    /**
     * Time tune through a balancer server. The OTT entry is parsed as in tuneToChannelWithAqua.
     * The player is tuned to the item's own getTimeToShift value rather than the requested time.
     * isLoadingAqua is set so that failures retry on the next server.
     */
    private void tuneToChannelWithTimeAndAqua(Channel channel, long time, AquaItem aquaItem) {
        if (!isOldPlayer()) return;
        if (aquaItem != null) {
            isLoadingAqua.set(true);
            PriletraPlayer.OTTParams params = PriletraPlayer.OTTParams.parse(AppConfig.getClientLibParams());

            OTTParams ottParams = currentChannel.getCurrentOttParams();

            if (Util.getBoolFromRes(getActivity(), R.bool.aQuaFromChanConfig) && ottParams != null) {
                String ottEntry = aquaItem.getProtocols().get(StreamingProtocol.OTT.getValue());
                if (ottEntry == null || ottEntry.isEmpty()) {
                    tuneToChannelWithTime(channel, time);
                    return;
                }
                String[] ott = ottEntry.split(":");
                int portBase = Integer.parseInt(ott[1]);
                int portCount = Integer.parseInt(ott[2]);
                params.setAquaIP(ott[0]);
                params.setAquaPortBase(portBase);
                params.setAquaPortCount(portCount);
            }

            rewindHelper.reset();
            Util.log("Tune to time channel[" + channel.getName() + "]   ID[" + channel.getId() + "]   StreamID[" + channel.getStreamId() + "]   on aQua: IP[" + params.getAquaIP() + "]   portBase[" + params.getAquaPortBase() + "]   portCount[" + params.getAquaPortCount() + "]");
            Util.log("time => " + time);
            oldPriletraPlayer.tune(channel.getStreamId(), aquaItem.getTimeToShift(), params);
        } else {
            tuneToChannelWithTime(channel, time);
        }
    }

    /**
     * Direct time tune with the requested time. It clears isLoadingAqua, so failures show the
     * no-recording or no-data dialog instead of retrying.
     */
    private void tuneToChannelWithTime(Channel channel, long time) {
        if (!isOldPlayer()) return;
        isLoadingAqua.set(false);
        PriletraPlayer.OTTParams params = PriletraPlayer.OTTParams.parse(AppConfig.getClientLibParams());

        OTTParams ottParams = currentChannel.getCurrentOttParams();

        if (Util.getBoolFromRes(getActivity(), R.bool.aQuaFromChanConfig) && ottParams != null) {
            params.setAquaIP(ottParams.getIp());
            params.setAquaPortBase(ottParams.getPortBase());
            params.setAquaPortCount(ottParams.getPortCount());
            Logger.Companion.log("timeShiftAqua => " + ottParams.getIp() + ":" + ottParams.getPortBase() + ":" + ottParams.getPortCount(), true, Logger.Level.DEBUG, Logger.Tag.MIDDLEWARE);
        }

        rewindHelper.reset();
        Util.log("Tune to time channel[" + channel.getName() + "]   ID[" + channel.getId() + "]   StreamID[" + channel.getStreamId() + "]   on aQua: IP[" + params.getAquaIP() + "]   portBase[" + params.getAquaPortBase() + "]   portCount[" + params.getAquaPortCount() + "]");
        Util.log("time => " + time);
        oldPriletraPlayer.tune(channel.getStreamId(), time, params);
    }

    /**
     * A new adapter is built over Repository's channel list on each call. This replaces any
     * adapter the list had, including one dropped by removeAdapter.
     */
    private void initRecyclerView() {
        recyclerView = mainView.findViewById(R.id.channelRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        channelAdapter = new ChannelAdapter((AppCompatActivity) getActivity(), Repository.getChannels(), this);
        recyclerView.setAdapter(channelAdapter);
    }

    /**
     * Playback buttons first check the network and show the error popup instead of acting when
     * offline. Screen mode, pix, cast, mute, settings and surface taps do not check the network.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {

            case R.id.playPause:
                if (networkProblem()) {
                    return;
                }
                playPause();
                break;
            case R.id.timeShift:
                if (networkProblem()) {
                    return;
                }
                timeShift();
                break;
            case R.id.backward:
                if (networkProblem()) {
                    return;
                }
                backward();
                break;
            case R.id.forward:
                if (networkProblem()) {
                    return;
                }
                forward();
                break;
            case R.id.live:
                if (networkProblem()) {
                    return;
                }
                live();
                break;
            case R.id.screenMode:
                screenMode();
                break;
            case R.id.showPix:
                openPix();
                break;
            case R.id.silkCast:
                doSilkCast();
                break;
            case R.id.surfaceView:
            case R.id.surfaceViewLayout:
                // In landscape, a tap on the video closes an open or half-open side sheet and
                // hides the controls, or half-opens a closed sheet and shows them. Without a side
                // sheet nothing happens. In portrait the tap just toggles the controls.
                if (Util.isLandscapeMode(getActivity())) {
                    if (sideSheet == null) {
                        return;
                    }
                    if (sideSheet.isOpen() || sideSheet.isOpenPartially()) {
                        sideSheet.close();
                        controls(false);
                    } else if (sideSheet.isClosed()) {
                        sideSheet.openPartially();
                        controls(true);
                    }
                } else controls(controls.getVisibility() != View.VISIBLE);
                break;
            case R.id.muteIcon:
                toggleMute();
                break;
            case R.id.tvSettingsIcon:
                openSettings();
                break;
        }
    }

    /**
     * Does nothing unless the shared player is used. The icon change counts as interaction and
     * restarts the hide timer.
     */
    public void unMute() {
        if (isOldPlayer()) {
            muted = false;
            oldPriletraPlayer.mute(false);
            this.muteIcon.setImageResource(R.drawable.volume_up);
            resetControlHider();
        }
    }

    private void toggleMute() {
        if (isOldPlayer()) {
            muted = !muted;
            oldPriletraPlayer.mute(muted);

            this.muteIcon.setImageResource(muted ? R.drawable.volume_mute : R.drawable.volume_up);
            resetControlHider();
        }
    }

    /**
     * The switch only stores INITIAL_MUTE. The stored value applies the next time startVideo runs,
     * not to the sound playing now.
     */
    private void openSettings() {
        settingsDialog = Util.create(getActivity(), false, true, true, R.layout.tv_player_settings);

        TextView startMutedText = settingsDialog.findViewById(R.id.startMutedText);
        Switch startMutedSwitch = settingsDialog.findViewById(R.id.startMuted);

        startMutedSwitch.setChecked(Util.get(getActivity(), "INITIAL_MUTE", false));
        startMutedSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                Util.add(getActivity(), "INITIAL_MUTE", isChecked));

        settingsDialog.show();
    }

    /**
     * Pairs, then waits 1 second before checking the connection. If active devices are found, it
     * builds a play command for the current channel. In live mode the command has no time.
     * Otherwise it carries the position as UTC yyyyMMddHHmmss. One active device gets the command
     * directly; with several, the user picks in a list. The try covers only posting the delayed
     * work, not the work itself.
     */
    private void doSilkCast() {

        SilkCast.Companion.pair("");
        try {
            toastHandler.postDelayed(() -> {

                Util.log("silk cast was clicked in tv. paired device list count(includes history): " + SilkCast.Companion.getPairDeviceList().isEmpty());
                if (SilkCast.Companion.isConnected() && SilkCast.Companion.hasActiveDevices()) {
                    SilkCast.Companion.pair("");
                    String time = "";
                    if (playMode != PlayMode.LIVE) {
                        long nowPlayingTime = oldPriletraPlayer.getNowPlayingTime();
                        long dateLong;
                        // A position of 0 or less means the player has none yet, so the current
                        // time is sent instead.
                        if (nowPlayingTime > 0)
                            dateLong = nowPlayingTime - AppConfig.getTimeShiftMS();
                        else
                            dateLong = System.currentTimeMillis();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        time = sdf.format(new Date(dateLong));
                    }
                    Command command = new Command("", String.valueOf(currentChannel.getId()), time, "channel", "", "", "", "play", "");

                    if (SilkCast.Companion.getActiveDeviceCount() == 1) {
                        command.setDevice_id(SilkCast.Companion.getFirstActiveDevice().getUUID());
                        SilkCast.Companion.sendCommand(command);
                    } else {
                        HelperK.Companion.showSilkCastDevices(getActivity(), command);
                    }

                } else {

                    Toast.makeText(getActivity(), R.string.silkCastWebSocketErrorMSG, Toast.LENGTH_LONG).show();
                }
            }, 1000);
        } catch (Exception e) {
            Util.log("Problem in TVFragmnet => silkCast => " + e, Util.LogType.ERROR);
        }

    }

    /**
     * The picture strip opens only in landscape, and only if it is built and not already showing.
     */
    private void openPix() {
        if (!Util.isPortraitMode(getActivity())) {
            if (picsRewind != null && !picsRewind.isVisible()) {
                picsRewind.show();
            }
        }
    }

    /**
     * Returns true when offline, after showing the error popup. Callers use true to skip the
     * action.
     */
    public boolean networkProblem() {
        if (!Util.isNetworkConnected(getActivity())) {
            AppInfoManager.showErrorPopup(getActivity(), null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fades the controls and info bar in over 200 ms or out over 150 ms. It keeps the landscape
     * side sheet and the mute icon in step, and starts or cancels the auto-hide timer. Showing is
     * skipped while the picture strip is visible or the controls already show. Hiding is skipped
     * if the controls are already GONE.
     */
    public void controls(boolean visible) {
        if (visible) {
            if (picsRewind != null && picsRewind.isVisible()) return;
            if (controls.getVisibility() == View.VISIBLE) return;
            controls.setAlpha(0f);
            controls.animate().alpha(1f).setDuration(200).start();
            controls.setVisibility(View.VISIBLE);
            infoBar.setAlpha(0f);
            infoBar.animate().alpha(1f).setDuration(200).start();
            infoBar.setVisibility(View.VISIBLE);

            // In landscape, showing the controls also half-opens a closed side sheet, so the
            // channel list appears with them.
            if (Util.isLandscapeMode(getActivity()) && sideSheet != null) {
                if (sideSheet.isClosed()) {
                    sideSheet.openPartially();
                }
            }
            // Without the mute feature, showing the controls also unmutes the player and resets
            // muted, whatever was stored.
            if (Boolean.TRUE.equals(AppConfig.isMutedPlayer())) {
                settingsIcon.setVisibility(View.VISIBLE);
                muteIcon.setVisibility(View.VISIBLE);
            } else {
                settingsIcon.setVisibility(View.GONE);
                muteIcon.setVisibility(View.GONE);
                muted = false;
                oldPriletraPlayer.mute(false);
            }
            this.muteIcon.setImageResource(muted ? R.drawable.volume_mute : R.drawable.volume_up);

            setupBars();
            resetControlHider();
        } else {
            // A muted player keeps its mute icon on screen even while the controls are hidden, so
            // the user can see the sound is off.
            if (!muted) {
                this.muteIcon.setVisibility(View.GONE);
            }
            if (controls.getVisibility() == View.GONE) return;
            controls.setAlpha(1f);
            controls.animate().alpha(0f).setDuration(150).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    controls.setVisibility(View.GONE);
                    // The listener is removed once the fade ends. Otherwise it would stay on the
                    // view's shared animator and run again on the next fade-in.
                    controls.animate().setListener(null);
                    // setupBars runs only after the controls are GONE, so the mute icon moves back
                    // to translation 0.
                    setupBars();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).start();
            infoBar.setAlpha(1f);
            infoBar.animate().alpha(0f).setDuration(150).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    infoBar.setVisibility(View.GONE);
                    infoBar.animate().setListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
            if (sideSheet != null) {
                if (sideSheet.isOpenPartially()) {
                    sideSheet.close();
                }
            }
            // The pending auto-hide is dropped, since the controls are already hidden.
            controlHideHandler.removeCallbacks(controlHideRunnable);
        }
    }

    /**
     * The button flips between portrait and landscape and marks the change as forced by the user.
     * The orientation listener later frees the orientation once the device is physically turned to
     * match.
     */
    private void screenMode() {
        resetControlHider();
        if (Util.isPortraitMode(getActivity())) {
            Util.setLandscapeOrientation(getActivity());
        } else {
            Util.setPortraitOrientation(getActivity());
        }
        setOrientationChangedByUser(true);

    }

    public void setOrientationChangedByUser(boolean changedByUser) {
        this.isOrientationChangedByUser = changedByUser;
    }

    private void timeShift() {
        showTimePopup();
        resetControlHider();
    }

    /**
     * Going live re-tunes the channel from scratch, through the balancer when enabled.
     */
    private void live() {
        tuneToContent(currentChannel);
        playPause.setImageResource(R.drawable.pause_circular_white_silk);
        liveIndicator.setVisibility(View.VISIBLE);
        playerModeImage.setVisibility(View.GONE);
        resetControlHider();
    }

    /**
     * RewindHelper does the stepping; this only marks the mode and the indicators. Since the
     * forward button is enabled only behind live, live stays enabled here.
     */
    private void forward() {
        if (isOldPlayer()) {
            rewindHelper.forward();
        }
        playMode = PlayMode.FORWARD;
        playPause.setImageResource(R.drawable.play_silk);
        playerModeImage.setImageResource(R.drawable.forward_indicator);
        playerModeImage.setVisibility(View.VISIBLE);
        liveIndicator.setVisibility(View.GONE);
        resetControlHider();
    }

    private void backward() {
        if (isOldPlayer()) {
            rewindHelper.backward();
        }
        playMode = PlayMode.BACKWARD;
        playPause.setImageResource(R.drawable.play_silk);
        playerModeImage.setImageResource(R.drawable.backward_indicator);
        playerModeImage.setVisibility(View.VISIBLE);
        liveIndicator.setVisibility(View.GONE);
        enableLive(true);
        resetControlHider();
    }

    /**
     * From LIVE or NORMAL this pauses. From PAUSE, FORWARD or BACKWARD it resumes in NORMAL mode.
     * Any rewind stepping is reset first. Live is enabled either way, because after a pause or a
     * resume the position is behind live. Without the shared player, only the hide timer is
     * restarted.
     */
    public void playPause() {
        if (isOldPlayer()) {
            rewindHelper.reset();
            if (playMode == PlayMode.LIVE || playMode == PlayMode.NORMAL) {
                oldPriletraPlayer.pause();
                playPause.setImageResource(R.drawable.play_silk);
                playMode = PlayMode.PAUSE;
                playerModeImage.setVisibility(View.GONE);
                liveIndicator.setVisibility(View.GONE);
                Statistic.collectData(this, currentChannel, PlayMode.PAUSE, 0);
            } else {
                playerModeImage.setVisibility(View.GONE);
                liveIndicator.setVisibility(View.GONE);
                oldPriletraPlayer.resume();
                playPause.setImageResource(R.drawable.pause_circular_white_silk);
                playMode = PlayMode.NORMAL;
                Statistic.collectData(this, currentChannel, PlayMode.NORMAL, 0);
            }
            enableLive(true);
        }

        resetControlHider();
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Util.log("onDestroy");
        toastHandler.removeCallbacks(toastRunnable);
    }

    /**
     * Leaving the screen ends any rewind, records STOP, and stops the shared player. If the device
     * is locked at that moment, the position is saved first, so startVideo can resume there
     * instead of jumping to live.
     */
    @Override
    public void onStop() {
        super.onStop();
        Util.log("onStop");
        /*reset pix rewind state*/
        PixRewindHelper.isSwipeRewindGoing = false;
        if (PixRewindHelper.isPicsRewindGoing && picsRewind != null) picsRewind.hide();
        PixRewindHelper.isPicsRewindGoing = false;
        if (isOldPlayer()) {
            Statistic.collectData(this, currentChannel, PlayMode.STOP, 0);
            try {
                if (oldPriletraPlayer != null) {
                    // Saving the position and stopping are done together under the fragment's
                    // monitor, so the position read is the one right before stop.
                    synchronized (this) {
                        Util.log("is device locked => " + Util.isDeviceLocked(getActivity()));
                        if (Util.isDeviceLocked(getActivity())) {
                            setSavedTime(getOldPriletraPlayer().getNowPlayingTime());
                        }
                        oldPriletraPlayer.stop();
                    }
                }
            } catch (Exception ex) {
                Util.log("problem while trying to stop player: " + ex.toString());
            }
        }
        toastHandler.removeCallbacks(toastRunnable);
    }

    /**
     * Dismisses the upsell dialog and stops the preview timer, so a limited preview stops counting
     * down while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isOldPlayer()) {
        }
        Util.log("dismiss upsell dialog: " + upsellDialog);
        if (upsellDialog != null) {
            upsellDialog.dismiss();
        }
        stopChannelTimer();
        Util.log("onPause");
        toastHandler.removeCallbacks(toastRunnable);
    }


    /**
     * The shared player is released and set to null only here. The next initOldPriletraPlayer then
     * builds a new one, bound to the new surface and fragment. The orientation listener is
     * disabled so it does not keep reading the sensor.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isOldPlayer() && oldPriletraPlayer != null) {
            Util.log("deinitializeing player ...");
            oldPriletraPlayer.deinitialize();
            oldPriletraPlayer = null;
        }
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        toastHandler.removeCallbacks(toastRunnable);
    }

    /**
     * The player may call this from another thread, so the status is recorded and handled on the
     * UI thread. A null status or a detached fragment is ignored. Only LIVE and NORMAL run the
     * playing handlers; every other status only updates currentPlayerStatus.
     */
    @Override
    public void playerStatusCallback(final PriletraPlayer.PlayerStatus status, Object... args) {
        if (status == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        Util.log("player status: " + status);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case INIT:
                        currentPlayerStatus = status;
                        break;
                    case STOP:
                        currentPlayerStatus = status;
                        break;
                    case PAUSE:
                        currentPlayerStatus = status;
                        break;
                    case LIVE:
                        currentPlayerStatus = status;
                        videoIsPlayingForLive();
                        break;
                    case NORMAL:
                        currentPlayerStatus = status;
                        videoIsPlaying();
                        break;
                    case FORWARD:
                        currentPlayerStatus = status;
                        break;
                    case BACKWARD:
                        currentPlayerStatus = status;
                        break;
                }
            }
        });
    }

    //same as videoIsPlaying, but also looks up the current epg
    private void videoIsPlayingForLive() {
        // Runs as a post on the main view. Once live video plays, it re-fits the aspect ratio,
        // drops any pending wait state, highlights the current program, and records statistics 100
        // ms later. When swipe rewind is not running, it then hides the rewind still image and
        // cancels its quality-picture task. A missing part ends the whole post, including the
        // auto-scroll step at the end.
        mainView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Util.log("video is playing now Live");
                    noData = false;
                    fixSurfaceViewAspectRatio(currentChannel);
                    stopChanSwitchWatcher();
                    setWait(false);
                    findCurrentEpg(currentChannel, true, true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Statistic.collectData(TVFragment.this, currentChannel, playMode, 0);
                        }
                    }, 100);
                } catch (Exception ex) {
                    Util.log("Problem in videoIsPlayingForLive => " + ex);
                }
                if (PixRewindHelper.isSwipeRewindGoing) return;
                if (swipeRewind != null) {
                    SwipeRewind.Views views = swipeRewind.getViews();
                    if (views == null) return;
                    View imageView = views.getImageView();
                    if (imageView == null) return;
                    try {
                        imageView.setVisibility(View.GONE);
                        if (picsRewind == null) return;
                        AsyncTask task = picsRewind.getQualityPicTask();
                        if (task == null) return;
                        task.cancel(true);
                    } catch (Exception ex) {
                        try {
                            imageView.setVisibility(View.GONE);
                        } catch (Exception x) {
                            Util.log("Problem in videoIsPlayingForLive -> run -> ins" + x);
                        }
                    }
                }
                // When the picture strip is open, its auto-scroll restarts against the newly
                // playing video.
                try {
                    if (picsRewind == null) return;
                    if (picsRewind.isVisible()) {
                        picsRewind.initAutoScroll();
                    }
                } catch (Exception e) {
                    Util.log("Problem in videoIsPlayingForLive -> run -> out" + e);
                }
            }
        });
    }

    /**
     * The NORMAL counterpart of videoIsPlayingForLive. It does the same work except the EPG
     * lookup.
     */
    private void videoIsPlaying() {
        mainView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Util.log("video is playing now Normal");
                    noData = false;
                    fixSurfaceViewAspectRatio(currentChannel);
                    stopChanSwitchWatcher();
                    setWait(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Statistic.collectData(TVFragment.this, currentChannel, playMode, 0);
                        }
                    }, 100);
                } catch (Exception ex) {
                    Util.log("Problem in videoIsPlaying -> run " + ex);
                }
                if (PixRewindHelper.isSwipeRewindGoing) return;
                if (swipeRewind != null) {
                    SwipeRewind.Views views = swipeRewind.getViews();
                    if (views == null) return;
                    View imageView = views.getImageView();
                    if (imageView == null) return;
                    try {
                        imageView.setVisibility(View.GONE);
                        if (picsRewind == null) return;
                        AsyncTask task = picsRewind.getQualityPicTask();
                        if (task == null) return;
                        task.cancel(true);
                    } catch (Exception ex) {
                        try {
                            imageView.setVisibility(View.GONE);
                        } catch (Exception x) {
                            Util.log("Problem in videoIsPlaying -> run -> ins" + x);
                        }
                    }
                }
                try {
                    if (picsRewind == null) return;
                    if (picsRewind.isVisible()) {
                        picsRewind.initAutoScroll();
                    }
                } catch (Exception e) {
                    Util.log("Problem in videoIsPlaying -> run -> out" + e);
                }
            }
        });
    }

    public boolean isOldPlayer() {
        return Util.getBoolFromRes(getActivity(), R.bool.oldPlayer);
    }

    /**
     * Builds the time-shift popup. The pickers start at the current position, moved from the
     * player's domain into local display time. Every change is clamped to the range from the
     * earliest available position to now, and restarts a 10-second auto-close. Go converts the
     * choice back to the player's domain and tunes to it, or to live if it is at or past the
     * server's live edge.
     */
    public void showTimePopup() {
        minTimeShiftSec = AquaLoadBalancer.Companion.getEarliestStart(currentChannel.getId());
        // The gap between the EPG time zone and the device zone. The pickers apply it only when
        // the two differ.
        final long zoneOffset = (AppConfig.getTimeShiftEPG() - Time.getTimeZone());

        timePopup = Util.create(getActivity(), false, false, true, R.layout.time_shift);

        final TimePicker mainTimePicker = timePopup.findViewById(R.id.seekTime);
        mainTimePicker.setIs24HourView(true);
        final DatePicker mainDatePicker = timePopup.findViewById(R.id.datePicker);

        // getting current position
        long position = oldPriletraPlayer.getNowPlayingTime();
        position = position - AppConfig.getTimeShiftMS();
        if (position <= 0) {
            // Until the player reports a time, the pickers start 5 seconds before now. For
            // example, a position of 0 becomes now minus 5000 ms.
            position = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(5);
        }
        // fixing
        position = position + Time.getTimeZone();

        // init timePicker according to current position
        int[] dateTime = Time.getTime(position);
        // Time.getTime returns hour, minute, year, month and day at indexes 0 to 4, which is the
        // order the pickers use below.
        mainTimePicker.setCurrentHour(dateTime[0]);
        mainTimePicker.setCurrentMinute(dateTime[1]);

        // auto close the popup after 10 seconds
        if (handlerDatePicker == null) {
            handlerDatePicker = new Handler();
        }
        // The runnable and its handler are kept across popups, so the same instance can be removed
        // when the popup closes by other means.
        if (autoCloseRunnable == null) {
            autoCloseRunnable = new Runnable() {
                @Override
                public void run() {
                    if (timePopup != null) {
                        if (timePopup.isShowing()) {
                            timePopup.dismiss();
                        }
                    }
                }
            };
        }
        handlerDatePicker.postDelayed(autoCloseRunnable, 10000);

        // dismiss when tapped outside
        timePopup.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap whose point is outside the decor view's hit rect closes the popup and
                // cancels the auto-close. Returning false lets the pickers still receive their
                // touches.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect dialogBounds = new Rect();
                    timePopup.getWindow().getDecorView().getHitRect(dialogBounds);
                    if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
                        // tapped outside
                        if (timePopup.isShowing()) {
                            handlerDatePicker.removeCallbacks(autoCloseRunnable);
                            timePopup.dismiss();
                        }
                    }
                }
                return false;
            }
        });

        mainDatePicker.init(dateTime[2], dateTime[3], dateTime[4], new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                Util.changeMonthLanguage(getActivity(), datePicker, R.array.monthsShort);
                // pickedTime is in the player domain. tmin is the earliest start
                // converted from seconds to ms: 1,000 s gives 1,000,000 ms. A pick outside [tmin,
                // tmax] is set back to the nearer bound.
                long pickedTime = Time.getUTCDateTime(selectedYear, selectedMonth, selectedDay, mainTimePicker.getCurrentHour(), mainTimePicker.getCurrentMinute(), 0) + AppConfig.getTimeShiftMS();
                long tmin = (minTimeShiftSec) * 1000;
                // When the device zone differs from the EPG zone, the bound moves forward by
                // zoneOffset and the picked time moves back by it. Both are then compared in the
                // same zone.
                if (Time.getTimeZone() != AppConfig.getTimeShiftEPG()) {
                    Log.e("earliestTime", "is not Georgia in date picker");
                    Log.e("earliestTime", "tmin is " + Priletra.millisecondsToDate(tmin));
                    tmin = tmin + zoneOffset;
                    pickedTime = pickedTime - zoneOffset;
                }
                // The upper bound is the present moment in the player's domain, so a pick cannot
                // go past live.
                long tmax = Calendar.getInstance().getTimeInMillis() + AppConfig.getTimeShiftMS();

                int[] dateTime = null;
                // A pick before tmin snaps the pickers to tmin, and one after tmax snaps them to
                // tmax. For example, with tmin at 1,000,000 ms, a pick at 900,000 ms is set to the
                // date and time of 1,000,000.
                if (pickedTime < tmin) {
                    dateTime = Time.getTime(tmin);
                }
                if (pickedTime > tmax) {
                    dateTime = Time.getTime(tmax);
                }
                if (dateTime != null) {
                    mainDatePicker.updateDate(dateTime[2], dateTime[3], dateTime[4]);
                    mainTimePicker.setCurrentHour(dateTime[0]);
                    mainTimePicker.setCurrentMinute(dateTime[1]);
                }
                // Any change counts as activity, so the 10-second auto-close starts over.
                handlerDatePicker.removeCallbacks(autoCloseRunnable);
                handlerDatePicker.postDelayed(autoCloseRunnable, 10000);
            }
        });

        mainTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int h, int m) {
                // The same clamp as the date listener, except that only the hour and minute are
                // set back.
                long pickedTime = Time.getUTCDateTime(mainDatePicker.getYear(), mainDatePicker.getMonth(), mainDatePicker.getDayOfMonth(), h, m, 0) + AppConfig.getTimeShiftMS();
                long tmin = (minTimeShiftSec) * 1000;

                if (Time.getTimeZone() != AppConfig.getTimeShiftEPG()) {
                    Log.e("earliestTime", "is not Georgia in time picker");
                    Log.e("earliestTime", "tmin is " + Priletra.millisecondsToDate(tmin));
                    tmin = tmin + zoneOffset;
                    pickedTime = pickedTime - zoneOffset;
                }
                long tmax = Calendar.getInstance().getTimeInMillis() + AppConfig.getTimeShiftMS();

                int[] dateTime = null;
                if (pickedTime < tmin) {
                    dateTime = Time.getTime(tmin);
                }
                if (pickedTime > tmax) {
                    dateTime = Time.getTime(tmax);
                }
                if (dateTime != null) {
                    mainTimePicker.setCurrentHour(dateTime[0]);
                    mainTimePicker.setCurrentMinute(dateTime[1]);
                }
                handlerDatePicker.removeCallbacks(autoCloseRunnable);
                handlerDatePicker.postDelayed(autoCloseRunnable, 10000);
            }
        });

        // remove year drop back
        Util.removeYearField(getActivity(), mainDatePicker);
        // init first time
        Util.changeMonthLanguage(getActivity(), mainDatePicker, R.array.monthsShort);

        // okay button for set date
        Button goToButton = timePopup.findViewById(R.id.btnGoTo);
        goToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int minute = mainTimePicker.getCurrentMinute();
                int hour = mainTimePicker.getCurrentHour();
                int day = mainDatePicker.getDayOfMonth();
                int month = mainDatePicker.getMonth();
                int year = mainDatePicker.getYear();

                // pickedTime is in the player domain, the form tuneToTime expects.
                final long pickedTime = Time.getUTCDateTime(year, month, day, hour, minute, 0) + AppConfig.getTimeShiftMS();

                // The server's idea of now is the live edge used here, rather than the device
                // clock.
                long serverLive = Priletra.getServerLive();

                // widen the live bound when device and server clocks differ by a minute or more
                if (Math.abs(Priletra.getTimeDiff()) >= 60000) {
                    // The edge is moved by twice the clock difference in its own direction. For
                    // example, a difference of 90,000 ms moves it later by 180,000 ms, and -90,000
                    // ms moves it earlier by 180,000 ms. Differences under 60,000 ms are ignored.
                    serverLive += (Priletra.getTimeDiff() * 2);
                }
                final long liveTime = serverLive + AppConfig.getTimeShiftMS();

                // selected time at or beyond live switches to live, otherwise seek to it
                if (pickedTime >= liveTime) {
                    Util.log("switching to live: " + pickedTime + " - live: " + (Priletra.getServerLive() + AppConfig.getTimeShiftMS()));
                    tuneToContent(currentChannel);
                } else {
                    // A channel picked from the list is preferred over the current one. The EPG
                    // arrow clears that choice when the panel collapses.
                    if (channelAdapter.playingChannel != null) {
                        timeForFindEPG = pickedTime;
                        tuneToTime(channelAdapter.playingChannel, pickedTime);
                    } else {
                        timeForFindEPG = pickedTime;
                        tuneToTime(currentChannel, pickedTime);
                    }
                }

                // After 100 ms the EPG highlight is refreshed; it uses timeForFindEPG once in
                // place of the player's position.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findCurrentEpg(currentChannel, true, true);
                    }
                }, 100);

                timePopup = Util.clearDialog(timePopup);
                handlerDatePicker.removeCallbacks(autoCloseRunnable);
            }
        });
        // close button
        View cancelButton = timePopup.findViewById(R.id.close);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                timePopup.dismiss();
                handlerDatePicker.removeCallbacks(autoCloseRunnable);
            }
        });

        timePopup.show();
    }

    /**
     * Runnable body used as the clock ticker. It reposts itself every second while the shared
     * player exists, including while the player has no position yet. The shown time is the
     * player's position minus the time-shift offset, formatted as HH:mm. An exception ends the
     * chain, because the repost is never reached.
     */
    @Override
    public void run() {
        try {
            if (isOldPlayer()) {
                if (oldPriletraPlayer == null) {
                    return;
                }
                long t = oldPriletraPlayer.getNowPlayingTime();
                if (t <= 0) {
                    new Handler().postDelayed(this, TimeUnit.SECONDS.toMillis(1));
                    return;
                }
                t = t - AppConfig.getTimeShiftMS();
                if (currentTimeView != null) {
                    String time = Time.getTimeHHmm(t);
                    currentTimeView.setText(time);
                }
                new Handler().postDelayed(this, TimeUnit.SECONDS.toMillis(1));
            }
        } catch (Exception ex) {

        }
    }

    public Channel getCurrentChannel() {
        return currentChannel;
    }

    public void setCurrentChannel(Channel currentChannel) {
        this.currentChannel = currentChannel;
    }

    /**
     * Called when the close button of the info dialog is tapped. The no-data and no-recording
     * dialogs use it to tune back to the earlier position.
     */
    interface CloseCallback {
        void dialogClosed();
    }


    @Override
    public void packageMessageLoaded(boolean showImmediately) {

    }

    /**
     * ChannelPackage.Callback entry used by the preview timer. It applies to whichever channel is
     * current at that moment.
     */
    @Override
    public void previewFinished() {
        Util.log("preview finished");
        previewFinished(currentChannel);
    }

    /**
     * Shows the upsell dialog once the package message is fetched, but only when asked to show it
     * now and no upsell dialog is already open.
     */
    public void channelMessageLoaded(boolean showImmediately) {
        if (showImmediately) {
            if (upsellDialog != null && upsellDialog.isShowing()) return;
            upsellDialog = AppInfoManager.showDialog(getActivity(), currentChannel, true);
        }
    }

    /**
     * Pauses the player, resets rewind, and disables the controls, since the channel may not keep
     * playing. If the package's message is already loaded, the upsell dialog opens now and STOP is
     * recorded. Otherwise the message is fetched and the dialog opens when it arrives.
     */
    public void previewFinished(Channel channel) {
        ChannelPackage cp = channel.getPackage();
        if (isOldPlayer() && oldPriletraPlayer != null) {
            oldPriletraPlayer.pause();
        }
        rewindHelper.reset();
        playerModeImage.setVisibility(View.GONE);
        playPause.setImageResource(R.drawable.play_silk);
        disableControls(true);
        if (cp.isLimited() || cp.cantPlay()) {
            if (cp.isMessageLoaded()) {
                stopChanSwitchWatcher();
                if (upsellDialog != null && upsellDialog.isShowing()) return;
                upsellDialog = AppInfoManager.showDialog(getActivity(), channel, true);
                Util.log("upsell dialog is shown");
                Statistic.collectData(this, currentChannel, PlayMode.STOP, 0);
            } else {
                cashChannelPackageMessage(channel, true);
            }
        }
    }

    /**
     * Disables and fades to 0.3 alpha every child of the controls container except the last, which
     * stays as it is.
     */
    public void disableControls(boolean disabled) {
        RelativeLayout container = mainView.findViewById(R.id.controls);
        if (container == null) {
            return;
        }
        for (int i = 0; i < container.getChildCount() - 1; i++) {
            View v = container.getChildAt(i);
            if (v != null) {
                v.setEnabled(!disabled);
                v.setAlpha(disabled ? 0.3f : 1f);
            }
        }
    }

    /**
     * Removes the pending wait runnable and any message with what 0 queued on that handler.
     */
    public void stopChanSwitchWatcher() {
        chanSwitchHandler.removeCallbacks(chanSwitchRunnable);
        chanSwitchHandler.removeMessages(0);
    }

    /**
     * cash channelPackage message with background proccess
     * and inform upsell dialog if is cashed when is trying on preview finished.
     */
    private void cashChannelPackageMessage(final Channel channel, final boolean showImmediately) {
        // The fetch runs on the thread pool, and onPostExecute runs on the UI thread. The message
        // is requested by the package's message id, and its two texts and action type are stored
        // on the package. A middleware error or any exception leaves the package unchanged.
        // channelMessageLoaded still runs afterwards, so the dialog logic decides what to show.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ChannelPackage channelPackage = channel.getPackage();
                    JSONObject json = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl() + "?m=get-message&id=" + channelPackage.getMessageId(), null));
                    String errorStatus = Priletra.isError(json);
                    if (!Util.isEmptyOrNull(errorStatus)) {
                        Util.log("returned channel package json contains some error: " + errorStatus);
                        return null;
                    }
                    json = json.getJSONObject("data");
                    String textGEO = json.getString("valueGeo");
                    channelPackage.setMessageGEO(textGEO);
                    String textENG = json.getString("valueEng");
                    channelPackage.setMessageENG(textENG);
                    int actionType = json.getInt("type");
                    channelPackage.setActionType(actionType);
                } catch (Exception ex) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                channelMessageLoaded(showImmediately);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Setting the holder to TRANSPARENT and then back to OPAQUE blanks the last frame on the
     * surface. It is used after a blocked channel is tuned. Errors are logged.
     */
    public void clearSurfaceViewImage() {
        try {
            surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        } catch (Exception ex) {
            Util.log("problem with surface: " + ex.toString());
        }
    }

    /**
     * Frees an orientation forced by the screen-mode button once the device is physically held
     * that way. It acts only while system auto-rotate is on. Without that setting, the forced
     * orientation stays.
     */
    private void initOrientationChangeListener() {
        try {
            orientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    try {
                        if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
                            return;
                        }
                        if (isOrientationChangedByUser) {
                            if (Util.isPortraitMode(getActivity())) {
                                // In forced portrait, readings from -1 to 9 degrees release the
                                // lock. -1 is what OrientationEventListener reports when the
                                // device lies nearly flat, so that case also releases it.
                                if (orientation > -2 && orientation < 10) {
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    isOrientationChangedByUser = false;
                                }
                            } else {
                                // In forced landscape, only readings from 261 to 274 degrees
                                // release the lock.
                                if (orientation > 260 && orientation < 275) {
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    isOrientationChangedByUser = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the whole list through the RecyclerView's own adapter, so the row for the newly set
     * channel shows as current.
     */
    private void highLightCurrentChannel() {
        try {
            if (recyclerView == null) {
                return;
            }
            ChannelAdapter channelAdapter = (ChannelAdapter) recyclerView.getAdapter();
            if (channelAdapter != null) {
                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Util.log("Problem in highLightCurrentChannel: " + e.toString());
        }
    }

    public RewindHelper getRewindHelper() {
        return rewindHelper;
    }

    public View getMainLayout() {
        return mainView;
    }

    public boolean isPriletraPlayerPlaying() {
        return currentPlayerStatus == PriletraPlayer.PlayerStatus.NORMAL || currentPlayerStatus == PriletraPlayer.PlayerStatus.LIVE;
    }

    public boolean isControlsVisible() {
        return controls == null ? false : (controls.getVisibility() == View.VISIBLE);
    }

    public SwipeRewind getSwipeRewind() {
        return swipeRewind;
    }

    public PicsRewind getPicsRewind() {
        return picsRewind;
    }

    /**
     * Server events may come from another thread, so they are handled on the UI thread. LOG events
     * are not stored or logged as status. For failure statuses on a balancer-chosen server, the
     * tune repeats with feedback naming the failure: live via tuneToContent, time-shift via
     * tuneToTime at virtualTime. On a direct tune, the matching message is shown instead.
     * LIVEREACHED always switches to live.
     */
    @Override
    public void serverStatusCallback(final PriletraPlayer.ServerStatus status, final Object... args) {
        if (status == null) return;
        if (status != PriletraPlayer.ServerStatus.LOG) {
            Util.log("server status: " + status);
        }
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (status != PriletraPlayer.ServerStatus.LOG) {
                serverStatus = status;
            }
            if (status != PriletraPlayer.ServerStatus.LOG) Util.log("Callback >  " + status);
            // The feedback reason is norecording in NORMAL mode and nolive in every other mode,
            // including PAUSE. Only LIVE mode retries through tuneToContent.
            String reason = playMode == PlayMode.NORMAL ? "norecording" : "nolive";
            boolean live = playMode == PlayMode.LIVE;
            switch (status) {
                case LOG:
                    log((String) args[0]);
                    break;
                case NORECORDING:
                    if (isLoadingAqua.get()) {
                        if (live) {
                            tuneToContent(currentChannel, true, new AquaLoadBalancerFeedback(
                                    reason,
                                    AquaStatus.NO_RECORDING,
                                    StreamingProtocol.OTT
                            ));
                        } else {
                            // Before a time retry, the player's position, or the requested time if
                            // the player has none, is saved as the resume point.
                            setSavedTime(oldPriletraPlayer.getNowPlayingTime() > 0 ? oldPriletraPlayer.getNowPlayingTime() : virtualTime);
                            tuneToTime(currentChannel, virtualTime, true, new AquaLoadBalancerFeedback(
                                    reason,
                                    AquaStatus.NO_RECORDING,
                                    StreamingProtocol.OTT
                            ));
                        }
                    } else
                        noRecording((String) args[0], (String) args[1]);
                    break;
                case NETWORKTIMEOUT:
                    if (isLoadingAqua.get()) {
                        if (live) {
                            tuneToContent(currentChannel, true, new AquaLoadBalancerFeedback(
                                    reason,
                                    AquaStatus.NETWORK_TIMEOUT,
                                    StreamingProtocol.OTT
                            ));
                        } else {
                            setSavedTime(oldPriletraPlayer.getNowPlayingTime() > 0 ? oldPriletraPlayer.getNowPlayingTime() : virtualTime);
                            tuneToTime(currentChannel, virtualTime, true, new AquaLoadBalancerFeedback(
                                    reason,
                                    AquaStatus.NETWORK_TIMEOUT,
                                    StreamingProtocol.OTT
                            ));
                        }
                    } else
                        networkTimeout();
                    break;
                // Missing data and a failed connection are handled alike, with NO_DATA feedback on
                // retry.
                case NODATA:
                case CONNECTIONFAILED:
                    if (isLoadingAqua.get()) {
                        if (live) {
                            tuneToContent(currentChannel, true, new AquaLoadBalancerFeedback(
                                    reason,
                                    AquaStatus.NO_DATA,
                                    StreamingProtocol.OTT
                            ));
                        } else {
                            setSavedTime(oldPriletraPlayer.getNowPlayingTime() > 0 ? oldPriletraPlayer.getNowPlayingTime() : virtualTime);
                            tuneToTime(currentChannel, virtualTime, true, new AquaLoadBalancerFeedback(
                                    reason,
                                    AquaStatus.NO_DATA,
                                    StreamingProtocol.OTT
                            ));

                        }
                    } else
                        noData();
                    break;
                case LIVEREACHED:
                    tuneToContent(currentChannel);
                    break;
                case UNSATISFIEDLINKERROR:
                    if (isLoadingAqua.get()) {
                        if (live) {
                            tuneToContent(currentChannel, true, new AquaLoadBalancerFeedback(
                                    reason,
                                    AquaStatus.UNKNOWN,
                                    StreamingProtocol.OTT
                            ));
                        } else {
                            setSavedTime(oldPriletraPlayer.getNowPlayingTime() > 0 ? oldPriletraPlayer.getNowPlayingTime() : virtualTime);
                            tuneToTime(currentChannel, virtualTime, true, new AquaLoadBalancerFeedback(
                                    reason,
                                    AquaStatus.UNKNOWN,
                                    StreamingProtocol.OTT
                            ));
                        }

                    } else
                        unsatisfiedLinkError(null);
                    break;
                default:
                    break;
            }
        });

    }

    public PriletraPlayer.ServerStatus getServerStatus() {
        return serverStatus;
    }

    public long getVirtualTime() {
        return virtualTime;
    }

    public void log(String msg) {
        try {
            if (AppConfig.isDebugMode()) {
                msg.substring(msg.lastIndexOf(" - ") + 2);
                Util.log("Activity has no host!", true);
            }
        } catch (Exception ex) {
            Util.log("Problem in log: " + ex.toString());
        }
    }

    /**
     * Called for no-data on a direct tune. In LIVE mode it shows the channel-off message.
     * Otherwise it shows no-recording with a close action that tunes back to the position before
     * the last time tune.
     */
    public void noData() {
        Util.log("callback no Data");
        handleNoData();
    }

    /**
     * Posts to the UI thread itself, so it also works when called from the player's thread.
     */
    private void handleNoData() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (playMode == PlayMode.LIVE) {
                showMessageChannelIsOff();
            } else {
                try {
                    stopChanSwitchWatcher();
                    setWait(false);
                    systemInfoDialog(false,
                            Util.getStrFromRes(getActivity(), R.string.noRecording),
                            () -> tuneToTime(currentChannel, playerTimeBeforeTune));
                    noData = true;
                } catch (Exception ex) {
                    Util.log("Problem in handleNoData: " + ex.toString());
                }
            }
        });
    }

    private void showMessageChannelIsOff() {
        systemInfoDialog(false, Util.getStrFromRes(getActivity(), R.string.channelIsOff));
    }

    public void networkTimeout() {
        Util.log("callback networkTimeout");
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNetworkTimeoutMessage();
            }
        });
    }

    /**
     * Shows the network-error dialog without a close button. Starting 2300 ms later, it keeps
     * checking until playback resumes and then closes the dialog.
     */
    public void showNetworkTimeoutMessage() {
        systemInfoDialog(true, null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNetworkTimeoutMessage();
            }
        }, 2300);
    }

    private void systemInfoDialog(boolean isNetworkTimeOut, String message) {
        systemInfoDialog(isNetworkTimeOut, message, null);
    }

    /**
     * Only one info dialog exists at a time: the previous one is cleared before the new one is
     * built. The network-timeout form centres its title, where -1 is RelativeLayout.TRUE, and
     * hides the divider and the close button. The other form shows the message and closes through
     * its button, then runs the callback if one was given.
     */
    private void systemInfoDialog(boolean isNetworkTimeOut, String message, CloseCallback closeCallback) {
        systemInfoDialog = Util.clearDialog(systemInfoDialog);
        systemInfoDialog = Util.create(getActivity(), false, true, true, R.layout.live_tv_system_info_dialog);
        TextView title = systemInfoDialog.findViewById(androidx.media.R.id.title);
        TextView close = systemInfoDialog.findViewById(R.id.close);
        if (isNetworkTimeOut) {
            title.setText(R.string.networkError);
            ((RelativeLayout.LayoutParams) title.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            View view = systemInfoDialog.findViewById(R.id.delimiter);
            view.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
        } else {
            title.setText(message);
            close.setOnClickListener(v -> {
                systemInfoDialog = Util.clearDialog(systemInfoDialog);
                if (closeCallback != null) {
                    closeCallback.dialogClosed();
                }
            });
        }
        systemInfoDialog.show();
    }

    /**
     * Retries every 2300 ms until the player reports NORMAL or LIVE with a positive position, then
     * clears the dialog. It stops quietly once the shared player is gone.
     */
    private void hideNetworkTimeoutMessage() {
        if (oldPriletraPlayer == null) {
            return;
        }
        if (isPriletraPlayerPlaying() && oldPriletraPlayer.getNowPlayingTime() > 0) {
            Util.clearDialog(systemInfoDialog);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideNetworkTimeoutMessage();
                }
            }, 2300);
        }
    }

    /**
     * Shows a plain toast. Unlike the other failures, this path opens no dialog.
     */
    public void unsatisfiedLinkError(UnsatisfiedLinkError er) {
        try {
            Util.log("unsatisfiedLinkError");
            Util.toast(getActivity(), "unsatisfiedLinkError");
        } catch (Exception ex) {
            Util.log("Problem in unsatisfiedLinkError: " + ex.toString());
        }
    }

    /**
     * Only the nearest time, end, is passed on. The start is only logged.
     */
    public void noRecording(String start, String end) {
        Util.log("callback no recording lastTime: " + start + " , nearestTime: " + end);
        handleNoRecording(end);
    }

    /**
     * Same handling as handleNoData: the channel-off message in LIVE mode, otherwise no-recording
     * with a return to the earlier position.
     */
    private void handleNoRecording(String end) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (playMode == PlayMode.LIVE) {
                showMessageChannelIsOff();
            } else {
                try {
                    stopChanSwitchWatcher();
                    setWait(false);
                    systemInfoDialog(false,
                            Util.getStrFromRes(getActivity(), R.string.noRecording),
                            () -> tuneToTime(currentChannel, playerTimeBeforeTune));
                    noData = true;
                } catch (Exception ex) {
                    Util.log("Problem in handleNoData: " + ex.toString());
                }
            }
        });
    }

    /**
     * Re-finds the EPG panel and hides it, since it opens only from a list row. It is called again
     * after each orientation change.
     */
    private void initEpg() {
        epgLayout = mainView.findViewById(R.id.channelEpgL);
        if (epgLayout != null) {
            epgLayout.setVisibility(View.GONE);
            epgLayout.setOnClickListener(this);
        }

        RecyclerView epgViewPagerRecyclerView = epgLayout.findViewById(R.id.epgViewPagerRecyclerView);
        // Detaching first removes the snap helper's listeners from whatever list it held, so the
        // single helper can move to the pager list of the current layout.
        snapHelper.attachToRecyclerView(null);
        snapHelper.attachToRecyclerView(epgViewPagerRecyclerView);
    }

    /**
     * Opens the EPG panel for a channel at the tapped row and slides it up to its laid-out place.
     * listY and rowY are screen positions measured below the status bar and the 50 dp bar. Example:
     * list top at 300 and row at 900 store 600 on the arrow, the distance the collapse slides back
     * down.
     */
    public void showEpg(final ChannelAdapter.ViewHolder viewHolder, final Channel channel) {
        if (epgLayout == null || channel == null || viewHolder == null) return;

        // Both Y values are the screen Y minus the status bar and the 50 dp bar, so they share one
        // origin.
        int listY = (int) (Util.getExactLocation(recyclerView)[1] - Util.getStatusBarHeight(getActivity()) - Util.dpToPixel(getActivity(), 50f));
        int rowY = (int) (Util.getExactLocation(viewHolder.itemView)[1] - Util.getStatusBarHeight(getActivity()) - Util.dpToPixel(getActivity(), 50f));

        Util.log("y: " + rowY + " => " + listY);

        setupChannelData(channel);

        epgLayout.setTag(channel);
        epgLayout.setY(rowY);
        epgLayout.setVisibility(View.VISIBLE);

        // run after the layout is placed on screen
        epgLayout.post(new Runnable() {
            @Override
            public void run() {
                // With the EPG cached on the channel, the day tabs and pages are built at once.
                // Otherwise the old pages are cleared, a spinner shows, and loading starts unless
                // a load is already running. epgDataIsLoaded fills the panel when the data
                // arrives.
                if (channel.getEpgMap().size() > 0) {
                    epgLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    setupEpgData(channel);
                    setupEpg(channel);
                } else {
                    epgLayout.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    clearOldData();
                    if (!channel.isEpgLoadingInProgress()) {
                        NetworkTask.loadEpg(channel, TVFragment.this);
                    }
                }

                // The panel was placed at the row's Y, and this slides it up to its laid-out
                // position over 170 ms.
                epgLayout.animate().translationY(0).setDuration(170).start();
                if (Util.isLandscapeMode(getActivity())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 170);
                }
            }
        });

        ImageView arrowDown = epgLayout.findViewById(R.id.arrowDown);
        arrowDown.setTag(rowY - listY);
    }

    /**
     * Fills the panel header with the channel's logo and name. The current channel gets the
     * highlight colours. When packages are enabled, a channel that is limited or cannot play gets
     * a dimmed logo and, unless it is current, the preview text colour. The lock icon shows for
     * packages that have a preview icon.
     */
    private void setupChannelData(final Channel channel) {
        ImageView channelLogoEpg = epgLayout.findViewById(R.id.channelLogoEpg);
        channelLogoEpg.setImageBitmap(channel.getLogo());

        TextView channelNameEpg = epgLayout.findViewById(R.id.channelNameEpg);
        channelNameEpg.setText(channel.getName());
        Helper.setFont(getActivity(), channelNameEpg, Helper.Font.ONLY_BOLD);

        boolean isCurrentChannel = (this.currentChannel != null && this.currentChannel.getId() == channel.getId());
        View channelBack = epgLayout.findViewById(R.id.channelBack);
        View delimiter = epgLayout.findViewById(R.id.delimiter);
        if (isCurrentChannel) {
            channelBack.setVisibility(View.VISIBLE);
            channelNameEpg.setTextColor(Util.getColorFromRes(getActivity(), R.color.silkLite));
            delimiter.setBackgroundResource(R.color.silkLite);
        } else {
            channelBack.setVisibility(View.GONE);
            channelNameEpg.setTextColor(Util.getColorFromRes(getActivity(), R.color.white));
            delimiter.setBackgroundResource(R.color.channelDelimiter);
        }

        ChannelPackage cp = null;
        if (Util.getBoolFromRes(getActivity(), R.bool.enableChannelPackages)) {
            cp = channel.getPackage();
            if (cp != null && (cp.cantPlay() || cp.isLimited())) {
                int color = Util.getColorFromRes(getActivity(), R.color.previewChannelText);
                if (!isCurrentChannel) {
                    channelNameEpg.setTextColor(color);
                }
                channelLogoEpg.setAlpha((float) 0.5);
            } else {
                if (!isCurrentChannel) {
                    channelNameEpg.setTextColor(Color.WHITE);
                }
                channelLogoEpg.setAlpha((float) 1.0);
            }
        }

        final ImageView arrowDown = epgLayout.findViewById(R.id.arrowDown);
        final ImageView lock = epgLayout.findViewById(R.id.lock);
        // addRule with LEFT_OF replaces any earlier anchor for that rule. The name therefore ends
        // before the lock when it shows, and before the arrow otherwise.
        if (cp != null && cp.hasPreviewIcon()) {
            lock.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) channelNameEpg.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, lock.getId());
        } else {
            lock.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) channelNameEpg.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, arrowDown.getId());
        }

        // The arrow slides the panel back down by the distance showEpg stored in its tag, and sets
        // it GONE when the slide ends. Clearing playingChannel makes the time popup fall back to
        // the current channel.
        arrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int tag = (int) v.getTag();
                epgLayout.animate().translationY(tag).setDuration(200).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        epgLayout.animate().setListener(null);
                        epgLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
                Log.e("zoneFix", "arrowDown collapse and channel become " + channel.getName());
                channelAdapter.playingChannel = null;
            }
        });
        epgLayout.setTag(channel);
    }

    /**
     * Adds one date tab per day key in the channel's EPG map, in the map's key order. Selecting a
     * tab scrolls the day pager to the matching page.
     */
    private void setupEpgData(final Channel channel) {
        TabLayout tabLayout = epgLayout.findViewById(R.id.epgDateRecyclerView);
        if (Util.isLandscapeMode(getActivity())) {
            tabLayout.setBackgroundResource(R.color.transparent);
        } else {
            tabLayout.setBackgroundResource(R.color.epgBackColor);
        }
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.removeAllTabs();
        for (int i = 0; i < channel.getEpgMap().size(); i++) {
            // A key times Time.second, shifted by the device zone, gives the day. It is shown as
            // day.month.year, with month + 1 because Time.getTime's month counts from 0.
            int[] time = Time.getTime(channel.getEpgMap().keyAt(i) * Time.second + Time.getTimeZone());
            tabLayout.addTab(tabLayout.newTab().setText(Util.format02(time[4]) + "." + Util.format02(time[3] + 1) + "." + Util.format02(time[2])));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int i = tab.getPosition();
                RecyclerView epgViewPagerRecyclerView = epgLayout.findViewById(R.id.epgViewPagerRecyclerView);
                if (epgViewPagerRecyclerView != null) {
                    epgViewPagerRecyclerView.smoothScrollToPosition(i);
                    Util.log("findCurrentEpg: onTabSelected => " + i);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }


    /**
     * A single snap helper, so each day page settles fully into view after a swipe. initEpg moves
     * it to the pager list of the current layout.
     */
    private PagerSnapHelper snapHelper = new PagerSnapHelper();

    /**
     * Builds a horizontal day pager over the channel's EPG map. When a swipe settles, the tab for
     * the first fully visible page is selected. findCurrentEpg runs 100 ms later to select the
     * current program.
     */
    private void setupEpg(final Channel channel) {
        RecyclerView epgViewPagerRecyclerView = epgLayout.findViewById(R.id.epgViewPagerRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        epgViewPagerRecyclerView.setLayoutManager(linearLayoutManager);
        epgViewPagerRecyclerView.setAdapter(new EpgViewPagerAdapter((AppCompatActivity) getActivity(), this, channel.getEpgMap()));

        epgViewPagerRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    try {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) epgViewPagerRecyclerView.getLayoutManager();
                        if (linearLayoutManager != null) {
                            int position = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                            // -1 means no page is fully visible, so no tab is selected.
                            if (position < 0) return;
                            TabLayout tabLayout = epgLayout.findViewById(R.id.epgDateRecyclerView);
                            TabLayout.Tab tab = tabLayout.getTabAt(position);
                            if (tab != null) {
                                tab.select();
                            }
                        }
                    } catch (Exception ex) {
                        Util.log("problem in epgDateRecyclerView scroll: " + ex);
                    }
                }
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findCurrentEpg(channel, true, true);
            }
        }, 100);

    }

    /**
     * Removes the old tabs and gives the pager an empty map, so no previous channel's programs
     * show while a new EPG loads.
     */
    private void clearOldData() {
        TabLayout tabLayout = epgLayout.findViewById(R.id.epgDateRecyclerView);
        tabLayout.removeAllTabs();
        RecyclerView epgViewPagerRecyclerView = epgLayout.findViewById(R.id.epgViewPagerRecyclerView);
        epgViewPagerRecyclerView.setAdapter(new EpgViewPagerAdapter((AppCompatActivity) getActivity(), this, new LongSparseArray<List<Epg>>()));
    }

    /**
     * Callback from NetworkTask when a channel's EPG arrives. The spinner hides, but the panel is
     * filled only if it is open and still tagged with that channel. An empty map leaves it
     * unchanged.
     */
    public void epgDataIsLoaded(Channel channel) {
        epgLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
        if (epgLayout == null || epgLayout.getVisibility() == View.GONE) return;
        Channel epgChannel = (Channel) epgLayout.getTag();
        if (channel.getId() != epgChannel.getId()) return;
        if (channel.getEpgMap().size() > 0) {
            setupEpgData(channel);
            setupEpg(channel);
        }
    }


    /**
     * Selects the date tab of the playing day and, when scrollToCurrentEpg is set, scrolls to the
     * program being played. It does nothing without the shared player or while the panel is
     * hidden. A null channel means the current one. highlite only affects the log line and is
     * passed on to the retry.
     */
    public void findCurrentEpg(final Channel channel, final boolean highlite, final boolean scrollToCurrentEpg) {
        try {
            if (oldPriletraPlayer == null) return;
            if (epgLayout == null || epgLayout.getVisibility() == View.GONE) return;

            Util.log("findCurrentEpg " + (highlite ? "and highlite" : ""));
            Channel ch = channel;
            if (channel == null) {
                ch = currentChannel;
            }
            long tz = Time.getTimeZone();
            long nowPlayingTime = oldPriletraPlayer.getNowPlayingTime();
            // With no position yet, a retry is queued for 20 ms later.
            if (nowPlayingTime <= 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findCurrentEpg(channel, highlite, true);
                    }
                }, 20);
            }
            // timeForFindEPG is used only once
            if (timeForFindEPG > 0) {
                // A time picked in the time popup replaces the player's position for this one
                // lookup.
                nowPlayingTime = timeForFindEPG;
            }
            timeForFindEPG = 0;
            // The position moves from the player's domain to local time: the time-shift offset is
            // removed and the device zone is added.
            nowPlayingTime = nowPlayingTime - AppConfig.getTimeShiftMS() + tz;

            // getting current date of play without timezone (UTC)
            int[] time = Time.getTime(nowPlayingTime - tz);
            // The zone is taken back off to find the day in UTC, and dayStart is that day's UTC
            // midnight.
            final long dayStart = Time.getUTCDateTime(time[2], time[3], time[4]);

            // The EPG map is keyed by dayStart / Time.second, built from the year, month and day of the
            // position. indexOfKey gives −1 when that day is absent, and get then returns null.
            int keyIndex = ch.getEpgMap().indexOfKey(dayStart / Time.second);

            // Program bounds are compared in the same unit: local time divided by Time.second.
            final long nowPlayingSec = nowPlayingTime / Time.second;

            // quit when no epg exists
            List<Epg> epgList = ch.getEpgMap().get(dayStart / Time.second);
            if (epgList == null) return;
            int epgListSize = epgList.size();
            if (epgListSize <= 0) return;

            // the day has not started yet, pick the day before
            if (!epgList.get(0).isPastNow() && keyIndex > 0) {
                // When the day's first program is not yet past, the playing moment belongs to the
                // previous day's list. The step back is possible only when an earlier day exists.
                keyIndex--;
                epgList = ch.getEpgMap().get(ch.getEpgMap().keyAt(keyIndex));
            }

            TabLayout tabLayout = epgLayout.findViewById(R.id.epgDateRecyclerView);
            // Tab positions match the map's key order, as built in setupEpgData, so keyIndex
            // selects the right date.
            TabLayout.Tab tab = tabLayout.getTabAt(keyIndex);
            if (tab != null) {
                tab.select();
            }

            for (int i = 0; i < epgList.size(); i++) {
                Epg epg = epgList.get(i);
                long startTime = epg.getStartTime();
                long endTime = epg.getEndTime();

                // Bounds are shifted into local time like the position. A program matches when
                // start <= now < end. For example, a program from 100 to 160 contains 130 but not
                // 160.
                long start = (startTime + tz) / Time.second;
                long end = (endTime + tz) / Time.second;

                Util.log("nowPlayingTime: " + nowPlayingSec + " => start [ " + start + " ]     end [ " + end + " ] => " + epg.getName());

                if (nowPlayingSec >= start && nowPlayingSec < end && scrollToCurrentEpg) {
                    Log.e("selBug", "index " + i);
                    Log.e("selBug", "finalKeyIndex " + keyIndex);
                    final int finalI = i;
                    final int finalKeyIndex = keyIndex;
                    // After 500 ms the pager is refreshed and jumps to the day page. After 100 ms
                    // more, that day's inner list scrolls to the matched program, so the inner
                    // list is laid out before it scrolls. The first match ends the loop.
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Util.log("scroll to i: " + finalI);
                                        final RecyclerView epgViewPagerRecyclerView = epgLayout.findViewById(R.id.epgViewPagerRecyclerView);
                                        epgViewPagerRecyclerView.getAdapter().notifyDataSetChanged();
                                        epgViewPagerRecyclerView.scrollToPosition(finalKeyIndex);

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                RecyclerView epgItemRcv;
                                                try {
                                                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) epgViewPagerRecyclerView.getLayoutManager();
                                                    Util.log("findCurrentEpg: =>  findFirstCompletelyVisibleItemPosition" + linearLayoutManager.findFirstCompletelyVisibleItemPosition());
                                                    epgItemRcv = (RecyclerView) linearLayoutManager.findViewByPosition(linearLayoutManager.findFirstCompletelyVisibleItemPosition())
                                                            .findViewById(R.id.recyclerView);
                                                } catch (Exception x) {
                                                    Log.e("selBug", "Problem is " + x);
                                                    epgItemRcv = null;
                                                }
                                                try {
                                                    Log.e("selBug", "in try 1");
                                                    if (epgItemRcv != null) {
                                                        // The target is two rows past the match, which
                                                        // brings the match itself into view when
                                                        // smoothScrollToPosition scrolls down. If that
                                                        // fails, the match itself is used.
                                                        epgItemRcv.smoothScrollToPosition(finalI + 2);
                                                    }
                                                } catch (Exception ex) {
                                                    Log.e("selBug", "in catch 1");
                                                    if (epgItemRcv != null) {
                                                        try {
                                                            epgItemRcv.smoothScrollToPosition(finalI);
                                                        } catch (Exception ex2) {
                                                            Log.e("selBug", "Problem is ex " + ex2);
                                                        }
                                                    }
                                                }
                                            }
                                        }, 100);

                                    } catch (Exception ex) {
                                        Util.log("Problem with scrolling to epg: " + ex.toString());
                                        Log.e("selBug", "Problem is last e" + ex);
                                    }
                                }
                            }, 500);

                    // run this only once
                    Util.log("findCurrentEpg: start handler => " + i);
                    return;
                }
            }
        } catch (Exception ex) {
            Util.log("problem in findCurrentEpg: " + ex.toString());
            Log.e("selBug", "Problem is in below " + ex);

        }
    }

    public RelativeLayout getEpgLayout() {
        return epgLayout;
    }

    /**
     * Sizes the video surface to the stream's aspect ratio inside the available area. This is the
     * whole display in landscape, or a band of width / 1.6 in portrait. In landscape, the
     * swipe-rewind image gets the same size. The work is posted on the surface, so it runs after
     * pending layout. It does nothing without the shared player or a view.
     */
    public void fixSurfaceViewAspectRatio(final Channel channel) {
        if (oldPriletraPlayer == null || mainView == null) return;

        try {
            surfaceView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Point displayPoint = Util.getDisplayPoint(getActivity());
                        Util.log("Display: " + displayPoint.x + "X" + displayPoint.y);
                        double channelAspect = oldPriletraPlayer.getVideoAspectRatio();
                        try {
                            // Both ratios are rounded to one decimal with #.#. Locale separators
                            // are then replaced with '.', so parseDouble accepts them. For
                            // example, 1.7777 becomes 1.8.
                            channelAspect = Double.parseDouble(new DecimalFormat("#.#").format(channelAspect).replace(",", ".").replace("|", ".").replace("/", ".").replace("-", "."));
                        } catch (Exception ex) {
                            Util.log("Problem, while formatting aspect: " + ex.toString());
                        }
                        Util.log("chanel aspect: " + channelAspect);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) surfaceView.getLayoutParams();
                        // A ratio of 0 or less means the player reports none. The surface then
                        // fills the landscape display or the portrait band, with no fitting.
                        if (channelAspect <= 0) { // unknown channel aspect
                            Util.log("chanel aspect is less then 0");
                            if (Util.isLandscapeMode(getActivity())) {
                                layoutParams.width = displayPoint.x;
                                layoutParams.height = displayPoint.y;
                                layoutParams.setMargins(0, 0, 0, 0);
                                ImageView rewindImage = mainView.findViewById(R.id.rewindImage);
                                if (rewindImage != null) {
                                    RelativeLayout.LayoutParams rewindLP = (RelativeLayout.LayoutParams) rewindImage.getLayoutParams();
                                    rewindLP.width = displayPoint.x;
                                    rewindLP.height = displayPoint.y;
                                    rewindLP.setMargins(0, 0, 0, 0);
                                    rewindImage.setLayoutParams(rewindLP);
                                    rewindImage.requestLayout();
                                }
                            } else {
                                layoutParams.height = (int) (displayPoint.x / 1.6);
                                layoutParams.width = displayPoint.x;
                                layoutParams.setMargins(0, 0, 0, 0);
                            }
                            return;
                        }
                        // In portrait the band is always 1.6 to 1, so deviceAspect is 1.6. In
                        // landscape it is the display's own ratio, for example 2000 / 1000 = 2.0.
                        double deviceAspect = displayPoint.x / (displayPoint.x / 1.6);

                        if (Util.isLandscapeMode(getActivity())) {
                            deviceAspect = (double) (displayPoint.x) / (double) (displayPoint.y);
                        }
                        try {
                            deviceAspect = Double.parseDouble(new DecimalFormat("#.#").format(deviceAspect).replace(",", ".").replace("|", ".").replace("/", ".").replace("-", "."));
                        } catch (Exception ex) {
                            Util.log("Problem, while formatting aspect: " + ex.toString());
                        }
                        Util.log("device aspect: " + deviceAspect);

                        // A stream no wider than the area keeps full height and takes width =
                        // height × ratio. For example, a portrait band 1080 wide is 675 high, so
                        // ratio 1.3 gives width 877. In landscape, a 1000 px height with ratio 1.8
                        // gives width 1800.
                        if (channelAspect <= deviceAspect) {
                            Util.log("Channel aspect <= device aspect");
                            double aspect = displayPoint.x / 1.6;
                            if (Util.isLandscapeMode(getActivity())) {
                                aspect = (double) (displayPoint.y);
                            }

                            int size = (int) (aspect * channelAspect);
                            if (Util.isLandscapeMode(getActivity())) {
                                layoutParams.width = size;
                                layoutParams.height = displayPoint.y;
                                Util.log("is landscape mode: " + layoutParams.width + "X" + layoutParams.height);
                                layoutParams.setMargins(0, 0, 0, 0);
                                ImageView rewindImage = mainView.findViewById(R.id.rewindImage);
                                if (rewindImage != null) {
                                    RelativeLayout.LayoutParams rewindLP = (RelativeLayout.LayoutParams) rewindImage.getLayoutParams();
                                    rewindLP.width = size;
                                    rewindLP.height = displayPoint.y;
                                    Util.log("swipe rewind image size: " + rewindLP.width + "X" + rewindLP.height);
                                    rewindLP.setMargins(0, 0, 0, 0);
                                    rewindImage.setLayoutParams(rewindLP);
                                    rewindImage.requestLayout();
                                }
                            } else {
                                layoutParams.height = (int) (displayPoint.x / 1.6);
                                layoutParams.width = (int) (aspect * channelAspect);
                                layoutParams.setMargins(0, 0, 0, 0);
                            }

                            surfaceView.setLayoutParams(layoutParams);
                            surfaceView.requestLayout();
                        } else {
                            // A stream wider than the area keeps full width and takes height =
                            // width / ratio. For example, 1080 / 1.8 = 600.
                            double size = (displayPoint.x / channelAspect);

                            if (Util.isLandscapeMode(getActivity())) {
                                layoutParams.height = (int) (size);
                                layoutParams.width = displayPoint.x;
                                Util.log("is landscape mode and Channel aspect > device aspect: " + layoutParams.width + "X" + layoutParams.height);
                                layoutParams.setMargins(0, 0, 0, 0);
                                ImageView rewindImage = mainView.findViewById(R.id.rewindImage);
                                if (rewindImage != null) {
                                    RelativeLayout.LayoutParams rewindLP = (RelativeLayout.LayoutParams) rewindImage.getLayoutParams();
                                    rewindLP.width = displayPoint.x;
                                    rewindLP.height = (int) (size);
                                    Util.log("swipe rewind image size: " + rewindLP.width + "X" + rewindLP.height);
                                    rewindLP.setMargins(0, 0, 0, 0);
                                    rewindImage.setLayoutParams(rewindLP);
                                    rewindImage.requestLayout();
                                }
                            } else {
                                // In portrait, a positive half-gap, such as (675 - 600) / 2 = 37,
                                // sets the height to the computed size. A zero or negative gap
                                // keeps the container's height. The margins themselves stay 0.
                                int margin = (int) (((int) (displayPoint.x / 1.6) - size) / 2.0);
                                if ((margin < 0 ? 0 : margin) > 0) {
                                    margin = (int) size;
                                } else {
                                    margin = surfaceViewLayout.getLayoutParams().height;
                                }
                                // set real height
                                layoutParams.height = margin;
                                layoutParams.width = displayPoint.x;
                                layoutParams.setMargins(0, 0, 0, 0);
                            }
                            surfaceView.setLayoutParams(layoutParams);
                            surfaceView.requestLayout();
                        }
                    } catch (Exception ex) {
                        Util.log("Problem in fixSurfaceViewAspectRatio: " + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            Util.log("problem while trying to fix aspect ration: " + ex.toString());
        }
    }

    public void setWait(boolean wait) {
    }

}
