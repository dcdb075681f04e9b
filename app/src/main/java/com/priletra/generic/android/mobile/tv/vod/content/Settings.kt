/*
 * Builds and at once shows a bottom-sheet panel where the VOD player's video quality, audio
 * language and autoplay can be changed. The constructor inflates the layout, sets up the dialog
 * window, wires the views through initViews and shows the dialog, logging any failure instead of
 * throwing it. Quality and language buttons carry their value in the view tag, which is set while
 * the panel is built and read back in onClick. onClick stores the choice through HelperPref,
 * passes it to the fragment and dismisses the panel. The autoplay switch writes straight to the
 * fragment's shared static flag and to stored settings.
 */
package com.priletra.generic.android.mobile.tv.vod.content

import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.priletra.android.tools.Util
import com.priletra.android.tools.Util.LogType
import com.priletra.android.tools.VideoQuality
import com.priletra.android.tools.base.vod.VodContentQuality
import com.priletra.generic.android.mobile.tv.helper.HelperPref
import com.priletra.ottplayer.R
import kotlinx.android.synthetic.main.vod_player_settings.*

class Settings(private val vodPlayerFragment: VodPlayerFragment) : View.OnClickListener
{
    // Assigned in init before any other method runs, and read by every later method including
    // onClick.
    private lateinit var dialog : BottomSheetDialog
    private lateinit var activity : AppCompatActivity

