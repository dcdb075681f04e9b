/*
 * Turns single-finger touches on the player into two gestures: a horizontal drag that scrubs
 * through time, showing a clock and a still image for each second reached, and a drag in the lower
 * band that opens or closes the PicsRewind strip. onTouch filters out cases with no pictures.
 * actionDown records the start point and playing time, actionMove decides which gesture is under
 * way and feeds postMove, and actionUp cancels pending image loads and tunes to the chosen time or
 * to live. Near the screen edges, RewindRunnable keeps stepping the time every 100 ms; each step
 * goes through rewind, which queues a SwipeRewindAsyncTask and updates the Views holder. Scrub
 * state is shared through PixRewindHelper's static flags.
 */
package com.priletra.generic.android.mobile.tv.pix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.android.tools.PlayMode;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.base.ChannelPackage;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.android.tools.config.UIStructure;
import com.priletra.generic.android.mobile.tv.customview.SideSheet;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.ottplayer.R;

import java.util.ArrayDeque;

/**
 * This class listens for user touch events to provide
 * SwipeRewind functionality
 */

public class SwipeRewind implements View.OnTouchListener {

    private float displayWidth;
    private float displayHeight;
    /**
     * Dragging left of leftRange or right of rightRange switches postMove to timed fast rewind;
     * between them the time follows the finger.
     */
    private float leftRange;
    private float rightRange;
    /**
     * dp y coordinate below which, on screen, a touch is read as a picture-strip gesture; it is
     * set once the strip has been laid out.
     */
    private float lowRange;
    private Activity activity;
    private TVFragment mainFragment;
    private PicsRewind picsRewind;
    /**
     * Playback time at finger down minus the time shift; fast rewind moves it, and every scrub
     * target is computed from it.
     */
    private long initialTime;
    /**
     * Replaced by the x of the first move past the 25 dp threshold, so calculateDelta measures
     * from where scrubbing began.
     */
    private float initialX;
    private float initialY;
    private Views views;
    private Channel currentChannel;
    /**
     * Set by Views.setLive and cleared by Views.setTime; when set at release, actionUp tunes to
     * live content instead of to rewindTime.
     */
    private boolean isLive;
    /**
     * -1 or 1; chooses which arrow setTime shows and, in RewindRunnable, whether reaching live
     * stops the timer.
     */
    private int rewindDirection;
    /**
     * Last target passed to rewind; actionUp tunes to it plus the time shift.
     */
    private long rewindTime;
    private int imageId;
    private final StringBuilder jpgNormal = new StringBuilder(".jpg");
    private final StringBuilder twoPoint = new StringBuilder(" : ");
    /**
     * Image loads in start order; TaskRunnable trims all but the newest, and actionUp cancels what
     * remains.
     */
    private ArrayDeque<SwipeRewindAsyncTask> tasks;
    /**
     * Whole second of the last request, so rewind skips repeated requests within the same second.
     */
    private long lastTime;
    private Handler taskHandler;
    private TaskRunnable taskRunnable;
    private RewindRunnable rewindRunnable;
    private Handler rewindhandler;
    private boolean fastRewind;
    private int taskCounter;
    /**
     * Serves both as the ms between fast-rewind steps and as the ms of playback time per dp of
     * drag in calculateDelta.
     */
    public static final int rewindInterval = 100;
    /**
     * Delay in ms after the last setTime before TaskRunnable trims the load queue.
     */
    private final int taskInt = 500;
    /**
     * Set once a gesture is read as a picture-strip gesture; it blocks scrubbing for the rest of
     * that gesture and is cleared on release.
     */
    private boolean isPicsTouch;

