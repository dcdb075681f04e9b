/*
 * A detail page for one on-demand item with an inline ExoPlayer-based player. updateData takes a
 * category, copies any saved progress from the history list, shows the banner and builds a
 * horizontal pager: a description page, plus a seasons page for series. tune() starts QExoPlayer
 * at the saved position, and postTune resets the progress UI and the previous/next buttons. The
 * player then calls back bufferingData, playbackStarted, isActuallyPlaying and playbackEnded, and
 * progress goes back into vodPref and history on pause and stop. onActivityCreated must run before
 * updateData or tune, because it creates vodPlayerView, player and the pager layout manager.
 */
package com.priletra.generic.android.mobile.tv.vod.content

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.priletra.android.tools.Util
import com.priletra.android.tools.VideoQuality
import com.priletra.android.tools.base.Command
import com.priletra.android.tools.base.Pix
import com.priletra.android.tools.base.vod.VodCategory
import com.priletra.android.tools.base.vod.VodContent
import com.priletra.android.tools.base.vod.VodContentQuality
import com.priletra.android.tools.base.vod.VodPref
import com.priletra.android.tools.config.AppConfig
import com.priletra.generic.android.mobile.tv.MainActivity
import com.priletra.generic.android.mobile.tv.helper.FAnalytics
import com.priletra.generic.android.mobile.tv.helper.Helper
import com.priletra.generic.android.mobile.tv.helper.HelperK
import com.priletra.generic.android.mobile.tv.helper.HelperPref
import com.priletra.generic.android.mobile.tv.networking.NetworkTask
import com.priletra.generic.android.mobile.tv.networking.silkcast.SilkCast
import com.priletra.generic.android.mobile.tv.pix.PixRewindHelper
import com.priletra.generic.android.mobile.tv.pix.vod.PixFragment
import com.priletra.generic.android.mobile.tv.pix.vod.PixSwipeRewind
import com.priletra.generic.android.mobile.tv.repository.Repository
import com.priletra.generic.android.mobile.tv.repository.RepositoryK
import com.priletra.ottplayer.R

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Receives its own view clicks through onClick and thumbnail picks through onPixItemClicked. The
 * fields vodCategory, season and series are shared by index lookups, saving and resuming, so they
 * must change together.
 */
class VodPlayerFragment : Fragment(), View.OnClickListener, PixFragment.PixItemClickCallback {

    /**
     * The item on screen. For series its children are seasons, and each season's children are
     * series, as loadSeries and the index getters walk them.
     */
    var vodCategory: VodCategory? = null
    /**
     * Selected season and series. Their positions are always recomputed with indexOf rather than
     * stored, so an object not found in its parent's children gives -1.
     */
    var season: VodCategory? = null
    var series: VodCategory? = null
    /**
     * The content of the current item or series, and the quality chosen from it. tune sends the
     * quality's id to the player as a string.
     */
    var vodContent: VodContent? = null
    var vodContentQuality: VodContentQuality? = null

    /**
     * Both are assigned in onActivityCreated. Reading them earlier throws
     * UninitializedPropertyAccessException, so updateData, tune and the lifecycle callbacks depend
     * on that call having run.
     */
    lateinit var vodPlayerView: VodPlayerView
    lateinit var player: QExoPlayer

    /**
     * The one-second ticker coroutine started by playbackStarted that refreshes the time text.
     */
    private var job: Job? = null
    /**
     * The thumbnail strip used for rewinding. It is created only in landscape, in setupPix or
     * onConfigurationChanged, and stays null in portrait until then.
     */
    var pixFragment: PixFragment? = null

    /**
     * Rebuilt by setupSeries or setupMovie on every updateData. The touch workaround reads its
     * seasonTopAdapter.
     */
    private var recyclerViewPagerAdapter: RecyclerViewPagerAdapter? = null
    /**
     * Makes the horizontal pager settle on exactly one page per fling.
     */
    private val snapHelper = PagerSnapHelper()
    private lateinit var pagerLayoutManager: LinearLayoutManager
    lateinit var mainView: View

    /**
     * Pager page last seen fully visible: 0 is description, 1 is seasons. The scroll listener
     * updates it, and the touch workaround reads it.
     */
    private var selectedItem = 0
    /**
     * Set by tuneToTime so the next isActuallyPlaying callback knows a seek was requested and can
     * clean up once.
     */
    internal var tuneToTimeHappened = false
    /**
     * Kept in a field so the listener enabled in initOrientationChangeListener stays referenced.
     */
    private var orientationEventListener: OrientationEventListener? = null
    /**
     * True while the orientation is locked by the user. The orientation listener clears it and
     * unlocks once the device is physically turned to match.
     */
    private var isOrientationChangedByUser = false
    /**
     * Whether the current gesture has already been forwarded to the inner series list. ACTION_UP
     * resets it, so it lasts one gesture.
     */
    private var touchWasConcatenated = false
    /**
     * X of the previous ACTION_MOVE, used to tell swipe direction. -1 means no move has been seen
     * yet in this gesture.
     */
    private var oldX = -1f

