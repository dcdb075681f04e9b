/*
 * Runs app startup and the profile actions (login, login with a SILK id, logout, account
 * deactivation, language change) on background threads with Anko doAsync, then starts parallel
 * content loads and runs one completion handler once every load has reported. Each entry point
 * first calls setup with its own handler, which resets a shared countdown to the number of loads
 * that loadAllData will start and stores the handler in taskFinished. Each call of a handler
 * decrements the countdown, and only the call that reaches zero goes on to sort history, notify
 * the current screen and, for most handlers, push local favourites. The countdown and handler are
 * shared, so starting a second action before the first finishes replaces the first action's
 * handler and restarts the count.
 */
package com.priletra.generic.android.mobile.tv.networking

import android.app.Activity
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.priletra.android.tools.Util
import com.priletra.android.tools.config.AppConfig
import com.priletra.generic.android.mobile.tv.App
import com.priletra.generic.android.mobile.tv.MainActivity
import com.priletra.generic.android.mobile.tv.WelcomeActivity
import com.priletra.generic.android.mobile.tv.profile.ProfileFragment
import com.priletra.generic.android.mobile.tv.repository.Repository
import com.priletra.generic.android.mobile.tv.repository.RepositoryK
import com.priletra.ottplayer.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.util.Collections

class NetworkTaskKt {

