/*
 * Gson mapping of a "done" bridge message; JSBridge stores its data as the token, along with its
 * type.
 */
package com.priletra.generic.android.mobile.tv

import com.google.gson.annotations.SerializedName

data class SilkIDResponse(
    @SerializedName("type")
    val type: String = "",
    @SerializedName("data")
    val data: String = ""
)
