/*
 * Resets the scanned flag and restarts camera streaming and QR scanning, logging any exception
 * instead of throwing it.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import com.priletra.android.tools.Util

internal object TvRejectedRunnable : Runnable {
    override fun run() {
        try {
            SilkCastUI.scanned = false
            SilkCastUI.getCameraStreamAndScanQR()
        } catch (e: Exception) {
            Util.log("Problem in tvRejected => $e")
        }
    }
}
