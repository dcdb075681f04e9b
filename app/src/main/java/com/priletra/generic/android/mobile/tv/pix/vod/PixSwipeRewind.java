/*
 * Turns horizontal drags on the VOD player into a preview seek, and swipes in the bottom band into
 * opening the pix strip. onTouch routes events to actionDown, actionMove and actionUp. Down
 * records the start x, y and player time, moves map the x offset to a target time, and rewind
 * fetches one webp frame per new second through PixSwipeRewindAsyncTask while Views shows the time
 * and an arrow. Outside the middle third of the width, RewindRunnable keeps stepping the time
 * every rewindInterval ms. On finger up, pending downloads are cancelled and the player tunes to
 * rewindTime; static flags in PixRewindHelper carry the state between calls.
 */
package com.priletra.generic.android.mobile.tv.pix.vod;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.android.tools.config.UIStructure;
import com.priletra.generic.android.mobile.tv.pix.PixRewindHelper;
import com.priletra.generic.android.mobile.tv.vod.content.VodPlayerFragment;
import com.priletra.ottplayer.R;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

public class PixSwipeRewind implements View.OnTouchListener {
    /**
     * Used both as the timer period in ms for RewindRunnable and as the ms of seek per dp of drag
     * in calculateDelta.
     */
    public static final int rewindInterval = 100;
    /**
     * Delay in ms after the last shown time before TaskRunnable hides the arrows and trims the
     * download queue.
     */
    private final int taskInt = 500;

