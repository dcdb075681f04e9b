package com.priletra.android.client.lib;

/**
 * Helpers of the client library. The native library counts time in unix seconds; the app's player
 * time is in milliseconds.
 */
class Helper {

    static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static long convertOriginalToPriletra(long timeMs) {
        return timeMs / 1000;
    }

    static long convertPriletraToOriginal(long time) {
        return time * 1000;
    }
}
