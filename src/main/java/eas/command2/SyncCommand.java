package eas.command2;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;

import com.garrobex.common.utils.TelemetryConstants;
import com.garrobex.common.utils.TelemetryUtils;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pimbase.receiver.DailyTelemetryReceiver;
import com.garrobex.wbxml.WbxmlParser;
import com.garrobex.wbxml.WbxmlSerializer;

import eas.sync.SyncBatch;
import email.config.AccountConfig;
import eas.EasUtils;
import eas.ServerResponse;
import eas.SyncHandlerFactory;
import app.torrarel.EasAccountHelper;
import eas.folder.sync.FolderManager;
import eas.folder.sync.FolderSyncStatus;
import app.eas.BracketFormatter;
import app.common.Logger2;
import eas.parser.CollectionCommand;
import eas.parser.SyncParser;
import app.galsarel.provider.FolderContract;
import eas.command.AbstractSyncCommands;
import eas.command.SyncRequestWriter;
import sync.result.ResultTracker;
import sync.result.SyncResult2;
import app.eas.command.HeartbeatIntervalManager;
import app.eas.command.OutboxHelper;
import app.eas.command.WbxmlUtils;
import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;

/**
 * Performs the EAS Sync command for one or more folders.
 **/
public class SyncCommand extends EasCommand {

    /**
     * Display names of the sync types.
     */
    private final static SparseArray<String> statusNames = new SparseArray<String>();

    static {
        statusNames.put(0, "Normal");
        statusNames.put(1, "Wait");
        statusNames.put(2, "Initial");
        statusNames.put(4, "Server Initiated");
        statusNames.put(8, "Fetch");
        statusNames.put(16, "Up");
    }

    /**
     * General sync settings.
     */
    protected final SyncRequestWriter syncParams;
    final FolderManager folderManager;
    final AccountConfig folderConfig;
    final HeartbeatIntervalManager heartbeatManager;
    /**
     * Formats the folder lists written to the log.
     */
    private BracketFormatter folderFormatter;
    /**
     * Replaced with a new batch by each perform call.
     */
    private SyncBatch cacheDb;
    final Account account;
    final android.accounts.Account androidAccount;
    private final SyncHandlerFactory operationHandler;
    protected final List<FolderSyncStatus> folderStates;
    protected boolean responseRead;
    /**
     * The total number of changes reported by the last parsed response.
     */
    private int pendingChanges = 0;
    /**
     * Set to true if a folder had local changes to send.
     */
    private boolean fullSyncRequired;
    /**
     * Set to true if the local maximum changes number have been reached
     */
    private boolean maxChangesReached;
    /**
     * The full request with the settings of every folder.
     */
    private byte[] fullRequest;
    /**
     * The request to send.
     */
    private byte[] requestBytes;
    /**
     * The remote ids of the folders in this request.
     */
    private HashSet<String> folderSyncKeys;
    /**
     * Set of folders that are being sent in the current request
     */
    private Collection<FolderValue> changedFolders;
    /**
     * Set of folders that are left out of the request because nothing changed
     */
    private Collection<FolderValue> unchangedFolders;
    /**
     * Indicates if we should use heartbeat for this request
     */
    private boolean heartbeatEnabled;
    /**
     * True if the server started the sync.
     */
    private boolean serverInitiated;
    /**
     * True if only local changes are to be sent up.
     */
    private boolean syncUp;
    /**
     * Indicates if we have enabled the special recovery mode for this sync.
     */
    boolean recoveryMode;
    /**
     * Taken from elapsedRealtime, so wall-clock changes do not affect the elapsed time.
     */
    private long syncStartTime;
    /**
     * Map of folder types to comparison values.  Lower numbers are processed earlier.
     */
    private static final Map<Integer, Integer> priorityByType = buildPriorityMap();

    /**
     * Creates a new sync command using the specified parameters.
     *
     * @param context An application context.
     * @param targetAccount    The Exchange Remote account.
     * @param androidAccount       The local Android account used to connect to Remote email.
     * @param folderConfig   Folder specific settings.
     * @param folderManager  Manager for syncing multiple folders at a time.
     * @param folders           The Exchange folders to sync.
     * @param syncParams      General sync settings.
     * @param timeoutManager    Time out interval manager for heartbeat syncs.
     */
    public SyncCommand(final Context context, final Account targetAccount, final android.accounts.Account androidAccount,
                    final AccountConfig folderConfig, final FolderManager folderManager, final Collection<FolderSyncStatus> folders,
                    final SyncRequestWriter syncParams, final
                    HeartbeatIntervalManager timeoutManager) {
        super(context, targetAccount);
        this.syncParams = syncParams;
        this.folderConfig = folderConfig;
        this.heartbeatManager = timeoutManager;
        this.folderManager = folderManager;
        this.folderStates = new ArrayList<FolderSyncStatus>();
        this.account = targetAccount;
        this.androidAccount = androidAccount;
        this.operationHandler = new SyncHandlerFactory();
        this.folderFormatter = new BracketFormatter();

        initFolders(folders, syncParams);
    }

    /**
     * Creates a new sync command using the specified parameters.
     *
     * @param context An application context.
     * @param targetAccount    The Exchange Remote account.
     * @param androidAccount       The local Android account used to connect to Remote email.
     * @param folderConfig   Folder specific settings.
     * @param folderManager  Manager for syncing multiple folders at a time.
     * @param folder           The single Exchange folder to sync.
     * @param syncParams      General sync settings.
     * @param timeoutManager    Time out interval manager for heartbeat syncs.
     */
    public SyncCommand(final Context context, final Account targetAccount, final android.accounts.Account androidAccount,
                    final AccountConfig folderConfig, final FolderManager folderManager, final FolderSyncStatus folder,
                    final SyncRequestWriter syncParams, final
                    HeartbeatIntervalManager timeoutManager) {

        this(context, targetAccount, androidAccount, folderConfig, folderManager, Arrays.asList(folder), syncParams, timeoutManager);
    }

    /**
     * Writes the recorded collection of a folder into the request, or lists the folder as unchanged.
     */
    private void writeFolderChanges(final WbxmlSerializer s, final FolderSyncStatus status, final boolean firstFolder) {
        // A folder is left out only if its recorded collection is byte-equal to the one last
        // committed. Without a heartbeat the first folder is always written, so the Collections
        // element is never empty. A null committedPendingData never matches, so the folder is
        // always sent.
        if ((Arrays.equals(status.committedPendingData, status.collectionState.data)) && (heartbeatEnabled || !firstFolder)) {
            // Unchanged folders are left out of the request.
            unchangedFolders.add(status.folder);
        } else {
            s.appendSnippet(status.collectionState);
            changedFolders.add(status.folder);
            // Without local changes, remember the written data as pending.
            if (!status.hasNewData) {
                status.pendingData = status.collectionState.data;
            }
        }
    }

