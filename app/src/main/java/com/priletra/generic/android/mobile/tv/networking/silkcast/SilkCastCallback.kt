/*
 * Handles the messages of a SilkCast websocket session through which remote devices pair with this
 * app and cast TV channels or VOD items to it. Session state is shared through SilkCast:
 * serverPairResponse holds the current pairing identifiers and pairDeviceList holds the known
 * devices. connected sends the pair request and reads the mobile UUID that pairResponseFromServer
 * and notFound save under "SILK_CAST_DEVICE_UUID". action only plays commands from devices that
 * pairResponseFromDevice or reconnected have already placed in pairDeviceList. The companion
 * object holds the consent dialog and the transient "Casting from" popup.
 */
package com.priletra.generic.android.mobile.tv.networking.silkcast

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.view.Gravity
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import android.widget.Toast.makeText
import com.google.gson.Gson
import com.priletra.android.tools.Priletra.stringToTime
import com.priletra.android.tools.Util
import com.priletra.android.tools.Util.LogType.ERROR
import com.priletra.android.tools.Util.add
import com.priletra.android.tools.Util.create
import com.priletra.android.tools.Util.getCurrentFragment
import com.priletra.android.tools.Util.getStrFromRes
import com.priletra.android.tools.Util.hideKeyboard
import com.priletra.android.tools.Util.isEmptyOrNull
import com.priletra.android.tools.Util.isNetworkConnected
import com.priletra.android.tools.Util.log
import com.priletra.android.tools.Util.toast
import com.priletra.android.tools.base.Command
import com.priletra.android.tools.base.DevicePairResponse
import com.priletra.android.tools.base.Error
import com.priletra.android.tools.base.NotFound
import com.priletra.android.tools.base.Pairings
import com.priletra.android.tools.base.PairRequestOut
import com.priletra.android.tools.base.Reconnect
import com.priletra.android.tools.base.Reconnect2
import com.priletra.android.tools.base.ServerPairResponse
import com.priletra.android.tools.base.vod.VodCategory
import com.priletra.android.tools.base.vod.VodPref
import com.priletra.android.tools.config.AppConfig
import com.priletra.generic.android.mobile.tv.App
import com.priletra.generic.android.mobile.tv.MainActivity
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager
import com.priletra.generic.android.mobile.tv.helper.Helper
import com.priletra.generic.android.mobile.tv.networking.ChannelManager.findChannelById
import com.priletra.generic.android.mobile.tv.networking.NetworkTask
import com.priletra.generic.android.mobile.tv.silkcast.SilkCastUI
import com.priletra.generic.android.mobile.tv.tv.TVFragment
import com.priletra.generic.android.mobile.tv.vod.Vod
import com.priletra.generic.android.mobile.tv.vod.Vod.Companion.findCategoryByImageId
import com.priletra.ottplayer.R
import com.priletra.generic.android.mobile.tv.app.R as AppR
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Each public method handles one kind of incoming message by parsing its JSONObject with Gson,
 * posts UI work to the current activity's UI thread, and catches every exception and logs it, so a
 * malformed message never escapes to the caller.
 */
class SilkCastCallback {
    /**
     * Builds the pair request (uppercased token, device name, mobile UUID) and sends it over the
     * socket; nothing happens when no activity is current.
     */
    fun connected() {
        try {
            App.getCurrentActivity()?.let {
                it.runOnUiThread{
                    try {
                        var mobileUUID = ""
                        // The UUID from the live server response wins; the persisted preference is
                        // the fallback, and its default "" is used when neither exists.
                        if (SilkCast.serverPairResponse != null && !Util.isEmptyOrNullOrNullStr(
                                SilkCast.serverPairResponse!!.MOBILEUUID)){
                            mobileUUID = SilkCast.serverPairResponse?.MOBILEUUID?:""
                        }else{
                            mobileUUID = Util.get(it, "SILK_CAST_DEVICE_UUID", "")
                        }
                        // token!! throws when the token is null, and the inner catch logs the
                        // throw, so no request is sent.
                        val pairRequest = PairRequestOut(
                            SilkCast.token!!.uppercase(Locale.getDefault()),
                            Util.getDeviceName(),
                            mobileUUID)
                        val jsonPairRequest = Gson().toJson(pairRequest)
                        log("Sending pairRequest => $jsonPairRequest")
                        // The request is sent only when the socket is open; otherwise it is
                        // dropped without a retry.
                        SilkCast.webSocket?.let { ws ->
                            if (ws.isOpen){
                                ws.send(jsonPairRequest)
                            }
                        }
                    }catch (e: Exception){
                        log("Problem in SilkCastCallback => pairRequest => $e", ERROR)
                    }
                }
            }
        } catch (e: Exception){
            log("Problem in SilkCastCallback => connected => $e", ERROR)
        }
    }

