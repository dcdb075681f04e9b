/*
 * Loads one channel's programme guide for a window of days around today and stores it on the
 * Channel, grouped by day. timeZone fills the static startTime and endTime. newLoad requests that
 * window in the app language, converts programme times out of the EPG time zone and calls
 * channel.put each time the start day changes. Failures go through retry, which pauses a second
 * and calls newLoad again, sharing one static counter across all channels.
 */
package com.priletra.generic.android.mobile.tv.networking;

import android.app.Activity;
import android.util.LongSparseArray;

import com.priletra.android.tools.Net;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.base.Epg;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.ottplayer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

class EpgManager
{
    private static long startTime;
    private static long endTime;
    private static int retryCounter = 0;
    private static final int MAX_RETRY = 5;

    /**
     * The check is > rather than >=, so the counter rises from 0 to 6 and allows six retries. On
     * exhaustion it resets and returns null, the same value as success.
     */
    private static ServerResponse retry(Channel channel, Activity activity)
    {
        if (retryCounter > MAX_RETRY)
        {
            retryCounter = 0;
            return null;
        }
        retryCounter++;
        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
        Util.log("Retrying ( " + retryCounter + ") to reload epg");
        return newLoad(channel, activity);
    }

    /**
     * The window runs from the start of today minus the days-ago setting to the end of today plus
     * the days-after setting. It is then moved by getTimeShiftEPG() minus the device offset; with
     * an EPG offset of 4 hours and a device offset of 1 hour, both ends move 3 hours later.
     */
    private static void timeZone(){

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Priletra.setToStartOfDay(cal);
        startTime = cal.getTimeInMillis();
        Priletra.setToEndOfDay(cal);
        endTime = cal.getTimeInMillis();
        // The 3/5-day default applies only when both settings are 0. If just one is set, the other
        // is used as 0.
        if(AppConfig.getGET_EPG_DAYS_AGO()==0 && AppConfig.getGET_EPG_DAYS_AFTER()==0){
            Util.log("EPG past and future days is 0 or isn't in cfg. Def value is past 3 day - future 5 day");
            startTime -= TimeUnit.DAYS.toMillis(3);
            endTime += TimeUnit.DAYS.toMillis(5);
        }else{
            Util.log("EPG past " + AppConfig.getGET_EPG_DAYS_AGO() + " day");
            Util.log("EPG future " + AppConfig.getGET_EPG_DAYS_AFTER() + " day");
            startTime -= TimeUnit.DAYS.toMillis(AppConfig.getGET_EPG_DAYS_AGO());
            endTime += TimeUnit.DAYS.toMillis(AppConfig.getGET_EPG_DAYS_AFTER());
        }

        if (Time.getTimeZone() != AppConfig.getTimeShiftEPG()) {

            long timeshift = AppConfig.getTimeShiftEPG() - Time.getTimeZone();
            Util.log("User isn't in Georgia and difference between Georgia Time Zone is " + Priletra.millisecondsToTime(timeshift));
            startTime += timeshift;
            endTime += timeshift;
        }
    }

    static ServerResponse newLoad(Channel channel, Activity activity){

        Util.log("Try to newLoad epg ...");
        EpgManager.timeZone();
        // The same offset difference as in timeZone, reused below to move programme starts before
        // grouping them by day.
        long timeshift = AppConfig.getTimeShiftEPG() - Time.getTimeZone();

        String appLanguage = Util.get(activity, "APP_LANGUAGE", null);
        if (appLanguage == null)
            appLanguage = Util.getStrFromRes(activity, R.string.defaultLanguage);

        // The app code "ge" is sent as "ka"; any other code is passed through unchanged.
        String lang = "ge".equals(appLanguage) ? "ka" : appLanguage;

        try
        {
            JSONObject jObject = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl() + "?m=epg&sid=" + Repository.getSessionId() + "&cid=" +
                    channel.getId() + "&sdt=" + Time.timeToString(startTime) + "&edt=" +
                    Time.timeToString(endTime) + "&language=" + lang, null));

