/*
 * Parses a Sync command response and applies it folder by folder. parseSync checks for the Sync
 * root, records a top-level Status in the shared SyncResult2 and sends each Collection to
 * parseCollection. That method resolves the folder by remote id, updates its sync key, gets a
 * CollectionCommand from the SyncHandlerFactory, and routes Commands to that handler and Responses
 * to parseCommands. Results and batch operations collect in the shared SyncBatch keyed by folder
 * id, while per-folder outcomes go to syncStatus.results. Raw statuses become internal codes
 * through statusCodes, and the first error seen is kept in syncStatus.collectionId.
 */
package eas.parser;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.wbxml.WbxmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import app.common.Logger2;
import eas.SyncHandlerFactory;
import eas.folder.sync.FolderSyncStatus;
import eas.sync.MeetingResponseResult;
import eas.sync.SyncBatch;
import email.config.AccountConfig;
import folder.util.FolderUtils;
import sync.result.EasStatusCodes;
import sync.result.SyncResult2;

public class SyncParser extends WbxmlParser {
    private final static int END = 3;

    private final static int SC = 0;
    private final static int SYNC = 5;
    private final static int RESPONSES = 6;
    private final static int SYNC_ADD = 7;
    private final static int SYNC_CHANGE = 8;
    private final static int SYNC_DELETE = 9;
    private final static int SYNC_FETCH = 10;
    private final static int SYNCKEY = 11;
    private final static int SYNC_CLIENT_ID = 12;
    private final static int SYNC_SERVER_ID = 13;
    private final static int STATUS = 14;
    private final static int COLLECTION = 15;
    private final static int COLLECTIONID = 18;
    private final static int MOREAVAILABLE = 20;
    private final static int COMMANDS = 22;
    private final static int COLLECTIONS = 28;
    private final static int SERVERKEY = 29;
    private final static int SYNC_REMOVE = 33;

    private final static int RETRYAFTERSECONDS = 37;

    private final static int ATTACHMENTS = 1102;
    private final static int ATTACHMENT = 1103;
    private final static int FILE_REFERENCE = 1105;
    private final static int ATTACHMENT_CLIENT_ID = 1118;
    private final static int ITEM_DATA = 1417;

    // Raw status values before any error has been recorded
    private final static int RAW_STATUS_NONE = 0;
    /**
     * updateStatus may overwrite syncStatus.collectionId only while it holds one of these two raw
     * values. Any other stored value counts as an error already recorded.
     */
    private final static int RAW_STATUS_SUCCESS = 1;

    private final static int STATUS_HEARTBEAT_ERROR = 3010;
    private final static int STATUS_FOLDER_LIMIT = 3020;
    private final static int STATUS_WBXML_PARSE_ERROR = 1061;

    // Maps the raw sync status (index) to the internal status code
    private static final int[] statusCodes =
    { //
            SyncResult2.CODE_UNKNOWN_ERROR, // 0
            SyncResult2.CODE_OK, // 1
            SyncResult2.CODE_UNKNOWN_ERROR, // 2
            SyncResult2.CODE_INVALID_SYNCKEY, // 3
            SyncResult2.CODE_PROTOCOL_ERROR, // 4
            SyncResult2.CODE_SERVER_ERROR, // 5
            SyncResult2.CODE_MALFORMED_ITEM, // 6
            SyncResult2.CODE_CONFLICT, // 7
            SyncResult2.CODE_OBJECT_NOT_FOUND, // 8
            SyncResult2.CODE_SERVER_RETRY, // 9
            SyncResult2.CODE_UNKNOWN_ERROR, // 0xA
            SyncResult2.CODE_UNKNOWN_ERROR, // 0xB
            SyncResult2.CODE_SYNC_FOLDERS, // 0xC
            SyncResult2.CODE_PARTIAL_SYNC, // 0xD
            SyncResult2.CODE_FIX_HEARTBEAT, // 0xE
            SyncResult2.CODE_MAX_FOLDERS, // 0xF
            SyncResult2.CODE_RETRY, // 0x10
    };

