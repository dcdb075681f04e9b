/*
 * Builds a fresh Bundle of parameters for each user action or screen and logs it through the
 * analytics instance that MainActivity returns. Standard Firebase event and parameter names are
 * used where they exist, and plain strings such as screen_view otherwise. Every method is
 * stateless and calls logEvent exactly once, through a safe call, so a null from
 * getFirebaseAnalytics() drops the event without error. There is no setup or call order to keep.
 * All screen views share one event name and differ only in their screen_name value.
 */
package com.priletra.generic.android.mobile.tv.helper

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.priletra.android.tools.base.Channel
import com.priletra.android.tools.base.vod.VodCategory
import com.priletra.generic.android.mobile.tv.MainActivity

class FAnalytics {
    companion object {

        /**
         * startingApp and appStarted log the same event with the same ITEM_ID and ITEM_NAME, so
         * CONTENT_TYPE ("Starting App" versus "ApplicationActive") is the only thing that tells
         * the two apart in reports.
         */
        fun startingApp() {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "com.priletra.ottplayer")
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SilkGO")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Starting App")

            MainActivity.getFirebaseAnalytics()?.logEvent("app_open", bundle)
        }

        fun appStarted() {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "com.priletra.ottplayer")
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SilkGO")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ApplicationActive")

            MainActivity.getFirebaseAnalytics()?.logEvent("app_open", bundle)
        }

        /**
         * No CONTENT_TYPE is set here, and ITEM_NAME is the fixed text "Session", so every
         * session_update event carries identical parameters.
         */
        fun updateSession() {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "com.priletra.ottplayer")
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Session")

            MainActivity.getFirebaseAnalytics()?.logEvent("session_update", bundle)
        }

        /**
         * The id is turned into decimal text, so a channel whose id is 42 is sent as ITEM_ID "42";
         * the channel name is passed through unchanged.
         */
        fun selectChannel(channel: Channel) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, channel.id.toString())
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, channel.name)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Channel")

            MainActivity.getFirebaseAnalytics()?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        }

        /**
         * ITEM_ID comes from the category's imageId, and CONTENT_TYPE is one of two fixed labels
         * chosen by the category's boolean check.
         */
        fun selectVod(vodCategory: VodCategory) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, vodCategory.imageId.toString())
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, vodCategory.name)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, if(vodCategory.isAmediateka()) "Amediateka" else "Videoteka")

            MainActivity.getFirebaseAnalytics()?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        }

        fun about() {
            val bundle = Bundle()
            bundle.putString("screen_name", "about")
            MainActivity.getFirebaseAnalytics()?.logEvent("screen_view", bundle)
        }

        /**
         * Sends the same three parameters as selectVod but under ADD_TO_WISHLIST, so a selection
         * and a favourite of the same category carry matching ids.
         */
        fun addToFav(vodCategory: VodCategory) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, vodCategory.imageId.toString())
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, vodCategory.name)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, if(vodCategory.isAmediateka()) "Amediateka" else "Videoteka")
            MainActivity.getFirebaseAnalytics()?.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle)
        }

        /**
         * Overloads the no-argument vod(): this one sends the caller's vodType unchanged as
         * screen_name, while vod() always sends "vod_page".
         */
        fun vod(vodType:String){
            val bundle = Bundle()
            bundle.putString("screen_name", vodType)
            MainActivity.getFirebaseAnalytics()?.logEvent("screen_view", bundle)
        }

        /**
         * Appends a fixed suffix to the type, so a vodType of "x" is logged as screen_name
         * "x_genre_filter_opened"; vodSettings follows the same pattern with "_settings_opened".
         */
        fun filter(vodType:String){
            val bundle = Bundle()
            bundle.putString("screen_name", vodType + "_genre_filter_opened")
            MainActivity.getFirebaseAnalytics()?.logEvent("screen_view", bundle)
        }

        fun vodSettings(vodType: String){
            val bundle = Bundle()
            bundle.putString("screen_name", vodType + "_settings_opened")
            MainActivity.getFirebaseAnalytics()?.logEvent("screen_view", bundle)
        }

        /**
         * This link action, silkUrl, priletraUrl and login set only ITEM_NAME; the three link
         * actions also share SELECT_ITEM, so the fixed name is the only field that separates them.
         */
        fun silkHotLine() {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "call_hotline")
            MainActivity.getFirebaseAnalytics()?.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
        }

        fun silkUrl() {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open_silk_url_in_browser")
            MainActivity.getFirebaseAnalytics()?.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
        }

        fun priletraUrl() {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open_priletra_url_in_browser")
            MainActivity.getFirebaseAnalytics()?.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
        }

        /**
         * Takes no arguments, so the event records that a login happened but nothing about which
         * user.
         */
        fun login() {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "user_logged_in")
            MainActivity.getFirebaseAnalytics()?.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
        }

        /**
         * vodType is used twice: once as CONTENT_TYPE and once inside the event name itself, so
         * "x" produces the event "clear_x_history" and every type becomes its own event.
         */
        fun clearHistory(vodType:String){
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, vodType)
            MainActivity.getFirebaseAnalytics()?.logEvent("clear_"+vodType+"_history", bundle)
        }

        /**
         * The query is sent unchanged as SEARCH_TERM, including an empty string if that is what
         * the caller passes.
         */
        fun search(query: String) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query)
            MainActivity.getFirebaseAnalytics()?.logEvent(FirebaseAnalytics.Event.SEARCH, bundle)
        }

        /**
         * Logs an empty Bundle, so this event carries no search term and cannot be linked to a
         * query on its own.
         */
        fun searched() {
            val bundle = Bundle()
            MainActivity.getFirebaseAnalytics()?.logEvent(FirebaseAnalytics.Event.VIEW_SEARCH_RESULTS, bundle)
        }

        /**
         * home, tv, vod and profile differ only in their fixed screen_name value.
         */
        fun home() {
            val bundle = Bundle()
            bundle.putString("screen_name", "home_page")
            MainActivity.getFirebaseAnalytics()?.logEvent("screen_view", bundle)
        }

        fun tv() {
            val bundle = Bundle()
            bundle.putString("screen_name", "tv_page")
            MainActivity.getFirebaseAnalytics()?.logEvent("screen_view", bundle)
        }

        fun vod() {
            val bundle = Bundle()
            bundle.putString("screen_name", "vod_page")
            MainActivity.getFirebaseAnalytics()?.logEvent("screen_view", bundle)
        }

        fun profile() {
            val bundle = Bundle()
            bundle.putString("screen_name", "profile_page")
            MainActivity.getFirebaseAnalytics()?.logEvent("screen_view", bundle)
        }
    }
}
