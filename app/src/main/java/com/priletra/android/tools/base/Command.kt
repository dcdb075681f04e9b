package com.priletra.android.tools.base

/**
 * SilkCast cast command, sent to a paired TV and received from one ("command": "play"). The
 * property names are the JSON keys. content_time is "" (live), a UTC yyyyMMddHHmmss time
 * (channel) or seconds (VOD); device_id is the target, source_device_id the sender.
 */
data class Command(
    var device_id: String = "",
    var content_id: String = "",
    var content_time: String = "",
    var content_type: String = "",
    var cover_id: String = "",
    var season_index: String = "",
    var series_index: String = "",
    var command: String = "",
    var source_device_id: String = ""
)
