/*
 * Defines what the controller drives: a device gets a DeviceCallback, is opened with a requested
 * size, frame rate and bitrate, and then attaches surfaces, records, takes snapshots and draws
 * frames into the encoder it is handed.
 */
package com.galnoro.video

import android.view.SurfaceView

abstract class EncodeDevice {

    protected var mDeviceCallback: DeviceCallback? = null

    fun setDeviceCallback(cb: DeviceCallback) {
        mDeviceCallback = cb
    }

    abstract fun getFps(): Int?

    abstract fun open(desiredWidth: Int, desiredHeight: Int, desiredFps: Int, desiredBitRate: Int)

    abstract fun start()

    abstract fun stop()

    abstract fun release()

    abstract fun snapshot(callback: (ByteArray) -> Unit)

    abstract fun originalRecordStart(
        orientOffset: Int,
        path: String,
        duration: Int = 0,
        onStarted: () -> Unit,
        onDuration: (start: Long, end: Long) -> Unit,
    )

    abstract fun originalRecordCancel(onCanceled: () -> Unit)

    abstract fun originalRecordStop()

    abstract fun attach(sv: SurfaceView, width: Int, height: Int)

    abstract fun detach(sv: SurfaceView)

    abstract fun drawFrame(encoder: CircularEncoder?, isEncodePause: Boolean)

    abstract fun flashlight(enable: Boolean)

    /**
     * Implemented by the controller; a device uses it to obtain its encoder, pass raw preview
     * frames and announce that a frame is ready to draw.
     */
    interface DeviceCallback {
        fun initCircularEncoder(width: Int, height: Int, fps: Int): CircularEncoder
        fun onPreviewFrame(data: ByteArray?, width: Int, height: Int, format: Int?)
        fun onFrameAvailable()
    }
}
