/*
 * Reads and writes the VOD quality and language preferences through Util under the fixed keys
 * VOD_QUALITY and VOD_LANGUAGE. The getters fall back when the activity is null: quality to HD's
 * string form, language to an empty string. The setters do nothing if either the activity or the
 * value is null.
 */
package com.priletra.generic.android.mobile.tv.helper

import android.app.Activity

import com.priletra.android.tools.Util
import com.priletra.android.tools.VideoQuality

class HelperPref {
    companion object {
        fun getVodQuality(activity: Activity?) =
            activity?.let {
                Util.get(it, "VOD_QUALITY", VideoQuality.HD.toString())
            } ?: VideoQuality.HD.toString()

        /**
         * The default handed to Util.get is the string resource for defaultLangResId, or
         * defaultLangStr ("en" unless given) when that lookup yields null.
         */
        fun getVodLanguage(activity: Activity?, defaultLangResId: Int, defaultLangStr: String = "en") =
            activity?.let {
                Util.get(it, "VOD_LANGUAGE", Util.getStrFromRes(it, defaultLangResId) ?: defaultLangStr)
            } ?: ""

        fun setVodLanguage(activity: Activity?, lang: String?) {
            if (activity != null && lang != null) {
                Util.add(activity, "VOD_LANGUAGE", lang)
            }
        }

        fun setVodQuality(activity: Activity?, quality: String?) {
            if (activity != null && quality != null) {
                Util.add(activity, "VOD_QUALITY", quality)
            }
        }
    }
}
