package com.priletra.generic.android.mobile.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.ottplayer.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper for the home and TV jobs (J13-J19). */
final class TvJobs {
    private TvJobs() {
    }

    /** The demo user's kept login ("user:password MD5", as the app saves it). */
    static final String DEMO = "demo:62cc2d8b4bf2d8728120d052163a77df";

    /**
     * Starts the app as a new process would, for a returning user whose login the app kept
     * (keptLogin, null: anonymous); AppRun.start begins as a new process.
     */
    static ActivityController<MainActivity> start(String keptLogin) {
        if (keptLogin != null) Util.add(RuntimeEnvironment.getApplication(), "CREDENTIALS_KEY", keptLogin);
        return AppRun.start();
    }

    /**
     * On Android URLConnection.getContent() of an image gives its InputStream (there are no image
     * content handlers); the JVM gives an AWT ImageProducer. The app casts it to InputStream (live
     * pix frames), so the host answers as Android does. Once per JVM; must come before any image
     * getContent, whose handler the JVM keeps. Each stream is listed in openImageStreams() until
     * it is closed.
     */
    static void androidUrlContent() {
        try {
            URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    String url = connection.getURL().toString();
                    InputStream in = connection.getInputStream();
                    openImageStreams().add(url);
                    return new FilterInputStream(in) {
                        private boolean closed;

                        @Override
                        public void close() throws IOException {
                            if (!closed) openImageStreams().remove(url);
                            closed = true;
                            super.close();
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test of this JVM
        }
    }

    /** Closes the app (the TV tab's player ends with its view). */
    static void close(ActivityController<MainActivity> app) {
        if (app != null) app.pause().stop().destroy();
    }

    /** The item view at position of the list, scrolled to and laid out (at its own size once it has one). */
    static View item(RecyclerView list, int position) {
        int width = list.getWidth() > 0 ? list.getWidth() : 1080;
        int height = list.getHeight() > 0 ? list.getHeight() : 1920;
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Opens the TV tab as a user would and waits until its first channel plays. */
    static TVFragment openTv(MainActivity main) {
        main.findViewById(R.id.tv).performClick();
        TVFragment tv = AppRun.waitFor(() -> main.getCurrentFragment() instanceof TVFragment
                ? (TVFragment) main.getCurrentFragment() : null, 2000);
        AppRun.waitFor(tv::isPriletraPlayerPlaying, 5000);
        return tv;
    }

    /** Taps the channel at position of the TV tab's channel list. */
    static void tapChannel(MainActivity main, int position) {
        item(main.findViewById(R.id.channelRecyclerView), position).performClick();
    }

    /** The dialog shown after the one given (null: any), once it shows. */
    static Dialog nextDialog(Dialog previous) {
        return AppRun.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != previous && d != null && d.isShowing() ? d : null;
        }, 5000);
    }

    /** Runs the app's clock forward by ms (timers, handlers). */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * URLs of the image streams getContent gave out and nobody closed yet. Kept in the system
     * properties, as the JVM keeps the handler of the first test that set it.
     */
    @SuppressWarnings("unchecked")
    static List<String> openImageStreams() {
        return (List<String>) System.getProperties().computeIfAbsent("tests.openImageStreams", k -> new CopyOnWriteArrayList<String>());
    }
}
