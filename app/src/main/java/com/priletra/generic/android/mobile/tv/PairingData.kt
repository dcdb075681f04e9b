/*
 * Holds one pairing entry: a UUID, a device string and a connected flag.
 */
package com.priletra.generic.android.mobile.tv

data class PairingData(
    val UUID: String,
    val device: String,
    val connected: Boolean
)
