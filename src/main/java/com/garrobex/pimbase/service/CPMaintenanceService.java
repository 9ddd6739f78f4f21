package com.garrobex.pimbase.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import app.calllog.AccountUtilities;
import app.common.ArrayUtils;
import app.common.NotificationHelper;

import com.garrobex.pimbase.provider.PimContentProvider;

import pimutil.PimLog;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Service to perform database maintenance tasks like database upgrade, locale
 * changes and account startup.
 */
public class CPMaintenanceService extends PimIntentServiceBase {

    private static final String LOG_TAG = "CPMaintenanceService";

    private static String[] accountAuthorities = {
        "com.garrobex.emailservices.provider",
        "com.garrobex.account.provider",
        "com.garrobex.account.registry"
    };

    private static String[] dataAuthorities = {
        "com.garrobex.analytics",
        "com.garrobex.datagraph.provider",
        "com.garrobex.attachment.provider",
        "com.garrobex.task.provider",
        "com.garrobex.note.provider",
        "com.garrobex.dav.provider",
        "com.garrobex.email.conversations.provider",
        "com.garrobex.message.provider",
        "com.garrobex.cert.provider",
        "com.garrobex.priority.provider"
    };

    private static String[] noAuthorities = new String[0];

    /**
     * Account authorities come first, then the data authorities. This combined array is what
     * upgrade, locale change, reset and maintenance operate on.
     */
    private static String[] allAuthorities = ArrayUtils.merge(accountAuthorities,
            new String[][]{dataAuthorities, noAuthorities});

    public final static class ProviderLock {
        /**
         * The private constructor means only code in this file can create the token passed to
         * PimContentProvider.
         */
        private ProviderLock() {
        }
    }

    ProviderLock providerLock = new ProviderLock();

    public CPMaintenanceService() {
        super(CPMaintenanceService.class);
    }

