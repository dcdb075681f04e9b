/*
 * Checks the fragment's player once a second after a one-second wait; when it is playing, posts UI
 * work that hides the rewind image and clears tuneToTimeHappened, then cancels the given scope.
 */
package com.priletra.generic.android.mobile.tv.vod.content

import android.widget.ImageView
import com.priletra.android.tools.Util
import com.priletra.generic.android.mobile.tv.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

//polls the player every second and hides the rewind image once playback has started
suspend fun VodPlayerFragment.playbackStarted(scope: CoroutineScope) {
    try {
        delay(1000)
        while(true) {
            if (player.isPlaying) {
                // Posted so that the view changes run on the UI thread and not in this coroutine.
                mainView.post {
                    Util.hide(view!!.findViewById<ImageView>(R.id.rewindImage))
                    Util.log("hiding rewind image")
                    tuneToTimeHappened = false
                }
                // The loop has no other exit: if this coroutine runs in that scope, the next delay
                // throws and the catch below ends it.
                scope.cancel()
            }

            delay(1000)
        }
    }
    catch (e: Exception) {
        e.printStackTrace()
    }
}
