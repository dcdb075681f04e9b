package com.priletra.android.tools;

/**
 * State of the live player: live edge, normal (time-shift) play, pause, trick play, waiting for
 * data, stopped. The statistics code of each state is kept by the app (Statistic).
 */
public enum PlayMode {
    LIVE, NORMAL, PAUSE, FORWARD, BACKWARD, WAITING, STOP
}
