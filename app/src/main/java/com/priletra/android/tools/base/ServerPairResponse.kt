package com.priletra.android.tools.base

import com.google.gson.annotations.SerializedName

/**
 * SilkCast proxy's answer to a pair request ("command": "found"): the TV's UUID and model and the
 * UUID the proxy gives this phone.
 */
data class ServerPairResponse(
    var TVUUID: String? = null,
    @SerializedName(value = "deviceModel", alternate = ["device_model"])
    var deviceModel: String? = null,
    var MOBILEUUID: String? = null
)
