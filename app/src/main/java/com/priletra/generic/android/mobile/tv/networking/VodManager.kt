/*
 * Loads the VOD category tree from the middleware in two levels and keeps history and favorites
 * linked to the loaded entries. load fetches the top level for a root id into either the
 * amediateka or the videoteka list held by Repository, counts the entries that are categories in
 * threadCounter, and starts one loadChildVod per counted entry. Each child load fills that entry's
 * children and genreList and ends with one threadFinished; when the counter reaches zero,
 * taskFinished reports completion to NetworkTaskKt. updateHistoryAndFavData rebuilds RepositoryK's
 * history and favorites from the loaded children and refreshes the visible home or VOD screen.
 */
package com.priletra.generic.android.mobile.tv.networking

import androidx.appcompat.app.AppCompatActivity
import com.priletra.android.tools.Net
import com.priletra.android.tools.Priletra
import com.priletra.android.tools.Util
import com.priletra.android.tools.base.vod.VodCategory
import com.priletra.android.tools.config.AppConfig
import com.priletra.generic.android.mobile.tv.App
import com.priletra.generic.android.mobile.tv.home.HomeFragment
import com.priletra.generic.android.mobile.tv.repository.Repository
import com.priletra.generic.android.mobile.tv.repository.RepositoryK
import com.priletra.generic.android.mobile.tv.vod.VodFragment
import com.priletra.ottplayer.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * One instance tracks one load: its threadCounter and its monitor are shared by the load and all
 * the child loads that load starts.
 */
class VodManager {

    /**
     * Number of child loads still pending. It is raised once per counted category in load and
     * lowered once by each loadChildVod call, whichever path that call ends on.
     */
    @Volatile
    internal var threadCounter = 0
    /**
     * Request attempts per loadVod call. Three failed attempts can add up to 900 ms of pauses,
     * since each failure that does not trigger a re-login waits 300 ms.
     */
    private val maxAttempts = 3

    companion object {
        /**
         * Synchronized on the companion, so two rebuilds never interleave their clear and add
         * steps. Only entries one level down, the children of each top-level category, are
         * searched, so matches appear only after loadChildVod has filled those children.
         */
        @Synchronized
        fun updateHistoryAndFavData() {
            try {
                // When logged out nothing is cleared, so the old history and favorites stay as
                // they were.
                if (!Repository.isLoggedIn()) return

                Util.log("Trying to update history data")
                val repositoryK = RepositoryK
                repositoryK.history.clear()

                for (i in repositoryK.historyInfo.indices) {
                    val vodPref = repositoryK.historyInfo[i]
                    // The flag picks the tree to search: amediateka entries in this pass, all
                    // others in the second pass, so amediateka matches are added first.
                    if (!vodPref.isAmediateka) continue

                    Repository.getaMediatekaList().forEach { amediaCat ->

                        for (category in amediaCat.children) {
                            if (vodPref.id == category.imageId){
                                category.vodPref = vodPref
                                // historyIndex keeps the entry's position in historyInfo; for
                                // example, the third saved entry gets 2.
                                category.historyIndex = i
                                repositoryK.addToHistoryList(category)
                                Util.log("history updated for amedia => ${category.name}")
                                // break leaves only this parent's children. The other top-level
                                // categories are still searched, so an id found under two parents
                                // is added once per parent.
                                break
                            }
                        }
                    }
                }

                for (i in repositoryK.historyInfo.indices) {
                    val vodPref = repositoryK.historyInfo[i]
                    if (vodPref.isAmediateka) continue

                    Repository.getVideotekaList().forEach { videoCat ->

                        for (category in videoCat.children) {
                            if (vodPref.id == category.imageId){
                                category.vodPref = vodPref
                                category.historyIndex = i
                                repositoryK.addToHistoryList(category)
                                Util.log("history updated for vod  => ${category.name}")
                                break
                            }
                        }
                    }
                }

                repositoryK.favorites.clear()

                // Favorite ids carry no tree flag, so each id is searched in both trees, and an id
                // found in both is passed to addToFavoriteList once per match.
                repositoryK.favoriteIds.forEach { favId ->
                    Repository.getaMediatekaList().forEach { amediaCat ->
                        for (category in amediaCat.children) {

                            if (favId == category.imageId){
                                Util.log("Fav updated amedia => ${category.name}")
                                repositoryK.addToFavoriteList(category)
                                break
                            }
                        }
                    }
                }

                repositoryK.favoriteIds.forEach { favId ->
                    Repository.getVideotekaList().forEach { videoCat ->
                        for (category in videoCat.children) {

                            if (favId == category.imageId){
                                Util.log("Fav updated vod => ${category.name}")
                                repositoryK.addToFavoriteList(category)
                                break
                            }
                        }
                    }
                }

                Util.log("History/Fav data was updated")

                Util.log("Refreshing ui on user data update")
                // With no current activity, no refresh happens, but the data rebuilt above still
                // stands.
                App.currentActivity?.let {
                    // Moves the refresh to the main thread. Because this block runs later, the
                    // outer catch cannot see its errors, so it has its own handler.
                    it.runOnUiThread {
                        try {
                            val currentFragment = Util.getCurrentFragment(it as AppCompatActivity, R.id.fragmentContainer)

                            // Only the home and VOD screens are refreshed; any other fragment is
                            // left as is.
                            if (currentFragment is HomeFragment) {
                                currentFragment.refreshFavorites()
                                currentFragment.refreshHistory()
                            } else if (currentFragment is VodFragment) {
                                currentFragment.refreshFavorites()
                                currentFragment.refreshHistory()
                            }

                            Util.log("Refreshing ui is done on user data update")
                        } catch (e: Exception) {
                            Util.log("Problem, while trying to refresh ui after user data update => $e", Util.LogType.ERROR)
                        }
                    }
                }
            } catch (e: Exception) {
                Util.log("Problem while updating user data => $e", Util.LogType.ERROR)
            }
        }
    }

