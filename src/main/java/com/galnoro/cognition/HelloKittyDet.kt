/*
 * Wraps a native detector for five classes behind IDet. init loads the model, detect fills a
 * shared list from a bitmap, and setEvents reads that list to broadcast a gesture event. detect
 * must run before setEvents, because setEvents updates its timestamps from that same list and then
 * filters it. Gestures are reported only while both a person and a doll have been seen within the
 * last five seconds.
 */
package com.galnoro.cognition

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import tordevex.handshakeDet

class HelloKittyDet : IDet {

    override fun isInitialized(): Boolean = mIsInitialized

    override fun isRequired(): Boolean = mIsRequired

    private var mIsRequired = true
    private var mIsInitialized = false
    private var personExistTime : Long = 0
    private var dollExistTime : Long = 0

    private val detector: handshakeDet = handshakeDet()
    private val detectedList = mutableListOf<DetectedObject>()

    override fun setNotRequired() {
        mIsRequired = false
    }

    override fun init(modelPath: String, confidence: Float?): Boolean {
        // A missing confidence falls back to 0.5, and only a return of 0 from Init counts as
        // success.
        val ret = detector.Init(handshakeDet.D_VERBOSE, modelPath, MODEL_NAME, confidence ?: DEFAULT_CONFIDENCE, CLASS_CNT)
        Log.d(TAG, "Detector.Init(): $ret")
        mIsInitialized = ret == 0
        return mIsInitialized
    }

    override fun detect(bitmap: Bitmap) : List<DetectedObject> {
        detectedList.clear()
        // Only a result above zero counts as a hit; otherwise the cleared list is returned empty.
        if (detector.Execute(bitmap) > 0) {
            val left = IntArray(CLASS_CNT)
            val right = IntArray(CLASS_CNT)
            val top = IntArray(CLASS_CNT)
            val bottom = IntArray(CLASS_CNT)
            val type = IntArray(CLASS_CNT)
            val confidence = FloatArray(CLASS_CNT)
            // A nonzero Extract result returns a new empty list, and detectedList stays cleared as
            // well.
            if (detector.Extract(left, right, top, bottom, type, confidence, MAX_DETECT) != 0) {
                return emptyList()
            }
            for(i in 0 until CLASS_CNT) {
                // Slots with type -1 hold no detection; other types map to a label by index, so
                // type 3 gives "handshake".
                if (type[i] == -1)
                    continue
                detectedList.add(DetectedObject(bitmap, left[i], right[i], top[i], bottom[i], type[i], detectedType[type[i]], confidence[i]))
            }
        }
        return detectedList
    }

    override fun release() {
        detector.Destroy()
    }

    override fun setEvents(context: Context) {
        fun send(type: String) = DetectedReceiver.sendEvent(context, type)

        /* Check Person, Doll is in Events for after 5 secs */
        for (object_ in detectedList) {
            // Each person and doll in the list refreshes its timestamp.
            if (object_.type == 0) { // Person
                personExistTime = System.currentTimeMillis()
            }
            if (object_.type == 1) { // Doll
                dollExistTime = System.currentTimeMillis()
            }
        }
        val now = System.currentTimeMillis()
        // Both timestamps start at zero, so nothing is sent until each class has been seen. For
        // example, with a person at 1000 ms, a doll at 3000 ms and now at 5500 ms, the gaps are
        // 4500 and 2500, so both checks pass.
        if (now - personExistTime < 5000 && now - dollExistTime < 5000) {
            /* Get highest confidence object in detectedList except ordinary objects */
            detectedList.retainAll { it.type != 0 && it.type != 1 }
            if (detectedList.size > 1) {
                detectedList.sortByDescending { it.confidence }
            }
            if (detectedList.isNotEmpty()) {
                when (detectedList.first().type) {
                    2 -> send(DetectedReceiver.TYPE_THUMB)  // Thumb
                    3 -> send(DetectedReceiver.TYPE_HANDSHAKE)  // Handshake
                    4 -> send(DetectedReceiver.TYPE_WAVE)   // Wave
                    else -> send("")
                }
            }
        }
    }

    companion object {
        private val TAG = HelloKittyDet::class.java.simpleName
        private const val MODEL_NAME = "squeezedet_full_person_doll_thumbup_handshake_handfive"
        private val detectedType = listOf("person", "doll", "thumb", "handshake", "wave")
        private const val DEFAULT_CONFIDENCE = 0.5f
        private const val MAX_DETECT = 1
        private const val CLASS_CNT = 5
    }
}
