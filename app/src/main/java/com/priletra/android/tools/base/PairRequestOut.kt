package com.priletra.android.tools.base

/**
 * SilkCast pair request sent when the socket opens: the token the TV shows (may be empty), this
 * phone's name and its SilkCast UUID from an earlier answer (may be empty).
 */
data class PairRequestOut(
    var token: String = "",
    var device_model: String = "",
    var MOBILEUUID: String = "",
    var command: String = "pair"
)
