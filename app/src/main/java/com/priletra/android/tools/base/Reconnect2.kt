package com.priletra.android.tools.base

/**
 * Reconnect message form that carries only a UUID.
 */
data class Reconnect2(
    var UUID: String? = null
)
