/*
 * Tracks one folder's runtime sync state: error count, last error code, next retry time, a backoff
 * countdown, and the received and committed sync keys and pending data that FolderManager moves
 * between. applyResponse is the main entry: it maps a server result to an error code. It then
 * either resets the counters on success or records the error, which pushes out the retry time and
 * may disable the folder in the store. FolderManager reads isFailing, isRetryDue and isBackingOff
 * to decide blocking and recovery mode.
 */
package eas.folder.sync;

import android.content.Context;

import app.account.setup.FolderSyncStore;
import app.common.Logger2;
import eas.EasUtils;
import app.notification4.AccountNotifier;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.wbxml.WbxmlSerializer;

import folder.util.FolderUtils;

import java.util.Date;
import java.util.Locale;

import sync.result.SyncResult2;

/**
 * Holds the runtime state of a folder, but does not persist this data.
 *
 */
public class FolderSyncStatus {

    /**
     * Zero means the last response succeeded.
     */
    private int lastErrorCode;
    private int errorCount;
    /**
     * Epoch milliseconds before which a failing folder stays blocked; zero after a success.
     */
    private long retryTime;
    /**
     * Successes left before the backoff ends. -1 means no backoff, and isBackingOff only checks
     * for a positive value.
     */
    private int backoffRemaining = -1;

    /**
     * Printed by toString; stays -1 until callers set it.
     */
    public int pingInterval = -1;
    public long lastSyncTime = -1;
    public boolean hasNewData;

    /**
     * Collection state snippet.
     */
    public WbxmlSerializer.Snippet collectionState;

    /**
     * Sync key received for this folder, not yet committed.
     */
    public byte[] syncKey;

    /**
     * Last committed sync key for this folder.
     */
    public byte[] committedSyncKey;

    /**
     * Uncommitted and committed pending data, promoted, cleared and rolled back by FolderManager
     * in the same way as the sync keys.
     */
    public byte[] pendingData;
    public byte[] committedPendingData;

    public boolean syncComplete = true;
    public boolean forceSync = false;


    /**
     * Image of the database contents for this folder.
     */
    public FolderValue folder;

    public FolderSyncStatus(FolderValue folder) {
        this.folder = folder;
    }

    /**
     * Example: with 2 remaining, the first call leaves 1, and the second reaches 0 and clears the
     * backoff to -1.
     */
    private void decrementBackoff() {
        if (backoffRemaining > 0 && --backoffRemaining <= 0) {
            clearBackoff();
        }
    }

    /**
     * Folders of type 1 always wait five minutes; other folders wait 10, 30 or 60 minutes as
     * errors grow. recordError calls this after incrementing errorCount, so the first error (count
     * 1) waits 10 minutes and the eighth waits 30.
     */
    private long computeRetryTime() {
        long now = System.currentTimeMillis();
        int delay;
        if (folder.type == 1) {
            delay = 5 * 60 * 1000;
        } else if (errorCount < 7) {
            delay = 10 * 60 * 1000;
        } else if (errorCount < 10) {
            delay = 30 * 60 * 1000;
        } else {
            delay = 60 * 60 * 1000;
        }
        return now + delay;
    }

    /**
     * The backoff counts down one step when the flag is true and ends at once when it is false;
     * applyResponse passes heartbeatRequired here.
     */
    private void resetOnSuccess(boolean syncKeyFound) {
        lastErrorCode = 0;
        errorCount = 0;
        retryTime = 0;
        if (backoffRemaining > 0) {
            if (syncKeyFound) {
                decrementBackoff();
            } else {
                clearBackoff();
            }
        }
    }

    private void clearBackoff() {
        backoffRemaining = -1;
    }

    private void handleErrorCode(int result, Context context) {
        if (result == 0) {
            return;
        }

        recordError(result, context);
        switch (result) {
            case 4070:
                Logger2.info("EAS", "Folder %s, ping/sync loop?", FolderUtils.describeFolder(folder));
                break;

            case 4080:
                Logger2.info("EAS", "Folder %s, more available loop?", FolderUtils.describeFolder(folder));
                break;
        }
    }

    public boolean hasPersistentError() {
        // Example: 4080 as the last code with errorCount 3 gives true. errorCount counts all
        // errors, not only those of the last code.
        return lastErrorCode == 4080 && errorCount >= 3
                || lastErrorCode == 4070 && errorCount > 10;
    }