    /**
     * Builds the WbxmlSerializer for the specific folder.  This is recorded and used to build the
     * actual request later.
     */
    private void writeFolderSync(final WbxmlSerializer s, final FolderSyncStatus status) {
        final FolderValue folder = status.folder;
        s.startRecording();
        s.startTag(15);
        if (getProtocolVersion() < 3073) {
            s.writeStringElement(16, EasAccountHelper.getTypeName(folder.type));
        }
        if (folder.sync3 == null) {
            folder.sync3 = "0";
        }
        s.writeStringElement(11, folder.sync3);
        s.writeStringElement(18, folder.remoteId);

        // Set before the status is handed to syncParams.writeFolderSync.
        status.forceSync = needsFolderSync(folder, syncParams);

        syncParams.writeFolderSync(s, status, account, folderConfig);

        // Indicate if we have local changes that need to be synced.
        if (!folder.sync3.equals("0") && !maxChangesReached) {
            status.hasNewData = writeLocalChanges(s, folder, syncParams);
        }

        s.endTag();
        status.collectionState = s.stopRecording();

        if (status.collectionState == null) {
            Logger2.info("EAS", "Folder was too large to record.  " +
                            "Full sync required"
            );
            // Clearing the committed data makes the next comparison in writeFolderChanges fail.
            // buildPartialRequest also falls back to the full request when any collection is null.
            status.committedPendingData = null;
        }

        // A folder with local changes never counts as cached next time. fullSyncRequired also
        // keeps saveCachedState from caching this full request and keeps a sync-up from returning
        // early.
        if (status.hasNewData) {
            status.committedPendingData = null;
            fullSyncRequired = true;
        } else if (status.collectionState != null) {
            status.pendingData = status.collectionState.data;
        } else {
            Logger2.warn("EAS", "Folder without changes was too large to record");
        }
    }

