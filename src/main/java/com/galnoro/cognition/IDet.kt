/*
 * Contract for a detector: init it with a model path, detect on each bitmap, turn the results into
 * events, then release it.
 */
package com.galnoro.cognition

import android.content.Context
import android.graphics.Bitmap

interface IDet {

    fun isRequired(): Boolean

    fun isInitialized(): Boolean

    fun detect(bitmap: Bitmap): List<DetectedObject>

    fun setNotRequired()

    fun init(modelPath: String, confidence: Float? = null): Boolean

    fun setEvents(context: Context)

    fun release()
}
