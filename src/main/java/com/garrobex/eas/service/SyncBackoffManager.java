/*
 * Tracks the timing state that decides when the EAS client may talk to the server. It keeps
 * sliding windows of recent hanging Sync/Ping request stamps, pauses for multi-folder sync and for
 * all server traffic, last-run stamps for syncs, folder syncs, OPTIONS and pings, and the folder
 * sync interval. isThrottled prunes the windows, refuses when either window is full, and otherwise
 * records the current time. onRequestFinished then withdraws that record fully or partly,
 * depending on how the request ended. Each elapsed-time getter subtracts a stored stamp from the
 * clock, so a stamp still at 0 yields the whole epoch time and passes any interval check.
 */
package com.garrobex.eas.service;

import android.content.Context;
import android.text.format.DateUtils;

import app.eas.command.HeartbeatIntervalManager;
import app.common.Logger2;
import email.config.AccountConfig;
import email.config.ServerType;
import sync.result.SyncResult2;
import app.account.setup.AppRestrictions;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import static eas.EasUtils.formatLogTime;

public class SyncBackoffManager {

    /**
     * Allows autodiscovery at most once per four hours, after first ruling out LOTUS servers and
     * an admin restriction; lastAutodiscoverTime starts at 0, so the first eligible call passes.
     */
    public static class AutodiscoverThrottle {
        private static final long AUTODISCOVER_INTERVAL = TimeUnit.HOURS.toMillis(4);

        private long lastAutodiscoverTime = 0;

        /**
         * shouldAutodiscover never stamps the time itself, so without this call the four-hour wait
         * never starts.
         */
        public void setLastAutodiscoverTime() {
            lastAutodiscoverTime = System.currentTimeMillis();
        }

        public boolean shouldAutodiscover(ServerType serverType, Context context) {
            if (serverType == ServerType.LOTUS) {
                Logger2.info("EAS", "Autodiscover is not supported for Traveler"); //$NON-NLS-1$
                return false;
            }
            if (!AppRestrictions.isAutodiscoverEnabled(context)) {
                Logger2.info("EAS", "Autodiscover is disabled by admin"); //$NON-NLS-1$
                return false;
            }
            // The comparison is strict, so a call exactly four hours after the last run still
            // returns false; with the stamp at 0 the difference is the current epoch time, far
            // above 14,400,000 ms.
            boolean should = System.currentTimeMillis() - lastAutodiscoverTime > AUTODISCOVER_INTERVAL;
            if (!should) {
                // AUTODISCOVER_INTERVAL/60000 logs as 240.
                Logger2.info("EAS", "Last autodiscover was less than %d minutes ago", AUTODISCOVER_INTERVAL/60000); //$NON-NLS-1$
            }
            return should;
        }
    }

    public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    public static final long DEFAULT_FOLDER_SYNC_INTERVAL = TimeUnit.DAYS.toMillis(1);
    public static final long GROUPWISE_FOLDER_SYNC_INTERVAL = TimeUnit.MINUTES.toMillis(15);
    public static final long SHORT_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(90);
    /** OPTIONS is asked again once a day. */
    public static final long OPTIONS_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Epoch-millisecond stamps in which 0 means never set, which makes the matching timeSince
     * method return the full current time.
     */
    private long lastOptionsTime = 0;

    private long lastFullSyncTime = 0;
    private long lastFolderSyncTime = 0;
    /**
     * Stays 0 until updateFolderSyncInterval runs; after that it is either one day or 15 minutes.
     */
    private long folderSyncInterval = 0;

    protected long lastSyncTime = 0;

    /**
     * Request stamps, oldest first because isThrottled appends at the tail; the minute window
     * trips at 6 entries and the quarter-hour window at 60, matching these initial capacities.
     */
    private final ArrayDeque<Long> hangingMinuteRequests = new ArrayDeque<>(6);
    private final ArrayDeque<Long> hangingQuarterHourRequests = new ArrayDeque<>(60);

    /**
     * Public and mutable; within this class it is only read, by appendStatus, which reports it
     * when it is non-zero.
     */
    public int consecutiveFailures = 0;

    /**
     * Epoch millis until which multi-folder sync is paused; 0 means not paused, and
     * isMultiSyncAllowed treats any time already past the same way.
     */
    private long multiSyncDisabledUntil = 0;

    /**
     * Written only by setServerDisabledUntil here; 0 drops the matching line from appendStatus.
     */
    protected long serverDisabledUntil = 0;

    private boolean enabled;

    /**
     * Its toString forms the last section of this class's toString.
     */
    public final HeartbeatIntervalManager networkStats = new HeartbeatIntervalManager();

    public final AutodiscoverThrottle autodiscover = new AutodiscoverThrottle();

    private long lastPingTime = 0;

