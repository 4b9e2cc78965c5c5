/*
 * Plane geometry between two points: straight-line distance and direction angle.
 */
package com.belvoria.prophawk.Utils;

import android.graphics.PointF;

public class MathUtils {

    public static float distance(PointF start, PointF end) {
        return (float) Math.hypot(end.x - start.x, end.y - start.y);
    }

    /**
     * Radians from -π to π, measured from the positive x axis; with screen y pointing down,
     * positive angles turn clockwise.
     */
    public static float angle(PointF start, PointF end) {
        return (float) Math.atan2(end.y - start.y, end.x - start.x);
    }
}
