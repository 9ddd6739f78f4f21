/*
 * Drains the change log one batch at a time while holding a shared lock. run() opens a writable
 * database, loads the trash and search folder caches, and calls processChangeLog, which asks
 * queryBatchInfo for the next batch, loads up to batchSize changes after that batch's resume
 * point, and hands them to processBatch. processBatch first runs each change's planned
 * non-priority actions through processBatchCommands, which opens and commits transactions
 * depending on whether an action is retryable and decides whether to retry, advance or stop. It
 * then commits, publishes the priority batch with no transaction open, and runs the priority
 * actions in a fresh transaction.
 */
package com.garrobex.message.provider;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.common.Logger2;

import app.message.action.Action;
import app.message.action.Action.ActionResult;
import app.message.action.ActionPlanner;
import app.message.action.NoopSync;
import app.message.action.PublishPriorityBatch;

import com.garrobex.pimbase.provider.PimContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Background task that reads batches of changes from the change log and runs
 * the actions planned for each change.
 */
class ChangeLogProcessor implements Runnable {

    private static HashMap<String, Object> batchCache = new HashMap<String, Object>();

    /**
     * Priority of the batch being processed, copied from its batch info; here it is only written
     * to the log.
     */
    int priority;

    /**
     * batchSize also tells processChangeLog whether more changes may remain: a loaded list of
     * exactly this size means the batch is read again from its last change id.
     */
    final int batchSize, maxTries;
    final Object lock;
    /**
     * Accounts already served in the current round, passed to queryBatchInfo; the set is cleared
     * when an account comes up a second time or when no batch is left.
     */
    private Set<Long> seenAccountIds = new HashSet<Long>();
    final MessageProvider provider;
    final MessageProvider2 dbHelper;
    final ActionPlanner commandSource;
    /**
     * Holds -1 while no batch is chosen; the catch in run() reads it to charge a failed try to the
     * batch in progress.
     */
    long currentBatchId;

    ChangeLogProcessor(Object lock, MessageProvider provider, MessageProvider2 dbHelper,
            ActionPlanner commandSource) {
        // Zeros select the defaults of 200 changes per batch and 3 tries.
        this(lock, provider, dbHelper, commandSource, 0, 0);
    }

    /**
     * Non-positive values fall back to 200 changes per batch and 3 tries.
     */
    ChangeLogProcessor(Object lock, MessageProvider provider, MessageProvider2 dbHelper,
            ActionPlanner commandSource, int numberOfChanges, int maxTries) {
        this.lock = lock;
        this.provider = provider;
        this.dbHelper = dbHelper;
        this.commandSource = commandSource;
        this.currentBatchId = -1;
        // For example, numberOfChanges 0 gives a batchSize of 200, and 50 gives 50.
        this.batchSize = (numberOfChanges <= 0)? 200 : numberOfChanges;
        this.maxTries = (maxTries <= 0) ? 3 : maxTries;
    }

    /**
     * If we are running in a transaction and more than 75 changes were processed,
     * yield to let other threads do updates.
     */
    private boolean shouldYield(SQLiteDatabase db, int i, long batchId) {
        boolean yielded = false;
        // i counts changes since the last yield, so contention is checked only after 76 changes
        // inside an open transaction.
        if (db.inTransaction() && (i > 75)) {
            // yieldIfContendedSafely commits and reopens the transaction only when another thread
            // is waiting, and returns true in that case.
            yielded = db.yieldIfContendedSafely(0);
            if(yielded) {
                Logger2.info("MessageProvider", "processChangeLog: batchId: %d yielded", batchId);
            }
        }
        return yielded;
    }

