/*
 * Drives the on-screen controls of a video-on-demand player fragment. It wires taps on the
 * buttons, the player surface and the seek bar to the fragment's tune, seek and pix calls. It
 * fades and scales the control bars in and out, and hides them automatically three seconds after
 * the last interaction. The class is itself a Runnable that ticks once per second on its own
 * handler, moving the seek bar and current-time text while playing; playbackStarted starts that
 * ticker and sets the seek range from the duration. Previous and next series buttons walk the
 * fragment's category, season and series tree to find the neighbouring episode, crossing season
 * boundaries.
 */
package com.priletra.generic.android.mobile.tv.vod.content

import android.animation.Animator
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.google.android.exoplayer2.ui.PlayerView
import com.priletra.android.tools.Util
import com.priletra.android.tools.config.AppConfig
import com.priletra.generic.android.mobile.tv.app.R
import com.priletra.generic.android.mobile.tv.helper.FAnalytics
import com.priletra.generic.android.mobile.tv.vod.Vod

import java.util.concurrent.TimeUnit

/**
 * Acts as the click listener for the buttons registered in init and as the one-second ticker
 * posted on handler. The ticker and the auto-hide timer use separate Handlers, so their pending
 * callbacks are queued and removed independently; Handler() binds to the constructing thread's
 * looper.
 */
class VodPlayerView(var vodPlayerFragment: VodPlayerFragment) : View.OnClickListener, Runnable {
    var mainView: View = vodPlayerFragment.mainView
    private val handler = Handler()
    private val infoHiderHandler = Handler()
    /**
     * Written by the seek bar's touch listener and read by run().
     */
    private var isTouchingPlayerProgressbar: Boolean = false
    /**
     * Media length in milliseconds, set by playbackStarted and reset to 0 by setup. next10s clamps
     * to it, so while it is 0 that button does nothing at any non-negative position.
     */
    var duration: Long = 0
    /**
     * Last seek bar progress in milliseconds, applied by tuneToTime only when the drag ends.
     */
    var tuneTime: Int = 0
    /**
     * 3000 ms of inactivity before the controls are hidden.
     */
    private val INFO_HIDE_INTERVAL = TimeUnit.SECONDS.toMillis(3)
    /**
     * Removes any other pending copy of itself first, then hides the controls unless the player
     * reports playback state -1.
     */
    private val infoHiderRunnable = object : Runnable {
        override fun run() {
            infoHiderHandler.removeCallbacks(this)
            if (vodPlayerFragment.player.playbackState == -1) return
            controls(false)
        }
    }

