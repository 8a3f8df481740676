/*
 * Runs an Android service that owns one EncodeController and hands it to bound clients through a
 * binder. Start and stop requests arrive as intents built by the companion helpers, and
 * onStartCommand turns them into encodingStart or encodingStop. Bound callers reach the public
 * methods through VideoServiceBinder.service. onCreate creates the controller and records whether
 * the device has a camera flash, so the methods that use the controller with !! rely on onCreate
 * having run first. Flash sequences are timed with main-thread Handler posts, and snapshot,
 * recording and encoding work goes to the controller and RecordFileUtil.
 */
package com.galnoro.video

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.FEATURE_CAMERA_FLASH
import android.graphics.Bitmap
import android.media.MediaFormat
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import java.io.File

class VideoProcessService : Service() {

    private var mEncodeController: EncodeController? = null
    private var mBinder: VideoServiceBinder? = null

    /**
     * Starts as true and is replaced in onCreate by the absence of FEATURE_CAMERA_FLASH; while it
     * is true, every flash method skips the controller.
     */
    private var isNoFlashlight = true

    companion object {
        private val TAG = VideoProcessService::class.java.simpleName
        private const val VIDEO_SERVICE_CMD = "videoServiceCommands"
        private const val KEY_DEVICE_TYPE = "keyDeviceType"
        private const val CMD_NONE = -1
        private const val CMD_START = 0x0
        private const val CMD_STOP = 0x1
        const val DEVICE_TYPE_ENCODE = 0
        const val DEVICE_TYPE_NO_ENCODE = 1

        /**
         * Sends CMD_START with the device type. onStartCommand maps DEVICE_TYPE_NO_ENCODE to
         * CAMERA_NO_ENCODE and any other value, including DEVICE_TYPE_ENCODE, to
         * CAMERA_FRONT_ONLY.
         */
        fun startService(context: Context, deviceType: Int) {
            Intent(context, VideoProcessService::class.java).apply {
                putExtra(VIDEO_SERVICE_CMD, CMD_START)
                putExtra(KEY_DEVICE_TYPE, deviceType)
            }.also {
                context.startService(it)
            }
        }

        /**
         * Uses startService rather than Context.stopService, so the CMD_STOP intent reaches
         * onStartCommand, which releases the controller before the service stops itself.
         */
        fun stopService(context: Context) {
            Intent(context, VideoProcessService::class.java).apply {
                putExtra(VIDEO_SERVICE_CMD, CMD_STOP)
            }.also { context.startService(it) }
        }
    }

    /**
     * The getter returns the enclosing service instance, so a bound client calls the public
     * methods below directly.
     */
    inner class VideoServiceBinder : Binder() {
        val service: VideoProcessService
            get() = this@VideoProcessService
    }

    override fun onCreate() {
        super.onCreate()
        // No code in this class sets the controller back to null, so after this line the !!
        // dereferences find a value.
        mEncodeController = EncodeController()
        isNoFlashlight = !packageManager.hasSystemFeature(FEATURE_CAMERA_FLASH)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null intent is what a sticky service receives when the system recreates it, and this
        // case returns without running any command.
        if (intent == null)
            return START_NOT_STICKY

        // A missing command extra reads as CMD_NONE and, like any unknown value, falls to the else
        // branch and throws.
        when (intent.getIntExtra(VIDEO_SERVICE_CMD, CMD_NONE)) {
            CMD_START -> encodingStart(
                if (intent.getIntExtra(KEY_DEVICE_TYPE, DEVICE_TYPE_ENCODE) == DEVICE_TYPE_NO_ENCODE)
                    EncodeController.DeviceType.CAMERA_NO_ENCODE
                else
                    EncodeController.DeviceType.CAMERA_FRONT_ONLY
            )
            CMD_STOP -> encodingStop()
            else -> throw UnsupportedOperationException("Cannot start the service with illegal commands")
        }

        // Every handled command returns START_STICKY, which asks the system to recreate the
        // service if it is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        // Each bind creates a new binder and overwrites mBinder, but every binder returns this
        // same service.
        return VideoServiceBinder().also { mBinder = it }
    }

    private fun encodingStart(type: EncodeController.DeviceType) {
        // Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted. Otherwise the controller is not
        // touched, a warning is logged and the service stops itself.
        if (checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mEncodeController!!.setDevice(this, type)
            stopSelf(0)
        } else {
            Log.w(TAG, "VideoProcessService start failed cause by permission not granted")
            stopSelf()
        }
    }

    private fun encodingStop() {
        mEncodeController?.release()
        stopSelf()
    }

    /**
     * reset device, detaching and re-attaching the SurfaceView if given
     */
    fun resetDevice(sv: SurfaceView?, deviceType: EncodeController.DeviceType) {
        // The view is detached before release and reattached only after the new device is set, so
        // it is never attached across the release.
        sv?.let { mEncodeController!!.detach(it) }
        mEncodeController?.release()
        mEncodeController!!.setDevice(this@VideoProcessService, deviceType)
        sv?.let { mEncodeController!!.attach(it) }
    }

    /**
     * Get Current Device Type
     */
    fun currentDeviceType() = mEncodeController!!.currentDeviceType()

