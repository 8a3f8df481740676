/*
 * Checks how CameraUtils.choosePreviewSize sets a Robolectric camera's preview size: an offered
 * exact match wins, otherwise the camera's preferred size for video is taken.
 */
package com.galnoro.video

import com.galnoro.mome.TestHost
import android.hardware.Camera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class CameraUtilsTest {
    @After
    fun endProcess() = TestHost.endProcess()


    /** A camera offering 640x480, 1280x720 and 1920x1080 that prefers 1280x720 for video. */
    private fun parameters(): Camera.Parameters {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val parameters = Camera.open(0).parameters
        shadowOf(parameters).apply {
            // This empties the shadow's default list, so only the three sizes below are offered.
            initSupportedPreviewSizes()
            addSupportedPreviewSize(640, 480)
            addSupportedPreviewSize(1280, 720)
            addSupportedPreviewSize(1920, 1080)
        }
        parameters.set("preferred-preview-size-for-video", "1280x720")
        return parameters
    }

    private fun Camera.Parameters.preview() = previewSize.width to previewSize.height

    @Test
    fun choosePreviewSizeTakesTheExactSizeWhenOffered() {
        val parameters = parameters()
        CameraUtils.choosePreviewSize(parameters, 1920, 1080)
        assertEquals(1920 to 1080, parameters.preview())
    }

    @Test
    fun choosePreviewSizeOtherwiseTakesThePreferredSizeForVideo() {
        val parameters = parameters()
        // 1080x1920 is portrait and matches none of the landscape sizes, so the preferred 1280x720
        // is used.
        CameraUtils.choosePreviewSize(parameters, 1080, 1920)
        assertEquals(1280 to 720, parameters.preview())
    }
}
