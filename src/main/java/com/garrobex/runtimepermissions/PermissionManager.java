package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import app.common.Logger2;
import app.common.NotificationChannels;
import app.common.PendingIntentFlags;
import app.profile.StringRes;

import app.permissions.PermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The class providing the API.
 */
public class PermissionManager {

    /**
     * Extra key under which a whole PermissionRequest travels in an Intent; the request activity
     * is launched with PERMISSION_REQUEST_ID instead and looks the request up by id.
     */
    private static final String PERMISSION_REQUEST = "permissionRequest";
    private static final String PERMISSION_REQUEST_ID = "permissionRequestId";
    private static final String SHARED_PREFERENCES = "com.garrobex.runtimepermissions.shared_preferences";
    private static final String HAS_BEEN_RUN = "com.garrobex.runtimepermissions.shared_preferences.has_been_run";
    private static final String VERIFY_AGAIN = ".verify.again";
    private static final String GRANTED = ".granted";
    /**
     * Serves as the PendingIntent request code, the send code and the notification id. There is
     * therefore at most one permission notification, and cancelNotification clears whichever one
     * is showing.
     */
    private static final int MAGIC_NUMBER = 919191;

    /**
     * Keyed by ids from registerRequest. Entries are removed only in dispatchPendingRequest.
     */
    private final static SparseArray<PermissionRequest> pendingRequests = new SparseArray<PermissionRequest>();
    /**
     * Stays null until the manifest has been read successfully, so a failed load is retried on the
     * next call.
     */
    private static HashSet<String> declaredPermissions;
    private static int requestIdCounter = 0;

    /**
     * Cache of the grant states saved through saveGrantState.
     */
    private static HashMap<String, Boolean> grantCache = new HashMap<String, Boolean>();

    /**
     * Stores a PermissionRequest and returns its key
     *
     * @param permissionRequest - The permission request to store
     * @return a unique integer key that can be used to retrieve the permissionRequest later.
     */
    static int registerRequest(PermissionRequest permissionRequest) {
        int id;
        synchronized (PermissionManager.class) {
            // Pre-increment inside the class lock: the first id is 1.
            id = ++requestIdCounter;
            pendingRequests.put(id, permissionRequest);
        }
        return id;
    }

    /**
     * Checks the status of all permissions and updates them in the request
     * @param permissionRequest
     * @return true if all permissions are granted, false if at least one is not granted.
     */
    private static boolean checkAndMarkGranted(PermissionRequest permissionRequest) {
        boolean allGranted = true;
        // Every permission is checked without stopping early, so each granted one is marked even
        // after a denial is found. Denied permissions keep their current state.
        for (RuntimePermission permission :new ArrayList<RuntimePermission>(permissionRequest.getPermissions())) {
            if (isPermissionGranted(permissionRequest.getContext(), permission)) {
                permission.setState(RuntimePermission.PermissionState.Granted);
            } else {
                allGranted = false;
            }
        }
        return allGranted;
    }

    /**
     * Extracts a PermissionRequest from an Intent
     * @param intent the intent to get the request from
     * @param listener - the listener to set. Since the listener isn't serializable, you need to get it yourself.
     * @return - the permissionRequest
     */
    static PermissionRequest getRequestFromIntent(Intent intent, PermissionCallback listener) {
        // A null intent returns null before the listener is checked. Any non-null intent requires
        // a listener.
        if (intent == null) {
            return null;
        } else if (listener == null) {
            throw new IllegalArgumentException("Expect non-null listener");
        }
        if (intent.hasExtra(PERMISSION_REQUEST)) {
            PermissionRequest request = (PermissionRequest) intent.getParcelableExtra(PERMISSION_REQUEST);
            if (request != null) {
                // Side effect: the carried request is dispatched again with the caller's listener
                // and no pending intent, so dispatchResult takes the listener path instead of
                // sending it back. The parcelled request is returned, not the rebuilt one.
                dispatchResult(new PermissionRequest.PermissionRequestBuilder(request)
                        .setListener(listener)
                        .setPendingIntent(null)
                        .build());
                return request;
            }
        }
        return null;
    }