    init
    {
        try
        {
            // If the fragment is not attached to an AppCompatActivity this cast throws; the catch
            // below logs it and no dialog is shown.
            activity = vodPlayerFragment.activity as AppCompatActivity
            val view = activity.layoutInflater.inflate(R.layout.vod_player_settings, null)
            dialog = BottomSheetDialog(activity, R.style.BottomSheetDialog)
            dialog.window?.apply {
                // Clearing the dim flag leaves the player behind the sheet undimmed.
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                if (Util.isLandscapeMode(activity))
                    // Only in landscape is the sheet made fullscreen, so the status bar stays
                    // hidden while it is open.
                    setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            dialog.setContentView(view)
            // Must run after setContentView, because the synthetic view accessors look up views
            // inside the dialog's content.
            initViews()
            dialog.show()
        }
        catch (e : Exception)
        {
            Util.log("Problem in Settings => $e", LogType.ERROR)
        }
    }

    private fun initViews()
    {
        try
        {
            // Called in order inside one try, so an exception in initQuality also skips language
            // and autoplay setup.
            initQuality()
            initLanguage()
            initAutoPlay()
        }
        catch (e : Exception)
        {
            Util.log("Problem in initViews => $e", LogType.ERROR)
        }
    }

    private fun initQuality()
    {
        dialog.hd.setOnClickListener(this)
        dialog.sd.setOnClickListener(this)
        // Type 1 goes to the SD button and any other type to HD; if several share a type, the last
        // one wins. For example, [type 1, type 2] tags sd with the first and hd with the second.
        val qualityList = vodPlayerFragment.vodContent!!.qualities
        val size = qualityList.size
        for (quality in qualityList)
        {
            if (quality.type == 1)
                dialog.sd.tag = quality
            else
                dialog.hd.tag = quality
        }

        //Here we have 3 different cases for quality
        if (size == 0)
        {
            //It means there is no quality and then we need to hide views
            dialog.hd.visibility = View.GONE
            dialog.sd.visibility = View.GONE
        }
        else if (size == 1)
        {
            //If only one quality, it will be SD or HD.
            //So we check it's type and then hide corresponding view
            val quality = qualityList[0]
             // A single quality is highlighted as selected, since it is the only one that can be
             // playing.
             if (quality.type == 1)
             {
                 //We hide HD quality
                 dialog.hd.visibility = View.GONE
                 val params = dialog.sd.layoutParams as LinearLayout.LayoutParams
                 // 70 dp is converted to pixels to shift the lone SD button, because HD is now
                 // gone.
                 params.leftMargin = Util.dpToPixel(activity, 70F).toInt()
                 dialog.sd.setTextColor(Util.getColorFromRes(activity, R.color.silkLite))
                 dialog.sd.setBackgroundResource(R.drawable.vod_player_settings_back_selected)
             }
            else if (quality.type == 2)
             {
                 //We hide SD quality
                 dialog.sd.visibility = View.GONE
                 dialog.hd.setTextColor(Util.getColorFromRes(activity, R.color.silkLite))
                 dialog.hd.setBackgroundResource(R.drawable.vod_player_settings_back_selected)
             }
        }
        else
        {
            //It means we have more than one quality, and then we set selected item.
            // Qualities all of one type leave the other button without a quality: it is hidden.
            if (dialog.hd.tag == null) dialog.hd.visibility = View.GONE
            if (dialog.sd.tag == null) dialog.sd.visibility = View.GONE
            // The highlight follows the quality now playing, not the tags: type 1 highlights SD
            // and any other type highlights HD.
            if (vodPlayerFragment.vodContentQuality!!.type == 1)
            {
                dialog.sd.setTextColor(Util.getColorFromRes(activity, R.color.silkLite))
                dialog.sd.setBackgroundResource(R.drawable.vod_player_settings_back_selected)
            }
            else
            {
                dialog.hd.setTextColor(Util.getColorFromRes(activity, R.color.silkLite))
                dialog.hd.setBackgroundResource(R.drawable.vod_player_settings_back_selected)
            }
        }
    }

    private fun initLanguage()
    {
        dialog.ge.setOnClickListener(this)
        dialog.en.setOnClickListener(this)
        dialog.ru.setOnClickListener(this)
        val languages = vodPlayerFragment.player.getLanguages()
        var isGe = false
        for (language in languages)
        {
            // Any of four spellings matches, and the player's own string is kept as the tag so
            // onClick hands back the exact code the player reported.
            if (language == "GE" || language  == "KA" || language == "ge" || language == "ka")
            {
                dialog.ge.tag = language
                isGe = true
                break
            }
        }
        if (isGe)
        {
            dialog.ge.visibility = View.VISIBLE
        }
        else
        {
            dialog.ge.visibility = View.GONE
        }

        // en and ru get no tag here, so each is shown only when the tag it already carries equals
        // an entry in the player's list.
        dialog.en.visibility = if (languages.contains(dialog.en.tag)) View.VISIBLE else View.GONE
        dialog.ru.visibility = if (languages.contains(dialog.ru.tag)) View.VISIBLE else View.GONE

        val language = vodPlayerFragment.player.getCurrentLanguage()
        // Anything that matches none of the listed codes, null included, highlights en.
        when (language)
        {
            "GE", "KA", "ge", "ka" ->
            {
                dialog.ge.setTextColor(Util.getColorFromRes(activity, R.color.silkLite))
                dialog.ge.setBackgroundResource(R.drawable.vod_player_settings_back_selected)
            }
            "RU", "ru" ->
            {
                dialog.ru.setTextColor(Util.getColorFromRes(activity, R.color.silkLite))
                dialog.ru.setBackgroundResource(R.drawable.vod_player_settings_back_selected)
            }
            else ->
            {
                dialog.en.setTextColor(Util.getColorFromRes(activity, R.color.silkLite))
                dialog.en.setBackgroundResource(R.drawable.vod_player_settings_back_selected)
            }
        }
    }

    private fun initAutoPlay()
    {
        val vodCategory = vodPlayerFragment.vodCategory!!
        if (!vodCategory.isCategory)
        {
            // INVISIBLE rather than GONE keeps the row's space in the layout.
            dialog.findViewById<View>(R.id.autoplayLayout)!!.visibility = View.INVISIBLE
        }
        else
        {
            // If the switch is missing, autoplay setup ends quietly.
            val autoPlay = dialog.findViewById<Switch>(R.id.autoPlay) ?: return
            autoPlay.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                    // The static flag is shared by all fragment instances, and it is also stored
                    // under "VOD_AUTOPLAY" so it lasts.
                    VodPlayerFragment.autoPlay = isChecked
                    Util.add(activity, "VOD_AUTOPLAY", isChecked)
                }
            })
            // The listener is attached first, so when the flag is true this call fires it and the
            // same value is stored again.
            autoPlay.isChecked = VodPlayerFragment.autoPlay
        }
    }

    override fun onClick(v: View)
    {
        try
        {
            when (v.id)
            {
                R.id.hd ->
                {
                    // Only the enum name is stored as the preference; the quality object in the
                    // tag is what the player actually switches to.
                    HelperPref.setVodQuality(activity, VideoQuality.HD.toString())
                    vodPlayerFragment.changeQuality(v.tag as VodContentQuality)
                    dialog.dismiss()
                }
                R.id.sd ->
                {
                    HelperPref.setVodQuality(activity, VideoQuality.SD.toString())
                    vodPlayerFragment.changeQuality(v.tag as VodContentQuality)
                    dialog.dismiss()
                }
                R.id.ge, R.id.en, R.id.ru ->
                {
                    // For ge the tag was set in initLanguage. A failed cast skips dismiss, so the
                    // panel stays open.
                    val language = v.tag as String
                    HelperPref.setVodLanguage(activity, language)
                    vodPlayerFragment.changeLanguage(language)
                    dialog.dismiss()
                }
            }
        }
        catch (e : Exception)
        {
            // Any failure here is logged and the dialog stays open.
            Util.log("Problem in vod settings click => $e", LogType.ERROR)
        }
    }
}
