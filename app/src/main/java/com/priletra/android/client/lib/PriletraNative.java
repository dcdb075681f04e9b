/*
 * Binds the Java side to the native library PriletraAndroidClientLib. The class initializer loads
 * the library, and a load failure goes to the callback of whichever library instance exists. Most
 * members are native entry points for playback control, stream data, audio tracks, bitrate and FCC
 * settings. libCallback turns an engine reason code into a QAUD_ result, logs the parameters and
 * forwards most reasons to PriletraLib.handleCallBack. logCallback copies log text to Logcat and
 * to PriletraLib.log, and PriletraOtt wraps many of the native calls.
 */
package com.priletra.android.client.lib;

import android.util.Log;

class PriletraNative {

    static {
        // Loading runs once, when the class is first initialized. Without the catch, the error
        // would leave the class failed to initialize and later uses would throw, so the failure is
        // passed to a callback instead.
        try {
            System.loadLibrary("PriletraAndroidClientLib");
        } catch (UnsatisfiedLinkError e) {
            // PriletraIptv.getInstance() may give null; handleError then falls back to the OTT
            // instance.
            handleError(e, PriletraIptv.getInstance());
        }
    }

    public static final int QAUDIO_MP3 = 1;

    public static final int QAUDIO_AAC = 2;

    /**
     * Reason codes that arrive as the first argument of libCallback; each has its own case there.
     */
    public static final int QAPID_LIVEREACHED = 1;

    public static final int QAPID_NORECORDING = 2;

    public static final int QAPID_TIMEOUT = 3;

    public static final int QAPID_NODATA = 4;

    public static final int QAPID_LASTGOPPLAYED = 5;

    public static final int QAPID_CONNECT_FAILED = 6;

    public static final int QAPID_CONNECT_TIMEOUT = 7;

    /**
     * Reports the error through the given library's callback. With null, it retries once with the
     * PriletraOtt instance, and if that is also null the error is dropped without a report. The
     * recursion is at most one level deep because the second call always gets a non-null argument.
     */
    static void handleError(UnsatisfiedLinkError e, PriletraLib priletraLib) {
        if (priletraLib != null) {
            priletraLib.callBack.unsatisfiedLinkError(e);
        } else if (PriletraOtt.getInstance() != null) {
            handleError(e, PriletraOtt.getInstance());
        }
    }

    public static boolean IsLogCallbackEnabled() {
        return true;
    }

    /**
     * Writes every message both to Logcat under the [LIBCB] tag and to PriletraLib.log.
     */
    public static void logCallback(final String logMessage) {
        Log.i("[LIBCB]", logMessage);
        PriletraLib.log(logMessage);
    }

    public static boolean IsLibCallbackEnabled() {
        return true;
    }

    /**
     * Result codes that libCallback returns to its caller; QAUD_USENEXT is the default.
     */
    public static final int QAUD_CONTINUE = 1;

    public static final int QAUD_STOP = 2;

    public static final int QAUD_USENEXT = 3;

