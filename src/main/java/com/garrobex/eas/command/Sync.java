/*
 * Builds, sends and interprets one Exchange Sync command for one or more folders, sorted by folder
 * type priority, and keeps the folder manager's request caches in step with the outcome. execute
 * has buildRequest write the full WBXML body and record each folder's bytes. It then picks a
 * smaller body when the whole request, or some folders, match what the folder manager cached after
 * an earlier successful sync. buildRequestBody hands the chosen body to the transport and tells
 * the folder manager which folders were sent. parseResponse runs SyncParser, commits pending
 * operations per folder and routes command and folder statuses to the folder manager;
 * saveCacheState then keeps or drops the caches depending on syncSucceeded. Parser and other
 * failures are hashed into a static table shared by all instances, which collect reports in bulk.
 */
package com.garrobex.eas.command;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;

import com.garrobex.common.utils.Logger2;
import com.garrobex.common.utils.TelemetryConstants;
import com.garrobex.common.utils.TelemetryUtils;
import com.garrobex.eas.EasUtils;
import com.garrobex.eas.SyncHandlerFactory;
import com.garrobex.eas.command.options.FolderSyncHandler;
import com.garrobex.eas.command.parser.SyncParser;
import com.garrobex.eas.settings.EasSettings;
import com.garrobex.eas.util.EmailNotifications;
import com.garrobex.eas.util.FolderListFormatter;
import com.garrobex.eas.util.cache.FolderNameCache;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pimbase.receiver.DailyTelemetryReceiver;
import com.garrobex.provider.folder.FolderColumns;
import com.garrobex.wbxml.parser.WbxmlParserException;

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
import org.apache.http.entity.ByteArrayEntity;

/**
 * The Exchange Sync command
 */
public class Sync extends EasCommand implements DailyTelemetryReceiver.DailyTelemetrySource {

    private static final String TAG = "BBExchange";

    /**
     * Counts repeats of one exception, keyed in exceptionRecords by a hash of its class and stack;
     * tags holds extra telemetry fields and gains a count entry when collect reports it.
     */
    class ExceptionRecord {
        Exception exception;
        Map<String, Object> tags;
        int count;

        private ExceptionRecord() {}
    }
    /**
     * Shared with the caller and changed in place: the constructor may force windowSize to 1,
     * execute sets heartbeatInterval when waiting, and buildRequest recomputes windowSize and sets
     * syncTypeName.
     */
    protected final com.garrobex.eas.command.options.SyncParameters syncParams;

    /**
     * Copy of the constructor's folders in priority order; it is empty when null was passed, and
     * execute then throws. Parse-failure recovery reads index 0, which relies on this list holding
     * exactly one folder in recovery mode.
     */
    protected final List<com.garrobex.eas.service.folders.FolderState> folders;
    final com.garrobex.eas.service.folders.FolderManager folderManager;
    final EasSettings settings;
    private final SyncHandlerFactory operationFactory;
    /**
     * Required only when the Wait bit of syncType is set; execute throws if it is missing then.
     */
    final com.garrobex.eas.util.HeartbeatManager heartbeatManager;
    /**
     * Set true as soon as a response is parsed and cleared by any command error, folder error or
     * parse failure; saveCacheState reads it to keep or discard the caches.
     */
    protected boolean syncSucceeded;
    /**
     * Priority of individual folder types for sort order.
     */
    private static final Map<Integer, Integer> folderTypePriority;
    /**
     * Full request body
     */
    private byte[] fullRequest;
    /**
     * Pending request body
     */
    private byte[] pendingRequest;

    /**
     * Contains folders that are left out of a partial request because their request data is unchanged.
     */
    private Collection<FolderValue> cachedFolders;
    /**
     * Contains folders included in the request that is sent. Either the folders that are not in {@link #cachedFolders}
     * or all of the folders in the request.
     */
    private Collection<FolderValue> partialFolders;
    /**
     * Server ids of all folders in this request. This is kept separate from cachedFolders & partialFolders so that information
     * isn't lost when those are cleared.
     */
    private HashSet<String> syncedFolderIds;

    /**
     * Taken from the monotonic elapsedRealtime clock just before sending, so heartbeat durations
     * are not affected by wall-clock changes.
     */
    private long startTimeMillis; // for heartbeat logging
    /**
     * Number of changes the parser reported for the last execute, reset to 0 at each execute; a
     * waiting sync that ends with 0 changes is reported to the heartbeat manager as a success.
     */
    private int changeCount = 0;
    /**
     * Comes from the bit named Server Initiated (4) in syncType and is passed on as the
     * serverInitiated flag for folder statuses.
     */
    private boolean heartbeatEnabled;
    /**
     * Comes from the Wait bit (1); writeFolderOperations turns it off once local changes are
     * written, which also drops the interval from the request and reverts the timeout.
     */
    private boolean waitEnabled;
    /**
     * Comes from the Up bit (16); when no folder writes local changes, execute skips the network
     * call entirely.
     */
    private boolean hasPendingUploads;
    /**
     * True once any folder element carried local changes; it keeps the full request from being
     * stored for reuse.
     */
    private boolean hasLocalChanges;
    /**
     * Overwritten with each folder handler's writeLocalChanges result; once true, later folders in
     * the same build write no local changes.
     */
    private boolean localChangesSent;
    final Account account;
    final android.accounts.Account androidAccount;
    /**
     * Used only to turn folder lists into names for the log summary.
     */
    private FolderNameCache folderNameCache;
    /**
     * Created anew on each execute and shared by the folder handlers, the parser,
     * finishWithoutData and commitFolder; it holds per-folder pending operations, local changes
     * and new sync keys.
     */
    private com.garrobex.eas.command.operations.PendingOperations operations;

    /**
     * Static, so it is shared by every Sync instance and thread; each access holds the map's
     * monitor.
     */
    private static final Map<String, ExceptionRecord> exceptionRecords = new HashMap<>();

    /**
     * Names for single syncType bits; a combined value such as 5 has no entry and is logged as
     * Unknown:5.
     */
    private static final SparseArray<String> STATE_NAMES;

    /**
     * True only for a single-folder sync whose folder state is in recovery mode; it disables both
     * request caches and changes how parse failures are handled.
     */
    boolean recoveryMode;

    static {
        STATE_NAMES = new SparseArray<>();
        STATE_NAMES.put(0, "Normal");
        STATE_NAMES.put(1, "Wait");
        STATE_NAMES.put(2, "Initial");
        STATE_NAMES.put(4, "Server Initiated");
        STATE_NAMES.put(8, "Fetch");
        STATE_NAMES.put(16, "Up");

        final Map<Integer, Integer> priorityMap = new HashMap<Integer, Integer>();
        priorityMap.put(1, 0);
        priorityMap.put(42, 1);
        priorityMap.put(41, 2);
        priorityMap.put(4, 3);
        priorityMap.put(2, 4);
        priorityMap.put(21, 5);
        priorityMap.put(5, 6);
        priorityMap.put(43, 7);
        priorityMap.put(46, 8);
        priorityMap.put(51, 9);
        priorityMap.put(52, 10);
        priorityMap.put(49, 11);
        priorityMap.put(50, 12);
        folderTypePriority = Collections.unmodifiableMap(priorityMap);
    }

