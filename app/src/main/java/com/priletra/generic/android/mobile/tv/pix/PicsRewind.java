/*
 * Shows a horizontal strip of thumbnails along the current channel's timeline, rewindSpeed
 * milliseconds apart, with the oldest at index 0. show picks a start time and init fills the list,
 * downloading each thumbnail missing from PixRewindHelper.bitmapCash. Scrolling past an end calls
 * rewindL or rewindR, which add a thumbnail on that side, drop one on the other and download the
 * new one. A pinch sets the spacing between one second and one hour and rebuilds the list through
 * init, a tap tunes the player to that thumbnail's time, and liveRunnable steps the strip forward
 * on a timer. The static cancelTasks cancels the queued downloads of the last constructed
 * instance.
 */
package com.priletra.generic.android.mobile.tv.pix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.client.lib.PriletraPlayer;
import com.priletra.android.tools.PlayMode;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.ottplayer.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the strip's scroll listener, touch listener and pinch listener at once, all registered
 * by initRecycler on one RecyclerView; the three callbacks run on the main thread and share the
 * fields below.
 */
public class PicsRewind extends RecyclerView.OnScrollListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    private View mainLayout;
    private RecyclerView recyclerView;
    /**
     * Count of thumbnails init builds; initTools sets it once to six times the number that fit
     * across the screen.
     */
    private int picNumber;
    private Activity activity;
    private Animation moveAnim;
    private Animation hideAnim;
    private Animation showFadeAnim;
    private Animation hideFadeAnim;
    private TextView rightRangeView;
    private TextView speedView;
    /**
     * Times in milliseconds behind the side labels; updateSpeed recomputes both around a pivot,
     * and onScrolled shifts them as the strip moves.
     */
    private long rightRange;
    private long leftRange;
    /**
     * Whole second of the last time given to updateURL; a second call within the same second
     * leaves the new unit's url null. show and hide reset it to 0 so the next first thumbnail is
     * accepted.
     */
    private long lastTime;
    /**
     * Thumbnail width in dp, read from a string resource; it converts scroll distances into time
     * and the screen width into a thumbnail count.
     */
    private float picWidth;
    private TextView leftRangeView;
    /**
     * Children on screen when a pinch starts, in position order with the middle one at index
     * visibleItemsCount / 2; each carries its x offset from that middle child as a Float tag.
     */
    private View[] visibleItems;
    private int visibleItemsCount;
    private PicsRewind.Adapter adapter;
    /**
     * Set to 1 or -1 by OverscrollLayoutManager when a scroll runs past the newest or the oldest
     * end. onScrolled reads it, extends the list on that side and clears it back to 0.
     */
    private byte overScroll;
    private QualityPicTask qualityPicTask;
    private TVFragment mainFragment;
    /**
     * While true, scrollToLiveRunnable keeps scrolling; rewindR clears it once the next thumbnail
     * would be live.
     */
    public boolean scrollToLive;

    /**
     * Last constructed instance, reached by the static getInstance and cancelTasks.
     */
    private static PicsRewind instance;

    private boolean isPinching;
    /**
     * Screen x of the middle child at pinch start; animateScale scales the other children's
     * offsets around it.
     */
    private float x0;
    private ScaleGestureDetector pinch;

    private float initialX;
    private float initialY;

    /**
     * Suffix handed to generatePicsURL for thumbnails; QualityPicTask cuts this many characters
     * off a thumbnail URL and appends ".jpg" to get the full picture.
     */
    private final StringBuilder jpgThumb = new StringBuilder("s.jpg");
    private final StringBuilder twoPoint = new StringBuilder(" : ");
    /**
     * Bounds in milliseconds for the spacing a pinch may choose: at least one second, at most one
     * hour.
     */
    private final int hour = 60 * 60 * 1000;
    private final int second = 1000;


    /**
     * Runs the right-hand downloads started by rewindR. With an unbounded LinkedBlockingQueue,
     * ThreadPoolExecutor adds threads beyond the 25 core ones only when the queue refuses a task,
     * so at most 25 run at once.
     */
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * Unfinished downloads per kind, kept so they can all be cancelled together. Right downloads
     * end on the pool's threads (see rewindR), so their queue is a concurrent one.
     */
    private ArrayDeque<RewindLTask> rewindLTasks = new ArrayDeque<>();
    private ConcurrentLinkedDeque<RewindRTask> rewindRTasks = new ConcurrentLinkedDeque<>();
    private ArrayDeque<InitTask> initTasks = new ArrayDeque<>();

    /**
     * Reports scrolls that pass the list's ends. It is created in initRecycler even when the
     * RecyclerView is missing.
     */
    private OverscrollLayoutManager layoutManager;
    /**
     * Set after a rightward step that called rewindR, so the next change of the first visible
     * position is skipped; rewindR therefore runs on at most every second such change.
     */
    private boolean isRemovingTwice;
    /**
     * Milliseconds between neighbouring thumbnails, and also the delay between automatic live
     * steps. It changes only at the end of a pinch.
     */
    private int rewindSpeed = 1000;
    /**
     * Pivot time for the range labels during a pinch; -1 tells updateSpeed to take it again from
     * the middle fully visible thumbnail.
     */
    private long timeRange = -1;
    /**
     * First and last visible adapter positions seen by the previous onScrolled call; a change
     * means a thumbnail crossed a screen edge.
     */
    private int firstVizibleItem = -1;
    private int lastVizibleItem = -1;
    /**
     * Blocks rewindL and rewindR while the list is being replaced: show and hide set it, and init
     * clears it once the new list is built.
     */
    private boolean isRewindDisable;
    /**
     * Both handlers use the no-arg constructor, so they post to the looper of the thread that
     * creates this object. A Runnable posted with postDelayed is queued as a message with what 0,
     * so livehandler.hasMessages(0) is true while a live step is pending.
     */
    private Handler livehandler = new Handler();
    private Handler scrollhandler = new Handler();
    /**
     * Set by each automatic live step; it makes rewindR follow the new thumbnail and makes the
     * next onScrolled leave the labels' times unchanged.
     */
    private boolean scrollRecycler;
    /**
     * Time of the newest thumbnail at the last init, with the time shift already removed.
     */
    private long initialTime;
    /**
     * Spacing picked by the pinch in progress, applied to rewindSpeed only in onScaleEnd.
     * updateSpeed also sets it after every init, so onScaleEnd can tell when a pinch changed
     * nothing.
     */
    private int scaleSpeed;


    /**
     * Advances the strip by one thumbnail and reschedules itself every rewindSpeed ms. It runs
     * until removed from livehandler, for example by a touch, a scroll toward older thumbnails,
     * hide or cancelTasks.
     */
    private Runnable liveRunnable = new Runnable() {
        @Override
        public void run() {
            scrollRecycler = true;
            rewindR(true);
            livehandler.postDelayed(liveRunnable, rewindSpeed);
        }
    };

    /**
     * Jumps to the newest end, then scrolls in 150 dp steps on the main thread for as long as
     * scrollToLive holds. Each scrollBy reports to onScrolled, which may call rewindR, and rewindR
     * clears scrollToLive once the next thumbnail time is live.
     */
    private Runnable scrollToLiveRunnable = new Runnable() {
        @Override
        public void run() {
            recyclerView.scrollToPosition(picNumber - 1);

            Util.log("findLastCompletelyVisibleItemPosition: " + layoutManager.findLastCompletelyVisibleItemPosition());
            while (scrollToLive) {
                float px = Util.dpToPixel(activity, 150);
                recyclerView.scrollBy((int) px, 0);
            }
        }
    };

    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            float px = Util.dpToPixel(activity, 150);
            recyclerView.smoothScrollBy((int) px, 0);

            scrollhandler.postDelayed(scrollRunnable, rewindSpeed);
        }
    };
    private boolean isScrollingAutomatically;


    /**
     * Gathers views, sizes and animations from the fragment's layout. In portrait mode it stops
     * after recording the fragment and activity, leaving the executor, views, layout manager and
     * pinch detector unset. Any exception during setup ends it the same way, silently.
     */
    public PicsRewind(TVFragment mainFragment) {
        // Recorded before anything can fail, so getInstance returns this object even when setup
        // stops early.
        instance = this;

        try {
            this.mainFragment = mainFragment;
            activity = mainFragment.getActivity();
            if (Util.isPortraitMode(activity)) {
                return ;
            }
            LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();
            threadPoolExecutor = new ThreadPoolExecutor(25, 50, 2, TimeUnit.SECONDS, blockingQueue);

            initViews(mainFragment.getMainLayout());
            initRecycler();
            initTools();
            initAnims();
        } catch (Exception e) {
        }
    }

    /**
     * Null until the first instance is constructed.
     */
    public static PicsRewind getInstance() {
        return instance;
    }


    /**
     * Cancels the queued thumbnail downloads of the current instance and stops automatic live
     * steps. It does nothing when no instance exists.
     */
    public static void cancelTasks() {
        PicsRewind pRewind = getInstance();
        if (pRewind == null) {
            return;
        }
        pRewind.cancelItasks();
        pRewind.cancelLtasks();
        pRewind.cancelRtasks();
        pRewind.livehandler.removeCallbacks(pRewind.liveRunnable);
    }


    /**
     * Formats a time as pattern + "mm : ss" in the default time zone. With an empty pattern, as
     * for the speed label, and a whole-hour zone offset, 90000 ms shows "01 : 30", while a full
     * hour, 3600000 ms, would show "00 : 00"; updateSpeed writes that case by hand.
     */
    private static void setTimeToView(long time, TextView view, String pattern) {
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat(pattern + "mm : ss", Locale.US);
        String dateFormatted = format.format(date);
        view.setText(dateFormatted);
    }

    /**
     * The default pattern puts the day of month, the short month name and the hour of day before
     * the minutes and seconds.
     */
    private static void setTimeToView(long time, TextView view) {
        setTimeToView(time, view, "d  MMM  HH : ");
    }



    public View getMainLayout() {
        return mainLayout;
    }


    /**
     * Stops every kind of automatic movement and clears both flags; called on touch, pinch, tap
     * and hide.
     */
    private void disableAutoScroll() {
        scrollhandler.removeCallbacks(scrollRunnable);
        recyclerView.removeCallbacks(scrollToLiveRunnable);
        livehandler.removeCallbacks(liveRunnable);
        isScrollingAutomatically = false;
        scrollToLive = false;
    }


    /**
     * Shows the strip with the slide-in animation; show(int) overrides the flags set here again
     * for live and backward modes.
     */
    public void show() {
        // Nothing is shown while an existing player reports no playing time, unless it is paused
        // or the fragment has flagged no data.
        if (TVFragment.getOldPriletraPlayer() != null && TVFragment.getOldPriletraPlayer().getNowPlayingTime() <= 0 && mainFragment.getPlayMode() != PlayMode.PAUSE && !TVFragment.noData) {
            return;
        }
        if (mainFragment.getPlayMode() == PlayMode.LIVE) {
            scrollToLive = true;
            isScrollingAutomatically = false;
        } else {
            scrollToLive = false;
            isScrollingAutomatically = true;
        }
        show(R.anim.showbottom);
    }


    /**
     * isCustom selects the fade animation and no automatic movement; otherwise movement follows
     * whether the player is playing. Any exception is logged and ends the call.
     */
    public void show(boolean isCustom) {
        try {
            if (TVFragment.getOldPriletraPlayer() != null && TVFragment.getOldPriletraPlayer().getNowPlayingTime() <= 0 && mainFragment.getPlayMode() != PlayMode.PAUSE && !TVFragment.noData) {
                return;
            }

            if (isCustom) {
                scrollToLive = false;
                isScrollingAutomatically = false;
            } else if (mainFragment.getPlayMode() == PlayMode.LIVE) {
                // In live mode scrollToLive follows whether the player is playing; in other modes
                // automatic stepping does.
                scrollToLive = mainFragment.isPriletraPlayerPlaying();
                isScrollingAutomatically = false;
            } else {
                scrollToLive = false;
                isScrollingAutomatically = mainFragment.isPriletraPlayerPlaying();
            }
            int anim;
            if (isCustom) {
                anim = R.anim.showfadeanim;
            } else {
                anim = R.anim.showbottom;
            }
            show(anim);
        } catch (Exception e) {
            Util.log("problem while trying to show com.priletra.generic.android.mobile.tv.pix bar: " + e.toString());
        }
    }


    /**
     * Common path of every show: it makes the strip visible, picks a start time from the player,
     * builds the list through init and starts automatic stepping if chosen. A call while the strip
     * is already visible returns at once, so a showing strip is never rebuilt here.
     */
    private void show(int anim) {
        if (mainLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // Edge loading stays off until init has built the new list, and lastTime 0 lets the first
        // updateURL call through.
        isRewindDisable = true;
        lastTime = 0;
        mainLayout.setVisibility(View.VISIBLE);
        if (anim == R.anim.showfadeanim) {
            mainLayout.startAnimation(showFadeAnim);
        } else {
            mainLayout.startAnimation(moveAnim);
        }
        // A fresh Handler on the calling thread's looper sets PixRewindHelper.isPicsRewindGoing
        // 350 ms later; hide clears it at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PixRewindHelper.isPicsRewindGoing = true;
            }
        }, 350);



        hideControls();


        PriletraPlayer.ServerStatus status;
        long time;
        PlayMode playMode = mainFragment.getPlayMode();
        // In live mode with recordings on the server, this waits in 1 ms sleeps on the calling
        // thread until the player reports a positive time. Without recordings, a missing time
        // falls back to the wall clock plus the configured time shift.
        if (playMode == PlayMode.LIVE) {

            time = TVFragment.getOldPriletraPlayer().getNowPlayingTime();
            status = mainFragment.getServerStatus();
            if (status != PriletraPlayer.ServerStatus.NODATA && status != PriletraPlayer.ServerStatus.NORECORDING) {
                while (time <= 0) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                    time = TVFragment.getOldPriletraPlayer().getNowPlayingTime();
                }
            } else {
                if (time <= 0) {
                    time = System.currentTimeMillis() + AppConfig.getTimeShiftMS();
                }
            }

            // Live mode always ends with stepping on and scrollToLive off, whatever show or
            // show(boolean) set.
            scrollToLive = false;
            isScrollingAutomatically = true;

            init(time);
        } else {

            // Backward play turns both off; other modes turn stepping on and keep scrollToLive as
            // the caller set it.
            if (playMode == PlayMode.BACKWARD) {
                scrollToLive = false;
                isScrollingAutomatically = false;
            } else {
                isScrollingAutomatically = true;
            }

            status = mainFragment.getServerStatus();
            if (status != PriletraPlayer.ServerStatus.NODATA && status != PriletraPlayer.ServerStatus.NORECORDING) {
                time = TVFragment.getOldPriletraPlayer().getNowPlayingTime();
                if (time <= 0) {
                    // Only a paused player or one without data gets here (show lets no other
                    // through without a time), and its time does not advance: the fragment's
                    // virtual time stands in, then the wall clock, as in the branch below.
                    time = mainFragment.getVirtualTime();
                }
                if (time <= 0) {
                    time = System.currentTimeMillis() + AppConfig.getTimeShiftMS();
                }
            } else {
                time = TVFragment.getOldPriletraPlayer().getNowPlayingTime();

                if (time <= 0) {
                    time = mainFragment.getVirtualTime();
                }
                if (time <= 0) {
                    time = System.currentTimeMillis() + AppConfig.getTimeShiftMS();
                }
            }

            init(time);
        }
        if (isScrollingAutomatically) {
            initAutoScroll();
        }
    }

    /**
     * Schedules the first live step after work already queued on the RecyclerView, such as the
     * layout of a freshly built list, and then a further rewindSpeed ms later. From there
     * liveRunnable keeps itself going.
     */
    public void initAutoScroll() {
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (livehandler == null || liveRunnable == null) {
                    return;
                }
                livehandler.postDelayed(liveRunnable, rewindSpeed);
            }
        });
    }

    public void hide() {
        hide(R.anim.hidebottom);
    }

    /**
     * Reverses show: it stops all automatic movement and downloads and disables edge loading. A
     * call while the strip is already invisible returns at once, so the hide animation is never
     * restarted.
     */
    public void hide(int anim) {
        if (mainLayout.getVisibility() == View.INVISIBLE) {
            return;
        }
        scrollToLive = false;
        livehandler.removeCallbacks(liveRunnable);
        disableAutoScroll();
        mainLayout.setVisibility(View.INVISIBLE);
        if (anim == R.anim.hidefadeanim) {
            mainLayout.startAnimation(hideFadeAnim);
        } else {
            mainLayout.startAnimation(hideAnim);
        }



        cancelTasks();



        PixRewindHelper.isPicsRewindGoing = false;
        isRewindDisable = true;
        lastTime = 0;
    }

    public QualityPicTask getQualityPicTask() {
        return qualityPicTask;
    }

    /**
     * Keeps the side labels in step with scrolling and extends the list at its ends. The
     * horizontal distance dx is negative toward older thumbnails and positive toward newer ones.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        {
            //for reinit labeling
            if (dx < 0) {
                // Scrolling toward older thumbnails ends automatic live stepping; after an
                // automatic step, the left label is re-read from the first fully visible
                // thumbnail.
                livehandler.removeCallbacks(liveRunnable);

                if (scrollRecycler) {
                    try {
                        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                        leftRange = adapter.data.get(pos).rewindTime;
                        setTimeToView(leftRange, leftRangeView);
                        rightRange = adapter.data.get(adapter.data.size()).rewindTime;
                    } catch (Exception e) {
                        int n = adapter.data.size() - 1;
                        rightRange = adapter.data.get(n).rewindTime;
                        rightRange += rewindSpeed;
                    }
                }
            }
        }
        {
            // Converts the scroll distance to time: with picWidth 80 dp and rewindSpeed 1000, 20
            // dp of scroll moves both ranges by 20 / 80 * 1000 = 250 ms.
            float dxDp = Util.pixelToDp(activity, dx);
            int timeShift = (int) (dxDp / picWidth * rewindSpeed);
            // While a live step is pending on livehandler, labels and edge loading are left to
            // that step.
            if (livehandler.hasMessages(0)) {
                return;
            }
            // rewindR has already set the left label for an automatic step, so the first scroll
            // after it adds no time shift.
            if (scrollRecycler) {
                scrollRecycler = false;
                timeShift = 0;
            }
            leftRange += timeShift;
            setTimeToView(leftRange, leftRangeView);
            rightRange += timeShift;
            try {
                // The right label always shows the newest thumbnail's time, not rightRange.
                setTimeToView(adapter.data.get(adapter.data.size() - 1).rewindTime, rightRangeView);
            } catch (Exception e) {
            }
        }
        // During a pinch the strip is only stretched, never extended.
        if (isPinching) {
            return;
        }

        // A scroll stopped by an end extends the list once on that side and clears the flag.
        if (overScroll > 0) {
            rewindR(false);
            overScroll = 0;
        }
        if (overScroll < 0) {
            rewindL();
            overScroll = 0;
        }
        {
            // When the last visible position changes during a move toward older thumbnails, one
            // older thumbnail is prepended and the newest is dropped.
            int pos = layoutManager.findLastVisibleItemPosition();
            if (pos != lastVizibleItem) {
                if (dx < 0) {
                    rewindL();
                    lastVizibleItem = pos;
                    return;
                }
                lastVizibleItem = pos;
            }

            // When the first visible position changes during a move toward newer thumbnails,
            // rewindR appends a newer thumbnail and drops the oldest, which itself shifts every
            // position down by one.
            pos = layoutManager.findFirstVisibleItemPosition();
            if (pos != firstVizibleItem) {
                if (dx > 0) {
                    if (isRemovingTwice) {
                        isRemovingTwice = false;
                        firstVizibleItem = pos;
                        return;
                    }
                    rewindR(false);
                    firstVizibleItem = pos;
                    isRemovingTwice = true;
                    return;
                }
                firstVizibleItem = pos;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        disableAutoScroll();
        pinch.onTouchEvent(event);
        if (isPinching) {
            return true;
        }
        return false;
    }

    /**
     * Forwards touches from another view to the strip: a down always, a move only when it is
     * mostly horizontal. With 30 px across and 10 px down the ratio is 3 and the move passes;
     * max(1, absY) keeps a purely horizontal move from dividing by zero. Other actions, such as
     * up, are not forwarded.
     */
    public void concatTouch(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = e.getX();
                initialY = e.getY();
                if (recyclerView != null) {
                    recyclerView.onTouchEvent(e);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float absX = Math.abs(initialX - e.getX());
                float absY = Math.abs(initialY - e.getY());
                float mY = Math.max(1, absY);
                float ratio = absX / mY;
                if (ratio > 2) {
                    if (recyclerView != null) {
                        recyclerView.onTouchEvent(e);
                    }
                }
                break;
        }
    }

    /**
     * Captures the children on screen and their x offsets from the middle child, so animateScale
     * can spread or squeeze them around it. With 7 children, index 3 is the middle one and gets
     * offset 0.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        disableAutoScroll();
        isPinching = true;

        {
            int pos1 = layoutManager.findFirstVisibleItemPosition();
            visibleItemsCount = layoutManager.getChildCount();
            visibleItems = new View[visibleItemsCount];
            int mid = (visibleItemsCount / 2);
            View view;
            view = layoutManager.findViewByPosition(pos1 + mid);
            if (view == null) {
                return false;
            }
            x0 = view.getX();
            view.setTag(0f);
            visibleItems[mid] = view;
            for (int i = 0; i < mid; i++) {
                view = layoutManager.findViewByPosition(pos1 + i);
                view.setTag(view.getX() - x0);
                visibleItems[i] = view;
            }
            for (int i = mid + 1; i < visibleItemsCount; i++) {
                view = layoutManager.findViewByPosition(pos1 + i);
                view.setTag(view.getX() - x0);
                visibleItems[i] = view;
            }
        }
        return true;
    }

    /**
     * Turns the pinch into a new spacing without applying it: t is rewindSpeed divided by the
     * squared scale factor, rounded down to whole seconds and kept between one second and one
     * hour. For rewindSpeed 10000 and a factor of 1.1, 10000 / 1.21 = 8264, giving 8000.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float mScaleFactor = detector.getScaleFactor();
        float scale = mScaleFactor * mScaleFactor;
        int t = (int) (rewindSpeed / scale);
        t = t / second;
        t = t * second;
        if (t < second) {
            t = second;
            updateSpeed(t);
            // At a bound the visual stretch is capped: at the one-second floor, factors above 1.2
            // are held at 1.2; at the one-hour ceiling, factors below 0.8 are held at 0.8.
            animateScale(Math.min(mScaleFactor, 1.2f));
            return false;
        }
        if (t > hour) {
            t = hour;
            updateSpeed(t);
            animateScale(Math.max(mScaleFactor, 0.8f));
            return false;
        }
        updateSpeed(t);
        animateScale(mScaleFactor);
        // Returning false leaves the event unhandled, so ScaleGestureDetector keeps measuring the
        // factor from the start of the gesture. rewindSpeed also stays unchanged until onScaleEnd,
        // so t is always relative to the speed at the start of the pinch.
        return false;
    }


    /**
     * Applies the pinch. If the whole-second spacing did not change, the children are moved back;
     * otherwise the list is rebuilt so the middle fully visible thumbnail becomes the newest one
     * at the new spacing.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        timeRange = -1;
        if (rewindSpeed == scaleSpeed) {
            for (int i = 0; i < visibleItemsCount; i++) {
                // animateScale moved these children with setX, which sets translationX, so zeroing
                // translationX restores their layout positions.
                visibleItems[i].setTranslationX(0);
            }
            visibleItems = null;
            isPinching = false;
            return;
        }
        int pivotPos;
        long pivotTime = TVFragment.getOldPriletraPlayer().getNowPlayingTime();


        {
            int pos1 = layoutManager.findFirstCompletelyVisibleItemPosition();
            int pos2 = layoutManager.findLastCompletelyVisibleItemPosition();
            // Takes the middle of the fully visible range: positions 10 to 16 give 10 + (16 - 10 +
            // 1) / 2 = 10 + 3 = 13. If that lookup fails, the player's playing time is kept.
            pivotPos = pos1 + ((pos2 - pos1 + 1) / 2);
            try {
                pivotTime = adapter.data.get(pivotPos).rewindTime;
                // Adds the time shift because init subtracts it again.
                pivotTime += AppConfig.getTimeShiftMS();
            } catch (Exception e) {
            }
        }
        visibleItems = null;
        rewindSpeed = scaleSpeed;
        init(pivotTime);
        isPinching = false;
    }

    /**
     * Gets the full physical display size, including the system bars.
     */
    private void fillPoint(Point point) {
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
    }


    /**
     * Finds the strip's views in the fragment layout; without rewindPicsLayout the others stay
     * null. The left time label and the speed label start hidden.
     */
    private void initViews(View mainView) {
        mainLayout = mainView.findViewById(R.id.rewindPicsLayout);
        if (mainLayout == null) {
            return;
        }
        recyclerView = (RecyclerView) mainLayout.findViewById(R.id.rewindPicsList);
        leftRangeView = (TextView) mainLayout.findViewById(R.id.leftTime);
        leftRangeView.setVisibility(View.GONE);
        speedView = (TextView) mainLayout.findViewById(R.id.rewindSpeedPix);
        speedView.setVisibility(View.GONE);
        rightRangeView = (TextView) mainLayout.findViewById(R.id.rightTime);
    }

    public boolean isVisible() {
        if (mainLayout == null) {
            return false;
        }
        return (mainLayout.getVisibility() == View.VISIBLE);
    }

    private void initAnims() {
        showFadeAnim = AnimationUtils.loadAnimation(activity, R.anim.showfadeanim);
        hideFadeAnim = AnimationUtils.loadAnimation(activity, R.anim.hidefadeanim);
        moveAnim = AnimationUtils.loadAnimation(activity, R.anim.showbottom);
        hideAnim = AnimationUtils.loadAnimation(activity, R.anim.hidebottom);
    }

    /**
     * Sizes the list from the display width. For a 640 dp wide display and picWidth 80: 640 / 80 =
     * 8, plus 1 is 9, times 6 gives picNumber 54.
     */
    private void initTools() {
        Point point;
        if (Build.VERSION.SDK_INT > 16) {
            point = new Point();
            fillPoint(point);
        } else {
            point = Util.getDisplayPoint(activity);
        }
        float screenWidthDp = Util.pixelToDp(activity, point.x);
        {
            picWidth = Integer.valueOf(Util.getStrFromRes(activity, R.string.rewindPicWidth));
            picNumber = (int) (screenWidthDp / picWidth);
            picNumber += 1;
        }
        picNumber *= 6;
        Util.log("picNumber: " + picNumber);
    }

    /**
     * Sets up a horizontal list that calls back into this object for scrolls and touches; the
     * pinch detector is created only when the RecyclerView exists.
     */
    private void initRecycler() {
        layoutManager = new OverscrollLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        if (recyclerView == null) {
            return;
        }
        recyclerView.setLayoutManager(layoutManager);
        // Inserts and removals happen on every edge step, and NoAnimation shows them at once.
        recyclerView.setItemAnimator(new PicsRewind.NoAnimation());
        recyclerView.setOnScrollListener(this);
        recyclerView.setOnTouchListener(this);

        pinch = new ScaleGestureDetector(activity, this);
    }


    /**
     * Cancels every unfinished init download and empties the deque; tasks that finish or cancel
     * later remove themselves from the already empty deque without effect.
     */
    private void cancelItasks() {
        InitTask task;
        for (Iterator<InitTask> iterator = initTasks.iterator(); iterator.hasNext(); ) {
            task = iterator.next();
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        initTasks.clear();
    }

    /**
     * Works like cancelItasks, but also closes each left task's stream so the task releases the
     * connection it is reading.
     */
    private void cancelLtasks() {
        RewindLTask tempLeftTask;
        for (Iterator<RewindLTask> iterator = rewindLTasks.iterator(); iterator.hasNext(); ) {
            tempLeftTask = iterator.next();
            if (tempLeftTask.getStatus() != AsyncTask.Status.FINISHED) {
                tempLeftTask.cancel(true);
                tempLeftTask.closeInputStream();
            }
        }
        rewindLTasks.clear();
    }

    /**
     * Does the same for right tasks. No AsyncTask thread runs these, so cancel(true) only marks
     * them cancelled; closeInputStream releases their stream, and their own isCancelled checks end
     * the work.
     */
    private void cancelRtasks() {
        RewindRTask tempRightTask;
        for (Iterator<RewindRTask> iterator = rewindRTasks.iterator(); iterator.hasNext(); ) {
            tempRightTask = iterator.next();
            if (tempRightTask.getStatus() != AsyncTask.Status.FINISHED) {
                tempRightTask.cancel(true);
                tempRightTask.closeInputStream();
            }
        }
        rewindRTasks.clear();
    }

    /**
     * Shows a spacing on the speed label and recomputes the side labels around timeRange, with div
     * = picNumber / 4: leftRange lies div + 1 spacings before the pivot and rightRange div
     * spacings after it. For picNumber 54 and 2000 ms, div is 13 and the labels span from 28000 ms
     * before to 26000 ms after the pivot.
     */
    private void updateSpeed(int speed) {
        scaleSpeed = speed;
        // A full hour cannot be shown in mm : ss, so it is written directly.
        if (speed == hour) {
            speedView.setText("60 : 00");
            return;
        }
        setTimeToView(speed, speedView, "");
        // Without a pivot, the middle fully visible thumbnail becomes one. Without an adapter or
        // data the method stops here, after setting scaleSpeed and the speed text.
        if (timeRange == -1) {
            if (adapter == null) {
                return;
            }
            if (adapter.data == null) {
                return;
            }
            int pivotPos;
            PicsRewind.PicsUnit pUnit;

            {
                int pos1 = layoutManager.findFirstCompletelyVisibleItemPosition();
                int pos2 = layoutManager.findLastCompletelyVisibleItemPosition();
                pivotPos = pos1 + ((pos2 - pos1 + 1) / 2);
            }

            try {
                pUnit = adapter.data.get(pivotPos);
                if (timeRange == -1) {
                    timeRange = pUnit.rewindTime;
                }
            } catch (Exception e) {
                Util.log("updateSpeed");
            }
        }

        int div = picNumber / 4;
        leftRange = timeRange - (scaleSpeed * (div + 1));
        setTimeToView(leftRange, leftRangeView);
        rightRange = timeRange + (scaleSpeed * div);
        setTimeToView(rightRange, rightRangeView);
    }

      /**
       * Stretches the captured children around the middle one by the cube root of the factor: a
       * factor of 8 gives 2, moving a child 100 px right of the middle to 200 px. The middle child
       * stays at x0.
       */
      private void animateScale(float mScaleFactor) {
        if (visibleItems.length == 0) {
            return;
        }
        float s = (float) Math.cbrt(mScaleFactor);
        int mid = visibleItemsCount / 2;
        for (int i = mid - 1; i >= 0; i--) {
            visibleItems[i].setX((float) visibleItems[i].getTag() * s + x0);
        }
        for (int i = mid + 1; i < visibleItemsCount; i++) {
            visibleItems[i].setX((float) visibleItems[i].getTag() * s + x0);
        }
    }

    /**
     * Hides the fragment's player controls and channel list while the strip shows.
     */
    private void hideControls() {
        if (mainFragment != null) {
            mainFragment.controls(false);
            mainFragment.closeChannels();
        }
    }

    /**
     * Rebuilds the whole list with time as its newest thumbnail and older ones spaced rewindSpeed
     * ms apart, in ascending order from index 0. Previous downloads are cancelled first, and each
     * new thumbnail either takes a cached bitmap or starts an InitTask on
     * AsyncTask.THREAD_POOL_EXECUTOR.
     */
    private void init(long time) {
        // Thumbnail times carry no time shift; onClick and onScaleEnd add it back.
        time -= AppConfig.getTimeShiftMS();
        Util.log("speed: " + rewindSpeed + " , " + picNumber);
        cancelTasks();



        // Each rebuild gets a new adapter and list, with a capacity that fits either branch below.
        adapter = new PicsRewind.Adapter(new ArrayList<PicsUnit>(picNumber + 2));
        recyclerView.setAdapter(adapter);

        initialTime = time;
        // Spacings above half an hour build picNumber + 1 thumbnails by prepending from the
        // newest; shorter spacings build picNumber thumbnails by appending from the oldest. Both
        // give the same order: for 1000 ms and picNumber 54, the second branch runs from time -
        // 53000 to time.
        if (rewindSpeed > hour / 2) {
            for (int i = 0; i <= picNumber; i++) {
                long pSTime = initialTime - (rewindSpeed * i);
                PicsRewind.PicsUnit picsUnit = new PicsRewind.PicsUnit();
                updateURL(pSTime, picsUnit);
                // A url left null by updateURL ends the build here, before isRewindDisable is
                // cleared and before the scroll below.
                if (picsUnit.url == null) {
                    return;
                }
                adapter.addFirst(picsUnit);

                Bitmap bmp = PixRewindHelper.bitmapCash.get(picsUnit.rewindTime);
                if (bmp == null) {

                    InitTask initTask = new InitTask(picsUnit);
                    initTasks.addFirst(initTask);
                    try {
                        // If the executor rejects the task, it is taken back out of the deque.
                        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        initTasks.removeFirst();
                    }
                } else {
                    picsUnit.bitmap = bmp;


                }
            }
        } else {
            for (int i = picNumber - 1; i >= 0; i--) {
                long pSTime = initialTime - (rewindSpeed * i);
                PicsRewind.PicsUnit picsUnit = new PicsRewind.PicsUnit();
                updateURL(pSTime, picsUnit);
                if (picsUnit.url == null) {
                    return;
                }

                adapter.addLast(picsUnit);



                Bitmap bmp = PixRewindHelper.bitmapCash.get(picsUnit.rewindTime);
                if (bmp == null) {

                    InitTask initTask = new InitTask(picsUnit);
                    initTasks.addLast(initTask);
                    try {
                        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        initTasks.removeLast();
                    }
                } else {
                    picsUnit.bitmap = bmp;


                }
            }
        }
        // Jumps to position picNumber - 1, which is the newest thumbnail when picNumber thumbnails
        // were built.
        recyclerView.scrollToPosition(picNumber - 1);

        if (scrollToLive) {
            recyclerView.post(scrollToLiveRunnable);
        }



        adapter.notifyItemRangeInserted(0, picNumber + 1);

        recyclerView.setVisibility(View.VISIBLE);

        // Edge loading works again now that the list exists.
        isRewindDisable = false;

        // Once the new list has been laid out, the side labels are recomputed around its middle
        // fully visible thumbnail and any pinch state is cleared.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                timeRange = -1;
                updateSpeed(rewindSpeed);
                isPinching = false;
            }
        });
    }

    /**
     * Fills a unit for a time: cache key, tune target, thumbnail URL and HH:mm:ss caption. A time
     * within the same whole second as the previous call leaves the unit untouched with url null,
     * which every caller treats as a stop.
     */
    private void updateURL(long rewindTime, PicsUnit picsUnit) {
        long t = rewindTime / 1000;
        if (lastTime == t) {
            return;
        }
        lastTime = t;
        picsUnit.rewindTime = rewindTime;
        picsUnit.swithcTime = rewindTime;
        picsUnit.url = PixRewindHelper.generatePicsURL(rewindTime, jpgThumb, mainFragment);
        String timeString = getTimeStringFromMillis(rewindTime);
        picsUnit.visibleTime = new StringBuilder(timeString);
    }

    /**
     * Formats with the default locale and time zone, unlike the fixed US locale of setTimeToView.
     */
    private String getTimeStringFromMillis(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(date);
    }

    /**
     * Extends the list toward older times by one spacing: it prepends a thumbnail before index 0
     * and drops the newest. It does nothing while isRewindDisable is set, and any exception, such
     * as on an empty list, ends the step silently.
     */
    private void rewindL() {
        try {
            if (isRewindDisable) {
                return;
            }


            // If index 0 holds 600000 ms and the spacing is 5000, the new thumbnail is for 595000
            // ms.
            long newTime = adapter.data.get(0).rewindTime - rewindSpeed;
            PicsUnit newUnit = new PicsUnit();
            updateURL(newTime, newUnit);

            if (newUnit.url == null) {
                return;
            }

            // Taken before removal, so its unfinished download can be cancelled after the new one
            // starts.
            PicsRewind.PicsUnit lastUnit = adapter.data.get(adapter.data.size() - 1);

            adapter.removeLast();

            Bitmap bmp = PixRewindHelper.bitmapCash.get(newUnit.rewindTime);
            if (bmp != null) {
                newUnit.bitmap = bmp;
                adapter.addFirst(newUnit);
            } else {
                adapter.addFirst(newUnit);

                RewindLTask leftTask = new RewindLTask(newUnit);
                rewindLTasks.addLast(leftTask);
                leftTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // The dropped newest unit's download, if still unfinished, is cancelled and its stream
            // closed.
            AsyncTask<Void, Bitmap, Void> lastTask = lastUnit.task;
            if (lastTask != null && lastTask.getStatus() != AsyncTask.Status.FINISHED) {
                lastTask.cancel(true);
                ((RewindLTask) lastTask).closeInputStream();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Extends the list toward newer times by one spacing: it appends a thumbnail after the last
     * one and drops index 0. When that next time already counts as live, nothing is added; instead
     * the label shows Live and a live step is scheduled.
     */
    private void rewindR(final boolean isDummy) {
        try {
            if (isRewindDisable) {
                return;
            }
            long newTime = adapter.data.get(adapter.data.size() - 1).rewindTime + rewindSpeed;
            if (PixRewindHelper.isLive(newTime, mainFragment)) {
                Util.log("is live and setting to live");
                scrollToLive = false;
                rightRangeView.setText("Live");
                // The label is set again and the step is scheduled once more after work already
                // queued on the label's view; hasMessages(0) keeps the two paths from queuing a
                // second pending step.
                rightRangeView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rightRangeView.setText("Live");
                            if (livehandler.hasMessages(0)) {
                                return;
                            }
                            livehandler.postDelayed(liveRunnable, rewindSpeed);
                        } catch (Exception e1) {
                        }
                    }
                });
                if (livehandler.hasMessages(0)) {
                    return;
                }
                livehandler.postDelayed(liveRunnable, rewindSpeed);

                return;
            }
            final PicsRewind.PicsUnit newUnit = new PicsUnit();
            updateURL(newTime, newUnit);

            if (newUnit.url == null) {
                return;
            }

            final PicsRewind.PicsUnit firstUnit = adapter.data.get(0);
            adapter.removeFirst();

            Bitmap bmp = PixRewindHelper.bitmapCash.get(newUnit.rewindTime);
            if (bmp != null) {
                newUnit.bitmap = bmp;
                adapter.addLast(newUnit);
                // During an automatic step, the view follows the new end and the left label takes
                // the thumbnail just before the first fully visible one.
                if (scrollRecycler) {
                    recyclerView.smoothScrollToPosition(adapter.data.size() - 1);
                    int subPos = layoutManager.findFirstCompletelyVisibleItemPosition();
                    subPos -= 1;
                    long time = adapter.data.get(subPos).rewindTime;
                    setTimeToView(time, leftRangeView);
                }
            } else {
                adapter.addLast(newUnit);

                if (scrollRecycler) {
                    recyclerView.smoothScrollToPosition(adapter.data.size() - 1);
                    int subPos = layoutManager.findFirstCompletelyVisibleItemPosition();
                    subPos -= 1;
                    long time = adapter.data.get(subPos).rewindTime;
                    setTimeToView(time, leftRangeView);
                }

                // The right task runs on threadPoolExecutor through direct calls to doInBackground
                // and onPostExecute, not through AsyncTask's execute. publishProgress still
                // delivers bitmaps to onProgressUpdate on the main thread. A rejected submission
                // removes the task from the deque again.
                final RewindRTask rightTask = new RewindRTask(newUnit);
                try {
                    rewindRTasks.addLast(rightTask);
                    threadPoolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                rightTask.doInBackground();
                                rightTask.onPostExecute(null);
                            } catch (Exception e1) {
                            }
                        }
                    });
                } catch (Exception e) {
                    try {
                        rewindRTasks.remove(rightTask);
                    } catch (Exception e1) {
                    }
                }
            }
            // The dropped oldest unit's download, if still unfinished, is cancelled and its stream
            // closed.
            AsyncTask<Void, Bitmap, Void> firstTask = firstUnit.task;
            if (firstTask != null && firstTask.getStatus() != AsyncTask.Status.FINISHED) {
                firstTask.cancel(true);
                ((RewindRTask) firstTask).closeInputStream();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Downloads one thumbnail built by init. A failed fetch is retried every 500 ms until it
     * succeeds or the task is cancelled; a stream that decodes to null still ends the task, and
     * the null bitmap is then ignored.
     */
    class InitTask extends AsyncTask<Void, Bitmap, Void> {

        PicsUnit picsUnit;

        public InitTask(PicsUnit picsUnit) {
            this.picsUnit = picsUnit;
            // Linking the task to its unit lets rewindL and rewindR cancel it when the unit drops
            // off the list.
            picsUnit.task = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Util.log("executing init task");
            Bitmap img = null;

            while (img == null) {
                try {
                    if (isCancelled()) {
                        return null;
                    }
                    Util.log(picsUnit.url);
                    try (InputStream in = (InputStream) new URL(picsUnit.url).getContent()) {
                        img = BitmapFactory.decodeStream(in);
                    }
                    publishProgress(img);
                    return null;
                } catch (Exception e) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e1) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
            try {
                Bitmap img = values[0];
                if (img == null) {
                    Util.log("bitmap is null");
                    return;
                }
                picsUnit.bitmap = img;
                // During a pinch the bitmap is stored on the unit, but the list is not refreshed
                // and the cache is not filled; the bitmap appears at the next bind.
                if (isPinching) {
                    Util.log("isPinching");
                    return;
                }
                adapter.notifyDataSetChanged();
                Util.log("notify data set");
                PixRewindHelper.bitmapCash.put(picsUnit.rewindTime, img);
            } catch (Exception e) {
                Util.log("problem in com.priletra.generic.android.mobile.tv.pix int task: " + e.toString());
            }
        }

        /**
         * Both ways the task can end take it out of initTasks.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            initTasks.remove(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            initTasks.remove(this);
        }
    }

    /**
     * Downloads one thumbnail prepended by rewindL, with a single attempt and a 5 s connect
     * timeout. It checks for cancellation after each blocking step and closes its stream on every
     * exit.
     */
    class RewindLTask extends AsyncTask<Void, Bitmap, Void> {

        InputStream inputStream;
        PicsUnit picsUnit;

        /**
         * Number of download attempts; each attempt that gets a bitmap publishes it to
         * onProgressUpdate.
         */
        int iterCounter = 1;

        public RewindLTask(PicsUnit picsUnit) {
            this.picsUnit = picsUnit;
            picsUnit.task = this;
        }

        /**
         * Closes and forgets the stream being read. Cancellers on the main thread call it too, and
         * a repeated call finds the field null and does nothing.
         */
        public void closeInputStream() {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Util.log("Problem, while canceling Left task: " + e.toString());
            } catch (Throwable e) {
                Util.log("Problem, while canceling L task: " + e.toString());
            } finally {
                inputStream = null;
            }
        }


        @Override
        protected Void doInBackground(Void... params) {

            Bitmap img;
            HttpURLConnection connection;

            for (int i = 0; i < iterCounter; i++) {
                try {
                    if (isCancelled()) {
                        return null;
                    }
                    connection = (HttpURLConnection) new URL(picsUnit.url).openConnection();
                    connection.disconnect();
                    connection.setConnectTimeout(5000);

                    inputStream = connection.getInputStream();
                    if (isCancelled()) {
                        closeInputStream();
                        return null;
                    }
                    img = BitmapFactory.decodeStream(inputStream);
                    if (isCancelled()) {
                        closeInputStream();
                        return null;
                    }
                    publishProgress(img);
                } catch (Exception e) {
                    if (isCancelled()) {
                        closeInputStream();
                        return null;
                    }
                } finally {
                    // Runs on every path out of an attempt, so the stream is always closed before
                    // the next attempt or the return.
                    closeInputStream();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
            try {
                Bitmap img = values[0];

                if (img == null) {
                    return;
                }
                picsUnit.bitmap = img;
                if (isPinching) {
                    return;
                }
                adapter.notifyDataSetChanged();
                PixRewindHelper.bitmapCash.put(picsUnit.rewindTime, img);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            closeInputStream();
            rewindLTasks.remove(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            closeInputStream();
            rewindLTasks.remove(this);
        }

        /**
         * AsyncTask's onCancelled(Result) calls onCancelled(), so a cancelled task runs this
         * cleanup twice; closing and removing a second time have no further effect.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            closeInputStream();
            rewindLTasks.remove(this);
        }
    }

    /**
     * Counterpart of RewindLTask for thumbnails appended by rewindR, with the same single attempt,
     * 5 s connect timeout and cancellation checks.
     */
    class RewindRTask extends AsyncTask<Void, Bitmap, Void> {

        InputStream inputStream;
        PicsUnit picsUnit;

        int iterCounter = 1;

        public RewindRTask(PicsUnit picsUnit) {
            this.picsUnit = picsUnit;
            picsUnit.task = this;
        }

        public void closeInputStream() {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Util.log("Problem, while canceling Right task: " + e.toString());
            } catch (Throwable e) {
                Util.log("Problem, while canceling R task: " + e.toString());
            } finally {
                inputStream = null;
            }
        }


        @Override
        protected Void doInBackground(Void... params) {

            Bitmap img;
            HttpURLConnection connection;

            for (int i = 0; i < iterCounter; i++) {
                try {
                    if (isCancelled()) {
                        return null;
                    }
                    connection = (HttpURLConnection) new URL(picsUnit.url).openConnection();
                    connection.setConnectTimeout(5000);

                    inputStream = connection.getInputStream();
                    if (isCancelled()) {
                        closeInputStream();
                        return null;
                    }

                    img = BitmapFactory.decodeStream(inputStream);

                    if (isCancelled()) {
                        closeInputStream();
                        return null;
                    }
                    publishProgress(img);
                } catch (Exception e) {
                    if (isCancelled()) {
                        closeInputStream();
                        return null;
                    }
                } finally {
                    closeInputStream();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
            try {
                Bitmap img = values[0];

                if (img == null) {
                    return;
                }
                picsUnit.bitmap = img;
                if (isPinching) {
                    return;
                }
                adapter.notifyDataSetChanged();
                PixRewindHelper.bitmapCash.put(picsUnit.rewindTime, img);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            closeInputStream();
            try {
                rewindRTasks.remove(this);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            closeInputStream();
            try {
                rewindRTasks.remove(this);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            closeInputStream();
            try {
                rewindRTasks.remove(this);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Loads the full-size picture for a tapped thumbnail and shows it in the fragment's
     * SwipeRewind. onClick cancels the previous task first, and AsyncTask skips onPostExecute for
     * a cancelled task, so an older picture cannot replace a newer one.
     */
    public class QualityPicTask extends AsyncTask<PicsRewind.PicsUnit, Void, Bitmap> {

        QualityPicTask() {
        }

        @Override
        protected Bitmap doInBackground(PicsRewind.PicsUnit... values) {
            try {
                PicsRewind.PicsUnit picsUnit = values[0];
                // Replaces the thumbnail suffix with ".jpg": a URL ending in "12s.jpg" becomes one
                // ending in "12.jpg". Any failure, including a null url, yields null, which
                // onPostExecute ignores.
                String url = picsUnit.url.substring(0, picsUnit.url.length() - jpgThumb.length()) + ".jpg";
                try (InputStream in = (InputStream) new URL(url).getContent()) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap == null) {
                return;
            }
            SwipeRewind swipeRewind = mainFragment.getSwipeRewind();
            if (swipeRewind == null) {
                return;
            }
            swipeRewind.setAndShowImage(bitmap);
        }
    }


    /**
     * LinearLayoutManager that flags scrolls running past an end in overScroll, so onScrolled can
     * extend the list.
     */
    class OverscrollLayoutManager extends LinearLayoutManager {

        public OverscrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public OverscrollLayoutManager(Context context) {
            super(context);
        }

        @Override
        public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
            int scrolled = 0;
            try {
                scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            } catch (Exception e) {
            }
            // Takes the part of dx the list could not move: asked for 50 px with only 20 px
            // possible, overScroll becomes 1 and 30 is returned. If the superclass throws, nothing
            // counts as scrolled and all of dx is overscroll.
            int overscroll = dx - scrolled;
            if (overscroll > 0) {
                overScroll = 1;
                return overscroll;
            }
            if (overscroll < 0) {
                overScroll = -1;
                return overscroll;
            }
            return scrolled;
        }

        /**
         * Exceptions from layout are swallowed, leaving that layout pass incomplete instead of
         * crashing.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Binds PicsUnit entries, ordered oldest first, to thumbnail views; each add and remove helper
     * notifies exactly one position.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        List<PicsRewind.PicsUnit> data;

        public Adapter(List<PicsRewind.PicsUnit> data) {
            this.data = data;
        }

        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pix_item, parent, false);
            return new ViewHolder(itemView);
        }

        /**
         * A unit whose download has not finished binds a null bitmap.
         */
        @Override
        public void onBindViewHolder(Adapter.ViewHolder holder, int position) {
            PicsRewind.PicsUnit picsUnit = data.get(position);
            holder.pic.setImageBitmap(picsUnit.bitmap);
            holder.time.setText(picsUnit.visibleTime);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {

            ImageView pic;
            TextView time;

            public ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setOnTouchListener(this);
                pic = (ImageView) itemView.findViewById(R.id.picture);
                time = (TextView) itemView.findViewById(R.id.pixTime);
            }

            /**
             * Tapping a thumbnail stops automatic movement and shows the thumbnail at once in
             * SwipeRewind while its full-size picture loads. It then tunes the player to the
             * thumbnail's time plus the time shift that init removed, and hides the strip.
             */
            @Override
            public void onClick(View v) {
                disableAutoScroll();

                // A holder no longer in the list gives NO_POSITION, -1; the lookup then throws,
                // the error is logged and the tap is ignored.
                int pos = getAdapterPosition();
                PicsRewind.PicsUnit picsUnit = null;

                try {
                    picsUnit = data.get(pos);
                } catch (Exception e) {
                    Util.log("problem in com.priletra.generic.android.mobile.tv.pix image onclick: " + e.toString());
                }

                if (picsUnit == null) {
                    return;
                }

                SwipeRewind swipeRewind = mainFragment.getSwipeRewind();
                if (swipeRewind != null) {
                    if (qualityPicTask != null) {
                        qualityPicTask.cancel(true);
                    }
                    swipeRewind.setAndShowImage(picsUnit.bitmap);
                    qualityPicTask = new PicsRewind.QualityPicTask();
                    qualityPicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PicsRewind.PicsUnit[]{picsUnit});
                }

                mainFragment.tuneToTime(mainFragment.getCurrentChannel(), picsUnit.swithcTime + AppConfig.getTimeShiftMS());
                hide();
            }

            /**
             * Returning false lets click handling and scrolling still receive the event.
             */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        }

        public void addLast(PicsRewind.PicsUnit unit) {
            try {
                data.add(unit);
                notifyItemInserted(data.size() - 1);
            } catch (Exception e) {
                Util.log("Problem in pix rewind => Adapter => addLast " + e.toString());
            }
        }


        public void addFirst(PicsRewind.PicsUnit unit) {
            try {
                data.add(0, unit);
                notifyItemInserted(0);
            } catch (Exception e) {
                Util.log("Problem in pix rewind => Adapter => addFirst " + e.toString());
            }
        }


        /**
         * Removing from an empty list throws on index -1; the error is logged and nothing is
         * notified.
         */
        public void removeLast() {
            try {
                int pos = data.size() - 1;
                data.remove(pos);
                notifyItemRemoved(pos);
            } catch (Exception e) {
                Util.log("Problem in pix rewind => Adapter => removeLast " + e.toString());
            }
        }

        public void removeFirst() {
            try {
                data.remove(0);
                notifyItemRemoved(0);
            } catch (Exception e) {
                Util.log("Problem in pix rewind => Adapter => removeFirst " + e.toString());
            }
        }

    }

    /**
     * Represents one thumbnail: its time in ms without the time shift, which is also its cache
     * key, plus the tune target, the URL, the bitmap once loaded, the task downloading it and its
     * caption.
     */
    class PicsUnit {
        long rewindTime;
        long swithcTime;
        String url;
        Bitmap bitmap;
        AsyncTask<Void, Bitmap, Void> task;
        StringBuilder visibleTime = new StringBuilder();
    }





    /**
     * Item animator that never animates, so inserts and removals appear at once; every animate
     * method returns false and isRunning is always false.
     */
    public static class NoAnimation extends RecyclerView.ItemAnimator {

        @Override
        public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
            return false;
        }

        public boolean animateAdd(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
            return false;
        }

        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
            return false;
        }

        @Override
        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
            return false;
        }

        public boolean animateRemove(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preInfo, @NonNull ItemHolderInfo postInfo) {
            return false;
        }

        public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            return false;
        }

        @Override
        public void runPendingAnimations() {
        }

        @Override
        public void endAnimation(RecyclerView.ViewHolder item) {
        }

        @Override
        public void endAnimations() {
        }

        @Override
        public boolean isRunning() {
            return false;
        }
    }

    /**
     * Restarts automatic live stepping at once; liveRunnable then keeps rescheduling itself every
     * rewindSpeed ms.
     */
    public void resumeScrool() {
        livehandler.post(liveRunnable);
    }
}
