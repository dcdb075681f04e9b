package com.priletra.generic.android.mobile.tv.vod.content

import androidx.appcompat.R
import com.priletra.android.tools.config.AppConfig
import com.priletra.generic.android.mobile.tv.MainActivity

class ShowActivationRunnable(private val listener: ShowActivationListener, private val mainActivity: MainActivity?): Runnable {

    override fun run() {
        // Without an activity, nothing is closed, opened or selected.
        if(mainActivity == null)
            return

        mainActivity.closeVodPage()

        //get vod category that is stored inside vod's fragment
        val cat = listener.vodPlayerFragment.vodCategory
        if(cat != null && cat.isAmediateka()) {
            //go back to main page
            mainActivity.replaceFragment(mainActivity, true, 0)
            val navigation = mainActivity.bottomNavigationView
            // This R is androidx.appcompat.R, while the others tab below comes from
            // com.priletra.ottplayer.R.
            navigation.selectedItemId = R.id.home
        }
        else {
            //open package dialog automatically and switch to the others tab
            mainActivity.openPackageDialogOnStart()
            // The fragment index is 4 instead of 3 when Amediateka is enabled.
            mainActivity.replaceFragment(mainActivity, true, if(AppConfig.getIsAmediatekaOn()) 4 else 3)
            val navigation = mainActivity.bottomNavigationView
            navigation.selectedItemId = com.priletra.ottplayer.R.id.others
        }
    }
}