    /**
     * Checks whether the full request matches the one cached by the last sync, so that an empty Sync can be sent.
     */
    private boolean canReuseCachedRequest() {
        if (recoveryMode || !folderConfig.emptySync) {
            return false;
        }

        if (!folderManager.isMultiFolderDeferred()) {
            return false;
        }

        final byte[] cachedRequest = folderManager.pendingCollectionData;
        if (cachedRequest == null) {
            return false;
        }

        // The empty Sync is allowed only when the new full request is byte-for-byte equal to the
        // one cached after the last fully read response.
        if (!Arrays.equals(fullRequest, cachedRequest)) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether a partial Sync may be sent, which needs every cached folder to be in the new list.
     */
    private boolean canSendPartialSync() {
        if (recoveryMode || !folderConfig.partialSync) {
            return false;
        }

        if (!folderManager.isMultiFolderDeferred()) {
            return false;
        }

        if (folderManager.permittedTypes.isEmpty()) {
            return false;
        }

        // Every folder cached by the last command must be in this request, or the server would
        // lose folders it still holds.
        if (!folderSyncKeys.containsAll(folderManager.permittedTypes)) {
            Logger2.info("EAS",
                            "Sync: At least one cached folder is not " +
                                            "in the new list - send the full sync");
            return false;
        }

        return true;
    }

    /**
     * Commits all pending messages or change for each folder.
     *
     * @param results The results of the earlier Sync call.
     */
    private void commitAllFolders(final ResultTracker results) {
        for (final FolderSyncStatus status : folderStates) {
            commitFolder(status, results);
        }
    }

    /**
     * Commits all pending messages or change for the specific folder.
     *
     * @param status The state of the specific folder.
     * @param results  The results of the Sync per folder.
     */
    private int commitFolder(final FolderSyncStatus status, final ResultTracker results) {
        int applied = 0;
        try {
            // On failure the applied count stays 0, which handleParserException and
            // handleSizeError read as not handled.
            applied = cacheDb.commit(status.folder.id, context);
        } catch (Exception e) {
            Logger2.info("EAS", "Error during commit sync for folder:%d (%s), exception:'%s'",
                            status.folder.id,
                            FolderUtils.getFolderTypeName(status.folder.type),
                            e.toString()
            );
            Logger2.error("EAS", e, "Exception during commit sync");
            results.setCount(status.folder.id, status.folder.type, 1040);

        }

        ResultTracker.Entry result = results.getEntry(status.folder.id);
        // A failed commit sets the count to 1040 just above, so its messages are not applied.
        if (result != null && result.count == 0) {
            applyMessageChanges(status.folder.id);
        }

        // Folder types of 40 and above always store the batch's key. Other types store it here
        // only on an error status once the folder is exhausted.
        if (status.folder.type >= 40) {
            updateSyncKey(status);
        } else if (result != null && result.count != 0) {
            // On an error status the sync key is stored only once the folder is exhausted
            if (status.isExhausted()) {
                updateSyncKey(status);
            }
        }
        return applied;
    }

    /**
     * Builds the full request with the settings of every folder.
     */
    private void buildOptionsRequest() {
        final WbxmlSerializer s = startRequest(true);
        s.startTag(28);
        int numCached = 0;
        for (final FolderSyncStatus folderState : folderStates) {
            writeFolderSync(s, folderState);
            if (folderState.committedSyncKey != null) {
                numCached++;
            }
        }
        s.endTag();

        if (numCached > 0) {
            Logger2.info("EAS", "Folders using cached options: %d", numCached);
        }

        if (heartbeatEnabled) {
            // Heartbeat interval of the wait
            s.writeStringElement(41, String.valueOf(syncParams.timeoutMillis));
        }

        s.endTag();
        s.finish();

        fullRequest = s.toBytes();
    }

    /**
     * Creates a map of sync priority for multiple folders.  Lower numbers are higher priority.
     */
    private static Map<Integer, Integer> buildPriorityMap() {
        Map<Integer, Integer> priorities = new HashMap<Integer, Integer>();
        priorities.put(1, 0);
        priorities.put(42, 1);
        priorities.put(41, 2);
        priorities.put(4, 3);
        priorities.put(2, 4);
        priorities.put(21, 5);
        priorities.put(5, 6);
        priorities.put(43, 7);
        priorities.put(46, 8);
        priorities.put(51, 9);
        priorities.put(52, 10);
        priorities.put(49, 11);
        priorities.put(50, 12);
        return Collections.unmodifiableMap(priorities);
    }

    /**
     * Builds the final request for Exchange.  This method will include each folder with changes.
     *
     * @return The request, or null if the full request has to be sent.
     */
    private byte[] buildPartialRequest() {
        final WbxmlSerializer s = startRequest(false);
        // The mark is taken before the Collections tag, so truncating removes the whole element
        // when no folder changed.
        final WbxmlSerializer.Mark mark = s.markPosition();
        s.startTag(28);
        boolean first = true;
        for (final FolderSyncStatus folderState : folderStates) {
            if (folderState.collectionState == null) {
                Logger2.info("EAS", "A folder wasn't recorded - send full request");
                // Both lists are cleared so prepareRequest can refill changedFolders with every
                // folder.
                unchangedFolders.clear();
                changedFolders.clear();
                return null;
            }
            writeFolderChanges(s, folderState, first);
            first = false;
        }
        s.endTag();

        // With a heartbeat, the request may still carry only the wait and the partial flag.
        // Without one, there would be nothing to send.
        if (changedFolders.isEmpty()) {
            if (!heartbeatEnabled) {
                Logger2.info("EAS",
                                "No partial folders, no heartbeat interval " +
                                                "- send full request"
                );
                unchangedFolders.clear();
                changedFolders.clear();
                return null;
            }
            Logger2.info("EAS", "There were no partial folders, reverting Collections tag");
            s.truncateTo(mark);
        }

        if (heartbeatEnabled) {
            s.writeStringElement(41, String.valueOf(syncParams.timeoutMillis));
        }

        // The empty partial element is added only when at least one folder was left out.
        if (!unchangedFolders.isEmpty()) {
            s.startEmptyTag(38);
        }

        s.endTag();
        s.finish();

        return s.toBytes();
    }

    /**
     * Gets the input stream of the response.  On failure the response is marked as not read.
     */
    private InputStream getResponseStream(final ServerResponse resp, final SyncResult2 syncResult) {
        try {
            return resp.getInputStream();
        } catch (UnsatisfiedLinkError e) {
            responseRead = false;
            return null;
        } catch (Exception e) {
            responseRead = false;
            throw e;
        }
    }

    public static String statusName(final int code) {
        // Only single values have names. Any other code, including combined flags, returns
        // "Unknown:" plus the number, e.g. "Unknown:3".
        return statusNames.get(code, "Unknown:" + Integer.toString(code));
    }

    /**
     * Handles the exception of a sync request.
     */
    private void handleSyncError(final SyncResult2 syncResult) {
        if (syncResult.statusCode == SyncResult2.CODE_UNKNOWN_ERROR) {
            // Request id 413 is routed to size handling; any other 1000 falls through to the
            // folder handling.
            if (syncResult.requestId == 413) {
                handleSizeError(syncResult);
                return;
            }
            if (folderStates.size() > 1) {
                folderManager.stopService();
            } else {
                final FolderSyncStatus status = folderStates.iterator().next();
                final ResultTracker.Entry entry = new ResultTracker.Entry(status.folder.id, status.folder.type);
                entry.count = syncResult.statusCode;
                // invalidKeys is null, so a single-folder error here never queues a folder reset.
                handleFolderStatus(entry, false, serverInitiated, null);
            }
        }
    }

    /**
     * Resets the folder status for the specific folder.
     */
    private void resetFolderStatus(final FolderSyncStatus status, final SyncResult2 syncResult) {
        syncResult.statusCode = SyncResult2.CODE_OK;
        folderManager.resetFolder(status.folder.id);
        // The entry is removed so later result handling does not see the error for this folder.
        syncResult.results.entries.remove(status.folder.id);
        folderManager.startService();
    }

    private void handleMalformedItem() {
        Logger2.warn("EAS", "Unhandled malformed item error!");
    }

    /**
     * Parses the body of a sync response.  This includes committing the results to the database.
     */
    private void parseResponse(final InputStream in, final SyncResult2 syncResult) throws IOException {
        try {
            final SyncParser syncParser = new SyncParser(operationHandler, cacheDb, context, in, account.emailAddress,
                            account.id, androidAccount, syncResult, folderConfig, folderStates);
            syncParser.parseSync();
            pendingChanges = syncParser.getTotalChanges();
            // Changes are committed before the overall status is handled, so handleSyncResult sees
            // the per-folder results.
            commitAllFolders(syncResult.results);
            handleSyncResult(syncResult, serverInitiated);
        } catch (final WbxmlParser.ReadException re) {
            // A stream that cannot be read is treated as an empty response with success status.
            Logger2.info("EAS",
                            "Sync: empty sync response is a success (Empty Stream)");
            syncResult.statusCode = SyncResult2.CODE_OK;
            handleEmptyResponse(syncResult);
        } catch (final WbxmlParser.WbxmlFormatException wfe) {
            recordException(wfe);
            // A format error means the cached state must not be committed.
            handleParserException(syncResult);
            responseRead = false;
        } catch (Exception e) {
            recordException(e);
            responseRead = false;
            throw e;
        }
    }

    /**
     * Logs an object not found status of a folder.
     */
    private void handleObjectNotFound() {
        Logger2.warn("EAS", "Unhandled object not found error!");
    }

    private void handleParserException(final SyncResult2 syncResult) {
        Logger2.debug("EAS", "Handle the WbxmlParserException");
        // Marked dirty so the sync is run again.
        syncResult.results.dirty = true;
        if (recoveryMode) {
            final FolderSyncStatus status = folderStates.get(0);
            // Recovery counts as successful only when exactly one change was committed.
            if (commitFolder(status, syncResult.results) == 1) {
                Logger2.info("EAS", "Sync recovery successful: folder %d", status.folder.id);
                resetFolderStatus(status, syncResult);
            } else {
                Logger2.warn("EAS",
                                "Sync recovery failed: folder %d", status.folder.id);
                handleSyncResult(syncResult, serverInitiated);
            }
        } else {
            // Fall back to single-folder sync
            if (folderStates.size() > 1) {
                folderManager.stopService();
            }
            enableRecoveryMode(syncResult.results);
        }
    }

    /**
     * Clears the committed sync keys when cached options are in use.
     */
    private void handleFolderRefresh() {
        if (folderConfig.cachedOptions) {
            folderManager.clearCommittedKeys();
        }
    }

    private void handleMultiFolderError(final boolean multiSync) {
        if (multiSync) {
            folderManager.stopService();
        }
    }


    private void handleNotFound(final SyncResult2 syncResult) {
        if (folderStates.size() > 1) {
            folderManager.stopService();
        } else if (fullSyncRequired) {
            Logger2.info("EAS",
                            "Object not found, treat as success, " +
                                            "local changes can be marked as clean"
            );
            syncResult.statusCode = SyncResult2.CODE_OK;
        } else if (folderStates.iterator().hasNext()) {
            final FolderSyncStatus status = folderStates.iterator().next();
            Logger2.warn("EAS", "Folder not found on server, deleting folder:%d",
                            status.folder.id
            );
            // Only a single-folder sync without local changes deletes the folder record.
            FolderUtils.deleteFolderRecord(context, accountId, status.folder.id, "Folder not found on server - deleting");
            syncResult.statusCode = SyncResult2.CODE_OK;
        }
    }

    private void handleProtocolError(final SyncResult2 syncResult) {
        if (folderStates.size() > 1) {
            folderManager.stopService();
        } else if (folderStates.iterator().hasNext()) {
            final FolderSyncStatus status = folderStates.iterator().next();
            Logger2.warn("EAS", "Protocol error syncing folder:%d", status.folder.id);
            folderManager.applyFolderResult(status.folder.id, syncResult.statusCode, false, false, 0, false, context);
        }
    }

    private void handleSizeError(final SyncResult2 syncResult) {
        // The batch is handled only when exactly one operation is pending. Otherwise the fallback
        // below runs directly.
        if (cacheDb.countPending() == 1) {
            Logger2.info("EAS",
                            "Size error while syncing up only one item.  Try to handle it."
            );
            for (final FolderSyncStatus status : folderStates) {
                try {
                    cacheDb.clearFolder(status.folder.id);

                    operationHandler.createFolderSync(null,
                                    context, status, cacheDb, account.emailAddress, accountId,
                                    androidAccount, folderConfig);

                    // Store the operations of the folder with the size error status.
                    if (operationHandler.processFolderUpdate(
                                    context,
                                    cacheDb,
                                    account.emailAddress,
                                    status.folder.id,
                                    status.folder.type,
                                    115)) {
                        int changes = commitFolder(status, syncResult.results);
                        // The method returns early only if something was committed. Otherwise it
                        // stops looping and runs the fallback below.
                        if (changes > 0) {
                            Logger2.notice("EAS",
                                            "Size error handled");
                            return;
                        }
                        break;
                    }
                } catch (Exception e) {
                    Logger2.error("EAS",
                                    e, "Error processing operations for folder:%d", status.folder.id
                    );
                    try {
                        // Operations are cleared so they are not committed twice.
                        cacheDb.clearFolder(status.folder.id);
                    } catch (Exception ex) {
                        Logger2.error("EAS",
                                        ex, "Error removing operations from map for folder:%d, duplcates may occur",
                                        status.folder.id
                        );
                    }
                    break;
                }
            }
        }

        // Fall back to single-folder sync
        if (folderStates.size() > 1) {
            folderManager.stopService();
        } else if (folderStates.iterator().hasNext()) {
            final FolderSyncStatus status = folderStates.iterator().next();
            Logger2.warn("EAS", "Size error (%s) error syncing folder:%d",
                            syncResult.getStatusMessage(), status.folder.id
            );
            folderManager.applyFolderResult(status.folder.id, syncResult.statusCode, false, false, 0, false, context);
        }
    }

    /**
     * Sorts the folders and prepares the sync command state.
     */
    private void initFolders(final Collection<FolderSyncStatus> folders, final SyncRequestWriter syncParams) {
        heartbeatEnabled = false;
        int folderCount = 1;
        // A null collection leaves folderStates empty, so perform throws later.
        if (folders != null) {
            sortFoldersByPriority(folders, folderStates);
            folderCount = folderStates.size();
            // Recovery mode is used only for a single-folder sync whose folder is backing off.
            if (folderCount == 1) {
                final FolderSyncStatus status = folderStates.get(0);
                if (status.isBackingOff()) {
                    recoveryMode = true;
                    syncParams.windowSize = 1; //Set the window size to the recovery window size
                    Logger2.info("EAS",
                                    "Sync using recovery mode folder %d", status.folder.id);
                }
            }
        }
        // Flags are parsed after recovery mode may have changed syncParams and before the lists
        // below are sized.
        setSyncFlags(syncParams.cachedOptions);

        unchangedFolders = new ArrayList<FolderValue>(folderCount);
        changedFolders = new ArrayList<FolderValue>(folderCount);
        // With capacity folderCount and load factor 1.0, the set holds every folder id without
        // rehashing.
        folderSyncKeys = new HashSet<String>(folderCount, 1.0f);
        responseRead = false;
        fullSyncRequired = false;
        maxChangesReached = false;
    }

    /**
     * Writes a simple status message explaining the folder result.
     */
    private void logSyncStatus(final ResultTracker.Entry entry, final boolean multiFolderSync, final boolean serverInitiated) {
        Logger2.info("EAS",
                        "Sync %s, status:%d, code:'%s', serverInitiated:%d, multiFolderSync:%d, moreAvailable:%d, numChanges:%d",
                        entry.typeName, entry.size, SyncResult2.describeCode(entry.count),
                        serverInitiated ? 1 : 0, multiFolderSync ? 1 : 0, entry.complete ? 1 : 0, entry.flags
        );
    }

    /**
     * Parses the flags of the sync being performed.
     */
    private void setSyncFlags(final int cachedOptions) {
        // Bits 1, 4 and 0x10 are the values named Wait, Server Initiated and Up in statusNames.
        // For example, 5 enables the heartbeat and server-initiated flags, and statusName(5)
        // returns "Unknown:5".
        heartbeatEnabled = ((cachedOptions & 1) > 0);
        serverInitiated = ((cachedOptions & 4) > 0);
        syncUp = ((cachedOptions & 0x10) > 0);
    }

    /**
     * After a successful Sync, resets the status of the folders that are not blocked and that the server reported
     * no result for.
     */
    private void resetUnchangedFolders(final SyncResult2 syncResult) {
        // Folder status is reset only after a successful Sync.
        if (!syncResult.isSuccess()) {
            Logger2.debug("EAS",
                            "Sync status is " +
                                            "'%s', do not reset folders status", syncResult.getStatusMessage()
            );
            return;
        }

        for (final FolderSyncStatus status : folderStates) {
            // Blocked folders and folders with a reported result keep their status.
            if (folderManager.isFolderBlocked(status.folder.id) || syncResult.results.entries.containsKey(status.folder.id)) {
                continue;
            }

            folderManager.resetFolder(status.folder.id);
        }
    }

    /**
     * Stores the sync key held by the batch for the specified folder.
     */
    private void updateSyncKey(final FolderSyncStatus status) {
        final String serverId = cacheDb.getServerId(status.folder.id);
        // When the batch has no server id, the stored key stays as it is.
        if (serverId != null) {
            final ContentValues contentValues = new ContentValues(1);
            contentValues.put(
                            "sync3",
                            serverId
            );
            context.getContentResolver().update(
                            SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, status.folder.id, true),
                            contentValues,
                            null,
                            null
            );
        }
    }

