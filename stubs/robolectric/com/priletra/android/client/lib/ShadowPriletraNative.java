// Stand-in for the native player engine libPriletraAndroidClientLib and the aQua server behind it (a
// Robolectric shadow of PriletraNative); details below.
package com.priletra.android.client.lib;

import com.priletra.android.tools.config.AppConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native OTT engine libPriletraAndroidClientLib, and for the aQua server it plays
 * from, neither of which can be had here. Install with
 * {@code @Config(shadows = ShadowPriletraNative.class)}.
 *
 * It skips loading the library, keeps the servers and ports it is given and, on a tune, plays the
 * stream without pictures or sound (it hands out no PES packets): IsPlaying, a 1280x720 video size
 * and the visible time follow the tune, pause, play, trick-play speeds and idle. The engine counts
 * unix seconds; the server clock is the wall clock plus AppConfig.getTimeShiftMS(), and a live tune
 * stays on it. Like the engine, it reports through PriletraNative.libCallback from its own thread:
 * QAPID_CONNECT_FAILED when tuned with no server or ports, QAPID_LASTGOPPLAYED (live reached) when
 * a time-shifted playback catches up with the server clock, after which it stops as told.
 * Every other native entry point answers 0, false or null.
 * Test hooks: tunedStream(), tunedAqua(), tunedTime() tell the last tune; report(reason) makes
 * the aQua server report a failure (NORECORDING, TIMEOUT, NODATA) for it; noPictureYet(true) keeps
 * the visible time at 0, as before a tune's first picture, until noPictureYet(false).
 */
@Implements(PriletraNative.class)
public class ShadowPriletraNative {
    public static final int NORECORDING = PriletraNative.QAPID_NORECORDING;
    public static final int TIMEOUT = PriletraNative.QAPID_TIMEOUT;
    public static final int NODATA = PriletraNative.QAPID_NODATA;
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private static final long CHECK_MS = 100;