    /**
     * Maps the engine's reason to the reason given to the listener (resultReason) and to the
     * returned result. handle decides whether PriletraLib.handleCallBack gets resultReason,
     * lasttime and nearestIndexTimes, and log decides whether the four parameter lines are
     * written. For example, reason 5 becomes resultReason 1 with QAUD_STOP and is forwarded, while
     * reason 1 itself returns QAUD_STOP without being forwarded.
     */
    public static int libCallback(final int reason, final long id, final int direction, final int state,
                                  final String lasttime, final String currentIds, final String currentHues,
                                  final String nearestIndexes, final String nearestIndexTimes,
                                  final String liveDifference, final boolean channelWasUp) {

        // Direction 0 shows as B and any other value as F; these letters are only used in the
        // detail log.
        String sdir = direction != 0 ? "F" : "B";
        String sUp = channelWasUp ? "Y" : "N";
        int resultReason = reason;
        // Defaults before the switch: a reason is forwarded unless its case clears handle.
        int result = QAUD_USENEXT;
        boolean handle = true;
        boolean log = false;

        switch (reason) {
            case QAPID_LIVEREACHED: {
                Log.i("[LIBCB]", "Live reached - Last time: " + lasttime);
                resultReason = QAPID_LIVEREACHED;
                result = QAUD_STOP;
                log = true;
                // Live reached is the only reason that is never forwarded to handleCallBack.
                handle = false;
                break;
            }
            case QAPID_NORECORDING: {
                Log.i("[LIBCB]", "No recording - Last time: " + lasttime + " / Nearest continue time: " + nearestIndexTimes + " / Live diff: " + liveDifference);
                resultReason = QAPID_NORECORDING;
                log = true;

                // Playback continues without forwarding only when nearestIndexes is N/A and
                // liveDifference is LIVE. For example, N/A with a liveDifference of 12 keeps
                // QAUD_USENEXT and still forwards reason 2.
                if ("N/A".equals(nearestIndexes)) {
                    if ("LIVE".equals(liveDifference)) {
                        result = QAUD_CONTINUE;
                        handle = false;
                    }
                    log = true;
                }

                break;
            }
            case QAPID_TIMEOUT: {
                Log.i("[LIBCB]", "Timeout or connection error, Last time: " + lasttime);
                // reported to the listener as a connection timeout
                resultReason = QAPID_CONNECT_TIMEOUT;
                // Unlike a direct connect timeout (reason 7), which returns QAUD_STOP, this case
                // returns QAUD_CONTINUE.
                result = QAUD_CONTINUE;
                log = true;
                break;
            }
            case QAPID_NODATA: {
                Log.i("[LIBCB]", "No data received from server");
                resultReason = QAPID_NODATA;
                result = QAUD_STOP;
                log = true;
                break;
            }
            case QAPID_LASTGOPPLAYED: {
                Log.i("[LIBCB]", "Last GOP played");
                // reported to the listener as live reached
                resultReason = QAPID_LIVEREACHED;
                result = QAUD_STOP;
                // log stays false here, so no parameter lines are written, but the reason is still
                // forwarded.
                break;
            }
            case QAPID_CONNECT_FAILED: {
                Log.i("[LIBCB]", "Server connection failed");
                resultReason = QAPID_CONNECT_FAILED;
                result = QAUD_STOP;
                log = true;
                break;
            }
            case QAPID_CONNECT_TIMEOUT: {
                Log.i("[LIBCB]", "Server connection timed out");
                resultReason = QAPID_CONNECT_TIMEOUT;
                result = QAUD_STOP;
                log = true;
                break;
            }
            // Unknown reasons are forwarded unchanged and return QAUD_USENEXT.
            default: {
                Log.i("[LIBCB]", "Unknown error point");
                result = QAUD_USENEXT;
                resultReason = reason;
                log = true;
            }
        }
        // The parameter lines use short labels: LT lasttime, LG currentIds, RG currentHues, LD
        // liveDifference, NT nearestIndexTimes, NG nearestIndexes.
        if (log) {
            Log.i("[LIBCB]", "OTT attention callback with reason (" + resultReason + "), ret(" + result + ")");
            Log.i("[LIBCB]", "Params #1 D(" + sdir + "), S(" + state + "), U(" + sUp + ")");
            Log.i("[LIBCB]", "Params #2 LT(" + lasttime + "), LG(" + currentIds + "), RG(" + currentHues + "), LD(" + liveDifference + ")");
            Log.i("[LIBCB]", "Params #3 NT(" + nearestIndexTimes + "), NG(" + nearestIndexes + ")");
        }
        if (handle) {
            PriletraLib.handleCallBack(resultReason, lasttime, nearestIndexTimes);
        }
        return result;
    }

    /**
     * Starts the native engine with no checks of its own, so it depends on the library having
     * loaded.
     */
    public static void Startup() {
        StartPriletraOTT();
    }

    /**
     * The native declarations from here on resolve in the library loaded above; if loading failed,
     * calling any of them throws UnsatisfiedLinkError.
     */
    public static native boolean Convert(byte[] data, int offset, int size, int storageFormat, int width, int height, int channels, int resolution, byte[] rgb);

    public static native void StartPriletraOTT();

    public static native void StopPriletraOTT();

    public static native boolean PriletraOTTInitialized();

    public static native boolean IsPlaying();

    public static native int GetCurrentSub();

    public static native int GetVideoWidth();

    public static native int GetVideoHeight();

    public static native float GetVideoFrameRate();

    public static native float GetVideoAspectRatio();

    public static native int GetVideoNALSize();

    public static native int GetVideoDecoder();

    public static native boolean GetAvPESBuffering();

    /**
     * PriletraOtt.isLowLatencyMode counts only 1 as enabled.
     */
    public static native int GetLowLatencyMode();


    public static native boolean GetPESKF();

    public static native long GetPESPTS(boolean audio);

    public static native int GetPESDataSize(boolean audio);

    public static native byte[] GetPESData(boolean audio);

    public static native long GetPESDataDirect(boolean audio);

    public static native void PESUsed(boolean audio, long offset);

    public static native boolean PESDecoded(boolean audio);

    public static native boolean PESReady(boolean audio);

    public static native void PESAdvance(boolean audio);

    public static native boolean NewVideoFlag();

    public static native boolean NewAudioFlag();