    /**
     * Process a batch of change info commands
     * @param db The database handle to use for change processor commands.
     * @param ci the batch of changes to be processed
     * @param batchId the batchId for the change info
     * @param isPriorityBatch the batch includes priority command
     * @return the result of the batch run
     */
    private ActionResult processBatchCommands(SQLiteDatabase db, ChangeInfo ci, long batchId,
                                              boolean isPriorityBatch) {
        boolean isRetryableException = false;
        ActionResult result;

        // Each pass plans again for the same change, because advance, incrementSequence and
        // incrementAttempts alter what plan returns; the loop ends by break or by the CANCEL
        // return.
        while (true) {
            // STOP is the default, so a null or empty plan leaves the loop through the STOP branch
            // and clears or resets the change's command position.
            result = ActionResult.STOP;
            ci.log(Log.DEBUG);
            ArrayList<Action> cmds = commandSource.plan(dbHelper, db, ci, isPriorityBatch);
            if (cmds != null) {
                for (Action cmd : cmds) {
                    // A retryable action runs outside any transaction, so earlier work is
                    // committed first and is kept even if this action fails.
                    if (cmd.isRetryable()) {
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                        Logger2.debug("MessageProvider",
                                "processChangeLog: separateTransaction Command: %s commit",
                                        cmd.getName());
                    } else if (!cmd.isRetryable()
                            && !db.inTransaction()) {
                        // Non-retryable actions share one transaction, which is opened lazily and
                        // may span several changes until it is committed.
                        MessageProvider2.beginTransactionCompat(db);
                    }

                    Logger2.verbose("MessageProvider", "processChangeLog: batchId: %d Executing Command: %s",
                            batchId, cmd.getName());

                    try {
                        resetSequence(true);
                        result = cmd.run(dbHelper.getContext(), db, ci);
                        ChangeInfo.logCount(db, "processChangeLog: Command returns: " + result.toString());
                    } catch (Exception e) {
                        Logger2.exception("MessageProvider", e, "processChangeLog: batchId: %d Exception executing cmd: %s",
                                        ci.getBatchId(), cmd.getName());
                        // This flag stays set for every later pass over this change; it lets a
                        // change past its attempt limit be skipped only when an exception
                        // occurred.
                        isRetryableException = true;
                        ci.log(Log.ERROR);
                        result = ActionResult.FAILURE;
                    }

                    if (result == ActionResult.CANCEL) {
                        // Action asked us to abort the whole run.
                        Logger2.warn("MessageProvider",
                                "processChangeLog: batchId: %d Result.CANCEL", batchId);
                        // CANCEL deletes the whole batch and returns at once, leaving any open
                        // transaction for processBatch to commit.
                        ChangeInfo.deleteBatch(db, batchId);
                        return result;
                    } else if (result == ActionResult.SUCCESS) {
                        // We're OK so far, keep going.
                    } else {
                        Logger2.warn("MessageProvider",
                                "processChangeLog: Command: %s returned %s", cmd.getName(), result);
                        ci.log(Log.WARN);
                        // Any result other than SUCCESS or CANCEL stops the rest of this plan; the
                        // code after the for loop then chooses retry, advance or exit.
                        break;
                    }
                }
            }

            // On success the priority pass moves to the next sequence and the normal pass advances
            // the change, then planning starts again.
            if (result == ActionResult.SUCCESS) {
                if (isPriorityBatch) {
                    ci.incrementSequence();
                } else {
                    ci.advance();
                }
                continue;
            } else {
                if (result == ActionResult.FAILURE) {
                    if (isPriorityBatch) {
                        ci.incrementSequence();
                        continue;
                    } else {
                        // A failed normal pass retries while the attempt count is below 3;
                        // starting from 0, the checks at 0, 1 and 2 retry, and the check at 3
                        // falls through.
                        if (ci.getAttempts() < 3) {
                            ci.incrementAttempts();
                            continue;
                        } else if (isRetryableException) {
                            ci.advance();
                            continue;
                        }
                    }
                } else if (result == ActionResult.STOP) {
                    if (isPriorityBatch) {
                        // STOP rewinds the change's sequence or command index, so the next run
                        // starts its plan from the beginning.
                        ci.resetSequence();
                    } else {
                        ci.clearCmdIdx();
                    }
                } else {
                    // Results other than SUCCESS, FAILURE, STOP and CANCEL plan again for the same
                    // change.
                    continue;
                }
            }
            break;
        }
        return result;
    }