    /**
     * Holds the folders given to the constructor, keyed by remote id. A later entry with the same
     * remote id replaces an earlier one, and folders that findFolder loads from the store are
     * never added here.
     */
    private final HashMap<String, FolderSyncStatus> folderMap =
            new HashMap<String, FolderSyncStatus>();

    private final AccountConfig syncSettings;
    private final Account account;
    /**
     * This key is passed unchanged to the factory and to cleanUpFolder. Each collection's new key
     * is read from its own SyncKey element instead.
     */
    private final String syncKey;
    private final SyncHandlerFactory commandFactory;

    /**
     * Sum of the counts returned by parseCollection for the collections finished so far in the
     * current parseSync call. parseCollection reads it in its looping check.
     */
    private int totalChanges = 0;
    /**
     * Incremented once per Collection element, including collections whose folder is unknown.
     */
    protected int collectionCount;

    private long accountId;
    private Context context;
    private SyncResult2 syncStatus;
    private SyncBatch operationStore;

    /**
     * Simple constructor
     * @param factory the command factory
     * @param batch the operation handler
     * @param context the context
     * @param is the inputstream
     * @param syncKey the sync key
     * @param syncResult the current sync status
     */
    public SyncParser(final SyncHandlerFactory factory, final SyncBatch batch, final Context context, final InputStream is, final String syncKey,
            final long accountId, final Account account, final SyncResult2 syncResult, final AccountConfig syncSettings,
            final List<FolderSyncStatus> folders) {
        super(is);
        this.syncStatus = syncResult;
        this.account = account;
        this.syncKey = syncKey;
        this.accountId = accountId;
        this.context = context;
        this.commandFactory = factory;
        collectionCount = 0;
        operationStore = batch;
        this.syncSettings = syncSettings;
        indexFolders(folders);
    }
    
    /**
     * Drops the pending operations for one folder after a failure in parseCollection. Any
     * exception from the store is logged and swallowed, so later collections are still parsed.
     */
    private void removeFolderOperations(long folderId) {
        try {
            operationStore.clearFolder(folderId);
        } catch (Exception ex) {
            Logger2.logException("EAS", ex, "Error removing operations from map for folder:%d, duplcates may occur", folderId);
        }
    }

    private void indexFolders(final List<FolderSyncStatus> folders) {
        for (FolderSyncStatus folder : folders) {
            folderMap.put(folder.folder.remoteId, folder);
        }
    }