    /**
     * Each line is preceded by eol rather than followed by it, so the output fits straight after
     * earlier text with no trailing separator.
     */
    private void appendStatus(StringBuilder builder, String eol) {
        if (multiSyncDisabledUntil != 0) {
            builder.append(eol);
            builder.append("Multisync disabled until: ").append(formatLogTime(multiSyncDisabledUntil)); //$NON-NLS-1$
        }
        if (serverDisabledUntil != 0) {
            builder.append(eol);
            builder.append("Any server interactions disabled until: ").append(formatLogTime(serverDisabledUntil)); //$NON-NLS-1$
        }
        if (this.consecutiveFailures != 0) {
            builder.append(eol);
            builder.append("Consecutive Network Failures: ").append(this.consecutiveFailures); //$NON-NLS-1$
        }
    }

    /**
     * Walks both deques in full instead of stopping at the first fresh entry, and removes stamps
     * strictly older than the window. For example, at now = 100,000 a stamp of 39,000 leaves the
     * minute window (cutoff 40,000) but stays in the quarter-hour one, while a stamp exactly
     * 60,000 ms old stays in both.
     */
    private void pruneOldRequests(long currentTime) {
        long quarterHourAgo = currentTime - TimeUnit.MINUTES.toMillis(15);
        long minuteAgo = currentTime - TimeUnit.MINUTES.toMillis(1);
        Iterator<Long> qIterator = hangingQuarterHourRequests.iterator();
        while (qIterator.hasNext()) {
            long time = qIterator.next();
            if (time < quarterHourAgo) {
                qIterator.remove();
            }
        }
        Iterator<Long> mIterator = hangingMinuteRequests.iterator();
        while (mIterator.hasNext()) {
            long time = mIterator.next();
            if (time < minuteAgo) {
                mIterator.remove();
            }
        }
    }

    /*
     * This will disable multisync requests for the specified duration.
     */
    public void disableMultiSync(long millis) {
        // The logged hours are truncated, so a 90-minute pause logs as 1.
        Logger2.info("EAS", "Something went wrong, disable multi-folder sync for approximately %d hour(s)", TimeUnit.MILLISECONDS.toHours(millis)); //$NON-NLS-1$
        multiSyncDisabledUntil = System.currentTimeMillis() + millis;
    }

    public void disableMultiSyncOneHour() {
        disableMultiSync(TimeUnit.HOURS.toMillis(1));
    }

    public void enableMultiSync() {
        Logger2.info("EAS", "Everything is back to normal - so enable multi-sync mode"); //$NON-NLS-1$
        multiSyncDisabledUntil = 0;
    }

    public long getFolderSyncInterval() {
        return folderSyncInterval;
    }

