/*
 * Loads the native handshakeDet library once, when the class initializes, and exposes four native
 * methods whose bodies come from it. The int constants fall into two ranges, 0 to 5 and 128 to
 * 133, which never overlap, so a value from one group cannot be read as one from the other.
 */
package tordevex;

import android.graphics.Bitmap;

public class handshakeDet {

    // Loads the native 'handshakeDet' library when the class is loaded.
    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and class
        // initialization fails, so none of the native methods can run.
        System.loadLibrary("handshakeDet");
    }

    public static final int D_SUCCESS = 0;
    public static final int D_PARAM_ERROR = 1;
    public static final int D_INIT_ERROR = 2;
    public static final int D_FREE_ERROR = 3;
    public static final int D_PROC_ERROR = 4;
    public static final int D_UNKNOWN = 5;

    public static final int D_NONE = 128;
    public static final int D_ERRORS = 129;
    public static final int D_WARNINGS = 130;
    public static final int D_DEBUG = 131;
    public static final int D_INFO = 132;
    public static final int D_VERBOSE = 133;

    public native int Init(int logLevel, String cfg, String model, float fthresh, int flags);
    public native int Destroy();
    public native int Execute(Bitmap frame);
    public native int Extract(int[] scores, int[] left, int[] top, int[] width, int[] height, float[] x_centers, int nDetections);

}
