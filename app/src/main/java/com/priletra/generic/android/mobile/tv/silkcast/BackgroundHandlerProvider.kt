/*
 * Each invocation starts a new background HandlerThread and returns a Handler that posts work to
 * its looper.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import android.os.Handler
import android.os.HandlerThread

internal object BackgroundHandlerProvider : () -> Handler {
    override fun invoke(): Handler {
        val backgroundThread = HandlerThread("Camera background thread").also { it.start() }
        return Handler(backgroundThread.looper)
    }
}
