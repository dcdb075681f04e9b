/*
 * Logs a generic message when a barcode scan task fails; the exception itself is not recorded.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import com.google.android.gms.tasks.OnFailureListener
import com.priletra.android.tools.Util

internal object ScanFailureListener: OnFailureListener {
    override fun onFailure(e: Exception) {
        Util.log("Can not get info")
    }
}
