package com.galnoro.video

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.Collections
import java.util.concurrent.Semaphore

class Camera2EncodeDevice(context: Context) : EncodeDevice() {
    private val mCameraOpenCloseLock = Semaphore(1)
    private var mCameraDevice: CameraDevice? = null
    private var mSession: CameraCaptureSession? = null
    private var mPreviewSize: Size? = null
    private var mEncoderSurface: Surface? = null
    private var mCameraPreviewThousandFps: Int? = null
    private var mPreviewRequestBuilder: CaptureRequest.Builder? = null
    private var mBackgroundThread: HandlerThread? = null
    private var mBackgroundHandler: Handler? = null
    private var mImageReader: ImageReader? = null
    private var mFlashSupported: Boolean = false
    private val mCameraManager: CameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var mSurfaceMap = HashMap<SurfaceHolder, CameraCaptureSession>()

    companion object {
        private val TAG = Camera2EncodeDevice::class.java.simpleName
    }

    /**
     * [CameraDevice.StateCallback] is called when [CameraDevice] changes its state.
     */
    private val mStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            // The permit is returned once the device exists, and the encoder session is then built
            // on the callback thread.
            mCameraDevice = cameraDevice
            mCameraOpenCloseLock.release()
            createSession()
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            mCameraOpenCloseLock.release()
            // After a disconnect or an error the device is closed and cleared, and no session is
            // created.
            cameraDevice.close()
            mCameraDevice = null
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            mCameraOpenCloseLock.release()
            cameraDevice.close()
            mCameraDevice = null
        }
    }

    inner class AttachedSurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder?) {
        }

        override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            // A holder that already has a session keeps it when its size changes.
            if (!mSurfaceMap.containsKey(holder)) {
                createSurfaceSession(holder!!)
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder?) {
            if (mSurfaceMap.containsKey(holder)) {
                val session = mSurfaceMap.remove(holder)
                session?.close()
            }
        }

    }

    private val attachedSurfaceCb = AttachedSurfaceCallback()

    /**
     * This a callback object for the [ImageReader]. "onImageAvailable" will be called when a
     * frame is ready.
     */
    private val mOnImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        try {
            // acquireLatestImage drops older pending frames and returns null when none is waiting.
            val image = reader.acquireLatestImage()
            if (image != null) {
                val yuv = ImageFormatter.yuv420888ToNv21(image)
                mDeviceCallback?.onPreviewFrame(yuv, image.width, image.height, ImageFormat.NV21)

                // Closing returns the buffer to the two-image reader.
                image.close()
            }
        } catch (e: Exception) {
            Log.w(TAG, e.message)
        }

        // This fires even when no image was available or the conversion threw.
        mDeviceCallback?.onFrameAvailable()
    }

    /**
     * A [CameraCaptureSession.CaptureCallback] that hands every completed capture to the image
     * listener and notifies the device callback.
     */
    private val mCaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession,
                                        request: CaptureRequest,
                                        result: TotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            // Each completed capture also drives the image listener directly, besides the reader's
            // own listener.
            mOnImageAvailableListener.onImageAvailable(mImageReader)
            mDeviceCallback?.onFrameAvailable()
        }
    }

    override fun open(desiredWidth: Int, desiredHeight: Int, desiredFps: Int, desiredBitRate: Int) {
        // The rate is kept in thousandths of a frame per second, e.g. 30 fps becomes 30000. getFps
        // returns this scaled value, not plain fps.
        mCameraPreviewThousandFps = desiredFps * 1000
        //Start a background thread to manage camera requests; the camera's callbacks run on it
        mBackgroundThread = HandlerThread("CameraBackground")
        mBackgroundThread!!.start()
        mBackgroundHandler = Handler(mBackgroundThread!!.looper)
        if (!openCamera(desiredWidth, desiredHeight)) {
            mBackgroundThread!!.quitSafely()
        }
    }

    private fun openCamera(desiredWidth: Int, desiredHeight: Int): Boolean {
        try {
            for (cameraId in mCameraManager.cameraIdList) {
                val characteristics = mCameraManager
                        .getCameraCharacteristics(cameraId)

                // We don't use a front facing camera.
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)

                // Only front-facing lenses are skipped. A camera that reports no LENS_FACING is
                // still used.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue
                }

                // Cameras without a stream configuration map are skipped.
                val map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        ?: continue

                mPreviewSize = chooseOptimalSize(
                        map.getOutputSizes(SurfaceTexture::class.java),
                        desiredWidth, desiredHeight)

                with (mPreviewSize!!) {
                    // The reader matches the preview size and holds at most two YUV images, so
                    // each image must be closed before more can be acquired.
                    mImageReader = ImageReader.newInstance(width, height,
                            ImageFormat.YUV_420_888, /*maxImages*/2)
                }
                mImageReader!!.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler)
                // The encoder's input surface is sized to the chosen preview size. The !! throws
                // if mDeviceCallback is null or returns null.
                mEncoderSurface = mDeviceCallback?.initCircularEncoder(mPreviewSize!!.width, mPreviewSize!!.height, mCameraPreviewThousandFps!!)!!.inputSurface
                // Check if the flash is supported.
                val available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                // A null FLASH_INFO_AVAILABLE counts as no flash.
                mFlashSupported = available == true

                // We are opening the camera with a listener. When it is ready, onOpened of mStateCallback will be called.
                mCameraManager.openCamera(cameraId, mStateCallback, mBackgroundHandler)
                // One camera is enough: the first one that is not front-facing.
                break
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
            // On an access or permission failure, false is returned, and open() then ends the
            // background thread.
            return false
        } catch (e: SecurityException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Given [choices] of [Size]s supported by a camera, chooses the smallest one whose
     * width and height are both larger than the requested values, taking the orientation
     * of the requested size into account.
     *
     * @param choices     The list of sizes that the camera supports for the intended output class
     * @param width       The desired width, to be exceeded
     * @param height      The desired height, to be exceeded
     *
     * @return The optimal [Size], or the first one if none were big enough
     */
    private fun chooseOptimalSize(
            choices: Array<Size>,
            width: Int,
            height: Int): Size {

        // Collect the supported resolutions that are larger than the requested size
        val bigEnough = ArrayList<Size>()

        with (choices) {
            forEach {
                // The request's orientation decides the comparison. For a landscape request such
                // as 1280x720, a candidate needs width > 1280 and height > 720. For a portrait
                // request such as 720x1280, the axes swap, so 1920x1080 qualifies (1080 > 720 and
                // 1920 > 1280). Both comparisons are strict, so an exact match is not big enough.
                if (width > height) {
                    if (it.width > width && it.height > height) {
                        bigEnough.add(it)
                    }
                } else if (it.height > width && it.width > height) {
                    bigEnough.add(it)
                }
            }
        }

        // Pick the smallest of those, assuming we found any
        var ret: Size
        if (bigEnough.size > 0) {
            // The candidate with the fewest pixels wins, e.g. 1920x1080 (2073600) beats 2560x1440
            // (3686400).
            ret = Collections.min(bigEnough, { lhs, rhs ->
                java.lang.Long.signum((lhs.width * lhs.height - rhs.width * rhs.height).toLong())
            })
        } else {
            // If nothing is large enough, the first supported size is used. An empty array throws
            // here.
            ret = choices[0]
        }

        return ret
    }

    override fun getFps(): Int? {
        return mCameraPreviewThousandFps
    }

    override fun attach(sv: SurfaceView, width: Int, height: Int) {
        sv.holder.addCallback(attachedSurfaceCb)

        // The callback is registered first, so a surface that is not yet valid gets its session
        // later through surfaceChanged.
        if (!sv.holder.surface.isValid) {
            return
        }

        createSurfaceSession(sv.holder)
    }

    override fun detach(sv: SurfaceView) {
        sv.holder.removeCallback(attachedSurfaceCb)
        if (mSurfaceMap.containsKey(sv.holder)) {
            val session = mSurfaceMap.remove(sv.holder)
            session?.close()
        }
    }

    override fun release() {
        try {
            // This waits for the permit, then closes the session, then the device, then the
            // reader.
            mCameraOpenCloseLock.acquire()
            if (null != mSession) {
                mSession!!.close()
                mSession = null
            }
            if (null != mCameraDevice) {
                mCameraDevice!!.close()
                mCameraDevice = null
            }
            if (null != mImageReader) {
                mImageReader!!.close()
                mImageReader = null
            }
            mBackgroundThread?.quitSafely()
            mBackgroundThread = null
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            // The permit is always given back so that a later caller does not block.
            mCameraOpenCloseLock.release()
        }
    }

    override fun originalRecordStart(orientOffset: Int, path: String, duration: Int, onStarted: () -> Unit, onDuration: (start: Long, end: Long) -> Unit) {
        TODO("not implemented")
    }

    override fun originalRecordCancel(onCanceled: () -> Unit) {
        TODO("not implemented")
    }

    override fun originalRecordStop() {
        TODO("not implemented")
    }

    override fun drawFrame(encoder: CircularEncoder?, isEncodePause: Boolean) {
        // This only signals the encoder. Frames reach it because the camera writes into its input
        // surface.
        encoder!!.frameAvailableSoon()
    }

    override fun snapshot(callback: (ByteArray) -> Unit) {
        TODO("not implemented")
    }

    override fun flashlight(enable: Boolean) {
        val value = if (enable) CameraMetadata.FLASH_MODE_TORCH else CameraMetadata.FLASH_MODE_OFF
        // This needs createSession's onConfigured to have run first. Otherwise the !! throws.
        mPreviewRequestBuilder!!.set(CaptureRequest.FLASH_MODE, value)
        mSession!!.setRepeatingRequest(mPreviewRequestBuilder!!.build(), null, null)
    }

    private fun createSession() {
        // One request targets both the encoder surface and the image reader, so every frame goes
        // to both.
        mPreviewRequestBuilder = mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)

        val targets = ArrayList<Surface>()

        with (mPreviewRequestBuilder!!) {
            addTarget(mEncoderSurface!!)
            targets.add(mEncoderSurface!!)

            addTarget(mImageReader!!.surface)

            targets.add(mImageReader!!.surface)
        }

        // The session's surface list must contain every target added to the request.
        mCameraDevice!!.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                mSession = cameraCaptureSession

                // Finally, we start the repeating capture.
                mSession!!.setRepeatingRequest(mPreviewRequestBuilder!!.build(), mCaptureCallback,
                        mBackgroundHandler)
            }

            override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                Log.e(TAG, "onConfigureFailed")
            }
        }, mBackgroundHandler)
    }

    private fun createSurfaceSession(holder: SurfaceHolder) {
        // Each attached view gets its own preview session; the device keeps one session at a time,
        // so this one replaces the encoder session.
        // Before the camera has opened there is no device to take a session yet.
        val surfaceReqBuilder = (mCameraDevice ?: return).createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        val targets = ArrayList<Surface>()
        surfaceReqBuilder.addTarget(holder.surface)
        targets.add(holder.surface)

        mCameraDevice!!.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                // The session is stored so that surfaceDestroyed and detach can close it.
                mSurfaceMap[holder] = cameraCaptureSession
                cameraCaptureSession.setRepeatingRequest(surfaceReqBuilder.build(), null, null)
            }

            override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                Log.e(TAG, "onConfigureFailed")
            }
        }, mBackgroundHandler)
    }

    override fun start() {

    }

    override fun stop() {

    }
}
