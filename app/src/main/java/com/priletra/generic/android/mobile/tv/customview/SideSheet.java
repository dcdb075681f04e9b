/*
 * Slides a fixed-width side panel horizontally by animating its RelativeLayout left margin between
 * three precomputed pixel positions: fully open, partially open, and closed at the right screen
 * edge. In landscape, while the panel is not fully open, touch drags move it, and the last drag
 * direction seen on release decides whether it snaps open or closed. Closing also slides a visible
 * EPG layout right along with the panel and then hides it. The constructor runs setup, so the
 * position targets exist before any query; clear drops all view references, which the running
 * animator callbacks check for.
 */
package com.priletra.generic.android.mobile.tv.customview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.priletra.android.tools.Util;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;

public class SideSheet implements View.OnTouchListener {

    public static final double PARTIALLY_OPEN = 0.2;
    /**
     * Panel width in dp, converted to pixels in setup.
     */
    private static final int WIDTH = 320;

    private TVFragment tvFragment;
    private Activity activity;
    private View sideSheet;
    private View epgLayout;

    /**
     * Left-margin targets in pixels; the is* queries compare the current margin against them with
     * exact equality or ordering.
     */
    private int open, close, openPartial;
    /**
     * Gap between the finger's raw x and the panel margin at ACTION_DOWN, so a drag moves the
     * panel by the finger's displacement instead of jumping its edge to the finger.
     */
    private int xDelta;
    private int xOld;
    /**
     * -1 after a leftward move, 1 after a rightward or unchanged one, 0 after reset; xOld of -1
     * marks that no sample has been taken since reset.
     */
    private int direction;

    public SideSheet(TVFragment tvFragment, Activity activity, View sideSheet, View epgLayout) {
        this.tvFragment = tvFragment;
        this.activity = activity;
        this.sideSheet = sideSheet;
        this.epgLayout = epgLayout;
        setup();
    }

    /**
     * Example: a 1920 px wide display where dpToPixel gives 640 px gives open = 1280, openPartial
     * = 1920 - 384 = 1536 and close = 1920, so a closed panel starts at the right edge.
     */
    private void setup() {
        Point point = Util.getDisplayPoint(activity);
        long width = (long) Util.dpToPixel(activity, (float) WIDTH);
        RelativeLayout.LayoutParams rlpSideSheet = (RelativeLayout.LayoutParams) sideSheet.getLayoutParams();
        rlpSideSheet.width = (int) width;
        open = (int) (point.x - width);
        Util.log("open: " + open);
        openPartial = (int) (point.x - (point.x * PARTIALLY_OPEN));
        Util.log("openPartial: " + openPartial);
        Util.log("X: " + point.x);
        close = point.x;
    }

