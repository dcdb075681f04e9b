/*
 * Wraps an ExoPlayer instance that plays DRM-protected DASH video on demand and reports its state
 * back to the owning VodPlayerFragment. tune and changeQuality build the player lazily through
 * setupPlayer, then build a DASH source whose license requests carry the session id and content id
 * as headers, and prepare it. The player, track selector and source stay in fields until release
 * clears them, so the next tune builds fresh ones. Player callbacks pass buffering, ready, ended
 * and error events to the fragment, and video size changes resize the fragment's rewind image to
 * the stream's aspect ratio.
 */
package com.priletra.generic.android.mobile.tv.vod.content;

import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoListener;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.ottplayer.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class QExoPlayer implements Player.EventListener, VideoListener {

    private static final String APP_NAME = "SilkTVGoMobile";
    private static final String X_QRV_Content_ID = "X-QRV-Content-ID";
    private static final String X_QRV_SID = "X-QRV-SID";

    /**
     * Last nonzero volume, saved by mute(true) and restored by mute(false); it is static, so every
     * instance shares it and it outlives release.
     */
    private static float fVolume;

    /**
     * User agent for both media and license requests; without an activity the constructor uses a
     * fixed fallback string.
     */
    private final String userAgentStr;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private DefaultTrackSelector trackSelector;
    private final VodPlayerFragment vodPlayerFragment;
    /**
     * Width divided by height of the last reported video size, read by fixRewindImageAspectRatio;
     * it is 0 until onVideoSizeChanged first fires.
     */
    private double streamAspect;

    QExoPlayer(VodPlayerFragment vodFragment) {
        vodPlayerFragment = vodFragment;
        FragmentActivity activity = vodPlayerFragment.getActivity();
        userAgentStr = (activity != null) ? com.google.android.exoplayer2.util.Util.getUserAgent(activity, APP_NAME) : "SilkGO";
    }

    /**
     * Builds the player only once, and later calls reuse it until release sets it back to null. It
     * needs the fragment's activity and a mainView that holds the qExoPlayer view, and it
     * registers this object as listener so the callbacks below reach the fragment.
     */
    private void setupPlayer() {
        if (vodPlayerFragment == null) {
            return;
        }
        if (vodPlayerFragment.getActivity() == null) {
            return;
        }
        if (player == null){
            trackSelector = new DefaultTrackSelector(vodPlayerFragment.getActivity(), new AdaptiveTrackSelection.Factory());

            player = new SimpleExoPlayer.Builder(vodPlayerFragment.getActivity())
                    .setTrackSelector(trackSelector)
                    .build();
            // VodPlayerFragment's time ticker reads the state off the main thread; ExoPlayer 2.14 would throw.
            player.setThrowsWhenUsingWrongThread(false);

            PlayerView playerView = vodPlayerFragment.mainView.findViewById(R.id.qExoPlayer);
            playerView.setPlayer(player);
            player.setPlayWhenReady(true);
            player.addListener(this);
            EventLogger eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);
            player.addVideoListener(this);
        }
    }

    /**
     * Seeks before prepare and tells prepare not to reset the position, so the new source starts
     * at tuneToTime milliseconds; zero or negative times start at 0. A nonempty language is
     * lowercased and set as the preferred audio language before the source is built.
     */
    public void tune(String contentId, long tuneToTime, String language) {
        Util.log("tuning to time => " + tuneToTime);
        setupPlayer();
        // Without an activity setupPlayer builds nothing, so there is nothing to tune.
        if (player == null) {
            return;
        }

        if (!Util.isEmptyOrNullOrNullStr(language)) {
            trackSelector.setParameters(trackSelector.getParameters().
                    buildUpon().setPreferredAudioLanguage(language.toLowerCase()).build());
        }
        mediaSource = buildMediaSource(contentId);
        if (mediaSource == null) {
            Util.log("Can not prepare exo player, mediaSource is null");
            return;
        }

        player.setPlayWhenReady(true);
        if (tuneToTime <= 0) {
            player.seekTo(0);
        } else {
            player.seekTo(tuneToTime);
        }
        player.prepare(mediaSource, false, true);
    }

    /**
     * Uses both reset flags false and no seek, so playback goes on from the current position; the
     * preferred audio language is left as it was.
     */
    public void changeQuality(String contentId) {
        setupPlayer();
        if (player == null) {
            return;
        }

        player.setPlayWhenReady(true);
        mediaSource = buildMediaSource(contentId);
        if (mediaSource == null) {
            Util.log("Can not prepare exo player, mediaSource is null");
            return;
        }
        player.prepare(mediaSource, false, false);
    }

    /**
     * Returns null instead of throwing when any step fails, and both callers then skip prepare. No
     * separator is added between the configured media URL and the content id, so for id 123 the
     * path ends in 123/output.mpd only if the base already ends in a slash.
     */
    private MediaSource buildMediaSource(String contentId) {
        MediaSource mediaSource = null;
        try {
            // Flat list in which each header name is followed by its value, read two at a time by
            // createMediaDrmCallback.
            String[] pairs = {X_QRV_SID, Repository.getSessionId(), X_QRV_Content_ID, contentId};
            HttpMediaDrmCallback drmCallBack = createMediaDrmCallback(AppConfig.getWidevineUrl(), pairs);
            DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                    .setMultiSession(false)
                    .build(drmCallBack);

            DefaultHttpDataSourceFactory factory = new DefaultHttpDataSourceFactory(userAgentStr);
            String url = AppConfig.getMediaUrl() + contentId + "/output.mpd";
            Util.log("buildMediaSource => " + url);

            mediaSource = new DashMediaSource.Factory(factory)
                    .setDrmSessionManager(drmSessionManager).
                    createMediaSource(Uri.parse(url));
        } catch (Exception ex) {
            Util.log("Problem in buildMediaSource => " + ex.toString());
        }
        return mediaSource;
    }

    /**
     * The loop stops at length - 1, so a trailing name with no value is ignored: four entries give
     * two headers, and five entries still give two.
     */
    private HttpMediaDrmCallback createMediaDrmCallback(String widevineUrl, String[] pairs) {
        DefaultHttpDataSourceFactory factory = new DefaultHttpDataSourceFactory(userAgentStr);
        HttpMediaDrmCallback httpDrmCallback = new HttpMediaDrmCallback(widevineUrl, factory);
        if (pairs == null) {
            return httpDrmCallback;
        }
        for (int i = 0; i < pairs.length - 1; i += 2) {
            httpDrmCallback.setKeyRequestProperty(pairs[i], pairs[i + 1]);
        }
        return httpDrmCallback;
    }

    /**
     * Clears the fields so the getters return their defaults and the next tune builds a new
     * player; a second call does nothing.
     */
    public void release() {
        if (player != null) {
            player.release();
            mediaSource = null;
            trackSelector = null;
            player = null;
        }
    }

    public long getCurrentTime() {
        if (player == null) {
            return 0;
        }
        return player.getCurrentPosition();
    }

    /**
     * Returns 0 without a player; while the duration is unknown, ExoPlayer itself returns
     * C.TIME_UNSET.
     */
    public long getDuration() {
        if (player == null) {
            return 0;
        }
        return player.getDuration();
    }

    public List<String> getLanguages() {
        List<String> languages = new ArrayList<>();
        TrackGroupArray trackGroups = player.getCurrentTrackGroups();
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            // Only the first format of each group is read. Groups that are not audio or have no
            // language are skipped and duplicates are kept.
            Format format = trackGroup.getFormat(0);
            boolean audio = MimeTypes.isAudio(format.sampleMimeType) || MimeTypes.isAudio(format.containerMimeType);
            if (audio && !Util.isEmptyOrNullOrNullStr(format.language)) {
                languages.add(format.language);
            }
        }
        return languages;
    }

    /**
     * Returns an empty string when there is no player, no audio format yet, or no language tag.
     */
    public String getCurrentLanguage() {
        if (player == null) {
            return "";
        }
        if (player.getAudioFormat() == null) {
            return "";
        }
        if (player.getAudioFormat().language == null) {
            return "";
        }
        return player.getAudioFormat().language;
    }

    /**
     * Toggles on isPlaying, not on play-when-ready: while buffering, isPlaying is false, so a
     * press asks to play.
     */
    public void playPause() {
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(!player.isPlaying());
    }

    public void pause() {
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        return player.isPlaying();
    }

    /**
     * Returns -1 without a player, a value outside ExoPlayer's STATE_ constants.
     */
    public int getPlaybackState() {
        if (player == null) {
            return -1;
        }
        return player.getPlaybackState();
    }

    public void tuneToTime(int position) {
        if (player == null) {
            return;
        }
        player.seekTo(position);
        player.setPlayWhenReady(true);
    }


    /**
     * Muting saves the volume only when it is above 0, so a second mute keeps the original level.
     * Unmuting restores it only after one was saved. Example: at volume 0.7, mute saves 0.7 and
     * sets 0, and unmute sets 0.7 again.
     */
    public void mute(boolean muted) {
        if (player == null) {
            return;
        }
        if (muted) {
            float volume = player.getVolume();
            if (volume > 0) {
                fVolume = volume;
            }
            player.setVolume(0);
        } else {
            if (fVolume > 0) {
                player.setVolume(fVolume);
            }
        }
    }

    /**
     * Always resumes playback, but changes the preferred language only when it is nonempty, an
     * audio format is known and it differs exactly from the current track's language.
     */
    public void changeLanguage(String language) {
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(true);
        if (Util.isEmptyOrNullOrNullStr(language) || (player == null)) {
            return;
        }
        if (player.getAudioFormat() == null) {
            return;
        }
        if (language.equals(player.getAudioFormat().language)) {
            return;
        }
        Util.log("changing language to => " + language);
        trackSelector.setParameters(trackSelector.getParameters().buildUpon().setPreferredAudioLanguage(language.toLowerCase()).build());
    }

    /**
     * ExoPlayer calls this when either the state or play-when-ready changes, so playbackStarted
     * can run again while READY, for example after a pause or when buffering ends.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                vodPlayerFragment.bufferingData();
                break;
            case Player.STATE_READY:
                vodPlayerFragment.playbackStarted(player.getDuration());
                break;
            case Player.STATE_ENDED:
                vodPlayerFragment.playbackEnded();
                break;
            case Player.STATE_IDLE:
                Util.log("exoplayer state => STATE_IDLE");
                break;
        }
    }

    /**
     * Only source errors can show a message to the user; every type is logged with its numeric
     * code.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        String typeStr = "";
        String cause = "";
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                typeStr = "TYPE_SOURCE";
                sourceErrorHandling(error.toString());
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                typeStr = "TYPE_RENDERER";
                cause = error.getRendererException().getMessage();
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                typeStr = "TYPE_UNEXPECTED";
                break;
            case ExoPlaybackException.TYPE_REMOTE:
                typeStr = "TYPE_REMOTE";
                break;
        }
        Util.log("onPlayerError => type[" + typeStr + "]   cause[" + cause + "]   typeCode[" + error.type + "]", Util.LogType.ERROR);
    }

    /**
     * Classifies the error by searching its toString text for the exception class name and
     * response code, and it does nothing without an activity. The toasts run through
     * runOnUiThread. A manifest 404 and a socket timeout while not playing get messages, and other
     * source errors get only the log line.
     */
    private void sourceErrorHandling(String errorStr) {
        if (errorStr == null) {
            return;
        }
        if (vodPlayerFragment.getActivity() == null) {
            return;
        }
        vodPlayerFragment.getActivity().runOnUiThread(() -> {
            try {
                if (errorStr.contains("InvalidResponseCodeException") && errorStr.contains("Response code: 404")) {
                    Util.toast(vodPlayerFragment.getActivity(), "Can not play, because can not load content MPD [404]", true);
                } else if (errorStr.contains("SocketTimeoutException")) {
                    // Checked when the runnable runs: if playback went on despite the timeout,
                    // only a log line is written.
                    if (isPlaying()) {
                        Util.log("Problem while loading media content, but video is playing");
                    } else {
                        Util.toast(vodPlayerFragment.getActivity(), "Taking too long to open content, probably due to slow internet speed", true);
                    }
                }
            } catch (Exception e) {
                Util.log("Problem while trying to show player error message => " + e.toString());
            }
        });
    }

    /**
     * Notifies the fragment only when playback starts while the player is still loading; stops are
     * ignored.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying && player.isPlaying() && player.isLoading()) {
            vodPlayerFragment.isActuallyPlaying();
        }
    }

    /**
     * Example: 1920x1080 gives 1.777...; the rewind image is resized here only in landscape mode.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatioFloat) {
        Util.log("onVideoSizeChanged => " + width + "x" + height + "    pixelWidthHeightRatio => " + pixelWidthHeightRatioFloat);
        streamAspect = (double) width / (double) height;

        if (Util.isLandscapeMode(vodPlayerFragment.getActivity())) {
            fixRewindImageAspectRatio();
        }
    }

    /**
     * Posts the work to the view, so it runs on the UI thread after this call, and any failure is
     * only logged. Both aspects are rounded to one decimal before the comparison. A stream no
     * wider than the display gets the full display height; a wider one gets the full width plus 8
     * dp of extra height.
     */
    void fixRewindImageAspectRatio() {
        View rewindIdleTextImageView = vodPlayerFragment.mainView.findViewById(R.id.rewindImage);
        if (rewindIdleTextImageView == null) {
            return;
        }
        rewindIdleTextImageView.post(() -> {
            try {
                double t = streamAspect;
                try {
                    // DecimalFormat uses the default locale's separator, as in 1,8, and the
                    // replace calls turn it into a dot so parseDouble accepts it; on failure the
                    // unrounded value is kept.
                    t = Double.parseDouble(new DecimalFormat("#.#").format(t).replace(",", ".").replace("|", ".").replace("/", ".").replace("-", "."));
                } catch (Exception e) {
                    Util.log("Problem, while formatting aspect: " + e.toString());
                }
                double streamAspect = t;
                Util.log("Stream aspect: " + streamAspect);

                ViewGroup.LayoutParams layoutParams = rewindIdleTextImageView.getLayoutParams();

                Point p = Util.getDisplayPoint(vodPlayerFragment.getActivity());
                Util.log("Display: " + p.x + "X" + p.y);

                double da = (double) p.x / (double) p.y;

                try {
                    da = Double.parseDouble(new DecimalFormat("#.#").format(da).replace(",", ".").replace("|", ".").replace("/", ".").replace("-", "."));
                } catch (Exception e) {
                    Util.log("Problem, while formatting aspect: " + e.toString());
                }
                double deviceAspect = da;
                Util.log("device aspect: " + deviceAspect);

                // Example: a 1920x1080 stream rounds to 1.8 and a 2340x1080 display to 2.2; since
                // 1.8 <= 2.2, the image becomes 1944x1080.
                if (streamAspect <= deviceAspect) {
                    Util.log("Stream aspect <= device aspect");
                    layoutParams.width = (int) (streamAspect * p.y);
                    layoutParams.height = p.y;
                    rewindIdleTextImageView.setLayoutParams(layoutParams);
                    rewindIdleTextImageView.requestLayout();
                    return;
                }
                // Example: a 2.4 stream on a 1920x1080 display (1.8) gives a height of 1920 / 2.4
                // = 800 pixels plus 8 dp, at full width.
                double h = p.x / streamAspect;
                h += Util.dpToPixel(vodPlayerFragment.getActivity(), 8.0F);
                layoutParams.width = p.x;
                layoutParams.height = (int) h;
                rewindIdleTextImageView.setLayoutParams(layoutParams);
                rewindIdleTextImageView.requestLayout();

            } catch (Exception e) {
                Util.log("Problem in fixRewindImageAspectRatio: " + e.toString());
            }
        });
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }
}