    /**
     * Reads one Attachment element. The pair is stored only when both ClientId and FileReference
     * are non-empty, and a repeated ClientId replaces the earlier reference.
     */
    private void parseAttachment(HashMap<String, String> attachmentMap) throws IOException {
        String clientId = null;
        String fileReference = null;
        while (nextTag(ATTACHMENT) != END) {
            switch (currentTag) {
                case ATTACHMENT_CLIENT_ID:
                    clientId = getText();
                    break;
                case FILE_REFERENCE:
                    fileReference = getText();
                    break;
                default:
                    skip();
            }
        }
        
        if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(fileReference)) {
            Logger2.info("EAS", "New attachment with clientId:%s was given file reference:%s", clientId, fileReference);
            attachmentMap.put(clientId, fileReference);
        } else {
            Logger2.error("EAS", "Did not receive expected attachment data while parsing server response");
        }
    }

    /**
     * Builds a fresh map for each Attachments element, so a second Attachments element in the same
     * body replaces the first in the result.
     */
    private HashMap<String, String> parseAttachments() throws IOException {
        HashMap<String, String> attachmentMap = new HashMap<String, String>();
        while (nextTag(ATTACHMENTS) != END) {
            switch (currentTag) {
                case ATTACHMENT:
                    parseAttachment(attachmentMap);
                    break;
                default:
                    skip();
            }
        }

        return attachmentMap;
    }

    private void parseFetchBody(MeetingResponseResult result) throws IOException {
        // Reads until the element with the same tag value that CollectionCommand uses for
        // application data closes. Only Attachments and ItemData are kept.
        while (nextTag(SERVERKEY) != END) {
            switch (currentTag) {
                case ATTACHMENTS:
                    result.attachmentRemoteIds = parseAttachments();
                    break;
                case ITEM_DATA:
                    // ItemData arrives as opaque bytes and is kept as URL-safe Base64 text.
                    result.conversationServerId = Base64.encodeToString(getOpaque(), Base64.URL_SAFE);

                    break;
                default:
                    skip();
            }
        }
    }

    /**
     * Keeps the first error only. A status is stored when it is the heartbeat code or known to
     * EasStatusCodes, and only while collectionId still holds none or success. Once an error is
     * stored, later ones are ignored.
     */
    private void updateStatus(final int status) {
        if (status == STATUS_HEARTBEAT_ERROR || EasStatusCodes.isKnown(status)) {
            // Only recorded while no error has been stored yet
            if ((syncStatus.collectionId == RAW_STATUS_NONE) ||
                    (syncStatus.collectionId == RAW_STATUS_SUCCESS)) {
                syncStatus.collectionId = status;
            }
        }
    }

    /**
     * Handles the Responses element of a collection. Add results are stored by client id, and
     * Change and Delete results by server id, all under the handler's folder id; Fetch bodies go
     * to the handler.
     */
    private void parseCommands(final CollectionCommand handler) throws IOException {
        while (nextTag(RESPONSES) != END) {
            switch (currentTag) {
                case SYNC_ADD:
                    final MeetingResponseResult addOp =
                            parseOperation(SYNC_ADD);
                    operationStore.putAddResult(handler.folder.id,addOp.clientId, addOp);
                    break;
                case SYNC_FETCH:
                    try {
                        handler.parseFetch();
                    }
                    catch (Exception ex)
                    {
                        Logger2.logException("EAS", ex, "Problem parsing fetch");
                        // A failed fetch is logged and the rest of that Fetch element is skipped,
                        // so one bad item does not stop the remaining responses.
                        skipElement(SYNC_FETCH);
                    }
                    break;
                case SYNC_CHANGE:
                    final MeetingResponseResult changeOp =
                            parseOperation(SYNC_CHANGE);
                    operationStore.putUpdateResult(handler.folder.id, changeOp.serverId, changeOp);
                    break;
                case SYNC_DELETE:
                    final MeetingResponseResult deleteOp =
                            parseOperation(SYNC_DELETE);
                    operationStore.putDeleteResult(handler.folder.id, deleteOp.serverId, deleteOp);
                    break;
                default:
                    skip();
            }
        }
    }

    /**
     * Collects ClientId, ServerId, Status and the item body of one response element into a new
     * result. Fields the element does not carry stay at their defaults.
     */
    private MeetingResponseResult parseOperation(final int token) throws IOException {
        final MeetingResponseResult result = new MeetingResponseResult();
        while (nextTag(token) != END) {
            switch (currentTag) {
                case SYNC_CLIENT_ID:
                    result.clientId = getText();
                    break;
                case SYNC_SERVER_ID:
                    result.serverId = getText();
                    break;
                case STATUS:
                    result.status = getInt();
                    break;
                case SERVERKEY:
                    parseFetchBody(result);
                    break;
                default:
                    skip();
            }
        }

        return result;
    }

    /**
     * Raw values 0 to 16 index the statusCodes table, whose positions match the raw values;
     * anything else passes through unchanged. For example, 3 becomes CODE_INVALID_SYNCKEY, while
     * 17 is returned as 17 and -1 as -1.
     */
    private int mapStatus(final int status) {
        if ((status >= 0) && (status <= 16)) {
            return statusCodes[status];
        } else {
            return status;
        }
    }

    /**
     * Returns the folder for a collection, from the known folders or from the store.
     * @param context the context
     * @param remoteIdCollection the collection id
     * @return the instance for this collection, or null if the folder is unknown
     */
    protected FolderSyncStatus findFolder(final Context context, final long accountId,
            final String remoteIdCollection) {

        // If I have one, return it
        if (folderMap.containsKey(remoteIdCollection)) {
            return folderMap.get(remoteIdCollection);
        }

        // Otherwise, look it up
        final FolderValue info =
                FolderUtils.getFolderByRemoteId(context, accountId, remoteIdCollection);
        if (info == null) {
            return null;
        }
        // A folder found in the store is wrapped in a new FolderSyncStatus on each call and not
        // cached. Every collection for it therefore repeats the lookup.
        return new FolderSyncStatus(info);
    }

    public int getTotalChanges(){
        return totalChanges;
    }

    public void parseSync() throws IOException {
        // Resets the per-response totals. syncStatus.collectionId is not reset, so a raw status
        // left from before this call still takes part in the final check below.
        totalChanges = 0;
        syncStatus.statusCode = SyncResult2.CODE_OK;
        // The response must open with the Sync tag. Anything else raises WbxmlFormatException
        // before any state beyond the two resets changes.
        if (nextTag(SC) != SYNC) {
            throw new WbxmlFormatException(this);
        }

        while (nextTag(SC) != END) {
            if (currentTag == COLLECTION) {
                final int parseCount = parseCollection();
                
                // Adds the number of commands parsed for each known collection; unknown
                // collections add 0.
                totalChanges += parseCount;
            } else if (currentTag == STATUS) {
                // The raw value goes into collectionId, replacing anything updateStatus stored
                // earlier. Success leaves statusCode at CODE_OK.
                syncStatus.collectionId = getInt();
                if (syncStatus.collectionId != RAW_STATUS_SUCCESS) {
                    syncStatus.statusCode = mapStatus(syncStatus.collectionId);
                    if (syncStatus.statusCode == STATUS_HEARTBEAT_ERROR) {
                        // Only the tag directly after Status is checked for a retry value.
                        if (nextTag(SC) == RETRYAFTERSECONDS) {
                            // For example, a retry value of 5 becomes 300, while 0 or 90 are kept
                            // as read.
                            syncStatus.results.lastUpdated = getInt();
                            // Values below 60 are taken as minutes
                            if (syncStatus.results.lastUpdated > 0 &&
                                syncStatus.results.lastUpdated <60) {
                                syncStatus.results.lastUpdated =
                                        syncStatus.results.lastUpdated * 60;
                            }
                        }
                    } else if (syncStatus.statusCode == STATUS_FOLDER_LIMIT ) {
                        // The server reports how many folders may be synced at once
                        if (nextTag(SC) == RETRYAFTERSECONDS) {
                            // The value read here replaces the account's maxFoldersPerSync setting
                            // in place, not a copy.
                            syncSettings.maxFoldersPerSync = getInt();
                            Logger2.info("EAS", "SyncParser status:%s (limit:%d)", syncStatus.getStatusMessage(), syncSettings.maxFoldersPerSync);
                        }
                    }
                }
            } else if (currentTag == COLLECTIONS) {
                // Collections holds the Collection elements, so descend into it
            } else {
                skip();
            }
        }

        if (syncStatus.collectionId != RAW_STATUS_NONE &&
                syncStatus.collectionId != RAW_STATUS_SUCCESS) {
            Logger2.info("EAS", "SyncParser status: %d, command status: %s",
                    syncStatus.collectionId, syncStatus.getStatusMessage());
            // Maps the raw value again after all elements are read. statusCode therefore reflects
            // the last value in collectionId, which may come from a top-level Status or from
            // updateStatus during a collection.
            syncStatus.statusCode = mapStatus(syncStatus.collectionId);

            // A heartbeat error with lastUpdated still 0 means no usable retry value was read.
            // This case is only logged.
            if ((syncStatus.statusCode == STATUS_HEARTBEAT_ERROR) &&
                   (syncStatus.results.lastUpdated == 0)) {
                Logger2.warn("EAS", "SyncParser got heartbeat error but no limit");
            }
        }
    }

    /**
     * Handle a collection.
     * @return the number of commands parsed for the collection
     */
    int parseCollection() throws IOException {
        collectionCount++;
        FolderSyncStatus folder = null;
        String collectionId = null;
        int status = 0;
        int responseStatus = RAW_STATUS_NONE;
        CollectionCommand handler = null;
        boolean hasMore = false;
        boolean keyChanged = false;
        // This local count shadows the field of the same name. parseSync updates the field only
        // after this method returns.
        int totalChanges = 0;
        boolean oldSyncKeyIsZero = false;
        String serverKey = null;
        try {
            while (nextTag(COLLECTION) != END) {
                if (currentTag == SYNCKEY) {
                    // A SyncKey is only compared below when it comes before CollectionId in the
                    // element. A later SyncKey is read but not applied.
                    serverKey = getText();
                } else if (currentTag == COLLECTIONID) {
                    collectionId = getText();
                    folder = findFolder(context, accountId, collectionId);
                    if (null != folder) {
                        String oldSyncKey = folder.folder.sync3;

                        // For example, a stored key of null or "0" makes this true. That forces
                        // hasMore and replaces the stored key with serverKey even when the two
                        // match.
                        oldSyncKeyIsZero = oldSyncKey == null ||
                                oldSyncKey.equals("0");
                        if (oldSyncKeyIsZero) {
                            // Set more available so the folder is synced again
                            hasMore = true;
                            Logger2.debug("EAS", "Old sync is null or 0, set moreAvailable to true");
                        }
                        if (oldSyncKeyIsZero ||
                                (serverKey != null && !serverKey.equals(folder.folder.sync3))) {
                            Logger2.debug("EAS", "%s oldKey: %s, newKey: %s", FolderUtils.describeFolder(folder.folder),
                                    folder.folder.sync3, serverKey);
                            folder.folder.sync3 = serverKey;
                            // The new key is set on both the in-memory folder and the SyncBatch
                            // entry for this folder id.
                            operationStore.setServerId(folder.folder.id, serverKey);
                            keyChanged = true;
                        }
                        handler =
                                commandFactory.createFolderSync(this, context, folder, operationStore,
                                        syncKey, accountId, account, syncSettings);
                    }
                } else if (currentTag == STATUS) {
                    responseStatus = getInt();
                    status = mapStatus(responseStatus);
                } else if (currentTag == MOREAVAILABLE) {
                    hasMore = true;
                    Logger2.debug("EAS", "%s has more available",
                            folder != null ? FolderUtils.describeFolder(folder.folder) : collectionId);
                } else if (currentTag == COMMANDS && folder != null) {
                    // Commands and Responses are parsed only for a known folder. For an unknown
                    // collection they fall through to skip().
                    totalChanges = parseChangeCommands(handler);
                } else if (currentTag == RESPONSES && folder != null) {
                    parseCommands(handler);
                } else {
                    skip();
                }
            } // end of folder
        } catch (WbxmlFormatException ex) {
            Logger2.logException("EAS", ex, "Problem parsing WBXML, set more available to true to re-sync folder %s",
                    folder != null ? FolderUtils.describeFolder(folder.folder) : collectionId);
            // On a parse error the folder is marked for another pass with
            // STATUS_WBXML_PARSE_ERROR. The finally block records these values in
            // syncStatus.results before the exception leaves the method.
            hasMore = true;
            status = STATUS_WBXML_PARSE_ERROR;
            if (handler != null && keyChanged) {
                handler.logSyncKeyOperation();
            }
            throw ex;
        } finally {
            if (folder == null) {
                // An unknown collection is skipped with no changes
                Logger2.error("EAS", "Server returned a collection we are not aware of skip it, remote id:'%s'",
                        collectionId);
                // The method then returns 0 when no exception is pending; a parse error still
                // propagates.
            } else {
                // Records this collection's raw and mapped status, hasMore, change count and
                // zero-key flag for the folder. This runs both on normal exit and on a parse
                // error.
                syncStatus.results.update(folder.folder.id, folder.folder.remoteId, folder.folder.type,
                        responseStatus, status, hasMore, totalChanges, oldSyncKeyIsZero);
                updateStatus(status);
            }
        }

        // Unknown collections stop here with 0, so no operations are applied or cleaned up for
        // them.
        if (folder == null) {
            return 0;
        }

        // More available without a key change while no changes were counted yet means the sync is looping
        if (hasMore &&
                (!keyChanged) &&
                (this.totalChanges == 0)) {
            Logger2.warn("EAS", "%s looping detected", FolderUtils.describeFolder(folder.folder));
            // this.totalChanges is the field summed over earlier collections, not this
            // collection's count. The dirty flag is cleared only when no earlier collection in
            // this response reported changes.
            syncStatus.results.dirty = false;
        }

        try {
            if (handler != null) {
                // Operations are added to the batch before cleanUpFolder runs, and the key-change
                // warning comes last. If any of these steps throws, all pending operations for the
                // folder are dropped.
                handler.applyOperations();
                commandFactory.cleanUpFolder(context, operationStore, syncKey,
                        folder.folder.id, folder.folder.type, status);

                if (keyChanged) {
                    handler.logSyncKeyOperation();
                }
            }
        } catch (Exception ex)
        {
            Logger2.logException("EAS", ex, "Error getting operations for folder:%d", folder.folder.id);
            removeFolderOperations(folder.folder.id);
        }
        // Returns the local count, which stays 0 when the collection had no Commands element.
        return totalChanges;
    }

    @Override
    public void skipElement(int nodeName) {
        // Skips every child until the named element closes. Callers use it after a handler fails
        // partway through an element.
        while (nextTag(nodeName) != END) {
            skip();
        }

    }

    /**
     * Parses the Commands element of a collection.
     * @param handler the handler of the collection
     * @return the number of adds, changes and deletes parsed
     */
    int parseChangeCommands(final CollectionCommand handler) throws IOException {

        int addCount = 0;
        int changeCount = 0;
        int deleteCount = 0;
        // A count rises only when the handler returns normally. An IOException from the handler
        // aborts the whole collection, while any other exception is logged and the rest of that
        // element is skipped.
        while (nextTag(COMMANDS) != END) {
            if (currentTag == SYNC_ADD) {
                try {
                    handler.parseAdd();
                    addCount++;
                } catch (IOException ioe) {
                    throw ioe;
                } catch (Exception ex) {
                    Logger2.logException("EAS", ex, "Problem parsing add");
                    skipElement(SYNC_ADD);
                }
            }
            else if (currentTag == SYNC_CHANGE) {
                try {
                    handler.parseChange();
                    changeCount++;
                } catch (IOException ioe) {
                    throw ioe;
                } catch (Exception ex) {
                    Logger2.logException("EAS", ex, "Problem parsing change");
                    skipElement(SYNC_CHANGE);
                }
            }
            else if ((currentTag == SYNC_REMOVE) || (currentTag == SYNC_DELETE)) {
                // The tag is saved before parseDelete moves the parser, so the skip after a
                // failure stops at the end of the right element, Remove or Delete.
                final int deleteTag = currentTag;
                try {
                    handler.parseDelete();
                    deleteCount++;
                } catch (IOException ioe) {
                    throw ioe;
                } catch (Exception ex) {
                    Logger2.logException("EAS", ex, "Problem parsing delete");
                    skipElement(deleteTag);
                }
            } else {
                skip();
            }
        }

        Logger2.info("EAS", "%s commands, adds: %d, updates: %d, deletes: %d", FolderUtils.describeFolder(handler.folder), addCount, changeCount, deleteCount);
        // For example, two adds, one change and three deletes return 6, which parseCollection
        // records as this collection's change total.
        return addCount + changeCount + deleteCount;
    }
}