    /**
     * Leaves every collaborator null; getCommand and collect use none of them.
     */
    public Sync() {
        syncParams = null;
        operationFactory = null;
        settings = null;
        heartbeatManager = null;
        folderManager = null;
        folders = null;
        account = null;
        androidAccount = null;
    }

    /**
     * Sorts the folders into this.folders and decodes the syncType bits. params must not be null,
     * because syncType is read even when folders is null. The folder lists and id set are sized to
     * the folder count, which defaults to 1.
     */
    public Sync(Context ctx, Account account, android.accounts.Account androidAccount, EasSettings settings,
                com.garrobex.eas.service.folders.FolderManager folderManager, Collection<com.garrobex.eas.service.folders.FolderState> folders,
                com.garrobex.eas.command.options.SyncParameters params, com.garrobex.eas.util.HeartbeatManager heartbeatManager) {
        super(ctx, account);
        syncParams = params;
        this.settings = settings;
        this.heartbeatManager = heartbeatManager;
        this.folderManager = folderManager;
        this.folders = new ArrayList<>();
        this.account = account;
        this.androidAccount = androidAccount;
        operationFactory = new SyncHandlerFactory();
        folderNameCache = new FolderNameCache();
        waitEnabled = false;
        int folderCount = 1;
        if (folders != null) {
            sortFoldersByPriority(folders, this.folders);
            folderCount = this.folders.size();
            // Recovery mode applies only when exactly one folder is synced, and its window size is
            // then forced to 1.
            if (folderCount == 1) {
                // folder should use recovery mode
                com.garrobex.eas.service.folders.FolderState folderState = this.folders.get(0);
                if (folderState.isRecoveryMode()) {
                    recoveryMode = true;
                    this.syncParams.windowSize = 1;
                    Logger2.info(TAG, "Sync using recovery mode folder %d", folderState.folder.mId);
                }
            }
        }
        int syncType = params.syncType;
        // Example: syncType 17 (1 | 16) enables wait and pending uploads but leaves the
        // server-initiated flag off.
        waitEnabled = (syncType & 1) > 0;
        heartbeatEnabled = (syncType & 4) > 0;
        hasPendingUploads = (syncType & 0x10) > 0;
        cachedFolders = new ArrayList<>(folderCount);
        partialFolders = new ArrayList<>(folderCount);
        // With load factor 1 and capacity equal to the folder count, the set does not resize while
        // buildRequest adds one id per folder.
        syncedFolderIds = new HashSet<>(folderCount, 1f);
        syncSucceeded = false;
        hasLocalChanges = false;
        localChangesSent = false;
    }

    /**
     * Buckets folders by the priority of their type in a TreeMap and appends the buckets in
     * ascending key order, so folders of equal priority keep their input order. Example: types 2,
     * 99 and 1 get priorities 4, 100 and 0 and come out as type 1, type 2, type 99. outFolders is
     * appended to, not cleared.
     */
    public static void sortFoldersByPriority(
            Collection<com.garrobex.eas.service.folders.FolderState> inFolders,
            Collection<com.garrobex.eas.service.folders.FolderState> outFolders) {
        TreeMap<Integer, List<com.garrobex.eas.service.folders.FolderState>> map = new TreeMap<>();
        for (com.garrobex.eas.service.folders.FolderState folder : inFolders) {
            Integer priority = 100;
            if (folderTypePriority.containsKey(folder.folder.mType)) {
                priority = folderTypePriority.get(folder.folder.mType);
            }

            List<com.garrobex.eas.service.folders.FolderState> folderList;
            if (map.containsKey(priority)) {
                folderList = map.get(priority);
            } else {
                folderList = new ArrayList<>(1);
                map.put(priority, folderList);
            }
            folderList.add(folder);
        }
        for (List<com.garrobex.eas.service.folders.FolderState> folderList : map.values()) {
            outFolders.addAll(folderList);
        }
    }

    /**
     * Single-folder form; Arrays.asList wraps the folder in a fixed-size list that is only read.
     */
    public Sync(Context ctx, Account account, android.accounts.Account androidAccount, EasSettings settings,
                com.garrobex.eas.service.folders.FolderManager folderManager, com.garrobex.eas.service.folders.FolderState folder,
                com.garrobex.eas.command.options.SyncParameters params, com.garrobex.eas.util.HeartbeatManager heartbeatManager) {
        this(ctx, account, androidAccount, settings, folderManager, Arrays.asList(new com.garrobex.eas.service.folders.FolderState[]{folder}),
                params, heartbeatManager);
    }

    @Override
    public String getCommand() {
        return "Sync";
    }

    /**
     * Meaningful after execute; it is 0 when the response had no data or was not parsed.
     */
    public int getChangeCount() {
        return changeCount;
    }

    @Override
    public boolean isWaitEnabled() {
        return waitEnabled;
    }

    @Override
    protected boolean isSyncEnabled() {
        return settings.syncEnabled;
    }

    /**
     * Handle a status of 1000 for the whole Sync command. If several folders were sent, multi-folder sync is disabled;
     * otherwise the status is applied to the single folder through {@link #handleFolderStatus}.
     *
     * @param result The Sync command result.
     */
    private void handleStatusError(com.garrobex.eas.command.result.CommandResult result) {
        // Only status 1000 is acted on; any other status is left unchanged for the caller.
        if (result.status == 1000) {
            if (folders.size() > 1) {
                folderManager.disableMultiFolderSync();
            } else {
                // The synthetic result carries only the folder id, type and status. null is passed
                // for the reset map, so no folder reset can be collected from this path.
                com.garrobex.eas.service.folders.FolderState folderState = folders.iterator().next();
                com.garrobex.eas.command.result.FolderResults.FolderResult folderResult = new com.garrobex.eas.command.result.FolderResults.FolderResult(folderState.folder.mId, folderState.folder.mType);
                folderResult.mStatus = result.status;
                handleFolderStatus(folderResult, false, heartbeatEnabled, null);
            }
        }
    }

    /**
     * Creates fresh pending operations and resets the result and change count, so one instance can
     * be executed again. A failure while building the request becomes status 1000 instead of an
     * exception.
     */
    @Override
    public void execute(com.garrobex.eas.command.result.CommandResult result) {
        operations = new com.garrobex.eas.command.operations.PendingOperations();
        result.init();
        changeCount = 0;
        if (folders.isEmpty()) {
            throw new IllegalStateException("No folders were passed in to Sync");
        }
        if (waitEnabled && heartbeatManager == null) {
            throw new IllegalStateException("No heartbeat manager was passed in to Sync with wait");
        }
        if (waitEnabled) {
            // The interval must be set before buildRequest, which writes it into the request.
            syncParams.heartbeatInterval = heartbeatManager.getInterval();
        }
        // Example: syncType 1 is logged as Wait, while 3 has no entry and is logged as Unknown:3.
        Object[] args = {EasUtils.protocolVersionToString(syncParams.protocolVersion), settings.getTypeName(), syncParams.windowSize, STATE_NAMES.get(syncParams.syncType, "Unknown:" + Integer.toString
                (syncParams.syncType))};
        Logger2.info(TAG, "EAS=%s, Type=%s, Window Size=%d, Sync Type=%s", args);

        try {
            buildRequest();
        } catch (Exception ex) {
            result.status = 1000;
            handleStatusError(result);
            Logger2.warn(TAG, ex, "Exception while generating Sync request");
            return;
        }

        // The request is sent unless this is a pending-uploads sync in which no folder wrote local
        // changes.
        if (!hasPendingUploads || hasLocalChanges) {
            startTimeMillis = SystemClock.elapsedRealtime();
            sendRequest(result);
            if (result.status != 0) {
                // Any non-zero status discards the cached request, and the cached options when
                // they are in use, so the next build cannot reuse a body that failed.
                folderManager.clearCachedRequest();
                if (settings.cacheOptions) {
                    folderManager.clearCachedOptions();
                }
                handleStatusError(result);
                if (waitEnabled) {
                    // Whole seconds elapsed since the send; for example 125400 ms gives 125.
                    long duration = (SystemClock.elapsedRealtime() - startTimeMillis) / 1000;
                    heartbeatManager.reportFailure("Hanging Sync", result.status, duration);
                }
            }
        } else {
            Logger2.info(TAG, "Sync up: no changes to sync up");
            // Nothing is sent, so the folder manager's current request is dropped and the result
            // is set to success directly.
            folderManager.clearCurrentRequest();
            folderManager.onNoChanges();
            result.status = 0; // success
        }
    }

