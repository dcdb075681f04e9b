/*
 * Queues playback statistics and sends them to the statistics server once a minute. add() appends
 * to a shared static list and, on first use, creates a Handler that runs the single instance after
 * one interval; each run() sends the queue on an AsyncTask and re-posts itself. sendStatistic()
 * takes the whole queue as a batch, keeps its last entry as an open record carried into the next
 * batch, and on failure puts the batch back ahead of newer entries. clear() stops the cycle and
 * flushes what is left.
 */
package com.priletra.generic.android.mobile.tv.networking;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.priletra.android.tools.Net;
import com.priletra.android.tools.PlayMode;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.helper.Statistic;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsServerParam implements Runnable{
    /**
     * add(), sendStatistic() and putFailedStatisticsBack() change this list only while holding its
     * lock, because adds and sends run on different threads.
     */
    private static List<Statistic> Statistics = new ArrayList<Statistic>();
    private static Handler handler;
    private static StatisticsServerParam statisticsServerParam;
    /**
     * Last entry of the last delivered batch; the next send puts it first so its end time can be
     * set to the start of the entry that followed it.
     */
    private static Statistic lastStatistic;
    private TVFragment mainFragment;
    /**
     * Every setHandler() call sets this; a run() that finds it set clears it and returns without
     * re-posting, which ends the cycle.
     */
    public static boolean disabled = false;
    private Activity activity;

    public StatisticsServerParam(Activity activity) {
        this.activity = activity;
    }

    private static long getInterval(){
        return TimeUnit.MINUTES.toMillis(1);
    }

    public static StatisticsServerParam getInstance(){
        return statisticsServerParam;
    }

    public static Handler getHandler(){
        return handler;
    }

    public static void setHandler(Handler handler){
        StatisticsServerParam.handler = handler;
        disabled = true;
    }

    public static List<Statistic> getStatistics() {
        return Statistics;
    }

    public static void setStatistics(List<Statistic> statistics) {
        Statistics = statistics;
    }

    public static StatisticsServerParam create(TVFragment mainFragment){
        if(statisticsServerParam == null){
            statisticsServerParam = new StatisticsServerParam(mainFragment.getActivity());
        }
        statisticsServerParam.mainFragment = mainFragment;
        return statisticsServerParam;
    }

    public static void add(TVFragment fragment, Statistic statistic){
        if(getHandler() == null){
            Handler handler = new Handler();
            setHandler(handler);
            // The first run comes one interval after the first add(); disabled is cleared after
            // setHandler() set it, so that run goes ahead.
            handler.postDelayed(StatisticsServerParam.create(fragment), getInterval());
            disabled = false;
        }
        if(getStatistics() == null)
            setStatistics(new ArrayList<Statistic>());
        synchronized (getStatistics()) {
            getStatistics().add(statistic);
        }
    }

    public static void clear(TVFragment fragment){
        Util.log("Clear statistics: "+fragment);
        Handler handler = getHandler();
        if (handler != null) {
            if (getInstance() != null)
                handler.removeCallbacks(getInstance());
            handler.removeMessages(0);
            handler.removeCallbacksAndMessages(null);
            setHandler(null);
        }
        // Only a call with a fragment flushes the remaining queue; the send runs on an AsyncTask
        // while the sequence number is reset right away, without waiting for it.
        if(fragment != null) {
            final StatisticsServerParam statisticsServerParam = getInstance();
            if (statisticsServerParam != null) {
                new AsyncTask<StatisticsServerParam, Void, Void>() {
                    @Override
                    protected Void doInBackground(StatisticsServerParam... statisticsServerParams) {
                        statisticsServerParam.sendStatistic();
                        return null;
                    }
                }.execute();
                Statistic.globalSequenceNumber = 0;
                Util.log("Flushing statistics");
            }
        }
    }

    /**
     * Returns at once without a session id. If the queue and lastStatistic are both empty, st has
     * length 0, reading st[-1] throws, and the catch returns with nothing put back.
     */
    public StatisticsServerParam sendStatistic(){
        if(Repository.getSessionId() == null || "".equalsIgnoreCase(Repository.getSessionId()))
            return null;
        Object[] st = null;
        try {
            synchronized (Statistics) {
                List<Statistic> list = Statistics;
                if(list == null)
                    list = new ArrayList<Statistic>(1);
                if(lastStatistic != null)
                    list.add(0, lastStatistic);
                st = list.toArray();
                list.clear();
            }
            Statistic statistic = (Statistic) st[st.length - 1];
            statistic.setFlagRecent(1);
            statistic.setEndTime(System.currentTimeMillis());
            // With two or more entries the first ends where the second starts: a carried-over
            // entry followed by one that started at 5000 gets end time 5000.
            if(st.length > 1){
                ((Statistic) st[0]).setEndTime(((Statistic) st[1]).getStartTime());
            }

            JSONArray array = new JSONArray();
            for(int i = 0; i < st.length; i++) {
                array.put(((Statistic) st[i]).getData());
            }

            try{
                if(mainFragment.getPlayMode() != PlayMode.PAUSE) {
                    statistic.setContentTime(TVFragment.getOldPriletraPlayer().getNowPlayingTime() - AppConfig.getTimeShiftMS());
                }
            } catch (Exception e) {}

            // The last entry is reopened at its own end time, with no end and the recent flag off,
            // so it can be carried into the next batch as lastStatistic.
            statistic.setStartTime(statistic.getEndTime());
            statistic.setEndTime(0L);
            statistic.setFlagRecent(0);

            String statisticStr = array.toString();
            Util.log("sending statistic: " + st.length);
            JSONObject json = null;
            // tz is the GMT offset converted from hours to minutes; an offset of 2 becomes 120.
            json = new JSONObject(Net.getStringFromUrl(AppConfig.getStatisticsUrl()+"?m=add2&sid="+Repository.getSessionId()+"&tz="+TimeUnit.HOURS.toMinutes(Time.getTimeZoneGMT()), statisticStr, "POST"));
            Util.log("retrieved statistic json: "+json.toString(), true);
            String error = isError(json);
            if(error != null) {
                // The refused batch goes back to the queue, so the next send carries it again.
                putFailedStatisticsBack(st);
                return this;
            }
            lastStatistic = (Statistic) st[st.length - 1];
        } catch (Exception e) {
            Util.log("There was some problem, while trying to send statistic: "+e.toString(), true);
            // A batch taken but not delivered goes back to the queue for the next send.
            if (st != null && st.length > 0)
                putFailedStatisticsBack(st);
            return this;
        }
        return this;
    }

    /**
     * A non-zero code means failure and yields the server's message; a reply without "code"
     * throws, and sendStatistic() treats that as a failed send.
     */
    private String isError(JSONObject json)throws JSONException, NullPointerException{
        String errorMessage = null;
        int code = json.getInt("code");
        if(code != 0){
            errorMessage = json.getString("message");
        }
        return errorMessage;
    }

    /**
     * Rebuilds the queue as the failed batch followed by whatever was queued meanwhile, with the
     * batch's last entry no longer flagged recent.
     */
    private void putFailedStatisticsBack(Object[] st){
        try {
            List<Statistic> list = getStatistics();
            synchronized (list) {
                // Entries queued while the batch was out stay after it.
                List<Statistic> queued = new ArrayList<Statistic>(list);
                list.clear();
                Statistic statistic = ((Statistic) st[st.length - 1]);
                statistic.setFlagRecent(0);
                for (int i = 0; i < st.length; i++) {
                    list.add((Statistic) st[i]);
                }
                list.addAll(queued);
                // The previous batch's last entry, if any, is now the queue's first.
                lastStatistic = null;
            }
        } catch (Exception e){}
    }

    @Override
    public void run() {
        if(disabled) {
            disabled = false;
            return;
        }
        // Without a session the run skips sending but keeps the one-minute cycle going, unless
        // clear() has dropped the Handler.
        if(Repository.getSessionId() == null || "".equalsIgnoreCase(Repository.getSessionId())){
            if(handler == null)
                return;
            handler.postDelayed(this, getInterval());
            return;
        }
        create(statisticsServerParam.mainFragment);
        try {
            // The send goes to the thread pool so the request never blocks the Handler's thread;
            // the re-post below does not wait for it.
            new AsyncTask<StatisticsServerParam, Void, Void>() {
                @Override
                protected Void doInBackground(StatisticsServerParam... statisticsServerParams) {
                    sendStatistic();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, statisticsServerParam);
        } catch (Exception e) {
            Util.log("Problem in StatisticsServerParam => run: "+e.toString());
        }
        if (handler == null) {
            return;
        }
        handler.postDelayed(this, getInterval());
    }
}
