// Stand-in for the CameraView library (no camera device here): a plain view whose capture hands listeners a JPEG of a plain frame.
package com.otaliastudios.cameraview;

public enum Gesture {
    PINCH, TAP
}
