package com.priletra.android.tools.base

/**
 * SilkCast proxy's answer when no TV has the token ("command": "not found"); it still gives this
 * phone's UUID.
 */
data class NotFound(
    var MOBILEUUID: String? = null
)
