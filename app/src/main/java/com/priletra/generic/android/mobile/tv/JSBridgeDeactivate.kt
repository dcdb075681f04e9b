/*
 * Handles WebView messages during account deactivation. A message containing "deactivate" starts
 * the network deactivation through NetworkTaskKt and the fragment's own deactivation step. One
 * second later it closes MainActivity's web bottom sheet and starts a login on the given
 * ProfileFragment.
 */
package com.priletra.generic.android.mobile.tv

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import com.priletra.android.tools.Util
import com.priletra.generic.android.mobile.tv.networking.NetworkTaskKt
import com.priletra.generic.android.mobile.tv.profile.ProfileFragment

class JSBridgeDeactivate(
    private val mainActivity: MainActivity,
    private val profileFragment: ProfileFragment
) {

    @JavascriptInterface
    fun receiveMessage(message: String) {

        Util.log("JSBridgeDeactivate response is => $message")

        // This is a substring match, so any message text that includes "deactivate" counts.
        if (message.contains("deactivate")) {
            Util.log("In JSBridgeDeactivate response is deactivate => $message")

            NetworkTaskKt.deactivateSilkIdAcc(profileFragment)

            // This step is skipped when the fragment is not attached to an activity.
            profileFragment.activity?.runOnUiThread {
                profileFragment.deactivateSilkIdAcc(profileFragment)
            }

            Handler(Looper.getMainLooper()).postDelayed({
                mainActivity.runOnUiThread {
                    mainActivity.closeWebBottomSheet()
                    profileFragment.loginSilkId()
                }
            }, 1000)
            return
        }
        Util.log("In JSBridgeDeactivate response isn't deactivate => $message")
    }
}
