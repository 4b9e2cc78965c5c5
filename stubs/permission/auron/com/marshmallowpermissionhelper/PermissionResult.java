// Stand-in for the runtime-permission helper library (not served here): asks through the platform permission API and reports the answer to a PermissionResult.
package permission.auron.com.marshmallowpermissionhelper;

public interface PermissionResult {
    void permissionGranted();

    void permissionDenied();

    void permissionForeverDienid();
}