    /**
     * Stores the server's pair response globally and persists its MOBILEUUID, so that a later
     * connected call can reuse it when serverPairResponse is gone.
     */
    fun pairResponseFromServer(data: JSONObject) {
        try {
            SilkCast.serverPairResponse = Gson().fromJson(data.toString(), ServerPairResponse::class.java)
            log("server pair response => ${SilkCast.serverPairResponse}")

            if (SilkCast.serverPairResponse != null){
                add(
                    App.getCurrentActivity(),
                    "SILK_CAST_DEVICE_UUID",
                    SilkCast.serverPairResponse!!.MOBILEUUID)
            }
            log("Device => ${SilkCast.serverPairResponse?.deviceModel}")

        }catch (e: Exception){
            log("Problem in SilkCastCallback => pairResponse => $e", ERROR)
        }
    }

    /**
     * Keeps the MOBILEUUID sent with a not-found reply, creating a minimal ServerPairResponse when
     * none exists, and persists it like pairResponseFromServer does.
     */
    fun notFound(data: JSONObject) {
        log("notFound => $data")
        try {
            val notFound = Gson().fromJson(data.toString(), NotFound::class.java)
            log("serverPairResponse => ${SilkCast.serverPairResponse}")
            if (SilkCast.serverPairResponse != null) {
                SilkCast.serverPairResponse?.MOBILEUUID = notFound.MOBILEUUID
            } else {
                SilkCast.serverPairResponse = ServerPairResponse(MOBILEUUID = notFound.MOBILEUUID)
            }
            if (SilkCast.serverPairResponse != null){
                add(App.getCurrentActivity(), "SILK_CAST_DEVICE_UUID",
                    SilkCast.serverPairResponse!!.MOBILEUUID)
            }
        } catch (e: Exception) {
            log("problem in silk cast notFound => $e")
        }
        // This call sits outside the try, so the device list is refreshed even when parsing the
        // message failed.
        SilkCastUI.updatePairedDeviceList()
    }

    /**
     * Applies a device's accept or reject answer; the answer is handled only while the current
     * activity is a MainActivity.
     */
    fun pairResponseFromDevice(data: JSONObject) {
        try {
            val devicePairResponse =
                Gson().fromJson(data.toString(), DevicePairResponse::class.java)
            val currentActivity = App.getCurrentActivity()
            currentActivity?.let { activity ->
                activity.runOnUiThread{
                    if (currentActivity is MainActivity){
                        // On accept the device is marked connected, or it is added with the
                        // server's device model as its label, falling back to "Unknown device".
                        if (devicePairResponse.accept){
                            val successMessage = "yes connected ${SilkCast.serverPairResponse?.deviceModel}"
                            SilkCastUI.close()
                            log(successMessage)
                            log("add device to list => ${devicePairResponse.device_id}   ${SilkCast.serverPairResponse?.deviceModel}")
                            // Looking the device up by UUID first keeps pairDeviceList free of
                            // duplicate entries for one device.
                            val pairedDevice = findDeviceByUUID(devicePairResponse.device_id)
                            if (pairedDevice != null){
                                pairedDevice.connected = true
                            } else {
                                SilkCast.pairDeviceList.add(Pairings(devicePairResponse.device_id,
                                    true,
                                    SilkCast.serverPairResponse?.deviceModel?:"Unknown device"))
                            }
                            SilkCastUI.updatePairedDeviceList()
                        }else{
                            // A negative answer from a device already in the list counts as a
                            // disconnect and removes it; from an unknown device it counts as a
                            // rejection and shows a toast.
                            val disconnectedDevice = findDeviceByUUID(devicePairResponse.device_id)
                            if (disconnectedDevice != null) {
                                SilkCast.pairDeviceList.remove(disconnectedDevice)
                                SilkCastUI.updatePairedDeviceList()
                                log("${disconnectedDevice.device} Device disconnected")
                                SilkCastUI.refreshCastIconInPlayers(App.getCurrentActivity())
                            } else {
                                val rejectedMessage =
                                    "${SilkCast.serverPairResponse?.deviceModel} Device rejected"
                                toast(
                                    activity,
                                    rejectedMessage
                                )
                                log(rejectedMessage)
                                SilkCastUI.tvRejected()
                            }
                        }
                    }
                }
            }
        }catch (e: Exception){
            log("Problem in SilkCastCallback => pairResponse => $e", ERROR)
        }
    }