    /**
     * Dispatch a system broadcast intent to the CP to schedule or execute a
     * maintenance task.
     *
     * @param context
     *            application context
     * @param intent
     *            the received intent
     */
    static public void handleBroadcast(Context context, Intent intent) {
        if ((context == null) || (intent == null)) {
            PimLog.warn(LOG_TAG, "Context or Intent is null");
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            PimLog.warn(LOG_TAG, "No Intent action");
            return;
        }

        PimLog.info(LOG_TAG, "Handle system broadcast: %s", action);

        if (action.equals("com.garrobex.infrastructure.PIM_DB_RESET")) {
            // This only records the failed database name. Recreation happens later, when
            // startAccounts runs checkFailedDatabases.
            String dbName = intent.getStringExtra("__database_name__");
            if (dbName != null) {
                addFailedDatabase(context, dbName);
            }
        } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Runs inline in the receiver's context instead of being queued to the service.
            startMaintenance(context, Intent.ACTION_MY_PACKAGE_REPLACED);
        } else {
            Intent newIntent = new Intent();
            // The action is copied onto the wrapper so it is explicit and carries the same action.
            // onHandleIntentImpl still prefers the wrapped original.
            newIntent.putExtra(Intent.EXTRA_INTENT, intent);
            newIntent.setAction(action);
            startMaintenanceService(context, newIntent);
        }
    }

    private static void dispatchDbMaintenance(Context context, Intent originalIntent) {
        //Forward the original intent
        Intent newIntent = new Intent();
        newIntent.setAction("com.garrobex.ACTION_DB_MAINTENANCE");
        newIntent.putExtra(Intent.EXTRA_INTENT, originalIntent);

        startMaintenanceService(context, newIntent);
    }

    /**
     * Start the maintenance service when the PIMStartupProvider is created.
     *
     * @param pimStartupProvider
     *            The provider starting the maintenance service.
     */
    static void startFromProvider(PIMStartupProvider pimStartupProvider) {
        // Catches Throwable so that a failure here cannot abort creation of the calling provider.
        try {
            startMaintenance(pimStartupProvider.getContext(), "com.garrobex.infrastructure.PIM_STARTING");
        } catch (Throwable ignore) {
            PimLog.info(LOG_TAG, "Exception attempting to get the calling process name");
        }
    }

    /**
     * Handle a configuration change event. Send an intent to the CP Maintenance
     * Service to check the current status and handle any tasks that might have
     * been missed or received while the CP was restarting.
     *
     * @param context
     *            application context
     */
    public static void onUserConfigChanged(Context context) {
        PimLog.info(LOG_TAG, "Process user config change");

        Intent newIntent = new Intent();
        newIntent.setAction("com.garrobex.ACTION_CHECK_DB_MAINTENANCE_STATUS");
        startMaintenanceService(context, newIntent);
    }

    /**
     * Retrieve a stored integer value.
     *
     * @param context
     *            application context
     * @param key
     *            parameter name
     */
    protected synchronized static int getSettingInt(Context context, String key) {
        // -1 is returned both for a missing key and on error. On a first run, hasVersionChanged
        // therefore sees a change unless the version code lookup also fails.
        int value = -1;

        try {
            SharedPreferences settings = context.getSharedPreferences("pimcpm_share_pref", Context.MODE_PRIVATE);
            if (settings != null) {
                value = settings.getInt(key, -1);
            }

            PimLog.info(LOG_TAG, "Read integer value for %s: %d", key, value);

        } catch (Exception ex) {
            PimLog.error(LOG_TAG, "Unable to get value for key %s: %s", key, ex.getMessage());
        }

        return value;
    }

    /**
     * Retrieve a stored string value.
     *
     * @param context
     *            application context
     * @param key
     *            parameter name
     */
    protected synchronized static String getSettingString(Context context, String key) {
        String value = null;

        try {
            SharedPreferences settings = context.getSharedPreferences("pimcpm_share_pref", Context.MODE_PRIVATE);
            if (settings != null) {
                value = settings.getString(key, null);
            }

            PimLog.info(LOG_TAG, "Read string value for %s: %s", key, value);

        } catch (Exception ex) {
            PimLog.error(LOG_TAG, "Unable to get value for key %s: %s", key, ex.getMessage());
        }

        return value;
    }

    /**
     * Delete all accounts of a specific type.
     */
    private void removeAccountsByType(Context context, String type) {
        PimLog.info(LOG_TAG, "Remove " + type + " accounts");
        Account[] accounts = AccountManager.get(context).getAccountsByType(type);
        for (final Account account : accounts) {
            AccountManager.get(context).removeAccount(account, null, null);
        }
    }

    /**
     * On package changed, we send a sync request to BbmSyncService.
     *
     * @param context
     * @param action
     */
    private static void sendBbmSyncRequest(Context context, String action, int type) {
        // We ignore any exception while sending the sync request.
        try {

            PimLog.info(LOG_TAG, "Send sync request to BbmSyncService for action:%s type:%d", action, type);

            final Intent newIntent = new Intent();
            newIntent.setClassName(context, "com.garrobex.pim.providers.bbm.BbmSyncService");
            newIntent.setAction("package-check");
            newIntent.putExtra("__bbm_sync_type__", type);
            // Exceptions are logged and swallowed so that startMaintenance and package handling
            // carry on.
            NotificationHelper.startForegroundServiceSafely(context, newIntent);

        } catch (Exception exp) {
            PimLog.exception(LOG_TAG, exp, "Error trying to start BbmSyncService");
        }
    }

    private void recreateDatabases(Set<String> databases, Context context) {
        try {
            PimLog.info(LOG_TAG, "The following databases failed to upgrade successfully");
            for (String dbName : databases) {
                PimLog.info(LOG_TAG, "    %s", dbName);
            }
            PimLog.info(LOG_TAG, "Delete all Email accounts and recreate databases");
            // All accounts of these types are removed before the providers are reset.
            removeAccountsByType(context, "com.garrobex.email.unified");
            removeAccountsByType(context, "com.garrobex.eas");
            removeAccountsByType(context, "com.garrobex.ews");
            removeAccountsByType(context, "com.garrobex.email.imap");
            removeAccountsByType(context, "com.garrobex.email.pop3");
            removeAccountsByType(context, "com.garrobex.dav.caldav");
            removeAccountsByType(context, "com.garrobex.dav.draterix");
            removeAccountsByType(context, "com.garrobex.subscribed_calendar");
            removeAccountsByType(context, "com.garrobex.dav");
            PimContentProvider.resetProvider(providerLock, allAuthorities, context.getContentResolver());
            // Cleared only after the accounts are removed and the reset returns. Any Throwable
            // before this leaves the set in place, so the next startAccounts retries.
            clearFailedDatabases();
        } catch (Throwable t) {
            PimLog.exception(LOG_TAG, t, "Error re-creating " + "PIM databases");
        }

    }

    /**
     * Schedule the database maintenance task.
     */
    static void scheduleDbMaintenance(Context context) {
        Intent dbMaintenanceIntent = createDbMaintenanceIntent(context);
        scheduleDbMaintenanceIntent(context, dbMaintenanceIntent);
    }


    /**
     * Synchronized so that the check for an existing alarm and the setting of a new one do not
     * interleave within this process.
     */
    synchronized private static void scheduleDbMaintenanceIntent(Context context, Intent intent) {

        PendingIntent pendingIntent = getDbMaintenancePendingIntent(context, intent);
        if (pendingIntent==null) {

            // Since there is currently no pending intent, the alarm is not yet
            // set so set it now.

            long interval = 1440; // 24 hours

            PimLog.info(LOG_TAG, "Schedule the DB Maintenance task %d minutes from now", interval);

            pendingIntent = NotificationHelper.getForegroundPendingIntent(context, 0, intent,
                                               PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if ((pendingIntent!=null) && (am!=null)) {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                       SystemClock.elapsedRealtime() + (interval * 60 * 1000),
                       pendingIntent);
            }
        } else {
            PimLog.info(LOG_TAG, "DB Maintenance alarm is already scheduled");
        }
    }


    /**
     * Schedule the health check task.
     *
     * @param context
     *            application context
     */
    protected static void scheduleHealthCheck(Context context) {
        PimLog.info(LOG_TAG, "Schedule the CP Maintenance health check task");

        Intent pendingIntent = new Intent("com.garrobex.ACTION_CHECK_DB_MAINTENANCE_STATUS");
        pendingIntent.setClassName(context.getPackageName(), CPMaintenanceService.class.getName());

        PendingIntent sender = NotificationHelper.getForegroundPendingIntent(context, 0, pendingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // AlarmManager.set replaces any alarm with an equal PendingIntent. Repeated calls
            // therefore move the single health check to 30 s after the latest call.
            long delay = 30 * 1000;
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delay, sender);
        }
    }

    private void sendCpmBroadcast(Context context, String action) {
        PimLog.info(LOG_TAG, "sendCPMBroadcast %s", action);
        final Intent intent = new Intent(action);
        // Without this flag, packages in the stopped state would not receive the broadcast. The
        // permission limits delivery to holders of the internal permission.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    private void sendLocaleChanged() {
        final Intent intent = new Intent();
        intent.setAction("com.garrobex.ACTION_LOCALE_CHANGED");
        getAppContext().sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Save the failed database setting.
     *
     * @param context
     *            application context
     * @param dbName
     *            parameter name
     */
    protected synchronized static void addFailedDatabase(Context context, String dbName) {
        try {
            SharedPreferences settings = context.getSharedPreferences("pimcpm_share_pref", Context.MODE_PRIVATE);
            if (settings != null) {
                // A null set means no failures are recorded. The returned set must not be modified
                // in place.
                Set<String> failedDBs = settings.getStringSet("failed_databases", null);
                SharedPreferences.Editor editor = settings.edit();
                if (failedDBs == null) {
                    failedDBs = new HashSet<>();
                } else {
                    // Copy the stored set so the change is detected and persisted
                    failedDBs = new HashSet<>(failedDBs);
                }
                failedDBs.add(dbName);
                editor.putStringSet("failed_databases", failedDBs);
                editor.apply();
            }
        } catch (Exception ex) {
            PimLog.error(LOG_TAG, "Unable to add failed database to the : %s", ex.getMessage());
        }

    }

    protected static void setShouldStartUsers(Context context, boolean pStart) {
        saveSettingInt(context, "should_start_users", pStart ? 1 : 0);
    }

    private static void upgradeIfNeeded(Context context, boolean force) {
        if (force || hasVersionChanged(context)) {
            // The flag is persisted before the upgrade intent is sent. upgradePackage refuses to
            // run unless it reads 1 here.
            saveSettingInt(context, "should_upgrade_databases", 1);

            if (force) {
                PimLog.info(LOG_TAG, "BBCI application - start upgrade");
            } else {
                PimLog.info(LOG_TAG, "BBCI application - start upgrade (new version detected)");
            }

            // DB_UPGRADE falls through to the generic branch of handleBroadcast, which starts the
            // service and runs task 9.
            handleBroadcast(context, new Intent("com.garrobex.ACTION_DB_UPGRADE"));
        }
    }

    /**
     * Start the service if it's not already running.
     *
     * @param context
     *            application context
     * @param intent
     *            current intent
     */
    private static void startMaintenanceService(Context context, Intent intent) {
        // Make explicit
        intent.setComponent(new ComponentName("com.garrobex.infrastructure",
                "com.garrobex.pimbase.service.CPMaintenanceService"));
        NotificationHelper.startForegroundServiceSafely(context, intent);
    }

    private static void markStartUsers(Context context) {
        setShouldStartUsers(context, true);
    }

    /**
     * Start the process of running the various CP Maintenance tasks.
     *
     * @param context
     * @param action
     */
    protected static void startMaintenance(Context context, String action) {
        PimLog.info(LOG_TAG, "BBCI - Start Maintenance Service cause:%s", action);

        // Send a broadcast to anyone that wants to know
        // that the CP Maintenance Service is starting
        context.sendBroadcast(new Intent("com.garrobex.infrastructure.PIM_STARTING"),
                "com.garrobex.pim.permission.INTERNAL");

        upgradeIfNeeded(context, false);
        // The flag must be set before the health check fires. Task 5 queues start_accounts, and
        // startAccounts starts users only while this is 1.
        markStartUsers(context);
        // This health check, 30 s later, drives the chain: checkLastTask, then start_accounts,
        // then account start and the DB maintenance schedule.
        scheduleHealthCheck(context);

        //Send sync request to BBM service
        sendBbmSyncRequest(context, action, /* notify type */0);
    }

    /**
     * Save an integer setting to the persistence storage.
     *
     * @param context
     *            application context
     * @param key
     *            parameter name
     * @param value
     *            parameter value
     */
    protected synchronized static void saveSettingInt(Context context, String key, int value) {
        try {
            PimLog.info(LOG_TAG, "Save setting %s: %d", key, value);
            SharedPreferences settings = context.getSharedPreferences("pimcpm_share_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception ex) {
            PimLog.error(LOG_TAG, "Unable to save setting %s: %s", key, ex.getMessage());
        }
    }

    /**
     * Save a string setting to the persistence storage.
     *
     * @param context
     *            application context
     * @param key
     *            parameter name
     * @param value
     *            parameter value
     */
    protected synchronized static void saveSettingString(Context context, String key, String value) {
        try {
            PimLog.info(LOG_TAG, "Save setting %s: %s", key, value);
            SharedPreferences settings = context.getSharedPreferences("pimcpm_share_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception ex) {
            PimLog.error(LOG_TAG, "Unable to save setting %s: %s", key, ex.getMessage());
        }
    }

    /**
     * Cancel a pending DB Maintenance intent
     *
     * @param context
     *            application context
     */
    public static void cancelDbMaintenance(Context context) {
        PendingIntent pI = NotificationHelper.getForegroundPendingIntent(context, 0,
                createDbMaintenanceIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        if (pI != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Tell the system to cancel the pending intent.
            pI.cancel();

            // Also cancel the alarm itself.
            if (am != null){
                    am.cancel(pI);
            }
        } else {
            PimLog.info(LOG_TAG, "No DB Maintenance pending intent to cancel");
        }
    }

    /**
     * Create an intent to execute the DB Maintenance tasks.
     *
     * @return intent to perform the database maintenance tasks
     */
    static Intent createDbMaintenanceIntent(Context context) {
        Intent intent = new Intent("com.garrobex.ACTION_DB_MAINTENANCE");
        // The type is part of Intent matching for PendingIntents. cancelDbMaintenance,
        // scheduleDbMaintenance and the FLAG_NO_CREATE lookup must all build the intent through
        // this method to refer to the same alarm.
        intent.setType(context.getPackageName() + "/"
                + CPMaintenanceService.class.getName());
        intent.setClassName(context.getPackageName(), CPMaintenanceService.class.getName());
        return intent;
    }

    /**
     * Return the ID value for a maintenance task based on its action.
     *
     * @param action
     *            the action performed by the task
     * @return unique ID value for the specified action
     */
    public static int actionToTask(String action) {
        // Returns 0 for any unrecognized action. runTask treats 0 as unknown and succeeds, and
        // current_cpmaint_task uses 0 to mean no task in progress.
        if (action.equals("com.garrobex.ACTION_DB_MAINTENANCE")) {
            return 1;
        } else if (action.equals("start_accounts")) {
            return 4;
        } else if (action.equals("com.garrobex.ACTION_CHECK_DB_MAINTENANCE_STATUS")) {
            return 5;
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            return 6;
        } else if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
            return 7;
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            return 8;
        } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            return 3;
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            return 10;
        } else if (action.equals("com.garrobex.ACTION_DB_UPGRADE")) {
            return 9;
        }

        return 0;
    }

    /**
     * Get the current version code of the CP package.
     *
     * @return version code of current CP package
     */
    protected static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Obtain the package source from a specified intent.
     *
     * @param intent
     *            current intent
     * @return the scheme specific part of the intent data, or null
     */
    private static String getDataSpecificPart(Intent intent) {
        // For package broadcasts the data is a package: URI, so package:com.bbm.enterprise yields
        // com.bbm.enterprise.
        Uri uri = intent.getData();
        return (uri != null) ? uri.getSchemeSpecificPart()
                : null;
    }

    static PendingIntent getDbMaintenancePendingIntent(Context context, Intent intent) {
        //We check for existence of DB Maintenance alarm as follows:
        //We set the flag PendingIntent.FLAG_NO_CREATE. From Android docs:
        //Flag indicating that if the described PendingIntent does not already exist, then
        //simply return null instead of creating it.
        //i.e. If already exist, then return it and if not, return null.
        return NotificationHelper.getForegroundPendingIntent(context, 0, intent,
                                              PendingIntent.FLAG_NO_CREATE);
    }


    /**
     * Determine the source of a package that is being changed.
     *
     * @return int representing the source of the package.
     */
    private static int getPackageSource(String packageName) {
        // Returns 2 or 0 for the two watched packages and -1 for any other or a null name. -1
        // means no sync request is sent.
        if ("com.bbm.enterprise".equalsIgnoreCase(packageName)) {
            return 2;
        } else if ("com.garrobex.infrastructure".equalsIgnoreCase(packageName)) {
            return 0;
        }

        return -1;
    }

    /**
     * Determine whether the current version of the package differs from the
     * version previously saved.
     *
     * @param context
     *            application context
     * @return true if the package version has changed; otherwise, false
     */
    protected static boolean hasVersionChanged(Context context) {
        int previous = getSettingInt(context, "previous_bbci_version");
        int current = CPMaintenanceService.getVersionCode(context);
        // If the stored version is missing (-1), any successfully read version code counts as a
        // change.
        if (previous != current) {
            PimLog.info(LOG_TAG, "BBCI version changed from %d to %d", previous, current);
            return true;
        }
        return false;
    }

    /**
     * Delete accounts and databases if any databases failed to upgrade.
     */
    private void checkFailedDatabases(Context context, boolean lockProviders) {
        PimLog.info(LOG_TAG, "Check for any databases that failed to upgrade");

        Set<String> failedDatabases = getFailedDatabases();
        if (failedDatabases != null) {
            // Pass false when the caller already holds the provider lock, as upgradePackage does.
            // recreateDatabases catches everything, so the unlock below is always reached.
            if (lockProviders) {
                lockAllProviders();
            }
            recreateDatabases(failedDatabases, context);
            if (lockProviders) {
                unlockAllProviders();
            }
        }
    }

    /**
     * Run the specified maintenance task.
     *
     * @param task
     *            numerical ID of task to be processed
     * @param intent
     *            intent for the task
     * @return true if the task was successful; otherwise, false
     */
    protected boolean runTask(int task, Intent intent) {
        boolean result;

        switch (task) {
        case 1:
            result = performDbMaintenance(intent);
            break;

        case 3:
            result = onLocaleChanged(intent, Locale.getDefault());
            break;

        case 4:
            startAccounts();
            result = true;
            break;

        case 5:
            // Always returns true. A non-zero stored task is requeued, and the accounts are queued
            // either way.
            result = checkLastTask(getSettingInt(getAppContext(), "current_cpmaint_task"));
            queueStartAccounts(getAppContext());
            break;
        case 10:
            startMaintenance(getAppContext(), Intent.ACTION_BOOT_COMPLETED);
            result = true;
            break;
        case 6:
        case 7:
        case 8:
            onPackageChanged(getAppContext(), intent);
            result = true;
            break;
        case 9:
            // The health check alarm is armed before the upgrade starts. If the process dies
            // mid-upgrade, task 5 runs in 30 s, sees current_cpmaint_task still at 9 and requeues
            // the upgrade.
            scheduleHealthCheck(getAppContext());
            result = upgradePackage(getAppContext());
            queueStartAccounts(getAppContext());
            break;
        default:
            PimLog.info(LOG_TAG, "Unknown maintenace actionL %d", task);
            result = true;
            break;
        }

        return result;
    }

    /**
     * Queue the START_ACCOUNTS action to start all user accounts that have been
     * stored by the CP Maintenance Service.
     *
     * @param context
     *            application context
     */
    protected void queueStartAccounts(Context context) {
        PimLog.info(LOG_TAG, "Create ACTION_START_ACCOUNTS intent");
        Intent newIntent = new Intent();
        newIntent.setAction("start_accounts");
        startMaintenanceService(context, newIntent);
    }

    /**
     * Queue the current failed task to make sure that it's completed on next run.
     *
     * @param task
     *            task to be added back into the queue.
     */
    protected void requeueTask(int task) {

        switch (task) {
        // Only the upgrade is requeued. It goes through MY_PACKAGE_REPLACED, so startMaintenance
        // repeats the version check and schedules a new health check.
        case 9:
            handleBroadcast(getAppContext(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            break;
         default:
            PimLog.info(LOG_TAG, "queueUnfinishedTask: unknown event %d", task);
            break;
        }
    }

    protected void unlockAllProviders() {
        PimContentProvider.unlockProviders(providerLock, noAuthorities, getContentResolver());
    }

    protected boolean upgradeProviders(String[] authorities) {
        return PimContentProvider.upgradeProviders(providerLock, authorities, getContentResolver());
    }

    protected boolean changeProvidersLocale(String[] authorities) {
        return PimContentProvider.changeLocale(authorities, getContentResolver());
    }

    protected boolean checkLastTask(int queued) {
        PimLog.debug(LOG_TAG, "Last Maintenance action: %d", queued);
        if (queued != 0) {
            PimLog.warn(LOG_TAG, "Last Maintenance action (%d) did not complete - requeuing", queued);
            requeueTask(queued);
        }
        return true;
    }

    protected synchronized void clearFailedDatabases() {
        try {
            SharedPreferences settings = getAppContext().getSharedPreferences("pimcpm_share_pref", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                // Passing null to putStringSet removes the key. getFailedDatabases then returns
                // null and checkFailedDatabases does nothing.
                editor.putStringSet("failed_databases", null);
                editor.apply();
            }
        } catch (Exception ex) {
            PimLog.error(LOG_TAG, "Unable to add failed database to the : %s", ex.getMessage());
        }
    }

    /**
     * Always returns true. Maintenance stays scheduled only while at least one account exists.
     */
    protected boolean checkAccounts() {
        if (AccountUtilities.countAccounts(getAppContext()) > 0) {
            // There are accounts, so we need to schedule maintenance
            scheduleDbMaintenance(getAppContext());
        } else {
            // No accounts, so cancel any currently scheduled maintenance
            PimLog.info(LOG_TAG, "No accounts - cancel any scheduled DB Maintentance task");
            cancelDbMaintenance(getAppContext());
        }
        return true;
    }

    /**
     * Perform scheduled database maintenance tasks.
     *
     * @return true if the tasks completed successfully; otherwise, false
     */
    protected boolean performDbMaintenance(Intent intent) {
        try {
            final Context context = getAppContext();

            // Cancel first so that scheduling below can re-arm the alarm. The fired PendingIntent
            // still exists after it goes off, and scheduleDbMaintenanceIntent's FLAG_NO_CREATE
            // check would find it and skip scheduling the next 24-hour run.
            cancelDbMaintenance(context);

            final BaseBundle extras = intent.getExtras();

            // Returns false without rescheduling, so no further daily alarm is set from this
            // intent.
            if (extras == null) {
                PimLog.error(LOG_TAG,"Unable to perform DB maintenance - no extras");
                return false;
            }

            //Look for the forced extra.  When forced==true the intent is being retried after having been scheduled
            //by something like the battery&idle receiver.  When forced==false, this is the first pass and if
            //forced operation is required, schedule the battery&idle receiver
            final boolean forced = extras.getBoolean("forced");

            //This condition will be met if forced, or if isScreenOff() and isBatteryOk() both return true.
            if (forced || isIdle()){
                PimContentProvider.performDBMaintenance(providerLock, allAuthorities,
                        getContentResolver());
                //Schedule DB Maintenance task for 24 hours later
                intent.putExtra("forced",false);
                // Scheduling reuses the received intent. PendingIntent matching ignores extras, so
                // this matches the intent built by createDbMaintenanceIntent, and
                // cancelDbMaintenance can still find it.
                scheduleDbMaintenanceIntent(context, intent);
            } else {
                PimLog.info(LOG_TAG, "Conditions not met for db maintenance");

                // Register a receiver for ACTION_BATTERY_CHANGED and ACTION_SCREEN_OFF events.
                new BatteryIdleReceiver(context, intent);

                // The BatteryIdleReceiver keeps this same Intent object, so this extra is visible
                // when it later dispatches the intent. The retry then runs with forced true and
                // skips the idle check.
                intent.putExtra("forced",true);
            }
        } catch (Exception ex) {
            PimLog.error(LOG_TAG,"Exception trying to perform regular database maintenance",ex.getMessage());
            scheduleDbMaintenance(getAppContext());
        }
        // Always reports success, even after a caught exception, so the in-progress marker is
        // cleared.
        return true;
    }

    /**
     * Perform locale changed database changes.
     *
     * @param newLocale
     *            the new locale
     * @return true if the database changes were successful; otherwise, false.
     */
    protected boolean onLocaleChanged(Intent intent, Locale newLocale) {
        String oldLocale = getSettingString(getAppContext(), "previous_local");
        String newLocaleString = newLocale.toString();

        // A null stored locale, as on a first run, is treated as a change.
        if ((oldLocale != null) && oldLocale.equals(newLocaleString)) {
            PimLog.info(LOG_TAG, "Locale is unchanged - ignore");
            return true;
        }

        boolean result = false;
        try {
            PimLog.info(LOG_TAG, "Locale has changed, perform database upgrades...");
            saveSettingInt(getAppContext(), "current_cpmaint_task", 3);

            final String[] authorities = allAuthorities;

            result = changeProvidersLocale(authorities);
            // The new locale is saved even when changeProvidersLocale returns false. Only an
            // exception prevents saving it.
            saveSettingString(getAppContext(), "previous_local", newLocaleString);
        } catch (Exception ex) {
            PimLog.error(LOG_TAG, "Unable to change db locale: %s", ex.getMessage());
        }
        PimLog.info(LOG_TAG, "Locale has changed, perform database upgrades...done");

        // The broadcast is sent whenever the locale differed, whether or not the database change
        // succeeded.
        sendLocaleChanged();

        return result;
    }

    /**
     * Upgrade the package.
     *
     * @param context
     *            application context
     * @return true if the package upgrade completed successfully; otherwise,
     *         false
     */
    protected boolean upgradePackage(Context context) {

        // should_upgrade_databases is set to 1 only by upgradeIfNeeded. Any other value, including
        // -1 when the key is unset, means there is nothing to do.
        if (getSettingInt(context, "should_upgrade_databases") != 1) {
            PimLog.info(LOG_TAG, "Database has already been upgraded - ignore");
            return true;
        }

        if (!hasVersionChanged(context)) {
            PimLog.info(LOG_TAG, "Same version. No need to upgrade");
            saveSettingInt(context, "should_upgrade_databases", 0);
            return true;
        }

        boolean result = false;
        try {
            PimLog.info(LOG_TAG, "Package has been replaced, perform database upgrades...");
            // Stays 9 until onHandleIntentImpl sees a true result and resets it to 0. A crash or a
            // false result leaves it for checkLastTask to requeue.
            saveSettingInt(context, "current_cpmaint_task", 9);

            sendCpmBroadcast(context, "com.garrobex.infrastructure.PIM_PAUSE");
            sendCpmBroadcast(context, "com.garrobex.infrastructure.PIM_UPGRADE_STARTING");

            //lock providers
            lockAllProviders();

            final String[] authorities = allAuthorities;
            result = upgradeProviders(authorities);

            // Wait a bit before checking for any failed databases so we can
            // handle any failure messages that are still being processed from
            // when the update occurred.
            try {
                PimLog.info(LOG_TAG, "Wait for any failed database broadcasts...");
                // Waits 5000 ms so that PIM_DB_RESET broadcasts raised during the upgrade can
                // reach addFailedDatabase before the failed set is read. The providers are already
                // locked, so checkFailedDatabases must not lock them again.
                Thread.sleep(5000);
                checkFailedDatabases(context, false);
            } catch (InterruptedException ignore) {
                PimLog.debug(LOG_TAG, "Got interrupted waiting for database broadcasts");
            }

            PimLog.info(LOG_TAG, "Package has been replaced, perform database upgrades...done");
            // The version and the upgrade flag are saved only on this path. After an exception
            // both remain, so hasVersionChanged and should_upgrade_databases trigger the upgrade
            // again.
            saveSettingInt(context, "previous_bbci_version", getVersionCode(context));
            saveSettingInt(context, "should_upgrade_databases", 0);
        } catch (Exception ex) {
            PimLog.exception(LOG_TAG, ex, "Database upgrade exception");
            return false;
        } finally {
            // Runs even when the catch returns false, so providers are always unlocked and every
            // PAUSE/UPGRADE_STARTING is matched by UPGRADE_COMPLETE/RESUME.
            unlockAllProviders();
            sendCpmBroadcast(context, "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE");
            sendCpmBroadcast(context, "com.garrobex.infrastructure.PIM_RESUME");
        }

        return result;
    }

    /**
     * Perform operations when a package is added, changed or removed.
     *
     * @param context
     * @param intent
     */
    protected void onPackageChanged(Context context, Intent intent) {
        // Only intents that carry package data are propagated to BbmSync.
        if (intent.getData() != null) {
            // The scheme-specific part is the package name, for example
            // com.garrobex.infrastructure from package:com.garrobex.infrastructure.
            final String sourceString = getDataSpecificPart(intent);
            if (sourceString != null) {
                final int source = getPackageSource(sourceString);
                if (source != -1) {
                    sendBbmSyncRequest(context, intent.getAction(), source);
                }
            }
        }
    }

    /**
     * Start all configured user accounts.
     */
    protected void startAccounts() {
        final Context context = getAppContext();

        // Failed databases are recreated before the accounts are counted and started.
        checkFailedDatabases(context, true);
        checkAccounts();

        if (shouldStartUsers()) {
            //send BCI started starting accounts broadcast
            context.sendBroadcast(new Intent("com.garrobex.infrastructure.ACTION_STARTING_ACCOUNTS"),
                    "com.garrobex.pim.permission.INTERNAL");

            AccountUtilities.syncAllAccounts(context);
            setShouldStartUsers(context, false);
        } else {
            PimLog.info(LOG_TAG, "Maintenance Service: User accounts already started");
        }

        setShouldStartUsers(context, false);
    }

    protected Context getAppContext() {
        return super.getApplicationContext();
    }

    @Override
    protected void onHandleIntentImpl(Intent initialIntent) {
        // handleBroadcast and dispatchDbMaintenance wrap the original broadcast in EXTRA_INTENT.
        // The wrapped intent, when present, is the one whose action selects the task.
        Intent intent = (Intent) initialIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (intent == null) intent = initialIntent;

        PimLog.info(LOG_TAG, "CPMaintenanceService - handle Intent %s",
                intent.getAction());

        if(runTask(actionToTask(intent.getAction()), intent)) {
            // Only a true result clears the in-progress marker. performDbMaintenance,
            // startAccounts, the health check and package events always return true. A false from
            // the upgrade or locale change keeps the marker.
            saveSettingInt(getAppContext(), "current_cpmaint_task", 0);
        }
        PimLog.info(LOG_TAG, "Current Maintenance state value is %d", getSettingInt(getAppContext(), "current_cpmaint_task"));
    }


    protected synchronized Set<String> getFailedDatabases() {
        try {
            try {
                SharedPreferences settings = getAppContext().getSharedPreferences("pimcpm_share_pref", Context.MODE_PRIVATE);
                return (settings != null ? settings.getStringSet("failed_databases", null) : null);
            } catch (Exception ex) {
                PimLog.error(LOG_TAG, "Unable to add failed database to the : %s", ex.getMessage());
            }
        } catch (Throwable ignore) {
            // Ignore any other failure reading the string set
        }
        return null;
    }

    protected boolean shouldStartUsers() {
        return (getSettingInt(getAppContext(), "should_start_users") == 1);
    }

    /**
     * The battery is considered OK when its level is above 20% while charging or full,
     * otherwise above 80%.
     */
    protected boolean isBatteryOk() {
        // Use this to get the current state because Intent.ACTION_BATTERY_CHANGED might not have been sent since last connect.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

        // If we are charging require 20% level, otherwise require 80% level
        return ( level > (isCharging ? 20 : 80));
    }

    /**
     * Return true when we think the device is idle.
     * The device is considered idle when the screen is off and the battery is OK.
      */
    protected boolean isIdle() {
        final boolean screenOff = isScreenOff();
        final boolean batteryOk = isBatteryOk();
        return screenOff && batteryOk;
    }

    protected boolean isScreenOff() {
        final PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        return !powerManager.isScreenOn();
    }

    protected void lockAllProviders() {
        PimContentProvider.lockProviders(providerLock, noAuthorities, getContentResolver());
    }

    protected class BatteryIdleReceiver extends BroadcastReceiver {
        private final Context context;
        private final Intent intent;
        private final Handler handler;


        /**
         * Constructor of the receiver.
         *
         * param context
         *            Application context.
         */
        public BatteryIdleReceiver(Context context, Intent intent) {
            PimLog.info(LOG_TAG, "BatteryAndIdleStateReceiver: "+ intent.getType());
            this.context = context;
            this.intent = intent;
            //Deliver broadcasts on the main looper
            handler = new Handler(context.getMainLooper());
            registerSelf(handler);
        }


        protected boolean isConditionMet(String action) {
            // A battery change says nothing about the screen, so both conditions are re-checked.
            // After SCREEN_OFF only the battery still needs checking.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                return isIdle();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                return isBatteryOk();
            } else {
                return false;
            }
        }

        protected boolean processBroadcast(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean result = isConditionMet(action);
            if (result){

                // The state is correct - execute the intent
                PimLog.debug(LOG_TAG, "Conditions are good " + this.intent.getType());

                //Unregister
                result = dispatchAndUnregister(context, this.intent);
            }
            return result;
        }

        protected boolean dispatchAndUnregister(Context context, Intent intent) {

            CPMaintenanceService.dispatchDbMaintenance(context, intent);

            //Unregister this receiver
            unregisterSelf();

            return true;
        }

        protected void registerSelf(Handler handler) {
            // Add filter for events we are monitoring
            IntentFilter filter = new IntentFilter();

            // Listens only for conditions that are not yet met. If both are met already, the
            // intent is dispatched at once instead of registering.
            if (!isBatteryOk()) {
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            }

            if (!isScreenOff()) {
                filter.addAction(Intent.ACTION_SCREEN_OFF);
            }

            if (filter.countActions() > 0) {
                context.registerReceiver(this, filter, null, this.handler);
            } else {
                dispatchAndUnregister(context, intent);
            }

        }

        protected void unregisterSelf() {
            context.unregisterReceiver(this);
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            PimLog.info(LOG_TAG, intent.getAction());
            processBroadcast(context, intent);
        }
    }

}
