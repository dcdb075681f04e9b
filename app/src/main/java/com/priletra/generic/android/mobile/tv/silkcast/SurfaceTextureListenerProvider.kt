/*
 * Builds the listener for the preview TextureView. When its surface becomes available, camera
 * streaming and QR scanning start through SilkCastUI; size changes and frame updates are ignored.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import android.graphics.SurfaceTexture
import android.view.TextureView

internal object SurfaceTextureListenerProvider : () -> TextureView.SurfaceTextureListener {
    override fun invoke(): TextureView.SurfaceTextureListener {
        return object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                SilkCastUI.getCameraStreamAndScanQR()
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            /**
             * Returning true lets the TextureView release the SurfaceTexture on destruction, so
             * nothing here keeps using it.
             */
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }
    }
}
