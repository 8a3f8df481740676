/*
 * Holds one detection: the source bitmap, its box edges, class index, label and confidence.
 */
package com.galnoro.cognition

import android.graphics.Bitmap

data class DetectedObject(
    val bitmap: Bitmap,
    val left: Int,
    val right: Int,
    val top: Int,
    val bottom: Int,
    val type: Int,
    val typeName: String?,
    val confidence: Float
)
