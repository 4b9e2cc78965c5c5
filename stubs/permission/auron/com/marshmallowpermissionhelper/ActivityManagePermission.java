// Stand-in for the runtime-permission helper library (not served here): asks through the platform permission API and reports the answer to a PermissionResult.
package permission.auron.com.marshmallowpermissionhelper;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks for one permission at a time only, while the library's activity also offers
 * askCompactPermissions and isPermissionsGranted for arrays.
 */
public class ActivityManagePermission extends AppCompatActivity {
    private PermissionResult pending;

    public boolean isPermissionGranted(Context context, String permission) {
        return PermissionCheck.granted(context, permission);
    }

    public void askCompactPermission(String permission, PermissionResult result) {
        if (PermissionCheck.granted(this, permission)) {
            result.permissionGranted();
            return;
        }
        pending = result;
        ActivityCompat.requestPermissions(this, new String[]{permission}, PermissionCheck.REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionCheck.REQUEST_CODE) {
            PermissionResult result = pending;
            pending = null;
            PermissionCheck.report(this, permissions, grantResults, result);
        }
    }
}
