/*
 * Owns one capture device chosen by type and connects it to a circular encoder and a preview
 * surface. setDevice must run first: it builds the device, registers this controller as its
 * callback and opens it. The device then asks for its encoder through initCircularEncoder and
 * signals ready frames; those signals pass through a Handler so drawFrame runs on the handler's
 * thread with the shared pause flag. Recording, snapshot and flashlight calls are forwarded to the
 * current device.
 */
package com.galnoro.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaFormat
import android.os.Handler
import android.os.Message
import android.view.SurfaceView
import tordevex.NextData

class EncodeController : EncodeDevice.DeviceCallback {

    private var mDeviceType: DeviceType? = null

    private var mDevice: EncodeDevice? = null

    private var mCircularEncoder: CircularEncoder? = null

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates the controller, and frame drawing runs on that thread.
     */
    private val mHandler = CircularEncodeHandler(this)

    /**
     * Read on every drawFrame and handed to the device; pause and resume change nothing else.
     */
    private var isEncodePause = false

    /**
     * Throws NullPointerException if called before setDevice.
     */
    fun currentDeviceType(): DeviceType = mDeviceType!!

    fun setDevice(context: Context, type: DeviceType) {
        mDeviceType = type

        when (type) {
            DeviceType.CAMERA -> {
                // Every branch registers the callback before open so whatever the device reports
                // while opening reaches this controller; the false here, against true in the
                // front-only branch, is the only difference between the two camera types.
                mDevice = CameraEncodeDevice(context, false).apply {
                    setDeviceCallback(this@EncodeController)
                    open(DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT, DEFAULT_PREVIEW_FPS, DEFAULT_VIDEO_BITRATE)
                }
            }
            DeviceType.CAMERA_FRONT_ONLY -> {
                mDevice = CameraEncodeDevice(context, true).apply {
                    setDeviceCallback(this@EncodeController)
                    open(DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT, DEFAULT_PREVIEW_FPS, DEFAULT_VIDEO_BITRATE)
                }
            }
            DeviceType.CAMERA_NO_ENCODE -> {
                mDevice = CameraNoEncodeDevice().apply {
                    setDeviceCallback(this@EncodeController)
                    open(DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT, DEFAULT_PREVIEW_FPS, DEFAULT_VIDEO_BITRATE)
                }
            }
            DeviceType.CAMERA2 -> {
                mDevice = Camera2EncodeDevice(context).apply {
                    setDeviceCallback(this@EncodeController)
                    open(DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT, DEFAULT_PREVIEW_FPS, DEFAULT_VIDEO_BITRATE)
                }
            }

            // mDeviceType is already UVC when this throws, while mDevice keeps whatever it held.
            DeviceType.UVC -> throw NotImplementedError()
        }
    }

    fun pause() {
        isEncodePause = true
    }

    fun resume() {
        isEncodePause = false
    }

    fun release() {
        // The device is shut down before the encoder it draws into; both are nulled, so setDevice
        // must run again before any method using mDevice!!.
        mDevice?.run {
            release()
            mDevice = null
        }

        mCircularEncoder?.run {
            shutdown()
            mCircularEncoder = null
        }
    }

    fun attach(sv: SurfaceView) {
        // For the front-only camera the same device object is released, re-registered and reopened
        // at the default size, then handed the surface through setMain instead of attach.
        if (mDeviceType == DeviceType.CAMERA_FRONT_ONLY) {
            mDevice!!.release()
            mDevice!!.apply {
                setDeviceCallback(this@EncodeController)
                open(DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT, DEFAULT_PREVIEW_FPS, DEFAULT_VIDEO_BITRATE)
                (this as CameraEncodeDevice)
                setMain(sv, DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT)
            }
        } else {
            mDevice?.attach(sv, DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT)
        }
    }

    fun detach(sv: SurfaceView) {
        mDevice?.detach(sv)
    }

    fun snapshot(width: Int, height: Int, snapshotCb: (ByteArray) -> Unit, encodedCb: (Bitmap) -> Unit) {
        // The callback restarts the device with start() before handing out the raw bytes, then
        // decodes and rotates them 90 degrees, so a 1920x1080 image becomes a 1080x1920 bitmap for
        // encodedCb.
        mDevice!!.snapshot {
            mDevice!!.start()

            snapshotCb(it)

            var bitmap: Bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
            val matrix = Matrix()
            matrix.postRotate(90f)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            encodedCb(bitmap)
        }
    }

