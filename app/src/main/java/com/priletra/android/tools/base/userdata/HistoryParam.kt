package com.priletra.android.tools.base.userdata

/**
 * Body of PUT api/v1/history/<coverId>: the progress of one title (or episode, by the URL's
 * indexes) and the user it belongs to. content_type is "amedia" or "vod".
 */
data class HistoryParam(
    val content_type: String,
    val cover_id: String,
    val current_time: Long,
    val duration: Long,
    val user_data: UserDataParam
)
