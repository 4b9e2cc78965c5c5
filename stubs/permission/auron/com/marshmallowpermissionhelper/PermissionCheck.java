// Stand-in for the runtime-permission helper library (not served here): asks through the platform permission API and reports the answer to a PermissionResult.
package permission.auron.com.marshmallowpermissionhelper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

final class PermissionCheck {
    static final int REQUEST_CODE = 77;

    static boolean granted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Granted when every permission is; forever denied when a denied one may not be asked again. */
    static void report(Activity activity, String[] permissions, int[] results, PermissionResult result) {
        if (result == null) {
            return;
        }
        boolean denied = results.length == 0;
        for (int i = 0; i < results.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    result.permissionForeverDienid();
                    return;
                }
            }
        }
        if (denied) {
            result.permissionDenied();
        } else {
            result.permissionGranted();
        }
    }
}
