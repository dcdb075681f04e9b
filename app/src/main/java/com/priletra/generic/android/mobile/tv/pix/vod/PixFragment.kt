/*
 * Shows a horizontal strip of preview frames for a video on demand, one frame for every
 * rewindSpeed milliseconds of its duration, and lets the user tap a frame, scroll or pinch to
 * change the spacing between frames. show() builds a fresh adapter of Pix entries, scrolls to the
 * playing time, reveals the layout and can start a timer that steps the strip forward. hide()
 * stops that timer and cancels pending image downloads. Frames are fetched over HTTP on an IO
 * coroutine scope and kept in a bitmap cache that the companion object shares across instances. A
 * pinch previews the new spacing by moving the visible items, and when it ends the strip is
 * rebuilt around its centre frame with the new rewindSpeed. vodPixInfo must be set before show()
 * so that its URL suffix reaches the adapter.
 */
package com.priletra.generic.android.mobile.tv.pix.vod

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priletra.android.tools.BitmapCashTV
import com.priletra.android.tools.Time
import com.priletra.android.tools.Util
import com.priletra.android.tools.base.Pix
import com.priletra.android.tools.base.vod.VodPixInfo
import com.priletra.generic.android.mobile.tv.app.R
import com.priletra.generic.android.mobile.tv.pix.PicsRewind
import com.priletra.generic.android.mobile.tv.pix.PixRewindHelper

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Cache size used only when ActivityManager is unavailable.
 */
const val DEFAULT_BITMAP_CASH_SIZE = 512 * 1024
/**
 * Both timeouts apply to every frame download, so a slow server gives up after about a second per
 * phase instead of holding an IO thread.
 */
const val DEFAULT_CONNECTION_TIMEOUT_MS = 1000  //ms
const val DEFAULT_READ_TIMEOUT_MS = 1000  //ms

