/*
 * Callback for a zoom animation, receiving per-step progress with its focus point and then
 * completion.
 */
package com.belvoria.prophawk.Utils;

public interface ZoomAnimationListener {
    void onZoom(float progress, float focusX, float focusY);
    void onComplete();
}