    companion object {

        /**
         * A getter, so the flag is read again on every access; the value matches loadAllData,
         * which starts a channel load, a VOD load for category 0, and a category 4 load only when
         * the flag is on (3 with it, 2 without).
         */
        private val MAX_LOAD_DATA_COUNT get() = if (AppConfig.getIsAmediatekaOn()) 3 else 2
        /**
         * Set only in loadData and read in dataLoaded to log the total load time, so the time is
         * measured from just before the session is opened.
         */
        var firstDataStart: Long = 0
        /**
         * Countdown of loads still running; setup resets it and isEverythingLoaded decrements it.
         */
        private var threadCount: Int = 0
        /**
         * The handler chosen by the last setup; reading it before any setup call throws
         * UninitializedPropertyAccessException.
         */
        lateinit var taskFinished: () -> Unit

        /**
         * Must run before loadAllData so the countdown and handler are in place before any load
         * can finish.
         */
        private fun setup(taskFinished: () -> Unit) {
            threadCount = MAX_LOAD_DATA_COUNT
            this.taskFinished = taskFinished
        }

        /**
         * Startup sequence: read the config, check the minimum version, open the session, restore
         * a stored SILK login, set the language, log in, fetch history and favourites, then start
         * the loads with dataLoaded as the handler.
         */
        @JvmStatic fun loadData(activity: Activity?) {
            // Without an activity no resources or stored values can be read, so nothing is started
            // and dataLoaded never runs.
            if(activity == null) {
                Util.log("Trying to load data, but given activity is null, so can not load data", Util.LogType.ERROR)
                return
            }

            doAsync {
                try {
                    // A resource flag picks config.json from the assets over the config URL from
                    // resources.
                    if (Util.getBoolFromRes(activity, R.bool.localConfig)) {
                        Util.log("Using local config, This is for testing purpose, Do not use this in prod app!!!!", Util.LogType.WARNING)
                        AppConfig.parse(activity, JSONObject(Util.loadDataFromAssets(activity, "config.json")))
                    } else {
                        AppConfig.parse(activity, Util.getStrFromRes(activity, R.string.configUrl))
                    }

                    // Example: a minimum version code of 120 against an installed 115 stops here;
                    // only a WelcomeActivity is told to force an update, and no loads start, so
                    // dataLoaded is never reached.
                    if (AppConfig.getMiniAppVersion() > Util.getAppVersionCode(activity)) {
                        uiThread {
                            if (activity is WelcomeActivity) {
                                activity.forceUpdate()
                            }
                        }
                        return@doAsync
                    }

                    // The count of loads depends on the config just parsed.
                    setup(::dataLoaded)
                    val params = SessionManager.Params()
                    params.deviceId = Util.getDeviceId(activity)
                    params.connectionType = Util.getConnectionType(activity)
                    params.macAddress = Util.getMacAddress(activity)
                    params.playerId = Util.getIntFromRes(activity, R.integer.playerID)
                    params.resolution = Util.getResolution(activity)
                    params.wifiName = Util.getWifiName(activity)

                    firstDataStart = System.currentTimeMillis()
                    Util.log(">>Fetching External Meta Data<< Starting Data Load")
                    SessionManager.open(params)
                    // A stored SILK key sets the user key in the repository and repeats the SILK
                    // login steps before the normal login.
                    val key = Util.get(activity, "SILK_ID_KEY", null)
                    val authManager = AuthorisationManager()
                    val profileFragment = ProfileFragment()

                    AuthorisationManager.loadSilkUserStatus()
                    if (key != null) {
                        Repository.setSaveUserKey(key)
                        Log.e("bugFix", "in WelcomeScreen")
                        authManager.loadCredentialsKeySilkId()

                        profileFragment.loginSilkId()
                    }

                    uiThread { SessionManager.keepSessionAlive() }

                    // The stored APP_LANGUAGE wins over the default language resource; "ge"
                    // selects 1 and any other value, such as "en", selects 2.
                    LanguageManager.setLanguage(if ((Util.get(activity, "APP_LANGUAGE", null) ?: Util.getStrFromRes(activity, R.string.defaultLanguage)) == "ge") 1 else 2)
                    // An activity that is not an AppCompatActivity throws here and goes to the
                    // catch block below.
                    AuthorisationManager.login(activity as AppCompatActivity, Repository.getAccount())

                    if (Repository.isLoggedIn()) {
                        RepositoryK.getHistoryAndFavs(activity)
                    }
                    uiThread {
                        loadAllData()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // As after a failed load, the loads still run and their end tells the welcome
                    // screen; the countdown is set here too when the config could not be read.
                    setup(::dataLoaded)
                    uiThread {
                        loadAllData()
                    }
                }
            }
        }

        /**
         * setup runs on the calling thread before the background work, so the handler is already
         * in place when loadAllData is posted.
         */
        fun loginSilkId(profileFragment: ProfileFragment) {
            Log.e("bugFix", "step 2. loginSilkId in NetworkTaskKt")
            setup(::loggedInSilkId)
            doAsync {
                try {
                    val serverResponse = AuthorisationManager.loginSilkId(profileFragment.activity as AppCompatActivity?, Repository.getAccount())
                    Log.e("bugFix", "step 18. loginSilkId in NetworkTaskKt val serverResponse = $serverResponse")
                    // Wrong credentials are reported to the fragment directly and no loads start,
                    // so loggedInSilkId does not run for this attempt.
                    if (serverResponse == ServerResponse.INCORRECT_CREDENTIALS) {
                        uiThread {
                            Log.e("bugFix", "step 19. loginSilkId in NetworkTaskKt in profileFragment.loggedInSilkId")
                            profileFragment.loggedInSilkId(serverResponse)
                        }
                        Log.e("bugFix", "step 20. loginSilkId in NetworkTaskKt in return@doAsync")
                        return@doAsync
                    }

                    if (Repository.isLoggedIn()) {
                        RepositoryK.getHistoryAndFavs(profileFragment.activity)
                    }
                    uiThread {
                        loadAllData()
                    }
                    Log.e("bugFix", "step 21. loginSilkId in NetworkTaskKt in else ")
                } catch (exception: Exception) {
                    Util.log("problem in login: $exception")
                    Log.e("bugFix", "loginSilkId in NetworkTaskKt in catch exception is : $exception")
                }
            }
        }

        /**
         * On success the repository is cleared, history and favourites are refetched when logged
         * in, and the loads run with loggedIn as the handler.
         */
        fun login(profileFragment: ProfileFragment) {
            setup(::loggedIn)
            doAsync {
                try {
                    val serverResponse = AuthorisationManager.login(profileFragment.activity as AppCompatActivity?, Repository.getAccount())
                    if (serverResponse == ServerResponse.INCORRECT_CREDENTIALS) {
                        uiThread {
                            profileFragment.loggedIn(serverResponse)
                        }
                        return@doAsync
                    }
                    // The nullable cast throws when the activity is neither null nor a
                    // MainActivity, which sends the flow to the catch block.
                    Repository.clear(false, profileFragment.activity as MainActivity?)
                    if (Repository.isLoggedIn()) {
                        RepositoryK.getHistoryAndFavs(profileFragment.activity)
                    }
                    uiThread {
                        loadAllData()
                    }
                } catch (exception: Exception) {
                    Util.log("problem in login: $exception")
                    // The loads' end tells the fragment the outcome, as after a login failed on server errors.
                    uiThread {
                        loadAllData()
                    }
                }
            }
        }

        /**
         * Removes the four stored credential and SILK values, drops the account, clears the
         * repository, and reloads with logOut as the handler.
         */
        fun logout(profileFragment: ProfileFragment) {
            setup(::logOut)
            doAsync {
                try {
                    AuthorisationManager.logOut()
                    Util.remove(profileFragment.activity, "CREDENTIALS_KEY")
                    Util.remove(profileFragment.activity, "USER_CREDENTIALS_TMP")
                    Util.remove(profileFragment.activity, "SILK_ID_KEY")
                    Util.remove(profileFragment.activity, "SILK_ID_TOKEN")
                    Repository.setAccount(null)
                    // The non-null cast throws when the fragment has no MainActivity; the catch
                    // only logs, so no loads start and logOutWasDone is never called.
                    Repository.clear(false, profileFragment.activity as MainActivity)
                    uiThread {
                        loadAllData()
                    }
                    Repository.setSilkIdType("loggedOut")
                } catch (exception: Exception) {
                    Util.log("problem in logout: $exception")
                }
            }
        }

        /**
         * Same steps as logout, but the safe cast skips clearing the repository instead of
         * throwing when the activity is not a MainActivity.
         */
        fun deactivateSilkIdAcc(profileFragment: ProfileFragment) {
            setup(::logOut)
            doAsync {
                try {
                    AuthorisationManager.logOut()
                    Util.remove(profileFragment.activity, "CREDENTIALS_KEY")
                    Util.remove(profileFragment.activity, "USER_CREDENTIALS_TMP")
                    Util.remove(profileFragment.activity, "SILK_ID_KEY")
                    Util.remove(profileFragment.activity, "SILK_ID_TOKEN")
                    Repository.setAccount(null)
                    (profileFragment.activity as? MainActivity)?.let {
                        Repository.clear(false, it)
                    }
                    uiThread {
                        loadAllData()
                    }
                    Repository.setSilkIdType("loggedOut")
                } catch (exception: Exception) {
                    Util.log("problem in logout: $exception")
                }
            }
        }


        /**
         * A null fragment fails at the !! below; the exception is caught and logged and no loads
         * start.
         */
        fun changeLanguage(profileFragment: ProfileFragment?) {
            setup(::languageChanged)
            doAsync {
                try {
                    LanguageManager.setLanguage(if ((Util.get(profileFragment!!.activity, "APP_LANGUAGE", null) ?: Util.getStrFromRes(profileFragment.activity, R.string.defaultLanguage)) == "ge") 1 else 2)
                    Repository.clear(false, profileFragment.activity as MainActivity?)
                    if (Repository.isLoggedIn()) {
                        RepositoryK.getHistoryAndFavs(profileFragment.activity)
                    }
                    uiThread {
                        loadAllData()
                    }
                } catch (exception: Exception) {
                    Util.log("problem in changeLanguage: $exception")
                }
            }
        }

        /**
         * Each load runs as its own background task, so they may finish in any order; this method
         * does not call setup itself and relies on the caller having done so.
         */
        internal fun loadAllData() {
            doAsync {
                ChannelManager.load()
            }
            if (AppConfig.getIsAmediatekaOn()) {
                doAsync {
                    VodManager().load(4)
                }
            }
            doAsync {
                VodManager().load(0)
            }
        }

        /**
         * With a count of 3, the first two calls give 3→2 and 2→1 and return false, and the third
         * gives 1→0 and returns true; extra calls push the count below zero, so it returns false
         * until the next setup.
         */
        private fun isEverythingLoaded(): Boolean{
            threadCount--
            if (threadCount != 0) return false
            return true
        }

        /**
         * Handler for loadData; only the last finishing load gets past the check.
         */
        private fun dataLoaded() {
            if (!isEverythingLoaded()) {
                return
            }
            Util.log("dataLoad total time is ${System.currentTimeMillis() - firstDataStart} ms")
            if (Repository.isLoggedIn()) {
                Collections.sort(RepositoryK.history, AMediatekaManager.historyIndexComparator)
            }

            Repository.dataLoaded()

            // Only a MainActivity or a WelcomeActivity is told; any other current activity gets no
            // notification.
            if (App.getCurrentActivity() is MainActivity) {
                (App.getCurrentActivity() as MainActivity).dataLoaded()
            } else if (App.getCurrentActivity() is WelcomeActivity) {
                (App.getCurrentActivity() as WelcomeActivity).dataLoaded()
            }
            finalManipulations()
        }

        /**
         * Handler for loginSilkId; it looks up the fragment shown in fragmentContainer and calls
         * it only when it is a ProfileFragment.
         */
        private fun loggedInSilkId() {
            if (!isEverythingLoaded()) {
                return
            }
            Log.e("bugFix", "loggedInSilkId from NetworkTaskKt")
            Util.log("loggedInSilkId")
            if (Repository.isLoggedIn()) {
                Collections.sort(RepositoryK.history, AMediatekaManager.historyIndexComparator)
            }
            if (App.getCurrentActivity() != null) {
                Log.e("bugFix", "loggedInSilkId from NetworkTaskKt in App.getCurrentActivity()")

                val fragment = Util.getCurrentFragment(App.getCurrentActivity() as AppCompatActivity, R.id.fragmentContainer)
                if (fragment != null) {

                    Log.e("bugFix", "loggedInSilkId from NetworkTaskKt in this is " + "ProfileFragment")
                    if (fragment is ProfileFragment) {
                        // null is passed here, whereas the wrong-credentials path in loginSilkId
                        // passes the server response.
                        fragment.loggedInSilkId(null)
                    }
                }
            }
            finalManipulations()
        }

        /**
         * Logs on every call, but past the countdown check only on the last load.
         */
        private fun loggedIn() {
            Log.e("bugFix", "loggedIn in NetworkTaskKt")

            if(!isEverythingLoaded()) {
                return
            }
            Util.log("loggedIn")
            if (Repository.isLoggedIn()) {
                Collections.sort(RepositoryK.history, AMediatekaManager.historyIndexComparator)
            }
            if (App.getCurrentActivity() != null) {
                val fragment = Util.getCurrentFragment(App.getCurrentActivity() as AppCompatActivity, R.id.fragmentContainer)


                if ((fragment != null) && (fragment is ProfileFragment)) {
                    fragment.loggedIn(null)
                }
            }
            finalManipulations()
        }

        /**
         * Unlike the other handlers it neither sorts history nor calls finalManipulations.
         */
        private fun logOut() {
            if(!isEverythingLoaded()) {
                return
            }
            Util.log("logOut")
            if (App.getCurrentActivity() != null) {
                val fragment = Util.getCurrentFragment(App.getCurrentActivity() as AppCompatActivity, R.id.fragmentContainer)

                if ((fragment != null) && (fragment is ProfileFragment)) {
                    fragment.logOutWasDone()
                }
            }
        }

        /**
         * Handler for changeLanguage, which tells the current ProfileFragment once all loads are
         * done.
         */
        private fun languageChanged() {
            if(!isEverythingLoaded()) {
                return
            }
            Util.log("languageChanged")
            if (Repository.isLoggedIn()) {
                Collections.sort(RepositoryK.history, AMediatekaManager.historyIndexComparator)
            }
            if (App.getCurrentActivity() != null) {
                val fragment = Util.getCurrentFragment(App.getCurrentActivity() as AppCompatActivity, R.id.fragmentContainer)

                if ((fragment != null) && (fragment is ProfileFragment)) {
                    fragment.languageChanged()
                }
            }
            finalManipulations()
        }

        /**
         * Uploads favourites kept on the device in the background, only when a user is logged in
         * and the repository flags that such favourites exist.
         */
        private fun finalManipulations() {
            if (Repository.isLoggedIn()) {
                //check localFavs exists or not
                if (RepositoryK.localFavsExisted) {
                    doAsync {
                        RepositoryK.writeLocalFavsToServer()
                    }
                }
            }
        }
    }
}
