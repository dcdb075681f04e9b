package com.priletra.aqua.load.balancer

/**
 * One aQua server offered by the balancer for a channel. protocols maps a StreamingProtocol value
 * to the server's address in that protocol, "ip:portBase:portCount" for OTT. timeToShift is the
 * player time to tune to on this server: the balancer's time-shift answer may move the asked time,
 * otherwise it is the asked time (0 for live).
 */
class AquaItem internal constructor(
    val protocols: Map<String, String>,
    val timeToShift: Long,
    internal val channelId: Int
)