    fun recordVideoStart(
        orientOffset: Int,
        path: String,
        duration: Int = 0,
        onStarted: () -> Unit,
        onDuration: (start: Long, end: Long) -> Unit,
    ) {
        mDevice!!.originalRecordStart(orientOffset, path, duration, onStarted, onDuration)
    }

    fun recordVideoCancel(onCanceled: () -> Unit) {
        mDevice!!.originalRecordCancel(onCanceled)
    }

    fun recordVideoStop() {
        mDevice!!.originalRecordStop()
    }

    fun flashlight(enable: Boolean) {
        mDevice!!.flashlight(enable)
    }

    private class CircularEncodeHandler(private val mController: EncodeController) : Handler(), CircularEncoder.Callback {

        companion object {
            const val MSG_BLINK_TEXT = 0
            const val MSG_FRAME_AVAILABLE = 1
            const val MSG_FILE_SAVE_COMPLETE = 2
            const val MSG_BUFFER_STATUS = 3
        }

        override fun fileSaveComplete(status: Int) {
            sendMessage(obtainMessage(MSG_FILE_SAVE_COMPLETE, status, 0, null))
        }

        override fun bufferStatus(totalTimeMsec: Long) {
            // The 64-bit time is split across the Message ints, high 32 bits in arg1 and low 32 in
            // arg2, so 5000 ms arrives as arg1 0 and arg2 5000.
            sendMessage(obtainMessage(MSG_BUFFER_STATUS, (totalTimeMsec shr 32).toInt(), (totalTimeMsec and 0x00000000ffffffff).toInt()))
        }

        override fun handleMessage(msg: Message) {
            // Only MSG_FRAME_AVAILABLE does work; the other known codes are ignored and any other
            // code throws.
            when (msg.what) {
                MSG_BLINK_TEXT -> { }
                MSG_FRAME_AVAILABLE -> { mController.drawFrame() }
                MSG_FILE_SAVE_COMPLETE -> { }
                MSG_BUFFER_STATUS -> { }
                else -> throw RuntimeException("Unknown message " + msg.what)
            }
        }
    }

    override fun initCircularEncoder(width: Int, height: Int, fps: Int): CircularEncoder {
        // A device that is released and opened again (attach for CAMERA_FRONT_ONLY) asks again;
        // the encoder it drew into before is shut down rather than left running.
        mCircularEncoder?.shutdown()
        // The device-supplied fps is integer-divided by 1000, so 15000 becomes 15; the handler
        // receives the encoder's callbacks.
        mCircularEncoder = CircularEncoder(width, height, DEFAULT_VIDEO_BITRATE, fps / 1000, DEFAULT_BUFFER_TIME, mHandler)
        return mCircularEncoder!!
    }

    override fun onPreviewFrame(data: ByteArray?, width: Int, height: Int, format: Int?) {
        // Each frame is passed on with the wall-clock time at which it arrived here.
        NextData.consume(data, width, height, format, System.currentTimeMillis())
    }

    override fun onFrameAvailable() {
        // Posting instead of drawing directly moves drawFrame onto the handler's thread, whichever
        // thread reported the frame.
        mHandler?.sendEmptyMessage(CircularEncodeHandler.MSG_FRAME_AVAILABLE)
    }

    fun drawFrame() {
        mDevice?.drawFrame(mCircularEncoder, isEncodePause)
    }

    fun getEncodedFormat(): MediaFormat? {
        return mCircularEncoder?.getEncodedFormat()
    }

    /**
     * Only CAMERA2 reports 90; every other type, and an unset type, gives 0.
     */
    fun getVideoOrientation(): Int = when (mDeviceType) {
        DeviceType.CAMERA2 -> 90
        else -> 0
    }

    enum class DeviceType {
        CAMERA,
        CAMERA_FRONT_ONLY,
        CAMERA_NO_ENCODE,
        CAMERA2,
        UVC
    }

    companion object {
        private val TAG = EncodeController::class.java.simpleName

        /**
         * Used both as the bitrate for open and as the circular encoder's bitrate.
         */
        private const val DEFAULT_VIDEO_BITRATE = 6000000

        private const val DEFAULT_VIDEO_WIDTH = 1080
        private const val DEFAULT_VIDEO_HEIGHT = 1920
        private const val DEFAULT_PREVIEW_FPS = 15

        private const val DEFAULT_BUFFER_TIME = 20
    }
}
