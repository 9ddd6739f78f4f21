/*
 * Answers content-provider call() requests: module-list queries, checks and requests of the
 * runtime permissions named in ConciergeContract, and version checks of dependent packages.
 * Permission traffic goes through one PermissionController: a foreground check blocks the caller
 * in wait() until ON_PERMISSION_RESPONSE or ON_PERMISSION_CANCELLED reaches respond(). That call
 * wakes all waiters, sends queued PendingIntent callbacks and broadcasts a granted action. The
 * "HAVE_PERMISSIONS" flag in the private "CONCIERGE_SERVICE" preferences is cleared when a request
 * starts and set after that broadcast, so the broadcast goes out once per false-to-true change.
 * The outer fields notificationPosted and permissionsDenied steer how the permission notification
 * is reposted.
 */
package com.garrobex.concierge.service;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.common.Logger2;
import util.PendingIntentFlags;

import app.resources.ids.DrawableResourceIds;
import common.ProviderBase;
import app.resources.ids.StringRes;

import app.device2.DeviceIds;

import app.permissions.PermissionCallback;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.concierge.ConciergePermissionRequestActivity;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConciergeService extends ProviderBase {
    /**
     * True while the permission notification with fixed id 98807 is shown. It is set by
     * postPermissionNotification, cleared by cancelNotification, and read to pick the priority and
     * to decide whether a denial reposts the notification.
     */
    private boolean notificationPosted = false;
    /**
     * Set by respond(); when the permission notification is rebuilt, it selects the denied text
     * instead of the request text.
     */
    private boolean permissionsDenied = false;
    /**
     * One controller per provider instance; its monitor guards the waiting state, the last result
     * and the queued callbacks.
     */
    PermissionController permissionController = new PermissionController();
    private static final String TAG = "ConciergeService";
    /**
     * One static binder placed in every successful result bundle, so all callers receive the same
     * object.
     */
    private static Binder resultBinder = new Binder();
    /**
     * Built on the first "getModuleList" call and then reused for the life of the process; later
     * calls return the same Bundle.
     */
    private static Bundle moduleList;

    /**
     * Dispatches on the method string. Branches that do not return a bundle fall through to null,
     * as do unknown methods, which are only logged. The branches that read extras expect it to be
     * non-null.
     */
    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        Log.d(TAG, "call: method=" + method + ",arg=" + arg + ",extras=" + extras);

        if ("getModuleList".equals(method)) {
            if (moduleList == null) {
                moduleList = buildModuleList();
            }
            return moduleList;
        } else if ("com.garrobex.concierge.CHECK_PERMISSIONS".equals(method)) {
            // The class loader is set before any Parcelable is read from extras, so
            // RuntimePermission and PendingIntent values unmarshal with this app's classes.
            extras.setClassLoader(getContext().getClassLoader());
            // With no specific permission, the whole set is checked and the result is returned.
            // With one, only that permission is checked and the answer goes back through the
            // caller's PendingIntent, so this branch returns null.
            if (!extras.containsKey("com.garrobex.concierge.EXTRA_PERMISSION_TO_CHECK")) {
                return handleCheckPermissions(extras);
            } else {
                checkPermission(extras);
            }
        } else if ("com.garrobex.concierge.ON_PERMISSION_RESPONSE".equals(method)) {
            returnPermissionsResponse(arg);
        } else if ("com.garrobex.concierge.ON_PERMISSION_CANCELLED".equals(method)) {
            cancelPermissions();
        } else if ("com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST".equals(method)) {
            return checkPermissionsDoNotRequest();
        } else if ("com.garrobex.concierge.MOVE_PERMISSION_TO_FRONT".equals(method)) {
            moveTaskToFront();
        } else if ("com.garrobex.concierge.ACTIONS_NOTIFICATION_CLICKED".equals(method)) {
            permissionController.onNotificationClicked();
        } else if ("com.garrobex.concierge.GET_LICENSE_INFO".equals(method)) {
            // Forwards the call to another provider, using "1" as the method name and passing the
            // original arg and extras, and returns that provider's bundle.
            return getContext().getContentResolver().call(
                    Uri.parse("content://com.garrobex.licensing.service"), Integer.toString(1), arg, extras);
        } else if ("com.garrobex.concierge.ACTION_CHECK_DEPENDENT_PACKAGES".equals(method)) {
            // Passing null as the updated package means no listed package is filtered out.
            checkDependentPackages(extras.getBoolean("com.garrobex.concierge.BUNDLE_FOREGROUND", false), null);
        } else {
            Log.d(TAG, "Error: unknown methods requested in ConciergeContentProvider.call = " + method);
        }
        return null;
    }

    /**
     * Compares the installed version of each listed package with its minimum and posts or cancels
     * a per-package notification. A non-null packageUpdated limits the pass to that one package.
     * When foreground is true and any package is outdated, an activity listing them is also
     * started.
     */
    private void checkDependentPackages(boolean foreground, String packageUpdated) {
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        ArrayList<DependentPackage> packagesList = new ArrayList<>(1);
        ArrayList<DependentPackage> outdatedList = new ArrayList<>(1);
        packagesList.add(new DependentPackage("BlackBerry Hub", "com.garrobex.hub", "1.2.1", 100));
        for (DependentPackage dependentPackage : packagesList) {
            if (packageUpdated != null && !TextUtils.equals(dependentPackage.getPackageName(), packageUpdated)) {
                continue;
            }
            PackageInfo packageInfo = null;
            boolean isAppEnabled = false;
            try {
                // Throws NameNotFoundException when the package is absent, which leaves
                // packageInfo null so the package counts as missing below.
                packageInfo = packageManager.getPackageInfo(dependentPackage.getPackageName(), PackageManager.GET_ACTIVITIES);
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(dependentPackage.getPackageName(), 0);
                // A null ApplicationInfo is treated as enabled.
                if (applicationInfo == null || applicationInfo.enabled) {
                    isAppEnabled = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                //app not installed
            }

            // A missing or disabled package is never reported as outdated, so any earlier outdated
            // notification for it is removed.
            if (!isAppEnabled || packageInfo == null) {
                //app disabled or not installed
                cancelOutdatedNotification(dependentPackage);
                continue;
            }

            // Splits on dots and hyphens: "1.2.1-beta" becomes [1, 2, 1, beta], and only the first
            // three parts are used. A version with fewer than three parts leaves the notification
            // state unchanged.
            List<String> versions = Arrays.asList(packageInfo.versionName.split("[\\.-]"));
            if (versions.size() > 2) {
                int major = Integer.parseInt(versions.get(0));
                int minor = Integer.parseInt(versions.get(1));
                int patch = Integer.parseInt(versions.get(2));

                // Hyphens are split away, so no part can be negative, and a zero sum means all
                // three parts are zero, as in 0.0.0. Such a version is accepted as a development
                // build.
                if (major + minor + patch == 0) {
                    Log.d(TAG, String.format("Allowing app '%s' with development version %s", packageInfo, packageInfo.versionName));
                    cancelOutdatedNotification(dependentPackage);
                } else if (major < dependentPackage.getMinMajor()
                        || (major == dependentPackage.getMinMajor() && minor < dependentPackage.getMinMinor())
                        || (major == dependentPackage.getMinMajor() && minor == dependentPackage.getMinMinor() && patch < dependentPackage.getMinPatch())) {
                    // The comparison goes part by part against the minimum. With a minimum of
                    // 1.2.1, installed 1.2.0 is outdated (same major and minor, patch 0 < 1),
                    // while 1.3.0 and 2.0.0 pass. A minimum parsed from fewer than three parts
                    // stays at -1, which lets every version pass.
                    notifyOutdatedPackage(dependentPackage);
                    outdatedList.add(dependentPackage);
                } else {
                    cancelOutdatedNotification(dependentPackage);
                }
            }
        }
        // The update activity is started only for foreground checks; background checks rely on the
        // notifications alone.
        if (foreground && outdatedList.size() > 0) {
            notifyDependentPackages(outdatedList);
        }

    }

    /**
     * Launches the update activity with two index-aligned lists, one of display names and one of
     * package names. FLAG_ACTIVITY_NEW_TASK is required because the provider's context is not an
     * activity.
     */
    private void notifyDependentPackages(List<DependentPackage> packages) {
        ArrayList<String> names = new ArrayList<>(packages.size());
        ArrayList<String> packageNames = new ArrayList<>(packages.size());
        for (DependentPackage dependentPackage : packages) {
            names.add(dependentPackage.getDisplayName());
            packageNames.add(dependentPackage.getPackageName());
        }
        Context context = getContext();
        context.startActivity(new Intent(context, BbciUpdateRequestActivity.class)
                .putStringArrayListExtra("com.garrobex.concierge.EXTRA_APP_NAME", names)
                .putStringArrayListExtra("com.garrobex.concierge.EXTRA_APP_PKG", packageNames)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Removes the notification that notifyOutdatedPackage posted under the same per-package id.
     */
    private void cancelOutdatedNotification(DependentPackage dependentPackage) {
        Context context = getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(dependentPackage.getId());
    }

    /**
     * Posts an ongoing notification; tapping it opens the store page built from the storeUrlFormat
     * string and the package name. It uses the package's id, so later checks can replace or cancel
     * it.
     */
    private void notifyOutdatedPackage(DependentPackage dependentPackage) {
        Context context = getContext();
        final PendingIntent intent =
                PendingIntent.getActivity(context, 0,
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse(String.format(
                                        context.getResources().getString(StringRes.storeUrlFormat),
                                        dependentPackage.getPackageName()))),
                        PendingIntentFlags.flags(PendingIntent.FLAG_IMMUTABLE));
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), DrawableResourceIds.notificationLargeIcon);
        String channelId = context.getString(StringRes.notificationChannelId);
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before notifying on its id; this call creates it only on first
        // use.
        createNotificationChannel(context, notificationManager, channelId);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId).setContentIntent(intent).setSmallIcon(DrawableResourceIds.notificationIcon).setLargeIcon(largeIcon).setVisibility(1).setPriority(2).setOngoing(true);

        // The title, the text and the expanded text all use the same formatted message.
        builder.setContentTitle(context.getString(StringRes.outdatedPackageFormat, dependentPackage.getDisplayName()));
        builder.setContentText(context.getString(StringRes.outdatedPackageFormat, dependentPackage.getDisplayName()));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(StringRes.outdatedPackageFormat, dependentPackage.getDisplayName())));
        Notification notification = builder.build();
        notificationManager.notify(dependentPackage.getId(), notification);
    }

    /**
     * Chooses a blocking check when the caller supplies neither a PendingIntent nor the async
     * flag. Otherwise the result arrives later through the callback, and null is returned now.
     */
    private Bundle handleCheckPermissions(final Bundle bundle) {
        final PendingIntent callback = bundle.getParcelable("com.garrobex.concierge.BUNDLE_PENDING_INTENT");
        final boolean asyncCase = bundle.getBoolean("com.garrobex.concierge.BUNDLE_ASYNC_CASE", false);

        if ((callback == null) && !asyncCase) {
            Log.d(TAG, "foreground check");
            return checkPermissionsForeground();
        }

        Log.d(TAG, "Async check");
        // With the async flag but no PendingIntent, nothing is queued and only the notification is
        // posted.
        checkPermissionsAsync(callback);
        return null;
    }

    private void checkPermissionsAsync(final PendingIntent callback) {
        permissionController.requestPermissions(false, callback);
    }

    /**
     * Reports whether all permissions are granted, without prompting the user. If they are, it
     * also clears a shown permission notification. When the stored flag is still false, it calls
     * respond(true), so waiting callers wake, queued callbacks fire and the granted broadcast is
     * sent.
     */
    private Bundle checkPermissionsDoNotRequest() {
        boolean isNotAllUrgentPermissionsGranted = false;
        for (String permission : ConciergeContract.permissionNames) {
            // A permission counts as missing only when the app requests it and the system has not
            // granted it.
            if (PermissionManager.isPermissionRequested(getContext(), permission) &&
                    !PermissionManager.isSystemPermissionGranted(getContext(), permission)) {
                isNotAllUrgentPermissionsGranted = true;
                break;
            }
        }

        // The extra network-permission check applies even when every listed permission is granted.
        isNotAllUrgentPermissionsGranted = isNotAllUrgentPermissionsGranted || !isPermissionGranted();

        if (!isNotAllUrgentPermissionsGranted && notificationPosted) {
            permissionController.cancelNotification();
        }

        SharedPreferences sharedPreferences =
                getContext().getSharedPreferences("CONCIERGE_SERVICE", Context.MODE_PRIVATE);
        if (!isNotAllUrgentPermissionsGranted && !sharedPreferences.getBoolean("HAVE_PERMISSIONS", false)) {
            Log.d(TAG, "calling respond(true) from checkPermissinoDoNotRequest. If a service crashed because of missing permissions " +
                    "shortly after this line, please let the concierge owners know.");
            permissionController.respond(true);
        }

        return buildResultBundle(!isNotAllUrgentPermissionsGranted);
    }

    /**
     * Blocks inside requestPermissions until respond() runs whenever a request is needed, so the
     * bundle reflects the final answer.
     */
    private Bundle checkPermissionsForeground() {
        return buildResultBundle(permissionController.requestPermissions(true, null));
    }

    /**
     * A true result also carries the shared binder; a false result holds only the boolean.
     */
    private static Bundle buildResultBundle(final boolean result) {
        final Bundle resultBundle = new Bundle();
        resultBundle.putBoolean("com.garrobex.extra.EXTRA_RESULT", result);
        if (result) {
            resultBundle.putBinder("binder", resultBinder);
        }
        return resultBundle;
    }

    /**
     * Returns true at once when the DeviceIds check passes. Otherwise it asks PermissionManager
     * about INTERNET, described as a dangerous permission that requires override.
     */
    private boolean isPermissionGranted() {
        boolean result = DeviceIds.hasGoogleServices();
        if (!result) {
            RuntimePermission runtimePermission = new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.INTERNET)
                    .setDangerous(true)
                    .setOverrideRequired(true)
                    .build();
            result = PermissionManager.isPermissionGranted(getContext(), runtimePermission);
        }

        return result;
    }

    /**
     * Checks one permission taken from the bundle and answers through the bundle's PendingIntent,
     * which must be present. If the system has not granted the permission, a request is made
     * through PermissionManager; otherwise the callback receives a granted action at once.
     */
    private void checkPermission(final Bundle bundle) {
        final RuntimePermission runtimePermission =
                bundle.getParcelable("com.garrobex.concierge.EXTRA_PERMISSION_TO_CHECK");
        final PendingIntent callback = bundle.getParcelable("com.garrobex.concierge.BUNDLE_PENDING_INTENT");
        final Context context = getContext();

        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), runtimePermission.getPermissionName()) !=
                PackageManager.PERMISSION_GRANTED) {
            ArrayList<RuntimePermission> runtimePermissions = new ArrayList<>(1);
            runtimePermissions.add(runtimePermission);
            // Only a grant or a cancellation reaches the callback; a denial sends nothing.
            final PermissionCallback resultsHandler = new PermissionCallback() {
                @Override
                public void onPermissionsDenied(PermissionRequest permissionRequest, RuntimePermission[] deniedPermissions) {
                }

                @Override
                public void onPermissionsGranted(PermissionRequest permissionRequest, RuntimePermission[] grantedPermissions) {
                    try {
                        callback.send(context, Activity.RESULT_OK,
                                new Intent("com.garrobex.infrastructure.OPTIONAL_PERMISSIONS_DENIED_ACTION"));
                    } catch (final PendingIntent.CanceledException e) {
                        Log.d(TAG, "Operation cancelled");
                    }
                }

                @Override
                public void onRequestCancelled(final PermissionRequest permissionRequest) {
                    try {
                        // A cancellation is reported with RESULT_CANCELED and an empty intent.
                        callback.send(context, Activity.RESULT_CANCELED, new Intent());
                    } catch (final PendingIntent.CanceledException e) {
                        Log.d(TAG, "Operation cancelled");
                    }
                }
            };
            PermissionRequest permissionRequestConfig = new PermissionRequest.PermissionRequestBuilder(getContext(), runtimePermissions, resultsHandler)
                    .setEnabled(false)
                    .setForceDialog(false)
                    .build();

            // A failure from the request is only logged, and the caller's callback then receives
            // nothing.
            try {
                PermissionManager.requestPermissions(permissionRequestConfig);
            } catch (final Exception ex) {
                Log.e(TAG, "failed to request permission", ex);
            }
        } else {
            String action = "com.garrobex.infrastructure.OPTIONAL_PERMISSIONS_GRANTED";
            // Dangerous permissions report the sufficient-permissions action and others the
            // optional one; the result code is 0 in both cases.
            if (runtimePermission.isDangerous()) {
                action = "com.garrobex.infrastructure.SUFFICIENT_PERMISSIONS_GRANTED";
            }
            try {
                callback.send(context, 0, new Intent(action));
            } catch (final PendingIntent.CanceledException e) {
                Log.d(TAG, "Operation cancelled");
            }
        }
    }

    /**
     * Serializes permission requests on its own monitor. Callers of requestPermissions(true, …)
     * wait inside that monitor, and respond() wakes them with notifyAll(). The same monitor guards
     * awaitingResponse, lastResult and the queue of PendingIntents.
     */
    private class PermissionController {
        /**
         * The answer returned to blocked callers; written by respond() and by the up-front check.
         */
        private boolean lastResult = false;
        /**
         * True from the start of a request until respond() runs. Meanwhile, a second foreground
         * request or a notification tap brings the existing screen forward instead of opening
         * another.
         */
        private boolean awaitingResponse = false;
        /**
         * Callbacks from async checks. They are sent and cleared only when respond(true) runs; a
         * denial keeps them queued.
         */
        private ArrayList<PendingIntent> pendingIntents = new ArrayList<>();

        /**
         * The first tap opens the request activity and marks a response as pending; later taps
         * only raise its task.
         */
        public void onNotificationClicked() {
            synchronized (this) {
                if (!awaitingResponse) {
                    awaitingResponse = true;
                    launchPermissionActivity();
                } else {
                    moveTaskToFront();
                }
            }
        }

        /**
         * Requests permissions if allowed, waiting for the response; otherwise posts a notification.
         *
         * @return whether the permissions are granted
         */
        public boolean requestPermissions(final boolean allowRequest, final PendingIntent callback) {
            Log.d("ConciergePermissionReq", "requestPermissions");
            synchronized (this) {

                // Async path: queues the callback, clears the stored flag and posts the
                // notification, then returns the current lastResult without waiting.
                if (!allowRequest) {
                    Log.d("ConciergePermissionReq", "calling addNotificationForPermissionCheck");
                    if (callback != null) {
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("CONCIERGE_SERVICE", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putBoolean("HAVE_PERMISSIONS", false).apply();
                        pendingIntents.add(callback);
                    }
                    postPermissionNotificationIfEnabled();
                } else if (!awaitingResponse) {
                    // Foreground path with no request in flight: it checks first and waits only
                    // when something is missing.
                    boolean urgentPermissionsRequired = false;

                    for (String permission : ConciergeContract.permissionNames) {
                        boolean isRequested = PermissionManager.isPermissionRequested(getContext(), permission);
                        boolean isGranted = PermissionManager.isSystemPermissionGranted(getContext(), permission);
                        if (isRequested && !isGranted) {
                            urgentPermissionsRequired = true;
                            lastResult = false;
                            break;
                        }
                    }
                    urgentPermissionsRequired = urgentPermissionsRequired || !isPermissionGranted();
                    if (!urgentPermissionsRequired) {
                        Log.d("ConciergePermissionReq", "permissions aready granted no request required");
                        lastResult = true;
                        Log.d("ConciergePermissionReq", "calling respond from request");

                        // Nothing is missing, so respond(true) sets lastResult and releases any
                        // waiters; this caller itself does not wait.
                        respond(true);
                    } else {
                        Log.d("ConciergePermissionReq", "waiting for permission result");
                        awaitingResponse = true;
                        // The activity is launched directly only on Android 9 and lower. On newer
                        // versions this call still waits for a later response.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            launchPermissionActivity();
                        }

                        try {
                            SharedPreferences sharedPreferences = getContext().getSharedPreferences("CONCIERGE_SERVICE", Context.MODE_PRIVATE);
                            sharedPreferences.edit().putBoolean("HAVE_PERMISSIONS", false).apply();
                            Log.d("ConciergePermissionReq", "Saving preference false. about to wait for response");
                            // wait() releases the monitor so respond() can enter it and call
                            // notifyAll(). An interrupt ends the wait early, and the current
                            // lastResult is returned.
                            wait();
                            Log.d("ConciergePermissionReq", "I'm notified");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.d("ConciergePermissionReq", "I'm interrupted");
                        }
                    }

                } else if (allowRequest) {
                    Log.d("ConciergePermissionReq", "calling moveToFront");
                    moveTaskToFront();
                    try {
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("CONCIERGE_SERVICE", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putBoolean("HAVE_PERMISSIONS", false).apply();
                        Log.d("ConciergePermissionReq", "saving preference false. About to wait for response");
                        wait();
                        Log.d("ConciergePermissionReq", "I'm notified");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.d("ConciergePermissionReq", "I'm interrupted");
                    }

                }
                // Reached after any wait ends, so it holds the value respond() stored, or the
                // earlier value if the wait was interrupted.
                return lastResult;
            }
        }

        /**
         * Opens the permission request activity in a new task.
         */
        private void launchPermissionActivity() {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context.
            final Intent intent = new Intent();
            intent.setClass(getContext(), BbciPermissionRequestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            getContext().startActivity(intent);
        }

        /**
         * Tapping the notification fires a broadcast to NotificationResultReceiver, which calls
         * back into this provider's ACTIONS_NOTIFICATION_CLICKED branch.
         */
        private synchronized void postPermissionNotification(Context context) {
            final PendingIntent intent =
                    PendingIntent.getBroadcast(context, 0,
                            new Intent(context, NotificationResultReceiver.class),
                            PendingIntentFlags.flags(PendingIntent.FLAG_UPDATE_CURRENT));
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), DrawableResourceIds.notificationLargeIcon);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = context.getString(StringRes.notificationChannelId);
            createNotificationChannel(context, notificationManager, channelId);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, channelId).setContentIntent(intent).setSmallIcon(DrawableResourceIds.notificationIcon).setLargeIcon(largeIcon).setVisibility(1).setOngoing(true);
            builder.setContentTitle(context.getString(StringRes.permissionNotificationTitle));
            // The text depends on whether the last respond() was a denial.
            if (permissionsDenied) {
                builder.setContentText(context.getString(StringRes.deniedMessage));
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(StringRes.deniedMessage)));
            } else {
                builder.setContentText(context.getString(StringRes.requestMessage));
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(StringRes.requestMessage)));
            }

            // The first post uses priority 2 with a short vibration pattern; reposts while the
            // notification is shown use priority 0 and set no vibration.
            if (notificationPosted) {
                builder.setPriority(0);
            } else {
                builder.setPriority(2);
                builder.setVibrate(new long[]{0, 1});
            }

            // A fixed id, so each post replaces the previous one and cancelNotification can remove
            // it.
            notificationManager.notify(98807, builder.build());
            notificationPosted = true;
        }

        /**
         * Skips posting when no context is available or when the runtime-permissions has_been_run
         * flag is false.
         */
        private void postPermissionNotificationIfEnabled() {
            //read if user has run app
            Context context = getContext();
            if (context == null) {
                Logger2.log("ConciergePermissionReq", "Unable to post notification for Permission Check, Null context");
                return;
            }

            SharedPreferences sharedPreferences = context.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", 0);

            if (sharedPreferences.getBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", false)) {
                postPermissionNotification(context);
            }
        }

        /**
         * Also resets notificationPosted, so the next post is treated as the first.
         */
        private void cancelNotification() {
            synchronized (this) {
                NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(98807);
                notificationPosted = false;
            }
        }

        /**
         * Completes a pending request. A grant cancels the notification and sends each queued
         * callback a result bundle. If the stored flag was false, it also broadcasts the granted
         * action and sets the flag. A denial marks permissionsDenied, reposts a shown notification
         * with the denied text and clears the flag. Either way, waiters are released.
         */
        public void respond(final boolean isAllowed) {
            Log.d("ConciergePermissionReq", "respond(isAllowed=" + isAllowed + ")");
            synchronized (this) {
                if (isAllowed) {
                    cancelNotification();
                    permissionsDenied = false;
                } else {
                    permissionsDenied = true;
                    if (notificationPosted) {
                        postPermissionNotificationIfEnabled();
                    }
                }
                awaitingResponse = false;
                lastResult = isAllowed;
                // Woken waiters cannot continue until this synchronized block exits, because they
                // must reacquire the monitor.
                notifyAll();
                if (isAllowed && pendingIntents.size() > 0) {
                    final Intent resultIntent = new Intent();
                    resultIntent.putExtras(buildResultBundle(isAllowed));
                    for (final PendingIntent pendingIntent : pendingIntents) {
                        try {
                            pendingIntent.send(getContext(), 0, resultIntent);
                        } catch (PendingIntent.CanceledException e) {
                            Log.d("ConciergePermissionReq", "PendingIntent.CancelledException", e);
                        }
                    }
                    pendingIntents.clear();
                }
                Context context = getContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("CONCIERGE_SERVICE", Context.MODE_PRIVATE);
                if (isAllowed) {
                    if (!sharedPreferences.getBoolean("HAVE_PERMISSIONS", false)) {
                        //   LAUNCH BROADCAST
                        Intent permissionIntent = new Intent("com.garrobex.infrastructure.SUFFICIENT_PERMISSIONS_GRANTED");

                        List<ResolveInfo> broadcastReceivers =
                                context.getPackageManager().queryBroadcastReceivers(permissionIntent, 0);
                        for (ResolveInfo resolveInfo : broadcastReceivers) {
                            // Setting the component makes each send explicit and aimed at one
                            // resolved receiver at a time.
                            permissionIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                                    resolveInfo.activityInfo.name));
                            context.sendBroadcast(permissionIntent);
                        }
                        Log.d("ConciergePermissionReq", "sent broadcast. saving preference true");
                        // Set after broadcasting, so later grants skip the broadcast until a new
                        // request clears the flag.
                        sharedPreferences.edit().putBoolean("HAVE_PERMISSIONS", true).apply();
                    }

                } else {
                    sharedPreferences.edit().putBoolean("HAVE_PERMISSIONS", false).apply();
                }
            }
        }
    }

    /**
     * Creates the channel with high importance only when none exists for the id; repeated calls
     * leave an existing channel untouched.
     */
    static void createNotificationChannel(Context context, NotificationManager notificationManager, String channelId) {
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel == null) {
            String channelName = context.getString(StringRes.notificationChannelName);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Treated as a denial, which releases waiters with false.
     */
    private void cancelPermissions() {
        Log.d(TAG, "cancelPermissions");
        permissionController.respond(false);
    }

    private void returnPermissionsResponse(final String arg) {
        Log.d(TAG, "returnPermissionsResponse: " + arg);
        // Any arg other than "true" (ignoring case), including null, becomes false.
        boolean isAllowed = Boolean.parseBoolean(arg);
        permissionController.respond(isAllowed);
    }

    /**
     * Loads the list through ModuleList and converts it to a Bundle; the cache in call() limits
     * this to one run per process.
     */
    private Bundle buildModuleList() {
        ModuleList moduleList = new ModuleList();
        moduleList.load(getContext());
        return moduleList.toBundle();
    }

    /**
     * Finds the task from this package whose base activity is one of the two permission activities
     * and moves it to the front. Other tasks are only logged, and nothing happens if none matches.
     */
    private void moveTaskToFront() {
        final Context context = getContext();
        final String packageName = context.getPackageName();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        final String expectedActivityName = BbciPermissionRequestActivity.class.getName();
        for (final ActivityManager.RunningTaskInfo task : tasks) {
            final ComponentName baseActivity = task.baseActivity;
            final String activityName = baseActivity.getClassName();
            if (baseActivity.getPackageName().equals(packageName)) {
                if (expectedActivityName.equals(activityName) ||
                        ConciergePermissionRequestActivity.class.getName().equals(activityName)) {
                    Log.i(TAG, "moving to foreground. task=" + task.id);
                    activityManager.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    break;
                }
                Log.d(TAG, "ignoring activity to move to front: " + activityName);
            } else {
                Log.d(TAG, "ignoring non-package activity to move to front: " + activityName);
            }
        }
    }

    /**
     * One package that must meet a minimum version, together with the notification id used for its
     * outdated notification.
     */
    private class DependentPackage {
        private String displayName;
        private String packageName;
        private String versionName;
        private int id;
        private int minMajor = -1;
        private int minMinor = -1;
        private int minPatch = -1;

        public DependentPackage(String displayName, String packageName, String versionName, int notificationId) {
            this.displayName = displayName;
            this.packageName = packageName;
            this.versionName = versionName;
            id = notificationId;
            // "1.2.1" gives a minimum of 1, 2, 1; fewer than three parts leaves all three at -1.
            List<String> versions = Arrays.asList(versionName.split("[\\.-]"));
            if (versions.size() > 2) {
                minMajor = Integer.parseInt(versions.get(0));
                minMinor = Integer.parseInt(versions.get(1));
                minPatch = Integer.parseInt(versions.get(2));
            }
        }

        public int getMinMajor() {
            return minMajor;
        }

        public int getMinMinor() {
            return minMinor;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getId() {
            return id;
        }

        public int getMinPatch() {
            return minPatch;
        }

        public String getPackageName() {
            return packageName;
        }
    }

}
