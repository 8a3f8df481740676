package com.galnoro.video

import android.hardware.Camera
import android.util.Log

object CameraUtils {
    private val TAG = CameraUtils::class.java.simpleName

    /**
     * Sets the preview size to width x height when the camera offers exactly that size, otherwise
     * to the camera's preferred preview size for video. Sizes are in the sensor's orientation,
     * so a camera that offers 1920x1080 matches 1920x1080 but not 1080x1920. A camera that names
     * no preferred size keeps its current one.
     */
    fun choosePreviewSize(parms: Camera.Parameters, width: Int, height: Int) {
        val size = parms.supportedPreviewSizes?.firstOrNull { it.width == width && it.height == height }
                ?: parms.preferredPreviewSizeForVideo
        if (size == null) {
            Log.w(TAG, "no ${width}x$height and no preferred size for video, keeping the current size")
            return
        }
        parms.setPreviewSize(size.width, size.height)
    }
}
