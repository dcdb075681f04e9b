package com.priletra.android.client.lib;

/**
 * Listener of a PriletraLib: receives what the native library reports.
 */
interface CallBack {

    /**
     * The native library or one of its entry points is missing.
     */
    void unsatisfiedLinkError(UnsatisfiedLinkError e);

    /**
     * A playback event with a PriletraNative.QAPID_* reason, the last played time and the nearest
     * time that can be continued from, as the native side gives them.
     */
    void libCallback(int reason, String lastTime, String nearestIndexTimes);

    /**
     * A log line of the native library.
     */
    void log(String message);
}
