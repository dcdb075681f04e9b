package com.priletra.android.tools.base

/**
 * SilkCast error message ("command": "error"). Incoming ones carry code (404: the content was not
 * found), message and the failed command in data; outgoing ones answer a command whose content
 * this device does not have, addressed (device_id) to the device that sent it.
 */
data class Error(
    var command: String = "error",
    var device_id: String = "",
    var code: Int = 0,
    var message: String = "",
    var data: Command = Command()
) {
    constructor(command: Command, targetDeviceId: String) :
            this("error", targetDeviceId, 404, "content not found", command)
}