    private static final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ShadowPriletraNative");
        thread.setDaemon(true);
        return thread;
    });

    private static final List<String> servers = new ArrayList<>();
    private static int portBase;
    private static int portCount;
    private static boolean started;
    private static int channel;
    /** Engine seconds of the last tune, 0 for live. */
    private static long tuneTime;
    /** Counts tunes, so that a report about an earlier one changes nothing. */
    private static int tunes;
    private static boolean playing;
    private static boolean paused;
    private static boolean live;
    /** Engine seconds per real second: 1 playing, 0 paused, the speed in trick play. */
    private static double rate;
    /** Position in engine seconds at anchorMs. */
    private static double position;
    private static long anchorMs;
    private static ScheduledFuture<?> liveCheck;
    private static volatile boolean noPicture;

    @Resetter
    public static synchronized void reset() {
        servers.clear();
        portCount = 0;
        started = false;
        noPicture = false;
        idle();
    }

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static synchronized void StartPriletraOTT() {
        started = true;
    }

    @Implementation
    protected static synchronized void StopPriletraOTT() {
        started = false;
        idle();
    }

    @Implementation
    protected static synchronized boolean PriletraOTTInitialized() {
        return started;
    }

    @Implementation
    protected static synchronized void OptionsClearServers() {
        servers.clear();
    }

    @Implementation
    protected static synchronized void OptionsAddServer(String address) {
        servers.add(address);
    }

    @Implementation
    protected static synchronized void OptionsSetPorts(int lowP, int highP) {
        portBase = lowP;
        portCount = highP - lowP + 1;
    }

    /**
     * a_Time 0 is live, otherwise engine seconds.
     */
    @Implementation
    protected static synchronized void TuneToChannel(int c_ID, long a_Time, String share, int MEC) {
        idle();
        tunes++;
        channel = c_ID;
        tuneTime = a_Time;
        if (!started || servers.isEmpty() || portCount <= 0) {
            engine.execute(() -> report(PriletraNative.QAPID_CONNECT_FAILED, c_ID, a_Time));
            return;
        }
        playing = true;
        live = a_Time == 0;
        move(live ? serverNow() : a_Time, 1);
    }

    @Implementation
    protected static synchronized boolean IsPlaying() {
        return playing && !paused;
    }

    @Implementation
    protected static synchronized boolean IsPlaybackPaused() {
        return playing && paused;
    }

    @Implementation
    protected static synchronized void SwitchToPause() {
        if (!playing) return;
        live = false;
        paused = true;
        move(now(), 0);
    }

    @Implementation
    protected static synchronized void SwitchToPlay() {
        if (!playing) return;
        paused = false;
        move(now(), 1);
    }

    @Implementation
    protected static synchronized void SwitchToFFX(long speed) {
        if (!playing) return;
        live = false;
        paused = false;
        move(now(), speed);
    }

    @Implementation
    protected static synchronized void SwitchToFBX(long times) {
        if (!playing) return;
        live = false;
        paused = false;
        move(now(), -times);
    }

    @Implementation
    protected static synchronized void SwitchToIdle() {
        idle();
    }

    @Implementation
    protected static synchronized long GetVisibleTime() {
        return playing && !noPicture ? (long) now() : 0;
    }

    @Implementation
    protected static synchronized int GetVideoWidth() {
        return playing ? WIDTH : 0;
    }

    @Implementation
    protected static synchronized int GetVideoHeight() {
        return playing ? HEIGHT : 0;
    }

    @Implementation
    protected static synchronized float GetVideoAspectRatio() {
        return playing ? (float) WIDTH / HEIGHT : 0;
    }

    /** Stream id of the last tune. */
    public static synchronized int tunedStream() {
        return channel;
    }

    /** The aQua of the last tune, "ip:portBase:portCount". */
    public static synchronized String tunedAqua() {
        return (servers.isEmpty() ? null : servers.get(0)) + ":" + portBase + ":" + portCount;
    }

    /** Engine seconds the last tune asked for, 0 for live. */
    public static synchronized long tunedTime() {
        return tuneTime;
    }

    /** While none, the engine has no picture of the tune yet, so its visible time is 0. */
    public static void noPictureYet(boolean none) {
        noPicture = none;
    }

    /** The aQua server reports reason (NORECORDING, TIMEOUT, NODATA) for the current tune, from the engine's thread. */
    public static void report(int reason) {
        int c;
        synchronized (ShadowPriletraNative.class) {
            c = channel;
        }
        engine.execute(() -> report(reason, c, (long) serverNow()));
    }

    private static double serverNow() {
        return (System.currentTimeMillis() + AppConfig.getTimeShiftMS()) / 1000.0;
    }

    private static double now() {
        if (live) return serverNow();
        return position + rate * (System.currentTimeMillis() - anchorMs) / 1000.0;
    }

    /**
     * Plays on from position at rate; a time-shifted playback at normal speed or faster is watched
     * until it reaches the server clock.
     */
    private static void move(double from, double newRate) {
        position = from;
        rate = newRate;
        anchorMs = System.currentTimeMillis();
        if (liveCheck != null) liveCheck.cancel(false);
        liveCheck = null;
        if (!live && rate >= 1) {
            liveCheck = engine.scheduleWithFixedDelay(ShadowPriletraNative::checkLive, 0, CHECK_MS, TimeUnit.MILLISECONDS);
        }
    }

    private static void checkLive() {
        int c;
        int tune;
        long lastTime;
        synchronized (ShadowPriletraNative.class) {
            if (!playing || live || rate < 1 || now() < serverNow()) return;
            liveCheck.cancel(false);
            liveCheck = null;
            c = channel;
            tune = tunes;
            lastTime = (long) now();
        }
        if (report(PriletraNative.QAPID_LASTGOPPLAYED, c, lastTime) == PriletraNative.QAUD_STOP) {
            synchronized (ShadowPriletraNative.class) {
                if (tunes == tune) idle();
            }
        }
    }

    private static int report(int reason, int c, long lastTime) {
        return PriletraNative.libCallback(reason, c, 1, 0, String.valueOf(lastTime), "N/A", "N/A", "N/A", "N/A",
                reason == PriletraNative.QAPID_LASTGOPPLAYED ? "LIVE" : "N/A", true);
    }

    private static void idle() {
        playing = false;
        paused = false;
        live = false;
        rate = 0;
        if (liveCheck != null) liveCheck.cancel(false);
        liveCheck = null;
    }
}
