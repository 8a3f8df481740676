/*
 * Fixed integer constants: ball and basket type codes, plus preview, detection and engine frame
 * sizes.
 */
package com.galnoro.cognition

object Constant {
    const val TYPE_BALL = 0
    const val TYPE_BASKET = 1

    const val PREVIEW_HEIGHT = 1080
    const val PREVIEW_WIDTH = 1920

    const val Ratio = 1
    const val DETECT_WIDTH = 720
    const val DETECT_HEIGHT = 1080

    const val DETECT_WIDTH_ENGINE = 180
    const val DETECT_HEIGHT_ENGINE = 320
}
