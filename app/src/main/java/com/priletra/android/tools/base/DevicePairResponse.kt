package com.priletra.android.tools.base

/**
 * A TV's answer to a pair request ("command": "pair"): accepted or not, and the TV's UUID.
 */
data class DevicePairResponse(
    var accept: Boolean = false,
    var device_id: String = ""
)
