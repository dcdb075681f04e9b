/*
 * Refreshes the paired device list in the SilkCast dialog. If the activity holds a token, it then
 * pairs with the upper-cased token and clears it, so each token is used once.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import androidx.recyclerview.widget.RecyclerView
import com.priletra.android.tools.Util
import com.priletra.android.tools.base.Pair
import com.priletra.generic.android.mobile.tv.app.R
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCast

internal object PairedDeviceListUpdater: Runnable {
    override fun run() {
        try {
            SilkCastUI.dialog?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
            Util.log("Updating paired device list")
            // A missing or empty token stops here, after the list refresh has already run.
            if (Util.isEmptyOrNull(SilkCastUI.activity?.token)) return
            if (SilkCast.pairDeviceList.isEmpty())
                SilkCast.pair(SilkCastUI.activity!!.token?.toUpperCase())
            else
                SilkCast.pairWithNewDevice(Pair(SilkCastUI.activity!!.token!!.toUpperCase()))
            SilkCastUI.activity?.clearToken()
        } catch (e: Exception) {
            Util.log("Problem in updatePairedDeviceList => $e")
        }
    }
}