    public static native void ClearNewVideoFlag();

    public static native void ClearNewAudioFlag();

    public static native byte[] GetCSD0();

    public static native byte[] GetCSD1();

    public static native byte[] GetCSD2();

    public static native long GetLastCCTime();

    public static native void SwitchToPlay();

    public static native void SwitchToPause();

    public static native void SwitchToFF();

    public static native void SwitchToFB();

    public static native void SwitchToIdle();

    public static native void SwitchToFFX(long speed);

    public static native void SwitchToFBX(long times);

    public static native void SwitchToPlayDual(boolean dual);

    /**
     * PriletraOtt.setAquaAddress calls OptionsClearServers, then this method once per connection
     * with the same address, then OptionsSetPorts with an inclusive range.
     */
    public static native void OptionsAddServer(String address);

    public static native void OptionsSetPorts(int lowP, int highP);

    public static native void OptionsSetV3Server(String address, int port);

    public static native void OptionsClearServers();

    /**
     * PriletraOtt passes an empty share string and 0 for MEC, with time 0 for live.
     */
    public static native void TuneToChannel(int c_ID, long a_Time, String share, int MEC);

    public static native void SetFCCAddr(String address, int sport);

    public static native void SetAvPESBuffering(boolean doBuffer);

    public static native void SetAudioPredecode(boolean predecode);

    public static native void LowLatencyMode(boolean enabled);

    public static native void MultiPipeMode(boolean enabled);

    public static native int GetBitrate();

    public static native String GetBitrateList();

    /**
     * PriletraOtt.getBitrateList reads the bitratelist array from this JSON.
     */
    public static native String GetBitrateListJSON();

    public static native int GetAudioTrackCount();

    public static native int GetCurrentAudioTrack();

    public static native void SetCurrentAudioTrack(int trackIndex);

    public static native int GetAudioTrackType(int trackIndex);

    public static native int GetAudioTrackLanguage(int trackIndex);

    public static native int GetLangIDByShortName(String shortName);

    public static native String HSCGetLangDescByID(int langId);

    public static native int GetCurrentAudioTrackType();

    public static native int GetCurrentAudioTrackStereo();

    public static native int GetCurrentAudioTrackFrameLength();

    public static native int GetCurrentAudioTrackMP3Layer();

    public static native int GetCurrentAudioTrackSampleRate();

    public static native int GetLinkQuality();

    /**
     * PriletraOtt exposes the switch level as its network threshold.
     */
    public static native int GetSwitchLevel();

    public static native void SetSwitchLevel(int level);

    public static native long GetNearestGOPTime();

    public static native long GetLastGOPPTS();

    public static native long GetStartBitrate();

    public static native void SetStartBitrate(long bitrate);

    public static native long GetMaxBitrate();

    public static native void SetMaxBitrate(long bitrate);

    public static native long GetLastVisibleGOPTime();

    public static native int GetMode();

    /**
     * PriletraOtt.isMultiPipeMode counts only 1 as enabled, so any other value reads as off.
     */
    public static native int GetMultiPipeMode();

    public static native void UpdateVisiblePTS(long pts);

    public static native void IssueAVResync();

    public static native boolean IsPlaybackPaused();

    public static native int GetPlaybackStatus();

    public static native void ClearPlaybackStatus();

    public static native void SetAvPESSynchronize(boolean synchronize);

    public static native boolean GetAvPESSynchronize();

    public static native boolean GetAudioPredecode();

    public static native boolean WaitingPTS();

    public static native void SetVisibleTime(long time);

    public static native long GetVisibleTime();

    public static native int GetActiveConnects();

    public static native int GetClosedConnects();

    public static native int GetReceiverMode();

    public static native int GetRoundTripTime();

    /**
     * Each FCC setter passes a single value; only FCCRecbufSizeSeconds and FCCFetchMultiplayer
     * take a double.
     */
    public static native void FCCRecbufSizeSeconds(double value);

    public static native void FCCVerbose(int value);

    public static native void FCCMaxLiveWaitTime(int value);

    public static native void FCCPrebufPartSize(int value);

    public static native void FCCDetectorPartSize(int value);

    public static native void FCCNoSignalTimeLimit(int value);

    public static native void FCCFetchExtraPackets(int value);

    public static native void FCCCloseFetchIfNoLive(int value);

    public static native void FCCLineBandwidthOverride(int value);

    public static native void FCCFetchMultiplayer(double value);

    public static native void FCCShaperPeriodSecs(int value);

    public static native void FCCDefaultChannelBitrate(int value);

    public static native void FCCDefaultChannelVBR(int value);

    public static native void FCCRecoveryProcentage(int value);

}