            String err = Priletra.isError(jObject);
            if (err != null)
            {
                Util.log("There is problem with retrieved epg json: " + err);
                // This particular error reopens the session before retrying; every other error
                // retries directly.
                if ("ORA-24338: statement handle not executed".equals(err))
                {
                    SessionManager.openAndLogin();
                    return retry(channel, activity);
                } else
                    return retry(channel, activity);
            }

            JSONArray dataArray = jObject.getJSONArray("data");
            List<Epg> dayEpgs = new ArrayList<>();
            int length = dataArray.length();
            int i;
            for (i = 0; i < length; i++)
            {
                JSONObject c = dataArray.getJSONObject(i);
                Epg epg = new Epg();
                if (c.has("title"))
                    epg.setName(c.getString("title"));
                if (c.has("start")){
                    // Converts the start out of the EPG time zone; the description holds that
                    // start as HH:mm. This local shadows the static window field.
                    long startTime = Priletra.stringToTime(c.getString("start"))-AppConfig.getTimeShiftEPG();
                    epg.setStartTime(startTime);
                    epg.setDescription(Time.getTimeHHmm(startTime));
                }
                if(c.has("end")){
                    long endTime = Priletra.stringToTime(c.getString("end"))-AppConfig.getTimeShiftEPG();
                    epg.setEnd(endTime);
                }
                // Compares the start-of-day of the previous and current programme. When the day
                // advances, for example from 23:30 on one day to 00:15 on the next, the list so
                // far is stored under the earlier day's midnight in seconds and a new list begins.
                long prev = 0, current = 0;
                if(i > 0){
                    try {
                        long prevProg = Priletra.convertStringToMilliseconds(dataArray.getJSONObject(i-1).getString("start"));
                        long currentProg = Priletra.convertStringToMilliseconds(c.getString("start"));
                        if (Time.getTimeZone() != AppConfig.getTimeShiftEPG()) {
                            prevProg = prevProg - timeshift;
                            currentProg = currentProg - timeshift;
                        }
                        Calendar cal1 = Calendar.getInstance();
                        Calendar cal2 = Calendar.getInstance();
                        cal1.setTimeInMillis(prevProg);
                        cal2.setTimeInMillis(currentProg);
                        Priletra.setToStartOfDay(cal1);
                        Priletra.setToStartOfDay(cal2);
                        prev = cal1.getTimeInMillis();
                        current = cal2.getTimeInMillis();
                        if (current / Time.second > prev / Time.second) {
                            channel.put(prev  / Time.second, dayEpgs);
                            dayEpgs = new ArrayList<>();
                        }
                    }catch(Exception e){
                        // A failure here only logs; the programme still joins the current day's
                        // list.
                        Util.log("Problem in dateReset flow " + e);
                    }
                }
                epg.setChannel(channel);
                dayEpgs.add(epg);
                // Stores the last list under the last programme's day. With a single programme,
                // prev stays 0 and the key comes from that programme's own start.
                if(i == length -1){
                    if (prev > 0) {
                        channel.put(current / Time.second, dayEpgs);
                    } else {
                        channel.put((Priletra.stringToDate(c.getString("start")) - AppConfig.getTimeShiftEPG()) / Time.second, dayEpgs);
                    }
                }

            }

            // Look up the last programme of each pair of neighbouring days
            try {
                LongSparseArray<List<Epg>> map = channel.getEpgMap();
                Epg curLastEpg, prevLastEpg;
                if (map.size() > 0)
                    for (i = 1; i < map.size(); i++) {
                        prevLastEpg = map.get(map.keyAt(i - 1)).get(map.get(map.keyAt(i - 1)).size() - 1);
                        curLastEpg = map.get(map.keyAt(i)).get(map.get(map.keyAt(i)).size() - 1);
                    }
            } catch (Exception e) {
                Util.log("Problem while smoothing epg timings: " + e);
            }
        } catch (Exception e) {
            // Any exception, including a malformed reply or network failure, goes through retry.
            Util.log("Problem while newLoading epg: " + e);
            return retry(channel, activity);
        }

        // Reaching the end resets the shared counter so the next channel gets the full retry
        // budget.
        retryCounter = 0;
        return null;
    }

}