    private static void loadRequestedPermissions(Context context) {
        // The manifest is read at most once per process after a successful load.
        if (declaredPermissions == null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                if (packageManager == null || context.getPackageName() == null) {
                    Logger2.logMessage("PermissionManager","Unable to fetch permissions due to null PackageManager or PackageName");
                    return;
                }
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (packageInfo == null || packageInfo.requestedPermissions == null) {
                    Logger2.logMessage("PermissionManager","Unable to fetch permissions due to null PackageInfo or requestedPermissions");
                    return;
                }
                // Assigned only after both null checks pass, so a partial failure leaves the cache
                // unset.
                declaredPermissions = new HashSet<String>();
                declaredPermissions.addAll(Arrays.asList(packageInfo.requestedPermissions));
            } catch (PackageManager.NameNotFoundException e) {
                Logger2.logException("PermissionManager",e, "Unable to fetch requested permissions");
            }
        }
    }

    /**
     * Retrieve a pending request
     * @param id the id of the request
     * @return the  in-flight request.
     */
    static PermissionRequest getPendingRequest(int id) {
        return pendingRequests.get(id);
    }


    /**
     * Shows the notification only when the request activity has run before and the result intent
     * does not already carry a request. A carried request is dispatched by getRequestFromIntent
     * instead.
     */
    private static void maybeShowNotification(PermissionRequest request) {
        Context context = request.getContext();
        Intent intent = request.getResultIntent();
        PermissionRequest existing = getRequestFromIntent(intent, request.getListener());
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // HAS_BEEN_RUN is written only by requestPermissions on the listener path without the
        // settings option.
        if (sharedPreferences.getBoolean(HAS_BEEN_RUN, false) && existing == null) {
            showNotification(context, request);
        }
    }


    /**
     * Check the grant status of a specific permission. This will occur during authorization as well.
     * @param context the context for the request
     * @param permission the permission to check
     * @return if the permission is currently granted
     */
    public static boolean isPermissionGranted(Context context, RuntimePermission permission) {
        String permissionName = permission.getPermissionName();
        boolean granted = isSystemPermissionGranted(context, permissionName);
        // The saved override is consulted only when the system already grants the permission. A
        // system denial is returned as is.
        if (granted && permission.isOverrideRequired()) {
            // the system grant is overridden by the state saved in our SharedPreferences
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

            // prefer the cached state if there is one
            if (grantCache.containsKey(permissionName)) {
                // The in-memory cache is filled by saveGrantState and wins over preferences. It is
                // empty after a process restart, so preferences are read then.
                return grantCache.get(permissionName);
            } else if (sharedPreferences.getBoolean(permission.getPermissionName() + VERIFY_AGAIN, true)) {
                // If the current state indicates re-authorization, return false, which the flow will interpret as
                // needing you to set it
                return false;
            } else {
                // Reached only when verify-again was saved as false. A missing granted entry
                // counts as denied.
                return sharedPreferences.getBoolean(permission.getPermissionName() + GRANTED, false);
            }
        }
        return granted;
    }

    /**
     * Checks the system if the permission is granted
     * @param context the context for the request
     * @param permissionName the name of the permission
     * @return true if the permission is granted
     */
    public static boolean isSystemPermissionGranted(Context context, String permissionName) {
        // Any result other than PERMISSION_GRANTED counts as not granted.
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A request counts as resolved once any permission has left Unknown. requestPermissions uses
     * this to reject reused requests.
     */
    static boolean isAlreadyResolved(PermissionRequest permissionRequest) {
        for (RuntimePermission permission: permissionRequest.getPermissions()) {
            if (permission.getState() != RuntimePermission.PermissionState.Unknown) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a permission has been requested in the app's application manifest
     * @param context the context for the request
     * @param permission the permission name to check
     * @return true if the permission is requested in the manifest
     */
    public static boolean isPermissionRequested(Context context, String permission) {
        // Returns false whenever the manifest could not be read.
        loadRequestedPermissions(context);
        if (declaredPermissions != null) {
              return declaredPermissions.contains(permission);
        }
        return false;
    }

    /**
     * With a pending intent, the request is sent back through it and no listener is called.
     * Otherwise, any dangerous denial goes to onPermissionsDenied, and only normal denials go to
     * onPermissionsGranted with the rejected list. When everything is granted, a broadcast goes
     * out and onRequestCancelled is called.
     */
    private static void dispatchResult(PermissionRequest permissionRequest) {
        ArrayList<RuntimePermission> rejectedPermissionList = new ArrayList<RuntimePermission>();
        boolean hasDangerousDenied = false;
        boolean hasNormalDenied = false;
        Context context = permissionRequest.getContext();

        for (RuntimePermission permission : permissionRequest.getPermissions()) {
            if (!permission.isGranted()) {
                if (permission.isDangerous()) {
                    hasDangerousDenied = true;
                } else {
                    hasNormalDenied = true;
                }
                rejectedPermissionList.add(permission);
            }
        }

        if (permissionRequest.getPendingIntent() != null) {
            Intent callbackIntent = new Intent();
            callbackIntent.putExtra(PERMISSION_REQUEST, permissionRequest);
            try {
                // A cancelled PendingIntent is only logged; the notification handling below still
                // runs.
                permissionRequest.getPendingIntent().send(context, MAGIC_NUMBER, callbackIntent);
            } catch (PendingIntent.CanceledException e) {
                Log.e("PermissionManager", e.getMessage(), e);
            }
            // The notification stays while anything is denied, so the user can come back to it.
            if (!hasDangerousDenied && !hasNormalDenied) {
                // only dimiss the notification if everything was granted
                cancelNotification(permissionRequest);
            }
            return;
        }


        RuntimePermission[] rejectedPermissions = rejectedPermissionList.toArray(new
                RuntimePermission[rejectedPermissionList.size()]);
        if (hasDangerousDenied) {
            permissionRequest.getListener().onPermissionsDenied(permissionRequest, rejectedPermissions);
        } else if (hasNormalDenied) {
            permissionRequest.getListener().onPermissionsGranted(permissionRequest, rejectedPermissions);
        } else { // everything was granted.
            cancelNotification(permissionRequest);
            // announce the grant to every receiver of this package before calling back
            Intent intent = new Intent("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED");
            String dataScheme = "package://" + context.getPackageName();
            intent.setData(Uri.parse(dataScheme));
            // Each matching receiver gets its own explicit broadcast: the component is set per
            // receiver on the same intent. With no receivers, nothing is sent, but the listener is
            // still called.
            List<ResolveInfo> list = context.getPackageManager()
                    .queryBroadcastReceivers(intent, 0);
            for (ResolveInfo resolveInfo : list) {
                intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                context.sendBroadcast(intent);
            }
            permissionRequest.getListener().onRequestCancelled(permissionRequest);
        }
    }

    /**
     * Same outcome as the all-granted branch of dispatchResult, but without the broadcast.
     */
    private static void notifyAllGranted(PermissionRequest request) {
        cancelNotification(request);
        request.getListener().onRequestCancelled(request);
    }

    /**
     * Dispatches the result of a pending request
     * @param requestId the id of the request to dispatch
     */
    static void dispatchPendingRequest(int requestId) {
        PermissionRequest request = pendingRequests.get(requestId);
        if (request != null) {
            // Removed before dispatching, so a request is dispatched at most once. Unknown ids are
            // ignored.
            pendingRequests.remove(requestId);
            dispatchResult(request);
        }

    }

    private static void showNotification(Context context, PermissionRequest permissionRequest) {
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.putExtra(PERMISSION_REQUEST, permissionRequest);
        // The fixed request code with FLAG_UPDATE_CURRENT makes a newer request replace the extras
        // of the existing PendingIntent rather than add a second one.
        PendingIntent pi = PendingIntent.getActivity(context, MAGIC_NUMBER, intent, PendingIntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = NotificationChannels.getChannelId(context);
        NotificationChannels.createChannel(context, nm);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // A zero resource id in the request falls back to the default strings. The default request
        // text is formatted with the app's label.
        builder.setContentIntent(pi)
                .setSmallIcon(permissionRequest.getRequestCode())
                .setContentTitle(permissionRequest.getFlags() == 0 ? context.getString(StringRes.DEFAULT_ACTION) : context.getString(permissionRequest.getFlags()))
                .setContentText(permissionRequest.getIconRes() == 0 ? context.getString(StringRes.DEFAULT_REQUEST_TEXT, context.getString(context.getApplicationInfo().labelRes)) : context.getString(permissionRequest.getIconRes())
                )
                .setStyle(new NotificationCompat.BigTextStyle().bigText(permissionRequest.getIconRes() == 0 ? context.getString(StringRes.DEFAULT_REQUEST_TEXT, context.getString(context.getApplicationInfo().labelRes)) : context.getString(permissionRequest.getIconRes()))
        );
        Notification n = builder.build();
        nm.notify(MAGIC_NUMBER, n);
    }

    private static void cancelNotification(PermissionRequest request) {
        NotificationManager nm = (NotificationManager)request.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(MAGIC_NUMBER);
    }

    /**
     * API method to initiate a permission request.
     * @param permissionRequest the request to make
     */
    public static void requestPermissions(PermissionRequest permissionRequest) {
        // Must run before checkAndMarkGranted, which moves granted permissions out of Unknown.
        if (isAlreadyResolved(permissionRequest)) {
            throw new IllegalArgumentException("RuntimePermission instances should not be reused.");
        }
        // check if everything is granted.
        if (checkAndMarkGranted(permissionRequest)) {
            // When everything is already granted, neither the activity nor a notification is
            // shown.
            notifyAllGranted(permissionRequest);
            return;
        }

        // The pending-intent path only posts a notification and never starts the activity. A
        // request with neither a pending intent nor a listener does nothing.
        if (permissionRequest.getPendingIntent() != null) {
            maybeShowNotification(permissionRequest);
        } else if (permissionRequest.getListener() != null) {
            if (!permissionRequest.isSettingsOption()) {
                SharedPreferences sharedPreferences = permissionRequest.getContext().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
                if (!sharedPreferences.getBoolean(HAS_BEEN_RUN, false)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(HAS_BEEN_RUN, true);
                    editor.apply();
                }
            }
            // The request is registered first because the activity finds it by id.
            // startRequestActivity expects that id to be present.
            startRequestActivity(registerRequest(permissionRequest));
        }

    }

    /**
     * Saves the granted/denied state of a permission.
     * @param context the context for the request
     * @param permissionName the name of the permission
     * @param granted the grant status
     * @param verifyAgain whether it should be verified again.
     */
    public static void saveGrantState(Context context, String permissionName, boolean granted, boolean verifyAgain) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Keys are the permission name plus a suffix: for name X, "X.granted" and
        // "X.verify.again".
        editor.putBoolean(permissionName + GRANTED, granted)
                .putBoolean(permissionName + VERIFY_AGAIN, verifyAgain)
                .apply();
        // apply() writes in the background. The cache makes the new value visible to
        // isPermissionGranted at once.
        grantCache.put(permissionName, granted);
    }

    /**
     * Starts the BbciSkullAndCrossbonesActivity
     * @param context the context for the request
     */
    public static void launchMainActivity(Context context) {

        Intent intent = new Intent(context, BbciSkullAndCrossbonesActivity.class);
        // A start from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void startRequestActivity(int requestId) {
        PermissionRequest permissionRequest = pendingRequests.get(requestId);
        Intent intent = new Intent(permissionRequest.getContext(), PermissionRequestActivity.class);
        intent.putExtra(PERMISSION_REQUEST_ID, requestId);
        // Same rule as launchMainActivity: a context other than an Activity needs a new task.
        if (!(permissionRequest.getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        permissionRequest.getContext().startActivity(intent);
    }
}
