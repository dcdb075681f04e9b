/*
 * Holds the app's remote configuration in static volatile fields shared by the whole process, with
 * a getter for each value. Both parse overloads overwrite every field from one JSON object; the
 * URL overload first fetches the text over the network and blocks the calling thread. parse must
 * run before the getters return anything but null, 0 or false. isUserDebuggable can switch
 * debugMode on after a parse, and setVodPixUrl can replace one URL, but a later parse resets both
 * from the new JSON.
 */
package com.priletra.android.tools.config;

import android.app.Activity;

import com.priletra.android.tools.Net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The app's remote configuration, process-wide, filled by {@link #parse}. The configuration is a
 * JSON object whose keys are the names of the values (absent keys give null, 0 or false):
 * <pre>
 * {"middlewareUrl":"https://mw.example/mw/", "statisticsUrl":"https://stat.example/",
 *  "userDataUrl":"https://ud.example/", "searchUrl":"https://search.example/_search",
 *  "vodDetailsUrl":"https://search.example/details/", "posterUrl":"https://img.example/poster/",
 *  "bannerUrl":"https://img.example/banner/", "mediaUrl":"https://media.example/",
 *  "vodPixUrl":"https://pix.example/", "widevineUrl":"https://drm.example/",
 *  "profileUrl":"https://my.example/", "registrationUrl":null, "packageUrl":null,
 *  "SILKIDProxyUrl":"https://id.example/", "disableSilkId":false,
 *  "silkCastProxyUrl":"wss://cast.example/", "isBalancerActivated":false,
 *  "loadBalancerUrl":"https://lb.example/", "loadBalancerLive":"live/",
 *  "clientLibParams":"...", "isAmediatekaOn":true, "miniAppVersion":2900,
 *  "timeShiftMS":0, "timeShiftEPG":14400000, "timeShiftPIX":0,
 *  "GET_EPG_DAYS_AGO":3, "GET_EPG_DAYS_AFTER":5, "mutedPlayer":true, "debugMode":false,
 *  "debugUrl":"https://debug.example/users.json",
 *  "PAYMENT_REDIRECT_URL_EN":"https://pay.example/en", "PAYMENT_REDIRECT_URL_GE":"https://pay.example/ge",
 *  "currentUIStructure":{"pixEnabled":true}}
 * </pre>
 * Times are in ms; "clientLibParams" may also be a JSON object (its text is handed on).
 * The debug permissions at debugUrl are {"users":["user name", ...]} (see {@link #isUserDebuggable}).
 */
public class AppConfig {

    /** Base URL of the middleware (also read as a field by Kotlin callers). */
    public static volatile String middlewareUrl;

    /**
     * volatile makes each single write visible to other threads, but parse writes the fields one
     * by one, so a thread reading during a parse can see some new values next to some old ones.
     */
    private static volatile String statisticsUrl;
    private static volatile String userDataUrl;
    private static volatile String searchUrl;
    private static volatile String vodDetailsUrl;
    private static volatile String posterUrl;
    private static volatile String bannerUrl;
    private static volatile String mediaUrl;
    private static volatile String vodPixUrl;
    private static volatile String widevineUrl;
    private static volatile String profileUrl;
    private static volatile String registrationUrl;
    private static volatile String packageUrl;
    private static volatile String SILKIDProxyUrl;
    /**
     * Boxed so that three states exist: null when the key is absent or JSON null, otherwise true
     * or false.
     */
    private static volatile Boolean disableSilkId;
    private static volatile String silkCastProxyUrl;
    private static volatile boolean isBalancerActivated;
    private static volatile String loadBalancerUrl;
    private static volatile String loadBalancerLive;
    private static volatile String clientLibParams;
    private static volatile boolean isAmediatekaOn;
    private static volatile boolean isPrivacyPolicyAvailable;
    private static volatile int miniAppVersion;
    private static volatile long timeShiftMS;
    private static volatile long timeShiftEPG;
    private static volatile long timeShiftPIX;
    private static volatile int GET_EPG_DAYS_AGO;
    private static volatile int GET_EPG_DAYS_AFTER;
    private static volatile Boolean mutedPlayer;
    private static volatile boolean debugMode;
    private static volatile String debugUrl;
    private static volatile String PAYMENT_REDIRECT_URL_EN;
    private static volatile String PAYMENT_REDIRECT_URL_GE;
    private static volatile UIStructure currentUIStructure;

    /** Fetches the configuration JSON from the URL (blocking) and reads it. */
    public static void parse(Activity activity, String configUrl) throws IOException, JSONException {
        // The JSONObject constructor throws JSONException for text that is not a JSON object
        // before the second overload runs, so a failed fetch or bad text leaves every previous
        // value in place.
        parse(activity, new JSONObject(Net.getStringFromUrl(configUrl, null)));
    }

    /** Reads the configuration JSON; every value not in it is reset to null, 0 or false. */
    public static void parse(Activity activity, JSONObject json) {
        middlewareUrl = str(json, "middlewareUrl");
        statisticsUrl = str(json, "statisticsUrl");
        userDataUrl = str(json, "userDataUrl");
        searchUrl = str(json, "searchUrl");
        vodDetailsUrl = str(json, "vodDetailsUrl");
        posterUrl = str(json, "posterUrl");
        bannerUrl = str(json, "bannerUrl");
        mediaUrl = str(json, "mediaUrl");
        vodPixUrl = str(json, "vodPixUrl");
        widevineUrl = str(json, "widevineUrl");
        profileUrl = str(json, "profileUrl");
        registrationUrl = str(json, "registrationUrl");
        packageUrl = str(json, "packageUrl");
        SILKIDProxyUrl = str(json, "SILKIDProxyUrl");
        // isNull is true for an absent key and for JSON null, giving null. optBoolean also reads
        // the strings "true" and "false" in any case, so "TRUE" gives true, while an unreadable
        // value such as 1 gives false.
        disableSilkId = json.isNull("disableSilkId") ? null : json.optBoolean("disableSilkId");
        silkCastProxyUrl = str(json, "silkCastProxyUrl");
        // Unlike disableSilkId and mutedPlayer, an absent key here gives plain false, so a caller
        // cannot tell it apart from an explicit false.
        isBalancerActivated = json.optBoolean("isBalancerActivated", false);
        loadBalancerUrl = str(json, "loadBalancerUrl");
        loadBalancerLive = str(json, "loadBalancerLive");
        clientLibParams = str(json, "clientLibParams");
        isAmediatekaOn = json.optBoolean("isAmediatekaOn", false);
        isPrivacyPolicyAvailable = json.optBoolean("isPrivacyPolicyAvailable", false);
        // optInt also reads numbers and numeric strings: "2900" gives 2900 and 2900.7 is cut to
        // 2900. A missing or unreadable value gives 0.
        miniAppVersion = json.optInt("miniAppVersion", 0);
        // The three time shifts are in ms. In the class example, 14400000 ms for timeShiftEPG is 4
        // hours. An absent key gives 0.
        timeShiftMS = json.optLong("timeShiftMS", 0);
        timeShiftEPG = json.optLong("timeShiftEPG", 0);
        timeShiftPIX = json.optLong("timeShiftPIX", 0);
        GET_EPG_DAYS_AGO = json.optInt("GET_EPG_DAYS_AGO", 0);
        GET_EPG_DAYS_AFTER = json.optInt("GET_EPG_DAYS_AFTER", 0);
        mutedPlayer = json.isNull("mutedPlayer") ? null : json.optBoolean("mutedPlayer");
        debugMode = json.optBoolean("debugMode", false);
        debugUrl = str(json, "debugUrl");
        PAYMENT_REDIRECT_URL_EN = str(json, "PAYMENT_REDIRECT_URL_EN");
        PAYMENT_REDIRECT_URL_GE = str(json, "PAYMENT_REDIRECT_URL_GE");
        // optJSONObject returns null both for an absent key and for a value that is not an object,
        // such as an array or a string. Either case leaves currentUIStructure null.
        JSONObject ui = json.optJSONObject("currentUIStructure");
        currentUIStructure = ui == null ? null : new UIStructure(ui);
    }

    /** Switches debug mode on when the user is listed in the debug permissions {"users":[...]}. */
    public static void isUserDebuggable(JSONObject debugData, String userName) {
        // A missing "users" key, or one whose value is not an array, returns early and leaves
        // debugMode unchanged.
        JSONArray users = debugData.optJSONArray("users");
        if (users == null || userName == null) {
            return;
        }
        for (int i = 0; i < users.length(); i++) {
            // The match is exact and case-sensitive. The first equal entry sets debugMode and
            // stops the loop. This method only ever sets the flag to true, never back to false.
            if (userName.equals(users.optString(i, null))) {
                debugMode = true;
                return;
            }
        }
    }

    private static String str(JSONObject json, String key) {
        // Any non-null value becomes its text form. A number 2900 becomes "2900", and an object
        // such as "clientLibParams":{"a":1} becomes its compact JSON text {"a":1}. Calling opt
        // only after isNull has returned false keeps toString from running on null.
        return json.isNull(key) ? null : json.opt(key).toString();
    }

    public static String getMiddlewareUrl() {
        return middlewareUrl;
    }

    public static String getStatisticsUrl() {
        return statisticsUrl;
    }

    public static String getUserDataUrl() {
        return userDataUrl;
    }

    public static String getSearchUrl() {
        return searchUrl;
    }

    public static String getVodDetailsUrl() {
        return vodDetailsUrl;
    }

    public static String getPosterUrl() {
        return posterUrl;
    }

    public static String getBannerUrl() {
        return bannerUrl;
    }

    public static String getMediaUrl() {
        return mediaUrl;
    }

    public static String getVodPixUrl() {
        return vodPixUrl;
    }

    /**
     * The value set here lasts only until the next parse, which replaces it with the JSON's
     * "vodPixUrl" or null.
     */
    public static void setVodPixUrl(String url) {
        vodPixUrl = url;
    }

    public static String getWidevineUrl() {
        return widevineUrl;
    }

    public static String getProfileUrl() {
        return profileUrl;
    }

    public static String getRegistrationUrl() {
        return registrationUrl;
    }

    public static String getPackageUrl() {
        return packageUrl;
    }

    public static String getSILKIDProxyUrl() {
        return SILKIDProxyUrl;
    }

    /**
     * null means the configuration did not say. A caller that unboxes the result into a boolean
     * throws NullPointerException in that case.
     */
    public static Boolean getDisableSilkId() {
        return disableSilkId;
    }

    public static String getSilkCastProxyUrl() {
        return silkCastProxyUrl;
    }

    public static boolean getIsBalancerActivated() {
        return isBalancerActivated;
    }

    public static String getLoadBalancerUrl() {
        return loadBalancerUrl;
    }

    public static String getLoadBalancerLive() {
        return loadBalancerLive;
    }

    public static String getClientLibParams() {
        return clientLibParams;
    }

    public static boolean getIsAmediatekaOn() {
        return isAmediatekaOn;
    }

    public static boolean getIsPrivacyPolicyAvailable() {
        return isPrivacyPolicyAvailable;
    }

    /** Lowest app version code the configuration allows; a lower installed version must update. */
    public static int getMiniAppVersion() {
        // An absent or unreadable key gives 0.
        return miniAppVersion;
    }

    public static long getTimeShiftMS() {
        return timeShiftMS;
    }

    public static long getTimeShiftEPG() {
        return timeShiftEPG;
    }

    public static long getTimeShiftPIX() {
        return timeShiftPIX;
    }

    /**
     * Both day counts come straight from the JSON, or are 0 when absent. In the class example they
     * are 3 days back and 5 days ahead.
     */
    public static int getGET_EPG_DAYS_AGO() {
        return GET_EPG_DAYS_AGO;
    }

    public static int getGET_EPG_DAYS_AFTER() {
        return GET_EPG_DAYS_AFTER;
    }

    /**
     * Same three states as getDisableSilkId: null when the key is absent or JSON null.
     */
    public static Boolean isMutedPlayer() {
        return mutedPlayer;
    }

    /**
     * This is true when the configuration says so, or after isUserDebuggable has found the user in
     * the list since the last parse.
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    public static String getDebugUrl() {
        return debugUrl;
    }

    public static String getPAYMENT_REDIRECT_URL_EN() {
        return PAYMENT_REDIRECT_URL_EN;
    }

    public static String getPAYMENT_REDIRECT_URL_GE() {
        return PAYMENT_REDIRECT_URL_GE;
    }

    /**
     * The result is null when "currentUIStructure" is absent or not a JSON object.
     */
    public static UIStructure getCurrentUIStructure() {
        return currentUIStructure;
    }
}