    /**
     * Builds a summary of the request for logging: the wait interval and the folders that are sent or cached.
     */
    protected String buildLogSummary() {
        // Example: 3 folders give an initial capacity of 640; 70 folders would give 9216 and are
        // capped at 8192.
        int sizeEstimate = Math.min(256 + (128 * folders.size()), 8192);
        StringBuilder sb = new StringBuilder(sizeEstimate);
        sb.append("Sync: wait=");
        if (waitEnabled) {
            sb.append(String.valueOf(syncParams.heartbeatInterval));
        } else {
            sb.append("no");
        }

        String partialFolderNames = FolderListFormatter.format(partialFolders, folderNameCache, 2);
        String cachedFolderNames = FolderListFormatter.format(cachedFolders, folderNameCache, 2);

        // pendingRequest is null only when the whole request matched the cached one; that case is
        // logged as an empty sync with every folder cached.
        if (pendingRequest != null) {
            // Folders are cached only in the partial path; otherwise every folder is in
            // partialFolders and only their names are listed.
            if (!cachedFolders.isEmpty()) {
                sb.append(", partial sync, sending ").append(Integer.toString(partialFolders.size()));
                sb.append(" folders: ").append(partialFolderNames);
                sb.append(", cached ").append(Integer.toString(cachedFolders.size()));
                sb.append(" folders: ").append(cachedFolderNames);
            } else {
                sb.append(", ");
                if (folders.size() > 1) {
                    sb.append(Integer.toString(folders.size())).append(" folders: ");
                }
                sb.append(partialFolderNames);
            }
        } else {
            sb.append(", empty sync, cached ").append(Integer.toString(cachedFolders.size()));
            sb.append(" folders: ").append(cachedFolderNames);
        }
        return sb.toString();
    }

