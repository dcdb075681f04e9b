/*
 * Once the capture session is configured, starts a repeating preview request that feeds both the
 * given display surface and the SilkCastUI image reader, so frames also reach QR scanning.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.view.Surface
import com.priletra.android.tools.Util

class PreviewSessionCallback(private val surface: Surface) :
    CameraCaptureSession.StateCallback() {
    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
        val previewRequestBuilder = SilkCastUI.cameraDevice!!
            .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            .apply { addTarget(surface) }
        previewRequestBuilder.addTarget(SilkCastUI.imageReader!!.surface)
        // With a null callback and handler, per-capture results are not observed.
        cameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null)
    }

    /**
     * A configuration failure is only logged; nothing here retries.
     */
    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
        Util.log("onConfigureFailed, can not get camera stream =>", Util.LogType.ERROR)
    }
}
