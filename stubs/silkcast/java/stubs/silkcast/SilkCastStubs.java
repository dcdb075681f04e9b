// Static entry to the SilkCast stand-ins (server-api.md I1): the proxy (SilkCastProxyStub, standing in
// for AppConfig.getSilkCastProxyUrl()) and TVs (TvStub, standing in for TVs with the companion app),
// for tests and as a start command: java stubs.silkcast.SilkCastStubs [TOKEN[:reject] ...]
package stubs.silkcast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Start/stop of the proxy on 127.0.0.1:${stubs.wsport:-8090} and TVs connected to it; every wait is bounded. */
public final class SilkCastStubs {
    /** Upper bound of every wait of the stand-ins. */
    public static final long TIMEOUT_MS = 5000;
    private static SilkCastProxyStub proxy;
    private static final List<TvStub> tvs = new ArrayList<>();

    private SilkCastStubs() { }

    public static int port() {
        return Integer.getInteger("stubs.wsport", 8090);
    }

    /** ws://127.0.0.1:port/ as the backend stand-in's config gives it. */
    public static String proxyUrl() {
        return "ws://127.0.0.1:" + port() + "/";
    }

    /** Starts the proxy (no-op when it runs); throws if it does not listen within TIMEOUT_MS. */
    public static synchronized void startProxy() {
        if (proxy != null) return;
        SilkCastProxyStub p = new SilkCastProxyStub(port());
        try {
            if (!p.startAndWait(TIMEOUT_MS)) throw new IllegalStateException("SilkCast proxy stand-in did not start on " + proxyUrl());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        proxy = p;
    }

    /** Closes every TV created here and stops the proxy (all pairings are forgotten). */
    public static synchronized void stopProxy() {
        try {
            if (proxy != null) proxy.stop((int) TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        proxy = null;
        for (TvStub tv : tvs) tv.close();
        tvs.clear();
    }

    /** A TV showing this token, connected and registered; it accepts pairings, or rejects them if accept is false. */
    public static synchronized TvStub createTv(String token, boolean accept) {
        TvStub tv = new TvStub(URI.create(proxyUrl()), token, accept);
        try {
            if (!tv.connectAndRegister(TIMEOUT_MS)) throw new IllegalStateException("TV stand-in could not register at " + proxyUrl());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        tvs.add(tv);
        return tv;
    }

    public static void main(String[] args) {
        startProxy();
        System.out.println("SilkCast proxy stand-in at " + proxyUrl());
        for (String a : args) {
            String[] t = a.split(":");
            TvStub tv = createTv(t[0], t.length < 2 || !"reject".equals(t[1]));
            System.out.println("TV " + tv.model + " (" + tv.uuid + ") token " + tv.token);
        }
    }
}
