/*
 * Runs start-up, upgrade, locale, package and periodic database maintenance for a fixed set of
 * content provider authorities, and every step is driven by broadcasts. Outside events enter
 * through handleSystemBroadcast, which records failed databases, starts the start-up sequence on a
 * package replacement, or re-sends the event to this receiver with the original attached in
 * EXTRA_INTENT. onReceive unwraps that original, maps its action to an integer task code with
 * actionToTask, and runs the task in dispatchAction. State lives in one private SharedPreferences
 * file: the upgraded version code, the locale, the failed-database set, the start-users and
 * upgrade flags, and a current-task marker. Long tasks write their code to the marker first, and
 * onReceive resets it to 0 only on success, so a delayed health-check alarm can find an unfinished
 * upgrade and requeue it.
 */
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
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import app.calllog.AccountUtilities;
import app.common.ArrayUtils;
import app.common.Logger2;
import app.common.NotificationHelper;
import common.PendingIntentFlags;

import com.garrobex.pimbase.provider.PimContentProvider;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CPMaintenanceReceiver extends BroadcastReceiver {
    /**
     * 24 h × 60 min × 60 s × 1000 ms gives 86,400,000 ms, the same interval as the 1440 minutes
     * reported in the scheduling log.
     */
    private static final long DB_MAINT_DELAY = 24 * 60 * 60 * 1000L;	// Interval between database maintenance runs, in milliseconds

    private static final String TAG = "CPMaintenanceService";

    /**
     * Preference file used by every getter and setter below; each key that follows is an entry in
     * it.
     */
    private static final String SHARED_PREF_NAME = "pimcpm_share_pref";
	/**
	 * Holds the app version code that was last upgraded; hasVersionChanged compares it with the
	 * installed one.
	 */
	private static final String BBCI_VERSION = "previous_bbci_version";
    /**
     * Locale string, for example en_US, stored once changeLocale returns without throwing.
     */
    private static final String LOCALE = "previous_local";
    /**
     * String set of database names reported as failed; the key is removed entirely once the
     * databases are recreated.
     */
    private static final String FAILED_DBS = "failed_databases";
    /**
     * Task code of the maintenance step in progress, 0 when none; the health check reads it to
     * find interrupted work.
     */
    private static final String CURRENT_CPMAINT_TASK = "current_cpmaint_task";
    /**
     * 1 means accounts still need starting; startMaintenance sets it and startUserAccounts clears
     * it.
     */
    private static final String SHOULD_START_USERS = "should_start_users";
	/**
	 * 1 means an upgrade is requested; startUpgradeIfNeeded sets it and upgradeDatabasesIfNeeded
	 * stores 0 when it finishes or finds no version change.
	 */
	private static final String SHOULD_UPGRADE_DATABASES = "should_upgrade_databases";

    private static String[] mailAuthorities = { "com.garrobex.emailservices.provider",
												"com.garrobex.account.provider",
												"com.garrobex.account.registry" };

    private static String[] pimAuthorities = {  "com.garrobex.analytics",
												"com.garrobex.datagraph.provider",
												"com.garrobex.attachment.provider",
												"com.garrobex.task.provider",
												"com.garrobex.note.provider",
												"com.garrobex.dav.provider",
												"com.garrobex.message.provider",
												"com.garrobex.cert.provider",
												"com.garrobex.priority.provider"};

	private static String[] noAuthorities = {};

	/**
	 * Combined list passed to the upgrade, locale change, maintenance and reset calls;
	 * noAuthorities is empty, so it adds no entries.
	 */
	private static String[] allAuthorities = ArrayUtils.<String>merge( mailAuthorities,
																 	   pimAuthorities,
																 	   noAuthorities );

	/**
	 * Token handed to each PimContentProvider lock, upgrade, maintenance and reset call that this
	 * instance makes.
	 */
	ProviderLock providerLock = new ProviderLock();

	/**
	 * Extra key that carries the database name on a database reset broadcast.
	 */
	private static final String DATABASE_NAME = "__database_name__";

	/**
	 * Type used only as a lock token; its private constructor leaves creation to the enclosing
	 * class, which makes one per receiver instance.
	 */
	public static final class ProviderLock
	{
		private ProviderLock()
		{
		}
	}

    /**
     * Waits for the idle conditions that performDbMaintenance found unmet, then re-sends the
     * maintenance intent and stops listening. Constructing an instance is enough: the constructor
     * registers it, or runs the maintenance at once when no condition needs waiting for.
     */
    protected class BatteryAndIdleStateReceiver extends BroadcastReceiver {
        private final Context      context;
        /**
         * Same Intent object the caller keeps, so extras the caller sets after construction travel
         * with the later re-send.
         */
        private final Intent       intent;
        /**
         * Handler on the main looper; condition broadcasts are delivered on it.
         */
        private final Handler      handler;

        /**
         * @param context
         *            to use
         * @param intent
         *            to check and retry
         */
        public BatteryAndIdleStateReceiver(final Context context, final Intent intent) {
            Logger2.info(TAG, "BatteryAndIdleStateReceiver: " + intent.getType());
            // Registration and unregistration both go through this application context, so both
            // use the same object.
            this.context = context.getApplicationContext();
            this.intent = intent;
            handler = new Handler(context.getMainLooper());
            registerConditionReceiver(handler);
        }

        /**
         * Checks battery state and device idle.
         *
         * @param context
         *            to use
         * @param intentAction
         *            to check
         * @return true if conditions are ok
         */
        protected boolean checkCondition(final Context context, final String intentAction) {
            // A battery event says nothing about the screen, so both conditions are checked again;
            // a screen-off event leaves only the battery to check. Any other action fails.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intentAction)) {
                return isIdleForMaintenance(context);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
                return isBatteryLevelOk(context);
            }
            return false;
        }

        /**
         * Handles a condition event.
         *
         * @param context
         *            to use
         * @param intent
         *            to check
         * @return true if conditions are met
         */
        protected boolean handleConditionEvent(final Context context, final Intent intent) {

            final String intentAction = intent.getAction();
            // Conditions are tested with the stored application context, and on success the stored
            // maintenance intent is re-sent, not the event that just arrived.
            if (checkCondition(this.context, intentAction)) {
                Logger2.debug(TAG, "Conditions are good " + this.intent.getType());
                return runMaintenanceAndUnregister(this.context, this.intent);
            }
            return false;
        }

        /**
         * Send command and stop listening for events.
         *
         * @param context
         *            to use
         * @param intentCommand
         *            to trigger the command
         * @return true if execution succeeds
         */
        protected boolean runMaintenanceAndUnregister(final Context context, final Intent intentCommand) {
        	// Sends the stored intent wrapped as a maintenance broadcast to this class, so
        	// onReceive unwraps it and runs performDbMaintenance again.
        	CPMaintenanceReceiver.sendDbMaintenanceBroadcast(context, intentCommand);
            unregisterConditionReceiver();
            return true;
        }

        /**
         * Register receiver for condition events.
         *
         * @param handler
         *            used for thread communications
         */
        protected void registerConditionReceiver(final Handler handler) {
            final IntentFilter intentFilter = new IntentFilter();
            // Only events for conditions that fail right now are watched; for example, with the
            // screen already off only battery changes are registered.
            if (!isBatteryLevelOk(context)) {
                intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            }
            if (!isScreenOff(context)) {
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            }
            if (intentFilter.countActions() > 0) {
                // Events arrive on the main-looper handler; the receiver is exported so system
                // broadcasts can reach it.
                context.registerReceiver(this, intentFilter, null, this.handler, Context.RECEIVER_EXPORTED);
            } else {
            	// no conditions to listen for... just run process
            	runMaintenanceAndUnregister(context, intent);
            }
        }

        /**
         * Releases receiver for condition state events.
         */
        protected void unregisterConditionReceiver() {
        	context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(final Context arg0, final Intent intent) {
            Logger2.info(TAG, "onReceive " + intent.getAction());
            handleConditionEvent(arg0, intent);
        }
    }

    /**
     * Entry point for broadcasts delivered from outside this receiver; a null context, intent or
     * action is logged and ignored.
     */
    public static void handleSystemBroadcast(Context context, Intent originalIntent)
    {
    	if (context == null || originalIntent == null) {
    		Logger2.warn(TAG, "Context or Intent is null");
    		return;
    	}

        String intentAction = originalIntent.getAction();
        if (intentAction == null) {
        	Logger2.warn(TAG, "No Intent action");
        	return;
        }

        Logger2.info(TAG, "Handle system broadcast: %s", intentAction);

        // A failed database is only recorded here; checkFailedDatabases recreates it later, during
        // an upgrade or an account start.
        if (intentAction.equals("com.garrobex.infrastructure.PIM_DB_RESET"))
        {
            final String databaseName = originalIntent.getStringExtra(DATABASE_NAME);
            if (databaseName != null) {
                addFailedDatabase(context, databaseName);
            }
        }
		else if (intentAction.equals(Intent.ACTION_MY_PACKAGE_REPLACED))
		{
			// A package replacement runs the start-up sequence directly, which flags and queues a
			// database upgrade when the version code differs from the stored one.
			CPMaintenanceReceiver.startMaintenance(context, Intent.ACTION_MY_PACKAGE_REPLACED);
		}
        else
        {
			// Any other action is re-sent to this receiver under the same action, with the
			// original attached so onReceive can use its data and extras.
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_INTENT, originalIntent);
			intent.setAction(intentAction);
			sendToSelf(context, intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent originalIntent)
    {
        // A self-sent intent carries the original in EXTRA_INTENT; a direct broadcast, such as the
        // maintenance alarm built by createDbMaintenanceIntent, has none and is used as it is.
        Intent intent =
			(Intent)originalIntent.getParcelableExtra(Intent.EXTRA_INTENT);

        if (intent != null) {
        	originalIntent = intent;
        }

		intent = originalIntent;
		Logger2.info(TAG, "CPMaintenanceService - handle Intent %s", intent.getAction());

		// Example: the private upgrade action maps to 9, which dispatchAction handles by upgrading
		// and then queuing the account start.
		int actions = actionToTask(intent.getAction());
		Logger2.info(TAG, "CPMaintenanceService - action %d", actions);

		// The current-task marker is reset only on success, so a failed upgrade or locale change
		// leaves 9 or 3 stored for the health check to find.
		if (dispatchAction(context, actions, intent))
		{
			saveIntSetting(context, CURRENT_CPMAINT_TASK, 0);
		}

		Logger2.info(TAG, "Current Maintenance state value is %d", getSettingInt(context, CURRENT_CPMAINT_TASK));
    }

	protected boolean
		dispatchAction(final Context context, final int actions, final Intent intent)
    {
		// Branches with no step that can fail keep true, so dispatching them also clears the
		// marker.
		boolean result = true;

	    switch(actions)
	    {
	    	// Code 0 comes from actionToTask for any unsupported action; it and any unlisted code
	    	// only log.
	    	case 0:
            default:
	    		Logger2.warn(TAG, "Unknown maintenace action %d", actions);
	    		break;
	        case 1:
	        	result = performDbMaintenance(context, intent);
	        	break;
			case 3:
				result = handleLocaleChange(context, intent, Locale.getDefault());
				break;
			case 4:
				// Returns nothing, so a start-accounts dispatch always counts as success.
				startUserAccounts(context);
				break;
			case 5:
				// The marker still holds the step an earlier run left unfinished;
				// checkLastMaintenanceAction returns true in both branches, so onReceive clears
				// the marker after any requeue.
				int currentTask = getSettingInt(context, CURRENT_CPMAINT_TASK);
				result = checkLastMaintenanceAction(context, currentTask);
				sendStartAccounts(context);
				break;
			case 6:
			case 7:
			case 8:
				handlePackageChange(context, intent);
				break;
			case 9:
                // Arming the health check first means that if the upgrade stops part way, the
                // check 30 seconds later still finds marker 9 and requeues it.
                CPMaintenanceReceiver.scheduleHealthCheck(context);
				result = upgradeDatabasesIfNeeded(context);
				// Accounts are queued for starting after the upgrade, whatever its result.
				sendStartAccounts(context);
				break;
			case 10:
				// Both boot actions rerun the full start-up sequence.
				CPMaintenanceReceiver.startMaintenance(context, Intent.ACTION_BOOT_COMPLETED);
				break;
	    }

	    return result;
    }

    /**
     * Get an int setting
     */
    protected static synchronized int getSettingInt(final Context context, final String settingName)
    {
        // -1 is returned when the key is missing or reading fails, so callers treat -1 as unset;
        // for example, a version that was never stored reads as -1.
        int value = -1;
        try {
            final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                value = preferences.getInt(settingName, -1);
            }
            Logger2.info(TAG, "Read integer value for %s: %d", settingName, value);
        }
        catch (Exception e) {
            Logger2.error(TAG, "Unable to get value for key %s: %s", settingName, e.getMessage());
		}
        return value;
    }

    /**
     * Save an int setting
     */
    private static synchronized void saveIntSetting(final Context context, final String settingName, final int value)
    {
        try {
            Logger2.info(TAG, "Save setting %s: %d", settingName, value);
            final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(settingName, value);
            // apply writes to disk in the background, while a read right after it already sees the
            // new value.
            editor.apply();
        }
        catch (Exception e) {
            Logger2.error(TAG, "Unable to save setting %s: %s", settingName, e.getMessage());
		}
    }

    /**
     * Get a string setting
     */
    protected static synchronized String getSettingString(final Context context, final String settingName)
    {
        // null means the key is missing or could not be read.
        String value = null;
        try {
            final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                value = preferences.getString(settingName, null);
            }
            Logger2.info(TAG, "Read string value for %s: %s", settingName, value);
        }
        catch (Exception e) {
            Logger2.error(TAG, "Unable to get value for key %s: %s", settingName, e.getMessage());
        }
        return value;
    }

    /**
     * Save a string setting
     */
    protected static synchronized void saveStringSetting(final Context context, final String settingName, final String value)
    {
        try {
            Logger2.info(TAG, "Save setting %s: %s", settingName, value);
            final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(settingName, value);
            editor.apply();
        }
        catch (Exception e) {
            Logger2.error(TAG, "Unable to save setting %s: %s", settingName, e.getMessage());
        }
    }

	/**
	 * Any non-zero marker is treated as an interrupted task and handed to requeueUnfinishedTask;
	 * the method returns true either way.
	 */
	protected boolean checkLastMaintenanceAction(final Context context, final int currentTask)
	{
        Logger2.debug(TAG, "Last Maintenance action: %d", currentTask);

        if (currentTask != 0)
        {
            Logger2.warn(TAG, "Last Maintenance action (%d) did not complete - requeuing", currentTask);
            requeueUnfinishedTask(context, currentTask);
            return true;
        }
        return true;
	}

    protected void requeueUnfinishedTask(Context context, int currentTask)
    {
        switch(currentTask)
		{
		    // Only an interrupted upgrade is requeued, by replaying a package replacement, which
		    // checks the version again and queues the upgrade; other codes, such as 3 for a locale
		    // change, are only logged.
		    case 9:
				Intent intentVersionChange = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
				handleSystemBroadcast(context, intentVersionChange);
		    	break;
	        default:
                Logger2.info(TAG, "queueUnfinishedTask: unknown event %d", currentTask);
    		    break;
		}
    }

	/**
	 * Reconfigures all provider databases when the default locale differs from the stored one; a
	 * missing stored value counts as a change.
	 */
	protected boolean handleLocaleChange(final Context context, final Intent intent, final Locale currentLocale)
    {
        final String previousLocale = getSettingString(context, LOCALE);
		final String currentLocaleString = currentLocale.toString();
        // Example: stored en_US and current fr_FR differ, so the change runs; stored fr_FR with
        // current fr_FR returns true without work.
        if ((previousLocale == null) || !previousLocale.equals(currentLocaleString))
        {
			boolean result = false;
			try
			{
				Logger2.info(TAG, "Locale has changed, perform database upgrades...");

				// Marker 3 stays set if the change fails, because onReceive clears it only on a
				// true result.
				saveIntSetting(context, CURRENT_CPMAINT_TASK, 3);

				result = changeLocale(context, allAuthorities);

				// Skipped when changeLocale throws, which leaves the old locale stored so the next
				// locale event tries again; a false result still stores the new locale.
				saveStringSetting(context, LOCALE, currentLocaleString);
			}
			catch (Exception e)
			{
                Logger2.error(TAG, "Unable to change db locale: %s", e.getMessage());
			}

			Logger2.info(TAG, "Locale has changed, perform database upgrades...done");

			// Sent after every attempted change, whether it succeeded or not.
			sendLocaleChangedBroadcast(context);
			return result;
		}

		Logger2.info(TAG, "Locale is unchanged - ignore");
		return true;
	}

    protected void lockProviders(final Context context)
    {
        PimContentProvider.lockProviders(providerLock, noAuthorities, context.getContentResolver());
    }

    protected void unlockProviders(final Context context)
    {
    	PimContentProvider.unlockProviders(providerLock, noAuthorities, context.getContentResolver());
    }

    protected boolean upgradeProviders(final Context context, String[] authorities)
    {
    	return PimContentProvider.upgradeProviders(providerLock, authorities, context.getContentResolver());
    }

	protected boolean changeLocale(final Context context, final String[] authorities)
	{
    	return PimContentProvider.changeLocale(authorities, context.getContentResolver());
    }

    protected boolean upgradeDatabasesIfNeeded(final Context context)
    {
		// Runs only when startUpgradeIfNeeded stored 1; any other value, including -1 for unset,
		// means no upgrade is pending.
		final int upgradeVersion = getSettingInt(context, SHOULD_UPGRADE_DATABASES);

		if (upgradeVersion != 1)
		{
			Logger2.info(TAG, "Database has already been upgraded - ignore");
			return true;
		}

		// A pending flag with an unchanged version is simply cleared.
		if (!hasVersionChanged(context))
		{
            Logger2.info(TAG, "Same version. No need to upgrade");
			saveIntSetting(context, SHOULD_UPGRADE_DATABASES, 0);
			return true;
		}

		try
		{
			Logger2.info(TAG, "Package has been replaced, perform database upgrades...");

			// Marker 9 lets the health check requeue the upgrade if this run never reaches the
			// reset in onReceive.
			saveIntSetting(context, CURRENT_CPMAINT_TASK, 9);

			// Listeners are told to pause and that the upgrade is starting before the providers
			// are locked; the finally block sends the matching complete and resume broadcasts.
			sendCpmBroadcast(context, "com.garrobex.infrastructure.PIM_PAUSE");
			sendCpmBroadcast(context, "com.garrobex.infrastructure.PIM_UPGRADE_STARTING");

			lockProviders(context);

			boolean result = upgradeProviders(context, allAuthorities);
			try
			{
				Logger2.info(TAG, "Wait for any failed database broadcasts...");
				// The five-second pause gives database reset broadcasts time to be recorded by
				// addFailedDatabase before the failed set is read.
				Thread.sleep(5000);

				// check again for any failures - this time don't lock
				checkFailedDatabases(context, false);
			}
			catch (InterruptedException e)
			{
                Logger2.debug(TAG, "Got interrupted waiting for database broadcasts");
			}

			Logger2.info(TAG, "Package has been replaced, perform database upgrades...done");

			// Save the version that was upgraded
			int appVersion = getAppVersionCode(context);
			// Storing the upgraded version code makes later hasVersionChanged calls return false
			// until the installed version changes again.
			saveIntSetting(context, BBCI_VERSION, appVersion);
			saveIntSetting(context, SHOULD_UPGRADE_DATABASES, 0);
			return result;
		}
		catch(Exception e)
		{
            // On an exception the flag and the marker stay set, so a later start-up or health
            // check runs the upgrade again.
            Logger2.error(TAG, e, "Database upgrade exception");
			return false;
		}
		finally
		{
            // Runs after both the normal and the exception path, so once the try block is entered
            // the providers are unlocked and listeners told to resume.
            unlockProviders(context);
            sendCpmBroadcast(context, "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE");
            sendCpmBroadcast(context, "com.garrobex.infrastructure.PIM_RESUME");
        }
	}

	/**
	 * Removes each account of the listed types, resets all provider databases, then clears the
	 * failed set; any Throwable is logged.
	 */
	private void recreateDatabases(Set<String> failedDatabases, Context context) {
        try {
            Logger2.info(TAG, "The following databases failed to upgrade successfully");
            for (String databaseName : failedDatabases) {
                Logger2.info(TAG, "    %s", databaseName);
            }

            Logger2.info(TAG, "Delete all Email accounts and recreate databases");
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
			// Clearing comes last, so a failure in an earlier step leaves the names stored for the
			// next check to retry.
			clearFailedDatabases(context);

		} catch (Throwable e) {
            Logger2.error(TAG, e, "Error re-creating PIM databases");
		}
	}

    /**
     * With at least one account the 24-hour alarm is scheduled, or kept if already set; with none,
     * any pending alarm is cancelled. Always returns true.
     */
    protected boolean scheduleOrCancelMaintenance(final Context context)
	{
		int numAccounts = AccountUtilities.countAccounts(context);

        if (numAccounts > 0)
        {
            CPMaintenanceReceiver.scheduleDbMaintenance(context);
        }
		else
		{
            Logger2.info(TAG, "No accounts - cancel any scheduled DB Maintentance task");
            cancelDbMaintenance(context);
		}

		return true;
	}

    protected boolean performDbMaintenance(final Context context, final Intent intent)
    {
        /*
         * Maintenance only runs when the device is idle with enough battery.
         * We only need to check the condition if it's not forced.
         */
        try {
            // Cancelling first removes the existing PendingIntent, so the scheduleAlarm call below
            // does not find it and can arm the next run.
            cancelDbMaintenance(context);
            final BaseBundle extras = intent.getExtras();
            if (extras == null) {
                Logger2.error(TAG, "Unable to perform DB maintenance - no extras");
                return false;
            }

            // forced is true only on the copy re-sent through BatteryAndIdleStateReceiver after
            // its conditions were met, so that run skips the idle check.
            if( extras.getBoolean("forced") || isIdleForMaintenance( context ) ) {
                PimContentProvider.performDBMaintenance(providerLock, allAuthorities, context.getContentResolver());
                // reprogram the alarm for next run
                intent.putExtra("forced", false);
                // The rescheduled intent has forced set back to false, so the next alarm, 24 hours
                // from now, checks the conditions again.
                scheduleAlarm(context, intent);
            } else {
                Logger2.info(TAG, "Conditions not met for db maintenance");
                // The new receiver registers itself and holds this intent; setting forced on it
                // afterwards makes its later re-send skip the condition check.
                new BatteryAndIdleStateReceiver(context, intent);
                intent.putExtra("forced", true);
            }
            return true;

        } catch (Exception tThrowable) {
            // A failure still returns true, so the task marker is cleared, and maintenance is
            // scheduled for later instead of retried at once.
            Logger2.error(TAG, "Exception trying to perform regular database maintenance", tThrowable.getMessage());
            scheduleDbMaintenance(context);
            return true;
        }

    }

    /**
     * Recreates failed databases under lock, keeps the maintenance alarm in line with whether
     * accounts exist, and starts account sync once for each start-up flag.
     */
    protected void startUserAccounts(final Context context)
    {
        // Recreate any databases that failed to upgrade
        checkFailedDatabases(context, true);

        scheduleOrCancelMaintenance(context);

        // startMaintenance sets the flag to 1, so accounts are synced once per start-up sequence
        // and skipped on later start_accounts events.
        if (shouldStartUsers(context))
        {
            context.sendBroadcast(new Intent("com.garrobex.infrastructure.ACTION_STARTING_ACCOUNTS"),
								  "com.garrobex.pim.permission.INTERNAL");
            AccountUtilities.syncAllAccounts(context);
            setShouldStartUsers(context, false);
        }
		else
		{
			Logger2.info(TAG, "Maintenance Service: User accounts already started");
        }

		setShouldStartUsers(context, false);
    }

    protected boolean shouldStartUsers(final Context context)
    {
		final int should_start = getSettingInt(context, SHOULD_START_USERS);

        // Unset (-1) and 0 both mean no.
        if( should_start != 1 )
            return false;
        return true;
    }

    protected static void setShouldStartUsers(final Context context,
											  final boolean shouldStart)
    {
		saveIntSetting(context, SHOULD_START_USERS, shouldStart ? 1 : 0 );
    }

    /**
     * FLAG_NO_CREATE makes this a lookup: null means no matching PendingIntent exists. Intent
     * matching ignores extras, so the forced value does not affect the result.
     */
    static PendingIntent getDbMaintenancePendingIntent(final Context context, final Intent maintenanceIntent)
    {
        return PendingIntent.getBroadcast(context, 0, maintenanceIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    static void scheduleDbMaintenance(
		final Context context)
    {
        final Intent intent = createDbMaintenanceIntent(context);
        scheduleAlarm(context, intent);
    }

    /**
     * Arms an alarm only when none exists, so repeated calls do not push the next run further out.
     */
    private static synchronized void scheduleAlarm(final Context context, Intent intent)
    {
        final PendingIntent existing = getDbMaintenancePendingIntent(context, intent);

        if (existing == null)
        {
            Logger2.info(TAG, "Schedule the DB Maintenance task %d minutes from now", 1440L);

            // Same request code 0 and the same action, type and class as the lookup, so the next
            // lookup finds this PendingIntent.
            final PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                                                 PendingIntent.FLAG_IMMUTABLE |
                                                 PendingIntent.FLAG_UPDATE_CURRENT );
            final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (pending != null && alarmManager != null)
            {
                // Elapsed-realtime wake-up alarm: it fires 86,400,000 ms from now, counting time
                // asleep, and wakes the device.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DB_MAINT_DELAY, pending );
            }
        }
        else
        {
            Logger2.info(TAG, "DB Maintenance alarm is already scheduled");
        }
    }

    public static void cancelDbMaintenance(final Context context) {
        final Intent maintenanceIntent = createDbMaintenanceIntent(context);
        // FLAG_UPDATE_CURRENT creates the PendingIntent if none exists, so the null branch is
        // reached only if the system returns none.
        final PendingIntent pendingIntent =
            PendingIntent.getBroadcast(context, 0, maintenanceIntent, PendingIntent.FLAG_IMMUTABLE |
                                       PendingIntent.FLAG_UPDATE_CURRENT);

        if (pendingIntent != null) {
            AlarmManager alrm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling the PendingIntent itself makes getDbMaintenancePendingIntent return null
            // afterwards; the alarm is cancelled as well.
            pendingIntent.cancel();
            if (alrm != null) {
                alrm.cancel(pendingIntent);
            }
        }
        else {
            Logger2.info(TAG, "No DB Maintenance pending intent to cancel");
        }
    }

    static Intent createDbMaintenanceIntent( final Context context )
    {
        final Intent maintenanceIntent = new Intent("com.garrobex.ACTION_DB_MAINTENANCE");
        // Type and class both take part in Intent matching, so every intent built here matches the
        // same PendingIntent, whatever its extras.
        maintenanceIntent.setType(context.getPackageName() + "/" + CPMaintenanceReceiver.class.getName());
        maintenanceIntent.setClassName(context.getPackageName(), CPMaintenanceReceiver.class.getName());
        maintenanceIntent.putExtra("forced", false);
        return maintenanceIntent;
    }


    protected void sendStartAccounts(final Context context)
	{
        Logger2.info(TAG, "Create ACTION_START_ACCOUNTS intent");
        Intent intent = new Intent();
        // Sent to self and mapped to task 4, which runs startUserAccounts.
        intent.setAction("start_accounts");
		sendToSelf(context, intent);
    }

    private void sendLocaleChangedBroadcast(final Context context)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garrobex.ACTION_LOCALE_CHANGED");
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

	private void sendCpmBroadcast(final Context context, final String action)
	{
        Logger2.info(TAG, "sendCPMBroadcast %s", action);
        final Intent intent = new Intent(action);
		// Also reaches packages in the stopped state; the permission limits delivery to receivers
		// that hold it.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
	}

    private static void sendBbmSyncRequest(final Context context, final String action, int type)
    {
        try
        {
            Logger2.info(TAG, "Send sync request to BbmSyncService for action:%s type:%d", action, type);
            Intent intent = new Intent();
            // Targets a service class in this package by name; the type extra carries the package
            // index from getPackageIndex, or 0 from startMaintenance.
            intent.setClassName(context, "com.garrobex.pim.providers.bbm.BbmSyncService");
            intent.setAction("package-check");
			intent.putExtra("__bbm_sync_type__", type);
            NotificationHelper.startForegroundServiceSafely(context, intent);
        }
        catch (Exception e)
        {
            Logger2.error(TAG, e, "Error trying to start BbmSyncService");
        }
    }

    private static String getDataPackage( Intent packageIntent )
	{
		Uri packageUri = packageIntent.getData();
		if (packageUri != null)
		{
			// For a package URI the scheme-specific part is the bare package name, for example
			// package:com.example.app gives com.example.app.
			return packageUri.getSchemeSpecificPart();
		}

		return null;
    }

    private static int getPackageIndex(String packageName)
    {
        // Case-insensitive match; the returned index is sent as the sync type, and -1 means the
        // package is ignored.
        if ("com.bbm.enterprise".equalsIgnoreCase(packageName))
        {
            return 2;
        }
        else if("com.garrobex.infrastructure".equalsIgnoreCase(packageName))
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }

	protected void handlePackageChange(final Context context, Intent packageIntent)
	{
		// Only package events whose data URI names one of the two recognised packages produce a
		// sync request.
		if (packageIntent.getData() != null)
		{
			final String packageName = getDataPackage(packageIntent);

			if (packageName != null)
			{
				int index = getPackageIndex(packageName);

				if (index != -1)
				{
					sendBbmSyncRequest(context, packageIntent.getAction(), index);
				}
			}
		}
	}

    /**
     * Maps an action to the task code that dispatchAction switches on; platform actions and their
     * private aliases share a code. The action must not be null, since a switch on a null String
     * throws.
     */
    public static int actionToTask(String action)
    {
        switch(action)
        {
			// Both boot actions give 10; sendToSelf renames the platform one to the private one.
			case Intent.ACTION_BOOT_COMPLETED:
            case "com.garrobex.ACTION_BOOT_COMPLETED":
                return 10;
            case "com.garrobex.ACTION_DB_MAINTENANCE":
                return 1;
			case Intent.ACTION_PACKAGE_ADDED:
			case "com.garrobex.intent.action.PACKAGE_ADDED":
				return 6;
			case Intent.ACTION_PACKAGE_CHANGED:
			case "com.garrobex.intent.action.PACKAGE_CHANGED":
				return 7;
			case Intent.ACTION_PACKAGE_REMOVED:
			case "com.garrobex.intent.action.PACKAGE_REMOVED":
				return 8;
			case Intent.ACTION_LOCALE_CHANGED:
				return 3;
			case "com.garrobex.ACTION_CHECK_DB_MAINTENANCE_STATUS":
				return 5;
			case "start_accounts":
				return 4;
			case "com.garrobex.ACTION_DB_UPGRADE":
				return 9;
			// Unknown actions give 0, which dispatchAction only logs.
			default:
                Logger2.warn(TAG, "Unsupported action received: %s", action);
				return 0;
		}
    }

    /**
     * Registering a null receiver returns the last sticky battery broadcast without listening. The
     * check passes when the level is above 20 while charging or full, or above 80 otherwise: level
     * 50 while charging passes, level 50 on battery fails, and so does level 80 on battery.
     */
    protected boolean isBatteryLevelOk(Context context)
    {
        Intent batteryStatus = context.registerReceiver(null,
														new IntentFilter(Intent.ACTION_BATTERY_CHANGED ),
														Context.RECEIVER_EXPORTED);
		// Are we charging / charged?
		int status = batteryStatus.getIntExtra( BatteryManager.EXTRA_STATUS,
												-1 );

		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
							 status == BatteryManager.BATTERY_STATUS_FULL;
		// Get battery level
		int level = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL,
											   0 );
		return ( level > (isCharging ? 20 : 80) );
    }

    /**
     * Both the screen and the battery must be in a good state; a non-forced maintenance run uses
     * this check.
     */
    protected boolean isIdleForMaintenance(final Context context)
    {
        final boolean screenOff = isScreenOff(context);
        final boolean batteryLevelOk = isBatteryLevelOk(context);
        return (screenOff && batteryLevelOk);
    }

    protected boolean isScreenOff(final Context context) {
        final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return !powerManager.isScreenOn();
    }

	/**
	 * Returns null when no failures are stored or reading fails; checkFailedDatabases treats null
	 * as nothing to do.
	 */
	protected synchronized Set<String> getFailedDatabases( final Context context )
	{
		try
		{
			Set<String> failedDatabases = null;
			final SharedPreferences preferences =
				context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
			if (preferences != null)
			{
				failedDatabases = preferences.getStringSet(FAILED_DBS, null);
				return failedDatabases;
			}
		}
		catch (Exception e)
		{
            Logger2.error(TAG, "Unable to add failed database to the : %s", e.getMessage());
		}
		return null;
	}

	protected static synchronized void addFailedDatabase( final Context context, final String databaseName )
	{
		try
		{
			final SharedPreferences preferences =
				context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
			if (preferences != null)
			{
				// The stored set is copied before adding, because the instance returned by
				// getStringSet must not be modified; a name already present is not added twice.
				Set<String> failedDatabases = new HashSet<String>(preferences.getStringSet(FAILED_DBS, new HashSet<String>()));

				final SharedPreferences.Editor editor = preferences.edit();

				failedDatabases.add(databaseName);
				editor.putStringSet(FAILED_DBS, failedDatabases);
				editor.apply();
			}
		}
		catch (Exception e)
		{
            Logger2.error(TAG, "Unable to add failed database to the : %s", e.getMessage());
		}
	}

	protected synchronized void
		clearFailedDatabases( final Context context )
	{
		try
		{
			final SharedPreferences preferences =
				context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
			if (preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				// A null value removes the key, so getFailedDatabases returns null afterwards.
				editor.putStringSet(FAILED_DBS, null);
				editor.apply();
			}
		}
		catch (Exception e)
		{
            Logger2.error(TAG, "Unable to add failed database to the : %s", e.getMessage());
		}
	}

	/**
	 * needToLock is false when called from the upgrade, which already holds the lock around its
	 * work, and true from startUserAccounts.
	 */
	private void checkFailedDatabases(Context context, boolean needToLock)
	{
		Logger2.info(TAG, "Check for any databases that failed to upgrade");

        Set<String> failedDatabases = getFailedDatabases(context);
		if (failedDatabases != null)
		{
			if (needToLock)
			{
				lockProviders(context);
			}

			recreateDatabases(failedDatabases, context);

			if (needToLock)
			{
				unlockProviders(context);
			}
		}
	}


	protected static int getAppVersionCode(Context context)
	{
        try
		{
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Falls to -1 below when the package lookup throws.
            return info.versionCode;
        }
		catch (Throwable e)
		{
            return -1;
        }
    }

	/**
	 * Example: stored -1 (never upgraded) against current 42 reports a change; stored 42 against
	 * 42 does not. When the lookup fails, -1 against an unset -1 also reports no change.
	 */
	protected static boolean hasVersionChanged(Context context)
	{
		final int storedVersion = getSettingInt(context, BBCI_VERSION);
		final int currentVersion = getAppVersionCode(context);

        if (storedVersion != currentVersion) {
            Logger2.info(TAG, "BBCI version changed from %d to %d", storedVersion , currentVersion);
            return true;
        }

        return false;
    }

	private void removeAccountsByType(Context context, String type) {
        Logger2.info(TAG, "Remove " + type + " accounts");
        final Account[] removeAccounts = AccountManager.get(context).getAccountsByType(type);
        for (Account account : removeAccounts) {
            // removeAccount is called without a callback or handler, so each removal is requested
            // and not awaited.
            AccountManager.get(context).removeAccount(account, null, null);
        }
    }

	//send intent to self
    private static void sendToSelf(final Context context, Intent intent)
    {
        // Explicit component, so only this receiver gets the intent.
        intent.setComponent(new ComponentName(context, CPMaintenanceReceiver.class));
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Use the private boot action when sending to ourselves
            intent.setAction("com.garrobex.ACTION_BOOT_COMPLETED");
        }
        context.sendBroadcast(intent);
    }

	// Wraps the given intent in a DB maintenance request sent to self
	private static void sendDbMaintenanceBroadcast(final Context context, final Intent intentCommand)
	{
		// The outer intent uses the maintenance action and carries the command; onReceive swaps in
		// the command, so the command's own action selects the task.
		Intent intent = new Intent();
		intent.setAction("com.garrobex.ACTION_DB_MAINTENANCE");
		intent.putExtra(Intent.EXTRA_INTENT, intentCommand);
		sendToSelf(context, intent);
	}

	/**
	 * Start-up sequence: announce the start, queue an upgrade if the version changed, flag
	 * accounts for starting, arm the health check and request a sync with type 0.
	 */
	protected static void startMaintenance(Context context, String reason)
	{
		Logger2.info(TAG, "BBCI - Start Maintenance Service cause:%s", reason);

        context.sendBroadcast(new Intent("com.garrobex.infrastructure.PIM_STARTING"), "com.garrobex.pim.permission.INTERNAL");

        // Upgrade the databases first if needed
        startUpgradeIfNeeded(context, false);

        // start_accounts, sent by the upgrade task and by the health-check path, reads this flag.
        markStartUsers(context);

        // Arming again replaces any earlier health-check alarm, because the PendingIntent matches
        // it.
        CPMaintenanceReceiver.scheduleHealthCheck(context);

		sendBbmSyncRequest(context, reason, 0);
	}

	private static void startUpgradeIfNeeded(Context context, boolean force)
	{
		// With force false, an upgrade is queued only on a version change.
		if( force || hasVersionChanged(context) )
		{
			// Flag the databases for upgrade and trigger it
			saveIntSetting(context, SHOULD_UPGRADE_DATABASES, 1 );
			if( force ) {
				Logger2.info(TAG, "BBCI application - start upgrade");
			}
			else{
				Logger2.info(TAG, "BBCI application - start upgrade (new version detected)");
			}
			Intent upgradeIntent = new Intent("com.garrobex.ACTION_DB_UPGRADE");
			// Goes through handleSystemBroadcast, which re-sends it to this receiver as task 9;
			// upgradeDatabasesIfNeeded then checks the flag set just above.
			handleSystemBroadcast(context, upgradeIntent);
		}
	}

	private static void markStartUsers(Context context)
	{
		setShouldStartUsers(context, true);
	}

	static void startMaintenanceForProvider(PIMStartupProvider provider)
	{
		try
		{
			// Uses the provider's context, with the start action as the reason; any Throwable is
			// logged, so no exception leaves this method.
			CPMaintenanceReceiver.startMaintenance(provider.getContext(), "com.garrobex.infrastructure.PIM_STARTING");
		}
		catch (Throwable e)
		{
            Logger2.info(TAG, "Exception attempting to get the calling process name");
		}
	}

	protected static void scheduleHealthCheck(Context context)
	{
        Logger2.info(TAG, "Schedule the CP Maintenance health check task");

		Intent intent = new Intent( "com.garrobex.ACTION_CHECK_DB_MAINTENANCE_STATUS" );
		intent.setClassName(context.getPackageName(), CPMaintenanceReceiver.class.getName() );
		// FLAG_UPDATE_CURRENT with request code 0 reuses the same PendingIntent on each call, and
		// setting an alarm for it replaces the earlier one, so only the latest check stays armed.
		PendingIntent pending = PendingIntent.getBroadcast(
			context, 0, intent,
			PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT ));

		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (mgr != null)
		{
			// 30000 ms is 30 seconds from now, on the elapsed-realtime clock with wake-up.
			mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000L, pending);
		}
    }

	public static void processUserConfigChange(Context context)
	{
		Logger2.info(TAG, "Process user config change");

		Intent intent = new Intent();
		intent.setAction("com.garrobex.ACTION_CHECK_DB_MAINTENANCE_STATUS");
		// Runs the health check at once as task 5: requeue an unfinished upgrade, then start
		// accounts.
		CPMaintenanceReceiver.sendToSelf(context, intent);
    }

}