    public boolean isMultiSyncAllowed() {
        // The comparison is strict, so a cleared value of 0 always allows multi-sync, and a pause
        // lapses by itself once its time passes, without enableMultiSync.
        return System.currentTimeMillis() > multiSyncDisabledUntil;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long timeSinceLastFolderSync() {
        return System.currentTimeMillis() - lastFolderSyncTime;
    }

    public long timeSinceLastFullSync() {
        return System.currentTimeMillis() - lastFullSyncTime;
    }

    public long timeSinceLastOptions() {
        return System.currentTimeMillis() - lastOptionsTime;
    }

    public void setLastOptionsTime(long time) {
        lastOptionsTime = time;
    }

    /** Forgets the request history and the multi-folder sync pause. */
    public void reset() {
        // The last-run stamps, the server pause and the failure count are left as they are.
        hangingMinuteRequests.clear();
        hangingQuarterHourRequests.clear();
        multiSyncDisabledUntil = 0;
    }

    public long timeSinceLastPing() {
        return System.currentTimeMillis() - lastPingTime;
    }

    public long timeSinceLastSync() {
        return System.currentTimeMillis() - lastSyncTime;
    }

    /**
     * Undoes the stamp isThrottled added. Aborted, restarted or unsent requests drop a stamp from
     * both windows and so cost nothing. A hanging request that finished otherwise leaves only the
     * minute window and still counts toward 60 per 15 minutes. Any other sent request keeps both
     * stamps. pollLast takes the newest stamp and returns null without error on an empty deque.
     */
    public void onRequestFinished(boolean wasHanging, boolean wasSent, SyncResult2 result) {
        if ((result.statusCode == SyncResult2.CODE_ABORT) ||
            (result.statusCode == SyncResult2.CODE_RESTART) ||
            (!wasSent)) {

            hangingMinuteRequests.pollLast();
            hangingQuarterHourRequests.pollLast();

        } else if (wasHanging) {
            hangingMinuteRequests.pollLast();
        }
    }

    /**
     * This will disable all interactions with the server until the given time.
     *
     * @param wait the time until which server interactions are disabled, in
     *             milliseconds since Jan 1, 1970, 00:00:00.0 UTC.
     */
    public void setServerDisabledUntil(long wait) {
        // Values of 0 or below are stored without logging, and 0 removes the pause line from
        // appendStatus.
        if (wait > 0) {
            Logger2.info("EAS", "Scheduling fixed wait until %s", formatLogTime(wait)); //$NON-NLS-1$
        }
        serverDisabledUntil = wait;
    }

    public void setLastFolderSyncTime() {
        lastFolderSyncTime = System.currentTimeMillis();
    }

    public void setLastFullSyncTime() {
        lastFullSyncTime = System.currentTimeMillis();
    }

    public void setLastPingTime(long time) {
        lastPingTime = time;
    }

    public void setLastSyncTime() {
        lastSyncTime = System.currentTimeMillis();
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * This will determine if too many requests have been sent out over
     * a specific fixed amount of time.
     * If 6 or more requests were made in the last minute, or 60 or more
     * requests in the last 15 minutes, then the connection is throttled.
     * Otherwise the current request is recorded.
     *
     * @return true if throttling should be done, false if requesting a
     * sync immediately is okay.
     */
    public boolean isThrottled() {
        // Pruning first means only stamps inside each window are counted. A refused call records
        // nothing, so repeated calls while throttled do not extend the backoff. For example, with
        // six stamps in the last minute this returns true until the oldest stamp ages past 60 s;
        // the next call is then recorded as the sixth.
        long nowTime = System.currentTimeMillis();
        pruneOldRequests(nowTime);
        if (hangingMinuteRequests.size() >= 6) {
            Logger2.info("EAS", "Too many hanging Sync/Ping requests per minute (%d, [%s]-[%s]), backing off", hangingMinuteRequests.size(), //$NON-NLS-1$
                formatLogTime(hangingMinuteRequests.getFirst()), formatLogTime(hangingMinuteRequests.getLast()));
            return true;
        }
        if (hangingQuarterHourRequests.size() >= 60) {
            Logger2.info("EAS", "Too many hanging Sync/Ping requests per 15 minutes (%d, [%s]-[%s]), backing off", hangingQuarterHourRequests.size(), //$NON-NLS-1$
                formatLogTime(hangingQuarterHourRequests.getFirst()), formatLogTime(hangingQuarterHourRequests.getLast()));
            return true;
        }

        // The stamp is recorded before the request runs; onRequestFinished later removes it from
        // one window, from both, or from neither, depending on the outcome.
        hangingMinuteRequests.add(nowTime);
        hangingQuarterHourRequests.add(nowTime);

        return false;
    }

    @Override
    public String toString() {

        // Order of the report: the quarter-hour window, then the minute window, each stamp
        // followed by a comma and a space, then the last-run stamps, the interval, the
        // autodiscover time when set, the pause status and the network stats.
        StringBuilder builder = new StringBuilder();
        String eol = System.lineSeparator();
        if (!hangingQuarterHourRequests.isEmpty()) {
            builder.append("Hanging Syncs/Pings in last 15 min:"); //$NON-NLS-1$
            builder.append(eol);
            for (long time : hangingQuarterHourRequests) {
                builder.append(formatLogTime(time));
                builder.append(", "); //$NON-NLS-1$
            }
            builder.append(eol);
        }
        if (!hangingMinuteRequests.isEmpty()) {
            builder.append("Hanging Syncs/Pings in last 1 min:"); //$NON-NLS-1$
            builder.append(eol);
            for (long time : hangingMinuteRequests) {
                builder.append(formatLogTime(time));
                builder.append(", "); //$NON-NLS-1$
            }
            builder.append(eol);
        }
        builder.append("Last full sync: ").append(formatLogTime(lastFullSyncTime)); //$NON-NLS-1$
        builder.append(eol);
        builder.append("Last sync: ").append(formatLogTime(lastSyncTime)); //$NON-NLS-1$
        builder.append(eol);
        builder.append("Last folder sync: ").append(formatLogTime(lastFolderSyncTime)); //$NON-NLS-1$
        builder.append(eol);
        // formatElapsedTime takes seconds, so 900,000 ms becomes 900 and prints as 15:00, and one
        // day prints as 24:00:00.
        builder.append("Folder sync interval: ").append(DateUtils.formatElapsedTime(folderSyncInterval / 1000)); //$NON-NLS-1$
        if (autodiscover.lastAutodiscoverTime != 0) {
            builder.append(eol);
            builder.append("Last autodiscover: ").append(formatLogTime(autodiscover.lastAutodiscoverTime)); //$NON-NLS-1$
        }
        appendStatus(builder, eol);
        builder.append(eol);
        builder.append(networkStats.toString());
        return builder.toString();
    }

    /**
     * Sets the folder sync interval based on the sync account. If the account
     * is a GW account, or an EXCHANGE account with protocol version 517, the
     * interval is set to 15 minutes, otherwise it is set to 1 day.
     */
    public void updateFolderSyncInterval(AccountConfig accountConfig) {
        // The interval is reset to one day first, so an earlier 15-minute value does not survive a
        // change of server type or protocol version.
        folderSyncInterval = DEFAULT_FOLDER_SYNC_INTERVAL;
        ServerType serverType = accountConfig.getServerType();
        if ((serverType == ServerType.GROUPWISE) ||
            (serverType == ServerType.EXCHANGE
                && (accountConfig.getProtocolVersion() == 517))) {
            folderSyncInterval = GROUPWISE_FOLDER_SYNC_INTERVAL;
        }
    }

    /**
     * Delegates unchanged to updateFolderSyncInterval.
     */
    public void refreshFolderSyncInterval(AccountConfig accountConfig) {
        updateFolderSyncInterval(accountConfig);
    }
}
