/*
 * Handles a click by dismissing the dialog, closing search, forcing portrait and scheduling
 * ShowActivationRunnable 180 ms later with itself and the fragment's activity, and the runnable
 * reads the fragment back through vodPlayerFragment.
 */
package com.priletra.generic.android.mobile.tv.vod.content

import android.app.Dialog
import android.os.Handler
import android.view.View
import com.priletra.android.tools.Util
import com.priletra.generic.android.mobile.tv.MainActivity

class ShowActivationListener(private val vodFragment: VodPlayerFragment, private val dialog: Dialog): View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()

        //get an instance of MainActivity
        val mainActivity: MainActivity? = vodFragment.activity as MainActivity?
        mainActivity?.closeSearch()

        Util.setPortraitOrientation(mainActivity)
        // A null activity is still posted, and the runnable then returns without acting.
        Handler().postDelayed(ShowActivationRunnable(this, mainActivity), 180)
    }

    //returns VodPlayerFragment as a property
    val vodPlayerFragment: VodPlayerFragment
        get() = vodFragment
}
