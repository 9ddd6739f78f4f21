/*
 * Connects a client app to a separate concierge service, reached through content provider calls.
 * It handles runtime permission checks, per-package license state, and the intents that prompt a
 * purchase or upgrade. Permission checks try a cached connection flag first, then local grants,
 * then the provider. Requests that may need user action run in PermissionCheckTask, and its result
 * reaches every registered PermissionCallback through dispatchResult, which then empties the
 * callback table. License state is fetched in the background by queryLicense, kept in per-package
 * maps and announced to StateListeners when it changes, and LicenseChangeReceiver triggers fresh
 * queries. Callback, listener and query bookkeeping is done while holding the manager's monitor.
 */
package com.garrobex.concierge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import integrity.IntegrityCheck;
import app.device2.DeviceIds;
import app.profile.LicenseState;
import app.profile.PermissionCallback;
import app.profile.ProfileHelper;
import app.profile.StateListener;
import app.profile.StringResIds;

import com.garrobex.profile.ProfileManager;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manager singleton for concierge library.
 */

public final class ConciergeManager {

    private static final String LOG_TAG = "Concierge";

    private static final int MASK_FIRST = ~StringResIds.titleRes;
    private static final int MASK_SECOND = ~StringResIds.messageRes;

    private int checkParamMask1;
    private int checkParamMask2;

    /**
     * Inputs to TimingCheckRunnable: the value is hashed by ByteHasher and so must be a byte array
     * or null, and the token is cleared on a mismatch.
     */
    private Object timingCheckToken;
    private Object timingCheckValue;
    /**
     * Keyed by the listener itself, so registering the same PermissionCallback twice keeps only
     * the first entry and its forceRestart flag; the table is emptied after every dispatch.
     */
    private HashMap<PermissionCallback, ConciergeCallback> callbacks = new HashMap<>();
    /**
     * StateListeners are given the package name whenever a queried license state or expiry value
     * changes.
     */
    private Set<StateListener> mListener = new HashSet<>();
    /**
     * Last license state per package from the service; a missing key means it was never loaded,
     * which getLicenseState reports as INIT.
     */
    private HashMap<String, LicenseState> mLicenseCodes = new HashMap<>();
    /**
     * Per-package expiryDays from the last query result, read back by getTeaTime for trial
     * licenses.
     */
    private HashMap<String, Integer> mTeaTimes = new HashMap<>();
    /**
     * Per-package gracePeriodDays from the last query, used as the launch count in the nag rules.
     */
    private HashMap<String, Integer> launchTallies = new HashMap<>();
    /**
     * Null until the first successful license query, then holds upgradeRequired from the latest
     * result, whichever package that result was for.
     */
    private Boolean adsSupported = null;

    /**
     * Packages with a license query running: true means no other request arrived meanwhile, false
     * means one did and another query must follow.
     */
    private HashMap<String, Boolean> inFlightQueries = new HashMap<>();
    /**
     * Numbers the worker thread names of PermissionCheckTask, starting at 1.
     */
    private final AtomicInteger counter = new AtomicInteger(1);
    private Map<String,Integer> resultCache = null;
    private CacheClearReceiver cacheClearReceiver = null;
    private LicenseChangeReceiver mLicenseChangeReceiver = null;
    /**
     * Remembers whether a permission check last succeeded; hasRuntimePermissions returns early
     * while it is set.
     */
    private ServiceConnectionState mConnectionState = null;

    private ConciergeManager() {
        // Wrapped as a synchronized map so CacheClearReceiver can clear it without taking the
        // manager's monitor.
        resultCache = Collections.synchronizedMap(new HashMap<String, Integer>());
        cacheClearReceiver = new CacheClearReceiver();
        timingCheckRunnable = new TimingCheckRunnable();
        mLicenseChangeReceiver = new LicenseChangeReceiver();
        mConnectionState = new ServiceConnectionState();
    }

