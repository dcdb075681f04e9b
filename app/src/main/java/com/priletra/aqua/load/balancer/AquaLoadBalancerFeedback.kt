package com.priletra.aqua.load.balancer

/**
 * Why an aQua could not be used ("noconnection", "nolive", "norecording"), sent to the balancer.
 */
class AquaLoadBalancerFeedback(
    val reason: String,
    val status: AquaStatus,
    val protocol: StreamingProtocol
)