    /**
     * Applies any pending changes to the specified mailbox
     */
    private void applyMessageChanges(final Long mailboxId) {
        final List<MessageValue> mailboxMessages = cacheDb.getMessages(mailboxId);
        // The outbox is looked up only when there are messages, and one outbox sync is requested
        // per mailbox.
        if (!mailboxMessages.isEmpty()) {
            final long outboxId = app.torrarel.OutboxHelper.getOutboxFolderId(context, accountId);
            for (final MessageValue message : mailboxMessages) {
                OutboxHelper.saveMessageToMailbox(context, account, message, outboxId);
            }
            OutboxHelper.requestOutboxSyncForAccount(context, account);
        }
    }

    /**
     * Adds the folders to sorted list by an arbitrary priority.  This will sort the state objects
     * by sync type (Inbox, Sent, Drafts, etc).
     *
     * @param folders The folders to sort.
     * @param ret     The sorted list of folders.
     */
    public static void sortFoldersByPriority(final Collection<FolderSyncStatus> folders, final Collection<FolderSyncStatus> ret) {
        final TreeMap<Integer, List<FolderSyncStatus>> map = new TreeMap<Integer, List<FolderSyncStatus>>();
        for (final FolderSyncStatus status : folders) {
            // Types missing from the priority map get 100, after every mapped type. For example,
            // types 2, 1 and 99 get keys 4, 0 and 100 and come out as 1, 2, 99. Folders with equal
            // keys keep their input order.
            final Integer key = priorityByType.containsKey(status.folder.type) ? priorityByType.get(status.folder.type)
                            : 100;
            List<FolderSyncStatus> bucket;
            if (map.containsKey(key)) {
                bucket = map.get(key);
            } else {
                // Use a small list for buckets because most types are only expected to appear once.
                bucket = new ArrayList<FolderSyncStatus>(1);
                map.put(key, bucket);
            }
            bucket.add(status);
        }
        // TreeMap iterates keys in ascending order, so higher-priority folders come first.
        for (final List<FolderSyncStatus> list : map.values()) {
            ret.addAll(list);
        }
    }

