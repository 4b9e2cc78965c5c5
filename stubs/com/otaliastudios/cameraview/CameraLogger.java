// Stand-in for the CameraView library (no camera device here): a plain view whose capture hands listeners a JPEG of a plain frame.
package com.otaliastudios.cameraview;

public final class CameraLogger {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_ERROR = 3;

    public static void setLogLevel(int level) {
    }
}