    /**
     * Writes the full request while recording each folder's bytes, then picks what to send. That
     * is nothing when the full request equals the cached one, a partial request with only the
     * changed folders, or the full request. It leaves fullRequest, pendingRequest, cachedFolders,
     * partialFolders and syncedFolderIds set for buildRequestBody, buildLogSummary and
     * saveCacheState.
     */
    protected void buildRequest() throws IOException {
        com.garrobex.wbxml.Serializer serializer = prepareRequestWriter(true);

        serializer.start(28);

        int cachedOptionsCount = 0;
        for (com.garrobex.eas.service.folders.FolderState folderState : folders) {
            FolderValue folder = folderState.folder;

            // Recording captures this folder's bytes so they can be compared with its cached data
            // and replayed into a partial request.
            serializer.startRecording();
            serializer.start(15);

            // The folder class element is written only below protocol version 3073.
            if (connection.getProtocolVersion() < 3073) {
                serializer.data(16, EasUtils.getFolderClass(folder.mType));
            }

            String syncKey = folder.mSyncKey;
            // A missing sync key is treated as 0 and written back to the folder value, so later
            // code sees the same key.
            if (syncKey == null) {
                syncKey = "0";
                folder.mSyncKey = syncKey;
            }
            serializer.data(11, syncKey);
            serializer.data(18, folder.mServerId);
            // The hard-delete flag is kept on the folder state and also changes the value written
            // for element 30 below.
            folderState.hardDelete = processFolder(folder, syncParams);

            // write optional elements
            syncParams.syncTypeName = settings.getTypeName();
            // With sync key 0 no options or local changes are written; the folder state is marked
            // unprimed and its cached options are dropped.
            if (syncKey.equals("0")) {
                Logger2.verbose(TAG, "Priming folder %s", com.garrobex.message.utils.FolderUtils.describe(folder));
                folderState.primed = false;
                folderState.cachedOptions = null;
            } else {
                // Element 30 is written empty for ordinary folders and with the value 0 for type 5
                // or when a hard delete is required.
                if (folder.mType != 5 && !folderState.hardDelete) {
                    serializer.tag(30);
                } else {
                    serializer.data(30, "0");
                }

                // The value passed as truncationSize is the account's sync lookback, or its
                // calendar lookback for types 41 and 52.
                int truncationSize = account.syncLookback;
                if (folder.mType == 41 || folder.mType == 52) {
                    truncationSize = account.calendarLookback;
                }
                serializer.tag(19);
                syncParams.windowSize = syncParams.computeWindowSize();
                serializer.data(21, Integer.toString(syncParams.windowSize));
                if (settings == null || !settings.cacheOptions) {
                    syncParams.writeOptions(serializer, folderState, truncationSize);
                } else {
                    folderState.pendingOptions = null;
                    // The options are written first and their bytes compared with the cached copy.
                    // When they are equal, rewinding to the mark removes them from the request.
                    // Otherwise the new bytes wait in pendingOptions and the cached copy is
                    // cleared.
                    com.garrobex.wbxml.Serializer.Position mark = serializer.getPosition();
                    syncParams.writeOptions(serializer, folderState, truncationSize);
                    byte[] buffer = serializer.getBytes((int) mark.offset, (int) serializer.getPosition().offset);
                    if (Arrays.equals(folderState.cachedOptions, buffer)) {
                        Logger2.verbose(TAG, "%s using cached options", com.garrobex.message.utils.FolderUtils.describe(folderState.folder));
                        serializer.rewind(mark);
                    } else {
                        folderState.pendingOptions = buffer;
                        folderState.cachedOptions = null;
                    }
                }
            }

            // Local changes are written only for folders with a non-zero sync key, and only until
            // a handler reports that it sent local changes.
            if (!syncKey.equals("0") && !localChangesSent) {
                folderState.hasLocalChanges = writeFolderOperations(serializer, folder, syncParams);
            }
            serializer.end();
            folderState.recording = serializer.stopRecording();
            // A folder without local changes offers its recording as pendingData. A folder with
            // changes clears cachedData, so it cannot match and be left out of a partial request.
            if (!folderState.hasLocalChanges) {
                folderState.pendingData = folderState.recording.mData;
            } else {
                folderState.cachedData = null;
                hasLocalChanges = true;
            }
            // Counts folder states whose cachedOptions is still set after this build; the count is
            // logged as folders using cached options.
            if (folderState.cachedOptions != null) {
                cachedOptionsCount++;
            }
        }

        // close the Collections tag
        serializer.end();
        if (cachedOptionsCount > 0) {
            Logger2.info(TAG, "Folders using cached options: %d", cachedOptionsCount);
        }
        // waitEnabled is read after the loop, so if a folder wrote local changes the wait is
        // already off and no interval is written.
        if (waitEnabled) {
            serializer.data(41, String.valueOf(syncParams.heartbeatInterval));
        }
        serializer.end(); // close the Sync tag

        serializer.done();
        // fullRequest is always built, even when a smaller body is sent, because saveCacheState
        // stores it for the next comparison.
        fullRequest = serializer.toByteArray();

        for (com.garrobex.eas.service.folders.FolderState folder : folders) {
            syncedFolderIds.add(folder.folder.mServerId);
        }

        // First, check if the full request can be used, so we can skip optimization
        boolean cacheTest = !recoveryMode && settings.cacheFullRequest;
        // Reusing the full request needs a valid cache and a cached request equal byte for byte;
        // recovery mode never reuses it.
        if (cacheTest) {
            // test for full sync
            if (!folderManager.isCacheValid() || folderManager.cachedRequest == null || !Arrays.equals(fullRequest, folderManager.cachedRequest)) {
                cacheTest = false;
            } else {
                cacheTest = true;
            }
        }

        // With everything cached, pendingRequest stays null, so buildRequestBody returns no body
        // and createRequestEntity returns null.
        if (cacheTest) {
            // full request is same as previous one, only add this request folders to cachedFolders.
            this.cachedFolders.clear();
            // put all folders in cache
            for (com.garrobex.eas.service.folders.FolderState folder : folders) {
                this.cachedFolders.add(folder.folder);
            }
            this.partialFolders.clear();
            pendingRequest = null;
            folderManager.clearCurrentRequest();
            return;
        } else {
            pendingRequest = null;
        }

        // Next, if the full request cannot be used, determine whether the partial request can be used;
        // If it can be sent, then store the serialized request
        boolean fullSync = !recoveryMode && settings.cachePartialRequest;
        // A partial request needs a valid cache with cached folder ids, each of which must be in
        // this request. Example: cached {A, B} with this request {A, B, C} qualifies, but cached
        // {A, D} does not.
        if (fullSync) {
            if (!folderManager.isCacheValid()) {
                fullSync = false;
            } else if (folderManager.cachedFolderIds.isEmpty()) {
                fullSync = false;
            } else if (!syncedFolderIds.containsAll(folderManager.cachedFolderIds)) {
                // at least one of the cached folders is not in the new list
                Logger2.info(TAG, "Sync: At least one cached folder is not in the new list - send the full sync");
                fullSync = false;
            } else {
                fullSync = true;
            }
        }

        if (fullSync) {
            boolean first = true;
            // try to make partial request
            com.garrobex.wbxml.Serializer requestSerializer = prepareRequestWriter(false);

            // prepareRequestWriter(false) keeps the cached options, which the full build already
            // handled, but it empties both folder lists again. The mark is taken before element 28
            // is opened, so the element can be removed when no folder goes into it.
            com.garrobex.wbxml.Serializer.Position mark = requestSerializer.getPosition();
            requestSerializer.start(28);

            for (com.garrobex.eas.service.folders.FolderState folderState : folders) {
                // A folder is left out when its recording equals its cached data; without wait,
                // the first folder is always sent. Example: three unchanged folders without wait
                // send the first and cache the other two; with wait, all three are cached.
                boolean cached = Arrays.equals(folderState.cachedData, folderState.recording.mData)
                        && (waitEnabled || !first);
                if (cached) {
                    cachedFolders.add(folderState.folder);
                } else {
                    // The recorded bytes are copied exactly as written in the full build, so both
                    // requests carry the same folder data.
                    requestSerializer.write(folderState.recording);
                    partialFolders.add(folderState.folder);
                    if (!folderState.hasLocalChanges) {
                        folderState.pendingData = folderState.recording.mData;
                    }
                }
                first = false;
            }

            requestSerializer.end();

            if (partialFolders.isEmpty()) {
                // Without wait, no partial request is built when no folder needs sending; the
                // lists are cleared and the full request is used below.
                if (!waitEnabled) {
                    Logger2.info(TAG, "No partial folders, no heartbeat interval - send full request");
                    cachedFolders.clear();
                    partialFolders.clear();
                } else {
                    // With wait, the empty element is removed and the request carries only the
                    // interval and element 38.
                    Logger2.info(TAG, "There were no partial folders, reverting Collections tag");
                    // no empty Collections tag
                    requestSerializer.rewind(mark);
                }
            }

            // without folders to send or a heartbeat interval, the full request is sent instead
            if (waitEnabled || !partialFolders.isEmpty()) {
                if (waitEnabled) {
                    requestSerializer.data(41, String.valueOf(syncParams.heartbeatInterval));
                }

                // empty tag if all are cached
                if (!cachedFolders.isEmpty()) {
                    // Element 38 is written whenever at least one folder was left out of the
                    // request.
                    requestSerializer.tag(38);
                }

                requestSerializer.end();
                requestSerializer.done();
                pendingRequest = requestSerializer.toByteArray();
            }
        }

        // Falls back to the full request, with every folder counted as sent and none as cached.
        if (pendingRequest == null) {
            cachedFolders.clear();
            partialFolders.clear();
            for (com.garrobex.eas.service.folders.FolderState folder : folders) {
                partialFolders.add(folder.folder);
            }
            pendingRequest = fullRequest;
        }
    }

    /**
     * Returns null when buildRequestBody has no body, which happens when the full request was
     * cached. The body bytes are logged only at log level 2.
     */
    @Override
    protected HttpEntity createRequestEntity() {
        final byte[] reqBody = buildRequestBody();
        if (reqBody != null) {
            if (Logger2.isLoggable(TAG, 2)) {
                Logger2.logBytes(TAG, 2, reqBody);
            }
            return new ByteArrayEntity(reqBody);
        }
        return null;
    }

