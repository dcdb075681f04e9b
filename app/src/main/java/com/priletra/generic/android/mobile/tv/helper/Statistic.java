/*
 * Models one playback statistics record, made when the viewer changes channel or play mode.
 * Creating a record gives it the next sequence number and closes the previous queued record by
 * setting that record's end time to this record's start. It also resolves a content time, which is
 * checked to fall in the current calendar year. collectData queues only records that pass that
 * check, and getData turns a record into string fields with compact timestamps. Two static fields
 * carry the sequence counter and the last accepted content time across records.
 */
package com.priletra.generic.android.mobile.tv.helper;

import com.priletra.android.tools.PlayMode;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.networking.StatisticsServerParam;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Statistic {
    /**
     * A process-wide counter shared by all records, raised once per created record.
     */
    public static int globalSequenceNumber = 0;
    /**
     * The content time of the last record that passed the year check, used as the fallback when a
     * content time cannot be resolved.
     */
    public static long lastSuccessfulContentTime;
    private boolean good;
    private int sequenceNumber;
    private long startTime;
    private int type = 1;
    private int contentId;
    private int playMode;
    private long contentTime;
    private int configSetId = 0;
    private long endTime;
    private int flagRecent;

    public Statistic(Channel channel, PlayMode playMode, long contentTime) {
        if (channel == null) {
            return;
        }
        try {
            // Pre-increment, so the first record gets 1. A record that later fails the year check
            // still uses up its number.
            sequenceNumber = ++globalSequenceNumber;
            startTime = System.currentTimeMillis();
            // The previous queued record gets this record's start as its end time, even if this
            // record is then rejected and never queued.
            List<Statistic> statistics = StatisticsServerParam.getStatistics();
            if (statistics != null && statistics.size() > 0) {
                int index = statistics.size() - 1;
                index = index >= 0 ? index : 0;
                Statistic lastStatistic = statistics.get(index);
                if (lastStatistic != null) {
                    lastStatistic.setEndTime(startTime);
                }
            }
            contentId = channel.getId();
            // -1 means now, and 0 means read the player's position minus the configured time
            // shift. Any other non-positive value uses the last accepted content time, or now if
            // none exists.
            if (contentTime == -1) {
                contentTime = System.currentTimeMillis();
            } else if (contentTime == 0) {
                contentTime = TVFragment.getOldPriletraPlayer().getNowPlayingTime() - AppConfig.getTimeShiftMS();
                if (contentTime <= 0) {
                    contentTime = lastSuccessfulContentTime > 0 ? lastSuccessfulContentTime : System.currentTimeMillis();
                }
            } else if (contentTime <= 0) {
                contentTime = lastSuccessfulContentTime > 0 ? lastSuccessfulContentTime : System.currentTimeMillis();
            }
            this.contentTime = contentTime;
            checkContentTime();
            // Stored only when the year check passes, so a rejected value is no fallback.
            if (good) {
                lastSuccessfulContentTime = this.contentTime;
            }
            setPlayMode(playMode);
        } catch (Exception ex) {
            Util.log("Problem in Statistic: " + ex.toString());
        }
    }

    public static int getGlobalSequenceNumber() {
        return globalSequenceNumber;
    }

    /**
     * A null channel or a missing statistics URL returns before a record is built, so no sequence
     * number is used up.
     */
    public static void collectData(TVFragment tvFragment, Channel channel, PlayMode playMode, long contentTime) {
        if (channel == null) {
            return;
        }
        if (AppConfig.getStatisticsUrl() == null) {
            return;
        }
        Statistic statistic = new Statistic(channel, playMode, contentTime);
        if (statistic.isGood()) {
            StatisticsServerParam.add(tvFragment, statistic);
        }
    }

    /**
     * Compares only the calendar year in the default time zone. A content time from the previous
     * year fails, even if it is only minutes earlier.
     */
    private void checkContentTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(contentTime);
        int year = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentYear = calendar.get(Calendar.YEAR);
        good = year == currentYear;
    }

    public boolean isGood() {
        return good;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setFlagRecent(int flagRecent) {
        this.flagRecent = flagRecent;
    }

    public long getContentTime() {
        return contentTime;
    }

    public void setContentTime(long contentTime) {
        this.contentTime = contentTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Maps each play mode to a numeric code from 0 (stop) to 6 (waiting), which getData sends as
     * playstate.
     */
    public void setPlayMode(PlayMode playMode){
        switch (playMode){
            case STOP:
                this.playMode = 0;
                break;
            case NORMAL:
                this.playMode = 1;
                break;
            case PAUSE:
                this.playMode = 2;
                break;
            case FORWARD:
                this.playMode = 3;
                break;
            case BACKWARD:
                this.playMode = 4;
                break;
            case LIVE:
                this.playMode = 5;
                break;
            case WAITING:
                this.playMode = 6;
                break;
        }
    }

    /**
     * @param timeInMls - time in Milliseconds since 1970
     * @param cutMls    - value added to the hundredths of a second
     * @return time as YYYYMMDDHHMMSS followed by two digits of hundredths
     */
    private String concatenateMilliseconds(long timeInMls, int cutMls) {
        Calendar calendar = Calendar.getInstance();
        // The offset is added before the fields are read, so it carries into the seconds.
        calendar.setTimeInMillis(timeInMls + cutMls * 10L);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int mls = calendar.get(Calendar.MILLISECOND);
        // Hundredths with the offset. Example: 123 ms with cutMls 1 gives 12+1 = 13, and 995 ms
        // gives 00 of the next second.
        int mlsFirstDigit = mls / 10;
        return "" + year + Util.format02(month) + Util.format02(day) + Util.format02(hour) +
                Util.format02(minute) + Util.format02(second) + Util.format02(mlsFirstDigit);
    }

    public JSONObject getData() {
        Map<String, String> objectMap = new HashMap<>();
        objectMap.put("sequencenum", "" + sequenceNumber);
        // The start time is shifted by 10 ms before formatting, so a start at 123 ms is sent with
        // hundredths 13.
        objectMap.put("starttime", concatenateMilliseconds(startTime, 1));
        // An end time of 0 means no later record has closed this one yet, and it is sent as the
        // literal "0".
        objectMap.put("endtime", endTime == 0 ? "0" : concatenateMilliseconds(endTime, 0));
        objectMap.put("type", "" + type);
        objectMap.put("contentid", "" + contentId);
        objectMap.put("playstate", "" + playMode);
        objectMap.put("contenttime", concatenateMilliseconds(contentTime, 0));
        objectMap.put("configsetid", "" + configSetId);
        objectMap.put("flgrecent", "" + flagRecent);
        // Every value goes into the JSON object as a string, including the numeric fields.
        return new JSONObject(objectMap);
    }
}
