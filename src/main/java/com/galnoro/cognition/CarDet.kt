/*
 * Runs a native car detector behind the IDet interface. detect rotates each frame by 270 degrees,
 * then stretches it back onto a bitmap with the original width and height. It passes that bitmap
 * to the detector and turns the single result slot into DetectedObject entries that reference the
 * stretched bitmap. detectedList carries these results from detect to setEvents, which sends an
 * event only when the first object's type is 0.
 */
package com.galnoro.cognition

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Log

import tordevex.handshakeDet

class CarDet: IDet {
    companion object {
        private val TAG: String = CarDet::class.java.simpleName
        private const val MAX_DETECT = 1
        private const val CLASS_CNT = 1
        private const val MODEL_NAME = "squeezedet_full_car"
        private const val DEFAULT_CONFIDENCE: Float = 0.5f
        private val detectedType = listOf("car", "car", "car")
    }

    private var mIsInitialized: Boolean = false
    private val detector = handshakeDet()
    private val detectedList = ArrayList<DetectedObject>()
    private var mIsRequired: Boolean = true

    override fun isInitialized(): Boolean {
        return mIsInitialized
    }

    override fun isRequired(): Boolean {
        return mIsRequired
    }

    override fun setNotRequired() {
        mIsRequired = false
    }

    override fun init(modelPath: String, confidence: Float?): Boolean {
        // A null confidence falls back to 0.5, which is passed to the native Init along with the
        // fixed model name and MAX_DETECT.
        val conf = confidence ?: DEFAULT_CONFIDENCE
        val ret = detector.Init(handshakeDet.D_VERBOSE, modelPath, MODEL_NAME, conf, MAX_DETECT)
        Log.d(TAG,"Detector.Init(): $ret")
        mIsInitialized = (ret == 0)
        return mIsInitialized
    }

    override fun detect(bitmap: Bitmap): List<DetectedObject> {
        // Rotate the frame, then stretch it onto a bitmap with swapped dimensions
        val matrix = Matrix()
        matrix.postRotate(270f)
        val rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        // Rotation swaps the dimensions, and swapping them again restores the input size: a
        // 640x480 frame becomes 480x640 after rotation, and it is then drawn scaled into a 640x480
        // bitmap, so the image is stretched rather than cropped.
        val extBmp = Bitmap.createBitmap(rotatedBmp.height, rotatedBmp.width, rotatedBmp.config)
        val canvas = Canvas(extBmp)
        val srcRect = Rect(0,0, rotatedBmp.width, rotatedBmp.height)
        val dstRect = Rect(0,0, extBmp.width, extBmp.height)
        canvas.drawBitmap(rotatedBmp, srcRect, dstRect, null)

        detectedList.clear()
        val ret = detector.Execute(extBmp)
        // Execute must return a positive value to continue; otherwise the cleared list is
        // returned, and setEvents sends nothing for this frame.
        if (ret <= 0) {
            return detectedList
        }

        val xs = IntArray(CLASS_CNT)
        val ys = IntArray(CLASS_CNT)
        val widths = IntArray(CLASS_CNT)
        val heights = IntArray(CLASS_CNT)
        val classes = IntArray(CLASS_CNT)
        val confidences = FloatArray(CLASS_CNT)

        // Unlike Execute, Extract reports success with 0; any other value returns an empty result
        // and leaves detectedList empty.
        if (detector.Extract(xs, ys, widths, heights, classes, confidences, MAX_DETECT) != 0) {
            return emptyList()
        }

        for (i in 0 until CLASS_CNT) {
            if (classes[i] != -1) {
                // The class id indexes detectedType, whose entries are all car, and the box
                // coordinates refer to extBmp rather than to the bitmap that was passed in.
                detectedList.add(DetectedObject(extBmp, xs[i], ys[i], widths[i], heights[i], classes[i], detectedType[classes[i]], confidences[i]))
            }
        }
        return detectedList
    }

    override fun release() {
        detector.Destroy()
    }

    override fun setEvents(context: Context) {
        if (detectedList.isNotEmpty()) {
            // Only the first detected object's type chooses the event; 0 maps to typeCar, and any
            // other value sends an empty event name.
            val evt = when (detectedList.first().type) {
                0 -> "typeCar"
                else -> ""
            }
            DetectedReceiver.sendEvent(context, evt)
        }
    }
}
