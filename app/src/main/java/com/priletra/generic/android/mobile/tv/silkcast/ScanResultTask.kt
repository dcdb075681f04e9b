/*
 * Pairs using a token taken from scanned QR data, at most once per scan cycle, then stops the
 * camera.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import com.priletra.android.tools.Util
import com.priletra.android.tools.base.Pair
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCast

internal class ScanResultTask(private val data: String?): Runnable {
    override fun run() {
        // The scanned flag turns repeated results into no-ops until TvRejectedRunnable resets it.
        if (SilkCastUI.scanned) return
        SilkCastUI.scanned = true
        // The token is the last five characters, so data ending in "x7k2q" gives "x7k2q", which is
        // sent as "X7K2Q".
        val token = data?.substring(data.length - 5, data.length)
        Util.log("token from QR => $token")
        val upperCaseToken = token?.toUpperCase()
        if (SilkCast.pairDeviceList.isEmpty())
            SilkCast.pair(upperCaseToken)
        else
            SilkCast.pairWithNewDevice(Pair(upperCaseToken!!))
        /* Now we have the token so we can stop scanning */
        SilkCastUI.closeCameraAndImageReader()
    }
}
