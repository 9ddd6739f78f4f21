package com.garrobex.pimbase.idle;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.os.Bundle;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

import java.util.List;

/**
 * Implements Doze Account job sync helper functions.
 * Intended to be used as a helper to set the
 * sync schedules and job extras.
 */
public final class DozeAccountSyncHelper {

    private static final String TAG = "DozeAccountSyncHelper";

    /**
     * Adds an account to the doze job scheduler to sync periodically.
     *
     * @param account              the account
     * @param authority            the authority
     * @param extras               the sync specific extras
     * @param pollFreqSecs         the interval in seconds between
     *                             execution attempts.
     * @param accSyncService       the Service implementing the
     *                             DozeAccountJobService
     * @param addToContentResolver also registers the periodic sync with the ContentResolver
     * @param context              the application context
     * @return the result code of scheduling the job
     */
    public static int scheduleAccountSync(
            final Account account,
            final String authority,
            final Bundle extras,
            final long pollFreqSecs,
            final ComponentName accSyncService,
            final boolean addToContentResolver,
            final Context context) {
        return scheduleAccountSyncJob(
                account,
                authority,
                extras,
                pollFreqSecs,
                accSyncService,
                addToContentResolver,
                false,
                context
        );
    }

    /**
     * Adds an account to the doze job scheduler to sync periodically.
     *
     * @param account              the account
     * @param authority            the authority
     * @param extras               the sync specific extras
     * @param pollFreqSecs         the interval in seconds between
     *                             execution attempts.
     * @param accSyncService       the Service implementing the
     *                             DozeAccountJobService
     * @param addToContentResolver also registers the periodic sync with the ContentResolver
     * @param onlyIfMissing        Adds only if a periodic sync with this interval is not previously added
     * @param context              the application context
     * @return the result code of scheduling the job, or -1 if skipped
     */
    public static int scheduleAccountSyncJob(
            final Account account,
            final String authority,
            final Bundle extras,
            final long pollFreqSecs,
            final ComponentName accSyncService,
            final boolean addToContentResolver,
            final boolean onlyIfMissing,
            final Context context) {
        // Only ContentResolver's periodic syncs with the same period are checked. Extras are not
        // compared, and existing doze jobs are not consulted. When a match is found, nothing is
        // scheduled and -1 is returned.
        if (onlyIfMissing && hasPeriodicSync(account, authority, pollFreqSecs)) {
            return -1;
        }

        // Account and extras must be non-null; this log line and computeJobId both dereference
        // them.
        Logger2.info(TAG, "addPeriodicSync: a: %s, au: %s, ext: %s, p: %s, ss: %s",
                Logger2.maskPii(account.name), authority, Logger2.scrub(TAG, extras.toString()), pollFreqSecs,
                accSyncService);

        if (addToContentResolver) {
            ContentResolver.addPeriodicSync(account, authority, extras, pollFreqSecs);
        }

        // The ID depends only on account, authority and extras, so scheduling the same sync again
        // yields the same ID.
        final DozeJobInfo.Builder builder = new DozeJobInfo.Builder(
                computeJobId(account, authority, extras),
                "com.garrobex.job.account",
                getSyncServiceName(context)
        );

        builder.setExtras(createSyncExtras(
                account,
                authority,
                extras,
                accSyncService
        ));

        // Converts seconds to milliseconds: 900 s becomes 900000 ms.
        builder.setPeriodic(pollFreqSecs * 1000);

        final DozeJobInfo dji = builder.build();
        // Stamps the framework's last sync time on the job before it is handed to the scheduler.
        updateLastSyncTime(dji);

        return DozeJobScheduler.schedule(dji, context);
    }

    /**
     * Create the job extras holding the sync data and the sync service
     * @param account account object
     * @param authority string
     * @param extras bundle to pass along
     * @param accSyncService name of the account service returned
     * @return the bundle
     */
    static Bundle createSyncExtras(
            final Account account,
            final String authority,
            final Bundle extras,
            final ComponentName accSyncService) {
        final Bundle ret = new Bundle();
        // The period stored here is -1. The real interval lives on the job through setPeriodic.
        ret.putParcelable("com.garrobex.extras.job.account.SYNC_DATA",
                new PeriodicSync(account, authority, extras, -1));
        ret.putParcelable("com.garrobex.extras.job.account.SYNC_SERVICE", accSyncService);
        return ret;
    }

    /**
     * Get the sync account out of java bundle
     *
     * @param extras the raw extras
     * @return the typed account
     */
    static Account getSyncAccount(final Bundle extras) {
        final PeriodicSync ps = getPeriodicSync(extras);
        return ps != null ? ps.account : null;
    }

    /**
     * Gets a list of pending account jobs.
     *
     * @param context the application context
     * @return the list
     */
    public static List<DozeJobInfo> getAccountJobs(final Context context) {
        return DozeJobScheduler.getJobsByType("com.garrobex.job.account", context);
    }