    fun load(rootId: Int) {
        // Request, parsing and list building run off the main thread.
        doAsync {
            try {
                var vodJson = loadVod(rootId)
                // These early returns skip the counter offset at the end, so completion is
                // reported directly with taskFinished instead. The same applies to an empty data
                // array below.
                if (vodJson == null) {
                    uiThread {
                        taskFinished()
                    }
                    return@doAsync
                }

                Util.log("Trying to load vod  from server...")
                val vodArr = vodJson.getJSONArray("data")
                val size = vodArr.length()

                if (size <= 0) {
                    uiThread {
                        taskFinished()
                    }
                    return@doAsync
                }

                // rootId 4 selects the amediateka list and any other value the videoteka list. An
                // existing list is cleared and refilled in place, so holders of that list see the
                // new entries; if none exists, a new one is created and stored.
                val currentList = (if (rootId == 4) Repository.getaMediatekaList() else Repository.getVideotekaList())?.apply { clear() }
                        ?: ArrayList<VodCategory>().also {
                            if (rootId == 4) Repository.setaMediatekaList(it) else Repository.setVideotekaList(it)
                        }

                // A bad entry is logged and skipped by the inner catch, so the rest of the array
                // is still parsed.
                for (i in 0..size - 1) {
                    try {
                        val categoryJson = vodArr.getJSONObject(i)
                        val category = VodCategory()
                        category.isAmediateka = (rootId == 4)
                        category.name = categoryJson.getString("name")
                        category.id = categoryJson.getInt("id")

                        if (!category.isAmediateka) {

                            // Karaoke is dropped only from the videoteka tree, matched by name in
                            // any case or by its id, before it can be counted or added.
                            if (category.name.equals("Karaoke", true) || category.id == 13401) {
                                continue  //Skip Karaoke category
                            }
                        }

                        category.description = categoryJson.getString("descr")
                        category.parentId = categoryJson.getInt("parid")
                        category.vodId = categoryJson.getInt("vodid")
                        category.category = categoryJson.getInt("type")
                        category.imageId = categoryJson.getInt("coverid")
                        val flugNum = categoryJson.getInt("flagnum")
                        category.flugNum = flugNum
                        category.type = categoryJson.getInt("type")
                        // expandable and series both take the raw flagnum.
                        category.expandable = flugNum
                        category.series = flugNum
                        // The poster source follows the tree, while the banner always comes from
                        // AMediatekaManager.
                        category.posterUrl = if (rootId == 4) AMediatekaManager.getPosterUrl(category.imageId) else VideotekaManager.getPosterUrl(category.imageId)
                        category.bannerUrl = AMediatekaManager.getBannerUrl(category.imageId)

                        // All counting ends before any child load starts, because the starts are
                        // issued in the next loop, so the counter already holds the full number
                        // when the first child finishes.
                        if (category.isCategory()) {
                            threadCounter++   //count if there is some category under vod
                        }

                        currentList.add(category)

                    } catch (e: Exception) {
                        Util.log("Problem, while parsing vod, so skipping this single vod => $e", Util.LogType.ERROR)
                    }
                }

                currentList.indices.forEach {
                    val vodCategory = currentList[it]

                    if (vodCategory != null && vodCategory.isCategory()) {

                        // Each start is posted to the main thread, where loadChildVod begins its
                        // own background task.
                        uiThread {
                            loadChildVod(vodCategory)   //load child vod for every child vod category
                        }
                    }
                }

            } catch (e: Exception) {
                // After an error here, execution falls through to the offset below. Counted
                // children still drive completion, and if none were counted, completion fires at
                // once.
                Util.log("Problem, while loading vod => $e", Util.LogType.ERROR)
            }

            // Net zero change. It lets the counter reach zero, and completion fire, when no
            // category was counted. Locked like threadFinished, which child loads may run meanwhile.
            synchronized(this@VodManager) { threadCounter++ }  //offset the decrement done by threadFinished
            threadFinished()
        }
    }

