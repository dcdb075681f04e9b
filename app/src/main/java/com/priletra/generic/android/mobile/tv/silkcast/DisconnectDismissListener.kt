/*
 * Cancels a disconnect by dismissing the shared confirmation dialog and clearing its reference on
 * SilkCastUI.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import android.view.View

internal object DisconnectDismissListener: View.OnClickListener{
    override fun onClick(v: View?) {
        SilkCastUI.disconnnectConfirmationDialog?.dismiss()
        SilkCastUI.disconnnectConfirmationDialog = null
    }
}