    /**
     * Generates a job ID from the account details and
     * periodic sync data.
     *
     * @param acc    the account
     * @param auth   the authority string
     * @param extras custom bundle extras
     * @return the ID
     */
    public static int computeJobId(
            final Account acc,
            final String auth,
            final Bundle extras) {
        // For name "a@x", type "t", authority "au" and extras {k=v}, the hashed string is
        // "a@xtau[k=v]". Cancelling needs extras with the same keys and the same string form of
        // each value, or the ID differs.
        final StringBuilder sb = new StringBuilder(acc.name);
        sb.append(acc.type);
        sb.append(auth);
        for (String k : extras.keySet()) {
            sb.append("[");
            sb.append(k);
            sb.append("=");
            sb.append(extras.get(k));
            sb.append("]");
        }
        // hash code may be non-unique and collidable for
        // multiple values.
        final int jobId = sb.toString().hashCode();
        Logger2.debug(TAG, "job id %d for account %s, authority %s",
                jobId, Logger2.maskPii(acc.name), auth);
        return jobId;
    }

    /**
     * Gets the service component name for our default service.
     *
     * @param context the application context
     * @return the component name
     */
    private static ComponentName getSyncServiceName(final Context context) {
        // Jobs always run through DozeAccountSyncJobService. The caller's component travels in the
        // extras under SYNC_SERVICE.
        return new ComponentName(context, DozeAccountSyncJobService.class);
    }

    /**
     * Gets the sync data from the bundle
     * @param extras the extras bundle
     * @return the sync data
     */
    static PeriodicSync getPeriodicSync(final Bundle extras) {
        return extras.getParcelable("com.garrobex.extras.job.account.SYNC_DATA");
    }

    /**
     * Gets the service component name
     * @param extras the extras bundle
     * @return the service component name
     */
    static ComponentName getSyncService(final Bundle extras) {
        return extras.getParcelable("com.garrobex.extras.job.account.SYNC_SERVICE");
    }

    /**
     * Load the doze jobs for existing accounts of the given type from their
     * existing periodic syncs.
     *
     * @param accountType what accountType to look for from AccountManager
     * @param authorityNames authorities whose existing periodic syncs are turned into doze jobs. This method
     *        does not call {@link android.content.ContentResolver#addPeriodicSync(android.accounts.Account, String, Bundle, long)}.
     * @param defaultCBName name of class of Service that will be responsible for actually carrying out
     *                      the job that is scheduled
     * @param context the application context
     */
    @TargetApi(23)
    public static void loadDozeJobsForAccounts(
            final String accountType,
            final String[] authorityNames,
            final ComponentName defaultCBName,
            final Context context) {
        // Because the try wraps the whole loop, a failure for one account stops loading for the
        // remaining accounts. The exception is logged, not rethrown.
        try {
            final AccountManager am = AccountManager.get(context);
            if (am != null) {
                final Account[] accounts = am.getAccountsByType(accountType);
                if (accounts.length > 0) {
                    for (Account account : accounts) {
                        Logger2.info(TAG, " load Accounts for Doze %s", Logger2.maskPii(account.name));
                        for (String name : authorityNames) {
                            restorePeriodicSyncs(context, account, name, defaultCBName);
                        }
                    }
                } else {
                    Logger2.verbose(UnifiedEmailConfig.getAppName(), "no accounts found");
                }
            } else {
                Logger2.verbose(UnifiedEmailConfig.getAppName(), "unable to get account list from account manager");
            }
        } catch (Exception ex) {
            Logger2.error(TAG, ex, "Exception in loadDozeJobsForExistingAccounts");
        }
    }

    static void restorePeriodicSyncs(
            final Context context,
            final Account account,
            final String name,
            final ComponentName defaultCBName) {
        final List<PeriodicSync> psList = ContentResolver.getPeriodicSyncs(account, name);
        for (final PeriodicSync ps : psList) {
            Logger2.info(TAG, " Doze period Sync data %s", Logger2.scrub(TAG, ps.toString()));
            // Passes false because these syncs already exist in ContentResolver, so only doze jobs
            // are created. ps.period is in seconds, matching pollFreqSecs.
            DozeAccountSyncHelper.scheduleAccountSync(
                    account,
                    ps.authority,
                    ps.extras,
                    ps.period,
                    defaultCBName,
                    false,
                    context
            );
        }
    }

