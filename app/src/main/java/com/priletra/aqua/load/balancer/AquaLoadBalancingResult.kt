package com.priletra.aqua.load.balancer

/**
 * Outcome of a getAvailable request: SUCCESS when an aQua was found for the channel.
 */
class AquaLoadBalancingResult internal constructor(val resultType: AquaLoadBalancerCallback.ResultType)