    /**
     * Rebuilds pairing state after the server reconnects: it merges the "pairings" object, keyed
     * per device, into pairDeviceList and resets serverPairResponse.
     */
    fun reconnected(data: JSONObject) {
        try {
            log("reconnect => $data")
            var uuidSourceString: String? = null
            val reconnect = Gson().fromJson(data.toString(), Reconnect::class.java)
            val pairingsJson = data.getJSONObject("pairings")
            try {
                // A failure while building the response here is ignored, and the pairings below
                // are still processed.
                SilkCast.serverPairResponse =
                    ServerPairResponse(reconnect.TVUUID,
                        reconnect.device_model, reconnect.MOBILEUUID)
            } catch (ignored: Exception) {
            }

            val uuidSource: Reconnect2? = null

            // Uses the reconnect message's MOBILEUUID when it is non-empty, and otherwise falls
            // back to "".
            uuidSourceString = if (!isEmptyOrNull(reconnect.MOBILEUUID)) {
                reconnect.MOBILEUUID
            } else if (!isEmptyOrNull(uuidSource?.UUID)) {
                uuidSource?.UUID
            } else {
                ""
            }

            // Each pass resets reconnect.pairings and walks every key again; because devices are
            // matched by UUID before they are added, repeated passes update entries rather than
            // duplicate them.
            for (i in 0 until pairingsJson.length()) {
                reconnect.pairings = mutableMapOf()
                pairingsJson.keys().forEach { key ->
                    reconnect.pairings[key] = Gson().fromJson(
                        pairingsJson.getJSONObject(key).toString(),
                        Pairings::class.java)

                    // A known UUID only takes the incoming connected flag, and an unknown one is
                    // appended as the parsed Pairings object.
                    val pairDevice = findDeviceByUUID(reconnect.pairings[key]!!.UUID)
                    if (pairDevice == null){
                        SilkCast.pairDeviceList.add(reconnect.pairings[key]!!)
                    }else{
                        pairDevice.connected = reconnect.pairings[key]!!.connected
                    }
                    // Overwritten for each key, so after the loop serverPairResponse describes the
                    // last pairing the key iterator yielded, paired with uuidSourceString.
                    SilkCast.serverPairResponse = ServerPairResponse(
                        reconnect.pairings[key]!!.UUID,
                        reconnect.pairings[key]!!.device,
                        uuidSourceString?:"")
                }
            }
            SilkCastUI.updatePairedDeviceList()
            log("yes device list was retrieved connected ${SilkCast.pairDeviceList.size}")
        } catch (e: Exception) {
            log("Problem in reconnected => $e")
        }
    }

