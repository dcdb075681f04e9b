/*
 * Confirms a disconnect by closing the confirmation dialog, disconnecting the holder's device by
 * UUID, removing it from the paired list if found, and refreshing the adapter.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import android.view.View
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCast
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCastCallback

internal class DisconnectConfirmListener(private val holder: SilkCastUI.CastRecyclerAdapter.CastViewHolder) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        SilkCastUI.disconnnectConfirmationDialog?.dismiss()
        SilkCast.disconnect(holder.deviceUUID)
        // A null lookup leaves the list unchanged, but the adapter still refreshes.
        SilkCastCallback.findDeviceByUUID(holder.deviceUUID)?.let {
            SilkCast.pairDeviceList.remove(it)
        }
        holder.adapter.notifyDataSetChanged()
    }
}