    private void reset() {
        direction = 0;
        xOld = -1;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The event is not consumed in portrait or when fully open, so no drag happens.
        if (Util.isPortraitMode(activity))
            return false;
        else if (isOpen())
            return false;

        final int x = (int) event.getRawX();
        RelativeLayout.LayoutParams rlpSideSheet = (RelativeLayout.LayoutParams) sideSheet.getLayoutParams();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                xDelta = x - rlpSideSheet.leftMargin;
                break;
            case MotionEvent.ACTION_UP:
                // A zero direction (no move since reset) leaves the panel where it was dragged.
                if (direction < 0)
                    open();
                else if (direction > 0)
                    close();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                detectDirection(x);
                int newX = x - xDelta;
                // Moves at or left of the open position are ignored, so a drag cannot pull the
                // panel past fully open; the negative right and bottom margins let it extend past
                // the parent's edges.
                if (newX > open) {
                    rlpSideSheet.leftMargin = newX;
                    rlpSideSheet.rightMargin = -250;
                    rlpSideSheet.bottomMargin = -250;
                    sideSheet.setLayoutParams(rlpSideSheet);
                }
                break;
        }
        return true;
    }

    private void detectDirection(int x) {
        // The first sample after reset only records the position.
        if (xOld == -1)
            xOld = x;
        else {
            // Equal x counts as rightward, so a still finger on release closes the panel.
            if (x < xOld)
                direction = -1;
            else
                direction = 1;
            xOld = x;
        }
    }

    public boolean isOpenPartially() {
        RelativeLayout.LayoutParams rlpSideSheet = (RelativeLayout.LayoutParams) sideSheet.getLayoutParams();
        return openPartial == rlpSideSheet.leftMargin;
    }

    public boolean isOpen() {
        RelativeLayout.LayoutParams rlpSideSheet = (RelativeLayout.LayoutParams) sideSheet.getLayoutParams();
        return rlpSideSheet.leftMargin == open;
    }

    /**
     * True for any margin right of the partial position, closed included.
     */
    public boolean isOpening() {
        RelativeLayout.LayoutParams rlpSideSheet = (RelativeLayout.LayoutParams) sideSheet.getLayoutParams();
        return rlpSideSheet.leftMargin > openPartial;
    }

    public boolean isClosed() {
        RelativeLayout.LayoutParams rlpSideSheet = (RelativeLayout.LayoutParams) sideSheet.getLayoutParams();
        return close == rlpSideSheet.leftMargin;
    }

    public void openPartially() {
        // Does nothing while the rewind view is showing.
        if (this.tvFragment != null && this.tvFragment.getPicsRewind() != null && this.tvFragment.getPicsRewind().isVisible()) {
            return;
        }

        RelativeLayout.LayoutParams rlpSideSheet = (RelativeLayout.LayoutParams) sideSheet.getLayoutParams();
        Util.log("openPartially => " + rlpSideSheet.leftMargin + " , " + openPartial);
        animate(rlpSideSheet.leftMargin, openPartial);
        // Reset right after starting the animation so the next drag detects its direction from
        // scratch.
        reset();
    }


    public void open() {
        RelativeLayout.LayoutParams rlpSideSheet = (RelativeLayout.LayoutParams) sideSheet.getLayoutParams();
        animate(rlpSideSheet.leftMargin, open);
        reset();
    }

    public void close() {
        // Closing does nothing in portrait.
        if (Util.isPortraitMode(activity)) {
            return;
        }

        RelativeLayout.LayoutParams rlpSideSheet = (RelativeLayout.LayoutParams) sideSheet.getLayoutParams();
        Util.log("close => " + rlpSideSheet.leftMargin + " , " + close);
        animate(rlpSideSheet.leftMargin, close);

        if (epgLayout.getVisibility() == View.VISIBLE) {
            final RelativeLayout.LayoutParams rlpEpg = (RelativeLayout.LayoutParams) epgLayout.getLayoutParams();

            // The EPG slides only when it sits at or right of the open position, using the same
            // start value and 200 ms duration as the panel so both move together.
            if (rlpEpg.leftMargin >= open) {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(rlpSideSheet.leftMargin, close);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // clear() may null epgLayout while the animation is still running.
                        if (epgLayout != null) {
                            rlpEpg.leftMargin = (Integer) animation.getAnimatedValue();
                            epgLayout.requestLayout();
                        }
                    }
                });

                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (epgLayout != null) {
                            epgLayout.setVisibility(View.GONE);
                            // Once hidden, the EPG margin is parked at the open position for its
                            // next showing.
                            rlpEpg.leftMargin = open;
                            epgLayout.requestLayout();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                valueAnimator.setDuration(200);
                valueAnimator.start();
            }
        }

        reset();
    }

    public void show() {
        Util.show(sideSheet);
    }

    public void hide() {
        Util.hide(sideSheet);
    }

    public void invisible() {
        Util.invisible(sideSheet);
    }

    /**
     * Each call starts its own animator and does not cancel an earlier one, so calls in quick
     * succession animate the margin concurrently.
     */
    private void animate(int start, int end) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // clear() may null sideSheet while the animation is still running.
                if (sideSheet != null) {
                    RelativeLayout.LayoutParams rlpSideSheet = (RelativeLayout.LayoutParams) sideSheet.getLayoutParams();
                    rlpSideSheet.leftMargin = (Integer) animation.getAnimatedValue();
                    sideSheet.requestLayout();
                }
            }
        });
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }

    /**
     * Clear objects
     */
    public void clear() {
        // After this, public methods that read sideSheet or activity dereference null; only the
        // animator callbacks check for it.
        this.activity = null;
        this.tvFragment = null;

        if (this.sideSheet != null) {
            this.sideSheet.setOnTouchListener(null);
        }

        this.sideSheet = null;
        this.epgLayout = null;
    }
}
