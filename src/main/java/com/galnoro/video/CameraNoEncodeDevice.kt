/*
 * Drives the first back-facing camera for preview on a SurfaceView, hands raw preview frames to
 * the inherited device callback, and records straight to a file through MediaRecorder, so
 * drawFrame does nothing. open must run before attach, since attach releases and reopens the
 * camera using values that open stores. While recording, the recorder holds the unlocked camera
 * and preview frames stop. originalRecordStop tears the recorder down, locks the camera again and
 * turns frames back on; it also runs on prepare, start and duration-limit failures.
 */
package com.galnoro.video

import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File
import java.io.IOException

class CameraNoEncodeDevice : EncodeDevice(), Camera.PreviewCallback {
    private var mCamera: Camera? = null
    /**
     * open always sets this to 1500, whatever fps is asked for. attach passes 1500 / 1000 = 1 back
     * into open, and getFps returns the undivided 1500.
     */
    private var mCameraPreviewThousandFps: Int? = null
    private var mDesiredVideoBitRate: Int? = null
    private var mSurfaceView: SurfaceView? = null
    private var mDesireWidth = 0
    private var mDesireHeight = 0
    private lateinit var mCurrOutputPath: String

    /**
     * Both values are filled in by surfaceCreated; until then onPreviewFrame drops every frame.
     */
    private var mPreviewSize: Camera.Size? = null
    private var mPreviewFormat: Int? = null

    private var mMediaRecorder: MediaRecorder? = null

    companion object {
        private val TAG = CameraNoEncodeDevice::class.java.simpleName
    }

    override fun open(desiredWidth: Int, desiredHeight: Int, desiredFps: Int, desiredBitRate: Int) {
        // A second open without release is refused rather than leaking the first camera.
        if (mCamera != null)
            throw RuntimeException("camera already initialized")

        mDesireWidth = desiredWidth
        mDesireHeight = desiredHeight
        mDesiredVideoBitRate = desiredBitRate

        val info = Camera.CameraInfo()
        val nums = Camera.getNumberOfCameras()
        // The loop stops at the first back-facing camera. A device with only front cameras leaves
        // mCamera null, which throws below.
        for (i in 0 until nums) {
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCamera = Camera.open(i)
                break
            }
        }

        if (mCamera == null)
            throw RuntimeException("Unable to open camera")

        val parameters = mCamera!!.parameters
        CameraUtils.choosePreviewSize(parameters, desiredWidth, desiredHeight)
        mCameraPreviewThousandFps = 1500
        parameters.setRecordingHint(true)
        parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        mCamera!!.parameters = parameters