    /**
     * Looks for a periodic sync task with the given name and interval
     *
     * @param account  the account
     * @param name     the authority name
     * @param interval the interval
     * @return true if already present
     */
    private static boolean hasPeriodicSync(
            final Account account,
            final String name,
            final long interval) {
        final List<PeriodicSync> psList = ContentResolver.getPeriodicSyncs(account, name);
        for (final PeriodicSync ps : psList) {
            // Only the period is compared. A sync with different extras but the same period still
            // counts as present.
            if (ps.period == interval) {
                Logger2.debug(TAG, "Periodic sync already exists, auth:%s interval:%d secs)", name, interval);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all doze jobs that belong to the given account.
     *
     * @param acc     the account
     * @param context the application context
     * @return the count
     */
    public static int removeAccountJobs(final Account acc, final Context context) {
        int ret = 0;
        final List<DozeJobInfo> existingJobs = getAccountJobs(context);
        for (final DozeJobInfo dji : existingJobs) {
            final Bundle extras = dji.getExtras();
            if (extras != null) {
                final Account a = getSyncAccount(extras);
                if (a != null) {
                    // Both name and type must match. Jobs lacking extras or sync data are skipped.
                    // The count returned covers only cancelled jobs.
                    if (a.name.equals(acc.name) && a.type.equals(acc.type)) {
                        final int id = dji.getJobId();
                        DozeJobScheduler.cancel(id, context);
                        ++ret;
                        Logger2.info(TAG, "Remove Account DozeJob id = %d", id);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Gracefully remove a periodic sync
     *
     * @param account  the account
     * @param authority the authority
     * @param bundle  extra sync parameters
     * @param context  the application context
     */
    public static void removePeriodicSync(
            final Account account,
            final String authority,
            final Bundle bundle,
            final Context context) {
        // The bundle must match the extras used when scheduling; otherwise computeJobId yields a
        // different ID and the doze job is not cancelled.
        ContentResolver.removePeriodicSync(account, authority, bundle);
        DozeJobScheduler.cancel(computeJobId(account, authority, bundle), context);
    }

    /**
     * Central point for performing requests for sync where the caller does not use
     * DozeJobInfo class directly but instead sends in just the account and authority
     * string.
     *
     * @param account the account
     * @param authority the authority
     * @param bundle    extra sync parameters
     * @param clazz     the component name
     * @param context   the application context
     */
    public static void requestSync(
            final Account account,
            final String authority,
            final Bundle bundle,
            final ComponentName clazz,
            final Context context) {
        if (account == null) {
            Logger2.warn(TAG, "requestSync: Got null account");
            return;
        }

        Logger2.info(TAG, "requesting sync for account type:%s, authority:%s", account.type, authority);

        // While doze is in effect the sync is queued as a doze job. Otherwise it goes straight to
        // the framework.
        if (DozeUtilities.isDozeInEffect(context)) {
            Logger2.debug(TAG, "Doing doze sync");
            requestDozeSync(account, authority, bundle, clazz, context);
        } else {
            Logger2.debug(TAG, "Doing ContentResolver sync");
            ContentResolver.requestSync(account, authority, bundle);
        }
        Logger2.info(TAG, "requested sync for account type:%s, authority:%s", account.type, authority);
    }

    static void requestDozeSync(
            final Account account, final String authority,
            final Bundle bundle, final ComponentName clazz,
            final Context context) {
        // This gets the same ID as a periodic job scheduled with identical account, authority and
        // extras.
        final DozeJobInfo.Builder builder = new DozeJobInfo.Builder(
                computeJobId(account, authority, bundle),
                "com.garrobex.job.account",
                getSyncServiceName(context));
        builder.setExtras(createSyncExtras(account, authority, bundle, clazz));
        // Zero latency lets the job run as soon as the scheduler allows.
        builder.setMinimumLatency(0L);
        DozeJobScheduler.enqueue(builder.build(), context);
    }

    /**
     * Refreshes the last sync time of all account jobs
     * @param context the application context
     */
    static void rescheduleAccountJobs(final Context context) {
        for(DozeJobInfo dozeJobInfo : DozeAccountSyncHelper.getAccountJobs(context)) {
            DozeAccountSyncHelper.updateLastSyncTime(dozeJobInfo);
        }
    }

    /**
     * update last sync dozeJobInfo accordingly
     */
    static void updateLastSyncTime(final DozeJobInfo dozeJobInfo) {
        // Only periodic jobs get a last sync time; one-shot jobs are left unchanged.
        if(dozeJobInfo.isPeriodic()) {
            Bundle extras = dozeJobInfo.getExtras();
            if (extras != null) {
                final PeriodicSync sync = DozeAccountSyncHelper.getPeriodicSync(extras);
                // Both account and authority are needed to look up the framework's last sync time.
                if (sync != null && sync.account != null && sync.authority != null) {
                    final long currentSyncTime = DozeUtilities.getLastSyncTime(sync.account, sync.authority);
                    dozeJobInfo.setLastSyncTime(currentSyncTime);
                    Logger2.info(TAG, "Updated the last sync time to %d" +
                            " for %s on %s", currentSyncTime, Logger2.maskPii(sync.account.name), sync.authority);
                }
            }
        }
    }
}
