package com.priletra.android.tools.base.userdata

/**
 * The user-data server's answer to every call: the watch history and the favourites.
 */
data class UserData(
    val history: List<History> = emptyList(),
    val favorites: List<Favorite> = emptyList()
) {
    /**
     * One watched title: a movie's progress, or for a series the untyped seasons object
     * ({"last": {season_index, episode_index, duration, current_time}, "<season>": {"<episode>":
     * {duration, current_time}}}). Times in seconds.
     */
    data class History(
        val cover_id: String = "",
        val content_type: String = "",
        var movie: Movie? = null,
        var seasons: Any? = null
    )

    data class Movie(
        val duration: Long = 0,
        val current_time: Long = 0
    )

    data class Favorite(
        val content_id: Int = 0
    )
}
