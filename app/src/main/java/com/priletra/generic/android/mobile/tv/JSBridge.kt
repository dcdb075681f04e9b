/*
 * Receives JSON messages from a WebView page and acts on their "type" field. For "done", the
 * message is mapped into SilkIDResponse, its data and type are stored in Repository, and two
 * seconds later the main thread closes MainActivity's web bottom sheet and starts a login on this
 * bridge's own ProfileFragment. For "done1", only a non-empty key is saved.
 */
package com.priletra.generic.android.mobile.tv

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface

import com.google.gson.Gson
import com.priletra.android.tools.Util
import com.priletra.generic.android.mobile.tv.profile.ProfileFragment
import com.priletra.generic.android.mobile.tv.repository.Repository

import org.json.JSONObject

class JSBridge(private val mainActivity: MainActivity) {
    private val profileFragment = ProfileFragment()

    @JavascriptInterface
    fun receiveMessage(message: String) {
        // Text that is not a JSON object, or that lacks "type", throws here, so neither branch
        // runs.
        val data = JSONObject(message)

        if(data.getString("type") == "done"){
            //need to login

            val silkIDResponse: SilkIDResponse = Gson().fromJson(message, SilkIDResponse::class.java)

            Util.log("SILK_ID response => type => ${silkIDResponse.type}")

            Repository.setSilkIdToken(silkIDResponse.data)
            Repository.setSilkIdType(silkIDResponse.type)

            Log.e("bugFix", "step 1. session authorized")


                if(silkIDResponse.type == "done"){
                    // JavascriptInterface calls arrive off the main thread, so the UI work is
                    // posted to the main looper.
                    Handler(Looper.getMainLooper()).postDelayed({
                        mainActivity.runOnUiThread {
                            mainActivity.closeWebBottomSheet()
                            profileFragment.loginSilkId()
                        }
                    }, 2000)
                }
        }

        if(data.getString("type") == "done1"){
            val silkIDResponse: SilkIDResponseSaveUser = Gson().fromJson(message, SilkIDResponseSaveUser::class.java)


            if (silkIDResponse.data.key.isNullOrEmpty()){
                Log.e("bugFix", "silk id is empty")
            } else {
                Repository.setSaveUserKey(silkIDResponse.data.key)
            }

        }


    }
}
