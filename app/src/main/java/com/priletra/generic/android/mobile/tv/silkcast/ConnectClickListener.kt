/*
 * Handles the connect button of the token dialog. The typed token is checked, the keyboard is
 * hidden, and the upper-cased token is sent to SilkCast, either as a first pairing or as an
 * additional device.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.priletra.android.tools.Util
import com.priletra.android.tools.base.Pair
import com.priletra.generic.android.mobile.tv.app.R
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCast

internal class ConnectClickListener(
    private val dialog: Dialog,
    private val rootView: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val tokenEditText: EditText = dialog.findViewById(R.id.tokenEditText)
        val input: String? = tokenEditText.text?.toString()
        // Input shorter than five characters is rejected with a toast, so "ab12" (4 chars) never
        // reaches SilkCast.
        if (Util.isEmptyOrNull(input) || input!!.length < 5)
            Util.toast(SilkCastUI.activity as Activity, "Pleas fill token correctly")
        else {
            val activity: Activity = SilkCastUI.activity as Activity
            // The keyboard's window token comes from the EditText under rootView, while the text
            // is read from the one in the dialog.
            val et: EditText = rootView.findViewById(R.id.tokenEditText)
            Util.hideKeyboard(activity, et.windowToken) /* just hide keyboard */
            val token = input.toUpperCase()

            // An empty pair list means nothing is paired yet, so pair is used; otherwise the token
            // is wrapped in a Pair for pairWithNewDevice.
            if (SilkCast.pairDeviceList.isEmpty())
                SilkCast.pair(token)
            else
                SilkCast.pairWithNewDevice(Pair(token))
        }
    }
}