    /**
     * Returns the first response without an error, or null after maxAttempts failed attempts. Any
     * exception, from the network or from JSON parsing, ends all attempts at once.
     */
    internal fun loadVod(par: Int, probableErrorStr: String = "Empty tree"): JSONObject? {
        //par => parent id
        return try {
            for (i in 1..maxAttempts) {
                val now = System.currentTimeMillis()
                // cnt=1000 asks for up to that many entries per call. The URL is rebuilt on each
                // attempt, so an attempt after a re-login uses whatever session id Repository
                // holds by then.
                val vodStr = Net.getStringFromUrl("${AppConfig.middlewareUrl}?m=vod-tree-append&sid=${Repository.getSessionId()}&par=$par&prv=0&cnt=1000&src=0", null)
                val vodJson = JSONObject(vodStr)
                val exTime = System.currentTimeMillis() - now
                Util.log(">>Fetching External Meta Data<< Vod tree response for par: $par is " + vodJson.toString().toByteArray().size + " Bytes in " + exTime + " ms is => $vodJson")
                val errorMsg = Priletra.isError(vodJson)

                // Priletra.isError gives null for a usable response, or otherwise the message
                // compared below.
                if (errorMsg == null) {
                    return vodJson
                }

                Util.log("Returned vod json contains some error => $errorMsg", Util.LogType.ERROR)

                // Only the expected message together with code 404 calls
                // SessionManager.openAndLogin before the next attempt; any other error waits 300
                // ms. load relies on the default "Empty tree", while loadChildVod passes "Vod not
                // found".
                if (probableErrorStr == errorMsg && vodJson.getInt("code") == 404) {
                    SessionManager.openAndLogin()
                } else {
                    Util.suspendThread(300)
                }
            }

            // Reached after three error responses in a row.
            null
        } catch (e: Exception) {
            Util.log("Problem while loading vod => $e", Util.LogType.ERROR)
            null
        }
    }

