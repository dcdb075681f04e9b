package com.priletra.android.tools.base

/**
 * SilkCast request to pair with one more TV, by the token the TV shows.
 */
data class Pair(
    var token: String = "",
    var command: String = "pair"
)