    /**
     * Handles a cast command. Commands from unknown devices are skipped, commands from connected
     * devices play at once, and any other device first needs the user's consent through a dialog.
     */
    fun action(data: JSONObject) {
        try {
            // While a consent dialog is showing, an incoming command is dropped, not queued.
            if (castDialog != null && castDialog!!.isShowing) {
                return
            }
            val command = Gson().fromJson(data.toString(), Command::class.java)
            App.getCurrentActivity()?.let {
                it.runOnUiThread{
                    log("action")
                    if (it !is MainActivity) {
                        return@runOnUiThread
                    }
                    val pairedDevice = findDeviceByUUID(command.source_device_id)
                    if (pairedDevice == null) {
                        log("There is no device with this UUID[${command.source_device_id}], so skipping this cast")
                        return@runOnUiThread
                    }
                    // A device already marked connected bypasses the consent dialog.
                    if (pairedDevice.connected) {
                        postAction(it, command)
                        return@runOnUiThread
                    }
                    castDialog = create(it, false, true, true, R.layout.silk_cast_casting_request)
                    castDialog?.let {
                        it.findViewById<TextView>(AppR.id.device)?.let { tvDeviceName ->
                            tvDeviceName.text = pairedDevice.device
                        }
                    }
                    Helper.setFont(it,
                        castDialog?.findViewById<TextView>(AppR.id.device),
                        Helper.Font.ONLY_BOLD)
                    // Clearing the reference on dismiss lets the guard at the top of action accept
                    // commands again.
                    castDialog?.setOnDismissListener {
                        castDialog = null
                    }
                    Helper.setFont(it,
                        castDialog?.findViewById<TextView>(AppR.id.yes),
                        Helper.Font.ONLY_BOLD)
                    castDialog?.findViewById<TextView>(AppR.id.yes)?.let{ yesView ->
                        yesView.setOnClickListener { _ ->
                            castDialog?.dismiss()
                            // The device is marked connected before playback, so later commands
                            // from it skip the dialog.
                            pairedDevice.connected = true
                            postAction(it, command)
                        }
                    }
                    Helper.setFont(it,
                        castDialog?.findViewById<TextView>(AppR.id.no),
                        Helper.Font.ONLY_BOLD)
                    // "No" only dismisses the dialog, so the command is discarded and the device
                    // stays unconnected.
                    castDialog?.findViewById<TextView>(AppR.id.no)?.let{
                        it.setOnClickListener { castDialog?.dismiss() }
                    }
                    castDialog?.show()
                }
            }
        } catch (e: Exception) {
            log("Problem in action => $e", ERROR)
        }
    }

