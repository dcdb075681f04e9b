package com.priletra.android.tools.base

/**
 * SilkCast request to unpair the TV with this UUID.
 */
data class Disconnect(
    var UUID: String = "",
    var command: String = "disconnect"
)
