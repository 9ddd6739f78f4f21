package com.garrobex.pimbase.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The backup manager the PimBackupAgent asks for a deferred restore, and the count of the backup
 * and restore passes of the agent that are running in this process.
 */
class PimBackupHelper extends BackupManager {

    private static final AtomicInteger backupPasses = new AtomicInteger();
    private static final AtomicInteger restorePasses = new AtomicInteger();

    PimBackupHelper(Context context) {
        super(context);
    }

    /**
     * @return the backup passes of the agent running, the one starting included
     */
    static int getBackupHelperCount(BackupAgentHelper agent) {
        return backupPasses.get() + 1;
    }

    /**
     * @return the restore passes of the agent running, the one starting included
     */
    static int getRestoreHelperCount(BackupAgentHelper agent) {
        return restorePasses.get() + 1;
    }

    static void onBackupStarting() {
        backupPasses.incrementAndGet();
    }

    static void onBackupFinished() {
        backupPasses.decrementAndGet();
    }

    static void onRestoreStarting() {
        restorePasses.incrementAndGet();
    }

    static void onRestoreFinished() {
        restorePasses.decrementAndGet();
    }
}