    private Activity activity;
    private VodPlayerFragment mainFragment;
    private long initialTime;
    private float initialX;
    private float initialY;
    private float displayHeight;
    private float displayWidth;
    private float leftRange;
    private float rightRange;
    private boolean fastRewind;
    private float lowRange;
    private Views views;
    /**
     * Whole second of the last fetched frame; rewind skips any time in the same second.
     */
    private long lastTime;
    private boolean isLive;
    /**
     * Target time in ms that actionUp tunes to, clamped to 0..duration there.
     */
    private long rewindTime;
    private final StringBuilder webpNormal = new StringBuilder(".webp");
    private final StringBuilder twoPoint = new StringBuilder(" : ");
    /**
     * Id of the last created download task; it is reset to 0 in actionUp, so the first task of
     * each seek gets id 1.
     */
    private int taskCounter;
    /**
     * Id of the task whose frame is shown now, read and written by PixSwipeRewindAsyncTask to drop
     * stale results.
     */
    private int imageId;
    /**
     * Set when a bottom-band swipe opened the pix strip; it blocks seeking until actionUp clears
     * it.
     */
    private boolean isPicsTouch;
    private int rewindDirection;
    /**
     * Last x in dp used for the arrow direction; MAX_VALUE means no move yet in this gesture.
     */
    float oldXDir = Integer.MAX_VALUE;
    private PixFragment picsRewind;
    private Handler taskHandler = new Handler();
    private TaskRunnable taskRunnable = new TaskRunnable();
    private RewindRunnable rewindRunnable = new RewindRunnable();
    private Handler rewindhandler = new Handler();
    /**
     * Download tasks in creation order, so ids rise from head to tail.
     */
    private ArrayDeque<PixSwipeRewindAsyncTask> tasks = new ArrayDeque<>();
    public PixSwipeRewind(VodPlayerFragment mainFragment) {
        this.mainFragment = mainFragment;
        this.activity = mainFragment.getActivity();
        this.picsRewind = mainFragment.getPixFragment();
        // In portrait mode, or without a display point, the ranges stay 0 and views stays null;
        // onTouch drops events in portrait.
        if (Util.isPortraitMode(activity)) {
            return;
        }
        final Point pt = Util.getDisplayPoint(activity);
        if (pt == null) {
            return;
        }
        displayWidth = Util.pixelToDp(activity, pt.x);
        final float middleX = displayWidth / 2;
        final float offset = middleX / 3;
        displayHeight = Util.pixelToDp(activity, pt.y);
        // The middle third of the width, in dp, is the direct seek zone. With a width of 640 dp,
        // middleX is 320 and offset is 106.67, so leftRange is 213.33 and rightRange is 426.67.
        leftRange = middleX - offset;
        rightRange = middleX + offset;

        Util.log("leftRange " + leftRange);
        Util.log("rightRange " + rightRange);
        final View mainView = mainFragment.getMainView();
        views = new Views();
        views.timeView = (TextView) mainView.findViewById(R.id.rewindInfoTime);
        views.leftArrow = mainView.findViewById(R.id.fastRewindInfoLeft);
        views.rightArrow = mainView.findViewById(R.id.fastRewindInfoRight);
        views.imageView = (ImageView) mainView.findViewById(R.id.rewindImage);

        // Moves below lowRange belong to the bottom band. marginTop is two thirds of 50 dp,
        // 33.33 dp, like displayHeight in dp.
        final float marginTop = 50 * 2.0f / 3.0f;
        lowRange = displayHeight - marginTop;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Multi-touch is consumed and ignored, as is every event while pix or swipe seeking is
        // off.
        if (event.getPointerCount() > 1) return true;

        final UIStructure currentUIStructure = AppConfig.getCurrentUIStructure();
        if (currentUIStructure == null || !currentUIStructure.isPixEnabled() || Util.isPortraitMode(activity) || !PixRewindHelper.isSwipeRewindEnabled) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return actionDown(event);

            case MotionEvent.ACTION_MOVE:
                return actionMove(event);

            case MotionEvent.ACTION_UP:
                return actionUp(false,event);

            case MotionEvent.ACTION_CANCEL:
                // A gesture that a parent view takes over ends a running seek as finger up does.
                if (PixRewindHelper.isSwipeRewindGoing) return actionUp(false, event);
                return true;

            default:
                return true;
        }
    }

    private boolean actionDown(MotionEvent event) {
        Util.log("actionDown");
        // Resets the direction sentinel and stores the start point in dp, the same unit that later
        // moves use.
        oldXDir = Integer.MAX_VALUE;
        initialX = Util.pixelToDp(activity, event.getX());
        initialY = Util.pixelToDp(activity, event.getY());
        // initialTime is the base for every seek in this gesture; RewindRunnable also shifts it.
        initialTime = mainFragment.player.getCurrentTime();
        picsRewind.concatTouch(event);
        return true;
    }

    private boolean actionMove(MotionEvent event) {
        Util.log("actionMove");
        // Without a positive start time, moves are consumed and do nothing.
        if (initialTime <= 0){
            return true;
        }

        final float nowY = Util.pixelToDp(activity, event.getY());
        final float nowX = Util.pixelToDp(activity, event.getX());

        if (oldXDir == Integer.MAX_VALUE) {
            oldXDir = nowX;
        }

        if (picsRewind != null) {
            picsRewind.concatTouch(event);
        }

        // Bottom-band handling runs only before seeking starts; once seeking, the pix strip is
        // hidden instead.
        final boolean wasSwipeRewindGoing = PixRewindHelper.isSwipeRewindGoing;
        if (!wasSwipeRewindGoing){
            if (nowY > lowRange) {
                float deltaX = initialX - nowX;
                float deltaY = initialY - nowY;
                // A mostly horizontal swipe in the bottom band opens the pix strip: it must be
                // over 15 dp and more than twice as wide as tall. A zero deltaY gives Infinity,
                // which passes. isPicsTouch then blocks swipe seeking until finger up.
                if (Math.abs(deltaX) > 15 && Math.abs(deltaX) / Math.abs(deltaY) > 2) {
                    isPicsTouch = true;
                    // The strip's base URL is the pix base plus the quality id and /pix/, and the
                    // strip opens at the current player time.
                    String vodPixURL = AppConfig.getVodPixUrl() + mainFragment.getVodContentQuality().getId() + "/pix/";
                    if (picsRewind != null && !picsRewind.isVisible()) {
                        picsRewind.show(vodPixURL, mainFragment.player.getCurrentTime(),
                                mainFragment.player.getDuration(), false, true);
                    }
                    mainFragment.getVodPlayerView().controls(false);
                    return true;
                }
            }

            // A downward drag of over 20 dp inside the bottom band closes the strip, unless this
            // gesture opened it.
            if (nowY > lowRange && nowY > displayHeight - 140) {
                float deltaY = initialY - nowY;
                if (Math.abs(deltaY) > 20 && deltaY < 0) {
                    if (isPicsTouch) {
                        return true;
                    }

                    if (picsRewind != null) {
                        picsRewind.hide();
                    }
                    return true;
                }
            }

            // Any other move in the bottom band is consumed without seeking.
            if (nowY > lowRange) {
                return true;
            }
        } else {
            if (picsRewind != null) {
                picsRewind.hide();
            }
        }

        // Until seeking starts, the finger must travel past treshold (dp, like nowX). initialX then
        // moves to the current x, so the seek offset counts from that point rather than from touch
        // down.
        if (!PixRewindHelper.isSwipeRewindGoing){
            double treshold = 25;
            if (Math.abs(initialX - nowX) <= treshold) {
                return true;
            }
            initialX = nowX;
        }
        if (isPicsTouch) {
            return true;
        }

        // From here on seeking is active and the player stays paused while the finger moves.
        hideControls();

        if (mainFragment != null) {
            mainFragment.player.pause();
        } else {
            return true;
        }

        postMove(nowX);

        return true;
    }

    private void postMove(float nowX) {
        // Leaving the middle third turns on fast mode, and moving back strictly inside it turns
        // fast mode off below.
        if (nowX < leftRange || nowX > rightRange) {
            fastRewind = true;
        }

        if (fastRewind) {
            // With changeDir off, the left side passes direction 1, so fastDelta is positive and
            // RewindRunnable lowers the time each tick, while the right side raises it; changeDir
            // swaps both.
            if (nowX < leftRange) {
                rewindDirection = PixRewindHelper.changeDir ? 1 : -1;
                fastRewind(nowX, leftRange, PixRewindHelper.changeDir ? -1 : 1, views.leftArrow);
                return;
            } else if (nowX > rightRange){
                rewindDirection = PixRewindHelper.changeDir ? -1 : 1;
                fastRewind(nowX, rightRange, PixRewindHelper.changeDir ? 1 : -1, views.rightArrow);
                return;
            } else if (nowX > leftRange && nowX < rightRange) {
                fastRewind = false;
            }
        }

        // In the middle third the fast timer stops, and the time follows the finger directly.
        if(rewindhandler != null){
            rewindhandler.removeCallbacks(rewindRunnable);
        }

        rewindDirection = PixRewindHelper.changeDir ? 1 : -1;

        // With changeDir off this is initialTime + (nowX - initialX) * 100, so a drag of 20 dp
        // right of where seeking started adds 2000 ms.
        long time = initialTime + rewindDirection * calculateDelta(nowX);

        final boolean isPastEnd = time >= mainFragment.player.getDuration();
        final boolean isBeforeStart = time <= 0;
        final boolean outside = isPastEnd || isBeforeStart;

        // Out of range, only the clamped time is shown and no frame is fetched.
        if (outside) {
            rewindTime = time;
            views.setLive();
            views.reDraw();
            return;
        }


        // rewindDirection now follows the last finger movement, so setTime shows the arrow for that
        // direction. It must be set before rewind.
        if (PixRewindHelper.changeDir){
            rewindDirection = (nowX - oldXDir) < 0.0f ? 1 : -1;
        } else {
            rewindDirection = (nowX - oldXDir) < 0.0f ? -1 : 1;
        }
        oldXDir = nowX;
        rewind(time);
        views.reDraw();
    }

    private void hideControls() {
        // Runs once per seek: the first seeking move hides the controls and sets the shared flag.
        if (!PixRewindHelper.isSwipeRewindGoing) {
            mainFragment.getVodPlayerView().controls(false);
            PixRewindHelper.isSwipeRewindGoing = true;
        }
    }

    private int calculateDelta(float nowX) {
        // The cast applies to the dp difference before the multiply, so 19.7 dp becomes 19 and
        // then 1900 ms.
        return (int) (initialX - nowX) * rewindInterval;
    }

    public boolean actionUp(boolean forcePlay, MotionEvent event) {
        // Arrows are hidden on each call when the views exist, even if no seek ran.
        if (views != null && views.leftArrow != null && views.rightArrow != null) {
            views.leftArrow.setVisibility(View.INVISIBLE);
            views.rightArrow.setVisibility(View.INVISIBLE);
        }

        // While the pix strip is being scrolled, a lift above the pix layout's top (entry 1 of
        // Util.getExactLocation) closes it, and any lift here is consumed without seeking.
        if (PixRewindHelper.isPicsRewindGoing && picsRewind != null) {
            float picsY = event.getY();
            final View pixLayout = mainFragment.getMainView().findViewById(R.id.pixLayout);
            if (picsY < Util.getExactLocation(pixLayout)[1]) {
                picsRewind.hide();
                isPicsTouch = false;
            }
            return true;
        }

        // No seek ran, so the gesture counts as a tap: controls stay hidden while the strip is
        // visible and toggle otherwise.
        if (!PixRewindHelper.isSwipeRewindGoing && mainFragment != null) {
            if (PixRewindHelper.isPicsRewindGoing){
                return true;
            }
            if (picsRewind != null && picsRewind.isVisible()) {
                mainFragment.getVodPlayerView().controls(false);
            } else {
                mainFragment.getVodPlayerView().showHideControls();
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

        // Stops the fast timer and the arrow timer and resets the ids, so the next seek's tasks
        // start at id 1 against imageId 0; unfinished downloads are cancelled and their streams
        // closed.
        fastRewind = false;
        if(rewindhandler != null){
            rewindhandler.removeCallbacks(rewindRunnable);
        }
        taskCounter = 0;
        imageId = 0;
        taskHandler.removeCallbacks(taskRunnable);
        for (PixSwipeRewindAsyncTask task : tasks) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
                task.closeInputStream();
            }
        }
        tasks.clear();

        views.timeView.setVisibility(View.GONE);
        // With forcePlay, cleanup runs but no tune happens and isSwipeRewindGoing stays set.
        if (forcePlay){
            return true;
        }
        // The seek target is clamped to 0..duration before tuning, and only then does the seek
        // end.
        rewindTime = Math.max(rewindTime, 0);
        rewindTime = Math.min(rewindTime, mainFragment.player.getDuration());
        mainFragment.tuneToTime((int) rewindTime);
        PixRewindHelper.isSwipeRewindGoing = false;
        return true;
    }

    private void fastRewind(float nowX, float range, int direction, View buttonView) {
        fastRewind = true;
        if(rewindhandler == null){
            return;
        }
        // Speed grows with the square of the distance past the range edge. At 33.4 dp past
        // leftRange, (int)33.4 / 2 gives 16, so fastDelta is 300 + 256 = 556 ms per tick.
        int fastRewindDelta = (int) (range - nowX) / 2;
        rewindRunnable.fastDelta = direction * (300 + fastRewindDelta * fastRewindDelta);
        // delta holds the drag offset at this move, and each tick applies it to the shifted
        // initialTime.
        rewindRunnable.delta = calculateDelta(nowX);
        // Each move updates the step sizes, but a tick is posted only when none is pending, since
        // posted runnables are queued with what 0.
        if (rewindhandler.hasMessages(0)) return;
        rewindhandler.postDelayed(rewindRunnable, rewindInterval);
        // The arrow ends up invisible here; it is made visible only long enough to clear its
        // animation.
        if (buttonView.getVisibility() == View.INVISIBLE) {
            buttonView.setVisibility(View.VISIBLE);
            buttonView.clearAnimation();
            buttonView.setVisibility(View.INVISIBLE);
        }
    }

    public float getDisplayHeight() {
        return displayHeight;
    }

    public Views getViews() {
        return views;
    }


    private void rewind(long time) {

        // One frame per whole second: for 125400 ms, lastTime becomes 125 and the URL ends in
        // /pix/125.webp, while 125900 ms is then skipped.
        if (lastTime == time / 1000L) {
            return;
        }
        lastTime = time / 1000L;
        rewindTime = time;
        // The frame URL is the pix base, the quality id, "/pix/", the whole seconds and the
        // webpNormal suffix.
        StringBuilder url = new StringBuilder(AppConfig.getVodPixUrl()).append(mainFragment.getVodContentQuality().getId());
        url.append("/pix/").append(TimeUnit.MILLISECONDS.toSeconds(time)).append(webpNormal);
        // The label is h : m : s, built from entries 0, 1 and 5 of Time.getTime, each passed
        // through Util.format02StrBuilder.
        final int[] timeArr = Time.getTime(time);
        final StringBuilder h = Util.format02StrBuilder(timeArr[0]);
        final StringBuilder m = Util.format02StrBuilder(timeArr[1]);
        final StringBuilder s = Util.format02StrBuilder(timeArr[5]);
        final StringBuilder timeText = new StringBuilder(h);
        timeText.append(twoPoint);
        timeText.append(m);
        timeText.append(twoPoint);
        timeText.append(s);
        views.setTime(timeText.toString());
        // Each task gets the next id and joins the queue tail before it runs; if the executor
        // refuses it, it is taken back off the tail.
        taskCounter++;
        PixSwipeRewindAsyncTask asyncTask = new PixSwipeRewindAsyncTask(taskCounter, time, this, tasks);
        tasks.addLast(asyncTask);
        try {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url.toString());
        } catch (Exception e){
            tasks.pollLast();
        }
    }

    public void setAndShowImage(Bitmap bitmap) {
        // Called by the task whose result is newest; it does nothing when the constructor left
        // views null.
        if (views == null || views.imageView == null){
            return;
        }
        views.imageView.setImageBitmap(bitmap);
        views.imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the four overlay views and draws the time label and arrows from the outer class's
     * state.
     */
    public class Views {
        private TextView timeView;
        private View leftArrow;
        private View rightArrow;
        private ImageView imageView;

        public ImageView getImageView() {
            return imageView;
        }

        /**
         * The arrow follows rewindDirection, and a negative value shows the left arrow. Each call
         * pushes TaskRunnable back by taskInt, so it fires only after 500 ms without a new frame
         * time.
         */
        private void setTime(String time) {
            PixSwipeRewind.this.views.timeView.setText(time);
            PixSwipeRewind.this.isLive = false;
            if (rewindDirection < 0) {
                PixSwipeRewind.this.views.leftArrow.setVisibility(View.VISIBLE);
                PixSwipeRewind.this.views.rightArrow.setVisibility(View.INVISIBLE);
            } else {
                PixSwipeRewind.this.views.rightArrow.setVisibility(View.VISIBLE);
                PixSwipeRewind.this.views.leftArrow.setVisibility(View.INVISIBLE);
            }

            taskHandler.removeCallbacks(taskRunnable);
            taskHandler.postDelayed(taskRunnable, taskInt);
        }

        /**
         * Clamps rewindTime to 0..duration and shows it without fetching a frame; it is used when
         * the target lies outside the video.
         */
        private void setLive() {
            rewindTime = Math.max(rewindTime, 0);
            rewindTime = Math.min(rewindTime, mainFragment.player.getDuration());
            int[] timeArr = Time.getTime(rewindTime);

            Util.log("setLive => " + rewindTime + " | " + mainFragment.player.getDuration());

            final StringBuilder h = Util.format02StrBuilder(timeArr[0]);
            final StringBuilder m = Util.format02StrBuilder(timeArr[1]);
            final StringBuilder s = Util.format02StrBuilder(timeArr[5]);
            final StringBuilder timeText = new StringBuilder(h);
            timeText.append(twoPoint);
            timeText.append(m);
            timeText.append(twoPoint);
            timeText.append(s);
            PixSwipeRewind.this.views.timeView.setText(timeText.toString());
            isLive = true;
        }

        private void reDraw() {
            // actionUp hides the label, and the next drawn time shows it again.
            if (timeView.getVisibility() == View.GONE) {
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fast seek timer: fastDelta and delta come from the last fastRewind call, and each run shifts
     * initialTime by fastDelta before working out the time.
     */
    class RewindRunnable implements Runnable {
        private int fastDelta;
        private int delta;

        @Override
        public void run() {
            // With changeDir off, initialTime 60000, fastDelta 556 and delta -1000, the first tick
            // gives an initialTime of 59444 and a time of 60444.
            initialTime -= fastDelta;
            final long time;
            if (PixRewindHelper.changeDir) {
                time = initialTime + delta;
            } else {
                time = initialTime - delta;
            }

            final boolean isPastEnd = time >= mainFragment.player.getDuration();
            final boolean isBeforeStart = time <= 0;
            final boolean outside = isPastEnd || isBeforeStart;
            // When out of range, a rewindDirection of 1 undoes this tick's step and keeps the timer
            // running. Any other direction stops the timer.
            if (outside) {
                boolean post = true;
                if (rewindDirection == 1){
                    initialTime += fastDelta;
                } else {
                    post = false;
                }
                rewindTime = time;
                views.setLive();
                views.reDraw();
                if (post) {
                    rewindhandler.postDelayed(this, rewindInterval);
                }
                return;
            }

            // In range, the frame for the new time is fetched, and the timer repeats every
            // rewindInterval ms until a move back into the middle or actionUp removes it.
            rewind(time);
            views.reDraw();
            rewindhandler.postDelayed(this, rewindInterval);
        }
    }

    /**
     * Runs taskInt ms after the last shown time: it hides the arrows and cancels every queued
     * download except the newest, which sits at the tail.
     */
    class TaskRunnable implements Runnable {
        @Override
        public void run() {
            views.leftArrow.setVisibility(View.INVISIBLE);
            views.rightArrow.setVisibility(View.INVISIBLE);

            while (tasks.size() - 1 > 0) { // one excluded
                tasks.pollFirst().cancel(true);
            }
        }
    }
}