    /**
     * Dispatches a command by content_type: "channel" tunes live TV, "vod" and "amediateka" open
     * VOD content, and any other type is ignored.
     */
    private fun postAction(activity: MainActivity, command: Command) {
        try {
            when (command.content_type){
                "channel" -> {
                    log("action in channel => $command")
                    // toInt throws NumberFormatException on a non-numeric id; the outer catch logs
                    // it and nothing plays.
                    val channel =
                        findChannelById(command.content_id.toInt())
                    if (channel != null) {
                        // The VOD and web sheets, search and the keyboard are closed so that the
                        // player is not covered.
                        if (activity.isVodBottomSheetOpen) {
                            activity.closeVodPage()
                        }
                        if (activity.isWebBottomSheetOpen){
                            activity.closeWebBottomSheet()
                        }
                        activity.closeSearch()
                        activity.searchEditText?.let {
                            hideKeyboard(App.getCurrentActivity(), it.windowToken)
                        }
                        SilkCastUI.close()
                        castMessage(activity, command)
                        val currentFragment = getCurrentFragment(activity, R.id.fragmentContainer)
                        // The offset stays 0 when content_time is empty; a non-empty time is
                        // converted with stringToTime and shifted by the configured time-shift
                        // amount.
                        var timeShiftMS = 0L
                        if (!isEmptyOrNull(command.content_time)){
                            timeShiftMS = stringToTime(command.content_time) +
                                    AppConfig.getTimeShiftMS()
                        }
                        if (currentFragment is TVFragment) {
                            // A positive offset tunes into the archive at that time, and anything
                            // else tunes to the live content.
                            if (timeShiftMS > 0) {
                                currentFragment.tuneToTime(channel, timeShiftMS)
                            } else {
                                currentFragment.tuneToContent(channel)
                            }
                        } else {
                            // When TV is not the visible page, the offset is handed to the
                            // TVFragment at index 1 of fragmentList and the channel is chosen
                            // through the menu; if that slot holds another type, the cast throws
                            // and is logged.
                            val tvFragment = activity.fragmentList[1] as TVFragment
                            tvFragment.savedTime = timeShiftMS
                            activity.selectChannelMenuItem(channel)
                        }
                    } else {
                        // An unknown channel id is reported back to the sending device.
                        SilkCast.sendError(Error(command, command.source_device_id))
                    }
                }
                "vod", "amediateka" -> {
                    log("action in vod => $command")
                    // The amediateka flag is passed negated to the VOD calls below.
                    val isAMediateka = command.content_type == "amediateka"
                    // The cover id is resolved in two steps: first the top category that contains
                    // it, then the matching category among that category's children.
                    val vodTopCategory = Vod.findTopVodCategoryByImageId(command.cover_id.toInt(), isAMediateka)
                    if (vodTopCategory == null) {
                        // no vod category with this cover id
                        SilkCast.sendError(Error(command, command.source_device_id))
                        log("can not find parent")
                        return
                    } else {
                        val vodCategory =
                            findCategoryByImageId(vodTopCategory.children, command.cover_id.toInt())
                        if (vodCategory == null) {
                            SilkCast.sendError(Error(command, command.source_device_id))
                            log("can not find child")
                            return
                        }

                        // if current page is TV
                        if (getCurrentFragment(activity, R.id.fragmentContainer) is TVFragment) {
                            activity.selectHomeMenuItem()
                        }

                        // content_time is read as whole seconds, so "90" becomes 90000 ms; text
                        // that doesn't parse leaves the start at 0.
                        var startTime = 0L
                        try {
                            startTime = command.content_time.toLong()
                        } catch (e: Exception) {
                            log("Problem, while parsing vod start time in command => $e")
                        }
                        vodCategory.overrideIndexesAndStarTime = true
                        vodCategory.overriddenStarTime = TimeUnit.SECONDS.toMillis(startTime)
                        // The indexes are stored as "season,series", so season "1" and series "4"
                        // give "1,4".
                        vodCategory.overriddenIndexes = command.season_index + "," + command.series_index
                        // Search, the keyboard and the web sheet are closed only when the VOD
                        // sheet isn't already open.
                        if (!activity.isVodBottomSheetOpen) {
                            activity.closeSearch()
                            activity.searchEditText?.let {
                                hideKeyboard(App.getCurrentActivity(), it.windowToken)
                            }
                            if (activity.isWebBottomSheetOpen){
                                activity.closeWebBottomSheet()
                            }
                        }
                        SilkCastUI.close()
                        // When offline, an error popup is shown and the cast message is skipped.
                        if (!isNetworkConnected(activity)) {
                            AppInfoManager.showErrorPopup(activity, null)
                            return
                        }
                        castMessage(activity, command)
                        // When the category is already expanding, no second request is issued; the
                        // override fields set above stay on the category.
                        if (vodCategory.isExpanding()) {
                            return
                        }
                        if (vodCategory.vodPref == null) {
                            vodCategory.vodPref = VodPref()
                        }
                        // For series, the category's children, the season child and the series
                        // grandchild must all be loaded; a missing level triggers
                        // expandVodCategory and returns.
                        if (vodCategory.isCategory) {
                            log("isCategory")
                            if (vodCategory.children == null) {
                                NetworkTask.expandVodCategory(vodCategory, activity,
                                    null, null, !isAMediateka)
                                return
                            }
                            var category: VodCategory? = null
                            try {
                                // An index outside the list gives a toast, so season "2" with only
                                // two seasons loaded fails here; a non-numeric index lands in the
                                // generic catch.
                                category = vodCategory.children[command.season_index.toInt()]
                            } catch (ignored: IndexOutOfBoundsException) {
                                val msg = "Can not retrieve season with index [" + command.season_index + "] sent from silk cast"
                                log(getClassName() + msg, ERROR)
                                toast(activity, msg, true)
                                return
                            } catch (e: Exception) {
                                val msg = ("Problem, while trying to retrieve season with index ["
                                        + command.season_index + "] sent from silk cast")
                                log(getClassName() + msg, ERROR)
                                toast(activity, msg, true)
                                return
                            }
                            if (category == null) {
                                NetworkTask.expandVodCategory(vodCategory, activity, null, null, !isAMediateka)
                                return
                            }
                            var seriesCategory: VodCategory? = null
                            try {
                                seriesCategory = category.children[command.series_index.toInt()]
                            } catch (ignored: IndexOutOfBoundsException) {
                                val msg = "Can not retrieve series with index [" + command.series_index + "] sent from silk cast"
                                log(getClassName() + msg, ERROR)
                                toast(activity, msg, true)
                                return
                            } catch (e: Exception) {
                                val msg = ("Problem, while trying to retrieve series with index ["
                                        + command.series_index + "] sent from silk cast")
                                log(getClassName() + msg, ERROR)
                                toast(activity, msg, true)
                                return
                            }
                            if (seriesCategory == null) {
                                NetworkTask.expandVodCategory(vodCategory, activity, null, null, !isAMediateka)
                                return
                            }
                            // Every level is loaded, so the content is shown directly.
                            activity.showVodContent(vodCategory, !isAMediateka)
                        } else {
                            log("isMovie")
                            // A movie needs only its vodContent; when that is missing it is loaded
                            // first through expandVodCategory.
                            if (vodCategory.vodContent == null) {
                                NetworkTask.expandVodCategory(vodCategory, activity, null, null, !isAMediateka)
                                return
                            }
                            activity.showVodContent(vodCategory, !isAMediateka)
                        }
                    }

                }
            }
        } catch (e: Exception) {
            log("Problem in postAction => $e", ERROR)
        }
    }

