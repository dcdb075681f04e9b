/*
 * Carries a command, a UUID and a message, with a mutable map of PairingData entries keyed by
 * string.
 */
package com.priletra.generic.android.mobile.tv

data class ResponseData(
                    val command: String,
                    val UUID: String,
                    val pairings: MutableMap<String, PairingData>,
                    val message: String)