    public boolean isFailing() {
        // A backing-off folder can take seven errors before it counts as failing; other folders
        // can take only three.
        return isBackingOff()
                ? errorCount > 7
                : errorCount > 3;
    }

    public boolean isBackingOff() {
        return backoffRemaining > 0;
    }

    public boolean isExhausted() {
        // True from the eleventh error on.
        return errorCount > 10;
    }

    void resetFailures() {
        if (isFailing()) {
            Logger2.info("EAS", "Resetting folder %s from failed state", FolderUtils.describeFolder(folder));
        }
        // Passing false clears any backoff rather than counting it down.
        resetOnSuccess(false);
    }

    public boolean isRetryDue() {
        // The decision is logged on every call. A retryTime of zero is in the past, so a folder
        // with no recorded error is due.
        boolean due = retryTime < System.currentTimeMillis();
        if (due) {
            Logger2.info("EAS", "Time to retry folder:%s, error count:%d, last error:'%s'",
                    FolderUtils.describeFolder(folder), errorCount, SyncResult2.describeCode(lastErrorCode));
        } else {
            Logger2.info("EAS", "Do not retry folder:%s, until after %s, error count:%d, last error:'%s'",
                    FolderUtils.describeFolder(folder), EasUtils.logDateFormat.format(new Date(retryTime)), errorCount, SyncResult2.describeCode(lastErrorCode));
        }
        return due;
    }

    void recordError(int errorCode, Context context) {
        lastErrorCode = errorCode;
        errorCount++;
        // The committed key is dropped on every error, so the next sync of this folder starts
        // without one.
        committedSyncKey = null;
        retryTime = computeRetryTime();

        // Past 15 errors, folders whose type FolderUtils.isSelectableType rejects have sync turned
        // off in the store, and AccountNotifier is asked to report a folder error. This is the
        // only persisted effect in this class.
        if (errorCount > 15 && !FolderUtils.isSelectableType(folder.type)) {

            Logger2.warn("EAS", "Folder: %s, has %d error(s), disabling sync", FolderUtils.describeFolder(folder), errorCount);
            FolderSyncStore.setSyncEnabled(context, folder.id, false);
            AccountNotifier.getInstance(context).notifyFolderError(folder);


        } else if (errorCount > 3) {
            Logger2.warn("EAS", "Folder: %s, has %d error(s), retry after %s, last error: '%s'",
                    FolderUtils.describeFolder(folder),
                    errorCount,
                    EasUtils.logDateFormat.format(new Date(retryTime)),
                    SyncResult2.describeCode(errorCode));
        }
    }

    void setBackoff(int count) {
        // Zero or negative counts are ignored, leaving any current backoff in place.
        if (count > 0) {
            backoffRemaining = count;
        }
    }

    void applyResponse(int firstResult, boolean multiPing, boolean heartbeatRequired, int parsedEmails, boolean syncKeyFound, Context context) {
        lastErrorCode = firstResult;
        if (firstResult == 0) {
            // A successful result still counts as 4080 when no sync key came back, a heartbeat was
            // required and no emails were parsed.
            if (!syncKeyFound && heartbeatRequired && parsedEmails == 0) {
                // error on this folder
                lastErrorCode = 4080;
            }
        }

        // Checked after the 4080 rule, so 4070 wins when both conditions hold.
        if (firstResult == 0 && multiPing && parsedEmails == 0) {
            // Report error on this folder
            lastErrorCode = 4070;
        }

        // The folder is marked complete once a response needs no heartbeat; nothing here sets it
        // back to false.
        if (!syncComplete && !heartbeatRequired) {
            Logger2.info("EAS", "Sync is complete for folder %s", FolderUtils.describeFolder(folder));
            syncComplete = true;
        }

        if (lastErrorCode == 0) {
            resetOnSuccess(heartbeatRequired);
        } else {
            handleErrorCode(lastErrorCode, context);
        }
    }

    @Override
    public String toString() {
        String nextTime = "-";
        if (retryTime != 0) {
            nextTime = EasUtils.logDateFormat.format(new Date(retryTime));
        }
        // Fixed-width columns for the FolderManager table: id, type name, last error, error count,
        // ping interval and next retry, with - when no retry is set.
        return String.format(Locale.US, "%-8d%-12s%-10s%-8d%-11d%-10s",
                folder.id,
                FolderUtils.getFolderTypeName(folder.type),
                SyncResult2.describeCode(lastErrorCode),
                errorCount,
                pingInterval,
                nextTime);
    }
}
