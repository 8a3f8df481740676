package com.galnoro.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import com.galnoro.video.gles.EglCore
import com.galnoro.video.gles.ExternalTextureProgram
import com.galnoro.video.gles.WindowSurface
import java.io.File
import java.io.IOException

/**
 * Camera1 device of the buffered ("backward") mode. The camera fills a SurfaceTexture; each frame
 * is drawn upright through OpenGL into the main SurfaceView, once one is set, and into the input
 * surface of the CircularEncoder that open asks the controller for. Preview frames also go to the
 * callback for detection.
 *
 * open, setMain, drawFrame and release must run on one thread, which holds the EGL context; the
 * controller runs them on its own looper.
 */
class CameraEncodeDevice(private val context: Context, private val frontOnly: Boolean) : EncodeDevice(),
        Camera.PreviewCallback, SurfaceTexture.OnFrameAvailableListener {
    private var mCamera: Camera? = null
    private var mCameraId = 0
    private var mCameraPreviewThousandFps: Int? = null
    private var mDesiredVideoBitRate: Int? = null
    private var mPreviewSize: Camera.Size? = null
    private var mPreviewFormat: Int? = null

    /**
     * Clockwise degrees that turn the camera image upright on the screen as it stood at open.
     */
    private var mRotation = 0
    private var mVideoWidth = 0
    private var mVideoHeight = 0

    private var mEglCore: EglCore? = null
    private var mEncoderSurface: WindowSurface? = null
    private var mDisplaySurface: WindowSurface? = null
    private var mProgram: ExternalTextureProgram? = null
    private var mTextureId = 0
    private var mCameraTexture: SurfaceTexture? = null
    private val mTexMatrix = FloatArray(16)
    private val mRotateMatrix = FloatArray(16)
    private val mDrawMatrix = FloatArray(16)

    private var mSurfaceView: SurfaceView? = null
    private var mDisplayWidth = 0
    private var mDisplayHeight = 0

    private var mMediaRecorder: MediaRecorder? = null
    private var mCurrOutputPath: String? = null

    companion object {
        private val TAG = CameraEncodeDevice::class.java.simpleName
    }

    override fun open(desiredWidth: Int, desiredHeight: Int, desiredFps: Int, desiredBitRate: Int) {
        if (mCamera != null)
            throw RuntimeException("camera already initialized")

        mDesiredVideoBitRate = desiredBitRate

        val facing = if (frontOnly) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val info = Camera.CameraInfo()
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            if (info.facing == facing) {
                mCameraId = i
                mCamera = Camera.open(i)
                break
            }
        }
        val camera = mCamera ?: throw RuntimeException("Unable to open camera")
        mRotation = imageRotation(info)

        val parameters = camera.parameters
        // Camera sizes are in the sensor's orientation, so a portrait request on a sensor that
        // lies sideways asks for the sideways size, e.g. 1080x1920 becomes 1920x1080.
        if (mRotation % 180 == 0)
            CameraUtils.choosePreviewSize(parameters, desiredWidth, desiredHeight)
        else
            CameraUtils.choosePreviewSize(parameters, desiredHeight, desiredWidth)
        mCameraPreviewThousandFps = choosePreviewFps(parameters, desiredFps * 1000)
        parameters.setRecordingHint(true)
        if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) == true)
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        camera.parameters = parameters

        val applied = camera.parameters
        mPreviewSize = applied.previewSize
        mPreviewFormat = applied.previewFormat
        // The encoded frames are upright, so the video needs no orientation hint.
        if (mRotation % 180 == 0) {
            mVideoWidth = mPreviewSize!!.width
            mVideoHeight = mPreviewSize!!.height
        } else {
            mVideoWidth = mPreviewSize!!.height
            mVideoHeight = mPreviewSize!!.width
        }

        val encoder = mDeviceCallback!!.initCircularEncoder(mVideoWidth, mVideoHeight, mCameraPreviewThousandFps!!)
        val eglCore = EglCore().also { mEglCore = it }
        mEncoderSurface = WindowSurface(eglCore, encoder.inputSurface, false).apply { makeCurrent() }
        mProgram = ExternalTextureProgram().also { mTextureId = it.createTexture() }
        mCameraTexture = SurfaceTexture(mTextureId).apply { setOnFrameAvailableListener(this@CameraEncodeDevice) }

        // Turns the texture coordinates counter-clockwise about the centre, which shows the
        // image turned clockwise by mRotation.
        Matrix.setIdentityM(mRotateMatrix, 0)
        Matrix.translateM(mRotateMatrix, 0, 0.5f, 0.5f, 0f)
        Matrix.rotateM(mRotateMatrix, 0, mRotation.toFloat(), 0f, 0f, 1f)
        Matrix.translateM(mRotateMatrix, 0, -0.5f, -0.5f, 0f)

        try {
            camera.setPreviewTexture(mCameraTexture)
        } catch (e: IOException) {
            throw RuntimeException("Unable to set the preview texture", e)
        }
        camera.setPreviewCallback(this)
        // Frames are encoded from here on, with or without a view to show them.
        camera.startPreview()
    }

    /**
     * Back cameras turn by the sensor angle less the screen's rotation; front ones, whose image
     * is not mirrored here, by the sensor angle plus it.
     */
    private fun imageRotation(info: Camera.CameraInfo): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val degrees = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            (info.orientation + degrees) % 360
        else
            (info.orientation - degrees + 360) % 360
    }

    /**
     * Sets the narrowest offered range around the rate and returns its top in thousandths of a
     * frame per second; without one, the camera's current top.
     */
    private fun choosePreviewFps(parameters: Camera.Parameters, thousandFps: Int): Int {
        val range = parameters.supportedPreviewFpsRange
                ?.filter { it[0] <= thousandFps && thousandFps <= it[1] }
                ?.minByOrNull { it[1] - it[0] }
        if (range == null) {
            val current = IntArray(2)
            parameters.getPreviewFpsRange(current)
            return if (current[1] > 0) current[1] else thousandFps
        }
        parameters.setPreviewFpsRange(range[0], range[1])
        return range[1]
    }

    override fun getFps(): Int? {
        return mCameraPreviewThousandFps
    }

    /**
     * Shows the frames in sv. width and height stand for its size until its surface reports one.
     */
    fun setMain(sv: SurfaceView, width: Int, height: Int) {
        mSurfaceView?.holder?.removeCallback(mHolderCallback)
        releaseDisplaySurface()

        mSurfaceView = sv
        mDisplayWidth = width
        mDisplayHeight = height
        sv.holder.addCallback(mHolderCallback)
        // If the surface already exists, surfaceCreated will not fire again, so it is called
        // directly.
        if (sv.holder.surface.isValid)
            mHolderCallback.surfaceCreated(sv.holder)
    }

    override fun attach(sv: SurfaceView, width: Int, height: Int) {
        setMain(sv, width, height)
    }

    override fun detach(sv: SurfaceView) {
        if (sv != mSurfaceView)
            return
        sv.holder.removeCallback(mHolderCallback)
        releaseDisplaySurface()
        mSurfaceView = null
    }

    private val mHolderCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            val eglCore = mEglCore ?: return
            releaseDisplaySurface()
            mDisplaySurface = WindowSurface(eglCore, holder.surface, false)
            val frame = holder.surfaceFrame
            if (!frame.isEmpty) {
                mDisplayWidth = frame.width()
                mDisplayHeight = frame.height()
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            mDisplayWidth = width
            mDisplayHeight = height
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            releaseDisplaySurface()
        }
    }

    private fun releaseDisplaySurface() {
        mDisplaySurface?.let {
            // The encoder's surface is made current so the display's is not in use when destroyed.
            mEncoderSurface?.makeCurrent()
            it.release()
            mDisplaySurface = null
        }
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        mDeviceCallback?.onFrameAvailable()
    }

    /**
     * Latches the newest camera frame, shows it, and unless paused encodes it with the camera's
     * timestamp. Does nothing once released.
     */
    override fun drawFrame(encoder: CircularEncoder?, isEncodePause: Boolean) {
        val texture = mCameraTexture ?: return
        val encoderSurface = mEncoderSurface ?: return
        val program = mProgram ?: return

        encoderSurface.makeCurrent()
        texture.updateTexImage()
        texture.getTransformMatrix(mTexMatrix)
        Matrix.multiplyMM(mDrawMatrix, 0, mTexMatrix, 0, mRotateMatrix, 0)

        mDisplaySurface?.let {
            it.makeCurrent()
            GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight)
            program.draw(mDrawMatrix, mTextureId)
            it.swapBuffers()
        }

        if (!isEncodePause && encoder != null) {
            encoderSurface.makeCurrent()
            GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight)
            program.draw(mDrawMatrix, mTextureId)
            encoderSurface.setPresentationTime(texture.timestamp)
            encoderSurface.swapBuffers()
            encoder.frameAvailableSoon()
        }
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        val size = mPreviewSize ?: return
        mDeviceCallback?.onPreviewFrame(data, size.width, size.height, mPreviewFormat)
    }

    override fun start() {
        mCamera?.startPreview()
    }

    override fun stop() {
        mCamera?.stopPreview()
    }

    /**
     * Frees the camera and the GL side but not the encoder, which the controller owns. The
     * device can be opened again afterwards.
     */
    override fun release() {
        mSurfaceView?.holder?.removeCallback(mHolderCallback)
        mSurfaceView = null

        if (mMediaRecorder != null)
            originalRecordStop()
        mCamera?.let {
            it.stopPreview()
            it.setPreviewCallback(null)
            it.release()
        }
        mCamera = null

        mCameraTexture?.release()
        mCameraTexture = null
        releaseDisplaySurface()
        mEncoderSurface?.release()
        mEncoderSurface = null
        mProgram = null
        mEglCore?.release()
        mEglCore = null
    }

    override fun snapshot(callback: (ByteArray) -> Unit) {
        mCamera!!.takePicture(null, null, Camera.PictureCallback { data, _ -> callback(data) })
    }

    override fun flashlight(enable: Boolean) {
        val camera = mCamera ?: return
        val parameters = camera.parameters
        val mode = if (enable) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        // Front cameras mostly have no flash, and a mode the camera does not offer makes
        // setParameters throw.
        if (parameters.supportedFlashModes?.contains(mode) != true)
            return
        parameters.flashMode = mode
        camera.parameters = parameters
    }

    override fun originalRecordStart(orientOffset: Int, path: String, duration: Int,
                                     onStarted: () -> Unit,
                                     onDuration: (Long, Long) -> Unit) {
        // Preview frames stop while recording and are restored in originalRecordStop.
        mCamera?.setPreviewCallback(null)

        if (mMediaRecorder == null) {
            mMediaRecorder = MediaRecorder()
        }
        mCurrOutputPath = path
        if (!prepareMediaRecorder(orientOffset, path, duration))
            return

        val startTimeStamp = System.currentTimeMillis()
        mMediaRecorder!!.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                onDuration(startTimeStamp, System.currentTimeMillis())
                originalRecordStop()
            }
        }
        try {
            mMediaRecorder!!.start()
            Handler(Looper.getMainLooper()).postDelayed({ onStarted() }, 200)
        } catch (e: Exception) {
            originalRecordStop()
        }
    }

    override fun originalRecordCancel(onCanceled: () -> Unit) {
        originalRecordStop()

        mCurrOutputPath?.let { File(it).delete() }

        Handler(Looper.getMainLooper()).postDelayed({ onCanceled() }, 200)
    }

    override fun originalRecordStop() {
        mMediaRecorder?.let {
            try {
                it.stop()
            } catch (e: RuntimeException) {
                Log.d(TAG, "MediaRecorder stop failed")
            }
            it.reset()
            it.release()
        }
        mMediaRecorder = null

        // Takes the camera back from MediaRecorder after the unlock in prepareMediaRecorder.
        mCamera?.lock()
        mCamera?.setPreviewCallback(this)
    }

    private fun prepareMediaRecorder(orientOffset: Int, videoPath: String, duration: Int): Boolean {
        val parameters = mCamera!!.parameters

        mCamera!!.unlock()
        mMediaRecorder!!.setCamera(mCamera)
        mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)

        // MediaRecorder writes the sensor's image, so it carries the turn that the GL path draws.
        mMediaRecorder!!.setOrientationHint((mRotation + orientOffset) % 360)
        mMediaRecorder!!.setMaxDuration(duration * 1000)

        val profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH)
        profile.videoFrameWidth = parameters.previewSize.width
        profile.videoFrameHeight = parameters.previewSize.height
        profile.videoBitRate = mDesiredVideoBitRate!!
        mMediaRecorder!!.setProfile(profile)

        mMediaRecorder!!.setOutputFile(videoPath)
        try {
            mMediaRecorder!!.prepare()
        } catch (e: IllegalStateException) {
            originalRecordStop()
            return false
        } catch (e: IOException) {
            originalRecordStop()
            return false
        }
        return true
    }
}
