package com.priletra.android.tools.base.userdata

import com.google.gson.annotations.SerializedName

/**
 * Who the user-data server call is for: the middleware session and the user key (from guk). Sent
 * as the JSON body of every user-data call.
 */
data class UserDataParam(
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("hash") val hash: String?,
    @SerializedName("salt") val salt: String?,
    @SerializedName("username") val userName: String?
)
