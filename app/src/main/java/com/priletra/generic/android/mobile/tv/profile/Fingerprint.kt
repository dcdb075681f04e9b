/*
 * Offers biometric app entry to a logged-in user and, once a biometric check passes, collects a
 * four-digit backup PIN that must be typed twice. promptToOpenAppWithBiometrics and
 * setupBiometricOnOff both read the device's weak-biometric status and lead into
 * openDefaultBiometricPrompt. That method either points the user to system settings or runs a
 * BiometricPrompt whose success opens the PIN dialog. The PIN dialog opens once for the first
 * entry and once in repeat mode, sharing pinStr, firstPin, pinDialog and deleteKetWasClicked, and
 * finishPinSetup must run between the two passes. The class is its own Runnable: fillPin reposts
 * it so that run() masks any digit shown in clear half a second after the last change.
 */
package com.priletra.generic.android.mobile.tv.profile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.google.android.flexbox.FlexboxLayout
import com.priletra.android.tools.Util
import com.priletra.generic.android.mobile.tv.helper.Helper
import com.priletra.generic.android.mobile.tv.repository.Repository
import com.priletra.ottplayer.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Fingerprint(
    var activity: Activity
) : Runnable {
    /**
     * Reassigned on every openPinSetupDialog call, so fillPin, run and fingerprintIsActive act on
     * the most recently built dialog; run() checks isInitialized before touching it.
     */
    private lateinit var pinDialog: Dialog
    /**
     * Mirror of the PIN field's text, copied on every text change and cleared by finishPinSetup or
     * the Back button.
     */
    private var pinStr = ""
    /**
     * Holds the first-pass entry; the repeat pass compares each keystroke against its prefix and
     * the final entry against all of it.
     */
    private var firstPin = ""
    /**
     * Handler() with no arguments uses the looper of the thread that constructs this object, so
     * run() is posted to that thread.
     */
    private var handler = Handler()
    /**
     * Set by the key listener on each key event and cleared by fillPin after use, so fillPin can
     * treat the following text change as a deletion.
     */
    private var deleteKetWasClicked = false

    /**
     * Returns silently when not logged in; otherwise only the five listed statuses open the setup
     * dialog, and any other status, such as UNSUPPORTED or NO_HARDWARE, does nothing because the
     * when has no else branch.
     */
    fun promptToOpenAppWithBiometrics() {
        if (!Repository.isLoggedIn()) return

        val biometricManager = BiometricManager.from(activity)
        val canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)

        when (canAuthenticate) {
            BiometricManager.BIOMETRIC_SUCCESS,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN,
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED,
            -> openFingerprintSetupDialog(canAuthenticate)
        }
    }

    /**
     * Skipped only when both the flag and a backup PIN are stored. Yes passes the status on
     * unchanged; No removes both keys, so a stored flag without a PIN, or a PIN without the flag,
     * is also cleared.
     */
    private fun openFingerprintSetupDialog(canAuthenticate: Int) {
        // fingerprint system already added
        if (Util.get(activity, "BIOMETRIC_APP_ENTER", false) &&
            Util.get(activity, "BIOMETRIC_APP_ENTER_BACKUP_PIN", null) != null
        ) {
            return
        }

        val alertDialog = Util.create(activity, false, true, true, R.layout.setup_biometric_authentication)
        val prompt = alertDialog.findViewById<TextView>(R.id.text)
        Helper.setFont(activity, prompt, Helper.Font.NBAKADEMIEGEO_REGULAR)

        val yes = alertDialog.findViewById<Button>(R.id.yes)
        Helper.setFont(activity, alertDialog.findViewById(R.id.yes), Helper.Font.NBAKADEMIEGEO_REGULAR)
        yes.setOnClickListener {
            alertDialog.dismiss()
            openDefaultBiometricPrompt(canAuthenticate)
        }
        Helper.setFont(activity, alertDialog.findViewById(R.id.no), Helper.Font.NBAKADEMIEGEO_REGULAR)
        alertDialog.findViewById<Button>(R.id.no).setOnClickListener {
            Util.remove(activity, "BIOMETRIC_APP_ENTER")
            Util.remove(activity, "BIOMETRIC_APP_ENTER_BACKUP_PIN")
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    /**
     * NONE_ENROLLED and SECURITY_UPDATE_REQUIRED get a dialog instead of a prompt; every other
     * status, including HW_UNAVAILABLE and STATUS_UNKNOWN, goes straight to the system prompt. Any
     * exception in either branch is only logged.
     */
    private fun openDefaultBiometricPrompt(canAuthenticate: Int) {
        try {
            // ask the user to open the device settings to enroll biometrics
            if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
                canAuthenticate == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED
            ) {
                val alertDialog = Util.create(activity, false, true, false, R.layout.activate_fingerprint)

                val info = alertDialog.findViewById<TextView>(R.id.info)
                Helper.setFont(activity, info, Helper.Font.ONLY_BOLD)

                val text = alertDialog.findViewById<TextView>(R.id.activateText)
                Helper.setFont(activity, text, Helper.Font.NBAKADEMIEGEO_REGULAR)

                val fingerprintSettings = alertDialog.findViewById<Button>(R.id.fingerprintSettings)
                Helper.setFont(activity, fingerprintSettings, Helper.Font.NBAKADEMIEGEO_REGULAR)

                val close = alertDialog.findViewById<Button>(R.id.close)
                Helper.setFont(activity, close, Helper.Font.NBAKADEMIEGEO_REGULAR)

                // Safe calls: a listener is attached only if the layout has a button with that id.
                fingerprintSettings?.setOnClickListener {
                    alertDialog.dismiss()
                    // ACTION_SETTINGS opens the top-level system settings screen, not a specific
                    // enrollment page.
                    activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                }
                close?.setOnClickListener {
                    alertDialog.dismiss()
                }
                alertDialog.show()
            }
            // open biometric prompt
            else {
                // The main executor delivers the callbacks on the main thread, so the toasts and
                // the PIN dialog can be created directly inside them.
                val executor = ContextCompat.getMainExecutor(activity)
                // The cast throws ClassCastException for an activity that is not an
                // AppCompatActivity; the catch below then logs it and no prompt appears.
                val biometricPrompt = BiometricPrompt(
                    activity as AppCompatActivity,
                    executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        // Every error, including the one sent when the negative Close button is
                        // pressed, is logged; only the two lockout codes also show a toast.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            super.onAuthenticationError(errorCode, errString)
                            Util.log("BiometricPrompt onAuthenticationError: $errString [$errorCode]")

                            if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                                Util.toast(activity, Util.getStrFromRes(activity, R.string.biometricErrorLockout))
                            }

                            if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                                Util.toast(activity, Util.getStrFromRes(activity, R.string.biometricErrorLockoutPermanent))
                            }
                        }

                        // Success leads into the first PIN pass (repeatMode false); nothing is
                        // stored until the PIN flow completes in finishPinSetup.
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            super.onAuthenticationSucceeded(result)
                            openPinSetupDialog()
                        }
                    })

                // build() requires negative button text when device-credential fallback is not
                // enabled, which it is not here.
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(Util.getStrFromRes(activity, R.string.biometricTitle))
                    .setSubtitle(Util.getStrFromRes(activity, R.string.biometricSubTitle))
                    .setNegativeButtonText(Util.getStrFromRes(activity, R.string.close))
                    .build()

                biometricPrompt.authenticate(promptInfo)
            }
        } catch (e: Exception) {
            Util.log("Problem ProfileFragment in openBiometrics: $e", Util.LogType.ERROR)
        }
    }

    /**
     * Builds a fresh dialog on each call: repeatMode false collects the first entry, true collects
     * the confirmation and changes the title to pinRepeat.
     */
    private fun openPinSetupDialog(repeatMode: Boolean = false) {
        pinDialog = Util.create(activity, false, true, false, R.layout.pin)

        val title = pinDialog.findViewById<TextView>(R.id.title)
        if (title != null) {
            Helper.setFont(activity, title, Helper.Font.NBAKADEMIEGEO_REGULAR)
            if (repeatMode) title.text = Util.getStrFromRes(activity, R.string.pinRepeat)
        }

        /* START PIN LOGIC */
        val pin = pinDialog.findViewById<EditText>(R.id.pin)
        pin.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            // Runs before the new character lands: if fillPin left the title in the error colour,
            // it is restored to white with the pinRepeat text, and fillPin may set the error again
            // for the new text.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (repeatMode) {
                    val title = pinDialog.findViewById<TextView>(R.id.title)
                    if (title.currentTextColor == Util.getColorFromRes(activity, R.color.pinError)) {
                        pinDialog.findViewById<TextView>(R.id.title)?.apply {
                            this.setTextColor(Util.getColorFromRes(activity, R.color.white))
                            this.text = Util.getStrFromRes(activity, R.string.pinRepeat)
                        }
                    }
                }
            }

            // Copies the whole field into pinStr before fillPin redraws, so pinStr always matches
            // the field after each change.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                Util.log("onTextChanged => ${s.length} chars")
                pinStr = s.toString()
                fillPin(pinStr, repeatMode)
            }
        })

        // Returning true consumes Done and keeps the dialog as it is when the length is not four
        // or the confirmation differs. For example, first entry "1234" dismisses this dialog,
        // moves "1234" into firstPin, empties pinStr and opens the repeat pass. The final false
        // leaves Done to the field's default handling.
        pin.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (pinStr.length != 4) return@setOnEditorActionListener true
                if (repeatMode) {
                    if (pinStr != firstPin) return@setOnEditorActionListener true
                    fingerprintIsActive()
                    finishPinSetup(true)
                } else {
                    pinDialog.dismiss()
                    // This must run before the repeat dialog opens: it moves the first entry into
                    // firstPin, which the repeat pass compares against.
                    finishPinSetup(false)
                    openPinSetupDialog(true)
                }
            }
            false
        }

        // Returns false so the key event still reaches the field after the delete flag is
        // recorded.
        pin.setOnKeyListener { _, keyCode, event ->
            deleteKetWasClicked = (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN)
            false
        }

        // Tapping the dots focuses the PIN field and asks the input method to show its keyboard.
        pinDialog.findViewById<FlexboxLayout>(R.id.dots).setOnClickListener {
            pin.requestFocus()
            Util.getKeyboard(activity).showSoftInput(pin, InputMethodManager.SHOW_IMPLICIT)
        }
        /* END PIN LOGIC */

        val next = pinDialog.findViewById<TextView>(R.id.next)
        Helper.setFont(activity, next, Helper.Font.ONLY_BOLD)
        // Follows the same path as Done but checks nothing itself; it is reachable only while
        // fillPin has it shown: at four or more characters on the first pass, or an exact
        // four-character match on the repeat pass.
        next.setOnClickListener {
            if (repeatMode) {
                fingerprintIsActive()
                finishPinSetup(true)
            } else {
                pinDialog.dismiss()
                finishPinSetup(false)
                openPinSetupDialog(true)
            }
        }

        // Back exists only on the repeat pass: it clears both buffers and restarts from the first
        // entry.
        if (repeatMode) {
            Helper.setFont(activity, pinDialog.findViewById<TextView>(R.id.back), Helper.Font.ONLY_BOLD)
            pinDialog.findViewById<TextView>(R.id.back)?.apply {
                Util.show(this)
                setOnClickListener {
                    pinDialog.dismiss()
                    pinStr = ""
                    firstPin = ""
                    openPinSetupDialog()
                }
            }
        }

        // Half a second after the dialog appears, performClick on the dots reuses their listener
        // to focus the field and raise the keyboard.
        pinDialog.setOnShowListener {
            Util.log("setOnShowListener")
            pin.postDelayed({
                Util.log("showing keyboard !!!!!")
                pinDialog.findViewById<FlexboxLayout>(R.id.dots).performClick()
            }, 500)
        }
        pinDialog.show()
    }

    /**
     * Shows the success state and dismisses the dialog 700 ms later on the main thread; callers
     * run finishPinSetup right after this, while the dialog is still visible.
     */
    private fun fingerprintIsActive() {
        val title = pinDialog.findViewById<TextView>(R.id.title)
        title.text = Util.getStrFromRes(activity, R.string.biometricSettupSuccess)
        Util.hide(pinDialog.findViewById<TextView>(R.id.next))
        Util.hide(pinDialog.findViewById<TextView>(R.id.back))
        Util.show(pinDialog.findViewById<ImageView>(R.id.doneIcon))
        GlobalScope.launch {
            try {
                delay(700)
                GlobalScope.launch(Dispatchers.Main) { pinDialog.dismiss() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The first pass stashes the PIN in firstPin and empties pinStr for the second entry. The second
     * pass saves the flag with the backup PIN, or removes both keys when there is no first PIN.
     * Both buffers end up empty.
     */
    private fun finishPinSetup(repeatMode: Boolean) {
        if (!repeatMode) {
            firstPin = pinStr
            pinStr = ""
        } else {
            // An empty firstPin removes both keys instead of storing a flag with no backup PIN.
            if (Util.isEmptyOrNullOrNullStr(firstPin)) {
                Util.remove(activity, "BIOMETRIC_APP_ENTER")
                Util.remove(activity, "BIOMETRIC_APP_ENTER_BACKUP_PIN")
            } else {
                Util.add(activity, "BIOMETRIC_APP_ENTER", true)
                // On the Done path pinStr equals firstPin at this point.
                Util.add(activity, "BIOMETRIC_APP_ENTER_BACKUP_PIN", pinStr)
            }
            pinStr = ""
            firstPin = ""
        }
    }

    /**
     * The pinStr parameter shadows the field of the same name. In repeat mode each change is
     * checked against the same-length prefix of firstPin: with firstPin "1234", "12" passes, while
     * "125" fails because substring(0, 3) is "123", which shows the error title and hides Next.
     */
    private fun fillPin(pinStr: String, repeatMode: Boolean) {
        if (repeatMode) {
            if (firstPin.substring(0, pinStr.length) != pinStr) {
                pinDialog.findViewById<TextView>(R.id.title)?.apply {
                    text = Util.getStrFromRes(activity, R.string.incorrectPin)
                    setTextColor(Util.getColorFromRes(activity, R.color.pinError))
                    Util.hide(pinDialog.findViewById<TextView>(R.id.next))
                }
            }
        }

        if (repeatMode) {
            // On the repeat pass Next appears only for an exact four-character match; on the first
            // pass it follows the length alone.
            if (pinStr.length == 4 && pinStr == firstPin) {
                Util.show(pinDialog.findViewById<TextView>(R.id.next))
            }
        } else {
            if (pinStr.length >= 4) {
                Util.show(pinDialog.findViewById<TextView>(R.id.next))
            } else {
                Util.hide(pinDialog.findViewById<TextView>(R.id.next))
            }
        }

        // On delete the text is already one character shorter, so index pinStr.length is the slot
        // just emptied; "123" becoming "12" resets slot 2. An empty field is handled the same way,
        // as it has no newest digit. Otherwise the newest digit at length-1 is shown in clear with
        // its dot hidden until run() masks it again.
        if (deleteKetWasClicked || pinStr.isEmpty()) {
            deleteKetWasClicked = false
            Util.hide(pinDialog.findViewById<TextView>(R.id.next))
            val number = pinDialog.findViewById<FlexboxLayout>(R.id.numbers).getChildAt(pinStr.length) as TextView
            number.text = ""
            val dot = pinDialog.findViewById<FlexboxLayout>(R.id.dots).getChildAt(pinStr.length)
            dot.setBackgroundResource(R.drawable.fingerprint_pin_grey)
            Util.show(dot)

        } else {
            val number = pinDialog.findViewById<FlexboxLayout>(R.id.numbers).getChildAt(pinStr.length - 1) as TextView
            number.text = pinStr[pinStr.length - 1].toString()
            val dot = pinDialog.findViewById<FlexboxLayout>(R.id.dots).getChildAt(pinStr.length - 1)
            Util.invisible(dot)
        }

        // Each change cancels the pending mask and reposts it, so digits typed within 500 ms of
        // one another all stay visible until the typing pauses.
        handler.removeCallbacks(this)
        handler.postDelayed(this, 500)
    }

    /**
     * Clears every clear-text digit, then marks the first pinStr.length dots as filled and the
     * rest as grey; with pinStr "12" and four dots, dots 0 and 1 are filled and dots 2 and 3 grey.
     */
    override fun run() {
        if (!this::pinDialog.isInitialized) return

        for (i in 0 until pinDialog.findViewById<FlexboxLayout>(R.id.numbers).childCount) {
            val number = pinDialog.findViewById<FlexboxLayout>(R.id.numbers).getChildAt(i) as TextView
            number.text = ""
        }

        for (i in 0 until pinStr.length) {
            val dot = pinDialog.findViewById<FlexboxLayout>(R.id.dots).getChildAt(i)
            if (dot!= null) {
                dot.setBackgroundResource(R.drawable.fingerprint_pin_back)
                Util.show(dot)
            }
        }

        for (i in pinStr.length until pinDialog.findViewById<FlexboxLayout>(R.id.dots).childCount) {
            val dot = pinDialog.findViewById<FlexboxLayout>(R.id.dots).getChildAt(i)
            if (dot != null) {
                dot.setBackgroundResource(R.drawable.fingerprint_pin_grey)
                Util.show(dot)
            }
        }
    }

    /**
     * Hides the fingerprint row unless the user is logged in and SILK_ID_KEY holds a value.
     * UNSUPPORTED and NO_HARDWARE also hide it, and any status not listed leaves its visibility as
     * it was.
     */
    fun setupBiometricOnOff(settingsDialog: Dialog) {
        val fingerprintLayout = settingsDialog.findViewById<View>(R.id.fingerprintLayout)
        val silk = Util.get(activity, "SILK_ID_KEY", null)

        if (!Repository.isLoggedIn() || silk.isNullOrEmpty()) {
            Util.hide(fingerprintLayout)
            return
        }

        val biometricManager = BiometricManager.from(activity)
        val canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)

        when (canAuthenticate) {
            BiometricManager.BIOMETRIC_SUCCESS,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN,
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED,
            -> {
                Util.show(fingerprintLayout)
                val fingerprint = fingerprintLayout.findViewById<SwitchCompat>(R.id.fingerprint)
                // The switch state is set before the listener is attached, so showing the stored
                // flag does not start the prompt or clear the keys.
                fingerprint.isChecked = Util.get(activity, "BIOMETRIC_APP_ENTER", false)
                // Turning the switch on only starts the prompt; the flag is stored later, when the
                // PIN confirmation finishes. Turning it off removes both keys at once.
                fingerprint.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        Util.clearDialog(settingsDialog)
                        openDefaultBiometricPrompt(canAuthenticate)
                    } else {
                        Util.remove(activity, "BIOMETRIC_APP_ENTER")
                        Util.remove(activity, "BIOMETRIC_APP_ENTER_BACKUP_PIN")
                    }
                }
            }

            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                Util.hide(fingerprintLayout)
            }
        }
    }
}
