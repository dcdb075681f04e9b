package com.priletra.aqua.load.balancer

/**
 * Receives the balancer's answer to AquaLoadBalancer.getAvailable, on a background thread.
 * aquaItem is the aQua to use (null when none is available); exception is the error of a failed
 * request, null otherwise.
 */
fun interface AquaLoadBalancerCallback {

    fun onResult(result: AquaLoadBalancingResult, aquaItem: AquaItem?, exception: Exception?)

    enum class ResultType {
        SUCCESS,
        FAILURE
    }
}