    /**
     * In portrait, or when the display size is unknown, the ranges stay at zero and views stays
     * null; onTouch returns early in portrait before anything reads them.
     */
    public SwipeRewind(TVFragment mainFragment) {
        taskHandler = new Handler();
        taskRunnable = new TaskRunnable();
        rewindRunnable = new RewindRunnable();
        rewindhandler = new Handler();
        tasks = new ArrayDeque<SwipeRewindAsyncTask>();
        this.mainFragment = mainFragment;
        activity = mainFragment.getActivity();
        picsRewind = mainFragment.getPicsRewind();
        if (Util.isPortraitMode(activity)) {
            return;
        }
        Point point = Util.getDisplayPoint(activity);
        if (point == null) {
            return;
        }
        displayWidth = Util.pixelToDp(activity, point.x);
        // The middle zone spans the central third: with a 720 dp width, leftRange = 360 - 120 =
        // 240 and rightRange = 360 + 120 = 480.
        leftRange = displayWidth / 2;
        float oneThird = leftRange / 3;
        leftRange = leftRange - oneThird;
        rightRange = displayWidth / 2 + oneThird;
        displayHeight = Util.pixelToDp(activity, point.y);
        Util.log("leftRange " + leftRange);
        Util.log("rightRange " + rightRange);
        View mainLayout = mainFragment.getMainLayout();
        views = new Views();
        views.timeView = (TextView) mainLayout.findViewById(R.id.rewindInfoTime);
        views.leftArrow = mainLayout.findViewById(R.id.fastRewindInfoLeft);
        views.rightArrow = mainLayout.findViewById(R.id.fastRewindInfoRight);
        views.imageView = (ImageView) mainLayout.findViewById(R.id.rewindImage);

        try {
            // The strip's height is only known after layout, hence the posted Runnable; if posting
            // throws, lowRange falls back to 106 dp above the bottom.
            picsRewind.getMainLayout().post(new Runnable() {
                @Override
                public void run() {
                    int height = picsRewind.getMainLayout().getHeight();
                    int dpx = (int) Util.pixelToDp(activity, height);
                    // Integer arithmetic: a 150 dp strip gives 150 * 2 / 3 = 100, so lowRange =
                    // displayHeight - 100.
                    lowRange = dpx * 2 / 3;
                    lowRange = displayHeight - lowRange;
                }
            });
        } catch (Exception e) {
            lowRange = displayHeight - 106;
        }

    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    /**
     * x of the previous scrubbing move, used to tell the drag direction; Integer.MAX_VALUE marks
     * it as unset and is restored on finger down.
     */
    float oldXDir = Integer.MAX_VALUE;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getPointerCount() > 1) {
            return true;
        }

        // The first checks return true and so consume the touch; a missing channel, a package with
        // a preview icon or that cannot play, or an empty pix URL return false so the touch
        // reaches other listeners.
        UIStructure uiStructure = AppConfig.getCurrentUIStructure();
        if (uiStructure == null || !uiStructure.isPixEnabled()) {
            return true;
        }

        if (Util.isPortraitMode(activity)) {
            return true;
        }

        if (!PixRewindHelper.isSwipeRewindEnabled) {
            return true;
        }

        Channel channelUnit = mainFragment.getCurrentChannel();

        if (channelUnit == null) {
            return false;
        }

        ChannelPackage channelPackage = channelUnit.getPackage();

        if (Util.getBoolFromRes(activity, R.bool.enableChannelPackages)) {
            if (channelPackage != null
                    && (channelPackage.hasPreviewIcon() || channelPackage.cantPlay())) {
                return false;
            }
        }

        if (channelUnit.getPixUrl() == null) {
            return false;
        }