    /**
     * Generates the a generic starting point for all sync request.  Resets all of the collections of written folders.
     *
     * @param isOptions True if we are generating an Options request.
     */
    private WbxmlSerializer startRequest(boolean isOptions) {
        unchangedFolders.clear();
        changedFolders.clear();
        // Each request starts without pending data from an earlier build.
        folderManager.clearPendingData();

        // With cached options the sync keys are rolled back before the full request is built.
        if (isOptions && folderConfig.cachedOptions) {
            folderManager.rollbackSyncKeys();
        }
        final WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(5);
        return s;
    }

    /**
     * Executes the sync request
     *
     * @param syncResult Contains the final status of the request.
     */
    private void executeSync(final SyncResult2 syncResult) {
        Logger2.info("EAS",
                        "EAS=%s, Type=%s, Window Size=%d, Sync Type=%s",
                        EasUtils.codeToProtocolVersion(syncParams.protocolVersion),
                        folderConfig.getServerType(),
                        syncParams.windowSize, statusName(syncParams.cachedOptions)
        );

        try {
            // Failures here, including running out of memory, are turned into status 1000 and the
            // request is not sent.
            prepareRequest();
        } catch (final Exception|OutOfMemoryError e) {
            syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
            handleSyncError(syncResult);
            Logger2.warnThrowable("EAS",
                            e, "Exception while generating Sync request");
            return;
        }

        // If asked to sync up only then don't sync if there were no changes found.
        if (syncUp && !fullSyncRequired) {
            Logger2.info("EAS", "Sync up: no changes to sync up");
            folderManager.clearPendingData();
            folderManager.clearSyncKeys();
            syncResult.statusCode = SyncResult2.CODE_OK;
            return;
        }

        syncStartTime = SystemClock.elapsedRealtime();
        executeRequest(syncResult);

        if (syncResult.statusCode != SyncResult2.CODE_OK) {
            // Roll back the pending data if the call didn't succeed.
            folderManager.rollbackPendingData();
            if (folderConfig.cachedOptions) {
                folderManager.rollbackSyncKeys();
            }
            handleSyncError(syncResult);

            if (heartbeatEnabled) {
                // Elapsed time is in whole seconds, e.g. 90500 ms gives 90.
                final long elapsedTime = (SystemClock.elapsedRealtime() - syncStartTime) / 1000;

                heartbeatManager.onTimeout("Hanging Sync", syncResult.statusCode, elapsedTime);
            }
        }
    }

    @Override
    protected boolean isSecureRequest() {
        return folderConfig.useYk;
    }

    /**
     * Writes the local changes of the folder into the request.
     * <p/>
     * Returns true if any changes were written.
     */
    protected boolean writeLocalChanges(final WbxmlSerializer s, final FolderValue folder, final SyncRequestWriter syncParams) {
        final AbstractSyncCommands upsyncCommand = operationHandler.createUpsyncHandler(context, folder, syncParams, account);

        // Get the commands that are needed for this sync and add them to the request
        if (upsyncCommand != null) {
            WbxmlSerializer.Mark mark = s.markPosition();
            maxChangesReached = upsyncCommand.writeUpsync(s, context, cacheDb);
            // The caret moves only if the handler wrote something, so comparing the two marks
            // tells whether this folder had local changes. Turning the heartbeat off here also
            // drops the wait element from the full request, because buildOptionsRequest writes it
            // only after every folder is written.
            boolean clientChanges = (s.markPosition().position > mark.position);
            if (clientChanges && heartbeatEnabled) {
                // We are syncing up, push outgoing data immediately
                Logger2.info("EAS", "There are local changes, not sending heartbeat");
                heartbeatEnabled = false;
            }
            return clientChanges;
        } else {
            return false;
        }
    }

