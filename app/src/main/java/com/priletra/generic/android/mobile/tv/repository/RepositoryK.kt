/*
 * Keeps the in-memory watch history and favorites for video content and syncs them with the
 * user-data service over HTTP, using Gson for every request and response body. getHistoryAndFavs
 * must run first: it sets the credentials that every later request sends, loads the local
 * shared-preference copies and then fetches the server copy to decide which side wins. The add and
 * remove methods change the lists at once, refresh the visible HomeFragment or VodFragment and
 * send a PUT or DELETE in the background. A 200 reply carries the full user data, and
 * updateHistoryAndFavData rebuilds historyInfo and favoriteIds from it and then notifies
 * VodManager.
 */
package com.priletra.generic.android.mobile.tv.repository

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.priletra.android.tools.Net
import com.priletra.android.tools.Util
import com.priletra.android.tools.base.userdata.HistoryParam
import com.priletra.android.tools.base.userdata.UserData
import com.priletra.android.tools.base.userdata.UserDataParam
import com.priletra.android.tools.base.vod.VodCategory
import com.priletra.android.tools.base.vod.VodPref
import com.priletra.android.tools.config.AppConfig
import com.priletra.generic.android.mobile.tv.App
import com.priletra.generic.android.mobile.tv.home.HomeFragment
import com.priletra.generic.android.mobile.tv.networking.VodManager
import com.priletra.generic.android.mobile.tv.vod.VodFragment
import com.priletra.ottplayer.R
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.doAsync

class RepositoryK {

