package com.priletra.android.tools.base

/**
 * SilkCast proxy's message after a reconnect ("command": "reconnected"): the last TV, this phone's
 * UUID and every paired TV by key.
 */
data class Reconnect(
    var TVUUID: String? = null,
    var device_model: String? = null,
    var MOBILEUUID: String? = null,
    var pairings: MutableMap<String, Pairings> = mutableMapOf()
)