    protected String buildSyncDescription() {
        // Pre-allocate small buffer to avoid expensive resize operations in most cases
        StringBuilder sb = new StringBuilder(Math.min(folderStates.size() * 128 + 256, 8192));
        sb.append("Sync: wait=");
        if (heartbeatEnabled) {
            sb.append(String.valueOf(syncParams.timeoutMillis));
        } else {
            sb.append("no");
        }
        final String changed = WbxmlUtils.buildFolderString(changedFolders, folderFormatter, 2);
        final String unchanged = WbxmlUtils.buildFolderString(unchangedFolders, folderFormatter, 2);
        // A null request means an empty Sync was chosen in prepareRequest.
        if (requestBytes != null) {
            // This is a full or partial sync
            if (!unchangedFolders.isEmpty()) {
                sb.append(", partial sync, sending ");
                sb.append(Integer.toString(changedFolders.size()));
                sb.append(" folders: ");
                sb.append(changed);
                sb.append(", cached ");
                sb.append(Integer.toString(unchangedFolders.size()));
                sb.append(" folders: ");
                sb.append(unchanged);
            } else {
                sb.append(", ");
                if (folderStates.size() > 1) {
                    sb.append(Integer.toString(folderStates.size()));
                    sb.append(" folders: ");
                }
                sb.append(changed);
            }
        } else {
            // This is an empty sync
            sb.append(", empty sync, cached ");
            sb.append(Integer.toString(unchangedFolders.size()));
            sb.append(" folders: ");
            sb.append(unchanged);
        }
        return sb.toString();
    }

    protected void prepareRequest() {
        // Generate the full request first; it records the collection of every folder.
        buildOptionsRequest();

        for (final FolderSyncStatus status : folderStates) {
            folderSyncKeys.add(status.folder.remoteId);
        }

        // An empty Sync is sent by leaving requestBytes null, with every folder listed as
        // unchanged. buildSyncDescription relies on that null to log "empty sync".
        if (canReuseCachedRequest()) {
            unchangedFolders.clear();
            for (final FolderSyncStatus status : folderStates) {
                unchangedFolders.add(status.folder);
            }
            changedFolders.clear();
            requestBytes = null;
            folderManager.clearPendingData();
            return;
        }

        // In case of "Out of memory" exception in 'buildPartialRequest' method, fallback
        // to a full request.
        requestBytes = null;

        // Decide if we can send a partial sync.
        if (canSendPartialSync()) {
            try {
                requestBytes = buildPartialRequest();
            } catch (final OutOfMemoryError e) {
                Logger2.error("EAS",
                                e, "Out of memory building partial sync request, "
                                                + "fall back to full request");
            }
        }

        // A null request means partial sync was not allowed, was not possible, or ran out of
        // memory, so every folder is sent.
        if (requestBytes == null) {
            unchangedFolders.clear();
            changedFolders.clear();
            for (final FolderSyncStatus status : folderStates) {
                changedFolders.add(status.folder);
            }
            requestBytes = fullRequest;
        }
    }

    void enableRecoveryMode(final ResultTracker results) {
        for (final ResultTracker.Entry entry : results.entries.values()) {
            if (entry.count == 1061) {
                final FolderSyncStatus status = folderManager.getFolderState(entry.id);
                if (status != null) {
                    Logger2.info("EAS",
                                    "Enable sync recovery mode, folder:%d",
                                    status.folder.id
                    );
                    // The current window size is passed on. In recovery mode initFolders has
                    // already set it to 1.
                    folderManager.setFolderBackoff(status.folder.id, syncParams.windowSize);
                }
            }
        }
    }

    public int getPendingChanges() {
        return pendingChanges;
    }