    /**
     * pause the encode controller
     */
    fun pause() {
        mEncodeController?.pause()
    }

    /**
     * resume the encode controller
     */
    fun resume() {
        mEncodeController?.resume()
    }

    /**
     * attach SurfaceView to the encode controller
     */
    fun attach(sv: SurfaceView) {
        mEncodeController!!.attach(sv)
    }

    /**
     * detach SurfaceView from the encode controller
     */
    fun detach(sv: SurfaceView) {
        mEncodeController!!.detach(sv)
    }

    /**
     * get local folder where data is saved
     */
    fun getFolder() = RecordFileUtil.getFolder()

    /**
     * set local folder where data is saved
     */
    fun setFolder(dirPath: String) {
        RecordFileUtil.setFolder(dirPath)
    }

    fun setStatus() {
        TODO()
    }

    fun getStatus() {
        TODO()
    }

    /**
     * switch camera flashlight on or off
     */
    fun flashlight(enable: Boolean) {
        // Without a flash unit the request is dropped without notice.
        if (isNoFlashlight)
            return

        mEncodeController!!.flashlight(enable)
    }

    /**
     * The flash stays on for 100 ms, and the callback runs on the main thread after it goes off.
     * Without a flash unit the callback runs at once.
     */
    fun flashOnce(callback: () -> Unit = {}) {
        if (isNoFlashlight)
            return callback()

        mEncodeController!!.flashlight(true)
        // A Handler on the main looper is created for each call, so the delayed switch-off and the
        // callback run on the main thread whatever thread called flashOnce.
        Handler(Looper.getMainLooper()).apply {
            postDelayed({ mEncodeController!!.flashlight(false); callback() }, 100)
        }
    }

    /**
     * Flash is on from 0 to 100, off until 300, on until 500, then off before the callback runs.
     * Without a flash unit the callback runs at once.
     */
    fun flashTwice(callback: () -> Unit = {}) {
        if (isNoFlashlight)
            return callback()

        mEncodeController!!.flashlight(true)

        Handler(Looper.getMainLooper()).apply {
            // All three delays count from this call rather than from one another, so the callback
            // fires 500 ms after flashTwice starts.
            postDelayed({ mEncodeController!!.flashlight(false) }, 100)
            postDelayed({ mEncodeController!!.flashlight(true) }, 300)
            postDelayed({ mEncodeController!!.flashlight(false); callback() }, 500)
        }
    }

    /**
     * take a snapshot of the given size
     */
    fun snapshot(
        width: Int, height: Int,
        snapshotCb: (ByteArray) -> Unit = {},
        encodedCb: (Bitmap) -> Unit = {}
    ) {
        // Both callbacks default to no-ops, so a caller can pass only the one it needs; each is
        // forwarded unchanged.
        mEncodeController!!.snapshot(width, height,
            { bytes: ByteArray -> snapshotCb(bytes) },
            { bitmap: Bitmap -> encodedCb(bitmap) }
        )
    }

    fun recordVideo(
        orientOffset: Int,
        outputFile: File,
        startTime: Long,
        duration: Int,
        started: () -> Unit = {},
        callback: (VideoFile) -> Unit
    ) {
        // The controller receives the path string, while the VideoFile passed to the callback
        // carries the original File object.
        val outputPath = outputFile.absolutePath

        // The last VideoFile field is recordStart - startTime. For example, a startTime of 1000 and a
        // recordStart of 4000 give 3000.
        mEncodeController!!.recordVideoStart(
            orientOffset, outputPath, duration, started
        ) { recordStart, recordEnd ->
            callback(
                VideoFile(
                    outputFile,
                    recordStart,
                    recordEnd,
                    recordStart - startTime
                )
            )
        }
    }

    fun recordVideoStop() {
        mEncodeController!!.recordVideoStop()
    }

    fun recordVideoCancel(onCanceled: () ->Unit = {}) {
        // onCanceled defaults to a no-op and is passed straight to the controller.
        mEncodeController!!.recordVideoCancel(onCanceled)
    }

    /**
     * encode a video of the given time range, or null without an encoded format
     */
    fun getVideo(orientOffset: Int, outputFile: File, startTime: Long, duration: Long): VideoFile? {
        // When the controller has no encoded format, nothing is encoded and null is returned.
        val encodedFormat: MediaFormat? = mEncodeController!!.getEncodedFormat()
        // The offset is added to the controller's orientation and wrapped with % 360; for example,
        // 270 + 180 = 450 gives 90. A negative sum keeps its sign under Kotlin's %.
        val orientation = (mEncodeController!!.getVideoOrientation() + orientOffset) % 360
        return encodedFormat?.let { format ->
            RecordFileUtil.encodeVideo(
                format,
                outputFile,
                startTime,
                duration,
                orientation
            )
        }
    }

    /**
     * remove stored frames by timestamp, then invoke callback
     */
    fun clearFrames(timestamp: Long, callback: () -> Unit) {
        RecordFileUtil.removeFrames(timestamp)
        // The callback runs only after removeFrames returns, on the same thread.
        callback()
    }

    fun clearVideo() {
        TODO()
    }
}
