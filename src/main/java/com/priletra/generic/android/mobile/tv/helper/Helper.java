package com.priletra.generic.android.mobile.tv.helper;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.priletra.android.tools.Util;
import com.priletra.ottplayer.R;

public class Helper {

    /**
     * Intent extra key under which a token is passed to the activity.
     */
    public static final String TOKEN_INTENT = "TOKEN_INTENT_KEY_FROM_ANDROID_DEEP_LINK";
    public static final double RECOMMENDATION_PORTRAIT_DIVIDER = 1.9;
    public static final double SURFACE_VIEW_PORTRAIT_DIVIDER = 1.6;

    public enum Font {
        NBAKADEMIEGEO_BOLD, NBAKADEMIEGEO_MEDIUM, NBAKADEMIEGEO_REGULAR, ONLY_BOLD
    }

    /**
     * All negative and mutually distinct.
     */
    public interface SPECIAL_ID {
        int CHANNEL = -1;
        int RECOMMENDATION = -2;
        int FILTER_ALL = -3;
        int HISTORY = -4;
        int FAVORITE = -5;
    }

    /**
     * Only a null preference is replaced by the default, and it is then stored so later reads find
     * it. An empty string is kept as is. Any failure is logged and swallowed.
     */
    public static void initLanguage(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            String langCode = Util.get(activity, "APP_LANGUAGE", null);
            if (langCode == null) {
                langCode = Util.getStrFromRes(activity, R.string.defaultLanguage);
            }
            Util.add(activity, "APP_LANGUAGE", langCode);
            Util.initLang(activity, langCode);
        } catch (Exception ex) {
            Util.log("Problem initLanguage: " + ex.toString());
        }
    }

    /**
     * A null font throws from the switch. The asset paths must match the file names exactly,
     * including case.
     */
    public static void setFont(Activity activity, TextView textView, Font font) {
        switch (font) {
            case ONLY_BOLD:
                Util.setFont(activity, textView, "fonts/Olney-Bold.ttf");
                break;
            case NBAKADEMIEGEO_BOLD:
                Util.setFont(activity, textView, "fonts/NBAKADEMIEGEO-BOLD.TTF");
                break;
            case NBAKADEMIEGEO_MEDIUM:
                Util.setFont(activity, textView, "fonts/NBAKADEMIEGEO-MEDIUM_0.TTF");
                break;
            case NBAKADEMIEGEO_REGULAR:
                Util.setFont(activity, textView, "fonts/NBAKADEMIEGEO-REGULAR.TTF");
                break;
        }
    }

    /**
     * Same mapping as the TextView overload; keep the two in step.
     */
    public static void setFont(Activity activity, Button button, Font font) {
        switch (font) {
            case ONLY_BOLD:
                Util.setFont(activity, button, "fonts/Olney-Bold.ttf");
                break;
            case NBAKADEMIEGEO_BOLD:
                Util.setFont(activity, button, "fonts/NBAKADEMIEGEO-BOLD.TTF");
                break;
            case NBAKADEMIEGEO_MEDIUM:
                Util.setFont(activity, button, "fonts/NBAKADEMIEGEO-MEDIUM_0.TTF");
                break;
            case NBAKADEMIEGEO_REGULAR:
                Util.setFont(activity, button, "fonts/NBAKADEMIEGEO-REGULAR.TTF");
                break;
        }
    }

    /**
     * Returns a multi-line text; the "Release" mode line is fixed text.
     */
    public static String getAppVersions(Activity activity) {
        if (activity == null) {
            return "activity is null, can not retrieve versions";
        }
        String text = "Apk Mode: Release\n\n";
        text += "App version name: " + Util.getAppVersionName(activity) + "\n";
        text += "App version code: " + Util.getAppVersionCode(activity) + "\n";
        text += "App version data: " + Util.getStrFromRes(activity, R.string.APPVersionName) + "\n\n";
        text += "Tools lib version data: " + Util.getStrFromRes(activity, R.string.PriletraAndroidToolsLibVersionName) + "\n\n";
        text += "Client lib version data: " + Util.getStrFromRes(activity, R.string.PriletraAndroidClientLibVersionName) + "\n\n";
        return text;
    }
}
