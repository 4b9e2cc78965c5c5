/*
 * One app-wide blocking spinner dialog held in a static field. showProgress hides any earlier one
 * before making a new one, so only one is tracked at a time, and hideProgress dismisses and
 * forgets it.
 */
package com.belvoria.prophawk.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Window;

public class ProgressBar {

    private static Dialog dialog;

    public static void showProgress(Activity activity) {
        // Without this, a second show would leave the first dialog on screen with nothing
        // referring to it.
        hideProgress();
        if (activity == null || activity.isFinishing())
            return;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new android.widget.ProgressBar(activity));
        // Back cannot close it, so it stays until hideProgress runs.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public static void hideProgress() {
        if (dialog == null)
            return;
        // Dismissing after the activity's window is gone can throw IllegalArgumentException;
        // catching it lets callers hide without checking first.
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            Log.e("ProgressBar", "dismiss: " + e.getMessage());
        }
        dialog = null;
    }
}