    /**
     * method to build a License purchase intent.
     */
    private Intent buildLicensePurchaseIntent(String packageName, boolean isGoogle, int mode) {
        // Carries the package, the ads flag and a mode: callers pass mode 2 for a purchase nag or
        // reminder, 1 during a trial grace period and 3 for an upgrade.
        Intent intent = new Intent("com.garrobex.concierge.action.LICENSE_PURCHASE");
        intent.putExtra("com.garrobex.extra.PACKAGE_NAME", packageName);
        intent.putExtra("com.garrobex.extra.SUPPORTS_ADS", isGoogle);
        intent.putExtra("com.garrobex.extra.PURCHASE_MODE", mode);
        return intent;
    }

    /**
     * gets the instance of the Concierge Manager.
     */

    public static ConciergeManager getInstance() {
        // The holder class is initialized on first access, so the JVM builds the instance exactly
        // once, even with concurrent callers, without explicit locking.
        return SingletonHolder.instance;
    }

    /**
     * converts the result bundle to a ConciergePermissionCheckResult
     */
    private ConciergePermissionCheckResult toPermissionResult(Bundle bundle) {
        // A missing reply counts as not granted.
        if (bundle == null) {
            return new ConciergePermissionCheckResult(false);
        }
        return new ConciergePermissionCheckResult(bundle.getBoolean("com.garrobex.extra.EXTRA_RESULT", false));
    }

    /**
     * checks to see if infrastructure has all the permission needed to run Concierge.
     */
    private boolean isRuntimePermissionsGranted(Context ctx) {
        // Local checks apply only inside the infrastructure package itself; any other app falls
        // through to the service.
        if (!(ctx.getPackageName().equals("com.garrobex.infrastructure"))) {
            return false;
        }

        // A permission fails the check only when isPermissionRequested holds and
        // isSystemPermissionGranted does not; permissions not requested are skipped.
        for (String permissionName : ConciergeContract.permissionNames) {
            if (PermissionManager.isPermissionRequested(ctx, permissionName)
                    && !PermissionManager.isSystemPermissionGranted(ctx, permissionName)) {
                return false;
            }
        }

        // With Google services present the loop above is enough; otherwise INTERNET must also pass
        // PermissionManager's check as a dangerous permission needing override.
        if (DeviceIds.hasGoogleServices()) {
            return true;
        }

        RuntimePermission.RuntimePermissionBuilder builder = new RuntimePermission.RuntimePermissionBuilder("android.permission.INTERNET")
                .setDangerous(true)
                .setOverrideRequired(true);

        if (PermissionManager.isPermissionGranted(ctx, builder.build())) {
            return true;
        }

        return false;
    }


    private Object timingCheckRunnable;


    private static int getCheckSeed() {
        return 14331;
    }

    /**
     * Logs a library loading delay message.
     */
    private void logLoadDelay(int modifier_) {
        // The printed figure is the current millisecond modulo 100 plus the modifier times 100, so
        // modifier 6 prints 600 to 699 and modifier 7 prints 700 to 799.
        Log.w(LOG_TAG, "Long delay in library loading " +
                ((int)(System.currentTimeMillis() % 100) + modifier_*100)+"ms");
    }

