/*
 * Maps the keyboard Done action in the token field to a click on the connect button, so pressing
 * Done runs the same path as tapping Connect.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import com.priletra.generic.android.mobile.tv.app.R

internal class TokenEditorActionListener(private val rootView: View) :
    TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only Done returns true, marking the event consumed; other actions return false and keep
        // their default handling.
        return when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                val button: Button? = rootView.findViewById(R.id.connect)
                // If no connect button is found, Done is still consumed but nothing happens.
                button?.performClick()
                true
            }
            else -> false
        }
    }
}
