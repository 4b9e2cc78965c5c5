// Stand-in for the runtime-permission helper library (not served here): asks through the platform permission API and reports the answer to a PermissionResult.
package permission.auron.com.marshmallowpermissionhelper;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Reports granted at once when every permission is held; otherwise keeps only the latest pending
 * result, which is cleared and answered on request code 77.
 */
public class FragmentManagePermission extends Fragment {
    private PermissionResult pending;

    public boolean isPermissionGranted(Context context, String permission) {
        return PermissionCheck.granted(context, permission);
    }

    public boolean isPermissionsGranted(Context context, String[] permissions) {
        return PermissionCheck.granted(context, permissions);
    }

    public void askCompactPermission(String permission, PermissionResult result) {
        askCompactPermissions(new String[]{permission}, result);
    }

    public void askCompactPermissions(String[] permissions, PermissionResult result) {
        if (PermissionCheck.granted(getActivity(), permissions)) {
            result.permissionGranted();
            return;
        }
        pending = result;
        requestPermissions(permissions, PermissionCheck.REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionCheck.REQUEST_CODE) {
            PermissionResult result = pending;
            pending = null;
            PermissionCheck.report(getActivity(), permissions, grantResults, result);
        }
    }
}
