/*
 * Copies the first plane of an available camera image into a byte array and hands it to
 * SilkCastUI.scanQR.
 */
package com.priletra.generic.android.mobile.tv.silkcast

import android.media.ImageReader

internal object ImageReaderListener: ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader?) {
        var imageByteArray: ByteArray? = null
        // use closes the image after copying; if no image is acquired, scanQR receives null.
        reader?.acquireNextImage()?.use {
            val buffer = it.planes[0].buffer
            imageByteArray = ByteArray(buffer.capacity()).also { bytes -> buffer.get(bytes) }
        }
        SilkCastUI.scanQR(imageByteArray)
    }
}
