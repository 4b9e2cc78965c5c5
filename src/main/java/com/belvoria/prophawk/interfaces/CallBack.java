/*
 * Single-method callback that reports a yes or no user choice as a boolean.
 */
package com.belvoria.prophawk.interfaces;

public interface CallBack {
    void onClick(boolean userChoice);
}
