/*
 * Static helpers for VOD screens: finding a category by image id, sending top-level lookups to one
 * of two managers, and checking connectivity.
 */
package com.priletra.generic.android.mobile.tv.vod

import android.app.Activity
import com.priletra.android.tools.Util
import com.priletra.android.tools.base.vod.VodCategory
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager
import com.priletra.generic.android.mobile.tv.networking.AMediatekaManager
import com.priletra.generic.android.mobile.tv.networking.VideotekaManager

class Vod {
    companion object {
        fun findTopVodCategoryByImageId(id: Int, amediateka: Boolean): VodCategory? {
            return if (amediateka)
                AMediatekaManager.findTopVodCategoryByImageId(id)
            else
                VideotekaManager.findTopVodCategoryByImageId(id)
        }

        /**
         * Linear search for the first category with a matching imageId; a null list or no match
         * gives null.
         */
        fun findCategoryByImageId(list: List<VodCategory>?, imageId: Int): VodCategory? {
            list?.forEach { vodCategory ->
                if (vodCategory.imageId == imageId)
                    return vodCategory
            }

            return null
        }

        /**
         * True means callers should stop. A null activity counts as a problem with no popup, and a
         * missing network shows the error popup first.
         */
        fun networkProblem(activity: Activity?): Boolean {
            activity ?: return true
            if (!Util.isNetworkConnected(activity)) {
                AppInfoManager.showErrorPopup(activity, null)
                return true
            }

            return false
        }
    }
}