    companion object {
        /**
         * Set to true only when the server returned no favorites while shared preferences held
         * some; writeLocalFavsToServer resets it after removing the local key.
         */
        var localFavsExisted = false
        /**
         * Playback positions, one VodPref per cover id and newest first after
         * addToHistoryListAndSave; times are kept in milliseconds and converted to seconds only
         * for the server.
         */
        val historyInfo: MutableList<VodPref> = mutableListOf()
        /**
         * Display entries kept beside historyInfo; addToHistoryListAndSave keeps each entry's
         * historyIndex equal to its position.
         */
        var history: MutableList<VodCategory> = mutableListOf()
        var favoriteIds: MutableList<Int> = mutableListOf()// server fav ids for manage add to favorites views
        var favorites: MutableList<VodCategory> = mutableListOf()// local fav list for display fav vod entities in home and vod screens
        /**
         * Read by writeLocalFavsToServer as the content-type segment of each favorite URL, keyed
         * by content id.
         */
        val favContentTypeMap: MutableMap<Int, String> = mutableMapOf()
        /**
         * Only this status counts as success in the background requests; any other code leaves the
         * local lists untouched.
         */
        private const val UPDATE_DATA_RESPONSE_CODE = 200
        /**
         * Assigned at the start of getHistoryAndFavs; any request built before that throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var userDataParam: UserDataParam

        /**
         * Runs its requests on the calling thread: the POST result is used directly as the
         * response string.
         */
        fun getHistoryAndFavs(activity: Activity?) {
            try {
                userDataParam = UserDataParam(Repository.getSessionId(), Repository.getAccount().hash, Repository.getAccount().salt, Repository.getAccount().userName)
                // Local copies are read before the server call so the checks below can compare the
                // two sides.
                getHistory(activity)
                getFavorites(activity)
                val userDataRequest = Gson().toJson(userDataParam).toString()
                val userDataResponse = Net.getStringFromUrl(AppConfig.getUserDataUrl() + "api/v1/user_data", userDataRequest, "POST")
                Util.log("user data: ")
                Util.log(userDataResponse)
                val userData = Gson().fromJson(userDataResponse, UserData::class.java)
                // Local history is uploaded only when the server has none, so an account that
                // already has server history is not overwritten from this device.
                if (userData.history.isEmpty() && historyInfo.isNotEmpty()) {
                    writeLocalHistoryToServer()
                }

                // When a local history existed it stays in historyInfo and server entries are not
                // added, while the preference key is dropped so the next launch loads from the
                // server only.
                if (historyInfo.isNotEmpty()) {
                    Util.log("Remove local history from shared prefs")
                    Util.remove(activity, "HISTORY")
                } else {
                    fillHistory(userData)
                }

                // Example: server has 0 favorites and preferences held 2 ids, so the flag becomes
                // true and favoriteIds keeps just those 2 for writeLocalFavsToServer. Otherwise
                // server ids are appended after any local ids already in the list.
                localFavsExisted = (userData.favorites.isEmpty() && favoriteIds.isNotEmpty())
                if (!localFavsExisted) {
                    fillFavs(userData)
                }
            } catch (e: Exception) {
                Util.log("problem in getHistoryAndFavs => $e")
            }
        }

        /**
         * Appends to historyInfo without clearing it; updateHistoryAndFavData clears first, and
         * getHistoryAndFavs calls this only when historyInfo is empty.
         */
        @Synchronized
        private fun fillHistory(userData: UserData) {
            userData.history.forEach {

                val vodPref = VodPref()
                vodPref.id = it.cover_id.toInt()
                if (it.movie != null) {
                    // Server values are seconds, for example 90 becomes 90000 ms.
                    vodPref.duration = TimeUnit.SECONDS.toMillis(it.movie!!.duration)
                    vodPref.time = TimeUnit.SECONDS.toMillis(it.movie!!.current_time)
                    vodPref.setIsAmediateka("amedia" == it.content_type)
                    vodPref.setIsSeries(false)
                } else if (it.seasons != null) {
                    vodPref.setIsSeries(true)
                    vodPref.setIsAmediateka("amedia" == it.content_type)
                    // Gson parses untyped JSON objects into LinkedTreeMap and numbers into Double,
                    // hence these casts; a missing "last" entry or a value of another type throws
                    // and stops the fill.
                    val seasons = it.seasons as LinkedTreeMap<String, Any>
                    val last = seasons["last"] as LinkedTreeMap<String, Any>
                    vodPref.seasonIndex = (last["season_index"] as Double).toInt()
                    vodPref.seriesIndex = (last["episode_index"] as Double).toInt()
                    vodPref.duration = TimeUnit.SECONDS.toMillis((last["duration"] as Double).toLong())
                    vodPref.time = TimeUnit.SECONDS.toMillis((last["current_time"] as Double).toLong())

                    // Every key besides "last" is a season index mapping episode indexes to their
                    // times, stored under a "season,episode" key such as "1,3" for season 1,
                    // episode 3.
                    for (seasonIndex in seasons.keys) {
                        if (seasonIndex == "last") {
                            continue
                        }
                        val seasonMap = seasons[seasonIndex] as LinkedTreeMap<String, Any>
                        for (seriesIndex in seasonMap.keys) {
                            val seriesInfo = seasonMap[seriesIndex] as LinkedTreeMap<String, Any>
                            vodPref.seriesTimesMap["$seasonIndex,$seriesIndex"] = vodPref.SeriesTimes().apply {
                                duration = TimeUnit.SECONDS.toMillis((seriesInfo["duration"] as Double).toLong())
                                time = TimeUnit.SECONDS.toMillis((seriesInfo["current_time"] as Double).toLong())
                            }
                        }
                    }
                }
                // An entry with neither movie nor seasons is still added, holding only its id and
                // default values.
                historyInfo.add(vodPref)
            }
            Util.log("filled history with server data=> ${historyInfo.size}")
        }

        /**
         * Sends one PUT per history entry on the calling thread and ignores the replies.
         * Milliseconds are truncated to seconds, for example 90500 ms is sent as 90.
         */
        private fun writeLocalHistoryToServer() {
            Util.log("Writing local history to server")

            historyInfo.forEach {
                val baseUrl = AppConfig.getUserDataUrl() + "api/v1/history/" + it.id
                val content_type: String = if (it.isAmediateka) "amedia" else "vod"
                val coverId: String = it.id.toString()

                val historyParam: HistoryParam = HistoryParam(content_type, coverId, TimeUnit.MILLISECONDS.toSeconds(it.time), TimeUnit.MILLISECONDS.toSeconds(it.duration), userDataParam)
                val json = Gson().toJson(historyParam).toString()

                // The last-watched episode goes first, then one PUT per stored episode; a missing
                // time or duration is sent as 0.
                if (it.isSeries) {
                    Net.getStringFromUrl("$baseUrl?season_index=${it.seasonIndex}&episode_index=${it.seriesIndex}", json, "PUT")
                    for (index in it.seriesTimesMap.keys) {
                        // Splits the "season,episode" key written by fillHistory back into its two
                        // indexes.
                        val indexes = index.split(",".toRegex())
                        val indexesUrl = "$baseUrl?season_index=${indexes[0]}&episode_index=${indexes[1]}"
                        val indexesHistoryParam: HistoryParam = HistoryParam(content_type, coverId, TimeUnit.MILLISECONDS.toSeconds(it.seriesTimesMap[index]?.time ?: 0), TimeUnit.MILLISECONDS.toSeconds(it.seriesTimesMap[index]?.duration
                                ?: 0), userDataParam)
                        val indexesJson = Gson().toJson(indexesHistoryParam).toString()
                        Net.getStringFromUrl(indexesUrl, indexesJson, "PUT")

                    }
                } else {
                    Net.getStringFromUrl(baseUrl, json, "PUT")
                }
            }
        }

        /**
         * The stored value is JSON objects joined by ";"; clearing first keeps repeated calls from
         * duplicating entries, and an absent key leaves the list empty.
         */
        private fun getHistory(activity: Activity?) {
            try {
                historyInfo.clear()
                val vodData = Util.get(activity, "HISTORY", null) ?: return
                val vodInfoArray = vodData.split(";".toRegex()).toTypedArray()
                for (vodInfo in vodInfoArray) {
                    // The trailing ";" written by saveHistoryInSharedPref leaves an empty last
                    // piece, skipped here.
                    if (!Util.isEmptyOrNull(vodInfo)) {
                        val vodPref = Gson().fromJson(vodInfo, VodPref::class.java)
                        historyInfo.add(vodPref)
                    }
                }
                Util.log("Local history retrieved form shared prefs: ${historyInfo.size}")
            } catch (e: Exception) {
                Util.log("Problem in getHistory: $e")
            }
        }

        /**
         * Moves the item to the front of historyInfo and history, capping each at the historySize
         * integer resource; for example with a cap of 20, adding a 21st distinct item drops the
         * oldest one.
         */
        @Synchronized
        fun addToHistoryListAndSave(activity: Activity?, vodCategory: VodCategory?) {
            if (activity == null || vodCategory == null) {
                return
            }
            try {
                val historySize = Util.getIntFromRes(activity, R.integer.historySize)
                val vodPref = vodCategory.vodPref

                // Removing the old entry with the same id keeps each cover at most once in
                // historyInfo.
                for (i in 0 until historyInfo.size) {
                    if (historyInfo[i].id == vodPref.id) {
                        historyInfo.removeAt(i)
                        break
                    }
                }
                historyInfo.add(0, vodPref)
                if (historyInfo.size > historySize) {
                    historyInfo.removeLast()
                }
                // The request runs in the background; its 200 reply later rebuilds historyInfo
                // from server data, so the order set here can be replaced by the server's.
                saveHistoryToServer(vodPref)
                // The entry is removed by equality and then by imageId, so a different instance
                // for the same content is also replaced; the loop stops right after its removal,
                // avoiding a ConcurrentModificationException.
                history.remove(vodCategory)
                for (vod in history) {
                    if (vod.imageId == vodCategory.imageId) {
                        history.remove(vod)
                        break
                    }
                }
                history.add(0, vodCategory)
                // Numbering happens before trimming, so the dropped last entry is the only one
                // whose index exceeds the cap.
                for (i in 0 until history.size) {
                    history[i].historyIndex = i
                }
                if (history.size > historySize) {
                    history.removeLast()
                }

                // Only these two fragment types are refreshed; an activity that is not an
                // AppCompatActivity throws ClassCastException, which the catch below logs.
                val currentFragment = Util.getCurrentFragment((activity as AppCompatActivity), R.id.fragmentContainer)
                if (currentFragment is HomeFragment) {
                    currentFragment.refreshHistory()
                } else if (currentFragment is VodFragment) {
                    currentFragment.refreshHistory()
                }
            } catch (e: Exception) {
                Util.log("Problem in addToHistoryListAndSave id: $e", Util.LogType.ERROR)
            }

        }

        /**
         * Writes the ";"-joined JSON format that getHistory parses.
         */
        private fun saveHistoryInSharedPref(activity: Activity) {
            var vodData = ""
            for (i in 0 until historyInfo.size) {
                vodData += Gson().toJson(historyInfo[i]) + ";"
            }
            Util.log("Vod sharedPref String data => $vodData")
            Util.add(activity, "HISTORY", vodData)
        }

        /**
         * The URL and body are built on the caller's thread and the request is sent with anko's
         * doAsync. Example: series id 42 at season 1, episode 3 gives
         * .../api/v1/history/42?season_index=1&episode_index=3.
         */
        fun saveHistoryToServer(vodPref: VodPref) {
            var url = AppConfig.getUserDataUrl() + "api/v1/history/" + vodPref.id
            val content_type: String = if (vodPref.isAmediateka) "amedia" else "vod"
            if (vodPref.isSeries) {
                url += "?season_index=${vodPref.seasonIndex}&episode_index=${vodPref.seriesIndex}"
            }

            val coverId: String = vodPref.id.toString()
            val time: Long = TimeUnit.MILLISECONDS.toSeconds(vodPref.time)//seconds
            val duration: Long = TimeUnit.MILLISECONDS.toSeconds(vodPref.duration)//seconds

            val historyParam: HistoryParam = HistoryParam(content_type, coverId, time, duration, userDataParam)
            val json = Gson().toJson(historyParam).toString()

            doAsync {
                val connection = Net.getHttpURLConnection(url, json, "PUT")
                Util.log("History save response code => ${connection?.responseCode}")

                // A 200 reply body holds the full user data, which replaces local history and
                // favorites.
                if (connection != null && connection.responseCode == UPDATE_DATA_RESPONSE_CODE) {
                    val response: String = Net.getStringFrom(connection)
                    Util.log("History save response  => $response")
                    val userData = Gson().fromJson(response, UserData::class.java)
                    if (userData != null) {
                        updateHistoryAndFavData(userData)
                    }
                }
            }
        }


        /**
         * Appends to the end of history only, skipping content already present by imageId or by
         * equality; historyInfo and the server are untouched.
         */
        fun addToHistoryList(vodCategory: VodCategory) {
            try {
                for (vod in history) {
                    if (vod.imageId == vodCategory.imageId) {
                        return
                    }
                }
                if (history.contains(vodCategory)) {
                    return
                }
                history.add(vodCategory)
            } catch (e: Exception) {
                Util.log("Problem in addToHistoryList => $e")
            }
        }

        /**
         * Deletes the whole history collection; local lists change only when the server answers
         * 200 with user data.
         */
        fun clearAllHistoryFromServer() {
            doAsync {
                val url = AppConfig.getUserDataUrl() + "api/v1/history/"
                val connection = Net.getHttpURLConnection(url, Gson().toJson(userDataParam).toString(), "DELETE")
                Util.log("History clear response code => ${connection?.responseCode}")

                if (connection != null && connection.responseCode == UPDATE_DATA_RESPONSE_CODE) {
                    val response: String = Net.getStringFrom(connection)
                    Util.log("History clear response  => $response")
                    val userData = Gson().fromJson(response, UserData::class.java)
                    if (userData != null) {
                        updateHistoryAndFavData(userData)
                    }
                }
            }
        }

        /**
         * Favorites are stored as ids separated by ":"; clearing first keeps repeated loads from
         * duplicating ids.
         */
        private fun getFavorites(activity: Activity?) {
            try {
                favoriteIds.clear()
                val favoritesInfo = Util.get(activity, "FAVORITE", null) ?: return
                for (info in favoritesInfo.split(":".toRegex()).toTypedArray()) {
                    favoriteIds.add(info.toInt())
                }
                Util.log("Fav data size from shared pref => ${favoriteIds.size}")
            } catch (e: Exception) {
                Util.log("Problem in getFavorites: $e")
            }
        }


        /**
         * Sends one PUT per id on the calling thread, one after another, with the content type
         * taken from favContentTypeMap. The preference key is removed only while localFavsExisted
         * is set.
         */
        fun writeLocalFavsToServer() {
            favoriteIds.forEach {
                Net.getStringFromUrl(AppConfig.getUserDataUrl() + "api/v1/favorites/" + favContentTypeMap[it] + "/" + it, Gson().toJson(userDataParam).toString(), "PUT")
            }
            if (localFavsExisted) {
                localFavsExisted = false
                Util.log("Remove local favs from shared prefs")
                Util.remove(App.getCurrentActivity(), "FAVORITE")
            }
            Util.log("Local favs was written to server ${favoriteIds.size}")
        }

        /**
         * Appends server content ids without clearing; updateHistoryAndFavData clears beforehand.
         */
        private fun fillFavs(userData: UserData) {
            userData.favorites.forEach {
                favoriteIds.add(it.content_id)
            }
            Util.log("Favs was filled => ${favoriteIds.size}")
        }


        /**
         * Appends unless an entry with the same imageId is already listed; favoriteIds is not
         * touched.
         */
        fun addToFavoriteList(vodCategory: VodCategory) {
            try {
                for (i in 0 until favorites.size) {
                    if (vodCategory.imageId == favorites[i].imageId) {
                        return
                    }
                }
                favorites.add(vodCategory)
            } catch (e: Exception) {
                Util.log("Problem in addToHistory id: $e")
            }
        }

        @Synchronized
        fun addFavoriteListAndSave(activity: Activity?, vodCategory: VodCategory) {
            if (activity == null) {
                return
            }
            try {
                val id = vodCategory.imageId
                favorites.remove(vodCategory)
                favoriteIds.add(id)

                saveFavToServer(vodCategory)

                // Removes a different instance with the same imageId, so the item appears only
                // once after the add below.
                for (i in 0 until favorites.size) {
                    if (favorites[i].imageId == vodCategory.imageId) {
                        favorites.removeAt(i)
                        break
                    }
                }
                favorites.add(vodCategory)
                val currentFragment = Util.getCurrentFragment((activity as AppCompatActivity), R.id.fragmentContainer)
                if (currentFragment is HomeFragment) {
                    currentFragment.refreshFavorites()
                } else if (currentFragment is VodFragment) {
                    currentFragment.refreshFavorites()
                }
            } catch (e: Exception) {
                Util.log("Problem in addFavorite id: $e")
            }
        }

        /**
         * Example: ids 5 and 7 are stored as "5:7:".
         */
        private fun saveFavInSharedPref(activity: Activity) {
            var id = ""
            for (i in favoriteIds) {
                id += "$i:"
            }
            Util.add(activity, "FAVORITE", id)
        }

        /**
         * Example: a non-Amediateka item with imageId 42 is sent as a PUT to
         * .../api/v1/favorites/vod/42, with the credentials as the body.
         */
        private fun saveFavToServer(vodCategory: VodCategory) {
            val content_type: String = if (vodCategory.isAmediateka) "amedia" else "vod"

            val json = Gson().toJson(userDataParam).toString()
            var url = AppConfig.getUserDataUrl() + "api/v1/favorites/$content_type/${vodCategory.imageId}"
            doAsync {
                val connection = Net.getHttpURLConnection(url, json, "PUT")
                Util.log("Fav save response code => ${connection?.responseCode}")

                if (connection != null && connection.responseCode == UPDATE_DATA_RESPONSE_CODE) {
                    val response: String = Net.getStringFrom(connection)
                    Util.log("Fav save response  => $response")
                    val userData = Gson().fromJson(response, UserData::class.java)
                    if (userData != null) {
                        updateHistoryAndFavData(userData)

                    }
                }
            }
        }

        @Synchronized
        fun removeFavorite(activity: Activity?, vodCategory: VodCategory) {
            if (activity == null) {
                return
            }
            try {
                val id = vodCategory.imageId
                favoriteIds.remove(id)

                removeFavFromServer(vodCategory)

                for (i in 0 until favorites.size) {
                    if (favorites[i].imageId == vodCategory.imageId) {
                        favorites.removeAt(i)
                        break
                    }
                }

                val currentFragment = Util.getCurrentFragment((activity as AppCompatActivity), R.id.fragmentContainer)
                if (currentFragment is HomeFragment) {
                    currentFragment.refreshFavorites()
                } else if (currentFragment is VodFragment) {
                    currentFragment.refreshFavorites()
                }
            } catch (e: Exception) {
                Util.log("Problem in removeFavorite id: $e")
            }

        }

        /**
         * Writes the same ":"-separated format as saveFavInSharedPref from the remaining ids.
         */
        private fun removeFavInSharedPref(activity: Activity) {
            var id = ""
            for (i in favoriteIds) {
                id += "$i:"
            }
            Util.add(activity, "FAVORITE", id)
        }

        /**
         * Builds the same URL as saveFavToServer but sends a DELETE, handling the reply in the
         * same way.
         */
        private fun removeFavFromServer(vodCategory: VodCategory) {
            val content_type: String = if (vodCategory.isAmediateka) "amedia" else "vod"

            val json = Gson().toJson(userDataParam).toString()
            var url = AppConfig.getUserDataUrl() + "api/v1/favorites/$content_type/${vodCategory.imageId}"

            doAsync {
                val connection = Net.getHttpURLConnection(url, json, "DELETE")
                Util.log("Fav remove response code => ${connection?.responseCode}")

                if (connection != null && connection.responseCode == UPDATE_DATA_RESPONSE_CODE) {
                    val response: String = Net.getStringFrom(connection)
                    Util.log("Fav remove response  => $response")
                    val userData = Gson().fromJson(response, UserData::class.java)
                    if (userData != null) {
                        updateHistoryAndFavData(userData)
                    }
                }
            }
        }

        @Synchronized
        fun updateHistoryAndFavData(userData: UserData) {
            Util.log("update everything => ${userData}")
            historyInfo.clear()
            fillHistory(userData)
            favoriteIds.clear()
            fillFavs(userData)
            VodManager.updateHistoryAndFavData()
        }

    }
}
