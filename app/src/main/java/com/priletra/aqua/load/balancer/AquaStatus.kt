package com.priletra.aqua.load.balancer

/**
 * What went wrong on an aQua, as reported to the balancer in a feedback.
 */
enum class AquaStatus {
    UNKNOWN,
    NO_RECORDING,
    NETWORK_TIMEOUT,
    NO_DATA
}