        if (channelUnit.getPixUrl().length() <= 0) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                return actionDown(event);
            }
            case MotionEvent.ACTION_MOVE: {
                return actionMove(event);
            }
            case MotionEvent.ACTION_UP: {
                return actionUp(false, event);
            }
            // Some cases in this switch return directly; any other action ends in return true,
            // consuming the event.
            case MotionEvent.ACTION_CANCEL: {
                // A gesture that a parent view takes over ends a running scrub as finger up does.
                if (PixRewindHelper.isSwipeRewindGoing) {
                    return actionUp(false, event);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Keeps the channel so the final tune goes to the channel the gesture started on, and forwards
     * the event so the strip sees the whole gesture from its start.
     */
    private boolean actionDown(MotionEvent event) {
        Util.log("actionDown");
        oldXDir = Integer.MAX_VALUE;
        initialX = Util.pixelToDp(activity, event.getX());
        initialY = Util.pixelToDp(activity, event.getY());
        initialTime = TVFragment.getOldPriletraPlayer().getNowPlayingTime() - AppConfig.getTimeShiftMS();
        currentChannel = mainFragment.getCurrentChannel();
        picsRewind.concatTouch(event);
        return true;
    }

    private boolean actionMove(MotionEvent event) {
        Util.log("actionMove");
        // A start time of zero or less means there was no playback position at finger down, so
        // moves are consumed without effect.
        if (initialTime <= 0) {
            return true;
        }

        float yDp = Util.pixelToDp(activity, event.getY());
        float xDp = Util.pixelToDp(activity, event.getX());
        if (oldXDir == Integer.MAX_VALUE) {
            oldXDir = xDp;
        }

        if (picsRewind != null) {
            picsRewind.concatTouch(event);
        }
        // Before a scrub starts, moves below lowRange are strip gestures. A move of over 15 dp in
        // x and at least twice as far in x as in y opens the strip; a purely horizontal move
        // divides by zero in float, gives Infinity and still qualifies. A downward move of over 20
        // dp within the bottom 140 dp hides the strip unless it was opened in this gesture. An
        // upward move of over 10 dp opens it, and any other move there is consumed.
        if (!PixRewindHelper.isSwipeRewindGoing) {
            // user wants to swipe picsRewind
            if (yDp > lowRange) {
                float xDelta = initialX - xDp;
                float yDelta = initialY - yDp;
                if (Math.abs(xDelta) > 15 && Math.abs(xDelta) / Math.abs(yDelta) > 2) {
                    isPicsTouch = true;
                    if (picsRewind != null) {
                        picsRewind.show(true);
                    }
                    return true;
                }
            }

            if (yDp > lowRange && yDp > displayHeight - 140) {
                float yDelta = initialY - yDp;
                if (Math.abs(yDelta) > 20) {
                    if (yDelta < 0) {
                        if (isPicsTouch) {
                            return true;
                        }
                        if (picsRewind != null)
                            picsRewind.hide();
                        return true;
                    }
                }
            }

            Util.log("yPointDp: " + yDp + "  ,   " + lowRange);
            if (yDp > lowRange && yDp < initialY) {
                if (Math.abs(initialY - yDp) > 10) {
                    isPicsTouch = true;
                    if (picsRewind != null) {
                        picsRewind.show();
                    }
                    return true;
                }
            }

            if (yDp > lowRange) {
                return true;
            }
        } else {
            // Once scrubbing has begun, the strip is kept hidden.
            if (picsRewind != null)
                picsRewind.hide();
        }

        if (!PixRewindHelper.isSwipeRewindGoing) {
            // Until scrubbing starts, horizontal movement of 25 dp or less is ignored; the first
            // larger move becomes the origin, so its own postMove computes a delta of 0.
            if (Math.abs(initialX - xDp) <= 25) {
                return true;
            }
            initialX = xDp;
        }

        if (isPicsTouch) {
            return true;
        }

        // No scrub starts while the player has no position yet, unless playback is paused or
        // TVFragment.noData is set.
        boolean shouldReturn = TVFragment.getOldPriletraPlayer() != null
                && TVFragment.getOldPriletraPlayer().getNowPlayingTime() <= 0
                && !PixRewindHelper.isSwipeRewindGoing
                && mainFragment.getPlayMode() != PlayMode.PAUSE
                && !TVFragment.noData;

        if (shouldReturn) {
            return true;
        }
        hideControls();
        if (mainFragment == null) {
            return true;
        }
        try {
            // Pauses playback so the still images stand in for the video while the finger moves.
            if (mainFragment.isPriletraPlayerPlaying()) {
                mainFragment.playPause();
            }
        } catch (Exception e) {
            Util.log("problem, while checking isPriletraPlayerPlaying: " + e.toString());
        }
        mainFragment.stopChanSwitchWatcher();
        mainFragment.setWait(false);
        postMove(xDp);
        return true;
    }

    /**
     * Outside the middle zone it hands off to fastRewind; back inside, fast rewind is cleared and
     * its pending step removed, and the target follows the finger. With changeDir false and
     * initialX 300, a move to 280 dp gives 300 - (-1 * -2000)... that is, initialTime - 2000 ms,
     * two seconds back. A target at or past live shows "Live" and leaves rewindTime unchanged.
     */
    private void postMove(float xDp) {
        if (xDp < leftRange || xDp > rightRange) {
            fastRewind = true;
        }

        if (fastRewind) {
            if (xDp < leftRange) {
                rewindDirection = PixRewindHelper.changeDir ? 1 : -1;
                fastRewind(xDp, leftRange, PixRewindHelper.changeDir ? -1 : 1, views.leftArrow);
                return;
            }
            if (xDp > rightRange) {
                rewindDirection = PixRewindHelper.changeDir ? -1 : 1;
                fastRewind(xDp, rightRange, PixRewindHelper.changeDir ? 1 : -1, views.rightArrow);
                return;
            }

            if (xDp > leftRange && xDp < rightRange)
                fastRewind = false;
        }

        if (rewindhandler != null)
            rewindhandler.removeCallbacks(rewindRunnable);

        rewindDirection = PixRewindHelper.changeDir ? 1 : -1;
        long rewindTime = initialTime + rewindDirection * calculateDelta(xDp);
        if (PixRewindHelper.isLive(rewindTime, mainFragment)) {
            views.setLive();
            views.reDraw();
            return;
        }
        // Here the direction is re-read from the latest movement only to pick the arrow in
        // setTime; the target above is already fixed.
        if (PixRewindHelper.changeDir) {
            if (xDp - oldXDir < 0) {
                rewindDirection = 1;
            } else {
                rewindDirection = -1;
            }
        } else {
            if (xDp - oldXDir < 0) {
                rewindDirection = -1;
            } else {
                rewindDirection = 1;
            }
        }
        oldXDir = xDp;
        rewind(rewindTime);
        views.reDraw();
    }

    /**
     * Runs its body once per scrub: hides the controls and channel list and marks the scrub as
     * started, which sends later moves past the strip and threshold checks.
     */
    private void hideControls() {
        if (!PixRewindHelper.isSwipeRewindGoing) {
            mainFragment.controls(false);
            mainFragment.closeChannels();
            PixRewindHelper.isSwipeRewindGoing = true;
        }
    }

    /**
     * The dp distance is truncated to int before scaling: initialX 300 and x 287.6 give (int)12.4
     * = 12, then 12 * 100 = 1200 ms. The result is positive when the finger is left of initialX.
     */
    private int calculateDelta(float xDp) {
        int delta = (int) (initialX - xDp);
        delta = delta * rewindInterval;
        return delta;
    }

    /**
     * dontTune ends the scrub without tuning: it clears timers and loads, hides the clock, and
     * returns after resetting the rewind helper.
     */
    public boolean actionUp(boolean dontTune, MotionEvent event) {
        if (views != null && views.leftArrow != null && views.rightArrow != null) {
            views.leftArrow.setVisibility(View.INVISIBLE);
            views.rightArrow.setVisibility(View.INVISIBLE);
        }

        /**** Pics rewind ****/
        if (PixRewindHelper.isPicsRewindGoing && picsRewind != null) {
            int[] location = Util.getExactLocation(picsRewind.getMainLayout());
            int yLocation = location[1];
            if (event.getY() < yLocation) {
                picsRewind.hide();
                isPicsTouch = false;
            }
            return true;
        }
        /**** Pics rewind ends here ****/

        if (!PixRewindHelper.isSwipeRewindGoing && mainFragment != null) {
            if (PixRewindHelper.isPicsRewindGoing) {
                return true;
            }

            SideSheet sideSheet = mainFragment.getSideSheet();
            if (sideSheet != null) {
                if (sideSheet.isOpen()) {
                    sideSheet.close();
                    mainFragment.controls(false);
                } else {
                    mainFragment.controls(!mainFragment.isControlsVisible());
                }
            } else {
                mainFragment.controls(!mainFragment.isControlsVisible());
            }
            Util.log("was clicked should close channels !");
            isPicsTouch = false;
            return true;
        }
        isPicsTouch = false;

        if (!PixRewindHelper.isSwipeRewindEnabled) {
            return true;
        }

        if (!PixRewindHelper.isSwipeRewindGoing) {
            return true;
        }

        // Timers are stopped and every unfinished load is cancelled and its stream closed before
        // tuning, because the queue is then cleared and would lose track of them.
        fastRewind = false;

        if (rewindhandler != null)
            rewindhandler.removeCallbacks(rewindRunnable);

        taskCounter = 0;

        imageId = 0;

        taskHandler.removeCallbacks(taskRunnable);

        for (SwipeRewindAsyncTask task : tasks) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
                task.closeInputStream();
            }
        }

        tasks.clear();

        views.timeView.setVisibility(View.GONE);

        if (dontTune) {
            mainFragment.getRewindHelper().reset();
            return true;
        } else if (isLive) {
            isLive = false;
            mainFragment.tuneToContent(currentChannel);
            mainFragment.getRewindHelper().reset();
            PixRewindHelper.isSwipeRewindGoing = false;
            return true;
        }
        mainFragment.tuneToTime(currentChannel, rewindTime + AppConfig.getTimeShiftMS());
        mainFragment.getRewindHelper().reset();
        PixRewindHelper.isSwipeRewindGoing = false;
        return true;
    }

    /**
     * Speed grows with the square of half the distance beyond the zone edge, on top of a floor of
     * 300 ms per step. The cast happens before halving: 40.7 dp beyond leftRange gives 40 / 2 =
     * 20, so (400 + 300) * direction = 700 ms per 100 ms tick.
     */
    private void fastRewind(float x, float range, int direction, View view) {
        fastRewind = true;
        if (rewindhandler == null) {
            return;
        }
        int val = (int) (range - x) / 2;
        rewindRunnable.fastDelta = (val * val + 300) * direction;
        rewindRunnable.delta = calculateDelta(x);
        // Runnables posted to a Handler travel as messages with what 0, so this returns while a
        // step is already pending; that pending step reads the new fastDelta and delta.
        if (rewindhandler.hasMessages(0)) {
            return;
        }
        rewindhandler.postDelayed(rewindRunnable, rewindInterval);
        if (view.getVisibility() == View.INVISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.clearAnimation();
            view.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Each tick moves initialTime by fastDelta, then applies the finger's offset with the
     * changeDir sign to get the shown time. When that reaches live, a forward scrub
     * (rewindDirection 1) undoes the step and stops ticking, while a backward one keeps ticking.
     * Otherwise it loads the frame and reschedules itself until postMove or actionUp removes it.
     */
    class RewindRunnable implements Runnable {
        private int fastDelta;
        private int delta;

        public RewindRunnable() {
        }

        @Override
        public void run() {
            initialTime -= fastDelta;
            long tempTime = initialTime;
            if (PixRewindHelper.changeDir) {
                tempTime += delta;
            } else {
                tempTime -= delta;
            }
            if (PixRewindHelper.isLive(tempTime, mainFragment)) {
                boolean repeat = true;
                if (rewindDirection == 1) {
                    repeat = false;
                    initialTime += fastDelta;
                }
                views.setLive();
                views.reDraw();
                if (repeat) {
                    rewindhandler.postDelayed(rewindRunnable, rewindInterval);
                }
                return;
            }
            rewind(tempTime);
            views.reDraw();
            rewindhandler.postDelayed(rewindRunnable, rewindInterval);
        }
    }

    public float getDisplayHeight() {
        return displayHeight;
    }

    /**
     * Runs once setTime calls stop for 500 ms, that is, when scrubbing rests: it hides the arrows
     * and cancels every queued load but the newest, so only the frame for the resting time keeps
     * loading. With an empty queue, size - 1 is -1 and the loop does not run.
     */
    class TaskRunnable implements Runnable {
        @Override
        public void run() {
            views.leftArrow.setVisibility(View.INVISIBLE);
            views.rightArrow.setVisibility(View.INVISIBLE);
            while (tasks.size() - 1 > 0) {
                SwipeRewindAsyncTask task = tasks.pollFirst();
                task.cancel(true);
            }
        }
    }

    /**
     * Works in whole seconds: 12,345,100 ms and 12,345,900 ms both give 12345, so the second call
     * returns before any URL or task is made and rewindTime keeps the first value.
     */
    private void rewind(long timeLine) {
        long timeLineS = timeLine / 1000;
        if (lastTime == timeLineS) {
            return;
        }
        lastTime = timeLineS;
        rewindTime = timeLine;

        String url = PixRewindHelper.generatePicsURL(timeLine, jpgNormal, mainFragment);

        // The clock is shifted by the time zone, while the image URL is shifted by the PIX shift
        // inside generatePicsURL.
        int[] time = Time.getTime(timeLine + Time.getTimeZone());

        StringBuilder h2 = Util.format02StrBuilder(time[0]);
        StringBuilder m2 = Util.format02StrBuilder(time[1]);
        StringBuilder s2 = Util.format02StrBuilder(time[5]);

        StringBuilder sb = new StringBuilder(h2);
        sb.append(twoPoint).append(m2)
                .append(twoPoint).append(s2);

        views.setTime(sb.toString());

        taskCounter++;
        SwipeRewindAsyncTask task = new SwipeRewindAsyncTask(taskCounter, timeLine, this, tasks);
        tasks.addLast(task);
        // executeOnExecutor can throw, for example when the pool rejects the task; the task just
        // queued is then removed, so the queue holds only started tasks.
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            tasks.pollLast();
        }
    }

    public Views getViews() {
        return views;
    }

    /**
     * Holds the overlay views found in the constructor. setTime and setLive also write isLive, so
     * whichever of them ran last decides whether actionUp tunes to live.
     */
    public class Views {
        private TextView timeView;
        private View leftArrow;
        private View rightArrow;
        private ImageView imageView;

        public ImageView getImageView() {
            return imageView;
        }

        private void setTime(String info) {
            views.timeView.setText(info);
            isLive = false;
            if (rewindDirection < 0) {
                views.leftArrow.setVisibility(View.VISIBLE);
                views.rightArrow.setVisibility(View.INVISIBLE);
            } else {
                views.rightArrow.setVisibility(View.VISIBLE);
                views.leftArrow.setVisibility(View.INVISIBLE);
            }

            // Restarting the delay on every update makes TaskRunnable fire only after updates stop
            // for 500 ms.
            taskHandler.removeCallbacks(taskRunnable);
            taskHandler.postDelayed(taskRunnable, taskInt);
        }

        private void setLive() {
            views.timeView.setText("Live");
            isLive = true;
        }

        /**
         * Brings the clock back after actionUp set it to GONE.
         */
        private void reDraw() {
            if (timeView.getVisibility() == View.GONE) {
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing when views was never built, which happens in portrait or with an unknown
     * display size at construction.
     */
    public void setAndShowImage(Bitmap bitmap) {
        if (!(views == null || views.imageView == null)) {
            views.imageView.setImageBitmap(bitmap);
            views.imageView.setVisibility(View.VISIBLE);
        }
    }


}