    /**
     * Shared by every instance. retrieveDataFromPref overwrites these on each onActivityCreated,
     * and changeLanguage updates defaultLanguage at runtime.
     */
    companion object {
        var autoPlay: Boolean = false
        var defaultQuality: String = VideoQuality.HD.toString()
        var defaultLanguage: String = "en"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view. It is also kept in mainView for code that runs before or outside requireView use.
        mainView = inflater.inflate(R.layout.fragment_vod_content, container, false)
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every clickable control routes to this fragment's onClick, which branches on the view
        // id.
        requireView().findViewById<RelativeLayout>(R.id.vodContainer)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.favorite).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.silkCast).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.silkCastPair).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.banner).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.descriptionL)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.seasonsL).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starts listening to the sensor before any layout work, so a user orientation lock can be
        // released later.
        initOrientationChangeListener()

        // Player, banner and blur area share a 16:10 height derived from screen width. For
        // example, width 1080 gives 1080 / 1.6 = 675 px. If no display point is returned, the
        // layout heights are left unchanged.
        Util.getDisplayPoint(activity)?.let {
            requireView().findViewById<ImageView>(R.id.banner).layoutParams.height =
                (it.x / 1.6).toInt()
            requireView().findViewById<View>(R.id.bannerBluer).layoutParams.height =
                (it.x / 1.6).toInt()
            requireView().findViewById<PlayerView>(R.id.qExoPlayer).layoutParams.height =
                (it.x / 1.6).toInt()
        }

        Helper.setFont(
            activity,
            requireView().findViewById(R.id.descriptionText),
            Helper.Font.ONLY_BOLD
        )
        Helper.setFont(
            activity,
            requireView().findViewById(R.id.seasonsText),
            Helper.Font.ONLY_BOLD
        )

        // Created before any updateData call, because updateData calls vodPlayerView.setup.
        vodPlayerView = VodPlayerView(this)

        val viewPagerRecyclerView = requireView().findViewById<RecyclerView>(R.id.viewPagerRecyclerView)
        // Attached before the layout manager is set. The pager is then a RecyclerView that behaves
        // like a horizontal page view.
        snapHelper.attachToRecyclerView(viewPagerRecyclerView)
        pagerLayoutManager = LinearLayoutManager(activity)
        pagerLayoutManager.orientation = RecyclerView.HORIZONTAL
        viewPagerRecyclerView.layoutManager = pagerLayoutManager

        (requireView().findViewById(R.id.descriptionText) as TextView).text =
            Util.getStrFromRes(activity, R.string.description)
        (requireView().findViewById(R.id.seasonsText) as TextView).text =
            Util.getStrFromRes(activity, R.string.seasons)

        // Loads the preferences first, so defaultQuality and defaultLanguage are already set when
        // the player is built and when getVodContent picks a quality.
        retrieveDataFromPref()
        player = QExoPlayer(this)
        // Must follow the height assignment above, because the control offsets are computed from
        // the player's layout height.
        initTopMargins()
    }

    /**
     * Configures touch handling on the player surface for the current orientation. In landscape,
     * it ensures the thumbnail strip exists and installs swipe-to-rewind. After the strip's info
     * is refreshed, a plain tap listener replaces that in portrait or when the current quality has
     * no thumbnail info.
     */
    private fun setupPix() {
        if (Util.isLandscapeMode(activity) && pixFragment == null) pixFragment =
            activity?.let { PixFragment(it, this) }

        // Swipe-rewind is only useful with the strip present. The aspect fix keeps the rewind
        // preview image matching the player.
        if (pixFragment != null && Util.isLandscapeMode(activity)) {
            mainView.findViewById<PlayerView>(R.id.qExoPlayer).setOnTouchListener(PixSwipeRewind(this))
            player.fixRewindImageAspectRatio()
        }

        // Must run before the check below, because that check reads the vodPixInfo it assigns.
        setupVodPixInfo()

        // Replaces any swipe listener set above. A tap either closes an open strip or toggles the
        // playback controls.
        if (Util.isPortraitMode(activity) || pixFragment?.vodPixInfo == null) {
            mainView.findViewById<PlayerView>(R.id.qExoPlayer).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    // Acts only on the finger lifting. Returning true claims the whole gesture, so
                    // ACTION_UP is delivered here.
                    if (event?.action == MotionEvent.ACTION_UP) {
                        if (pixFragment?.isVisible == true) pixFragment?.hide()
                        else vodPlayerView.showHideControls()
                    }
                    return true
                }
            })
        }
    }

    /**
     * Autoplay defaults to true when never set, language to "en", and quality comes from the
     * helper's stored preference.
     */
    private fun retrieveDataFromPref() {
        autoPlay = Util.get(activity, "VOD_AUTOPLAY", true)
        defaultLanguage =
            HelperPref.getVodLanguage(activity, R.string.defaultLanguage, "en")
        defaultQuality = HelperPref.getVodQuality(activity)
    }

    /**
     * Loads a new item into the page. Saved progress is merged from history, then any override of
     * the start point is applied. The banner is set up, content and quality are resolved, favorite
     * and controls are refreshed, and the pager is built for a series or a movie. Nothing starts
     * playing here.
     */
    fun updateData(vodCategory: VodCategory?) {
        vodCategory?.let { FAnalytics.selectVod(it) }
        Util.log("VodCategory image id: ${vodCategory?.imageId}")

        // Re-evaluated per item, because cast devices may have connected since the last item was
        // shown.
        setupSilkCastIcon()

        // The category flag picks which of the two catalogue labels is shown. The other label is
        // hidden.
        if (vodCategory?.isAmediateka == true) {
            Util.hide(requireView().findViewById(R.id.videotekaTxt))
            Util.show(requireView().findViewById(R.id.amediateka))
        } else {
            Util.hide(requireView().findViewById(R.id.amediateka))
            Util.show(requireView().findViewById(R.id.videotekaTxt))
        }

        // Replaces the incoming vodPref with the history entry that has the same imageId. Only the
        // first match is used.
        if (RepositoryK.history.size > 0)
            for (vodCat in RepositoryK.history) {
                if (vodCategory != null) {
                    if (vodCat.imageId == vodCategory.imageId) {
                        vodCategory.vodPref = vodCat.vodPref
                        break
                    }
                }
            }
        // An override wins over history. Its start time is always written, and for categories the
        // index string is also parsed. For example, "2,5" sets seasonIndex 2 and seriesIndex 5 and
        // stores a SeriesTimes under key "2,5". The string is expected to hold at least two
        // comma-separated integers.
        if (vodCategory != null && vodCategory.overrideIndexesAndStarTime) {
            if (vodCategory.vodPref == null) {
                vodCategory.vodPref = VodPref()
            }
            vodCategory.vodPref.time = vodCategory.overriddenStarTime

            if (vodCategory.isCategory) {
                val seriesTimes = vodCategory.vodPref.SeriesTimes()
                seriesTimes.time = vodCategory.overriddenStarTime
                seriesTimes.indexes = vodCategory.overriddenIndexes

                val indexes = vodCategory.overriddenIndexes.split(",".toRegex()).toTypedArray()
                vodCategory.vodPref.seasonIndex = indexes[0].toInt()
                vodCategory.vodPref.seriesIndex = indexes[1].toInt()
                vodCategory.vodPref.seriesTimesMap[vodCategory.overriddenIndexes] = seriesTimes
            }
        }

        Util.show(requireView().findViewById<LinearLayout>(R.id.startPlayer))
        Util.show(requireView().findViewById<ImageView>(R.id.banner))

        // Uses the poster's dominant color as the background behind the bitmap, with 0 as the
        // fallback when Palette finds none.
        if (vodCategory?.poster != null) {
            val palette = Palette.from(vodCategory.poster!!).generate()
            requireView().findViewById<ImageView>(R.id.banner)
                .setBackgroundColor(palette.getDominantColor(0))
            requireView().findViewById<ImageView>(R.id.banner)
                .setImageBitmap(vodCategory.poster!!)
        } else {
            requireView().findViewById<ImageView>(R.id.banner)
                .setImageResource(R.drawable.placeholder_banner)
            // Without a poster, the placeholder shows until the banner loads from bannerUrl into
            // the same view.
            NetworkTask.loadBanner(
                vodCategory, vodCategory?.bannerUrl,
                requireView().findViewById<ImageView>(R.id.banner)
            )
        }

        // Stored before the calls below, because initFav, setupSeries and setupMovie read the
        // field rather than the parameter.
        this.vodCategory = vodCategory
        getVodContent(vodCategory)
        initFav()
        vodPlayerView.setup()

        // Only a category that is also a series gets the two-page pager. Everything else,
        // including a null category, gets the movie layout.
        if (vodCategory != null && vodCategory.isCategory && vodCategory.isSeries) setupSeries() else {
            setupMovie()
        }
    }

    /**
     * Averages the bitmap down to one pixel with filtering and reads that pixel. A null bitmap
     * throws on the !! before any scaling.
     */
    fun getDominantColor(bitmap: Bitmap?): Int {
        // The temporary 1x1 bitmap is recycled after its single pixel is read.
        val newBitmap = Bitmap.createScaledBitmap(bitmap!!, 1, 1, true)
        val color = newBitmap.getPixel(0, 0)
        newBitmap.recycle()
        return color
    }

    /**
     * Resolves the current season and series before building the adapter, so the adapter sees
     * them. The adapter receives 2 here and 1 in setupMovie. The pager sits below the tab strip
     * and starts on the description page.
     */
    private fun setupSeries() {
        loadSeries()

        val viewPagerRecyclerView = requireView().findViewById<RecyclerView>(R.id.viewPagerRecyclerView)
        recyclerViewPagerAdapter = RecyclerViewPagerAdapter(this, this.vodCategory, 2)
        viewPagerRecyclerView.adapter = recyclerViewPagerAdapter
        Util.show(requireView().findViewById<RelativeLayout>(R.id.customTabLayout))

        // Layout params are edited in place and assigned back so the BELOW rule takes effect.
        val params =
            viewPagerRecyclerView.layoutParams as RelativeLayout.LayoutParams?
        params!!.addRule(RelativeLayout.BELOW, requireView().findViewById<RelativeLayout>(R.id.customTabLayout).id)
        viewPagerRecyclerView.layoutParams = params

        viewPagerRecyclerView.requestLayout()
        viewPagerRecyclerView.scrollToPosition(0)
        selectTab(0)
        // Lets horizontal swipes reach the series list nested inside the seasons page instead of
        // always paging.
        viewPagerRecyclerView.setOnTouchListener(recyclerViewPagerOnTouchListenerWorkaround())

        viewPagerRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Recorded on every state change, but the tab highlight is only updated once
                // scrolling is idle. This avoids highlighting positions while the pager is between
                // pages.
                selectedItem = pagerLayoutManager.findLastCompletelyVisibleItemPosition()
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    selectTab(selectedItem)
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }

    /**
     * The movie layout has no tab strip, so the pager is anchored below the banner, and the blur
     * area is shown.
     */
    private fun setupMovie() {
        val viewPagerRecyclerView = requireView().findViewById<RecyclerView>(R.id.viewPagerRecyclerView)
        recyclerViewPagerAdapter = RecyclerViewPagerAdapter(this, this.vodCategory, 1)
        viewPagerRecyclerView.adapter = recyclerViewPagerAdapter
        Util.hide(requireView().findViewById<RelativeLayout>(R.id.customTabLayout))

        val params =
            viewPagerRecyclerView.layoutParams as RelativeLayout.LayoutParams?
        params!!.addRule(RelativeLayout.BELOW, requireView().findViewById<ImageView>(R.id.banner).id)
        viewPagerRecyclerView.layoutParams = params
        viewPagerRecyclerView.requestLayout()

        Util.show(requireView().findViewById<View>(R.id.bannerBluer))
    }

    /**
     * A null category leaves vodContent and vodContentQuality as they were. Otherwise the quality
     * matching defaultQuality is looked up on the content.
     */
    private fun getVodContent(vodCategory: VodCategory?) {
        if (vodCategory == null) return
        vodContent = vodCategory.vodContent
        vodContentQuality = vodContent?.getQuality(defaultQuality)
    }

    /**
     * Picks the season and series by the saved indexes, or 0 and 0 without a saved pref, and
     * resolves content for that series.
     */
    private fun loadSeries() {
        try {
            var seasonIndex = 0
            var seriesIndex = 0

            val vodPref = vodCategory?.vodPref
            if (vodCategory != null && vodPref != null) {
                seasonIndex = vodPref.seasonIndex
                seriesIndex = vodPref.seriesIndex
            }

            // An index past the end of children throws here and is caught below. In that case
            // season may already be updated while series keeps its previous value.
            season =
                if (vodCategory != null && vodCategory!!.children != null) vodCategory!!.children!![seasonIndex] else null
            series =
                if (season != null && season!!.children != null) season!!.children!![seriesIndex] else null

            getVodContent(series)
        } catch (e: Exception) {
            // Failures are logged and shown as a toast. Playback state is left as it was.
            Util.log(
                "Some problem occurred, while trying to load season or series => $e",
                Util.LogType.ERROR
            )
            Util.toast(activity, "Some problem occurred, while trying to load season or series", true)
        }
    }

    /**
     * Decides, per touch event on the pager, whether to hand the event to the expanded series list
     * instead. Returning true stops the pager from handling it.
     */
    private fun recyclerViewPagerOnTouchListenerWorkaround(): View.OnTouchListener {
        return View.OnTouchListener { v, event ->
            var y = 0f
            var swipeLeft = false

            // y is filled in only on ACTION_MOVE. For other actions it stays 0, so the in-list
            // test below normally fails for them.
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // The first move of a gesture has no previous x, so it compares against itself
                    // and counts as not left.
                    if (oldX == -1f) oldX = event.x

                    swipeLeft = event.x < oldX
                    oldX = event.x

                    y = event.rawY
                }
                MotionEvent.ACTION_UP -> {
                    oldX = -1f
                    touchWasConcatenated = false
                }
            }

            // Only the seasons page, with an expanded and visible series list, can redirect
            // touches.
            if (selectedItem == 1) {
                val seasonTopAdapter = recyclerViewPagerAdapter?.seasonTopAdapter
                val expandedSeasons = seasonTopAdapter?.expandedSeasons

                if (expandedSeasons != null && expandedSeasons.seriesRecyclerView != null &&
                    expandedSeasons.seriesRecyclerView!!.visibility == View.VISIBLE
                ) {
                    val location = Util.getExactLocation(expandedSeasons.seriesRecyclerView!!)
                    val topY = location[1]
                    val bottomY = topY + expandedSeasons.seriesRecyclerView!!.height
                    // The in-list test compares screen coordinates. For example, a list at top 800
                    // and height 300 accepts rawY from 800 up to, but not including, 1100.
                    val yInList = y >= topY && y < bottomY

                    val firstItemPosition =
                        expandedSeasons.layoutManager.findFirstCompletelyVisibleItemPosition()
                    // When the series list shows its first item, only left swipes inside it are
                    // forwarded. A right swipe then pages back to the description. Once a gesture
                    // has been forwarded, later events in it keep returning true through
                    // touchWasConcatenated.
                    if (firstItemPosition == 0) {
                        if (swipeLeft && yInList) {
                            expandedSeasons.seriesRecyclerView!!.onTouchEvent(event)
                            touchWasConcatenated = true
                            return@OnTouchListener true
                        }
                        return@OnTouchListener touchWasConcatenated
                    } else {
                        // Scrolled past its first item, the list takes every event inside its
                        // vertical band, whatever the direction.
                        if (yInList) {
                            expandedSeasons.seriesRecyclerView!!.onTouchEvent(event)
                            touchWasConcatenated = true
                            return@OnTouchListener true
                        }
                    }
                }
            }

            // Anything not claimed above is left to the pager's own scrolling.
            return@OnTouchListener false
        }
    }

    /**
     * Writes the current position into the item's pref and saves the item to history. A playback
     * state of -1 makes it skip both steps.
     */
    private fun addToHistory() {
        if (player.playbackState == -1) return

        fillVodPrefData()
        RepositoryK.addToHistoryListAndSave(activity, vodCategory)
    }

    /**
     * Builds or updates vodPref from the player's current time and duration. For series it also
     * records the season and series positions and a per-episode SeriesTimes entry keyed
     * "season,series".
     */
    private fun fillVodPrefData() {
        // Reuses the existing pref so entries already in seriesTimesMap for other episodes are
        // kept.
        val vodPref = vodCategory?.vodPref ?: VodPref()

        vodPref.setIsSeries(vodCategory != null && vodCategory!!.isSeries)
        vodPref.setIsAmediateka(vodCategory != null && vodCategory!!.isAmediateka)
        vodPref.time = player.currentTime
        vodPref.duration = player.duration
        vodPref.id = vodCategory?.imageId ?: -1

        // indexOf gives -1 when season or series is not among its parent's children, and that -1
        // then appears in the key.
        if (vodPref.isSeries) {
            vodPref.seasonIndex =
                if (vodCategory != null && vodCategory!!.children != null) vodCategory!!.children!!.indexOf(
                    season
                ) else 0
            vodPref.seriesIndex =
                if (season != null && season!!.children != null) season!!.children!!.indexOf(series) else 0

            val indexes = vodPref.seasonIndex.toString() + "," + vodPref.seriesIndex.toString()
            val seriesTimes = vodPref.SeriesTimes()
            seriesTimes.indexes = indexes
            seriesTimes.time = vodPref.time
            seriesTimes.duration = player.duration
            // An episode stopped within 500 of its end is saved as time 0, so it restarts next
            // time. For example, duration 2,400,000 and time 2,399,700 differ by 300, so time
            // becomes 0. Only the episode entry is reset; vodPref.time keeps the raw value.
            if (Math.abs(seriesTimes.duration - seriesTimes.time) < 500)
                seriesTimes.time = 0
            vodPref.seriesTimesMap[indexes] = seriesTimes
        }

        // Assigned back in case a new VodPref was created above.
        vodCategory?.vodPref = vodPref
    }

    /**
     * The favorite icon shows only to logged-in users. It is filled when the item's imageId is in
     * the favorite id set.
     */
    private fun initFav() {
        Util.show(requireView().findViewById<ImageView>(R.id.favorite), Repository.isLoggedIn())

        // With no item, the icon is reset to the empty heart and nothing else is checked.
        if (vodCategory == null) {
            (requireView().findViewById(R.id.favorite) as ImageView).setImageResource(
                R.drawable.heart
            )
            return
        }

        val fav = if (RepositoryK.favoriteIds.contains(vodCategory!!.imageId))
            R.drawable.heart_white else R.drawable.heart

        (requireView().findViewById(R.id.favorite) as ImageView).setImageResource(fav)
    }

    /**
     * Index 0 highlights the description tab. Any other value, including -1, highlights the
     * seasons tab.
     */
    private fun selectTab(tabIndex: Int) {
        val selected = Util.getColorFromRes(activity, android.R.color.white)
        val deselected = Util.getColorFromRes(activity, R.color.epgTextColor)

        if (tabIndex == 0) {
            (requireView().findViewById(R.id.descriptionText) as TextView).setTextColor(selected)
            (requireView().findViewById(R.id.descriptionIcon) as ImageView).setColorFilter(selected)

            (requireView().findViewById(R.id.seasonsText) as TextView).setTextColor(deselected)
            (requireView().findViewById(R.id.seasonsIcon) as ImageView).setColorFilter(deselected)
        } else {
            (requireView().findViewById(R.id.seasonsText) as TextView).setTextColor(selected)
            (requireView().findViewById(R.id.seasonsIcon) as ImageView).setColorFilter(selected)

            (requireView().findViewById(R.id.descriptionText) as TextView).setTextColor(deselected)
            (requireView().findViewById(R.id.descriptionIcon) as ImageView).setColorFilter(
                deselected
            )
        }
    }

    /**
     * Shows the cast button only when SilkCast is connected with active devices. The title is
     * anchored left of whichever view is then on the right, the cast button or settings. addRule
     * replaces the previous LEFT_OF anchor.
     */
    fun setupSilkCastIcon() {
        try {
            val params = mainView.findViewById<TextView>(R.id.name)
                .layoutParams as RelativeLayout.LayoutParams

            if (SilkCast.isConnected() && SilkCast.hasActiveDevices()) {
                Util.show(requireView().findViewById(R.id.silkCast))
                params.addRule(RelativeLayout.LEFT_OF, requireView().findViewById<ImageView>(R.id.silkCast).id)
            } else {
                Util.hide(requireView().findViewById(R.id.silkCast))
                params.addRule(RelativeLayout.LEFT_OF, mainView.findViewById<View>(R.id.settings).id)
            }
        } catch (e: Exception) {
            Util.log("problem in setupSilkCastIcon => $e")
        }
    }

    /**
     * The pairing button appears only when the silkCast resource flag is on and a proxy URL is
     * configured.
     */
    override fun onResume() {
        super.onResume()

        Util.show(
            requireView().findViewById<ImageView>(R.id.silkCastPair),
            Util.getBoolFromRes(
                activity,
                R.bool.silkCast
            ) && !Util.isEmptyOrNullOrNullStr(AppConfig.getSilkCastProxyUrl())
        )

        // Only a player in STATE_READY gets playPause. The icon is then set from isPlaying so it
        // matches the player's state.
        if (player.playbackState == Player.STATE_READY) {
            player.playPause()
            (requireView().findViewById(R.id.playPause) as ImageView).setImageResource(if (player.isPlaying) R.drawable.pause_circle else R.drawable.play_circle)
        }
    }

    /**
     * Tab clicks scroll the pager and set the highlight immediately, without waiting for the idle
     * scroll callback.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.banner -> {
            }
            R.id.descriptionL -> {
                requireView().findViewById<RecyclerView>(R.id.viewPagerRecyclerView)
                    .smoothScrollToPosition(0)
                selectTab(0)
            }
            R.id.seasonsL -> {
                requireView().findViewById<RecyclerView>(R.id.viewPagerRecyclerView)
                    .smoothScrollToPosition(1)
                selectTab(1)
            }
            R.id.close -> {
                (activity as MainActivity?)?.closeVodPage()
            }
            R.id.favorite -> {
                favorite()
            }
            R.id.silkCast -> {
                silkCast()
            }
            R.id.silkCastPair -> {
                if (activity is MainActivity)
                    (activity as MainActivity).openSilkCast()
            }
        }
    }

    /**
     * Hands the current item to a cast device as a "play" Command. This runs only while SilkCast
     * reports a connection with active devices. Any exception, including a null vodCategory on the
     * !!, is logged.
     */
    private fun silkCast() {
        try {
            if (SilkCast.isConnected() && SilkCast.hasActiveDevices()) {
                var time = player.currentTime
                // A player reporting no position falls back to the saved pref time, and negatives
                // are clamped to 0.
                if (vodCategory!!.vodPref != null && time <= 0) time = vodCategory!!.vodPref.time
                if (time < 0) time = 0
                // The position is sent in whole seconds. For example, 95,400 ms becomes "95".
                val timeStr = TimeUnit.MILLISECONDS.toSeconds(time).toString()

                var seasonIndexStr = "0"
                var seriesIndexStr = "0"
                // Movies send "0" and "0". Categories send the current positions, which can be
                // "-1" when not found.
                if (vodCategory!!.isCategory) {
                    val indexes = currentIndexes
                    seasonIndexStr = indexes[0]
                    seriesIndexStr = indexes[1]
                }
                Util.log("saved time => $timeStr")

                val command = Command(
                    "",
                    vodCategory!!.id.toString() + "", timeStr,
                    if (vodCategory!!.isAmediateka) "amediateka" else "vod",
                    vodCategory!!.imageId.toString() + "",
                    seasonIndexStr, seriesIndexStr,
                    "play",
                    ""
                )

                // A single device gets the command directly with its uuid. With more than one, the
                // user picks from a list.
                if (SilkCast.getActiveDeviceCount() == 1) {
                    command.device_id = (SilkCast.getFirstActiveDevice()!!.uuid)
                    SilkCast.sendCommand(command)
                } else HelperK.showSilkCastDevices(activity, command)
            }
        } catch (e: Exception) {
            Util.log("Problem in vod silk cast => $e", Util.LogType.ERROR)
        }
    }

    /**
     * String form of the season and series positions, with 0 when a parent has no children and -1
     * when an item is not found.
     */
    private val currentIndexes: Array<String>
        get() {
            val seasonIndex =
                if (vodCategory != null && vodCategory!!.children != null) vodCategory!!.children!!.indexOf(
                    season
                ) else 0
            val seriesIndex =
                if (season != null && season!!.children != null) season!!.children!!.indexOf(series) else 0

            return arrayOf(seasonIndex.toString(), seriesIndex.toString())
        }

    /**
     * Returns true when playback must not start and a dialog has already been shown. Login is
     * checked first, even for null content. A null content that passes the login check counts as
     * playable.
     */
    fun cantPlay(vodContent: VodContent?): Boolean {
        if (!Repository.isLoggedIn()) {
            showAuthorisation()
            return true
        }

        if (vodContent == null) return false
        try {
            if (vodContent.isOnlyTV) {
                showOnlyTv()
                return true
            } else if (!vodContent.canPlay()) {
                showActivation()
                return true
            }
        } catch (e: Exception) {
            // An exception from the content checks is only logged, and the item is treated as
            // playable.
            Util.log("Problem in cantPlay: $e")
        }
        return false
    }

    /**
     * Checks the content resolved for the current item or series.
     */
    fun cantPlay(): Boolean {
        return cantPlay(vodContent)
    }

    /**
     * A one-button dialog whose button is relabelled cancel and only dismisses.
     */
    private fun showOnlyTv() {
        val dialog = Util.create(activity, false, true, true, R.layout.vod_message_dialog)

        dialog?.findViewById<TextView>(R.id.title)?.apply {
            text = Util.getStrFromRes(activity, R.string.onlyTvMsg)
        }

        dialog?.findViewById<TextView>(R.id.login)?.apply {
            text = Util.getStrFromRes(activity, R.string.cancel)
        }
        dialog?.findViewById<TextView>(R.id.login)?.setOnClickListener { dialog.dismiss() }

        dialog?.show()
    }

    /**
     * The category flag picks both the message and the button label. In one case the button
     * dismisses and may close search, depending on Util's scope check. In the other it dismisses
     * and shows the menu.
     */
    private fun showActivation() {
        val dialog = Util.create(activity, false, true, true, R.layout.vod_message_dialog)

        dialog?.findViewById<TextView>(R.id.title)?.apply {
            text = Util.getStrFromRes(activity, if (vodCategory?.isAmediateka == true) R.string.amediatekaMsg else R.string.videotekaMsg)
        }

        dialog?.findViewById<TextView>(R.id.login)?.apply {
            text = Util.getStrFromRes(activity, if (vodCategory?.isAmediateka == true) R.string.cancel else R.string.activate)
        }

        dialog?.findViewById<TextView>(R.id.login)?.setOnClickListener {
            if (vodCategory?.isAmediateka == true) {
                dialog.dismiss()
                if (activity != null && Util.isOnlyBeelineScope(activity!!))
                    (activity as MainActivity?)?.closeSearch()
            } else {
                dialog.dismiss()
                (activity as MainActivity?)?.setMenuVisibility(true)
            }
        }

        dialog?.show()
    }

    /**
     * After dismissing, closes search and requests portrait. 150 ms later it picks by scope and by
     * the caLogin resource: close the page, show the menu, or open pairing activation.
     */
    private fun showAuthorisation() {
        val dialog = Util.create(activity, false, true, true, R.layout.vod_message_dialog)

        dialog?.findViewById<TextView>(R.id.title)?.apply {
            text = Util.getStrFromRes(activity, R.string.authMsg)
        }

        dialog?.findViewById<TextView>(R.id.login)?.setOnClickListener {
            dialog.dismiss()
            val mainActivity = activity as MainActivity?
            mainActivity?.closeSearch()
            Util.setPortraitOrientation(mainActivity)
            // Runs on the main looper 150 ms after the portrait request has been issued.
            Handler().postDelayed({
                if (Util.isOnlyBeelineScope(mainActivity!!)) mainActivity.closeVodPage() else {
                    if (mainActivity.resources.getBoolean(R.bool.caLogin)) mainActivity.setMenuVisibility(
                        true
                    ) else {
                        mainActivity.goToPairActivation()
                    }
                }
            }, 150)
        }

        dialog!!.show()
    }

    /**
     * Toggles favorite membership by imageId and swaps the heart icon to match. Analytics are sent
     * only on add. With no item it does nothing.
     */
    private fun favorite() {
        val id = vodCategory?.imageId ?: return

        if (RepositoryK.favoriteIds.contains(id)) {
            RepositoryK.removeFavorite(activity, vodCategory!!)
            (requireView().findViewById(R.id.favorite) as ImageView).setImageResource(R.drawable.heart)
        } else {
            RepositoryK.addFavoriteListAndSave(activity, vodCategory!!)
            (requireView().findViewById(R.id.favorite) as ImageView).setImageResource(R.drawable.heart_white)
            FAnalytics.addToFav(vodCategory!!)
        }
    }

    /**
     * Fires the click listener attached to the start button, as if the user had tapped it.
     */
    fun startPlayer() {
        requireView().findViewById<LinearLayout>(R.id.startPlayer).performClick()
    }

    /**
     * Starts the current item from its saved position. The spinner is shown first. Without a
     * chosen quality it returns there, with the start button and banner still showing.
     */
    fun tune() {
        if (pixFragment != null) pixFragment!!.hide()
        Util.show(requireView().findViewById<ProgressBar>(R.id.progressBar))

        if (vodContentQuality == null) return

        Util.hide(requireView().findViewById<LinearLayout>(R.id.startPlayer))
        Util.invisible(requireView().findViewById<ImageView>(R.id.banner))
        // The player gets the quality id as a string, the resume position from savedTime, and the
        // preferred audio language.
        player.tune(vodContentQuality!!.id.toString() + "", savedTime, defaultLanguage)
        setupPix()
        postTune()
        Util.log("tune")
    }

    /**
     * Switches to another episode. The current episode's progress is saved before season and
     * series are replaced. Reversing that order would store the old position under the new
     * episode's key. quality must not be null, or the !! below throws.
     */
    fun tune(season: VodCategory?, series: VodCategory?, quality: VodContentQuality?) {
        if (pixFragment != null) pixFragment!!.hide()
        Util.show(requireView().findViewById<ProgressBar>(R.id.progressBar))
        fillVodPrefData()
        if (vodCategory != null && vodCategory!!.vodPref != null) RepositoryK.saveHistoryToServer(
            vodCategory!!.vodPref
        )
        // Replaced only after saving, so savedTime below reads the new episode's key and resumes
        // it.
        this.season = season
        this.series = series
        vodContentQuality = quality

        Util.hide(requireView().findViewById<LinearLayout>(R.id.startPlayer))
        Util.invisible(requireView().findViewById<ImageView>(R.id.banner))
        // setupPix follows tune so the thumbnail info matches the new quality.
        player.tune(vodContentQuality!!.id.toString() + "", savedTime, defaultLanguage)
        setupPix()
        postTune()
        Util.log("tune")
    }

    /**
     * Copies the quality's thumbnail info into the strip, or null if there is none.
     */
    private fun setupVodPixInfo() {
        pixFragment?.vodPixInfo = vodContentQuality?.vodPixInfo
        setupPixButton()
    }

    /**
     * The thumbnail button is visible and opaque only in landscape, with thumbnail info and a
     * visible bottom bar. Without info, or in portrait, it is hidden and transparent. With info in
     * landscape but the bottom bar hidden, its state is left unchanged.
     */
    private fun setupPixButton() {
        if (pixFragment?.vodPixInfo != null && !Util.isPortraitMode(activity)) {
            if (mainView.findViewById<RelativeLayout>(R.id.bottomBar).visibility == View.VISIBLE &&
                Util.isLandscapeMode(activity)
            ) {
                Util.show(mainView.findViewById(R.id.showPix))
                mainView.findViewById<ImageView>(R.id.showPix).alpha = 1f
                Util.log("showing pix")
            }
        } else {
            Util.hide(mainView.findViewById(R.id.showPix))
            mainView.findViewById<ImageView>(R.id.showPix).alpha = 0f
        }
    }

    /**
     * Resume position for the current selection. Series look up seriesTimesMap by "season,series".
     * For example, season 1 and series 3 read key "1,3". Movies use vodPref.time. With no pref or
     * no entry it is 0.
     */
    private val savedTime: Long
        get() {
            var savedTime: Long = 0

            if (vodCategory != null && vodCategory!!.isSeries) {
                if (vodCategory != null && vodCategory!!.vodPref != null) {
                    val indexes = currentIndexes
                    val seasonSeries = indexes[0] + "," + indexes[1]

                    val seriesTimes = vodCategory!!.vodPref.seriesTimesMap[seasonSeries]
                    if (seriesTimes != null) savedTime = seriesTimes.time
                }
            } else
                if (vodCategory != null && vodCategory!!.vodPref != null) savedTime =
                    vodCategory!!.vodPref.time

            return savedTime
        }

    /**
     * Resets progress and time text, titles the page, and sets up the skip buttons. For categories
     * the title is the series description; otherwise it is the item name.
     */
    private fun postTune() {
        requireView().findViewById<SeekBar>(R.id.vodProgress).progress = 0
        requireView().findViewById<TextView>(R.id.currentTime).text =
            "00:00"
        requireView().findViewById<TextView>(R.id.duration).text =
            "00:00"

        // Skip buttons are visible only for categories.
        if (vodCategory != null && vodCategory!!.isCategory) {
            (requireView().findViewById(R.id.name) as TextView).text = if (series != null && series!!.description != null) series!!.description else ""
        } else {
            (requireView().findViewById(R.id.name) as TextView).text = if (vodCategory != null && vodCategory!!.name != null) vodCategory!!.name else ""
        }
        vodPlayerView.showControls()

        Util.show(
            requireView().findViewById<ImageView>(R.id.skipBack),
            vodCategory != null && vodCategory!!.isCategory
        )
        Util.show(
            requireView().findViewById<ImageView>(R.id.skipNext),
            vodCategory != null && vodCategory!!.isCategory
        )

        // Positions are null when a parent has no children, which the enablement check below
        // relies on.
        val seasonIndex =
            if (vodCategory != null && vodCategory!!.children != null) vodCategory!!.children!!.indexOf(
                season
            ) else null
        val seriesIndex =
            if (season != null && season!!.children != null) season!!.children!!.indexOf(series) else null

        // First season and first series disables back. Last season and last series disables next.
        // Otherwise both are enabled. For an item with no children both positions and both
        // lastIndex values are null, so the second branch matches.
        if (seasonIndex != null && seasonIndex == 0 && seriesIndex != null && seriesIndex == 0) {
            updatePrevNextUi(requireView().findViewById(R.id.skipBack), true)
            updatePrevNextUi(requireView().findViewById(R.id.skipNext), false)
        } else if (seasonIndex == vodCategory?.children?.lastIndex && seriesIndex == season?.children?.lastIndex) {
            updatePrevNextUi(requireView().findViewById(R.id.skipBack), false)
            updatePrevNextUi(requireView().findViewById(R.id.skipNext), true)
        } else {
            updatePrevNextUi(requireView().findViewById(R.id.skipBack), false)
            updatePrevNextUi(requireView().findViewById(R.id.skipNext), false)
        }

        // Series rows redraw so the playing episode's state is current.
        refreshSeriesAdapters()
    }

    /**
     * Disabled buttons are also dimmed to half alpha.
     */
    private fun updatePrevNextUi(button: View, disable: Boolean /*disable if true, enable if false*/) {
        button.isEnabled = !disable
        button.alpha = if (disable) 0.5f else 1f
    }

    /**
     * Flags the seek so isActuallyPlaying performs its one-time cleanup when the player reports
     * real playback.
     */
    fun tuneToTime(time: Int) {
        player.tuneToTime(time)
        Util.log("tuneToTime")
        tuneToTimeHappened = true
    }

    /**
     * Keeps the field in sync so later tune calls and the thumbnail info use the new quality.
     */
    fun changeQuality(vodQuality: VodContentQuality) {
        this.vodContentQuality = vodQuality
        player.changeQuality(vodContentQuality!!.id.toString() + "")
    }

    /**
     * The language is shared through the companion, so it also applies to later tune calls.
     */
    fun changeLanguage(lang: String) {
        defaultLanguage = lang
        player.changeLanguage(lang)
    }

    /**
     * Reaches into the seasons page to refresh each nested series list. Any failure, such as the
     * page not being laid out or a row not being attached, is logged and stops the loop.
     */
    fun refreshSeriesAdapters() {
        // series recycler is inside of seasons recycler

        try {
            // findViewByPosition returns null when page 1 is not laid out, and the cast then
            // throws.
            val seasonsPage = pagerLayoutManager.findViewByPosition(1) as LinearLayout
            val seasonsRecycler =
                seasonsPage.getChildAt(0) as RecyclerView
            val itemCount = seasonsRecycler.adapter?.itemCount!!

            // Iterates adapter items but reads attached child views, so it relies on every row
            // being laid out.
            for (c in 0 until itemCount) {
                val layout = seasonsRecycler.getChildAt(c) as RelativeLayout
                // Child 3 of each season row is taken to be its series list.
                val seriesRecycler = layout.getChildAt(3) as RecyclerView
                seriesRecycler.adapter?.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            Util.log("Problem in refreshSeriesAdapters => $e")
        }
    }

    /**
     * Shows the spinner while the player is buffering. The ticker stops on its own during
     * buffering.
     */
    fun bufferingData() {
        Util.show(requireView().findViewById<ProgressBar>(R.id.progressBar))
        Util.log("bufferingData")
    }

    /**
     * Hides the spinner, passes the duration to the control view, and starts the text ticker if
     * none is running.
     */
    fun playbackStarted(duration: Long) {
        Util.hide(requireView().findViewById<ProgressBar>(R.id.progressBar))
        vodPlayerView.playbackStarted(duration)
        Util.log("playbackStarted")

        // Only one ticker runs at a time. isActuallyPlaying and onStop cancel it and set job to
        // null, and a ticker that ended on its own is no longer active, so the next
        // playbackStarted launches a new one.
        if (job?.isActive == true) return
        // GlobalScope is not tied to the fragment lifecycle, so the ticker ends only through the
        // checks below or a cancel.
        job = GlobalScope.launch {
            while (true) {
                // Stops once the fragment has lost its activity, before requireActivity is called.
                if (activity == null) {
                    job?.cancel()
                    break
                }
                // The text refresh runs on the UI thread. The loop itself waits about one second
                // per tick on a background coroutine thread; a cancel ends it there.
                requireActivity().runOnUiThread { vodPlayerView.setTextViewText(player) }
                delay(1000)
                // The state is checked after each wait, so ended, idle or buffering ends the loop
                // after at most one more text update.
                if (player.playbackState == Player.STATE_ENDED || player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_BUFFERING) break
            }
        }
    }

    /**
     * One-time cleanup after a seek. It clears the flag, stops the ticker and hides the rewind
     * preview and spinner. Without a preceding tuneToTime it does nothing.
     */
    fun isActuallyPlaying() {
        if (tuneToTimeHappened) {
            tuneToTimeHappened = false
            if (job != null) {
                job!!.cancel()
                job = null
            }

            Util.log("isActuallyPlaying |||||||")
            Util.hide(requireView().findViewById<ImageView>(R.id.rewindImage))
            Util.hide(requireView().findViewById<ProgressBar>(R.id.progressBar))
        }
    }

    /**
     * Stops the control handler. With autoplay on, it moves on to the next series through the
     * control view.
     */
    fun playbackEnded() {
        Util.hide(requireView().findViewById<ProgressBar>(R.id.progressBar))
        vodPlayerView.setupHandler(false)
        // autoPlay comes from the "VOD_AUTOPLAY" preference, which defaults to true.
        if (autoPlay) vodPlayerView.nextSeries()
    }

    /**
     * Set when the user locks the orientation, so the sensor listener knows to release it later.
     */
    fun setOrientationChangedByUser(orientationChangedByUser: Boolean) {
        this.isOrientationChangedByUser = orientationChangedByUser
    }

    /**
     * Listens to the device angle to release a user orientation lock once the device is physically
     * turned to match it. Setup failures are logged.
     */
    private fun initOrientationChangeListener() {
        try {
            orientationEventListener = object : OrientationEventListener(activity,
                SensorManager.SENSOR_DELAY_NORMAL
            ) {
                override fun onOrientationChanged(orientation: Int) {
                    try {
                        // Does nothing unless system auto-rotate is on.
                        if (Settings.System.getInt(
                                activity!!.contentResolver,
                                Settings.System.ACCELEROMETER_ROTATION, 0
                            ) != 1
                        ) return

                        // Only a user lock is released, and then the flag is cleared so this
                        // happens once per lock.
                        if (isOrientationChangedByUser) {
                            if (Util.isPortraitMode(activity)) {
                                // Portrait lock releases when the angle is 0 to 9. -1 also passes
                                // this check; OrientationEventListener reports -1 when the device
                                // lies flat.
                                if (orientation > -2 && orientation < 10) {
                                    activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                                    isOrientationChangedByUser = false
                                }
                            } else {
                                // Landscape lock releases near 270 degrees, from 261 to 274.
                                if (orientation in 261..274) {
                                    activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                                    isOrientationChangedByUser = false
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Util.log("Problem in  onOrientationChanged => $e")
                    }
                }
            }

            // Enabled only when the device has a usable orientation sensor.
            if (orientationEventListener!!.canDetectOrientation()) orientationEventListener!!.enable()
        } catch (e: Exception) {
            Util.log("Problem in  initOrientationChangeListener => $e")
        }

    }

    /**
     * Positions as integers. Movies always give 0 and 0.
     */
    val currentSSIndexes: Array<Int>
        get() {
            if (vodCategory != null && !vodCategory!!.isCategory) return arrayOf(0, 0)

            return getIndexes(season, series)
        }

    /**
     * Positions of the given season and series within the current item. A missing parent list
     * gives 0, and an item not found gives -1.
     */
    fun getIndexes(season: VodCategory?, series: VodCategory?): Array<Int> {
        if (vodCategory != null && !vodCategory!!.isCategory) return arrayOf(0, 0)

        val seasonIndex =
            if (vodCategory != null && vodCategory!!.children != null) vodCategory!!.children!!.indexOf(
                season
            ) else 0
        val seriesIndex =
            if (season != null && season.children != null) season.children!!.indexOf(series) else 0

        return arrayOf(seasonIndex, seriesIndex)
    }

    /**
     * Re-lays out the page for the new orientation. Landscape makes the player full screen, hides
     * the pager and tabs, and locks the bottom sheet. Portrait restores the 16:10 player below the
     * close button, shows the pager, and unlocks the sheet.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val currentFragment = when (activity) {
            is MainActivity -> (activity as MainActivity).currentFragmentIndex
            else -> null
        }

        // When the activity is MainActivity, this runs only while its current fragment index is 2
        // or 3.
        if (currentFragment != null && currentFragment != 2 &&
                currentFragment != 3) return

        Util.setNewConfig(newConfig)

        // The player takes the full display size. For example, a 2400x1080 display gives 2400 by
        // 1080 px.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Util.hideStatusBar(activity)

            // In landscape the display point is used directly.
            val point = Util.getDisplayPoint(activity)
            val params = requireView().findViewById<PlayerView>(R.id.qExoPlayer)
                .layoutParams as RelativeLayout.LayoutParams?
            params!!.width = point.x
            params.height = point.y
            params.topMargin = 0
            requireView().findViewById<PlayerView>(R.id.qExoPlayer).layoutParams =
                params

            requireView().findViewById<PlayerView>(R.id.qExoPlayer).requestLayout()
            params.removeRule(RelativeLayout.BELOW)

            requireView().findViewById<PlayerView>(R.id.qExoPlayer).layoutParams =
                params
            // The same params object is shared by player, blur and banner, so all three take the
            // full-screen size without the BELOW rule.
            requireView().findViewById<View>(R.id.bannerBluer).layoutParams = params
            requireView().findViewById<ImageView>(R.id.banner).layoutParams =
                params

            // Dropping BELOW lets the top bar overlay the full-screen player.
            var topBarParams = requireView().findViewById<RelativeLayout>(R.id.topBar)
                .layoutParams as RelativeLayout.LayoutParams?
            topBarParams!!.removeRule(RelativeLayout.BELOW)
            requireView().findViewById<RelativeLayout>(R.id.topBar).layoutParams =
                topBarParams

            // The tab strip and pager are gone in landscape, leaving only the player.
            requireView().findViewById<RelativeLayout>(R.id.customTabLayout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.viewPagerRecyclerView).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.screenMode).setImageResource(R.drawable.small_screen)
            initTopMargins()
            Util.hideNavigationButtons(activity)
            Helper.initLanguage(activity)

            // Makes sure the strip exists before setupPix configures the touch handling.
            if (pixFragment == null) pixFragment = activity?.let { PixFragment(it, this) }
            setupPix()

            // Locking the bottom sheet keeps swipes on the player from dragging the sheet.
            if (activity is MainActivity)
                (activity as MainActivity).vodContentBottomSheetBehavior!!.isDraggable = false
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Util.showStatusBar(activity)
            Util.setStatusBarColor(
                activity,
                R.color.statusBar
            )

            // Portrait goes back to width / 1.6, for example 1080 gives 675.
            val point = Util.getDisplayPoint(activity)
            val params = requireView().findViewById<PlayerView>(R.id.qExoPlayer)
                .layoutParams as RelativeLayout.LayoutParams?
            params!!.width = point.x
            params.height = (point.x / 1.6).toInt()
            params.topMargin = 0
            requireView().findViewById<PlayerView>(R.id.qExoPlayer).layoutParams = params

            // The one shared params object again places player, blur and banner below the close
            // button.
            params.addRule(RelativeLayout.BELOW, requireView().findViewById<ImageView>(R.id.close).id)
            requireView().findViewById<PlayerView>(R.id.qExoPlayer).layoutParams =
                params
            requireView().findViewById<View>(R.id.bannerBluer).layoutParams = params
            requireView().findViewById<ImageView>(R.id.banner).layoutParams =
                params

            var topBarParams = requireView().findViewById<RelativeLayout>(R.id.topBar)
                .layoutParams as RelativeLayout.LayoutParams?
            topBarParams!!.addRule(RelativeLayout.BELOW, requireView().findViewById<ImageView>(R.id.close).id)
            requireView().findViewById<RelativeLayout>(R.id.topBar).layoutParams =
                topBarParams

            requireView().findViewById<RelativeLayout>(R.id.customTabLayout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.viewPagerRecyclerView).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.screenMode).setImageResource(R.drawable.fullscreen)
            initTopMargins()
            Util.showNavigationButtons(activity)
            Helper.initLanguage(activity)

            // A thumbnail strip open from landscape is closed. setupPix then installs the portrait
            // tap listener.
            if (pixFragment?.isVisible == true) pixFragment?.hide()
            setupPix()

            if (activity is MainActivity)
                (activity as MainActivity).vodContentBottomSheetBehavior!!.isDraggable = true
        }
    }

    /**
     * Positions the controls, spinner and start button over the vertical middle of the player in
     * portrait. In landscape they are centered in the parent instead.
     */
    private fun initTopMargins() {
        if (Util.isLandscapeMode(activity)) {
            makeCenter()
            return
        }

        // CENTER_IN_PARENT from a previous landscape layout is removed so the explicit top margin
        // applies.
        val playerParams = requireView().findViewById<PlayerView>(R.id.qExoPlayer).layoutParams as RelativeLayout.LayoutParams?
        var controlsParams = requireView().findViewById<LinearLayout>(R.id.controls).layoutParams as RelativeLayout.LayoutParams?
        controlsParams!!.removeRule(RelativeLayout.CENTER_IN_PARENT)
        // Middle of the player plus 8 dp. For example, topMargin 0 and height 675 give 337 px plus
        // 8 dp.
        controlsParams.topMargin =
            playerParams!!.topMargin + requireView().findViewById<PlayerView>(R.id.qExoPlayer).layoutParams.height / 2
        if (Util.isPortraitMode(activity)) controlsParams.topMargin += Util.dpToPixel(
            activity,
            8f
        ).toInt()

        controlsParams =
            requireView().findViewById<ProgressBar>(R.id.progressBar).layoutParams as RelativeLayout.LayoutParams?
        controlsParams!!.removeRule(RelativeLayout.CENTER_IN_PARENT)
        controlsParams.topMargin =
            playerParams.topMargin + requireView().findViewById<PlayerView>(R.id.qExoPlayer).layoutParams.height / 2

        controlsParams =
            requireView().findViewById<LinearLayout>(R.id.startPlayer).layoutParams as RelativeLayout.LayoutParams?
        controlsParams!!.removeRule(RelativeLayout.CENTER_IN_PARENT)
        controlsParams.topMargin =
            playerParams.topMargin + requireView().findViewById<PlayerView>(R.id.qExoPlayer).layoutParams.height / 2
        // The start button sits 20 dp lower than the middle. The spinner gets no extra offset.
        if (Util.isPortraitMode(activity)) controlsParams.topMargin += Util.dpToPixel(
            activity,
            20f
        ).toInt()
    }

    /**
     * Landscape counterpart of initTopMargins. It re-adds the centering that initTopMargins
     * removes.
     */
    private fun makeCenter() {
        (requireView().findViewById<LinearLayout>(R.id.controls).layoutParams as RelativeLayout.LayoutParams).addRule(
            RelativeLayout.CENTER_IN_PARENT
        )
        (requireView().findViewById<ProgressBar>(R.id.progressBar).layoutParams as RelativeLayout.LayoutParams).addRule(
            RelativeLayout.CENTER_IN_PARENT
        )
        (requireView().findViewById<LinearLayout>(R.id.startPlayer).layoutParams as RelativeLayout.LayoutParams).addRule(
            RelativeLayout.CENTER_IN_PARENT
        )
    }

    /**
     * Shuts playback down and forgets the item.
     */
    fun stopPlayer() {
        vodPlayerView.setupHandler(false)
        // Must run before the fields are cleared, because it saves progress from vodCategory,
        // season and series.
        addToHistory()
        player.release()

        // Cleared so later callbacks and the next updateData start from nothing.
        vodCategory = null
        season = null
        series = null
        vodContent = null
        vodContentQuality = null
    }

    /**
     * Progress is saved before pausing, so the position recorded is the one at the moment of
     * leaving.
     */
    override fun onPause() {
        super.onPause()
        Util.log("VodPlayerFragment onPause")
        addToHistory()
        player.pause()
    }

    /**
     * Stops background work tied to being visible: the seek flag, the thumbnail strip, the ticker,
     * the global rewind flag and the thumbnail button.
     */
    override fun onStop() {
        super.onStop()

        tuneToTimeHappened = false
        if (pixFragment != null) pixFragment!!.hide()
        // Cancelling and clearing the job lets the next playbackStarted launch a fresh ticker.
        if (job != null) job!!.cancel()
        job = null
        PixRewindHelper.isPicsRewindGoing = false

        Util.hide(mainView.findViewById(R.id.showPix))
    }

    /**
     * Seeks to the tapped thumbnail's time through tuneToTime, so the post-seek cleanup runs, and
     * closes the strip.
     */
    override fun onPixItemClicked(pix: Pix) {
        tuneToTime(pix.time.toInt())
        if (pixFragment != null) pixFragment!!.hide()
    }
}