    /**
     * Handles the error message shapes. A "code" message of 404 shows a centred custom toast, a
     * message with an "error" string shows a short toast, and anything else is only logged.
     */
    @Synchronized
    fun error(data: JSONObject) {
        try {
            if (data.has("code")) {
                val cError = Gson().fromJson(data.toString(), Error::class.java)
                if (cError.code == 404) {
                    log(cError.message)
                    App.getCurrentActivity()?.let {
                        it.runOnUiThread{
                            // The previous toast is cancelled, so repeated errors replace each
                            // other instead of stacking.
                            contentNotFoundToast?.cancel()
                            // The text is chosen by the failed command's type: channel commands
                            // get the channel text, and every other type gets the VOD text.
                            val msg = if (cError.data.content_type == "channel")
                                R.string.silkCastChannelNotFound
                            else
                                R.string.silkCastVodNotFound
                            val view = it.layoutInflater.inflate(R.layout.silk_cast_info, null)
                            val textView = view.findViewById<TextView>(AppR.id.info)
                            textView.text = getStrFromRes(it, msg)
                            contentNotFoundToast = Toast(it)
                            // The toast is centred and then moved down 40 pixels.
                            contentNotFoundToast!!.setGravity(Gravity.CENTER, 0, 40)
                            contentNotFoundToast!!.duration = Toast.LENGTH_LONG
                            contentNotFoundToast!!.view = view
                            contentNotFoundToast!!.show()
                        }

                    }
                }
            } else if (data.has("error")) {
                App.getCurrentActivity()?.let {
                    it.runOnUiThread{
                        errorToast?.cancel()
                        errorToast = makeText(it,
                            "Problem with cast: [${data.getString("error")}]",
                            LENGTH_SHORT)
                        errorToast?.show()
                    }
                }
                log("Problem with cast: [" + data.getString("error") + "]")
            } else {
                log("Problem with cast $data")
            }
        } catch (e: Exception) {
            log("Problem in silk cast callback => error => $e")
        }
    }

