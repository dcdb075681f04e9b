/*
 * Static state and helpers shared by the swipe and picture scrubbers: flags they read and set to
 * coordinate gestures, a test of whether a time has reached the live edge, and construction of a
 * still-image URL for a moment. isLive and generatePicsURL read the given fragment's play mode,
 * channel and player, so without a fragment they fall back to false or null. hasPix only schedules
 * a background task and passes nothing back.
 */
package com.priletra.generic.android.mobile.tv.pix;

import android.os.AsyncTask;

import com.priletra.android.tools.BitmapCash;
import com.priletra.android.tools.PlayMode;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;

public class PixRewindHelper {

    public static BitmapCash bitmapCash;
    /**
     * SwipeRewind.onTouch consumes and ignores touches while this is false, and actionUp returns
     * before tuning.
     */
    public static boolean isSwipeRewindEnabled = true;
    public static boolean isPicsRewindGoing = false;
    /**
     * Set by SwipeRewind.hideControls when a horizontal drag starts a scrub and cleared after
     * tuning on release; while it is set, moves skip the picture-strip and threshold checks.
     */
    public static boolean isSwipeRewindGoing = false;
    /**
     * StringBuilder.append copies the contents, so one instance serves every URL as long as
     * nothing modifies it.
     */
    private static final StringBuilder slash = new StringBuilder("/");
    /**
     * Flips the sign of every scrub direction in SwipeRewind, so a left drag moves forward in time
     * instead of back.
     */
    public static boolean changeDir = false;

    /**
     * Compares whole seconds, so 12,345,999 ms already counts as live against an edge of
     * 12,345,000 ms. In LIVE mode the edge is the player position minus the time shift. Otherwise
     * it is the server's live time, moved by twice the clock difference when that is a minute or
     * more: a difference of -90,000 ms moves the edge 180,000 ms earlier. Any exception, such as a
     * missing player, gives false.
     */
    public static boolean isLive(long time, TVFragment mainFragment) {
        if (mainFragment == null)
            return false;
        long live;
        try {
            if (mainFragment.getPlayMode() == PlayMode.LIVE) {
                live = TVFragment.getOldPriletraPlayer().getNowPlayingTime() - AppConfig.getTimeShiftMS();
                return time / 1000 >= live / 1000;
            }
            live = Priletra.getServerLive();
            // compensate for a clock difference of at least one minute
            if (Math.abs(Priletra.getTimeDiff()) >= 60000L)
                live += Priletra.getTimeDiff() * 2;
            return time / 1000 >= live / 1000;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds pixUrl/year/month/day/hour/minute/second followed by suffix, from timeM shifted by
     * getTimeShiftPIX(). Returns null when there is no fragment or channel, and "" when the
     * channel has no pix URL.
     */
    public static String generatePicsURL(long timeM, StringBuilder suffix, TVFragment mainFragment) {
        if (mainFragment == null) {
            return null;
        }
        Channel channelUnit = mainFragment.getCurrentChannel();

        if (channelUnit == null) {
            return null;
        }

        // Indices as used below: 0 hour, 1 minute, 2 year, 3 month before the +1, 4 day, 5 second.
        int[] time = Time.getTime(timeM + AppConfig.getTimeShiftPIX());


        int year = time[2];
        StringBuilder month = Util.format02StrBuilder(time[3] + 1);
        StringBuilder date = Util.format02StrBuilder(time[4]);
        StringBuilder hour = Util.format02StrBuilder(time[0]);
        StringBuilder minute = Util.format02StrBuilder(time[1]);
        StringBuilder second = Util.format02StrBuilder(time[5]);

        if (channelUnit.getPixUrl() == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(channelUnit.getPixUrl()).append(slash).append(year).append(slash).append(month).append(slash).append(date).append(slash).append(hour).append(slash).append(minute).append(slash).append(second).append(suffix);

        Util.log("url:" + sb.toString());
        return sb.toString();
    }

    /**
     * Null channels are ignored and exceptions thrown while scheduling are swallowed.
     */
    public static void hasPix(final Channel channelUnit) {
        if (channelUnit == null)
            return;
        PixCheckTask task = new PixCheckTask(channelUnit);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
        }
    }

    /**
     * doInBackground returns false only if building the info.json address throws; onPostExecute
     * just calls through to the superclass.
     */
    static class PixCheckTask extends AsyncTask<Void, Void, Boolean> {

        Channel channelUnit;

        public PixCheckTask(Channel channelUnit) {
            this.channelUnit = channelUnit;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                String initialPixUrl = channelUnit.getPixUrl() + slash + "info.json";

            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }
}