    /**
     * Run a batch of change info, then publish the batch and run the
     * priority commands of each change.
     *
     * @param db The database handle to use to fetch the right change
     *           store.
     * @param batchId the batchId for the change info
     * @param changes The batch of changes to be processed
     */
    public void processBatch(SQLiteDatabase db, long batchId, ArrayList<ChangeInfo> changes) {
        // The NoopSync start action must succeed before any change is touched; on failure the
        // batch is left as it is for a later run.
        NoopSync batchStartAction = new NoopSync(dbHelper, batchId);

        if (ActionResult.SUCCESS != batchStartAction.run(dbHelper.getContext(), db, null)) {
            Logger2.error("MessageProvider", "processChangeLog: batchId %d, BatchStart failed!",
                    batchId);
            return;
        }

        try {
            int i = 0;
            for (ChangeInfo ci : changes) {
                ActionResult result = processBatchCommands(db, ci, batchId, false);
                // CANCEL from any change commits the work done so far and skips the remaining
                // changes, the publish and the priority pass.
                if (result == ActionResult.CANCEL) {
                    if (db.inTransaction()) {
                        Logger2.verbose("MessageProvider",
                                "processChangeLog Finish tx before publishing and post cmd exe");
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                    return;
                }

                // After a yield the change counter starts over.
                if (shouldYield(db, i, batchId)) {
                    i = 0;
                } else {
                    i++;
                }
            }

            // Finish the current transaction and run the publish
            // outside of a transaction.

            if (db.inTransaction()) {
                Logger2.verbose("MessageProvider",
                        "processChangeLog Finish tx before publishing and post cmd exe");
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // ***************************************************************************
            // *************************** TRANSACTION BOUNDARY **************************
            // ***************************************************************************

            PublishPriorityBatch priorityBatchAction = new PublishPriorityBatch(dbHelper, batchId);

            ActionResult result = priorityBatchAction.run(dbHelper.getContext(), db, null);
            if (ActionResult.SUCCESS == result) {
                if (!db.inTransaction()) {
                    // The priority pass and the cleanup after it run in one new transaction, which
                    // the finally block ends.
                    MessageProvider2.beginTransactionCompat(db);
                }

                for(ChangeInfo ci : changes) {
                    // A change left without a command has its extras deleted and its command index
                    // saved; a pending change only saves its index.
                    if(ci.hasNoCommand()) {
                        MessageProvider2.deleteExtras(db, ci.getEvent().getCategory(), ci.getRowId());
                        ci.updateCmdIdx(db);
                    } else if(ci.isPending()) {
                        ci.updateCmdIdx(db);
                    }
                    // The result of the priority pass is ignored, so one failing change does not
                    // stop the others.
                    processBatchCommands(db, ci, batchId, true);
                }

                // send pending changes
                dbHelper.sendPendingChanges();

                // Delete change log rows left without a command.
                ChangeInfo.deleteWithoutCommand(db);

                // The transaction is only marked successful here; the finally block ends it and
                // commits it.
                if (db.inTransaction()) {
                    db.setTransactionSuccessful();
                    Logger2.debug("MessageProvider",
                              "processChangeLog: changeInfo setTransactionSuccessful");
                }

            } else {
                Logger2.error("MessageProvider", "processChangeLog: batchId %d, PublishBatchEnd failed!",
                        batchId);
            }
        } finally {
            // Ending a transaction that was never marked successful rolls it back, so an exception
            // or a failed publish discards the uncommitted priority work.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    public ArrayList<ChangeInfo> loadChanges(SQLiteDatabase db, long batchId, long lastChangeId) {
        return ChangeInfo.getChangesForBatch(db, batchId, lastChangeId, batchSize);
    }

    public void processChangeLog(SQLiteDatabase db) {
        // Resume point for each batch seen in this call: no entry means start at 0, a change id
        // means continue after it, and -1 means the batch is finished for this call.
        HashMap<Long, Long> lastChangeIds = new HashMap<Long, Long>();
        long lastChangeId = 0;

        resetSequence(true);

        // The loop stops once the content provider reports it is locked; it does not check the
        // lock when provider is null.
        while (provider == null || !PimContentProvider.isLocked()) {
            currentBatchId = -1;
            MessageProvider2.BatchInfo bi = MessageProvider2.queryBatchInfo(db, seenAccountIds);
            // A batchId of -1 means no batch is left to process, so the round ends and the account
            // rotation starts again.
            if (bi.batchId == -1) {
                seenAccountIds.clear();
                return;
            }

            if (seenAccountIds.contains(bi.accountId)) {
                seenAccountIds.clear();
            } else {
                seenAccountIds.add(bi.accountId);
            }

            currentBatchId = bi.batchId;
            priority = bi.priority;

            if (lastChangeIds.get(currentBatchId) != null) {
                lastChangeId = lastChangeIds.get(currentBatchId);
            } else {
                lastChangeId = 0;
            }

            // A batch picked again after it finished in this call ends the whole call, so the same
            // batch is not repeated forever.
            if (lastChangeId == -1) {
                return;
            }

            Logger2.debug("MessageProvider",
                    "processChangeLog:batchId %d, lastChangeId %d accountId %d", currentBatchId, lastChangeId, bi.accountId);
            ArrayList<ChangeInfo> changes = loadChanges(db, currentBatchId, lastChangeId);

            if(changes == null) {
                // No changes at offset 0 means the batch is empty and is deleted; no changes
                // further on drops the resume point, so the next pick reads it from the start.
                if(lastChangeId == 0) {
                    MessageProvider2.deleteBatch(db, currentBatchId);
                } else {
                    lastChangeIds.remove(currentBatchId);
                }
                continue;
            }

            Logger2.info("MessageProvider",
                    "processChangeLog: batchId %d, priority %d accountid %d, processing %d changes",
                    currentBatchId, priority, bi.accountId, changes.size());

            processBatch(db, currentBatchId, changes);
            lastChangeId = -1;
            // A full batch resumes after its last change; for example 200 loaded with batchSize
            // 200 stores the 200th change's id, while 150 loaded stores -1.
            if (changes.size() == batchSize) {
                lastChangeId = changes.get(changes.size() - 1).getChangeId();
            }

            lastChangeIds.put(currentBatchId, lastChangeId);

            if(lastChangeId == -1) {
                // A batch read to its end counts as one try against maxTries.
                MessageProvider2.incrementBatchTries(db, currentBatchId, maxTries);
            }

            Logger2.debug("MessageProvider",
                    "processChangeLog: lastChangeId %d batchId %d  MaxTries %d", lastChangeId,
                    currentBatchId, maxTries);
        }

        Logger2.warn("MessageProvider", "processChangeLog stopping MCP is locked");
    }

    @Override
    public void run() {
        // The lock lets only one run process the change log at a time.
        synchronized (lock) {
            SQLiteDatabase db = null;
            try {
                if (null != dbHelper) {
                    db = dbHelper.getWritableDatabase();
                }

                if (null != db && !db.isReadOnly()) {
                    AccountCache.ensureTrashFoldersLoaded(db);
                    AccountCache.ensureSearchFoldersLoaded(db);
                    processChangeLog(db);
                }
            } catch (Exception e) {
                // Something went wrong with a batch: count a failed try for it.
                Logger2.exception("MessageProvider", e, "Encountered exception while processing batch: %d - %s",
                        currentBatchId, e.getMessage());
                try {
                    if (null != db && !db.isReadOnly()) {
                        // After an exception, a try is charged to currentBatchId with a limit of
                        // 3; this happens even when the failure came before any batch was chosen
                        // and the id is still -1.
                        MessageProvider2.incrementBatchTries(db, currentBatchId, 3);
                    }
                } catch (Exception e2) {
                    Logger2.exception("MessageProvider", e2, "Encountered exception while processing batch: %d",
                            currentBatchId);
                }
            }
        }
    }

    private long resetSequence(boolean b) {
        return 0L;
    }
}