    /**
     * Resets SilkCast and starts pairing again, but only while an activity is current.
     */
    fun reconnect() {
        try {
            log("reconnect")
            if (App.getCurrentActivity() != null) {
                SilkCast.reset(true)
                log("Trying to reconnect to Silk cast proxy")
                SilkCast.pair("")
            }
        } catch (e: Exception) {
            log("problem in silk cast callback => reconnect => $e")
        }
    }

    /**
     * Shows a "Casting from" banner for the command's sender and dismisses it after
     * messageVisibilityInterval.
     */
    private fun castMessage(activity: Activity, command: Command) {
        try {
            log("Showing cast dialog $activity")
            // Any earlier banner is closed first, so only one is shown at a time.
            if (popupWindow != null) {
                popupWindow!!.dismiss()
            }
            val pairedDevice = findDeviceByUUID(command.source_device_id)
            val castingView = activity.layoutInflater.inflate(R.layout.silk_cast_info, null)
            val textView = castingView.findViewById<TextView>(AppR.id.info)
            // The label falls back to "TV" when the sender is not in pairDeviceList.
            textView.text = "Casting from: ${ pairedDevice?.device ?: "TV" }"

            // The banner spans the display width minus 50dp and is 80dp tall.
            val width = Util.getDisplayPoint(activity).x - Util.dpToPixel(activity, 50f).toInt()
            val height = Util.dpToPixel(activity, 80f).toInt()

            // create the PopupWindow
            popupWindow = PopupWindow(castingView, width, height)
            // The top offset centres the banner vertically; with a 2000 px display and a 200 px
            // banner, y = 1000 - 100 = 900.
            val y = Util.getDisplayPoint(activity).y / 2.0 - height / 2.0
            popupWindow?.showAtLocation(activity.window.decorView.rootView,
                Gravity.TOP,
                0, y.roundToInt())
            // remove the popup window after a certain amount of time
            handler.removeCallbacks(runnable)
            handler.postDelayed(runnable, messageVisibilityInterval)
        } catch (e: Exception) {
            log("Problem showing silk cast dialog in $activity => $e", ERROR)
        }
    }

    /**
     * Prefix for log messages, giving "SilkCastCallback => ".
     */
    private fun getClassName(): String =
        this::class.java.simpleName + " => "

    /**
     * State shared by every SilkCastCallback instance: the consent dialog, the banner, the toasts
     * and the banner's dismiss timer.
     */
    companion object {
        /**
         * Non-null while a consent dialog is open; action tests it to drop commands.
         */
        var castDialog: Dialog? = null
        var popupWindow: PopupWindow? = null
        @Volatile
        var contentNotFoundToast: Toast? = null
        @Volatile
        var errorToast: Toast? = null
        /**
         * Three seconds, 3000 ms, is how long a cast banner stays visible.
         */
        private var messageVisibilityInterval = java.util.concurrent.TimeUnit.SECONDS.toMillis(3)
        /**
         * A Handler with no arguments binds to the looper of the thread that first initialises the
         * companion object, and the dismiss runnable runs there.
         */
        private val handler = Handler()
        /**
         * Closes the banner and clears the reference, so later dismiss calls do nothing.
         */
        private val runnable = Runnable  {
            popupWindow?.apply {
                dismiss()
                popupWindow = null
            }
        }

        /**
         * Cancels the pending timer and closes the banner at once.
         */
        fun dismissPopup(){
            handler.removeCallbacks(runnable)
            popupWindow?.apply {
                dismiss()
                popupWindow = null
            }
        }

        /**
         * Scans pairDeviceList in order and returns the first device whose UUID matches exactly,
         * or null when none does.
         */
        fun findDeviceByUUID(UUID: String): Pairings? {
            for (pairedDevice in SilkCast.pairDeviceList) {
                if (pairedDevice.UUID == UUID) {
                    return pairedDevice
                }
            }
            return null
        }
    }
}