    /**
     * Every path through this method calls threadFinished exactly once, which keeps the count
     * raised in load balanced.
     */
    internal fun loadChildVod(vodCategory: VodCategory?) {
        if (vodCategory == null) {
            threadFinished()  //nothing to load for a missing category
            return
        }

        // The fetch and parsing run in the background, while threadFinished is posted back to the
        // main thread on each exit.
        doAsync {
            try {
                Util.log("Trying to load child vod from server...")
                val vodJson = loadVod(vodCategory.id, "Vod not found")

                if(vodJson == null){
                    uiThread {
                        threadFinished()
                    }
                    return@doAsync
                }

                val vodArr = vodJson.getJSONArray("data")
                val size = vodArr.length()

                if (size <= 0) {
                    uiThread {
                        threadFinished()
                    }

                    return@doAsync
                }

                // Existing lists are cleared and reused, so a repeated load replaces the children
                // rather than appending to them.
                var childCategoryList = vodCategory.children?.apply { clear() }
                        ?: ArrayList<VodCategory>().also { vodCategory.children = it }

                var genreCategoryList = vodCategory.genreList?.apply { clear() }
                        ?: ArrayList<VodCategory>().also { vodCategory.genreList = it }

                // Unlike load, this loop has no per-entry catch: a bad entry ends parsing of the
                // remaining ones, though threadFinished at the end still runs.
                for (i in 0..size - 1) {

                    val categoryJson = vodArr.getJSONObject(i)
                    val category = VodCategory()
                    category.name = categoryJson.getString("name")

                    // Names are compared ignoring case; matching entries are dropped before any
                    // other field is read.
                    if(category.name.equals("Movies", true)
                            || category.name.equals("ფილმები", true)
                            || category.name.equals("#სილქნეტიგირჩევთ", true)
                            || category.name.equals("#silknetadvises", true)
                    ){
                        continue  //Skip these categories
                    }

                    category.id = categoryJson.getInt("id")
                    category.isAmediateka = vodCategory.isAmediateka   //Inherit amediateka from parent folder
                    category.parentId = categoryJson.getInt("parid")
                    category.description = categoryJson.getString("descr")
                    category.imageId = categoryJson.getInt("coverid")

                    // While logged in, each entry is matched by imageId against saved history and
                    // favorite ids as it is parsed, the same matching updateHistoryAndFavData does
                    // over the whole tree.
                    if (Repository.isLoggedIn()) {
                        val numOfHistory = RepositoryK.historyInfo.size

                        for (i in 0..numOfHistory - 1) {
                            val currHisFav = RepositoryK.historyInfo[i]

                            if (currHisFav.id == category.imageId) {
                                category.vodPref = currHisFav
                                category.historyIndex = i
                                RepositoryK.addToHistoryList(category)
                                break
                            }
                        }

                        for (favTempId in RepositoryK.favoriteIds) {
                            if (favTempId == category.imageId) {

                                // When localFavsExisted is set, the tree of each matched favorite
                                // is recorded by id as "amedia" or "vod".
                                if(RepositoryK.localFavsExisted){
                                    RepositoryK.favContentTypeMap[favTempId] = if(category.isAmediateka) "amedia" else "vod"
                                }

                                RepositoryK.addToFavoriteList(category)
                                break
                            }
                        }
                    }

                    category.description = categoryJson.getString("descr")
                    category.vodId = categoryJson.getInt("vodid")
                    val type = categoryJson.getInt("type")
                    category.category = type
                    val flugNum = categoryJson.getInt("flagnum")
                    category.expandable = flugNum
                    category.series = flugNum
                    category.posterUrl = if (vodCategory.isAmediateka) AMediatekaManager.getPosterUrl(category.imageId) else VideotekaManager.getPosterUrl(category.imageId)
                    category.bannerUrl = AMediatekaManager.getBannerUrl(category.imageId)
                    category.flugNum = flugNum
                    category.type = type

                    // flagnum 0 with type 1 sends the entry to genreList; any other combination
                    // goes to children.
                    if(flugNum == 0 && type == 1){
                        genreCategoryList.add(category)
                    } else {
                        childCategoryList.add(category)
                    }

                    // For the amediateka parent chosen by this id or these names, the
                    // recommendation is the children list repeated three times; for example, 4
                    // children give 12 items. It is rebuilt after each parsed entry, so the last
                    // call holds all children.
                    if (vodCategory.isAmediateka && (vodCategory.id == 521738 || vodCategory.name == "Premieres" || vodCategory.name == "პრემიერები")) {
                        val recommendationTempList = ArrayList<VodCategory>()
                        recommendationTempList.addAll(childCategoryList)
                        recommendationTempList.addAll(childCategoryList)
                        recommendationTempList.addAll(childCategoryList)
                        Repository.setRecommendation(recommendationTempList)
                    }
                }

            } catch (e: Exception) {
                Util.log("problem, while loading child vod: $e")
            }

            // Runs after a full parse and after a caught error alike.
            uiThread {
                threadFinished()
            }
        }
    }

    /**
     * Locked on the instance, the same monitor used by the offset in load, so each decrement and
     * its zero check happen together.
     */
    @Synchronized
    internal fun threadFinished() {
        threadCounter--

        if (threadCounter == 0) {
            // Fires only on the step that lands exactly on zero.
            taskFinished()
        }
    }

    /**
     * Hands completion to NetworkTaskKt. It is called from threadFinished, or directly by load's
     * early returns.
     */
    @Synchronized
    internal fun taskFinished() {
        NetworkTaskKt.taskFinished()
    }
}
