package com.priletra.aqua.load.balancer

/**
 * Streaming protocol an aQua is asked for. value is the protocol's key in the balancer's answer
 * and in AquaItem.protocols.
 */
enum class StreamingProtocol(val value: String) {
    OTT("ott")
}
