/*
 * Custom view that draws a red capture button and animates it according to a status set from
 * outside. onMeasure derives the center and ring radius from the measured width. setStatus then
 * starts a Handler loop that calls setCircleWidth and setCenterRect every 100 ms to pulse the ring
 * and square. onDraw paints whatever the current fields hold. The status constants also serve as
 * the Handler's message codes.
 */
package com.galnoro.mome.newview.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View

class ShotButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):View(context, attrs, defStyleAttr) {

    private val rectPaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val centerCirclePaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val circlePaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 10F
        isAntiAlias = true
    }

    /**
     * All geometry derives from the measured width, so the height does not affect the drawing.
     */
    private var cX = 0F
    private var cY = 0F
    private var cRadios = 0
    private var rWidth = 100
    /**
     * Holds one of the companion constants; any other value makes onDraw draw nothing.
     */
    private var currStatus = 0
    /**
     * Stroke width of the outer ring while it pulses; the tap state always draws it at 10.
     */
    private var circleWidth = 10F
    /**
     * Direction flags: true means the next step grows the value, false means it shrinks.
     */
    private var isAdd = true
    private var isCenterAdd = true

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Identification and collection draw the same shapes; only collection also animates
        // rWidth.
        if (currStatus == clickStatus) {
            canvas.drawCenterC()
            circlePaint.strokeWidth = 10F
            canvas.drawCircle()
        } else if (currStatus == identification) {
            canvas.drawRect()
            circlePaint.strokeWidth = circleWidth
            canvas.drawCircle()
        } else if (currStatus == collection) {
            canvas.drawRect()
            circlePaint.strokeWidth = circleWidth
            canvas.drawCircle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: a width of 200 gives cRadios 80, rWidth 40 and a center at (100,100). The
        // center's y also comes from the width, so the view is drawn as a square.
        cRadios = (measuredWidth/2) - 20
        rWidth = cRadios/2
        cX = (measuredWidth/2).toFloat()
        cY = (measuredWidth/2).toFloat()
    }

    private fun Canvas.drawRect() {
        // rWidth/2 is integer division before the float offset. With rWidth 40 the square spans 80
        // to 120 on both axes.
        drawRect(cX - rWidth/2,
                cY - rWidth/2,
                cX + rWidth/2,
                cY + rWidth/2, rectPaint)
    }

    private fun Canvas.drawCenterC() {
        // The filled disc uses two-thirds of the radius in integer math, so 80 gives 53.
        drawCircle(cX, cY, (cRadios*2/3).toFloat(), centerCirclePaint)
    }

    private fun Canvas.drawCircle() {
        drawCircle(cX, cY, cRadios.toFloat(), circlePaint)
    }

    fun setStatus(status: Int) {
        currStatus = status
        // Clears every pending animation message first, so only one loop is running after a status
        // change.
        mHandler.removeMessages(clickStatus)
        mHandler.removeMessages(identification)
        mHandler.removeMessages(collection)
        if (currStatus == clickStatus) {
            mHandler.sendEmptyMessage(clickStatus)
        } else if (currStatus == identification) {
            mHandler.sendEmptyMessage(identification)
        } else if (currStatus == collection) {
            // The square restarts at its full size, but isCenterAdd keeps whatever direction it
            // had.
            rWidth = cRadios / 2
            mHandler.sendEmptyMessage(collection)
        }
    }

    // Pulses the outer ring width between 10 and 25
    fun setCircleWidth() {
        // Trace: it climbs to 25, then the next call flips the flag and drops to 24. It falls to
        // 9, where the next call flips it back and rises to 10, so the real range is 9 to 25.
        if (isAdd) {
            if (circleWidth < 25) {
                circleWidth ++
            } else {
                isAdd = false
                circleWidth --
            }
        } else {
            if (circleWidth < 10) {
                isAdd = true
                circleWidth ++
            } else {
                circleWidth --
            }
        }
        // postInvalidate is safe to call from any thread; here it runs on the Handler's thread.
        postInvalidate()
    }

    // Pulses the center square size between 10 and half the radius
    fun setCenterRect() {
        if (isCenterAdd) {
            // With cRadios 80 it rises to 40, then falls to 9, then rises again. The upper limit
            // is read on each call, so a new measure changes it.
            if (rWidth < cRadios/2) {
                rWidth ++
            } else {
                isCenterAdd = false
                rWidth --
            }
        } else {
            if (rWidth < 10) {
                isCenterAdd = true
                rWidth ++
            } else {
                rWidth --
            }
        }
        postInvalidate()
    }

    // A button taken off the screen stops its animation loop.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Passing null removes every pending message, including the repeating ones.
        mHandler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Passed to setStatus and also used as Message.what codes, so each status maps to its own
         * message.
         */
        val clickStatus: Int = 277
        val identification: Int = 278
        val collection: Int = 279
    }

    // Drives the animation: repeats every 100 ms while identifying or collecting
    var mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when(msg?.what) {
                clickStatus -> {
                    // The tap state redraws once and does not reschedule itself.
                    postInvalidate()
                }
                identification -> {
                    setCircleWidth()
                    // Each message schedules the next one, which gives about ten steps per second
                    // until setStatus or detaching removes it.
                    sendEmptyMessageDelayed(identification, 100)
                }

                collection -> {
                    setCenterRect()
                    setCircleWidth()
                    sendEmptyMessageDelayed(collection, 100)
                }
            }
        }
    }
}
