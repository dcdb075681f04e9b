package com.priletra.android.client.lib;

/**
 * Base of the native library facades. The native side reports to the facade in use, the IPTV one
 * if it exists, otherwise the OTT one.
 */
abstract class PriletraLib {
    CallBack callBack;

    PriletraLib(CallBack callBack) throws NullPointerException {
        setCallBack(callBack);
    }

    void setCallBack(CallBack callBack) throws NullPointerException {
        if (callBack == null) throw new NullPointerException("CallBack should not be null");
        this.callBack = callBack;
    }

    static void log(String message) {
        PriletraLib priletraLib = current();
        if (priletraLib != null) priletraLib.callBack.log(message);
    }

    static void handleCallBack(int reason, String lastTime, String nearestIndexTimes) {
        PriletraLib priletraLib = current();
        if (priletraLib != null) priletraLib.callBack.libCallback(reason, lastTime, nearestIndexTimes);
    }

    private static PriletraLib current() {
        PriletraLib priletraLib = PriletraIptv.getInstance();
        return priletraLib != null ? priletraLib : PriletraOtt.getInstance();
    }
}
