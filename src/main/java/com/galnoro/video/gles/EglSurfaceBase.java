package com.galnoro.video.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * One EGL surface of an EglCore. A subclass makes the surface; this class draws into it through
 * the core.
 */
public class EglSurfaceBase {
    private static final String TAG = EglSurfaceBase.class.getSimpleName();

    protected EglCore mEglCore;

    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(EglCore eglCore) {
        mEglCore = eglCore;
    }

    /**
     * Makes the window surface for a Surface or a SurfaceTexture. Throws if one exists already.
     */
    public void createWindowSurface(Object surface) {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        mEGLSurface = mEglCore.createWindowSurface(surface);
    }

    /**
     * Destroys the EGL surface only; the Surface or SurfaceTexture behind it is left alone.
     */
    public void releaseEglSurface() {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            mEglCore.releaseSurface(mEGLSurface);
            mEGLSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    /**
     * Returns false, and logs, when the frame could not be shown.
     */
    public boolean swapBuffers() {
        boolean result = mEglCore.swapBuffers(mEGLSurface);
        if (!result) {
            Log.d(TAG, "swapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return result;
    }

    /**
     * Nanoseconds, applied to the next swapBuffers.
     */
    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }
}