    /**
     * notifies listeners.
     */
    private void notifyListeners(String str) {
        // The set is copied under the lock so listeners run outside it and may add or remove
        // themselves while being notified.
        List<StateListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(mListener);
        }
        for (StateListener start : copy) {
            start.onStateChanged(str);
        }
    }

    private void handleErrorOrCompletion(Bundle bundle, Context ctx) {
        final ConciergePermissionCheckResult result = toPermissionResult(bundle);
        dispatchResult(ctx, result);
    }

    /**
     * dispatches the result retrieved.
     */
    private void dispatchResult(Context ctx, final ConciergePermissionCheckResult result) {

        synchronized (this) {
            // Set by the first callback that asked for forceRestart when not all permissions are
            // granted; later such callbacks still get their result but cause no second launch.
            boolean reassized = false;

            // Walk through all the callbacks and dispatch the results.
            // The main activity is launched at most once when permissions are missing.
            Iterator<ConciergeCallback> itor = callbacks.values().iterator();
            while (itor.hasNext()) {
                ConciergeCallback callback = itor.next();
                try {
                    callback.getListener().onPermissionResult(result);

                    // The restart check follows the listener call, so a listener that throws skips
                    // it and a later forceRestart callback may trigger the launch instead.
                    if (!reassized && callback.isForceRestart() && !result.getAllGranted()) {
                        reassized = true;
                        PermissionManager.launchMainActivity(ctx);
                    }
                } catch (Exception ex) {
                    // A failing callback should not affect other callers.
                    Log.e(LOG_TAG, "at callback ", ex);
                }
            }

            // Clear the callback list after dispatching the results
            callbacks.clear();
        }
    }


    /**
     * Queries the license state in the background; a request arriving while one is in flight
     * causes another query once the current one completes.
     */
    private void queryLicense(final Context ctx, final String packageName) {
        synchronized (this) {
            // A second request while one is running only marks the entry false; onPostExecute sees
            // that and queries again, so at most one task per package runs at a time.
            if (inFlightQueries.containsKey(packageName)) {
                inFlightQueries.put(packageName, false);
                return;
            }
            inFlightQueries.put(packageName, true);
        }
        AsyncTask<Void, Void, Bundle> task = new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                // Runs on a worker thread; a null Bundle means the provider call failed.
                return callLicenseService(ctx, packageName);
            }

            @Override
            protected void onPostExecute(Bundle result) {
                // A failed call leaves the cached license data untouched.
                if (result == null) {
                    return;
                }
                boolean needsUpdate = false;
                boolean isInFlight = true;
                synchronized (ConciergeManager.this) {
                    try {
                        // The class loader has to be set before the nested Bundle is read so its
                        // contents can be unparcelled.
                        result.setClassLoader(this.getClass().getClassLoader());

                        Bundle bundle = result.getBundle("com.garrobex.extra.EXTRA_RESULT");
                        if (bundle != null) {
                            ConciergeContract.ConciergeLicenseQueryResult data = ConciergeContract.ConciergeLicenseQueryResult.fromBundle(bundle);
                            ConciergeManager.this.adsSupported = data.upgradeRequired;
                            ConciergeManager.this.launchTallies.put(packageName, data.gracePeriodDays);
                            // Enum constants compare correctly by reference. For a package seen
                            // for the first time the stored state is null, so this test is true
                            // and the expiry lookup is skipped. A change in state or expiry leads
                            // to one listener notification.
                            if (ConciergeManager.this.mLicenseCodes.get(packageName) != data.licenseStatus
                                    || ConciergeManager.this.mTeaTimes.get(packageName).intValue() != data.expiryDays) {
                                needsUpdate = true;
                                ConciergeManager.this.mLicenseCodes.put(packageName, data.licenseStatus);
                                ConciergeManager.this.mTeaTimes.put(packageName, data.expiryDays);
                            }
                        } else {
                            Log.e(LOG_TAG, "Null bundle parsing result from service");
                        }

                        // remove returns the stored flag: false means a request arrived during
                        // this query, so another one starts below.
                        isInFlight = ConciergeManager.this.inFlightQueries.remove(packageName);
                    } catch (Exception e) {
                        // On a parsing error the entry is dropped and isInFlight is set false,
                        // which also starts a new query.
                        ConciergeManager.this.inFlightQueries.remove(packageName);
                        Log.e(LOG_TAG, "Error parsing result from service: " + e.toString());
                        needsUpdate = false;
                        isInFlight = false;
                    }
                }
                // Listeners and the follow-up query run after the monitor has been released.
                if (needsUpdate) {
                    notifyListeners(packageName);
                }
                if(!isInFlight) {
                    queryLicense(ctx, packageName);
                }
            }
        };
        task.execute();
    }

    /**
     * returns whether the license of the package has been queried before.
     */
    private synchronized boolean isKnownPackage(String packageName) {
        // Known means a state was stored or a query is running; LicenseChangeReceiver ignores
        // broadcasts for any other package.
        return mLicenseCodes.containsKey(packageName) || inFlightQueries.containsKey(packageName);
    }

    /**
     * call to service to pull license
     */
    private Bundle callLicenseService(Context ctx, String packageName) {

        // The first license call registers the change receiver on the application context, which
        // outlives the caller's context.
        if (!mLicenseChangeReceiver.isRegistered()) {
            Context appContext = ctx.getApplicationContext();
            mLicenseChangeReceiver.registerReceiver(appContext);
        }
        try {
            // Calls the licensing provider within the active profile, passing "1" and the package
            // name; any exception is logged and turns into null.
            return ProfileManager.callProvider(ctx, ProfileHelper.getActiveProfile(ctx).serialNumber,
                    Uri.parse("content://com.garrobex.licensing.service"),
                    Integer.toString(1),
                    packageName, null);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "error calling GLI in service");
            return null;
        }
    }

    /**
     * determines whether the purchase nag is due.
     */
    private boolean needsPurchaseNag(LicenseState licenseState, int teaTime, int launchCount, boolean isGoogle) {
        // Example: NOT_PAID with isGoogle true nags for launch counts 0 to 2 and stops at 3,
        // NOT_PAID with isGoogle false always nags, and TRIAL nags once the days reach 0 or below.
        if (licenseState == LicenseState.NOT_PAID
                && (!isGoogle || launchCount < 3)) {
            return true;
        }
        if (licenseState == LicenseState.TRIAL && teaTime <= 0) {
            return true;
        }
        return false;
    }

    /**
     * determines whether a trial reminder is due.
     */
    private boolean isTrialReminderDue(LicenseState licenseState, int teaTime, int launchCount) {
        // True only at launch count 1 with 15 or fewer days left, for example TRIAL with 10 days
        // and count 1.
        return (licenseState == LicenseState.TRIAL && teaTime <= 15
                    && launchCount == 1);
    }

    /**
     * determines whether a running trial is due its first reminder.
     */
    private boolean isTrialGracePeriod(LicenseState licenseState, int teaTime, int launchCount) {
        // A trial with days left and a launch count below 1, for example 20 days and count 0.
        return licenseState == LicenseState.TRIAL && teaTime > 0 && launchCount < 1;
    }

    /**
     * registers a callback when permission check is complete.
     */
    private boolean registerCallback(PermissionCallback listener, boolean forceRestart) {
        synchronized (this) {

            // Before adding a new listener make sure that it's not already registered.
            boolean adding = !callbacks.containsKey(listener);
            if (adding) {
                ConciergeCallback callback = new ConciergeCallback(listener, forceRestart);
                callbacks.put(listener, callback);
            }

            // Returns false for a duplicate listener; the current caller ignores the value.
            return adding;
        }
    }


    /**
     * Checks the cached state, then the local grants, then asks the service without requesting.
     */
    private boolean hasRuntimePermissions(Context applicationContext) {
        // Once set, the flag holds until the service binder dies or a later update clears it, so
        // no provider call is made in between.
        if (mConnectionState.isConnected()) {
            return true;
        }
        if (isRuntimePermissionsGranted(applicationContext)) {
            mConnectionState.setConnected(true);
            return true;
        }

        boolean result = false;
        ContentResolver provider = applicationContext.getContentResolver();
        Uri uri = Uri.parse("content://com.garrobex.concierge.service");
        String method = "com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST";
        String arg = null;
        Bundle extras = null;

        try {
            // The DO_NOT_REQUEST method only reports. A null reply throws inside the try and
            // leaves result false. The returned binder lets ServiceConnectionState drop the cached
            // flag when that binder dies.
            extras = provider.call(uri, method, arg, extras);
            result = extras.getBoolean("com.garrobex.extra.EXTRA_RESULT", false);
            mConnectionState.updateConnection(result, extras.getBinder("binder"));
        } catch (Exception e) {
            Log.e(LOG_TAG, "error calling runtime permission check in service", e);
        }

        return result;
    }

    ConciergePermissionCheckResult checkPermissionsSync(Context applicationContext) {

        if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

        // Unlike the cached path, a missing grant leads to a blocking CHECK_PERMISSIONS call whose
        // reply decides the result; that reply does not update the connection state.
        boolean result = hasRuntimePermissions(applicationContext);
        if (!result) {
            ContentResolver provider = applicationContext.getContentResolver();
            Uri uri = Uri.parse("content://com.garrobex.concierge.service");
            String method = "com.garrobex.concierge.CHECK_PERMISSIONS";
            String arg = null;
            Bundle extras = new Bundle();

            Log.d(LOG_TAG, "Calling checkRuntimePermissionsSync in service at content://com.garrobex.concierge.service");
            try {
                // A null reply throws here and the result stays false.
                extras = provider.call(uri, method, arg, extras);
                result = extras.getBoolean("com.garrobex.extra.EXTRA_RESULT", false);
            } catch (Exception e) {
                Log.e(LOG_TAG, "error calling runtime permission check in service", e);
            }
        }

        return new ConciergePermissionCheckResult(result);
    }


    /**
     * Returns the most recent cached check results.
     */
    public ConciergePermissionCheckResult checkPermissionsCached(Context applicationContext) {

        // If the cached flag is unset, this still checks local grants and makes the DO_NOT_REQUEST
        // provider call.
        boolean result = hasRuntimePermissions(applicationContext);

        return new ConciergePermissionCheckResult(result);
    }

    /**
     * Forces a check for all the dependent packages.
     */
    public void checkDependentPackages(Context applicationContext, boolean foreground) {

        ContentResolver provider = applicationContext.getContentResolver();
        Uri uri = Uri.parse("content://com.garrobex.concierge.service");
        String method = "com.garrobex.concierge.ACTION_CHECK_DEPENDENT_PACKAGES";

        try {
            Bundle arg = new Bundle();
            // Tells the service whether the caller is in the foreground; the reply is ignored and
            // failures are only logged.
            arg.putBoolean("com.garrobex.concierge.BUNDLE_FOREGROUND", foreground);
            provider.call(uri, method, null, arg);
        } catch (Exception e) {
            Log.e(LOG_TAG, "error calling runtime permission check in service", e);
        }
    }

    /**
     * Returns the most recent cached result and, if permissions are missing, begins a
     * background check in the service.
     */
    public ConciergePermissionCheckResult checkPermissionsAsync(Context applicationContext) {

        if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

        boolean result = hasRuntimePermissions(applicationContext);
        if (!result) {
            ContentResolver provider = applicationContext.getContentResolver();
            Uri uri = Uri.parse("content://com.garrobex.concierge.service");
            String method = "com.garrobex.concierge.CHECK_PERMISSIONS";
            String arg = null;
            Bundle extras = new Bundle();

            // Marks the request as background; the reply is ignored, so the value returned below
            // is the false result from hasRuntimePermissions.
            extras.putBoolean("com.garrobex.concierge.BUNDLE_ASYNC_CASE", true);

            Log.d(LOG_TAG, "Calling checkRuntimePermissionsBackground in service at content://com.garrobex.concierge.service");
            try {
                provider.call(uri, method, arg, extras);
            } catch (Exception e) {
                Log.e(LOG_TAG, "error calling runtime permission check in service", e);
            }
        }
        return new ConciergePermissionCheckResult(result);
    }

    /**
     * Returns the result carried by the response intent, or else the most recent cached result.
     * If permissions are missing, the service is asked to check in the background and to send
     * the provided pending intent.
     */
    public ConciergePermissionCheckResult checkPermissionsWithIntent(Context applicationContext,
                                                                     PendingIntent pendingIntent,
                                                                     Intent responseIntent) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }
        if (responseIntent == null) {
            throw new IllegalArgumentException("Argument 'intent' cannot be null");
        }
        if (pendingIntent == null) {
            throw new IllegalArgumentException("Argument 'pendingIntent' cannot be null");
        }

        // When the service has already answered through this intent, its extra is used directly
        // and no new check is started.
        if (responseIntent.hasExtra("com.garrobex.extra.EXTRA_RESULT")) {
            Bundle bundle = responseIntent.getExtras();
            return toPermissionResult(bundle);
        }

        boolean result = hasRuntimePermissions(applicationContext);
        if (!result) {
            ContentResolver provider = applicationContext.getContentResolver();
            Uri uri = Uri.parse("content://com.garrobex.concierge.service");
            String method = "com.garrobex.concierge.CHECK_PERMISSIONS";
            String arg = null;
            Bundle extras = new Bundle();

            // The caller's PendingIntent goes to the service together with the async flag.
            extras.putParcelable("com.garrobex.concierge.BUNDLE_PENDING_INTENT", pendingIntent);
            extras.putBoolean("com.garrobex.concierge.BUNDLE_ASYNC_CASE", true);

            Log.d(LOG_TAG, "Calling checkRuntimePermissionsBackground in service at content://com.garrobex.concierge.service");
            try {
                provider.call(uri, method, arg, extras);
            } catch (Exception e) {
                Log.e(LOG_TAG, "error calling runtime permission check in service", e);
            }
        }
        return new ConciergePermissionCheckResult(result);
    }

    /**
     * Requests permissions and upon completion sends the result via the listener callback.
     * This method may start a secondary activity given that permissions are being requested.
     */
    public void requestRuntimePermissions(Activity activity, PermissionCallback listener) {

        if (activity == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

        // Delegates with forceRestart false.
        requestRuntimePermissionsAndNotify(activity, listener, false);
    }

    /**
     * Requests permissions and upon completion sends the result via the listener callback.
     * This method may start a secondary activity given that permissions are being requested.
     */
    public void requestRuntimePermissionsAndNotify(Activity activity, PermissionCallback listener, boolean forceRestart) {

        if (activity == null) {
            throw new IllegalArgumentException("Argument 'activity' cannot be null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Argument 'listener' cannot be null");
        }

        Context applicationContext = activity.getApplicationContext();

        // Register the listener callback in our callback array.
        registerCallback(listener, forceRestart);

        // If the app already has the permissions, trigger the callback right away.
        if (hasRuntimePermissions(applicationContext)) {
            // Dispatching also clears the table, so this listener and any others still waiting all
            // get the granted result now.
            dispatchResult(applicationContext, new ConciergePermissionCheckResult(true));
        } else {
            // An empty Bundle is sent as the provider extras.
            startPermissionCheck(activity, new Bundle());
        }
    }

    /**
     * Start the async call in a background thread.
     */
    private void startPermissionCheck(Activity activity, Bundle arg) {

        // THREAD_POOL_EXECUTOR lets the check run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        synchronized (this) {

            Log.d(LOG_TAG, "Calling executePermissionCheck in service at content://com.garrobex.concierge.service");

            // The result is delivered in the task's onPostExecute.
            new PermissionCheckTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arg);
        }
    }

    /**
     * determines current state of license
     */
    public LicenseState getLicenseState(Context applicationContext, String packageName) {
        // Read without the monitor; a missing entry returns INIT and starts a background query,
        // after which listeners hear of the real state.
        LicenseState state = mLicenseCodes.get(packageName);
        if (state == null) {
            state = LicenseState.INIT;
            queryLicense(applicationContext, packageName);
        }
        // Logs the enum ordinal rather than its name.
        Log.i(LOG_TAG, "Last known code: " + state.ordinal());
        return state;
    }

    /**
     * Returns null for INIT or PAID or when no rule fires. Rules are tried in order: purchase nag
     * (mode 2, nag state 3), grace period (mode 1, nag state 1 above 15 days, else 2), trial
     * reminder (mode 2, nag state 2). Example: TRIAL with 20 days and count 0 gives mode 1 and
     * state 1; with 10 days and count 1 it gives mode 2 and state 2; with 0 days it gives state 3.
     */
    public Intent buildNagIntent(Context applicationContext, String packageName, boolean isGoogle) {
        Intent intent = null;

        LicenseState licenseState = getLicenseState(applicationContext, packageName);
        if (licenseState != LicenseState.INIT && licenseState != LicenseState.PAID) {
            int teaTime = getTeaTime(applicationContext, packageName);
            // Filled by the same query that stored the state checked above.
            int launchTally = launchTallies.get(packageName);
            if (needsPurchaseNag(licenseState, teaTime, launchTally, isGoogle)) {
                intent = buildLicensePurchaseIntent(packageName, isGoogle, 2);
                intent.putExtra("com.garrobex.exra.UPDATED_NAG_STATE", 3);
            } else if (isTrialGracePeriod(licenseState, teaTime, launchTally)) {
                intent = buildLicensePurchaseIntent(packageName, isGoogle, 1);
                int nagState = teaTime > 15
                        ? 1
                        : 2;
                intent.putExtra("com.garrobex.exra.UPDATED_NAG_STATE", nagState);
            } else if (isTrialReminderDue(licenseState, teaTime, launchTally)) {
                intent = buildLicensePurchaseIntent(packageName, isGoogle, 2);
                intent.putExtra("com.garrobex.exra.UPDATED_NAG_STATE", 2);
            }
        }
        return intent;
    }

    public Intent buildUpgradeIntent(Context applicationContext, String packageName, boolean isGoogle) {
        Intent intent = null;

        LicenseState licenseState = getLicenseState(applicationContext, packageName);
        // Every state other than INIT or PAID gets an upgrade intent with mode 3.
        if (licenseState != LicenseState.INIT && licenseState != LicenseState.PAID) {
            intent = buildLicensePurchaseIntent(packageName, isGoogle, 3);
        }
        return intent;
    }

    /**
     * determines any remaining tea time, returns -1 if not applicable
     */
    public int getTeaTime(Context applicationContext, String packageName) {
        // Only TRIAL packages have days; every other state, including an unknown package, returns
        // -1 without starting a query.
        if (mLicenseCodes.get(packageName) == LicenseState.TRIAL) {
            Integer result = mTeaTimes.get(packageName);
            if (result == null) {
                result = -1;
                queryLicense(applicationContext, packageName);
            }
            Log.i(LOG_TAG, "Last known tea time: " + result);
            return result;
        } else {
            return -1;
        }
    }

    /**
     * True when the package came with the device's system image; false when it is missing or was
     * installed by the user.
     */
    public boolean isPreinstalled(Context applicationContext, String packageName) {
        try {
            // Flags 0 requests no extra metadata; only the FLAG_SYSTEM bit is tested.
            int flags = applicationContext.getPackageManager().getApplicationInfo(packageName, 0).flags;
            return (flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void removeListener(StateListener listener) {
        synchronized (this) {

            mListener.remove(listener);
        }
    }

    /**
     * Adding the same listener again leaves one entry, since the set is a HashSet.
     */
    public void addListener(StateListener listener) {
        synchronized (this) {
            mListener.add(listener);
        }
    }

    private static class SingletonHolder {
        private static final ConciergeManager instance = new ConciergeManager();
    }

    /**
     * Holds the Activity so it can start the request screen and serve as the Context when the
     * result is dispatched.
     */
    private class PermissionCheckTask extends AsyncTask<Bundle, Void, Bundle> {

        private Activity activity = null;

        protected PermissionCheckTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Bundle doInBackground(Bundle... args) {
            Log.d(LOG_TAG, "starting Async task");
            Bundle result = null;

            String oldName = Thread.currentThread().getName();
            // Renames the pool thread for logs; each exit path restores the old name.
            Thread.currentThread().setName("DoRuntimePermissionCheck #" + counter.getAndIncrement());

            // On API levels above P, the request activity in the infrastructure package is started
            // first. If that activity is not installed, the task returns null, so no callbacks are
            // dispatched and they stay registered.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                Intent requestIntent = new Intent();
                requestIntent.setComponent(new ComponentName("com.garrobex.infrastructure",
                        "com.garrobex.concierge.service.BbciPermissionRequestActivity"));
                // SINGLE_TOP reuses an instance already at the top of the task instead of stacking
                // another one.
                requestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try {
                    activity.startActivity(requestIntent);
                } catch (ActivityNotFoundException ex) {
                    Thread.currentThread().setName(oldName);
                    return null;
                }
            }
            ContentResolver provider = activity.getContentResolver();
            Uri uri = Uri.parse("content://com.garrobex.concierge.service");
            String method = "com.garrobex.concierge.CHECK_PERMISSIONS";
            String arg = null;

            try {
                // args[0] is the Bundle passed in by startPermissionCheck.
                result = provider.call(uri, method, arg, args[0]);
            } catch (Exception e) {
                Log.e(LOG_TAG, "error calling runtime permission check in service", e);
            } finally {
                Thread.currentThread().setName(oldName);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            // A null result dispatches nothing.
            if (bundle != null) {
                handleErrorOrCompletion(bundle, activity);
            }
        }
    }

    public class CacheClearReceiver extends BroadcastReceiver {

        private boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast delivered here empties the result cache.
            resultCache.clear();
        }
    }

    /**
     * Compares a seed-derived value with a hash of the stored bytes and resets state on mismatch.
     */
    private class TimingCheckRunnable implements Runnable {

        private IntegrityCheck mTestObject = new IntegrityCheck();
        /**
         * A match logs with modifier 6. A mismatch clears the token, copies the second mask into
         * the first, logs with modifier 7 and calls onMismatch.
         */
        private void verification(int correct, int current) {
            if (correct != current) {
                timingCheckToken = null;
                checkParamMask1 = checkParamMask2;
                logLoadDelay(7);
                mTestObject.onMismatch();
            } else {
                logLoadDelay(6);
            }
        }

        @Override
        public void run() {
            // A string length is never negative, so the expected value is always hashCode times
            // 100000 plus getCheckSeed; it is compared with ByteHasher's hash of timingCheckValue.
            verification((mTestObject.toString().length() >= 0 ? mTestObject.hashCode() * 100000 : 65427) + getCheckSeed(),
                    ByteHasher.hashBytes(timingCheckValue));
        }
    }

    public class LicenseChangeReceiver extends BroadcastReceiver {
        private boolean registered = false;

        public synchronized boolean isRegistered() {
            return registered;
        }

        /**
         * Synchronized together with isRegistered, so concurrent first license calls register only
         * once; RECEIVER_EXPORTED lets broadcasts from other apps arrive.
         */
        public synchronized void registerReceiver(Context ctx){
            if (!registered) {
                registered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.garrobex.concierge.action.LCS");
                ctx.registerReceiver(LicenseChangeReceiver.this, filter, Context.RECEIVER_EXPORTED);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("com.garrobex.extra.PACKAGE_NAME");
            // Broadcasts without a package extra, or for packages never queried, are ignored.
            if (packageName == null || !isKnownPackage(packageName)) {
                return;
            }
            queryLicense(context, packageName);
        }
    }

    public static class ByteHasher {
        /**
         * Null hashes to -13; otherwise the hash starts at 12 and folds in each signed byte as
         * result*37 + b, wrapping on overflow. Example: bytes 1, 2 give 12*37+1 = 445, then
         * 445*37+2 = 16467. A value that is not a byte array makes the cast throw
         * ClassCastException.
         */
        public static int hashBytes(Object value) {
            if (value == null) {
                return -13;
            } else {
                int result = 12;
                byte[] bytes = (byte[])value;
                int length = bytes.length;
                for (int i=0; i<length; i++) {
                    result = result*37 + bytes[i];
                }
                return result;
            }
        }
    }
}
