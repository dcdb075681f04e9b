/*
 * Builds the camera open callback: once the device opens, it is stored on SilkCastUI and the
 * preview stream starts, while disconnect and error are only logged.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import android.hardware.camera2.CameraDevice
import com.priletra.android.tools.Util

internal object CameraDeviceStateCallbackProvider : () -> CameraDevice.StateCallback {
    override fun invoke(): CameraDevice.StateCallback {
        return object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // Assigned before the preview starts, because PreviewSessionCallback later reads
                // cameraDevice with a non-null assertion.
                SilkCastUI.cameraDevice = camera
                SilkCastUI.startCameraStreamPreview()
            }

            override fun onDisconnected(camera: CameraDevice) {
                Util.log("Problem with opening camera => cameraID[" + camera.id + "]")
            }

            override fun onError(camera: CameraDevice, error: Int) {
                Util.log("There was some error, while trying to open camera => errorID[$error]    cameraID[${camera.id}]")
            }
        }
    }
}
