package com.priletra.generic.android.mobile.tv;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.ui.PlayerView;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.vod.content.VodPlayerFragment;
import com.priletra.ottplayer.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;

/** Test helper for the VOD jobs (J20-J26). */
final class VodJobs {
    private VodJobs() {
    }

    /** A returning user: the login the app keeps ("user:password MD5") is found at the start. */
    static void keptLogin(String user, String passwordMd5) {
        Util.add(RuntimeEnvironment.getApplication(), "CREDENTIALS_KEY", user + ":" + passwordMd5);
    }

    static void demoLogin() {
        keptLogin("demo", "62cc2d8b4bf2d8728120d052163a77df");
    }

    /** The category of the list with the name. */
    static VodCategory named(List<VodCategory> list, String name) {
        for (VodCategory c : list) {
            if (name.equals(c.getName())) return c;
        }
        throw new AssertionError("no " + name);
    }

    /** Taps item of row on the VOD page of the tab and waits for the content page. */
    static VodPlayerFragment open(MainActivity main, int tab, int row, int item) {
        main.getBottomNavigationView().setSelectedItemId(tab);
        AppRun.waitFor(() -> true, 300);
        View rowView = item(main.findViewById(R.id.topRecyclerView), row);
        item(rowView.findViewById(R.id.recyclerView), item).performClick();
        AppRun.waitFor(main::isVodBottomSheetOpen, 10000);
        return main.getVodContentFragment();
    }

    /** Taps play on the content page and waits for the player to be ready. */
    static void play(VodPlayerFragment content) {
        content.getView().findViewById(R.id.startPlayer).performClick();
        AppRun.waitFor(() -> content.player.getPlaybackState() == Player.STATE_READY, 10000);
    }

    /** The player of the content page. */
    static SimpleExoPlayer player(VodPlayerFragment content) {
        return (SimpleExoPlayer) ((PlayerView) content.getView().findViewById(R.id.qExoPlayer)).getPlayer();
    }

    /** The manifest the player was given. */
    static String manifest(VodPlayerFragment content) {
        return player(content).getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /** Gives the host a (non-decoding) H.264 decoder, so the player reads the stand-in's segments. */
    static void avcDecoder() {
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> { }));
    }

    /** The item view at position of the list, scrolled to and laid out. */
    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
