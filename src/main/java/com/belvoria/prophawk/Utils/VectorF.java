/*
 * A mutable 2D segment kept both as endpoints and as length and angle. calculateLength and
 * calculateAngle derive the polar form from start and end through MathUtils, and calculateEndPoint
 * goes the other way.
 */
package com.belvoria.prophawk.Utils;

import android.graphics.PointF;
import android.view.MotionEvent;

public class VectorF
{
    public VectorF()
    {
    }

    /**
     * Final, so the setters copy coordinates into these existing PointF objects instead of keeping
     * the caller's instances.
     */
    public final PointF start = new PointF();
    public final PointF end = new PointF();

    public float length;
    public float angle;

    /**
     * The angle is in radians because it is passed to Math.cos and Math.sin, for example start
     * (0,0), length 10 and angle π/2 give an end of about (0,10).
     */
    public void calculateEndPoint()
    {
        end.x = (float) (start.x + length * Math.cos(angle));
        end.y = (float) (start.y + length * Math.sin(angle));
    }

    public void setStart(PointF start)
    {
        this.start.x = start.x;
        this.start.y = start.y;
    }

    public void setEnd(PointF end)
    {
        this.end.x = end.x;
        this.end.y = end.y;
    }

    /**
     * Needs at least two pointers in the event: pointer index 0 becomes the start and index 1
     * becomes the end.
     */
    public void set(MotionEvent event)
    {
        start.x = event.getX(0);
        start.y = event.getY(0);
        end.x = event.getX(1);
        end.y = event.getY(1);
    }

    public float calculateLength()
    {
        return length = MathUtils.distance(start, end);
    }

    public float calculateAngle()
    {
        return angle = MathUtils.angle(start, end);
    }
}