class PixFragment(
    var activity: Activity,
    private val pixItemClickCallback: PixItemClickCallback
): ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private var mainView: View = activity.window.decorView
    private lateinit var url: String
    /**
     * Fed by onTouch; its callbacks drive the pinch-to-respace logic below.
     */
    private var pinch: ScaleGestureDetector? = null
    private var visibleItemsCount: Int = 0
    /**
     * Views captured at scale begin, indexed from the first visible one, with the centre view at
     * visibleItemsCount / 2.
     */
    private var visibleItems: Array<View?>? = null
    private var pixLoaderCoroutineScope: CoroutineScope? = null
    private var isPinching: Boolean = false
    /**
     * X of the centre view at scale begin; every other captured view keeps its offset from it in
     * its tag.
     */
    private var x0: Float = 0f
    /**
     * Spacing proposed by the running pinch, in ms; onScaleEnd compares it with rewindSpeed to
     * decide whether to rebuild.
     */
    private var scaleSpeed: Int = 0
    private var duration: Long = 0
    /**
     * Gap in ms between neighbouring frames, and also the auto-scroll period.
     */
    private var rewindSpeed: Long = 10000L
    /**
     * Millisecond units as Int so they can be compared with the Int spacing computed in onScale.
     */
    private val hour = TimeUnit.HOURS.toMillis(1L).toInt()
    private val minute10 = TimeUnit.MINUTES.toMillis(10L).toInt()
    private val minute = TimeUnit.MINUTES.toMillis(1L).toInt()
    private val second = TimeUnit.SECONDS.toMillis(1L).toInt()
    private var autoScrollJob: Job? = null
    private var showFadeAnim: Animation? = null
    private var hideFadeAnim: Animation? = null
    private var moveAnim: Animation? = null
    private var hideAnim: Animation? = null
    private var sizeAndFormat: String? = null

    /**
     * Setting a non-null value recomputes sizeAndFormat; a null value keeps the previous suffix.
     */
    var vodPixInfo: VodPixInfo? = null
        set(value) {
            field = value
            if (value != null) {
                generateSizeAndFormat(value)
            }
        }

    init {
        // The cache lives in the companion object, so only the first instance creates it.
        if (bitmapCash == null) {
            setupBitmapCash(activity)
        }
        with (mainView){
            findViewById<RecyclerView>(R.id.pixRecyclerView)?.layoutManager = LinearLayoutManager(activity).apply { orientation = LinearLayoutManager.HORIZONTAL }
            // Disables item animations so that rebuilding the list after a pinch does not animate
            // every item.
            findViewById<RecyclerView>(R.id.pixRecyclerView)?.itemAnimator = PicsRewind.NoAnimation()
            findViewById<RecyclerView>(R.id.pixRecyclerView)?.setOnTouchListener(this@PixFragment)
        }
        pinch = ScaleGestureDetector(activity, this)

        initAnims()
    }

    private fun initAnims() {
        showFadeAnim = AnimationUtils.loadAnimation(activity, com.priletra.ottplayer.R.anim.showfadeanim)
        hideFadeAnim = AnimationUtils.loadAnimation(activity, com.priletra.ottplayer.R.anim.hidefadeanim)
        moveAnim = AnimationUtils.loadAnimation(activity, com.priletra.ottplayer.R.anim.showbottom)
        hideAnim = AnimationUtils.loadAnimation(activity, com.priletra.ottplayer.R.anim.hidebottom)
    }

    /**
     * A null url leaves the strip unchanged. Each call replaces the adapter, so calling it while
     * already visible rebuilds the frames in place, which is how onScaleEnd applies a new spacing.
     */
    fun show(url: String?, nowPlayingTime: Long, duration: Long, withAutoScroll: Boolean = true, showWithFade: Boolean = false) {
        if (url == null) return
        try
        {
            // A fresh scope is handed to the new adapter; hide() cancels it to stop its downloads.
            pixLoaderCoroutineScope = CoroutineScope(Dispatchers.IO)
            this.url = url
            this.duration = duration
            mainView.findViewById<RecyclerView>(R.id.pixRecyclerView)?.apply {
                adapter = PixRecyclerViewAdapter(url, duration, pixItemClickCallback, sizeAndFormat, pixLoaderCoroutineScope)
            }
            setupVod(nowPlayingTime, duration)
            show( if (showWithFade) com.priletra.ottplayer.R.anim.showfadeanim else com.priletra.ottplayer.R.anim.showbottom )
            if (withAutoScroll) autoScroll()
            isPinching = false
            PixRewindHelper.isPicsRewindGoing = true
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hide() {
        hide(com.priletra.ottplayer.R.anim.hidebottom)
    }

    private fun show(animId: Int) {
        // Already visible means no animation replay, so a rebuild after a pinch does not flash the
        // strip.
        if (mainView.findViewById<LinearLayout>(R.id.pixLayout)!!.visibility == View.VISIBLE) {
            return
        }
        try
        {
            mainView.findViewById<LinearLayout>(R.id.pixLayout)!!.visibility = View.VISIBLE
            if(animId == com.priletra.ottplayer.R.anim.showfadeanim) mainView.findViewById<LinearLayout>(R.id.pixLayout)!!.startAnimation(showFadeAnim) else  mainView.findViewById<LinearLayout>(R.id.pixLayout)!!.startAnimation(moveAnim)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }



    private fun hide(animId: Int) {
        try
        {
            if (mainView.findViewById<LinearLayout>(R.id.pixLayout)!!.visibility == View.GONE) {
                return
            }
            disableAutoScroll()
            mainView.findViewById<LinearLayout>(R.id.pixLayout)!!.visibility = View.GONE
            if(animId == com.priletra.ottplayer.R.anim.hidefadeanim) mainView.findViewById<LinearLayout>(R.id.pixLayout)!!.startAnimation(hideFadeAnim) else  mainView.findViewById<LinearLayout>(R.id.pixLayout)!!.startAnimation(hideAnim)
            // Cancelling the scope stops downloads that are still running; the adapter checks
            // isActive before posting a bitmap.
            pixLoaderCoroutineScope?.cancel()
            pixLoaderCoroutineScope = null
            PixRewindHelper.isPicsRewindGoing = false
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun autoScroll() {
        // Runs on GlobalScope, so it keeps going until disableAutoScroll cancels the job.
        autoScrollJob = GlobalScope.launch {
            try
            {
                while (isActive) {
                    delay(rewindSpeed)
                    // Scrolling has to happen on the UI thread, hence post.
                    mainView.post {
                        (mainView.findViewById<RecyclerView>(R.id.pixRecyclerView)!!.layoutManager as? LinearLayoutManager)
                            ?.run {
                                // isActive here is the coroutine's, so a scroll posted just before
                                // cancellation is dropped.
                                if (isActive){
                                    mainView.findViewById<RecyclerView>(R.id.pixRecyclerView)?.apply {
                                        // Moving to one past the last fully visible item advances
                                        // the strip by roughly one frame per period.
                                        smoothScrollToPosition(findLastCompletelyVisibleItemPosition() + 1)
                                    }
                                }
                            }

                    }
                }
            }
            catch (e: Exception) {
                Util.log("Problem, while trying to cancel auto scroll: $e", Util.LogType.ERROR)
            }
        }
    }

    private fun disableAutoScroll() {
        autoScrollJob?.cancel()
        autoScrollJob = null
    }

    val isVisible: Boolean
        get() = mainView.findViewById<LinearLayout>(R.id.pixLayout)!!.visibility == View.VISIBLE

    /**
     * Fills the adapter with one entry per interval and scrolls to the playing frame. Example:
     * duration 3,600,000 ms and rewindSpeed 10000 give interval 10 s and 360 entries at 0, 10000,
     * 20000 ms and so on; nowPlayingTime 125,000 ms gives position 125 / 10 = 12.
     */
    private fun setupVod(nowPlayingTime: Long, duration: Long) {
        var time = 0L
        // Whole seconds, so rewindSpeed needs to be at least 1000 ms or the divisions below would
        // divide by zero; onScale rounds the spacing to whole seconds of at least one.
        val interval = TimeUnit.MILLISECONDS.toSeconds(rewindSpeed)
        val counter = (TimeUnit.MILLISECONDS.toSeconds(duration) / interval).toInt()
        val adapter = mainView.findViewById<RecyclerView>(R.id.pixRecyclerView)?.adapter as? PixRecyclerViewAdapter
        for (i in 0 until counter) {
            adapter?.add(Pix().apply {
                this.time = time
            })
            time += rewindSpeed
        }
        adapter?.notifyDataSetChanged()
        val pixposition = (TimeUnit.MILLISECONDS.toSeconds(nowPlayingTime) / interval).toInt()
        mainView.findViewById<RecyclerView>(R.id.pixRecyclerView)?.scrollToPosition(pixposition)
    }

    // Suffix appended to every pix URL: "s." when a "Small" size is offered, "." otherwise, followed by the format
    private fun generateSizeAndFormat(vodPixInfo: VodPixInfo) {
        var size = "."
        // webp is chosen whenever it is listed, otherwise jpeg; formats ["jpeg", "webp"] with a
        // size named "Small" give "s.webp".
        val format = if (vodPixInfo.formats.isNotEmpty()) {
            if (vodPixInfo.formats.contains("webp")) "webp" else "jpeg"
        } else {
            "jpeg"
        }
        if (vodPixInfo.size.isNotEmpty()) {
            val hasSmall = vodPixInfo.size.any { (name) -> name == "Small" }
            size = if (hasSmall) "s." else "."
        }
        sizeAndFormat = size + format
    }

    /**
     * Binds Pix entries to pix_item views, building each entry's URL and time label once and
     * loading its bitmap from the shared cache or the network.
     */
    class PixRecyclerViewAdapter(
        var url: String,
        var duration: Long,
        var pixItemClickCallback: PixItemClickCallback,
        private var sizeAndFormat: String?,
        private var pixLoaderCoroutineScope: CoroutineScope?
    ) :
        RecyclerView.Adapter<PixRecyclerViewAdapter.ViewHolder>() {

        /**
         * Filled only through add by setupVod; each entry's url, visibleTime and isLoadInProgress
         * are set on first bind and reused afterwards.
         */
        var data = mutableListOf<Pix>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(com.priletra.ottplayer.R.layout.pix_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val element = data[position]
            if (element.url == null) {
                // URL is the base url followed by the time in seconds and the suffix, so time
                // 20000 with suffix "s.webp" ends in "20s.webp".
                element.url = StringBuilder(url).append(TimeUnit.MILLISECONDS.toSeconds(element.time)).append(sizeAndFormat)
            }
            if (element.visibleTime == null) {
                // Videos shorter than an hour show mm:ss labels, longer ones show HH:mm:ss.
                element.visibleTime = if (duration < TimeUnit.HOURS.toMillis(1))
                    Time.getTimemmss(element.time)
                else
                    Time.getTimeHHmmssExcludeTimeZone(element.time)
            }
            with(holder.itemView) {
                findViewById<TextView>(R.id.pixTime)?.apply {
                    text = element.visibleTime
                }
                // The cache is keyed by the Pix entry itself, not by its URL string.
                var bitmap = bitmapCash!!.get(element)
                // A reused holder drops the frame of the item it showed before.
                findViewById<ImageView>(R.id.picture)!!.setImageDrawable(null)
                if (bitmap != null) {
                    findViewById<ImageView>(R.id.picture)!!.setImageBitmap(bitmap)
                } else if (!element.isLoadInProgress) {
                    // Marked before launching, so binding the same entry again while its download
                    // runs does not start a second one.
                    element.isLoadInProgress = true
                    pixLoaderCoroutineScope?.launch(Dispatchers.IO) {
                        try
                        {
                            bitmap = (URL(element.url.toString()).openConnection() as HttpURLConnection).also {
                                it.connectTimeout = DEFAULT_CONNECTION_TIMEOUT_MS
                                it.readTimeout = DEFAULT_READ_TIMEOUT_MS
                            }.inputStream.use { BitmapFactory.decodeStream(it) }
                            bitmap?.also {
                                bitmapCash?.put(element, it)
                                // Checks that the loader scope was not cancelled by hide() while
                                // the download ran.
                                if (isActive) {
                                    GlobalScope.launch(Dispatchers.Main) {
                                        // Only while the holder still shows this item: once
                                        // reused, it shows another one.
                                        if (isActive && holder.adapterPosition == position) {
                                            findViewById<ImageView>(R.id.picture)!!.setImageBitmap(bitmap)
                                        }
                                    }
                                }
                            }
                        }
                        catch (e: Exception) {
                            Util.log("Problem, while trying to download vod pix: $e", Util.LogType.ERROR)
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        fun add(pix: Pix) = data.add(pix)

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // adapterPosition indexes data directly, since data and the adapter's positions
                // match one to one.
                pixItemClickCallback.onPixItemClicked(data[adapterPosition])
            }
        }
    }

    interface PixItemClickCallback {
        fun onPixItemClicked(pix: Pix)
    }

    private var initialX: Float = 0f
    private var initialY: Float = 0f

    ////////Pinch functions
    //Function for pinch
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        disableAutoScroll()
        pinch?.onTouchEvent(event)
        return isPinching
    }
    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
        disableAutoScroll()
        isPinching = true
        with(mainView.findViewById<RecyclerView>(R.id.pixRecyclerView)!!.layoutManager as? LinearLayoutManager) {
            val start = this?.findFirstVisibleItemPosition()
            visibleItemsCount = this?.childCount ?: 0
            visibleItems = arrayOfNulls(visibleItemsCount)
            val half = visibleItemsCount/2
            // The centre view anchors the preview; without it the gesture is refused by returning
            // false.
            var view: View? = this?.findViewByPosition(if (start != null) start + half else 0)
            if(view != null) {
                x0 = view.x
                view.tag = 0f
                visibleItems!![half] = view
            } else {
                return false
            }
            for(i in 0 until half) {
                view = this?.findViewByPosition(if (start != null) start + i else 0)
                // Tag holds the offset from the centre, negative on the left, which animateScale
                // scales.
                view?.tag = view?.let { it.x.minus(x0) }
                visibleItems!![i] = view
            }
            for(i in half + 1 until visibleItemsCount) {
                view = this?.findViewByPosition(if (start != null) start + i else 0)
                view?.tag = view?.let { it.x.minus(x0) }
                visibleItems!![i] = view
            }
        }
        return true
    }

    override fun onScale(detector: ScaleGestureDetector?): Boolean {
        var scaleFactor = detector!!.scaleFactor
        // Returning false from onScale keeps scaleFactor cumulative from the start of the gesture,
        // so the new spacing is rewindSpeed / factor squared, cut to whole seconds. Example:
        // rewindSpeed 10000 and factor 2 give 2500, then 2000; factor 0.5 gives 40000.
        var sp = (rewindSpeed / (scaleFactor * scaleFactor)).toInt()/second * second
        // Videos up to an hour cap spacing at one minute: factor 0.3 gives 111000, capped to
        // 60000. Factor is kept at least 0.8 so the preview does not collapse.
        if (sp >= second && duration <= hour ) {
            if (sp >= minute) { scaleFactor = max(scaleFactor, 0.8f); Util.log("scale as minute"); sp = minute; scaleSpeed =sp;animateScale(scaleFactor);return false  }
        }

        // Longer videos cap spacing at ten minutes instead.
        if (duration > hour && sp >= minute10 ) {  scaleFactor = max(scaleFactor, 0.8f); sp = minute10; scaleSpeed =sp;animateScale(scaleFactor);return false}

        if (sp >= second) {
            if (sp > hour) { scaleFactor = max(scaleFactor, 0.8f); Util.log("scale as hour"); sp = hour }
        } else {
            // Below one second the spacing is one second and the preview spread is limited to
            // factor 1.2. Factor 4 with rewindSpeed 10000 gives 625, then 0, so this branch
            // applies.
            scaleFactor = min(scaleFactor, 1.20f); Util.log("scale as second"); sp = second
        }
        scaleSpeed = sp
        animateScale(scaleFactor)
        return false
    }

    override fun onScaleEnd(detector: ScaleGestureDetector?) {
        // Unchanged spacing: animateScale moved the views via x, so translationX is reset to put
        // them back.
        if(rewindSpeed == scaleSpeed.toLong()) {
            for (i in 0 until visibleItemsCount) {
                visibleItems!![i]!!.translationX = 0f
            }
            visibleItems = null
            isPinching = false
            return
        }
        (mainView.findViewById<RecyclerView>(R.id.pixRecyclerView)!!.layoutManager as? LinearLayoutManager)!!.apply {
            val start = findFirstCompletelyVisibleItemPosition()
            val end = findLastCompletelyVisibleItemPosition()
            // Middle of the fully visible range, e.g. start 10 and end 15 give 10 + 6 / 2 = 13;
            // its time becomes the new scroll target.
            val center = (start + (end - start + 1) / 2)
            try {
                val adapter = mainView.findViewById<RecyclerView>(R.id.pixRecyclerView)?.adapter as? PixRecyclerViewAdapter
                val nowPlaingTime = adapter?.data?.get(center)?.time ?: 0L
                visibleItems = null
                rewindSpeed = scaleSpeed.toLong()
                // Rebuilds the strip with the new rewindSpeed, without auto-scroll; show also
                // clears isPinching.
                show(url, nowPlaingTime, duration, false, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    //Smooth pinch
    private fun animateScale(scale: Float) {
        if(visibleItems!!.isEmpty()) return
        // Cube root softens the spread: offset 200 with scale 8 becomes 400. The centre view at
        // index half is not moved.
        val scaleCbrt = Math.cbrt(scale.toDouble()).toFloat()
        val half = visibleItemsCount/2
        for(i in half-1 downTo  0) {
            visibleItems!![i]!!.x = visibleItems!![i]!!.tag as Float * scaleCbrt + x0
        }
        for(i in half + 1 until visibleItemsCount) {
            visibleItems!![i]!!.x = visibleItems!![i]!!.tag as Float * scaleCbrt + x0
        }
    }


    /**
     * Forwards touches from another view to the strip. Down is always forwarded, a move only when
     * mostly horizontal: xDelta 30 with yDelta 10 passes since 30 > 20, and with no vertical
     * movement more than 2 px is needed. Other actions are not forwarded.
     */
    fun concatTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initialY = event.y
                initialX = event.x
                mainView.findViewById<RecyclerView>(R.id.pixRecyclerView)?.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val yDelta = Math.abs(initialY - event.y)
                val xDelta = Math.abs(initialX - event.x)
                if(xDelta > 2*Math.max(1f, yDelta))
                    mainView.findViewById<RecyclerView>(R.id.pixRecyclerView)?.onTouchEvent(event)
            }
        }
    }


    companion object {

        /**
         * Shared by every PixFragment and adapter, so cached frames survive rebuilding the strip.
         */
        var bitmapCash: BitmapCashTV? = null
        fun setupBitmapCash(activity: Activity) {
            (activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.memoryClass?.also {
                // memoryClass is in megabytes, so 192 gives 1024 * 1024 * 192 = 201326592.
                bitmapCash = BitmapCashTV(1024 * 1024 * it)
            } ?: run { bitmapCash = BitmapCashTV(DEFAULT_BITMAP_CASH_SIZE) } // half of a mega byte
        }
    }
}
