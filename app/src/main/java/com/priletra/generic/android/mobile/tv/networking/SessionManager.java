/*
 * Keeps a middleware session open: open() registers the device and stores the returned session id
 * in Repository, and a Runnable posted on a Handler pings the middleware every 30 seconds with
 * that id on a background AsyncTask. When a ping reports the session missing, openAndLogin()
 * reopens it and logs in again. The ping and open() retry their own failed requests, pausing
 * between attempts and counting in static fields, so all state here is static and shared by every
 * caller. keepSessionAlive() starts the ping cycle and stopSessionKeepAlive() ends it; the cycle
 * can start again afterwards because the Runnable is rebuilt when needed.
 */
package com.priletra.generic.android.mobile.tv.networking;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.priletra.android.tools.Net;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.StrPair;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.App;
import com.priletra.generic.android.mobile.tv.helper.FAnalytics;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.ottplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SessionManager {
    private static Handler sessionHandler;
    private static Runnable sessionRunnable;
    /**
     * Delay from one run of the Runnable to the next; each run re-posts itself right after
     * starting its ping task, so pings start every 30 s whether or not the previous one has
     * finished.
     */
    private static long SESSION_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    /**
     * The check runs before the increment, so a failing call makes the first attempt plus 5
     * retries, each retry after a 1 s pause. The keep-alive task counts in tryCounter and open()
     * in openTryCounter, so an open() within a keep-alive retry leaves the keep-alive's count as
     * it is. Each goes back to 0 on success or when giving up.
     */
    private static int MAX_RETRY = 5;
    private static int tryCounter = 0;
    private static int openTryCounter = 0;

    /**
     * Last params that open() used; open(null) falls back to them when no Activity is current, so
     * a reopen from the ping thread can still describe the device.
     */
    private static Params currentParams;

    static {
        // Builds the Runnable when the class loads so keepSessionAlive() finds it ready; after
        // stopSessionKeepAlive() nulls it, keepSessionAlive() builds it again.
        createSessionKeepAliveRunnable();
    }

    private static void createSessionKeepAliveRunnable() {
        sessionRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run starts one ping on the thread pool, so the 1 s pauses and retries below
                // happen off the Handler's thread.
                new AsyncTask<Void, Void, Void>() {
                    private String error = null;
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            error = null;
                            String url = AppConfig.getMiddlewareUrl() + "?m=ska" + "&sid=" + Repository.getSessionId();
                            JSONObject json = new JSONObject(Net.getStringFromUrl(url, (int) TimeUnit.SECONDS.toMillis(2), 0));
                            Util.log("sessionUpdateJson => " + json);
                            error = Priletra.isError(json);
                            if (error != null) {
                                Util.log("session update json contains some error: " + error);
                                // The || short-circuits: for "s_no_session" the code is not read,
                                // while for any other error a missing "code" key makes getInt
                                // throw and the catch below counts a failed attempt. After
                                // openAndLogin() the ping still retries, and the retry rebuilds
                                // the URL with the new session id.
                                if ("s_no_session".equals(error) || json.getInt("code") == 100) {
                                    //open session request and login
                                    openAndLogin();
                                }
                                if (tryCounter == MAX_RETRY) {
                                    tryCounter = 0;
                                    return null;
                                }
                                tryCounter += 1;
                                Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                                // Each retry re-runs the whole method, which clears error and
                                // rebuilds the URL, so only the final attempt decides what
                                // onPostExecute sees.
                                return doInBackground();
                            }

                            tryCounter = 0;
                        }
                        catch (Exception e){
                            Util.log("Problem with session update: " + e.toString());

                            if (tryCounter == MAX_RETRY) {
                                tryCounter = 0;
                                return null;
                            }
                            tryCounter += 1;
                            Util.suspendThread(TimeUnit.SECONDS.toMillis(1));

                            // try again
                            return doInBackground();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Runs on the main thread after the final attempt; error then holds only
                        // that attempt's server error, and analytics hears of the update only when
                        // it is null.
                        if (error == null) {
                            FAnalytics.Companion.updateSession();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Re-posting keeps the cycle going, and once stopSessionKeepAlive() nulls the
                // Handler, a run in progress schedules no more. Removing first leaves at most one
                // pending copy even if keepSessionAlive() posted another.
                if (sessionHandler != null) {
                    sessionHandler.removeCallbacks(this);
                    sessionHandler.postDelayed(this, SESSION_UPDATE_INTERVAL);
                }
            }
        };
    }

    public static void keepSessionAlive() {
        if (sessionRunnable == null) {
            createSessionKeepAliveRunnable();
        }
        if (sessionHandler == null) {
            // new Handler() binds to the calling thread's Looper, so the first call must come from
            // a thread that has one.
            sessionHandler = new Handler();
        }
        sessionHandler.post(sessionRunnable);
    }

    public static void stopSessionKeepAlive(){
        Util.log("stopSessionKeepAlive");
        if(sessionHandler != null) {
            sessionHandler.removeCallbacks(sessionRunnable);
            sessionHandler.removeMessages(0);
        }
        // With both fields null, a later keepSessionAlive() starts a fresh cycle with a new
        // Handler and Runnable.
        sessionHandler = null;
        sessionRunnable = null;
    }

    /**
     * Device description sent with the session open request; setupParams() fills it from the
     * current Activity.
     */
    public static class Params{
        private String deviceId;
        private int playerId;
        private String resolution;
        private int connectionType;
        private String macAddress;
        private String wifiName;

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public int getPlayerId() {
            return playerId;
        }

        public void setPlayerId(int playerId) {
            this.playerId = playerId;
        }

        public String getResolution() {
            return resolution;
        }

        public void setResolution(String resolution) {
            this.resolution = resolution;
        }

        public int getConnectionType() {
            return connectionType;
        }

        public void setConnectionType(int connectionType) {
            this.connectionType = connectionType;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public String getWifiName() {
            return wifiName;
        }

        public void setWifiName(String wifiName) {
            this.wifiName = wifiName;
        }
    }

    /**
     * Returns null when no Activity is current, which makes open() fall back to currentParams.
     */
    private static Params setupParams(){
        final Activity activity = App.getCurrentActivity();
        if (activity == null) {
            return null;
        }
        Params params = new Params();
        params.setDeviceId(Util.getDeviceId(activity));
        params.setConnectionType(Util.getConnectionType(activity));
        params.setMacAddress(Util.getMacAddress(activity));
        params.setPlayerId(Util.getIntFromRes(activity, R.integer.playerID));
        params.setResolution(Util.getResolution(activity));
        params.setWifiName(Util.getWifiName(activity));

        return params;
    }

    /**
     * Resolves params in order: the argument, then a fresh set from the current Activity, then the
     * last set used, and returns null at once if all are null. Every path returns null, so callers
     * read the new session id from Repository. A failing open blocks through the first request
     * plus up to 5 retries with 1 s pauses.
     */
    public static ServerResponse open(Params params){
        long openTime = System.currentTimeMillis();
        Util.log(">>Fetching External Meta Data<< Send session open request");
        if (params == null) {
            params = setupParams();
        }
        if (params == null) {
            params = currentParams;
        }
        if(params == null){
            Util.log("Session params are null, can not open session!!!!!!!!");
            return null;
        }
        // Stored before sending, so later open(null) calls reuse these params even if this attempt
        // fails.
        currentParams = params;
        List<StrPair> strPairList = new ArrayList<StrPair>();
        strPairList.add(new StrPair("device_id1", params.getDeviceId()));
        strPairList.add(new StrPair("device_name", Util.getDeviceName()));
        strPairList.add(new StrPair("device_type", "Android"));
        strPairList.add(new StrPair("player_id", "JNI_" + params.getPlayerId()));
        strPairList.add(new StrPair("ipaddress", Util.getLocalIpAddress()));
        strPairList.add(new StrPair("resolution", params.getResolution()));
        int connection_type = params.getConnectionType();
        strPairList.add(new StrPair("connection_type", Util.convertToStr(connection_type)));
        strPairList.add(new StrPair("time_zone", String.valueOf(Time.getTimeZoneGMT())));
        strPairList.add(new StrPair("os_version", Util.getOSVersion()));
        // The MAC goes out without separators: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", and
        // null becomes an empty string.
        String mac = params.getMacAddress();
        if (mac == null) {
            mac = "";
        }
        if (mac.contains(":")) {
            mac = mac.replaceAll(":", "");
        }
        if (mac.contains(".")) {
            mac = mac.replace(".", "");
        }
        strPairList.add(new StrPair("mac_address", mac));
        // Wi-Fi connection: also send the network name
        if(connection_type == 5){
            strPairList.add(new StrPair("p_ssid", params.getWifiName()));
        }
        JSONObject json = null;
        try {
            json = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl()+"?m=son", strPairList));
        } catch (Exception e) {
            Util.log("Can not open session, there is some problem: "+e.toString());
            if (openTryCounter == MAX_RETRY) {
                openTryCounter = 0;
                return null;
            }
            openTryCounter += 1;
            Util.suspendThread(TimeUnit.SECONDS.toMillis(1));

            // Retries pass the already resolved params, so they do not read the Activity again.
            return open(params);
        }

        Util.log(">>Fetching External Meta Data<< Session open request response in " + (System.currentTimeMillis() - openTime) +" ms" + " is " + json);
        Util.log("Session open request answer: "+json.toString());

        try {
            // A reply that parses can still report an error, and that counts as a failed attempt
            // just like an exception.
            String errorInfo = Priletra.isError(json);
            if (errorInfo != null) {
                Util.log("Session was not open, retrieved data contains error info: " + errorInfo);
                if (openTryCounter == MAX_RETRY) {
                    openTryCounter = 0;
                    return null;
                }
                openTryCounter += 1;
                Util.suspendThread(TimeUnit.SECONDS.toMillis(1));

                return open(params);
            }
        } catch (Exception e){
            Util.log("There is some problem with session json, can not read error info: "+e.toString());

            if (openTryCounter == MAX_RETRY) {
                openTryCounter = 0;
                return null;
            }
            openTryCounter += 1;
            Util.suspendThread(TimeUnit.SECONDS.toMillis(1));

            return open(params);
        }
        String sessionId;
        try{
            // The session id is the "data" string; a reply without it is retried like any other
            // failure.
            sessionId = json.getString("data");
            Repository.setSessionId(sessionId);
        } catch (Exception e){
            Util.log("There is some problem with session json, can not read sessionId: "+e.toString());

            if (openTryCounter == MAX_RETRY) {
                openTryCounter = 0;
                return null;
            }
            openTryCounter += 1;
            Util.suspendThread(TimeUnit.SECONDS.toMillis(1));

            return open(params);
        }
        openTryCounter = 0;
        return null;
    }

    /**
     * Reopens with open(null), then logs in whether or not the open succeeded; the ping task calls
     * this on its background thread, where the blocking retries are allowed.
     */
    public static void openAndLogin(){
        open(null);
        AuthorisationManager.loginTemporarily();
    }

}
