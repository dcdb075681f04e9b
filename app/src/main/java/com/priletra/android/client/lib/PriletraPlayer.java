package com.priletra.android.client.lib;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's player: tunes the native OTT engine (through PriletraOtt and PriletraNative) to a
 * stream on an aQua server, live or at a time, drives pause, resume and trick play, decodes the
 * engine's video into the SurfaceView and its audio to the speaker, and reports to its
 * PriletraPlayerCallBack. Times are player times in ms (wall clock + the app's time shift).
 * There is one player per process; deinitialize ends it.
 */
public class PriletraPlayer implements CallBack {
    private static final String TAG = "PriletraPlayer";
    private static final long IDLE_MS = 10;
    /** Connections the engine opens to the aQua. */
    private static final int CONNECTIONS_COUNT = 1;

    /**
     * Both callbacks may come on the player's or the native library's thread.
     */
    public interface PriletraPlayerCallBack {
        void playerStatusCallback(PlayerStatus status, Object... args);

        /**
         * LOG carries the message; NORECORDING the last played time and the nearest time to
         * continue from (both as the engine gives them); UNSATISFIEDLINKERROR the error.
         */
        void serverStatusCallback(ServerStatus status, Object... args);
    }

    public enum PlayerStatus {
        INIT, STOP, PAUSE, LIVE, NORMAL, FORWARD, BACKWARD
    }

    public enum ServerStatus {
        LOG, NORECORDING, NETWORKTIMEOUT, NODATA, CONNECTIONFAILED, LIVEREACHED, UNSATISFIEDLINKERROR
    }

    /**
     * Where to connect for a tune: the aQua server's IP and its port range.
     */
    public static class OTTParams {
        private String aquaIP;
        private int aquaPortBase;
        private int aquaPortCount;

        /**
         * Reads the client library parameters of the app's configuration, an aQua written
         * "ip:portBase:portCount" like the channels' servers, e.g. "10.0.0.1:5000:4". A null or
         * empty text gives no aQua; ports that are missing or not numbers stay 0. A tune on params
         * without an aQua or its ports reports CONNECTIONFAILED.
         */
        public static OTTParams parse(String clientLibParams) {
            OTTParams params = new OTTParams();
            if (Helper.isNullOrEmpty(clientLibParams)) return params;
            String[] parts = clientLibParams.trim().split(":");
            params.aquaIP = parts[0].isEmpty() ? null : parts[0];
            if (parts.length > 2) {
                try {
                    params.aquaPortBase = Integer.parseInt(parts[1].trim());
                    params.aquaPortCount = Integer.parseInt(parts[2].trim());
                } catch (NumberFormatException e) {
                    params.aquaPortBase = 0;
                    params.aquaPortCount = 0;
                    Log.w(TAG, "client lib params without ports: " + clientLibParams);
                }
            }
            return params;
        }

        public String getAquaIP() {
            return aquaIP;
        }

        public void setAquaIP(String aquaIP) {
            this.aquaIP = aquaIP;
        }

        public int getAquaPortBase() {
            return aquaPortBase;
        }

        public void setAquaPortBase(int aquaPortBase) {
            this.aquaPortBase = aquaPortBase;
        }

        public int getAquaPortCount() {
            return aquaPortCount;
        }

        public void setAquaPortCount(int aquaPortCount) {
            this.aquaPortCount = aquaPortCount;
        }
    }

    private static PriletraPlayer priletraPlayer;

    private final int id;
    private final PriletraOtt priletraOtt;
    private final Thread thread;
    private volatile SurfaceView surfaceView;
    private volatile PriletraPlayerCallBack callBack;
    private volatile boolean running = true;
    private volatile boolean muted;
    /** Set when the decoders must drop what they hold (new tune, stop). */
    private volatile boolean flush;
    /** LIVE or NORMAL while a tune or resume waits for the engine to play; then null. */
    private final AtomicReference<PlayerStatus> awaited = new AtomicReference<>();
    /** A missing native library is reported once per call. */
    private volatile boolean linkErrorReported;

    /**
     * Creates the player on first call and starts the engine; later calls give it the new surface
     * and callback.
     */
    public static synchronized PriletraPlayer getInstance(int id, SurfaceView surfaceView, PriletraPlayerCallBack callBack) {
        if (priletraPlayer == null) {
            priletraPlayer = new PriletraPlayer(id, surfaceView, callBack);
        } else {
            priletraPlayer.surfaceView = surfaceView;
            priletraPlayer.callBack = callBack;
        }
        return priletraPlayer;
    }

    private PriletraPlayer(int id, SurfaceView surfaceView, PriletraPlayerCallBack callBack) {
        this.id = id;
        this.surfaceView = surfaceView;
        this.callBack = callBack;
        // The OTT facade exists before PriletraNative is first touched, so a native library that
        // fails to load is reported to this player.
        priletraOtt = PriletraOtt.getInstance(this);
        linkErrorReported = false;
        nativeCall(PriletraNative::Startup);
        playerStatus(PlayerStatus.INIT);
        thread = new Thread(this::play, TAG + "-" + id);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Live tune.
     */
    public void tune(int streamId, OTTParams params) {
        tune(streamId, 0, params);
    }

    /**
     * Tunes to streamId at time (player time, ms), or live when time is 0, on the aQua of params.
     * LIVE or NORMAL is reported once the engine plays. Params without a usable aQua report
     * CONNECTIONFAILED.
     */
    public void tune(int streamId, long time, OTTParams params) {
        linkErrorReported = false;
        awaited.set(null);
        String ip = params.getAquaIP();
        int portBase = params.getAquaPortBase();
        int portCount = params.getAquaPortCount();
        try {
            priletraOtt.setAquaAddress(ip, CONNECTIONS_COUNT, portBase, portCount);
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.w(TAG, "no aQua to tune to: " + e.getMessage());
            serverStatus(ServerStatus.CONNECTIONFAILED);
            return;
        } catch (UnsatisfiedLinkError e) {
            unsatisfiedLinkError(e);
            return;
        }
        flush = true;
        boolean tuned = nativeCall(() -> {
            if (time == 0) {
                priletraOtt.tuneToLive(streamId);
            } else {
                priletraOtt.tuneToChannel(streamId, new Date(time));
            }
        });
        if (tuned) awaited.set(time == 0 ? PlayerStatus.LIVE : PlayerStatus.NORMAL);
    }

    public void pause() {
        linkErrorReported = false;
        awaited.set(null);
        if (nativeCall(PriletraNative::SwitchToPause)) playerStatus(PlayerStatus.PAUSE);
    }

    /**
     * Plays on at normal speed from where playback stands; NORMAL is reported once it plays.
     */
    public void resume() {
        linkErrorReported = false;
        if (nativeCall(PriletraNative::SwitchToPlay)) awaited.set(PlayerStatus.NORMAL);
    }

    public void rewindForward(int speed) {
        linkErrorReported = false;
        awaited.set(null);
        if (nativeCall(() -> PriletraNative.SwitchToFFX(speed))) playerStatus(PlayerStatus.FORWARD);
    }

    public void rewindBackward(int speed) {
        linkErrorReported = false;
        awaited.set(null);
        if (nativeCall(() -> PriletraNative.SwitchToFBX(speed))) playerStatus(PlayerStatus.BACKWARD);
    }

    /**
     * Stops playback; the engine stays up for the next tune.
     */
    public void stop() {
        linkErrorReported = false;
        awaited.set(null);
        if (nativeCall(PriletraNative::SwitchToIdle)) {
            flush = true;
            playerStatus(PlayerStatus.STOP);
        }
    }

    /**
     * Ends the player: the decoding thread, the decoders and the engine. The next getInstance
     * makes a new player.
     */
    public void deinitialize() {
        synchronized (PriletraPlayer.class) {
            if (priletraPlayer == this) priletraPlayer = null;
        }
        running = false;
        awaited.set(null);
        thread.interrupt();
        try {
            thread.join(TimeUnit.SECONDS.toMillis(1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        linkErrorReported = false;
        nativeCall(PriletraNative::StopPriletraOTT);
    }

    public void mute(boolean muted) {
        this.muted = muted;
    }

    /**
     * Player time (ms) of the picture on screen; 0 while unknown.
     */
    public long getNowPlayingTime() {
        try {
            long time = PriletraNative.GetVisibleTime();
            return time > 0 ? Helper.convertPriletraToOriginal(time) : 0;
        } catch (UnsatisfiedLinkError e) {
            return 0;
        }
    }

    /**
     * Width / height of the video, from the engine's aspect or else its frame size; 0 while
     * unknown.
     */
    public double getVideoAspectRatio() {
        try {
            double aspect = PriletraNative.GetVideoAspectRatio();
            if (aspect > 0) return aspect;
            int width = PriletraNative.GetVideoWidth();
            int height = PriletraNative.GetVideoHeight();
            return width > 0 && height > 0 ? (double) width / height : 0;
        } catch (UnsatisfiedLinkError e) {
            return 0;
        }
    }

    @Override
    public void unsatisfiedLinkError(UnsatisfiedLinkError e) {
        if (linkErrorReported) return;
        linkErrorReported = true;
        serverStatus(ServerStatus.UNSATISFIEDLINKERROR, e);
    }

    @Override
    public void libCallback(int reason, String lastTime, String nearestIndexTimes) {
        switch (reason) {
            case PriletraNative.QAPID_LIVEREACHED:
                serverStatus(ServerStatus.LIVEREACHED);
                break;
            case PriletraNative.QAPID_NORECORDING:
                serverStatus(ServerStatus.NORECORDING, lastTime, nearestIndexTimes);
                break;
            // PriletraNative reports QAPID_TIMEOUT as QAPID_CONNECT_TIMEOUT.
            case PriletraNative.QAPID_CONNECT_TIMEOUT:
                serverStatus(ServerStatus.NETWORKTIMEOUT);
                break;
            case PriletraNative.QAPID_NODATA:
                serverStatus(ServerStatus.NODATA);
                break;
            case PriletraNative.QAPID_CONNECT_FAILED:
                serverStatus(ServerStatus.CONNECTIONFAILED);
                break;
            default:
                serverStatus(ServerStatus.LOG, "Player " + id + ": engine reason " + reason + ", last time " + lastTime);
        }
    }

    @Override
    public void log(String message) {
        serverStatus(ServerStatus.LOG, message);
    }

    private void playerStatus(PlayerStatus status) {
        PriletraPlayerCallBack playerCallBack = callBack;
        if (playerCallBack != null) playerCallBack.playerStatusCallback(status);
    }

    private void serverStatus(ServerStatus status, Object... args) {
        PriletraPlayerCallBack playerCallBack = callBack;
        if (playerCallBack != null) playerCallBack.serverStatusCallback(status, args);
    }

    /**
     * False, after reporting it, when the native library is missing.
     */
    private boolean nativeCall(Runnable call) {
        try {
            call.run();
            return true;
        } catch (UnsatisfiedLinkError e) {
            unsatisfiedLinkError(e);
            return false;
        }
    }

    /**
     * The player thread: reports LIVE / NORMAL when the engine starts playing, and moves the
     * engine's PES packets through the decoders.
     */
    private void play() {
        Decoder video = new Decoder(false);
        Decoder audio = new Decoder(true);
        try {
            while (running) {
                PlayerStatus status = awaited.get();
                if (status != null && PriletraNative.IsPlaying() && awaited.compareAndSet(status, null)) {
                    playerStatus(status);
                }
                if (flush) {
                    flush = false;
                    video.flush();
                    audio.flush();
                }
                if (PriletraNative.NewVideoFlag()) {
                    PriletraNative.ClearNewVideoFlag();
                    video.setFormat(videoFormat());
                }
                if (PriletraNative.NewAudioFlag()) {
                    PriletraNative.ClearNewAudioFlag();
                    audio.setFormat(audioFormat());
                }
                SurfaceView view = surfaceView;
                boolean busy = video.step(view == null ? null : view.getHolder().getSurface());
                busy |= audio.step(null);
                if (!busy) Thread.sleep(IDLE_MS);
            }
        } catch (InterruptedException e) {
            // deinitialize
        } catch (UnsatisfiedLinkError e) {
            // no engine: already reported by the call that met it first
        } finally {
            video.release();
            audio.release();
        }
    }

    /**
     * Video of the engine's stream: H.264 with its parameter sets.
     */
    private static MediaFormat videoFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                PriletraNative.GetVideoWidth(), PriletraNative.GetVideoHeight());
        putCsd(format, "csd-0", PriletraNative.GetCSD0());
        putCsd(format, "csd-1", PriletraNative.GetCSD1());
        putCsd(format, "csd-2", PriletraNative.GetCSD2());
        return format;
    }

    /**
     * Audio of the engine's current track: AAC (ADTS) or MP3; null for another kind.
     */
    private static MediaFormat audioFormat() {
        int type = PriletraNative.GetCurrentAudioTrackType();
        String mime;
        if (type == PriletraNative.QAUDIO_AAC) mime = MediaFormat.MIMETYPE_AUDIO_AAC;
        else if (type == PriletraNative.QAUDIO_MP3) mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
        else return null;
        MediaFormat format = MediaFormat.createAudioFormat(mime, PriletraNative.GetCurrentAudioTrackSampleRate(),
                PriletraNative.GetCurrentAudioTrackStereo() != 0 ? 2 : 1);
        if (type == PriletraNative.QAUDIO_AAC) format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        return format;
    }

    private static void putCsd(MediaFormat format, String key, byte[] csd) {
        if (csd != null && csd.length > 0) format.setByteBuffer(key, ByteBuffer.wrap(csd));
    }

    /**
     * One MediaCodec fed with the engine's PES packets of one kind (PTS in 90 kHz units). Video
     * is rendered to the surface, audio played through an AudioTrack. Used on the player thread
     * only. Packets that arrive while no decoder can run are dropped.
     */
    private class Decoder {
        private final boolean audio;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private MediaFormat format;
        private MediaCodec codec;
        private Surface surface;
        private AudioTrack track;
        private boolean trackMuted;

        Decoder(boolean audio) {
            this.audio = audio;
        }

        void setFormat(MediaFormat format) {
            release();
            this.format = format;
        }

        /**
         * Feeds one packet and takes one decoded buffer. False when there was nothing to do.
         */
        boolean step(Surface target) {
            try {
                if (!audio && codec != null && target != surface) release();
                if (codec == null && format != null && (audio || (target != null && target.isValid()))) {
                    start(target);
                }
                boolean busy = false;
                if (PriletraNative.PESReady(audio)) {
                    if (codec == null) {
                        PriletraNative.PESAdvance(audio);
                        busy = true;
                    } else {
                        int index = codec.dequeueInputBuffer(0);
                        if (index >= 0) {
                            byte[] data = PriletraNative.GetPESData(audio);
                            long pts = PriletraNative.GetPESPTS(audio);
                            ByteBuffer buffer = codec.getInputBuffer(index);
                            buffer.clear();
                            buffer.put(data);
                            codec.queueInputBuffer(index, 0, data.length, pts * 100 / 9, 0);
                            PriletraNative.PESAdvance(audio);
                            busy = true;
                        }
                    }
                }
                if (codec != null) {
                    int index = codec.dequeueOutputBuffer(info, 0);
                    if (index >= 0) {
                        if (audio) {
                            playAudio(index);
                        } else {
                            codec.releaseOutputBuffer(index, true);
                            PriletraNative.UpdateVisiblePTS(info.presentationTimeUs * 9 / 100);
                        }
                        busy = true;
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && audio) {
                        startTrack(codec.getOutputFormat());
                    }
                }
                return busy;
            } catch (RuntimeException e) {
                // MediaCodec / AudioTrack failure: no decoding until the engine gives a new format
                Log.w(TAG, (audio ? "audio" : "video") + " decoder stopped: " + e);
                release();
                format = null;
                return false;
            }
        }

        private void start(Surface target) {
            try {
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            codec.configure(format, audio ? null : target, null, 0);
            codec.start();
            surface = target;
        }

        private void startTrack(MediaFormat output) {
            releaseTrack();
            int rate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int mask = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 1
                    ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            track = new AudioTrack(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build(),
                    new AudioFormat.Builder().setSampleRate(rate).setChannelMask(mask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                    AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT) * 2,
                    AudioTrack.MODE_STREAM, android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
            trackMuted = !muted;
            track.play();
        }

        private void playAudio(int index) {
            if (track != null) {
                if (trackMuted != muted) {
                    trackMuted = muted;
                    track.setVolume(muted ? 0f : 1f);
                }
                ByteBuffer pcm = codec.getOutputBuffer(index);
                pcm.position(info.offset);
                pcm.limit(info.offset + info.size);
                track.write(pcm, info.size, AudioTrack.WRITE_BLOCKING);
            }
            codec.releaseOutputBuffer(index, false);
        }

        void flush() {
            try {
                if (codec != null) codec.flush();
                if (track != null) track.flush();
            } catch (RuntimeException e) {
                release();
            }
        }

        void release() {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (RuntimeException ignored) {
                    // released below anyway
                }
                codec.release();
                codec = null;
            }
            surface = null;
            releaseTrack();
        }

        private void releaseTrack() {
            if (track != null) {
                track.release();
                track = null;
            }
        }
    }
}
