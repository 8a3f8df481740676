/*
 * Loads the native ballDetector library once, when the class initializes, and exposes five native
 * methods whose bodies come from it. It declares constants in the same two ranges, 0 to 5 and 128
 * to 133, plus one negative value.
 */
package valnevo;

import android.graphics.Bitmap;

public class balldetector {

    // Loads the native 'ballDetector' library when the class is loaded.
    static {
        System.loadLibrary("ballDetector");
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

    /**
     * At -1 this lies outside both the 0 to 5 and 128 to 133 ranges, so it cannot match any other
     * constant declared here.
     */
    public static final int CHECK_CAMERA_OR_VIRTUAL_WALL_POSITION = -1;

    public native int Init(int logLevel, String model, int C_Virtual_CH_BOUND);
    public native int Destroy();
    public native int Execute(Bitmap frame, int[] playerPosition_FOVPixelCoord);
    public native int Extract(int[] scores, int[] left, int[] top, int[] width, int[] height);
    public native int isScore();
}
