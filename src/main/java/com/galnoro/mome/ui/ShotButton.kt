/*
 * Draws a round capture button as a filled disc inside a stroked ring, both sharing one centre.
 * `onMeasure` fixes the geometry from the measured width, `setStatus` recolours both paints, and
 * `onDraw` only paints with the current values. Until `setStatus` is first called, both shapes are
 * red. `setStatus` can be called from any thread, because it redraws through `postInvalidate`.
 */
package com.galnoro.mome.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ShotButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var cX = 0f
    private var cY = 0f
    /**
     * The disc is drawn 20 px inside the ring radius. For a 200 px width, the ring is at 80 and
     * the disc at 60.
     */
    private var centerRadius: Float = 0.toFloat()
    private var circleRadius: Float = 0.toFloat()

    private val circlePaint: Paint
    private val centerCirclePaint: Paint
    /**
     * Starts at 0, which matches no status constant, until `setStatus` runs.
     */
    private var currStatus: Int = 0

    init {

        centerCirclePaint = Paint()
        centerCirclePaint.isAntiAlias = true
        centerCirclePaint.color = Color.RED
        centerCirclePaint.style = Paint.Style.FILL
        circlePaint = Paint()
        circlePaint.isAntiAlias = true
        circlePaint.color = Color.RED
        // The stroke is centred on `circleRadius`, so a 20 px stroke at radius 80 covers 70–90.
        // That leaves a 10 px gap around a disc of radius 60.
        circlePaint.strokeWidth = 20f
        circlePaint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawCenterC(canvas)
        drawCircle(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        circleRadius = (measuredWidth / 2 - 20).toFloat()
        centerRadius = (circleRadius - 20)
        cX = measuredWidth / 2f
        // The vertical centre also comes from the width, so the circles are centred only when the
        // view is as tall as it is wide.
        cY = measuredWidth / 2f
    }

    private fun drawCenterC(canvas: Canvas) {
        canvas.drawCircle(cX, cY, centerRadius, centerCirclePaint)
    }

    private fun drawCircle(canvas: Canvas) {
        canvas.drawCircle(cX, cY, circleRadius, circlePaint)
    }

    fun setStatus(isRecordVideo: Boolean, isRecording: Boolean, isCognition: Boolean) {
        // The flags are checked in order. `isRecordVideo=false` gives PHOTO regardless of the
        // others, and `(true, true, true)` gives RECORDING because recording is tested before
        // cognition.
        currStatus = when {
            !isRecordVideo -> STATUS_PHOTO
            isRecording -> STATUS_RECORDING
            isCognition -> STATUS_COGNITION
            else -> STATUS_NORMAL
        }

        when (currStatus) {
            STATUS_COGNITION -> {
                centerCirclePaint.color = COLOR_COGNITION
                circlePaint.color = COLOR_COGNITION
            }
            STATUS_NORMAL -> {
                centerCirclePaint.color = COLOR_NORMAL
                circlePaint.color = COLOR_NORMAL
            }
            STATUS_RECORDING -> {
                centerCirclePaint.color = COLOR_RECORDING
                circlePaint.color = COLOR_RECORDING
            }
            STATUS_PHOTO -> {
                centerCirclePaint.color = COLOR_PHOTO
                circlePaint.color = COLOR_PHOTO
                // This must come after the colour assignment, which overwrites alpha. The other
                // branches set fully opaque colours, so they restore the ring's opacity when the
                // status changes.
                circlePaint.alpha = 128
            }
        }

        postInvalidate()

    }

    companion object {
        /**
         * Only these four values are compared, so any distinct integers would serve.
         */
        const val STATUS_NORMAL = 277
        const val STATUS_COGNITION = 278
        const val STATUS_RECORDING = 279
        const val STATUS_PHOTO = 280

        val COLOR_NORMAL: Int = Color.parseColor("#65B43B")
        val COLOR_COGNITION: Int = Color.parseColor("#EEEE00")
        val COLOR_RECORDING: Int = Color.parseColor("#FF3333")
        val COLOR_PHOTO: Int = Color.parseColor("#FFFFFF")
    }

}
