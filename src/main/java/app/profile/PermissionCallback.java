package app.profile;

import com.garrobex.concierge.ConciergePermissionCheckResult;

/**
 * Callback interface for permission requests
 */
public interface PermissionCallback {
    /**
     * Receives the permission check result delivered for a request.
     */
    void onPermissionResult(ConciergePermissionCheckResult result);
}