    /**
     * Builds the body for the Sync Request.
     */
    protected byte[] buildRequestBody() {
        try {
            // A missing full request is reported as an IOException that escapes unchecked through
            // sneakyThrow.
            if (fullRequest == null) {
                throw new IOException();
            }

            // Enable multi-folder sync if configured.
            if (folderConfig.multiSync) {
                folderManager.enableMultiFolder();
            } else {
                folderManager.disableMultiFolder();
            }

            // The cached request is dropped before sending and set again only by saveCachedState
            // after a fully read response.
            folderManager.pendingCollectionData = null;

            // Only the remote ids of folders written in this request are kept as permitted.
            final HashSet<String> permittedFolders = new HashSet<String>(changedFolders.size(), 1.0f);
            for (final FolderValue folder : changedFolders) {
                permittedFolders.add(folder.remoteId);
            }

            folderManager.filterPendingData(folderSyncKeys, permittedFolders);

            if (!permittedFolders.isEmpty()) {
                folderManager.permittedTypes.addAll(permittedFolders);
            }

            Logger2.info("EAS", "%s", buildSyncDescription());

            return requestBytes;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Handle access denied errors.  On a single folder sync the error is lowered until the folder is exhausted,
     * then the sent request is kept as payload.  On a multi-folder sync, multi-folder sync is disabled.
     */
    void handleAccessDenied(final SyncResult2 syncResult) {
        if (folderManager == null) {
            Logger2.warn("EAS",
                            "Access denied, folder manager is not available");
            return;
        }

        final Collection<ResultTracker.Entry> entries = syncResult.results.entries.values();
        // With a single result, the error is downgraded to 1000 until the folder is exhausted.
        // After that, the sent request is kept as the payload.
        if (entries.size() == 1) {
            final FolderSyncStatus status = folderManager.getFolderState(entries.iterator().next().id);
            if (!status.isExhausted()) {
                Logger2.info("EAS",
                                "Access denied, error count is low, downgrade to error for folder %s",
                                FolderUtils.describeFolder(status.folder)
                );
                syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
            } else {
                syncResult.payload = requestBytes;
            }
        } else {
            Logger2.info("EAS",
                            "Access denied, disable multi-folder sync, folder status count=%d", entries.size());
            folderManager.stopService();
            syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
        }
    }

    protected void handleEmptyResponse(final SyncResult2 syncResult) {
        for (final FolderSyncStatus status : this.folderStates) {
            // Incomplete folders that are not blocked are given a success result.
            if (!status.syncComplete) {
                if (folderManager != null && !folderManager.isFolderBlocked(status.folder.id)) {
                    folderManager.applyFolderResult(status.folder.id, 0, serverInitiated, false, 0, false, context);
                }
            }
            // Folders with local changes still apply and commit their queued operations, since no
            // per-folder result came back.
            if (!status.hasNewData) {
                continue;
            }
            final CollectionCommand net = operationHandler.createFolderSync(null,
                            context, status, cacheDb, account.emailAddress, accountId, androidAccount, folderConfig);

            try {
                net.applyOperations();
                operationHandler.cleanUpFolder(
                                context,
                                cacheDb,
                                account.emailAddress,
                                status.folder.id,
                                status.folder.type,
                                0);
                commitFolder(status, syncResult.results);
            } catch (final Exception e) {
                Logger2.error("EAS", e,
                                "Error processing operations for folder:%d", status.folder.id
                );
                try {
                    // Cleared so failed operations are not committed later.
                    cacheDb.clearFolder(status.folder.id);
                } catch (final Exception ex) {
                    Logger2.error("EAS", ex,
                                    "Error removing operations from map for folder:%d, duplcates may occur", status.folder.id
                    );
                }
            }
        }
        syncResult.cancelled = true;
    }

    /**
     * Handles the status code from the folder result.
     *
     * @param result   The output of the service for this folder.
     * @param multiSync    Indicates that the result is actually from a multi-folder sync operation.
     * @param serverInitiated True if the server started the sync.
     * @param invalidKeys     Map used to create a batch reset operations for failures caused by invalid sync keys.
     */
    void handleFolderStatus(final ResultTracker.Entry result, final boolean multiSync, final boolean serverInitiated,
                    final HashMap<Integer, ArrayList<ResultTracker.Entry>> invalidKeys) {

        logSyncStatus(result, multiSync, serverInitiated);

        // Check on the results of this folder.
        folderManager.applyFolderResult(result.id, result.count, serverInitiated, result.complete, result.flags, result.active, context);
        if (result.count == 0) {
            return;
        }

        Logger2.info("EAS", "Sync status:'%s' for folder:%d (%s)",
                        SyncResult2.describeCode(result.count), result.id, result.typeName
        );
        // Any folder error marks the response as not read, so saveCachedState rolls back the
        // cached data instead of committing it.
        responseRead = false;
        switch (result.count) {
            case 4040:
                handleObjectNotFound();
                break;
            case 4000:
                queueFolderReset(result, invalidKeys);
                break;
            case 3030:
                handleMultiFolderError(multiSync);
                break;
            case 4020:
                handleMalformedItem();
                break;
            default:
                break;
        }
    }

    /**
     * Handles all of the status results for all of the folders.
     *
     * @param resultMap       List of results for the folders.
     * @param serverInitiated True if server started the sync.
     */
    void handleFolderStatuses(final ResultTracker resultMap, final boolean serverInitiated) {
        final Collection<ResultTracker.Entry> results = resultMap.entries.values();
        final HashMap<Integer, ArrayList<ResultTracker.Entry>> invalidKeys = new HashMap<Integer, ArrayList<ResultTracker.Entry>>();
        // A response with more than one folder result counts as a multi-folder sync.
        final boolean multiSync = results.size() > 1;
        for (final ResultTracker.Entry result : results) {
            handleFolderStatus(result, multiSync, serverInitiated, invalidKeys);
        }

        if (invalidKeys.size() > 0) {
            Logger2.warn("EAS",
                            "Invalid sync keys for folders: %s", invalidKeys.keySet()
            );
        }

        // Resets are batched, with one call per base type after all results have been handled.
        for (final Integer key : invalidKeys.keySet()) {
            operationHandler.createTypeHandler(key).syncFolders(context, account, androidAccount, invalidKeys.get(key));
        }
    }

    /**
     * Queues the folder for a reset, grouped by its base type.
     */
    protected void queueFolderReset(final ResultTracker.Entry result, final HashMap<Integer, ArrayList<ResultTracker.Entry>> invalidKeys) {
        // A null map comes from the single-folder error path, and nothing is queued.
        if (invalidKeys != null) {
            Logger2.info("EAS", "Folder %d (%s), needs to be reset",
                            result.id, FolderUtils.getFolderTypeName(result.type)
            );
            final int subtype = EasAccountHelper.getBaseType(result.type);
            if (!invalidKeys.containsKey(subtype)) {
                invalidKeys.put(subtype, new ArrayList<ResultTracker.Entry>(1));
            }
            invalidKeys.get(subtype).add(result);
        }
    }

    /**
     * Records the sync status for the folder of a single-folder sync.
     *
     * @param syncResult The results of the sync.
     */
    void handleFolderInvalid(final SyncResult2 syncResult) {
        final boolean multiSync = folderStates.size() > 1;
        // Only a single-folder sync records the status against its folder.
        if (!multiSync) {
            if (folderStates.iterator().hasNext()) {
                final FolderSyncStatus status = folderStates.iterator().next();
                if (status != null) {
                    folderManager.applyFolderResult(status.folder.id, syncResult.statusCode, false, false, 0, false, context);
                }
            }
        }
    }

    @Override
    public boolean isFinalStep() {
        return heartbeatEnabled;
    }

    @Override
    public void perform(final SyncResult2 syncResult) {
        // Each call starts with a fresh batch, so nothing is carried over from an earlier
        // response.
        this.cacheDb = new SyncBatch();
        syncResult.reset();
        pendingChanges = 0;
        if (folderStates.isEmpty()) {
            throw new IllegalStateException("No folders were passed in to Sync");
        }
        if (heartbeatEnabled && heartbeatManager == null) {
            throw new IllegalStateException("No heartbeat manager was passed in to Sync with wait");
        }
        // The interval is read before the request is built, because the wait element writes
        // timeoutMillis.
        if (heartbeatEnabled) {
            syncParams.timeoutMillis = heartbeatManager.getInterval();
        }
        executeSync(syncResult);
    }

    /**
     * Handles the overall status of the Sync, then the status of each folder.
     *
     * @param syncResult      The result of the Sync request.
     * @param serverInitiated True if Sync was initiated by the server.
     */
    void handleSyncResult(final SyncResult2 syncResult, final boolean serverInitiated) {
        if (syncResult.isSuccess()) {
            // When the cap on local changes was reached, the sync is marked dirty so the remaining
            // changes are sent.
            if (fullSyncRequired && maxChangesReached) {
                Logger2.info("EAS",
                                "Sent maximum number of changes.  " +
                                                "Requesting requeue"
                );
                syncResult.results.dirty = true;
            }

            if (folderManager != null) {
                handleFolderStatuses(syncResult.results, serverInitiated);
            }
            return;
        }

        Logger2.info("EAS", "Sync command status: '%s'",
                        syncResult.getStatusMessage()
        );
        // Any failed overall status also forces the rollback in saveCachedState.
        responseRead = false;
        switch (syncResult.statusCode) {
            case 102:
                handleFolderInvalid(syncResult);
                break;
            case 4060:
                handleFolderRefresh();
                break;
            case 3010:
                if (heartbeatManager != null) {
                    heartbeatManager.setServerLimit(syncResult.results.lastUpdated);
                }
                break;
            case 130:
                handleAccessDenied(syncResult);
                break;
            case 3030:
                handleProtocolError(syncResult);
                break;
            case 4040:
                handleNotFound(syncResult);
                break;
            case 115:
                handleSizeError(syncResult);
                break;
            default:
                break;
        }
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return createEntity(buildRequestBody());
    }

    @Override
    protected long getTimeout() {
        if (heartbeatEnabled) {
            // Add a margin to the heartbeat interval for the local timeout.
            return TimeUnit.SECONDS.toMillis(syncParams.timeoutMillis) + HeartbeatIntervalManager.CHECK_TIMEOUT_MILLIS;
        } else {
            return super.getTimeout();
        }
    }

    @Override
    protected void onResponse(final ServerResponse resp, final SyncResult2 syncResult) throws IOException {
        // Set first, so the error paths below can clear it. The finally block then commits or
        // rolls back the cached state based on the final value.
        responseRead = true;
        try {

            if (!resp.isEmpty()) {
                InputStream in = null;
                try {
                    in = getResponseStream(resp, syncResult);
                    if (in != null) {
                        parseResponse(in, syncResult);
                    }
                } finally {
                    closeQuietly(in);
                }
                // This runs after parseResponse, so a response that failed to parse and was
                // handled as empty still ends with cancelled false. Only a response with no body
                // leaves it true.
                syncResult.cancelled = false;
            } else {
                Logger2.info("EAS", "Sync: empty sync response is a success (Response is empty)");
                syncResult.statusCode = SyncResult2.CODE_OK;
                handleEmptyResponse(syncResult);
            }

            // We need to release the folders that were not changed.
            resetUnchangedFolders(syncResult);
            // Increase the heartbeat interval when the wait ended without changes
            if (heartbeatEnabled && responseRead && pendingChanges == 0) {
                final long elapsedTime = (SystemClock.elapsedRealtime() - syncStartTime) / 1000;

                heartbeatManager.increaseInterval(elapsedTime);
            }

        } finally {
            saveCachedState();
        }
    }

    @Override
    protected boolean handleStatusCode(final ServerResponse resp, final SyncResult2 syncResult) {
        if (heartbeatEnabled) {
            // During a wait, HTTP codes 502 and 504 become status 2080 and are not passed to the
            // base handling.
            if (syncResult.requestId == 502 || syncResult.requestId == 504) {
                Logger2.info("EAS", "Received HTTP code %d", syncResult.requestId);
                syncResult.statusCode = SyncResult2.CODE_SOCKET_TIMEDOUT;
                return true;
            }
        }
        return super.handleStatusCode(resp, syncResult);
    }

    @Override
    public String getCommandName() {
        return "Sync";
    }

    protected boolean needsFolderSync(final FolderValue folder, final SyncRequestWriter syncParams) {
        final AbstractSyncCommands upsyncCommand = operationHandler.createUpsyncHandler(context, folder, syncParams, account);
        // Without an upsync handler, no extra upsync is needed.
        return upsyncCommand != null ? upsyncCommand.hasExtraUpsync(context) : false;
    }

    protected final void saveCachedState() {
        // Committed only when the whole response was read and no folder reported an error.
        if (responseRead) {
            folderManager.commitPendingData();
            if (folderConfig.cachedOptions) {
                folderManager.commitSyncKeys();
            }

            // A request that carried local changes must not be replayed as an empty Sync.
            if (!fullSyncRequired) {
                // Cache the full request so that an empty Sync can be sent next time.
                folderManager.pendingCollectionData = fullRequest;
            }
            // The remote ids of this request become the set that canSendPartialSync checks on the
            // next command.
            folderManager.permittedTypes = folderSyncKeys;
        } else {
            // The response was not read completely.
            Logger2.info("EAS",
                            "Sync: Something went wrong - don't use " +
                                            "cached requests on the next call"
            );
            folderManager.clearCommittedPendingData();
            folderManager.rollbackPendingData();
            if (folderConfig.cachedOptions) {
                folderManager.rollbackSyncKeys();
            }
            folderManager.permittedTypes.clear();
        }
    }

    /** The first exception seen for one stack-trace digest, and how often it recurred. */
    static final class ExceptionRecord {
        Exception exception;
        int count;
    }

    /** Sync exceptions since the last daily telemetry collection, by a digest of where they were thrown. */
    private static final Map<String, ExceptionRecord> exceptionRecords = new HashMap<>();

    /**
     * Exceptions are grouped by a SHA-256 digest of the class name and every stack frame. The
     * message is not hashed, so throws from the same place with different messages count as one
     * record. Only the first exception of each group is kept.
     */
    private static void recordException(Exception exception) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(exception.getClass().getName().getBytes());
            for (StackTraceElement frame : exception.getStackTrace()) {
                messageDigest.update(frame.toString().getBytes());
            }
            String hexDigest = new BigInteger(1, messageDigest.digest()).toString(16);
            synchronized (exceptionRecords) {
                ExceptionRecord record = exceptionRecords.get(hexDigest);
                if (record == null) {
                    record = new ExceptionRecord();
                    record.exception = exception;
                    exceptionRecords.put(hexDigest, record);
                }
                record.count++;
            }
        } catch (NoSuchAlgorithmException ex) {
            Logger2.warn("EAS", ex, "Error initializing message digest");
        }
    }

    /**
     * The daily telemetry source of the sync command: each exception record is reported once with
     * its count since the last collection, and then all records are dropped.
     */
    public static final class Telemetry implements DailyTelemetryReceiver.DailyTelemetrySource {
        @Override
        public void collect(Context ctx) {
            synchronized (exceptionRecords) {
                for (ExceptionRecord record : exceptionRecords.values()) {
                    Map<String, Object> tags = new HashMap<>();
                    tags.put("count", record.count);
                    TelemetryUtils.reportEvent(ctx, TelemetryConstants.EventType.EXCEPTION, TelemetryConstants.Category.SYNC,
                            TelemetryConstants.Module.MOD_EXCHANGE, record.exception, tags);
                }
                exceptionRecords.clear();
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
