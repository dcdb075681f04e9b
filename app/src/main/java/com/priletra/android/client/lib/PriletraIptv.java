package com.priletra.android.client.lib;

/**
 * IPTV facade over PriletraNative. This app plays over OTT only and never creates it, so
 * getInstance stays null.
 */
class PriletraIptv extends PriletraLib {
    private static PriletraIptv priletraIptv;

    private PriletraIptv(CallBack callBack) throws NullPointerException {
        super(callBack);
    }

    static PriletraIptv getInstance() {
        return priletraIptv;
    }
}
