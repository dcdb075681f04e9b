/*
 * Gson mapping of a "done1" bridge message, whose data object carries the user key and token.
 */
package com.priletra.generic.android.mobile.tv

import com.google.gson.annotations.SerializedName

data class SilkIDResponseSaveUser(
    @SerializedName("type")
    val type: String = "",
    @SerializedName("data")
    val data: SaveUserInput
)