        // The recording hint in prepareMediaRecorder uses the same 90-degree base.
        mCamera!!.setDisplayOrientation(90)
        mCamera?.setPreviewCallback(this)
    }

    override fun getFps(): Int? {
        return mCameraPreviewThousandFps
    }

    override fun attach(sv: SurfaceView, width: Int, height: Int) {
        // release dereferences mCamera, so attach only works after a successful open.
        release()
        open(width, height, mCameraPreviewThousandFps!! / 1000, mDesiredVideoBitRate!!)
        mSurfaceView = sv
        mSurfaceView!!.holder.addCallback(mHolderCallback)
        // A surface that is already valid will not fire surfaceCreated again, so the callback is
        // invoked by hand to start the preview.
        if (mSurfaceView!!.holder.surface.isValid)
            mHolderCallback.surfaceCreated(mSurfaceView!!.holder)
    }

    override fun detach(sv: SurfaceView) {

    }

    override fun start() {
        mCamera!!.startPreview()
    }

    override fun stop() {
        mCamera!!.stopPreview()
    }

    override fun release() {
        mCamera!!.stopPreview()
        // Clearing the callback first stops frames from arriving for a released camera.
        mCamera!!.setPreviewCallback(null)
        mCamera!!.release()
        mCamera = null
    }

    override fun originalRecordStart(orientOffset: Int, path: String, duration: Int,
                                     onStarted: () -> Unit,
                                     onDuration: (Long, Long) -> Unit) {
        // Frames stop while the recorder owns the camera; originalRecordStop restores them.
        mCamera?.setPreviewCallback(null)

        if (mMediaRecorder == null) {
            mMediaRecorder = MediaRecorder()
        }
        mCurrOutputPath = path
        // On failure the recorder is already torn down, and onStarted is never called.
        if (!prepareMediaRecorder(orientOffset, path, duration))
            return

        val startTimeStamp = System.currentTimeMillis()
        // When the limit set from duration is hit, this reports the start and end wall-clock
        // milliseconds, then finishes the recording.
        mMediaRecorder!!.setOnInfoListener { mr, what, extra ->
            when (what) {
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
                    onDuration(startTimeStamp, System.currentTimeMillis())
                    originalRecordStop()
                }
            }
        }
        try {
            mMediaRecorder!!.start()
            // onStarted runs on the main thread 200 ms after the recorder starts.
            Handler(Looper.getMainLooper())
                    .postDelayed({ onStarted() }, 200)
        } catch (e: Exception) {
            // A failed start frees the recorder and relocks the camera; onStarted is not called.
            originalRecordStop()
        }
    }

    override fun originalRecordCancel(onCanceled: () -> Unit) {
        originalRecordStop()

        // Removes the partial file written before the cancel.
        File(mCurrOutputPath).delete()

        Handler(Looper.getMainLooper()).postDelayed({ onCanceled() }, 200)
    }

    override fun originalRecordStop() {
        try {
            // stop throws when nothing valid was recorded or the recorder never started; the
            // cleanup below still runs.
            mMediaRecorder?.stop()
        } catch (e: RuntimeException) {
            Log.d(TAG, "MediaRecorder stop failed")
        }
        // Already released when the duration limit or a failed start stopped it.
        mMediaRecorder?.reset()
        mMediaRecorder?.release()
        mMediaRecorder = null

        // Takes the camera back from the recorder after prepareMediaRecorder unlocked it.
        mCamera!!.lock()
        mCamera?.setPreviewCallback(this)
    }

    override fun snapshot(callback: (data: ByteArray) -> Unit) {
        mCamera!!.takePicture(
                Camera.ShutterCallback {},
                Camera.PictureCallback { bs, camera -> },
                Camera.PictureCallback { bs, camera ->
                    // The camera stops its preview for a picture; it goes on afterwards.
                    camera.startPreview()
                    // bs comes from the third callback of takePicture, which carries the JPEG
                    // data; the raw callback is ignored.
                    callback.invoke(bs)
                })
    }

    override fun flashlight(enable: Boolean) {
        // Parameters are read, changed and written back whole, as they are in open.
        val parameters = mCamera!!.parameters
        if (enable)
            parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
        else
            parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
        mCamera!!.parameters = parameters
    }

    override fun drawFrame(encoder: CircularEncoder?, isEncodePause: Boolean) {}

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (mPreviewSize == null || mPreviewFormat == null) {
            Log.w(TAG, "onPreviewFrame has no Size or Format")
            return
        }
        mDeviceCallback?.let {
            // The callback may be null; frames then go nowhere.
            it.onPreviewFrame(data, mPreviewSize!!.width, mPreviewSize!!.height, mPreviewFormat)
        }
    }

    private val mHolderCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            if (mCamera != null) {
                mCamera!!.setPreviewDisplay(holder)
                mCamera!!.startPreview()

                // Size and format are read after startPreview so that onPreviewFrame can describe
                // each buffer.
                val parameters = mCamera!!.parameters
                mPreviewSize = parameters.previewSize
                mPreviewFormat = parameters.previewFormat
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            Log.d(TAG, "surfaceChanged fmt=" + format + " size=" + width + "x" + height
                    + " holder=" + holder)
            mCamera?.startPreview()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            Log.d(TAG, "surfaceDestroyed holder=" + holder);
            mCamera?.stopPreview()
        }
    }

    private fun prepareMediaRecorder(orientOffset: Int, videoPath: String, duration: Int): Boolean {
        val parameters = mCamera!!.parameters

        // The camera must be unlocked and handed over before the sources are set. The sources must
        // be set before setProfile, which sets the output format and encoders.
        mCamera!!.unlock()
        mMediaRecorder!!.setCamera(mCamera)
        mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)

        // For example, an orientOffset of 270 gives (90 + 270) % 360 = 0.
        mMediaRecorder!!.setOrientationHint((90 + orientOffset) % 360)

        // duration is in seconds; 15 becomes 15000 ms. A value of 0 sets no limit.
        mMediaRecorder!!.setMaxDuration(duration * 1000)

        val profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)
        // The high-quality profile keeps its codecs, but its frame size is replaced by the preview
        // size and its bit rate by the value given to open.
        profile.videoFrameWidth = parameters.previewSize.width
        profile.videoFrameHeight = parameters.previewSize.height
        profile.videoBitRate = mDesiredVideoBitRate!!
        mMediaRecorder!!.setProfile(profile)

        mMediaRecorder!!.setOutputFile(videoPath)
        try {
            mMediaRecorder!!.prepare()
        } catch (e: IllegalStateException) {
            // Tears down the recorder and relocks the camera, so the caller only needs to return.
            originalRecordStop()
            return false
        } catch (e: IOException) {
            originalRecordStop()
            return false
        }
        return true
    }
}
