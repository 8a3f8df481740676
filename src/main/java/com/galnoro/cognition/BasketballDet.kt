/*
 * Wraps a native ball detector behind the IDet interface: init loads a model, detect runs it on a
 * bitmap and turns the filled result arrays into DetectedObject entries, and release destroys the
 * detector. detectedList is shared by detect and setEvents, so setEvents reports a basketball
 * event only when the most recent detect call found something.
 */
package com.galnoro.cognition

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import valnevo.balldetector

class BasketballDet: IDet {
    companion object {
        private val TAG: String = BasketballDet::class.java.simpleName
        private const val MAX_DETECT = 1
        private const val CLASS_CNT = 2
    }

    private var mIsInitialized: Boolean = false
    private val detector = balldetector()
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
        val ret = detector.Init(balldetector.D_VERBOSE, modelPath, MAX_DETECT)
        Log.d(TAG,"Detector.Init(): $ret")
        // Only a return of 0 from Init counts as success; any other code leaves the detector
        // marked uninitialized.
        mIsInitialized = (ret == 0)
        return mIsInitialized
    }

    override fun detect(bitmap: Bitmap): List<DetectedObject> {
        detectedList.clear()

        // detectedList was already cleared, so this and every later early return leave it empty,
        // and a following setEvents sends nothing.
        if (detector.Execute(bitmap, null) != 0 || detector.isScore() != 1) {
            return detectedList
        }

        val xs = IntArray(CLASS_CNT)
        val ys = IntArray(CLASS_CNT)
        val widths = IntArray(CLASS_CNT)
        val heights = IntArray(CLASS_CNT)
        val classes = IntArray(CLASS_CNT)
        val confidences = FloatArray(CLASS_CNT)

        val ret = detector.Extract(xs, ys, widths, heights, classes)
        if (ret <= 0) {
            return emptyList()
        }

        // Slots whose class is -1 are skipped, so with CLASS_CNT of 2 at most two objects are
        // added, each labelled basketball.
        for (i in 0 until CLASS_CNT) {
            if (classes[i] != -1) {
                detectedList.add(DetectedObject(bitmap, xs[i], ys[i], widths[i], heights[i], classes[i], "basketball", confidences[i]))
            }
        }
        return detectedList
    }

    override fun release() {
        detector.Destroy()
    }

    override fun setEvents(context: Context) {
        if (detectedList.isNotEmpty()) {
            DetectedReceiver.sendEvent(context, "typeBasketball")
        }
    }
}
