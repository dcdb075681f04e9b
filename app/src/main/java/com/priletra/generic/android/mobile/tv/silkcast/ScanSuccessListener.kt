/*
 * Forwards the URL of the first URL-type barcode in a result list to SilkCastUI.scanResult and
 * ignores other types.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.barcode.Barcode

internal object ScanSuccessListener: OnSuccessListener<List<Barcode>> {
    override fun onSuccess(barcodeList: List<Barcode>) {
        // Results that arrive after a token was already scanned are dropped.
        if (SilkCastUI.scanned) return
        for (barcode: Barcode in barcodeList) {
            when (barcode.valueType) {
                Barcode.TYPE_URL -> {
                    SilkCastUI.scanResult(barcode.url!!.url)
                    // break stops after the first URL, so one list yields at most one scanResult
                    // call.
                    break
                }
            }
        }
    }
}
