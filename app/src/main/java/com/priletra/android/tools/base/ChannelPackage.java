package com.priletra.android.tools.base;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Paid-package state of a channel, built from the channel's packetingSettings.
 * <ul>
 * <li>PLAY_DURATION (play time-out) &gt; 0: a limited preview of that many seconds;
 * 0 (also when absent): the channel cannot be played at all; &lt; 0: no limit.</li>
 * <li>PREVIEW (icon type) other than 0: the channel shows the lock icon (and gets no pix).</li>
 * <li>MESSAGE: id of the upsell text (middleware get-message), whose type chooses the action
 * offered: {@link #ACTION_AUTHORISATION}, {@link #ACTION_PURCHASE} or {@link #ACTION_PAY}.</li>
 * </ul>
 * The preview time used is kept on the package while the app runs, so leaving and re-tuning the
 * channel does not give a new preview. The timer calls back on the main thread.
 */
public class ChannelPackage {

    public interface Callback {
        void packageMessageLoaded(boolean showImmediately);

        /**
         * The preview time has run out while the timer was running.
         */
        void previewFinished();
    }

    /** Message type: the user must log in. */
    public static final int ACTION_AUTHORISATION = 1;
    /** Message type: the user must buy the package. */
    public static final int ACTION_PURCHASE = 2;
    /** Message type: the user must pay. */
    public static final int ACTION_PAY = 3;

    private int messageId;
    private int playTimeOut;
    private int iconType;
    private int actionType;
    private String messageGEO;
    private String messageENG;

    /** Preview time used by timers that have stopped, in ms. */
    private long playedMs;
    /** Uptime at which the running timer started, or -1 when no timer runs. */
    private long timerStart = -1;
    private Callback callback;
    private Handler handler;
    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            Callback cb = callback;
            playedMs = playTimeOutMs();
            timerStart = -1;
            callback = null;
            if (cb != null) {
                cb.previewFinished();
            }
        }
    };

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    /**
     * @param playTimeOut preview length in seconds (PLAY_DURATION)
     */
    public void setPlayTimeOut(int playTimeOut) {
        this.playTimeOut = playTimeOut;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setMessageGEO(String messageGEO) {
        this.messageGEO = messageGEO;
    }

    public void setMessageENG(String messageENG) {
        this.messageENG = messageENG;
    }

    public boolean isMessageLoaded() {
        return messageGEO != null && messageENG != null;
    }

    /**
     * The upsell text in the app language: Georgian for "ge", English otherwise.
     */
    public String getMessage(String langCode) {
        return "ge".equals(langCode) ? messageGEO : messageENG;
    }

    /**
     * The channel cannot be played at all (no preview time).
     */
    public boolean cantPlay() {
        return playTimeOut == 0;
    }

    /**
     * The channel plays only for a preview of limited length.
     */
    public boolean isLimited() {
        return playTimeOut > 0;
    }

    /**
     * The preview time is used up.
     */
    public boolean isTimeOut() {
        return isLimited() && playedMs() >= playTimeOutMs();
    }

    public boolean hasPreviewIcon() {
        return iconType != 0;
    }

    public boolean authorisationNeeded() {
        return actionType == ACTION_AUTHORISATION;
    }

    public boolean isForPurchase() {
        return actionType == ACTION_PURCHASE;
    }

    public boolean needsPay() {
        return actionType == ACTION_PAY;
    }

    /**
     * Starts counting preview time; once the time left has passed, callback.previewFinished() is
     * called on the main thread. A running timer is stopped first. Does nothing for a package
     * without a limited preview.
     */
    public void startTimer(Callback callback) {
        stopTimer();
        if (!isLimited()) {
            return;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        this.callback = callback;
        timerStart = SystemClock.uptimeMillis();
        handler.postDelayed(timeOut, Math.max(0, playTimeOutMs() - playedMs));
    }

    /**
     * Stops the timer, keeping the preview time used so far.
     */
    public void stopTimer() {
        if (timerStart >= 0) {
            playedMs = playedMs();
            timerStart = -1;
        }
        if (handler != null) {
            handler.removeCallbacks(timeOut);
        }
        callback = null;
    }

    private long playedMs() {
        return timerStart < 0 ? playedMs : playedMs + SystemClock.uptimeMillis() - timerStart;
    }

    private long playTimeOutMs() {
        return playTimeOut * 1000L;
    }
}
