package app.permissions;

import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

/**
 * Callbacks for the outcome of a {@link PermissionRequest}.
 */
public interface PermissionCallback {
    /**
     * Informs the caller that the permission request was cancelled.
     * @param request The original {@link PermissionRequest}.
     */
    void onRequestCancelled(PermissionRequest request);

    /**
     * Informs the caller that the requested permissions were granted.
     * @param request The original {@link PermissionRequest}.
     * @param grantedPermissions An array containing the granted run-time permissions.
     */
    void onPermissionsGranted(PermissionRequest request, RuntimePermission[] grantedPermissions);

    /**
     * Informs the caller that some or all of the permissions in the original
     * {@link PermissionRequest} were denied.
     *
     * @param request The original {@link PermissionRequest}.
     * @param allowedPermissions An array containing the allowed run-time permissions.
     */
    void onPermissionsDenied(PermissionRequest request, RuntimePermission[] allowedPermissions);

}
