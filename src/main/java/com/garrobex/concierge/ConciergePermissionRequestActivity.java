package com.garrobex.concierge;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;

/**
 * Activity that requests the BBCI permissions and then the app permissions passed in its intent. When the
 * permissions are granted, the callback activity from the intent is started.
 */
public final class ConciergePermissionRequestActivity extends Activity {

    private PermissionListenerFragment permissionListener;

    private static final String logTag = "PermReqBaseActivity";

    public static class PermissionListenerFragment extends Fragment
            implements app.profile.PermissionCallback, app.permissions.PermissionCallback {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Don't destroy the headless fragment so it can be reused for different
            // permission request activity instances.
            setRetainInstance(true);
        }

        private void requestAppPermissions() {
            Activity activity = (ConciergePermissionRequestActivity) getActivity();

            // Get permission information provided by the client from the intent
            final ArrayList permissionNames
                    = activity.getIntent().getParcelableArrayListExtra("EXTRA_PERMISSION_LIST");
            final boolean supportsShowRationale = activity.getIntent().getBooleanExtra("EXTRA_SHOW_UPGRADE_RATIONALE", false);

            // Request permissions
            PermissionManager.requestPermissions(
                    new PermissionRequest.PermissionRequestBuilder(activity, permissionNames, this)
                            .setForceDialog(true)
                            .setRationaleEnabled(supportsShowRationale)
                            .build());
        }

        @Override
        public void onPermissionsGranted(PermissionRequest permissionRequest, RuntimePermission[] grantedPermissions) {
            ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(false);
            }
        }

        @Override
        public void onRequestCancelled(PermissionRequest permissionRequest) {
            ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(true); // Start the caller activity
            }
        }

        @Override
        public void onPermissionsDenied(PermissionRequest permissionRequest, RuntimePermission[] deniedPermissions) {
            ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(false);
            }
        }

        /**
         * Receive permission result from the permission check
         *
         * @param permResult The result of the permission check
         */
        @Override
        public void onPermissionResult(ConciergePermissionCheckResult permResult) {
            // Check whether the activity is still valid
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Log.w(logTag, "Activity is not valid");
                return;
            }

            final Intent startingIntent = activity.getIntent();
            if (permResult.getAllGranted()) {
                if (startingIntent.getBooleanExtra("EXTRA_BBCI_ONLY", false) &&
                        !startingIntent.getBooleanExtra("EXTRA_SHOW_UPGRADE_RATIONALE", false)) {
                    // BBCI permissions are granted and client only requests BBCI permissions.
                    Log.i(logTag, "BBCI essential permissions are granted.");
                    onRequestCancelled(null);
                    return;
                }

                // Continue to request app permissions
                Log.i(logTag, "BBCI essential permissions are granted. Continue to request app permissions");
                requestAppPermissions();

            } else {
                Log.w(logTag, "BBCI essential permissions are not granted.");
                onPermissionsDenied(null, null);
            }
        }
    }

    private void finishWithResult(boolean permissionsGranted) {
        if (permissionsGranted) {
            Log.i(logTag, "Permissions are granted, launching the caller activity.");
            // Start the caller activity
            Intent intent = (Intent) getIntent().getParcelableExtra("EXTRA_CALLBACK_ACTIVITY");
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            PermissionManager.launchMainActivity(this);
            Log.w(logTag, "Permissions are not granted, finish.");
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(false);

        // Has this activity already run?
        FragmentManager fm = getFragmentManager();
        permissionListener = (PermissionListenerFragment) fm.findFragmentByTag("permission_listener");
        if (permissionListener == null) {
            // First-time init; create fragment to track the permission requests
            permissionListener = new PermissionListenerFragment();
            fm.beginTransaction().add(permissionListener, "permission_listener").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check the BBCI permissions; the result is handled by the listener fragment.
        ConciergeManager conciergeManager = ConciergeManager.getInstance();
        conciergeManager.requestRuntimePermissions(this, permissionListener);
    }
}