    /**
     * Build the request body to be sent over the wire. This is either the full request or the partial request built by
     * {@link #buildRequest()}. The folder manager's cached folder information is updated with the folders of this request.
     *
     * @return A byte array containing the data to transmit to the server with EAS.
     */
    protected byte[] buildRequestBody() {
        // An IOException is raised when buildRequest produced no full request; sneakyThrow
        // rethrows it, and any other Throwable, unchanged without declaring it.
        try {
            if (fullRequest == null) {
                throw new IOException();
            }

            // The folder manager's cache is reset, globally or per folder, and the cached request
            // is dropped before new state is recorded. saveCacheState stores the request again
            // only after a successful sync without local changes.
            if (settings.useGlobalCache) {
                folderManager.resetGlobalCache();
            } else {
                folderManager.resetFolderCache();
            }
            folderManager.cachedRequest = null;

            HashSet <String> partialFolderIds = new HashSet<>(partialFolders.size(), 1f);
            for (FolderValue folder : partialFolders) {
                partialFolderIds.add(folder.mServerId);
            }

            // The ids of all folders in this request and of the folders actually sent are both
            // handed over; the sent ids are also added to cachedFolderIds.
            folderManager.updateCachedFolders(syncedFolderIds, partialFolderIds);
            if(!partialFolderIds.isEmpty()){
                folderManager.cachedFolderIds.addAll(partialFolderIds);
            }
            Logger2.info(TAG, "%s", buildLogSummary());
            // May be null for a fully cached request; otherwise it is either the partial body or
            // the same array as fullRequest.
            return pendingRequest;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Prepare the serializer to write the request.
     *
     * @param fullCleanUp If true, this is a full request, so cached options are cleared as well.
     * @return A serializer with the Sync start tag written.
     */
    private com.garrobex.wbxml.Serializer prepareRequestWriter(boolean fullCleanUp) {
        // Empties both folder lists and the folder manager's current request before each build, so
        // an earlier build leaves nothing behind.
        cachedFolders.clear();
        partialFolders.clear();
        com.garrobex.wbxml.Serializer requestSerializer;
        folderManager.clearCurrentRequest();
        if (fullCleanUp && settings.cacheOptions) {
            folderManager.clearCachedOptions();
        }
        requestSerializer = new com.garrobex.wbxml.Serializer();
        // Opens element 5, which the last end call in buildRequest closes.
        requestSerializer.start(5);
        return requestSerializer;
    }

    /**
     * syncSucceeded starts true and is cleared by later failures. The outer finally always runs
     * saveCacheState, so the caches follow the final value even when an exception escapes.
     */
    @Override
    protected void parseResponse(final com.garrobex.eas.EasResponse response, final com.garrobex.eas.command.result.CommandResult result) throws com.garrobex.wbxml.parser.EmptyStreamException, WbxmlParserException {
        syncSucceeded = true;
        InputStream ins = null;

        try {
            // An empty response counts as success; finishWithoutData still commits the pending
            // operations of folders that sent local changes.
            if (response.isEmpty()) {
                // Handle the no-data response.
                Logger2.info(TAG, "Sync: empty sync response is a success (Response is empty)");
                result.status = 0;
                finishWithoutData(result);
            } else {
                try {
                    ins = openInputStream(response, result);
                    if (ins != null) {
                        try {
                            // The parser gets the shared operations, the result and the folder
                            // list; commitFolder and the status handlers then read what it left in
                            // them.
                            SyncParser sp = new SyncParser(operationFactory, operations, mContext, ins, account.accountKey, account.emailAddress, androidAccount, result, settings, folders);

                            sp.parse();
                            changeCount = sp.getChangeCount();
                            com.garrobex.eas.command.result.FolderResults folderResults = result.folderResults;

                            // Every folder is committed before any status is handled, so the
                            // status handlers run after the operations are applied.
                            for (com.garrobex.eas.service.folders.FolderState folderState : folders) {
                                commitFolder(folderState, folderResults);
                            }
                            handleSyncStatus(result, heartbeatEnabled);
                        } catch (com.garrobex.wbxml.parser.EmptyStreamException ex) {
                            // Handle the empty stream, this is a successful response but there is no data
                            Logger2.info(TAG, "Sync: empty sync response is a success (Empty Stream)");
                            result.status = 0;
                            finishWithoutData(result);
                        } catch (WbxmlParserException pe) {
                            // The parse exception is counted for telemetry but not rethrown, and
                            // the result is marked as a failed parse.
                            recordException(pe);

                            if (recoveryMode) {
                                TelemetryUtils.reportMetric(mContext, 274, 1, 0, 0, 0);
                            }

                            Logger2.debug(TAG, "Handle the WbxmlParserException");

                            result.folderResults.parseFailed = true;
                            if (recoveryMode) {
                                com.garrobex.eas.service.folders.FolderState recoveryFolderState = folders.get(0);

                                // In recovery mode, the operations parsed so far for the single
                                // folder are still committed. When that commit returns 1, the
                                // folder's status is cleared and the recovery is counted as
                                // successful.
                                if (commitFolder(recoveryFolderState, result.folderResults) == 1) {
                                    Logger2.info(TAG, "Sync recovery successful: folder %d", recoveryFolderState.folder.mId);
                                    result.status = 0;
                                    folderManager.resetFolderStatus(recoveryFolderState.folder.mId);
                                    result.folderResults.statuses.remove(recoveryFolderState.folder.mId);
                                    folderManager.onRecoverySucceeded();
                                } else {
                                    Logger2.warn(TAG, "Sync recovery failed: folder %d", recoveryFolderState.folder.mId);
                                    handleSyncStatus(result, heartbeatEnabled);
                                }
                            } else {
                                // Outside recovery mode, a batch of folders disables multi-folder
                                // sync, and folders with status 1061 are put into recovery mode
                                // for their next sync.
                                if (folders.size() > 1) {
                                    folderManager.disableMultiFolderSync();
                                }
                                recoverFolders(result.folderResults);
                            }
                            // Even a successful recovery leaves syncSucceeded false, so
                            // saveCacheState invalidates the caches.
                            syncSucceeded = false;
                        } catch (Exception ex) {
                            syncSucceeded = false;
                            recordException(ex);
                            TelemetryUtils.reportMetric(mContext, 274, 2, 0, 0, 0);
                            // Other exceptions are counted and reported, then rethrown unchanged;
                            // saveCacheState still runs and discards the caches.
                            throw sneakyThrow(ex);
                        }
                    }
                } finally {
                    closeStream(ins);
                }
                // Set even when the stream could not be opened and nothing was parsed.
                result.noDataReturned = false;
            }

            if (!result.isSuccess()) {
                Logger2.debug(TAG, "Sync status is '%s', do not reset folders status", result.getStatusString());
            } else {
                // On success, folders on hold and folders that got a status from this response
                // keep their status; every other folder's status is reset.
                for (com.garrobex.eas.service.folders.FolderState folderState : folders) {
                    if (folderManager.isFolderOnHold(folderState.folder.mId) || result.folderResults.statuses.containsKey(folderState.folder.mId)) {
                        continue;
                    }
                    folderManager.resetFolderStatus(folderState.folder.mId);
                }
            }

            // Only a waiting sync that succeeded with no changes reports a successful heartbeat,
            // and its duration is in whole seconds since the send.
            if (waitEnabled && syncSucceeded && changeCount == 0) {
                long duration = (SystemClock.elapsedRealtime() - startTimeMillis) / 1000;
                heartbeatManager.reportSuccess(duration);
            }
        } finally {
            saveCacheState();
        }
    }

    /**
     * Treat HTTP 502 and 504 on a Sync that waits for changes as an incomplete sync rather than a failure.
     *
     * @param response the response to check.
     * @param results  Gets filled with the status.
     * @return true if the response was handled here, false to continue with the default handling.
     */
    @Override
    protected boolean handleResponseCode(com.garrobex.eas.EasResponse response, com.garrobex.eas.command.result.CommandResult results) {
        // Status 2080 is set only for a waiting sync; without wait, these codes get the default
        // handling.
        if (waitEnabled) {
            switch (results.httpCode) {
                case 502:
                case 504:
                    Logger2.info(TAG, "Received HTTP code %d", results.httpCode);
                    results.status = 2080;
                    return true;
            }
        }
        return super.handleResponseCode(response, results);
    }

    /**
     * An UnsatisfiedLinkError yields null, which skips parsing but still leaves noDataReturned
     * false. Any other failure marks the sync as failed before it propagates.
     */
    private InputStream openInputStream(final com.garrobex.eas.EasResponse response, com.garrobex.eas.command.result.CommandResult result) {
        InputStream ins = null;
        try {
            ins = response.getInputStream();
        } catch (UnsatisfiedLinkError e) {
            return null;
        } catch (Exception e) {
            syncSucceeded = false;
            throw e;
        }
        return ins;
    }

    /**
     * For each folder, an unprimed folder not on hold gets status 0. A folder that sent local
     * changes has its operations processed, committed with 0 as the last argument and then
     * committed as a folder.
     */
    protected void finishWithoutData(com.garrobex.eas.command.result.CommandResult result) {
        for (com.garrobex.eas.service.folders.FolderState folderState : folders) {
            if (!folderState.primed && folderManager != null && !folderManager.isFolderOnHold(folderState.folder.mId)) {
                folderManager.updateFolderStatus(folderState.folder.mId, 0, heartbeatEnabled, false, 0, false, mContext);
            }
            if (!folderState.hasLocalChanges) {
                continue;
            }

            // when empty response, we still need to process folder operations on the folder
            com.garrobex.eas.command.parser.FolderOperationsProcessor sp = operationFactory.createOperationsProcessor(null, mContext, folderState, operations, account.accountKey, accountId, androidAccount, settings);
            try {
                sp.process();
                operationFactory.commitOperations(mContext, operations, account.accountKey, folderState.folder.mId, folderState.folder.mType, 0);
                commitFolder(folderState, result.folderResults);
            } catch (Exception ex) {
                // A failure in one folder is logged and that folder's operations are removed from
                // the shared map, so the remaining folders are still processed.
                Logger2.error(TAG, ex, "Error processing operations for folder:%d", folderState.folder.mId);
                try {
                    operations.remove(folderState.folder.mId);
                } catch (Exception e) {
                    Logger2.error(TAG, e, "Error removing operations from map for folder:%d, duplcates may occur", folderState.folder.mId);
                }
            }
        }

        result.noDataReturned = true;
    }

    /**
     * Save or discard the cached request data in the folder manager, depending on whether this sync succeeded.
     * The full request is cached only if no local changes were written.
     */
    protected final void saveCacheState() {
        // On success, the full request is remembered only when no local changes were written, and
        // this sync's folder id set becomes the cached id set.
        if (syncSucceeded) {
            folderManager.commitCache();
            if (settings.cacheOptions) {
                folderManager.commitCachedOptions();
            }
            if (!hasLocalChanges) {
                folderManager.cachedRequest = fullRequest;
            }
            folderManager.cachedFolderIds = syncedFolderIds;
        } else {
            // On failure every cache is dropped, so the next build sends the full request with all
            // options.
            Logger2.info(TAG, "Sync: Something went wrong - don't use cached requests on the next call");
            folderManager.invalidateCache();
            folderManager.clearCachedRequest();
            if (settings.cacheOptions) {
                folderManager.clearCachedOptions();
            }
            folderManager.cachedFolderIds.clear();
        }
    }

    @Override
    protected long getTimeoutMillis() {
        // Example: an interval of 480 seconds gives 480000 ms plus the padding, so the timeout
        // exceeds the requested wait.
        if (waitEnabled) {
            return TimeUnit.SECONDS.toMillis(syncParams.heartbeatInterval) + com.garrobex.eas.util.HeartbeatManager.TIMEOUT_PADDING;
        } else {
            return super.getTimeoutMillis();
        }
    }

    /**
     * Applies the folder's pending operations and returns the commit result, or 0 when the commit
     * throws. In that case status 1040 is stored for the folder, a metric is reported and the
     * method carries on. After a successful folder status, messages recorded as local changes are
     * notified using one shared notification time. The new sync key is saved for types 40 and
     * above; for other types it is saved only when the folder failed and reached its error limit.
     */
    private int commitFolder(com.garrobex.eas.service.folders.FolderState folderState, com.garrobex.eas.command.result.FolderResults folderResults) {
        int result = 0;
        try {
            result = operations.commit(folderState.folder.mId, mContext);
        } catch (Exception ex) {
            Logger2.info(TAG, "Error during commit sync for folder:%d (%s), exception:'%s'", folderState.folder.mId, com.garrobex.message.utils.FolderUtils.typeToString(folderState.folder.mType), ex.toString());
            Logger2.error(TAG, ex, "Exception during commit sync");
            folderResults.put(folderState.folder.mId, folderState.folder.mType, 1040);
            TelemetryUtils.reportMetric(mContext, 274, 5, folderState.folder.mId.intValue(), 0, 0);
        }

        com.garrobex.eas.command.result.FolderResults.FolderResult folderResult = folderResults.get(folderState.folder.mId);

        if (folderResult != null && folderResult.mStatus == 0) {
            // if status exists and is success, we check local changes and notify email
            Long folderId = folderState.folder.mId;
            List<MessageValue> localChanges = operations.getLocalChanges(folderId);
            if (!localChanges.isEmpty()) {
                // we have local changes and have a server response without error
                long query = EmailNotifications.getNotificationTime(mContext, accountId);
                for (MessageValue msg : localChanges) {
                    EmailNotifications.notifyMessage(mContext, account, msg, query);
                }
                EmailNotifications.finishNotifications(mContext, account);
            }
        }
        if (folderState.folder.mType >= 40) {
            saveSyncKey(folderState);
        } else if (folderResult != null && folderResult.mStatus != 0 &&
                folderState.hasReachedErrorLimit()) {
            saveSyncKey(folderState);
        }
        return result;
    }

    /**
     * Writes the sync key held in the operations map into the folder row's sync3 column; nothing
     * is written when no key was recorded.
     */
    private void saveSyncKey(com.garrobex.eas.service.folders.FolderState folderState) {
        String syncKey = operations.getSyncKey(folderState.folder.mId);
        if (syncKey != null) {
            ContentValues values = new ContentValues(1);
            values.put("sync3", syncKey);
            mContext.getContentResolver().update(com.garrobex.message.utils.UriHelper.buildUri(FolderColumns.CONTENT_URI, folderState.folder.mId.longValue(), true), values, null,
                    null);
        }
    }

    /**
     * Returns false when no handler exists for the folder.
     */
    protected boolean processFolder(FolderValue folder, com.garrobex.eas.command.options.SyncParameters syncParams) {
        boolean result = false;
        FolderSyncHandler handler = operationFactory.getFolderHandler(mContext, folder, syncParams, account);
        if (handler != null) {
            result = handler.isHardDeleteRequired(mContext);
        }
        return result;
    }

    /**
     * Detects local changes by comparing the serializer position before and after the handler
     * writes, so a handler that writes nothing yields false. Example: positions 120 and 120 give
     * false, while 120 and 310 give true.
     */
    protected boolean writeFolderOperations(com.garrobex.wbxml.Serializer serializer, FolderValue folder, com.garrobex.eas.command.options.SyncParameters syncParams) throws
            IOException {
        boolean result = false;
        FolderSyncHandler handler = operationFactory.getFolderHandler(mContext, folder, syncParams, account);
        if (handler != null) {
            com.garrobex.wbxml.Serializer.Position mark = serializer.getPosition();
            // The handler's return value, not the bytes written, decides whether later folders may
            // still write local changes.
            localChangesSent = handler.writeLocalChanges(serializer, mContext, operations);
            com.garrobex.wbxml.Serializer.Position mark2 = serializer.getPosition();
            if (mark2.offset > mark.offset) {
                result = true;
            }
            // a request with local changes is not sent as a heartbeat wait
            if (result) {
                // Turning wait off here also removes the interval from the request, the
                // hanging-sync failure report and the longer timeout.
                if (waitEnabled) {
                    Logger2.info(TAG, "There are local changes, not sending heartbeat");
                    waitEnabled = false;
                }
            }
        }

        return result;
    }

    /**
     * Handle the overall status of the Sync command. On failure the command status is handled here; on success each
     * folder's status is handled through {@link #handleFolderResults}.
     *
     * @param results         Parser's responses to the XML data.
     * @param serverInitiated True if sync is being done as part of handling a heartbeat or push notification.
     */
    void handleSyncStatus(com.garrobex.eas.command.result.CommandResult results, boolean serverInitiated) {
        // On a failed command, only the command status is handled and folder statuses are skipped;
        // some cases below reset results.status to 0.
        if (!results.isSuccess()) {
            Logger2.info(TAG, "Sync command status: '%s'", results.getStatusString());
            syncSucceeded = false;

            switch (results.status) {
                case 102:
                    handleFolderFailure(results);
                    break;
                case 130:
                    handleAccessDenied(results);
                    break;
                case 3010:
                    if (heartbeatManager != null) {
                        // Status 3010 adopts the heartbeat interval stored in the folder results.
                        heartbeatManager.setInterval(results.folderResults.heartbeatInterval);
                    }
                    break;
                case 3030:
                    if (folders.size() > 1) {
                        folderManager.disableMultiFolderSync();
                    } else if (folders.iterator().hasNext()) {
                        com.garrobex.eas.service.folders.FolderState folderState = folders.iterator().next();
                        Logger2.warn(TAG, "Protocol error syncing folder:%d", folderState.folder.mId);
                        folderManager.updateFolderStatus(folderState.folder.mId, results.status, false, false, 0, false, mContext);
                    }
                    break;
                // For a single folder, 4040 becomes success when local changes were sent;
                // otherwise the local folder is deleted and the status set to 0. A batch only
                // disables multi-folder sync.
                case 4040:
                    if (folders.size() > 1) {
                        folderManager.disableMultiFolderSync();
                    } else if (hasLocalChanges) {
                        // we're performing local changes on a folder that doesn't exist - these listed changes can be considered committed.
                        Logger2.info(TAG, "Object not found, treat as success, local changes can be marked as clean");
                        results.status = 0;
                    } else if (folders.iterator().hasNext()) {
                        com.garrobex.eas.service.folders.FolderState folderState = folders.iterator().next();
                        Logger2.warn(TAG, "Folder not found on server, deleting folder:%d", folderState.folder.mId);
                        com.garrobex.message.utils.FolderUtils.deleteFolder(mContext, accountId, folderState.folder.mId.longValue(), "Folder not found on server - deleting");
                        results.status = 0;
                    }
                    break;
                case 4060:
                    // Status 4060 is passed on to the folder manager only when options are cached.
                    if (settings.cacheOptions) {
                        folderManager.onEndOfRange();
                    }
                    break;
            }
            return;
        }
        // Folder statuses are handled only on success and only when a folder manager exists.
        if (folderManager != null) {
            handleFolderResults(results.folderResults, serverInitiated);
        }
    }


    /**
     * Handle the access denied status (130). If the status applies to a single folder whose error count has not reached the
     * limit, the status is downgraded to 1000; otherwise the pending request is kept in the result. If several folders have a
     * status, multi-folder sync is disabled and the status is downgraded to 1000.
     *
     * @param results The {@link com.garrobex.eas.command.result.CommandResult} containing results of the command.
     */
    void handleAccessDenied(com.garrobex.eas.command.result.CommandResult results) {
        if (folderManager == null) {
            Logger2.warn(TAG, "Access denied, folder manager is not available");
        } else {
            // make sure that the access denied error only applies to the current single folder
            Collection<com.garrobex.eas.command.result.FolderResults.FolderResult> folderResults = results.folderResults.statuses.values();
            if (folderResults.size() == 1) {
                com.garrobex.eas.command.result.FolderResults.FolderResult folderResult = folderResults.iterator().next();
                // The folder state is looked up through the folder manager by the result's folder
                // id, not among this command's folders.
                com.garrobex.eas.service.folders.FolderState folderState = folderManager.getFolderState(folderResult.folderId);
                if (!folderState.hasReachedErrorLimit()) {
                    Logger2.info(TAG, "Access denied, error count is low, downgrade to error for folder %s", com.garrobex.message.utils.FolderUtils.describe(folderState.folder));
                    results.status = 1000;
                } else {
                    // The pending body, which may be partial or null, is kept in the result for a
                    // retry.
                    results.retryRequest = pendingRequest;
                }
            } else {
                // disable MFS if the batch contains more than a single folder status
                Logger2.info(TAG, "Access denied, disable multi-folder sync, folder status count=%d", folderResults.size());
                folderManager.disableMultiFolderSync();
                results.status = 1000;
            }
        }
    }

    /**
     * Call {@link #handleFolderStatus}  for each of the specified folder results.
     *
     * @param folderResults   Contains the list of folder results to be processed.
     * @param serverInitiated True if sync is being done as part of handling a heartbeat or push notification.
     */
    void handleFolderResults(com.garrobex.eas.command.result.FolderResults folderResults, boolean serverInitiated) {
        // multiFolderSync counts folder statuses in the response, not folders in the request.
        Collection<com.garrobex.eas.command.result.FolderResults.FolderResult> entries = folderResults.statuses.values();
        final HashMap<Integer, ArrayList<com.garrobex.eas.command.result.FolderResults.FolderResult>> invalidKeyFolders = new HashMap<>();
        boolean multiFolderSync = entries.size() > 1;

        for (com.garrobex.eas.command.result.FolderResults.FolderResult folderResult : entries) {
            handleFolderStatus(folderResult, multiFolderSync, serverInitiated, invalidKeyFolders);
        }

        if (invalidKeyFolders.size() > 0) {
            Logger2.warn(TAG, "Invalid sync keys for folders: %s", invalidKeyFolders.keySet());
        }
        // Each protocol type's folders are reset in one call to that type's reset handler, after
        // all statuses have been handled.
        for (Integer folderType : invalidKeyFolders.keySet()) {
            operationFactory.getResetHandler(folderType).resetFolders(mContext, account, androidAccount, invalidKeyFolders.get(folderType));
        }
    }

    /**
     * Handle the status of an individual folder that was returned as part of the response - the status is passed to
     * {@link com.garrobex.eas.service.folders.FolderManager#updateFolderStatus}, and error statuses are handled here. Folders
     * with the status 4000 are added to the invalidKeyFolders map.
     *
     * @param folderResult       The result to handle.
     * @param multiFolderSync    True if multi-folder sync is being attempted, false if not.
     * @param serverInitiated    True if sync is being done as part of handling a heartbeat or push notification.
     * @param invalidKeyFolders  Will be filled with folders that need to be reset, grouped by protocol type.
     */
    void handleFolderStatus(
            com.garrobex.eas.command.result.FolderResults.FolderResult folderResult, boolean multiFolderSync, boolean serverInitiated,
            HashMap<Integer, ArrayList<com.garrobex.eas.command.result.FolderResults.FolderResult>> invalidKeyFolders) {
        Logger2.info(TAG, "Sync %s, status:%d, code:'%s', serverInitiated:%d, multiFolderSync:%d, moreAvailable:%d, numChanges:%d",
                folderResult.folderName, folderResult.serverStatus, com.garrobex.eas.command.result.CommandResult.statusToString(folderResult.mStatus),
                serverInitiated ? 1 : 0, multiFolderSync ? 1 : 0,
                folderResult.moreAvailable ? 1 : 0, folderResult.numChanges);
        // The status is recorded before any error handling, for successes as well.
        folderManager.updateFolderStatus(folderResult.folderId, folderResult.mStatus, serverInitiated, folderResult.moreAvailable, folderResult.numChanges, folderResult.isPartial, mContext);
        // If the result isn't success, then it's an error.
        if (folderResult.mStatus != 0) {

            Logger2.info(TAG, "Sync status:'%s' for folder:%d (%s)", com.garrobex.eas.command.result.CommandResult.statusToString(folderResult.mStatus), folderResult.folderId, folderResult.folderName);
            syncSucceeded = false;
            switch (folderResult.mStatus) {
                case 4000:
                    handleFolderReset(folderResult, invalidKeyFolders);
                    break;
                case 3030:
                    // Status 3030 disables multi-folder sync only when several folder statuses
                    // came back.
                    if (multiFolderSync) {
                        folderManager.disableMultiFolderSync();
                    }
                    break;
                case 4020:
                    Logger2.warn(TAG, "Unhandled malformed item error!");
                    break;
                case 4040:
                    Logger2.warn(TAG, "Unhandled object not found error!");
                    break;
            }
        }
    }

    /**
     * Enable recovery mode for every folder whose status is 1061 (resource error), so that it is synced in recovery
     * mode in future syncs.
     *
     * @param folderResults list of folder results where a resource error occurred.
     */
    void recoverFolders(com.garrobex.eas.command.result.FolderResults folderResults) {
        // Folders unknown to the folder manager are skipped, and the current window size is passed
        // along with the folder id.
        for (com.garrobex.eas.command.result.FolderResults.FolderResult folderResult : folderResults.statuses.values()) {
            if (folderResult.mStatus == 1061) {
                com.garrobex.eas.service.folders.FolderState folder = this.folderManager.getFolderState(folderResult.folderId);
                if (folder != null) {
                    Logger2.info(TAG, "Enable sync recovery mode, folder:%d", folder.folder.mId);
                    folderManager.enableRecoveryMode(folder.folder.mId, syncParams.windowSize);
                }
            }
        }
    }

    /**
     * Groups the result under the protocol type of its folder type; with a null map, as from
     * handleStatusError, nothing is collected.
     */
    protected void handleFolderReset(
            com.garrobex.eas.command.result.FolderResults.FolderResult folderResult,
            HashMap<Integer, ArrayList<com.garrobex.eas.command.result.FolderResults.FolderResult>> invalidKeyFolders) {
        if (invalidKeyFolders != null) {
            Logger2.info(TAG, "Folder %d (%s), needs to be reset", folderResult.folderId,
                    com.garrobex.message.utils.FolderUtils.typeToString(folderResult.mType));
            int protocolType = EasUtils.getProtocolType(folderResult.mType);
            if (!invalidKeyFolders.containsKey(protocolType)) {
                invalidKeyFolders.put(protocolType, new ArrayList<com.garrobex.eas.command.result.FolderResults.FolderResult>(1));
            }
            invalidKeyFolders.get(protocolType).add(folderResult);
        }
    }

    /**
     * Handle a general Sync failure that is not related to a folder status. If a single folder was synced, its status is
     * updated through {@link com.garrobex.eas.service.folders.FolderManager#updateFolderStatus}.
     *
     * @param results The Sync command result to check for failures.
     */
    void handleFolderFailure(com.garrobex.eas.command.result.CommandResult results) {
        // A batch of folders is left unchanged; only a single folder gets the command status.
        boolean multiFolderSync = folders.size() > 1;
        if (!multiFolderSync && folders.iterator().hasNext()) {
            com.garrobex.eas.service.folders.FolderState folderState = folders.iterator().next();
            if (folderState != null) {
                folderManager.updateFolderStatus(folderState.folder.mId, results.status, false, false, 0, false, mContext);
            }
        }
    }

    /**
     * Throws any Throwable without declaring it: T is inferred as an unchecked type at the call
     * site and the cast is erased, so checked exceptions pass through unchanged. The
     * RuntimeException return type lets callers write throw sneakyThrow(t); the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Hashes the class name and every stack frame with SHA-256, so repeats of the same failure at
     * the same place share one record. The first occurrence keeps its exception and, for a parser
     * exception, its tag; later ones only raise the count. getBytes uses the platform default
     * charset, and the hex key drops leading zeros because BigInteger omits them.
     */
    private void recordException(Exception exception) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            messageDigest.update(exception.getClass().getName().getBytes());
            StackTraceElement[] st = exception.getStackTrace();
            for(int i = 0; i < st.length; i++) {
                messageDigest.update(st[i].toString().getBytes());
            }
            byte[] digest = messageDigest.digest();
            String hexDigest = new BigInteger(1, digest).toString(16);

            ExceptionRecord existingRecord;
            synchronized (exceptionRecords) {
                existingRecord = exceptionRecords.get(hexDigest);
                if(existingRecord == null) {
                    ExceptionRecord newRecord = new ExceptionRecord();
                    newRecord.exception = exception;
                    newRecord.tags = new HashMap<>();
                    if(exception instanceof WbxmlParserException) {
                        WbxmlParserException ex = (WbxmlParserException)exception;
                        newRecord.tags.put("tag", ex.getTag());
                    }
                    newRecord.count = 1;
                    exceptionRecords.put(hexDigest, newRecord);
                } else {
                    existingRecord.count++;
                }
            }
        } catch(NoSuchAlgorithmException ex) {
            // Without a digest, the exception is only logged and not recorded.
            Logger2.warn(TAG, ex, "Error initializing message digest");
        }
    }

    /**
     * Reports each distinct exception once, with its count added to its tags, then empties the
     * table so counting starts again from zero for the next report.
     */
    @Override
    public void collect(Context ctx) {
        synchronized (exceptionRecords) {
            for (ExceptionRecord exceptionRecord : exceptionRecords.values()) {
                exceptionRecord.tags.put("count", exceptionRecord.count);
                TelemetryUtils.reportEvent(ctx,
                    TelemetryConstants.EventType.EXCEPTION,
                    TelemetryConstants.Category.SYNC,
                    TelemetryConstants.Module.MOD_EXCHANGE,
                    exceptionRecord.exception,
                    exceptionRecord.tags);
            }
            exceptionRecords.clear();
        }
    }
}
