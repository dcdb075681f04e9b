/*
 * Gson-mapped key and token pair; each defaults to an empty string when built in Kotlin.
 */
package com.priletra.generic.android.mobile.tv

import com.google.gson.annotations.SerializedName

data class SaveUserInput(
    @SerializedName("key")
    val key: String = "",

    @SerializedName("token")
    val token: String ="",
)
