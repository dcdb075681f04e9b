/*
 * Runs a fixed UI sequence on the given activity: it closes the VOD page, requests the login
 * dialog, then shows the others fragment with the bottom tab selected.
 */
package com.priletra.generic.android.mobile.tv.vod.content

import com.priletra.android.tools.config.AppConfig
import com.priletra.generic.android.mobile.tv.MainActivity
import com.priletra.ottplayer.R

class ShowAuthorisationRunnable(private val mainActivity: MainActivity?): Runnable {

    override fun run() {
        // With a null activity, run does nothing.
        if(mainActivity == null)
            return

        mainActivity.closeVodPage()

        //open login dialog automatically and switch to the others tab
        mainActivity.openLoginDialogOnStart()
        // The fragment index is 4 when getIsAmediatekaOn() is true, otherwise 3.
        mainActivity.replaceFragment(mainActivity, true, if(AppConfig.getIsAmediatekaOn()) 4 else 3)
        val navigation = mainActivity.bottomNavigationView
        navigation.selectedItemId = R.id.others
    }
}