    init {
        mainView.findViewById<ImageView>(R.id.playPause).setOnClickListener(this)
        mainView.findViewById<ImageView>(R.id.back10s).setOnClickListener(this)
        mainView.findViewById<ImageView>(R.id.next10s).setOnClickListener(this)
        mainView.findViewById<ImageView>(R.id.skipBack).setOnClickListener(this)
        mainView.findViewById<ImageView>(R.id.skipNext).setOnClickListener(this)
        mainView.findViewById<ImageView>(R.id.settings).setOnClickListener(this)
        mainView.findViewById<ImageView>(R.id.screenMode).setOnClickListener(this)
        mainView.findViewById<LinearLayout>(R.id.startPlayer).setOnClickListener(this)
        mainView.findViewById<ImageView>(R.id.showPix).setOnClickListener(this)
        // Taps on the video surface toggle the controls, but if the pix panel is open the tap only
        // closes it. Returning true consumes every event on this view, so only ACTION_UP does
        // anything here.
        mainView.findViewById<PlayerView>(R.id.qExoPlayer).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    if (vodPlayerFragment.pixFragment != null && vodPlayerFragment.pixFragment!!.isVisible) {
                        vodPlayerFragment.pixFragment?.hide()
                    } else {
                        showHideControls()
                    }
                }
                return true
            }
        })

        // The loading spinner starts hidden; openSettings is blocked only while it is visible.
        Util.hide(mainView.findViewById<ProgressBar>(R.id.progressBar))

        // Styles the seek bar: silkLite progress tint and a 20 dp oval thumb in silkDark.
        mainView.findViewById<SeekBar>(R.id.vodProgress).progressTintList =
                ColorStateList.valueOf(Util.getColorFromRes(vodPlayerFragment.activity!!, R.color.silkLite))
        val playerProgressBarThumb = ShapeDrawable(OvalShape())
        playerProgressBarThumb.intrinsicWidth = Util.dpToPixel(vodPlayerFragment.activity!!, 20f).toInt()
        playerProgressBarThumb.intrinsicHeight = Util.dpToPixel(vodPlayerFragment.activity!!, 20f).toInt()
        playerProgressBarThumb.setColorFilter(
                Util.getColorFromRes(vodPlayerFragment.activity!!, R.color.silkDark), PorterDuff.Mode.SRC_OVER)
        mainView.findViewById<SeekBar>(R.id.vodProgress).thumb = playerProgressBarThumb
        mainView.findViewById<SeekBar>(R.id.vodProgress).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // True from touch down until ACTION_UP or ACTION_CANCEL. run() reads it so the
                // ticker does not move the thumb under the finger. Returning false lets the SeekBar
                // handle the drag itself.
                isTouchingPlayerProgressbar = event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL
                return false
            }
        })
        // onProgressChanged also fires when run() moves the bar, so tuneTime always holds the
        // latest position. Only onStopTrackingTouch seeks, so a drag produces one seek on release.
        // The auto-hide timer is paused during the drag and re-armed afterwards.
        mainView.findViewById<SeekBar>(R.id.vodProgress).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tuneTime = progress
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                infoHiderHandler.removeCallbacks(infoHiderRunnable)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                vodPlayerFragment.tuneToTime(tuneTime)
                mainView.findViewById<ImageView>(R.id.playPause).setImageResource(R.drawable.pause_circle)
                resetInfoHiderHandler()
            }
        })
    }

    /**
     * Returns the view to its initial state: every bar and the spinner hidden, duration cleared
     * and the pause icon shown. bannerBluer is looked up with a safe call, and its alpha is put
     * back to 1 in case a fade-out left it at 0.
     */
    fun setup() {
        Util.hide(mainView.findViewById<RelativeLayout>(R.id.topBar))
        Util.hide(mainView.findViewById<RelativeLayout>(R.id.bottomBar))
        Util.hide(mainView.findViewById<LinearLayout>(R.id.controls))
        Util.hide(mainView.findViewById<ProgressBar>(R.id.progressBar))
        duration = 0
        mainView.findViewById<ImageView>(R.id.playPause).setImageResource(R.drawable.pause_circle)
        mainView.findViewById<View>(R.id.bannerBluer)?.let {
            it.alpha = 1F
            it.visibility = View.GONE
        }
    }

    /**
     * Every click first restarts the 3 s auto-hide, so the controls stay up while the user keeps
     * pressing buttons. A null view is ignored.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        resetInfoHiderHandler()

        when (v.id) {
            R.id.back10s -> back10s()
            R.id.next10s -> next10s()
            R.id.playPause -> playPause()
            R.id.qExoPlayer -> showHideControls()
            R.id.screenMode -> changeScreenOrientation()
            R.id.settings -> openSettings()
            R.id.startPlayer -> startPlayer()
            R.id.skipBack -> prevSeries()
            R.id.skipNext -> nextSeries()
            R.id.showPix -> showPix()
        }
    }

    /**
     * Stops silently on a network problem or when the fragment refuses playback; otherwise it
     * tunes and then refreshes the series lists.
     */
    private fun startPlayer() {
        if (Vod.networkProblem(vodPlayerFragment.activity!!)) return
        if (vodPlayerFragment.cantPlay()) return
        vodPlayerFragment.tune()
        vodPlayerFragment.refreshSeriesAdapters()
    }

    /**
     * Rewinds 10 s, clamped at the start. Example: at 7000 ms, 7000 - 10000 = -3000, clamped to 0,
     * so the call is tuneToTime(0). It does nothing when already at 0 or before.
     */
    private fun back10s() {
        if (vodPlayerFragment.player.currentTime <= 0) return
        var rewoundTime = vodPlayerFragment.player.currentTime - TimeUnit.SECONDS.toMillis(10)
        if (rewoundTime <= 0) rewoundTime = 0
        vodPlayerFragment.tuneToTime(rewoundTime.toInt())
        mainView.findViewById<ImageView>(R.id.playPause).setImageResource(R.drawable.pause_circle)
    }

    /**
     * Skips 10 s, clamped at duration. Example: duration 600000 and position 595000 give 605000,
     * which is clamped to 600000.
     */
    private fun next10s() {
        if (vodPlayerFragment.player.currentTime >= duration) return
        var forwardTime = vodPlayerFragment.player.currentTime + TimeUnit.SECONDS.toMillis(10)
        if (forwardTime > duration) forwardTime = duration
        vodPlayerFragment.tuneToTime(forwardTime.toInt())
        mainView.findViewById<ImageView>(R.id.playPause).setImageResource(R.drawable.pause_circle)
    }

    /**
     * The icon is chosen from isPlaying as read after the toggle.
     */
    private fun playPause() {
        vodPlayerFragment.player.playPause()
        mainView.findViewById<ImageView>(R.id.playPause).setImageResource(
            if (vodPlayerFragment.player.isPlaying) R.drawable.pause_circle else R.drawable.play_circle)
    }

    /**
     * Flips between portrait and landscape, then tells the fragment the change came from the user.
     */
    private fun changeScreenOrientation() {
        if (Util.isPortraitMode(vodPlayerFragment.activity!!)) {
            Util.setLandscapeOrientation(vodPlayerFragment.activity!!)
        } else {
            Util.setPortraitOrientation(vodPlayerFragment.activity!!)
        }
        vodPlayerFragment.setOrientationChangedByUser(true)
    }

    /**
     * Ignored while the spinner shows. Settings is constructed only for its side effects and is
     * not stored. The analytics label is "amediateka" when the category says so, "videoteka"
     * otherwise (including a null category), and "vod" if the check throws.
     */
    private fun openSettings() {
        if (mainView.findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE) return
        Settings(vodPlayerFragment)
        try {
            FAnalytics.vodSettings(if (vodPlayerFragment.vodCategory?.isAmediateka() == true) "amediateka" else "videoteka")
        } catch (e: Exception) {
            FAnalytics.vodSettings("vod")
        }
    }

    /**
     * bottomBar's visibility serves as the shown/hidden state: GONE means hidden, so the call
     * shows; anything else means shown, so it hides. It does nothing in playback state -1.
     */
    fun showHideControls() {
        if (vodPlayerFragment.player.playbackState == -1) return
        controls(mainView.findViewById<RelativeLayout>(R.id.bottomBar).visibility == View.GONE)
    }

    /**
     * Unlike showHideControls, it never hides: when the bars are already up it only restarts the 3
     * s timer.
     */
    fun showControls() {
        if (mainView.findViewById<RelativeLayout>(R.id.bottomBar).visibility == View.GONE) {
            controls(true)
        } else {
            infoHiderHandler.removeCallbacks(infoHiderRunnable)
            infoHiderHandler.postDelayed(infoHiderRunnable, INFO_HIDE_INTERVAL)
        }
    }

    /**
     * Showing sets each view's start alpha to 0 (or scale to 0.1) and animates it to 1 over 200
     * ms, then arms auto-hide. Hiding animates back over 150 ms and cancels the pending auto-hide.
     * PlayerControlAnimatorListener makes a view visible when its show animation starts and hides
     * it when its hide animation ends.
     */
    fun controls(show: Boolean) {
        if (show) {
            mainView.findViewById<View>(R.id.bannerBluer).alpha = 0f
            mainView.findViewById<View>(R.id.bannerBluer).animate().alpha(1f).setDuration(200)
                .setListener(PlayerControlAnimatorListener(mainView.findViewById<View>(R.id.bannerBluer), true)).start()

            mainView.findViewById<RelativeLayout>(R.id.bottomBar).alpha = 0f
            mainView.findViewById<RelativeLayout>(R.id.bottomBar).animate().alpha(1f).setDuration(200)
                .setListener(PlayerControlAnimatorListener(mainView.findViewById<RelativeLayout>(R.id.bottomBar), true)).start()

            // The pix button appears only in landscape and only when the pix fragment has
            // vodPixInfo. The hide branch checks vodPixInfo but not orientation.
            if (vodPlayerFragment.pixFragment?.vodPixInfo != null) {
                if (Util.isLandscapeMode(vodPlayerFragment.activity!!)) {
                    mainView.findViewById<ImageView>(R.id.showPix).alpha = 0f
                    mainView.findViewById<ImageView>(R.id.showPix).animate().alpha(1f).setDuration(200)
                        .setListener(PlayerControlAnimatorListener(mainView.findViewById<ImageView>(R.id.showPix), true)).start()
                }
            }
            mainView.findViewById<RelativeLayout>(R.id.topBar).alpha = 0f
            mainView.findViewById<RelativeLayout>(R.id.topBar).animate().alpha(1f).setDuration(200)
                .setListener(PlayerControlAnimatorListener(mainView.findViewById<RelativeLayout>(R.id.topBar), true)).start()

            // The central button cluster grows from 10% size instead of fading.
            mainView.findViewById<LinearLayout>(R.id.controls).scaleX = 0.1f
            mainView.findViewById<LinearLayout>(R.id.controls).scaleY = 0.1f
            mainView.findViewById<LinearLayout>(R.id.controls).animate().scaleY(1f).scaleX(1f).setDuration(200)
                .setListener(PlayerControlAnimatorListener(mainView.findViewById<LinearLayout>(R.id.controls), true)).start()

            infoHiderHandler.removeCallbacks(infoHiderRunnable)
            infoHiderHandler.postDelayed(infoHiderRunnable, INFO_HIDE_INTERVAL)
        } else {
            mainView.findViewById<View>(R.id.bannerBluer).animate().alpha(0f).setDuration(150)
                .setListener(PlayerControlAnimatorListener(mainView.findViewById<View>(R.id.bannerBluer), false)).start()
            mainView.findViewById<RelativeLayout>(R.id.bottomBar).animate().alpha(0f).setDuration(150)
                .setListener(PlayerControlAnimatorListener(mainView.findViewById<RelativeLayout>(R.id.bottomBar), false)).start()
            if (vodPlayerFragment.pixFragment?.vodPixInfo != null) {
                mainView.findViewById<ImageView>(R.id.showPix).animate().alpha(0f).setDuration(150)
                    .setListener(PlayerControlAnimatorListener(mainView.findViewById<ImageView>(R.id.showPix), false)).start()
            }
            mainView.findViewById<RelativeLayout>(R.id.topBar).animate().alpha(0f).setDuration(150)
                .setListener(PlayerControlAnimatorListener(mainView.findViewById<RelativeLayout>(R.id.topBar), false)).start()
            mainView.findViewById<LinearLayout>(R.id.controls).animate().scaleX(0.1f).scaleY(0.1f).setDuration(150)
                .setListener(PlayerControlAnimatorListener(mainView.findViewById<LinearLayout>(R.id.controls), false)).start()

            infoHiderHandler.removeCallbacks(infoHiderRunnable)
        }
    }

    /**
     * Removing before posting keeps at most one hide pending, so the 3 s always counts from the
     * latest call.
     */
    private fun resetInfoHiderHandler() {
        infoHiderHandler.removeCallbacks(infoHiderRunnable)
        infoHiderHandler.postDelayed(infoHiderRunnable, INFO_HIDE_INTERVAL)
    }

    /**
     * Stores the duration, restarts the ticker and prints the total time. The seek bar max is set
     * in milliseconds, matching currentTime, which run() writes as progress.
     */
    fun playbackStarted(duration: Long) {
        this.duration = duration
        setupHandler(true)
        generateTimeStr(duration, mainView.findViewById(R.id.duration))
        mainView.findViewById<SeekBar>(R.id.vodProgress).max = duration.toInt()
    }

    /**
     * Always cancels a pending tick first, so repeated true calls never run two tickers; false
     * just stops it.
     */
    fun setupHandler(setup: Boolean) {
        handler.removeCallbacks(this)
        if (setup) handler.post(this)
    }

    /**
     * Splits milliseconds into hours, minutes within the hour and seconds within the minute, each
     * passed through Util.format02. Example: 3725000 ms gives 1 hour and 62 total minutes; seconds
     * are 3725 - 3720 = 5 and minutes are 62 - 60 = 2. The hour part appears only when hours > 0,
     * and zero minutes are written as the literal "00:".
     */
    private fun generateTimeStr(time: Long, timeTextView: TextView) {
        val timeHours = TimeUnit.MILLISECONDS.toHours(time)
        val timeMinutes = TimeUnit.MILLISECONDS.toMinutes(time)
        val timeSeconds = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(timeMinutes)
        val minutes = timeMinutes - TimeUnit.HOURS.toMinutes(timeHours)
        timeTextView.text = "${if (timeHours > 0) "${Util.format02(timeHours.toInt())}:" else ""}${
            if (minutes > 0) "${Util.format02(minutes.toInt())}:" else "00:" }${Util.format02(timeSeconds.toInt())}"
    }

    /**
     * Refreshes the current-time text immediately without waiting for the next tick.
     */
    fun setTextViewText(player: QExoPlayer) {
        generateTimeStr(player.currentTime, mainView.findViewById(R.id.currentTime))
    }

    /**
     * Updates only while playing but reposts itself every second regardless, so it keeps polling
     * during pause until setupHandler(false) is called. The thumb is left alone while the user is
     * touching the bar.
     */
    override fun run() {
        if (vodPlayerFragment.player.isPlaying) {
            if (!isTouchingPlayerProgressbar) mainView.findViewById<SeekBar>(R.id.vodProgress).progress = vodPlayerFragment.player.currentTime.toInt()
            generateTimeStr(vodPlayerFragment.player.currentTime, mainView.findViewById(R.id.currentTime))
        }
        handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1))
    }

    /**
     * Finds the following episode. If the current series is last in its season, it takes the first
     * series of the next season. Example: the last episode of season 2 of 3 leads to episode 1 of
     * season 3. The new episode plays in the quality whose type matches the current one; when no
     * such quality exists, nothing happens.
     */
    fun nextSeries() {
        if (vodPlayerFragment.vodCategory == null) return
        val vodCategory = vodPlayerFragment.vodCategory!!
        if (!vodCategory.isSeries()) {
            Util.log("This is movie, can not tune to next series")
            return
        }

        if (vodPlayerFragment.season != null &&
            vodPlayerFragment.series != null) {
            val season = vodPlayerFragment.season!!
            val series = vodPlayerFragment.series!!
            Util.log("to next series")

            // The current series is the last child of its season, so the search moves to the next
            // season.
            if (season.children!!.indexOf(series) == (season.children!!.size - 1)) {
                val nextIndex = vodCategory.children!!.indexOf(season) + 1
                // The current season is the category's last child, so there is no next episode.
                if (nextIndex == vodCategory.children!!.size) {
                    Util.log("last season, last series, nothing to show")
                } else {
                    val nextSeason = vodCategory.children!![nextIndex]
                    // An empty or missing next season stops the search; later seasons are not
                    // checked.
                    if (nextSeason.children == null || nextSeason.children!!.size == 0) {
                        Util.log("Season ${nextSeason.name} does not have series, nothing to show")
                        return
                    }
                    val nexSeries = nextSeason.children!![0]
                    val vodContent = nexSeries.vodContent
                    if (vodContent != null) {
                        val quality = vodContent.getQuality(vodPlayerFragment.vodContentQuality?.typeStr)
                        if (quality != null) vodPlayerFragment.tune(nextSeason, nexSeries, quality)
                    }
                }
            } else {
                // Otherwise the neighbour in the same season is taken.
                val nextIndex = season.children!!.indexOf(series) + 1
                val nexSeries = season.children!![nextIndex]
                val vodContent = nexSeries.vodContent
                if (vodContent != null) {
                    val quality = vodContent.getQuality(vodPlayerFragment.vodContentQuality?.typeStr)
                    if (quality != null) vodPlayerFragment.tune(season, nexSeries, quality)
                }
            }
        } else {
            Util.log("Season or series is not initialized so can not tune to next series")
        }
    }

    /**
     * Mirror of nextSeries: from the first series of a season it moves to the last series of the
     * previous season, otherwise to the preceding series, with the same quality matching.
     */
    private fun prevSeries() {
        if (vodPlayerFragment.vodCategory == null) return
        val vodCategory = vodPlayerFragment.vodCategory!!
        if (!vodCategory.isSeries()) {
            Util.log("This is movie, can not tune to next series")
            return
        }

        if (vodPlayerFragment.season != null &&
            vodPlayerFragment.series != null) {
            val season = vodPlayerFragment.season!!
            val series = vodPlayerFragment.series!!
            Util.log("to next series")

            // The current series is first in its season, so the search steps back one season.
            if (season.children!!.indexOf(series) == 0) {
                val previousIndex = vodCategory.children!!.indexOf(season) - 1
                if (previousIndex < 0) {
                    Util.log("first season, first series, nothing to show")
                } else {
                    val previousSeason = vodCategory.children!![previousIndex]
                    if (previousSeason.children == null || previousSeason.children!!.size == 0) {
                        Util.log("Season ${previousSeason.name} does not have series, nothing to show")
                        return
                    }
                    // Lands on the previous season's final episode, not its first.
                    val previousSeries = previousSeason.children!!.last()
                    val vodContent = previousSeries.vodContent
                    if (vodContent != null) {
                        val quality = vodContent.getQuality(vodPlayerFragment.vodContentQuality?.typeStr)
                        if (quality != null) vodPlayerFragment.tune(previousSeason, previousSeries, quality)
                    }
                }
            } else {
                // Otherwise the preceding series in the same season is taken.
                val previousIndex = season.children!!.indexOf(series) - 1
                val previousSeries = season.children!![previousIndex]
                val vodContent = previousSeries.vodContent
                if (vodContent != null) {
                    val quality = vodContent.getQuality(vodPlayerFragment.vodContentQuality?.typeStr)
                    if (quality != null) vodPlayerFragment.tune(season, previousSeries, quality)
                }
            }
        } else {
            Util.log("Season or series is not initialized so can not tune to next series")
        }
    }

    /**
     * Opens the pix panel only in landscape and only when pix info exists. The controls are hidden
     * first. The URL is the configured pix base, then the current quality id, then "/pix/", passed
     * together with the current position and duration.
     */
    private fun showPix() {
        if (Util.isPortraitMode(vodPlayerFragment.activity!!)) return
        if (vodPlayerFragment.pixFragment?.vodPixInfo == null) return
        controls(false)
        vodPlayerFragment.pixFragment?.show("${AppConfig.getVodPixUrl()}${vodPlayerFragment.vodContentQuality?.id}/pix/",
            vodPlayerFragment.player.currentTime, vodPlayerFragment.player.duration)
    }

    /**
     * Shown views become visible at animation start so the fade-in is seen; hidden views are
     * hidden only at the end so the fade-out is seen. Repeat and cancel do nothing.
     */
    private class PlayerControlAnimatorListener(var view: View, var show: Boolean): Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) { }
        override fun onAnimationEnd(animation: Animator?) { if (!show) Util.hide(view) }
        override fun onAnimationCancel(animation: Animator?) { }
        override fun onAnimationStart(animation: Animator?) { if (show) Util.show(view) }
    }
}
