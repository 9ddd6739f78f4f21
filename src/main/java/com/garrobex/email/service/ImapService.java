package com.garrobex.email.service;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import app.calllog.AccountUtilities;
import com.garrobex.email.mail.FetchProfile;
import com.garrobex.email.mail.Flag;
import com.garrobex.email.mail.Folder.CopyListener;
import com.garrobex.email.mail.Folder.FolderType;
import com.garrobex.email.mail.Folder.MessageCallback;
import com.garrobex.email.mail.Folder.OpenMode;
import com.garrobex.email.mail.MailStore;
import com.garrobex.email.mail.Message;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.Part;
import com.garrobex.email.mail.store.IdleThread;
import com.garrobex.email.mail.store.ImapStore;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;
import app.common.Logger2;
import app.common.NotificationHelper;
import crypto.BatchOperation;
import crypto.OperationBatch;
import app.device2.BuildFlags;
import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;
import sytelin.ImapFolderSync;
import app.account.setup.FolderSyncStore;
import app.account.setup.MessageRequest;
import app.account.setup.MessageStore;
import app.account.setup.SearchFolders;
import mail.message.MessageWriter;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.resources3.ResourceIds;
import imap.settings.SyncLimits;
import fill.MessageFiller;
import traffic.TrafficTagger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Generic IMAP implementation of sync service to do the server synchronization work.
 */
public class ImapService extends Service
{

    private static final String TAG = "BBImapPop";

    private static String appName;

    /**
     * One day, used as the boundary for downloading bodies.
     */
    private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1L);
    // 60 hours
    private static final long MINIMUM_SYNC_WINDOW = 216000000L;
    /**
     * The largest number of messages in one server fetch request.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * The largest number of messages stored per commit and per sync batch.
     */
    private static final int DOWNLOAD_BATCH_SIZE = 50;
    /**
     * A sync looks at no more than this many remote messages.
     */
    static final int MAX_MESSAGES = 10000;
    private static final Flag SeenFlags[] = { Flag.SEEN };
    private static final Flag FlaggedFlags[] = { Flag.FLAGGED };
    private static final Flag AnsweredFlags[] = { Flag.ANSWERED };

    /**
     * These fields cache the last folder found by findFolderForMessage. They are static and shared
     * by all callers.
     */
    private static long cachedAccountId = -1L;
    private static String cachedFolderRemoteId = null;
    private static FolderValue cachedFolder = null;

    // Cache for search results, by account id.
    private static final HashMap<Long, SearchHit[]> searchResults = new HashMap<Long, SearchHit[]>();

    private final ImapPopEmailService binder = new ImapPopEmailService()
    {

        @Override
        public int searchMessages(final long accountId, final SearchParams searchParams, final long destinationFolderId)
        {
            try
            {
                // The search uses the application context, not the binder's caller.
                return remoteSearch(getApplicationContext(), accountId, searchParams, destinationFolderId);
            }
            catch (final MessagingException e)
            {
                Logger2.error(TAG, e.toString());
                // A failed search is logged and reports 0 results.
                return 0;
            }
        }

        @Override
        public void deleteMessage(final long messageId)
        {
        }

        @Override
        public int createAccount(final Account account)
        {
            return 1065025;
        }

        @Override
        public void deleteAccount(final String accountId)
        {
        }
    };

    /**
     * Check if a full synchronization of the folder is due.
     *
     * @param refreshFolder folder where data is refreshed
     * @param uiRefresh forces a full sync
     * @return true when forced, when 4 hours have passed since the last full sync, or when the clock went back
     */
    private static boolean shouldSync(final FolderValue refreshFolder, final boolean uiRefresh)
    {
        final long diff = System.currentTimeMillis() - refreshFolder.lastSyncTimestamp;
        // A negative difference means the clock went back, and it forces a full sync.
        return uiRefresh || diff >= 14400000L || diff < 0L;
    }

    /**
     * Performs folder create. Some folders may not support create.
     *
     * @param context Context being used for processing.
     * @param mailStore communication channel to the remote server
     */
    private static void processFolderCreates(final Context context, final MailStore mailStore) throws MessagingException
    {
        Logger2.debug(TAG, "process folder creates");
        final Account account = mailStore.getAccount();
        // Find all folders that have a null remote id
        final Cursor cursor = ImapFolderSync.queryFoldersWithoutRemoteId(context, account.id);
        if (cursor == null)
        {
            Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
            return;
        }
        try
        {
            // Only type 21 folders are sent to the server. Other folders without a remote id are
            // skipped.
            while (cursor.moveToNext())
            {
                final FolderValue folder = new FolderValue(cursor);
                // only folders of type 21 are created remotely
                if (folder.type != 21)
                {
                    continue;
                }

                String folderName = "";
                if (folder.parentEntityUri != null)
                {
                    // create a child folder; look up the remote ID of the parent folder.
                    final Cursor parentCursor = context.getContentResolver().query(FolderContract.FolderColumns.folderUri,
                            new String[]
                            { "remote_id" }, "entity_uri=?", new String[]
                            { Objects.toString(folder.parentEntityUri, "") }, null);
                    if (parentCursor != null)
                    {
                        try
                        {
                            if (parentCursor.moveToFirst())
                            {
                                // Found a parent folder, create this folder as
                                // a child folder of the parent.
                                final FolderValue parent = new FolderValue(parentCursor);
                                folderName = ((ImapStore) mailStore).buildRemoteFolderName(parent.remoteId, folder.name);
                            }
                        }
                        finally
                        {
                            parentCursor.close();
                        }
                    }
                    else
                    {
                        Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
                    }
                }
                else
                {
                    // we're a top level folder, create the folder as a
                    // top level folder.
                    folderName = ((ImapStore) mailStore).buildRemoteFolderName(null, folder.name);
                }

                final com.garrobex.email.mail.Folder remoteFolder = mailStore.getFolder(folderName);
                // HOLDS_MESSAGES support is taken as success. The full path then becomes
                // remote_id, which takes the folder out of this query next time.
                if (remoteFolder.create(FolderType.HOLDS_MESSAGES))
                {
                    // folderName is the full path to the folder; store it as the remote ID
                    final ContentValues values = new ContentValues(1);
                    values.put("remote_id", folderName);
                    context.getContentResolver().update(
                            SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folder.id.longValue(), true),
                            values, null, null);
                    // request a sync of the created folder
                    if (FolderUtils.isDefaultInbox(folder))
                    {
                        final EmailServiceUtils.EmailServiceInfo serviceInfo = EmailServiceUtils
                                .getServiceInfoForAccount(context, account.id);
                        if (serviceInfo != null)
                        {
                            AccountUtilities.requestSyncByName(account.emailAddress, serviceInfo.accountType, false);
                        }
                        else
                        {
                            Logger2.warn(TAG,
                                    "Unable to retrieve EmailServiceInfo for account %d - not scheduling sync for created folder",
                                    account.id);
                        }
                    }

                }
                else
                {
                    // the remote folder could not be created; revert the local changes
                    ImapFolderSync.revertCreatedFolder(context, account, folder, folderName);
                }

            }
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Performs folder delete. Some folders may not support delete.
     *
     * @param context Context being used for processing.
     * @param mailStore communication channel to the remote server
     */
    private static void processFolderDeletes(final Context context, final MailStore mailStore) throws MessagingException
    {
        Logger2.debug(TAG, "process folder deletes");
        final Account account = mailStore.getAccount();
        // Find all folders that are marked as deleted
        final Cursor cursor = ImapFolderSync.queryFoldersByFlag(context, account.id, "deleted");
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    final FolderValue folder = new FolderValue(cursor);
                    // Children are removed depth-first, remotely and locally, before the folder
                    // itself. If one fails, the children deleted before it stay deleted.
                    if (canDeleteFolderTree(context, folder, mailStore))
                    {
                        final com.garrobex.email.mail.Folder mailFolder = mailStore.getFolder(folder.remoteId);
                        if (mailFolder.delete())
                        {
                            context.getContentResolver().delete(
                                    SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folder.id.longValue(),
                                            true), null, null);
                            // After a delete succeeds, the loop goes on without reverting.
                            continue;
                        }
                    }
                    // the folder could not be deleted remotely; revert it to its previous state
                    ImapFolderSync.revertDeletedFolder(context, account, folder);
                    // The first folder that cannot be deleted is reverted and the loop stops.
                    // Later deleted folders wait for the next pass.
                    break;
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
        }
    }

    /**
     * Performs folder renames. Some folders may not support rename.
     *
     * @param context Context being used for processing.
     * @param mailStore communication channel to the remote server
     */
    private static void processFolderRenames(final Context context, final MailStore mailStore) throws MessagingException
    {
        Logger2.debug(TAG, "process folder renames");
        final Account account = mailStore.getAccount();
        // Find all folders that are marked as dirty
        final Cursor cursor = ImapFolderSync.queryFoldersByFlag(context, account.id, "dirty");
        if (cursor == null)
        {
            Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
            return;
        }
        try
        {
            while (cursor.moveToNext())
            {
                String folderName = "";
                // These defaults stay as they are when the parent row is not found or the remote
                // id does not start with the parent's remote id. renameFolder then gets a null
                // parent and an empty name.
                String parentName = null;

                final FolderValue folder = new FolderValue(cursor);
                // A parent uri of "-1" counts as top level, the same as a null parent.
                if (folder.parentEntityUri != null && !folder.parentEntityUri.toString().equals("-1"))
                {
                    // resolve the parent folder from the local database
                    final Cursor parentCursor = context.getContentResolver().query(FolderContract.FolderColumns.folderUri,
                            new String[]
                            { "remote_id" }, "entity_uri=?", new String[]
                            { Objects.toString(folder.parentEntityUri, "") }, null);
                    if (parentCursor != null)
                    {
                        try
                        {
                            if (parentCursor.moveToFirst())
                            {
                                final FolderValue parent = new FolderValue(parentCursor);
                                // Found a parent folder, update this folder as
                                // a child folder of the parent.
                                if (folder.remoteId.startsWith(parent.remoteId))
                                {
                                    parentName = parent.remoteId;
                                    // The +1 skips the one-character hierarchy separator after the
                                    // parent path. Example: parent "Work" and remote id
                                    // "Work/Reports" give "Reports".
                                    folderName = folder.remoteId.substring(parentName.length() + 1);
                                }
                            }
                        }
                        finally
                        {
                            parentCursor.close();
                        }
                    }
                    else
                    {
                        Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
                    }
                }
                else
                {
                    // this folder is a top level folder
                    folderName = ((ImapStore) mailStore).toRemoteFolderName(folder.remoteId);
                }

                ImapFolderSync.renameFolder(context, account, mailStore, folder, parentName, folderName);
            }
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Apply outstanding changes: upsyncs, flag updates and moves, and deletes.
     *
     * @param context Context being used for processing
     * @param mailStore communication channel to the remote server
     */
    static void processPendingChanges(final Context context, final MailStore mailStore) throws MessagingException
    {
        final Account account = mailStore.getAccount();
        TrafficStats.setThreadStatsTag(TrafficTagger.getTrafficTag(context, account));
        // The account id is the only argument for the account_id=? selections that follow.
        final String[] idArgs = new String[]
        { Long.toString(account.id) };
        // The order is appends first, then flag and folder changes, then deletes.
        processPendingUpsyncs(context, mailStore, idArgs);
        processDirtyMessages(context, mailStore, idArgs);
        processPendingDeletes(context, mailStore, idArgs);
    }

    /**
     * Append a message to a remote folder. The append attempts are recorded before appending, and after 3 attempts the
     * message is marked as failed.
     *
     * @param context application context to use for database access and network communication
     * @param remoteStore MailStore to an active connection to the remote server for account
     * @param upsyncFolder the folder to append to
     * @param message message to upsync
     * @return whether the message needs to have its dirty flag cleared.
     */
    private static boolean appendMessage(final Context context, final MailStore remoteStore, final FolderValue upsyncFolder,
            final MessageValue message) throws MessagingException
    {
        // The attempt count is read from sync3. It is stored before each append, so an append that
        // was cut off still counts.
        final int appendAttempts = MessageStore.getAppendAttempts(message.sync3);
        // If we have attempted too many times to upsync a message, we give up.
        if (appendAttempts >= 3)
        {
            Logger2.warn(TAG, "Unable to append message, too many retries, marking as failed");
            markSendFailed(context, message);
            // True makes the caller clear the dirty flag. A message that failed 3 times is not
            // tried again.
            return true;
        }
        // Example: two earlier attempts give appendTry 3. If that one also fails, the next pass
        // sees 3 and marks the message failed.
        final int appendTry = appendAttempts + 1;
        Logger2.info(TAG, "Attempt %d to append message", appendTry);
        com.garrobex.email.mail.Folder upsyncRemoteFolder = remoteStore.getFolder(upsyncFolder.remoteId);
        if (!upsyncRemoteFolder.exists())
        {
            upsyncRemoteFolder = getOrCreateRemoteFolder(remoteStore, upsyncFolder);
            if (upsyncRemoteFolder == null)
            {
                Logger2.warn(TAG, "Unable to append: couldn't create Sent folder");
                // False keeps the dirty flag, so the upsync is tried again on a later pass.
                return false;
            }
        }
        upsyncRemoteFolder.open(OpenMode.READ_WRITE);
        if (upsyncRemoteFolder.getMode() != OpenMode.READ_WRITE)
        {
            Logger2.warn(TAG, "Unable to append: couldn't open Sent R/W");
            upsyncRemoteFolder.close(false);
            return false;
        }

        Message upSyncMessage = null;
        // The append attempt is written to the database before appending, so an interrupted
        // append is detected on the next attempt.
        if (message.remoteId != null && message.remoteId.length() > 0)
        {
            // A remote id that is still found on the server means an earlier append got through.
            // Appending again would create a duplicate.
            upSyncMessage = upsyncRemoteFolder.findMessage(message.remoteId);
        }
        if (upSyncMessage == null)
        {
            // The attempt is recorded before the network call, so a crash during the append still
            // counts it.
            recordAppendRetry(context, message, appendTry);
            updateRemoteId(context, message, upsyncRemoteFolder);
        }
        else
        {
            Logger2.info(TAG, "Skipped append: remote message already exists");
        }
        upsyncRemoteFolder.close(false);
        return true;
    }

    /**
     * Perform the actual IMAP data update. The flag bits being altered are passed in and only those will actually be changed
     * against the IMAP server.
     *
     * @param context Context being used for processing
     * @param mailStore communication channel to the remote server
     * @param folder the destination folder
     * @param updateRead Boolean if the message read bit actually changed
     * @param updateFavorite Boolean if the message flagged bit actually changed
     * @param updateFolder Boolean if the message's folder changed
     * @param updateAnswered Boolean if the message replied-to bit actually changed.
     * @param message message to upsync
     * @return whether the local message was deleted
     */
    static boolean applyDataChange(final Context context, final MailStore mailStore, final FolderValue folder,
            final boolean updateRead, final boolean updateFavorite, final boolean updateFolder, final boolean updateAnswered,
            final MessageValue message) throws MessagingException
    {
        boolean deleted = false;
        FolderValue sourceFolder = folder;
        if (updateFolder)
        {
            Logger2.debug(TAG, "data change: change folder to %s", message.sync2);
            // sync2 holds the id of the folder the message was moved from
            sourceFolder = FolderUtils.getFolderById(context, Long.parseLong(message.sync2), true);
        }
        // Rows with a "Local-" id, such as the one set by markSendFailed, have no server copy to
        // change.
        if (TextUtils.isEmpty(message.remoteId) || message.remoteId.startsWith("Local-") || sourceFolder == null)
        {
            Logger2.warn(TAG, "data change: no remote id or no folder");
            return false;
        }
        final int type = sourceFolder.type;
        // drafts (2) and outbox (3)
        if (type == 2 || type == 3)
        {
            Logger2.info(TAG, "data change: not updating drafts or outbox");
            return false;
        }

        final com.garrobex.email.mail.Folder remoteSrcFolder = mailStore.getFolder(sourceFolder.remoteId);
        if (!remoteSrcFolder.exists())
        {
            Logger2.warn(TAG, "data change: remote folder doesn't exist");
            return false;
        }
        // The mode is checked after opening because the server may grant less than READ_WRITE.
        remoteSrcFolder.open(OpenMode.READ_WRITE);
        if (remoteSrcFolder.getMode() != OpenMode.READ_WRITE)
        {
            Logger2.warn(TAG, "data change: can't open remote (source) folder");
            remoteSrcFolder.close(false);
            return false;
        }
        final Message remoteMessage = remoteSrcFolder.findMessage(message.remoteId);
        if (remoteMessage == null)
        {
            Logger2.warn(TAG, "data change: remote message doesn't exist");
            remoteSrcFolder.close(false);
            return false;
        }
        final Message[] messages = new Message[]
        { remoteMessage };
        if (updateRead)
        {
            Logger2.debug(TAG, "data change: updating read flag");
            remoteSrcFolder.setFlags(messages, SeenFlags, !message.isUnread());
        }
        if (updateFavorite)
        {
            Logger2.debug(TAG, "data change: updating flagged flag");
            remoteSrcFolder.setFlags(messages, FlaggedFlags, message.isHidden());
        }
        if (updateAnswered)
        {
            Logger2.debug(TAG, "data change: updating answered flag");
            remoteSrcFolder.setFlags(messages, AnsweredFlags, (message.getState() & 0x20000L) != 0L);
        }

        if (updateFolder)
        {
            final com.garrobex.email.mail.Folder remoteDstFolder = mailStore.getFolder(folder.remoteId);
            if (!remoteDstFolder.exists())
            {
                Logger2.warn(TAG, "data change: remote folder doesn't exist");
                remoteSrcFolder.close(false);
                return false;
            }
            // The copy addresses the message by the UID kept in sync5.
            remoteMessage.setServerId(message.sync5);

            // Updates or removes the local message once the copy is done
            final CopyListener copyListener = new CopyListener()
            {

                @Override
                public void onMessageCopied(final Message copiedMessage, final String newUid)
                {
                    // Only the default inbox gets its local row updated to the new UID. For any
                    // other destination the local copy is deleted, and the next sync of that
                    // folder fetches it again.
                    if (FolderUtils.isDefaultInbox(folder) && !TextUtils.isEmpty(newUid))
                    {
                        final ContentValues cv = new ContentValues(1);
                        cv.put("remote_id", newUid);
                        context.getContentResolver().update(
                                SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, message.id, true), cv,
                                null, null);
                        Logger2.debug(TAG, "data change: updating with new remote UID");
                    }
                    else
                    {
                        Logger2.info(TAG,
                                "Deleting moved message %d (new id %s) - destination folder is not synchronizing", message.id,
                                newUid);
                        context.getContentResolver().delete(
                                SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, message.id, true), null,
                                null);
                    }
                }
            };

            // The copy comes before \Deleted and expunge. If the copy throws, the source message
            // is never removed from the server.
            remoteSrcFolder.copyMessages(messages, remoteDstFolder, copyListener);

            Logger2.debug(TAG, "data change: removing from source folder");
            remoteMessage.setFlag(Flag.DELETED, true);
            remoteSrcFolder.expunge();

            // Check if the local message has been deleted
            deleted = (MessageValue.loadById(context, message.id, true) == null);
        }
        // The returned flag tells processDirtyMessages whether the local row still exists.
        remoteSrcFolder.close(false);
        Logger2.debug(TAG, "data change: deleted? %s", deleted);
        return deleted;
    }

    /**
     * Move a message to the remote trash folder as part of a delete operation on the server.
     *
     * @param context The application context.
     * @param mailStore The MailStore for the target account.
     * @param srcFolder The source folder containing the message.
     * @param message The message to be deleted remotely.
     */
    private static void deleteToTrash(final Context context, final MailStore mailStore, final FolderValue srcFolder,
            final MessageValue message) throws MessagingException
    {
        if (TextUtils.isEmpty(message.remoteId) || message.remoteId.startsWith("Local-"))
        {
            Logger2.warn(TAG, "Delete to Trash: no remote id, aborting");
            return;
        }
        // trash folder is of type 5
        final long trashFolderId = FolderUtils.getFolderIdByType(context, mailStore.getAccountId(), 5, false);
        final FolderValue dstFolder = FolderValue.findById(context, trashFolderId, false);

        if (dstFolder == null)
        {
            // We are unable to find a Trash folder to move the message to so delete it directly.
            Logger2.warn(TAG, "Delete to Trash: can't find trash folder, deleting directly");
            // Without a local trash folder, the message is expunged from its source and no trash
            // copy is made.
            deleteFromSource(mailStore, srcFolder, message);
            return;
        }

        moveToTrash(context, mailStore, srcFolder, message, dstFolder);
    }

    /**
     * Find all local messages which have been deleted, delete them remotely and then locally.
     *
     * @param context Context being used for processing.
     * @param mailStore An active connection to the server.
     * @param idArgs account id array to be used in the queries here.
     */
    private static void processPendingDeletes(final Context context, final MailStore mailStore, final String[] idArgs)
    {
        final Cursor cursor = queryDeletedMessages(context, idArgs);
        if (cursor == null)
        {
            Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
            return;
        }
        long failingMessageId = -1L;
        try
        {
            while (cursor.moveToNext())
            {
                // An interrupt leaves the rest of the rows for the next pass.
                if (MessageStore.isThreadInterrupted())
                {
                    return;
                }
                final MessageValue message = new MessageValue(cursor);
                failingMessageId = message.id;
                final FolderValue srcFolder = findFolderForMessage(context, message);
                // A message whose folder cannot be found keeps its local row and is retried on the
                // next pass.
                if (srcFolder == null)
                {
                    continue;
                }

                // A folder without a remote id has nothing on the server, so only the local row is
                // deleted.
                if (srcFolder.remoteId != null)
                {
                    if (srcFolder.type == 5)
                    {
                        // already in the trash: delete it directly
                        deleteFromSource(mailStore, srcFolder, message);
                    }
                    else
                    {
                        deleteToTrash(context, mailStore, srcFolder, message);
                    }
                }
                // The local row is deleted once the remote delete returns, even when it found no
                // remote message.
                final Uri uri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, message.id, true);
                context.getContentResolver().delete(uri, null, null);
            }
        }
        catch (final MessagingException me)
        {
            // A MessagingException stops the remaining deletes. Their rows stay and are retried
            // later.
            Logger2.warnWithException(TAG, me, "Unable to process delete for id=%s", failingMessageId);
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Find all local messages which are dirty and apply their flag changes and moves remotely, then clear their dirty
     * flag unless the local message was deleted.
     *
     * @param context current context used for processing pending updates
     * @param mailStore current communication channel to server
     * @param idArgs account id array to be used in the queries here.
     */
    static void processDirtyMessages(final Context context, final MailStore mailStore, final String[] idArgs)
    {
        final ContentResolver cr = context.getContentResolver();
        // The rows are sorted by folder_id so that messages of the same folder come one after
        // another. This lets the folder lookup below be reused.
        final Cursor cursor = cr.query(MessageContract.MessageTable.contentUri, MessageContract.MessageTable.projection,
                "account_id=? AND dirty=1", idArgs, "folder_id");

        if (cursor == null)
        {
            Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
            return;
        }
        long failingMessageId = -1L;
        FolderValue dirtyFolder = null;
        try
        {
            while (cursor.moveToNext())
            {
                if (MessageStore.isThreadInterrupted())
                {
                    return;
                }

                final MessageValue message = new MessageValue(cursor);
                failingMessageId = message.id; // for reporting error.
                String moveFromFolderId = message.sync2;
                Logger2.debug(TAG, "Dirty message: id: %d fid: %s", failingMessageId, message.getFolderId());

                // The folder is looked up again only when the folder id changes from the last row.
                if (dirtyFolder == null || !dirtyFolder.id.equals(message.getFolderId()))
                {
                    dirtyFolder = ImapPopEmailService.getMessageFolder(context, message);
                }

                if (dirtyFolder == null)
                {
                    continue;
                }

                boolean copyMessages = false;
                // sync2 holds the folder the message was moved from
                if (!TextUtils.isEmpty(message.sync2))
                {
                    if (dirtyFolder.type == 5)
                    {
                        Logger2.debug(TAG, "Message is moved (to trash) from %s", message.sync2);
                    }
                    else
                    {
                        Logger2.debug(TAG, "Message is moved from: %s", message.sync2);
                    }
                    // A non-empty sync2 means a move that is still pending. It is sent to
                    // applyDataChange as a folder change. moveFromFolderId is cleared so that
                    // sync2 is reset below.
                    copyMessages = true;
                    moveFromFolderId = null;
                }

                final MessageRequest messageToUpsync = new MessageRequest(message);
                boolean updateRemoteRead = false;
                boolean updateRemoteHidden = false;
                boolean updateRemoteAnswered = false;

                final boolean updateFlags = MessageStore.updatePendingFlags(messageToUpsync, true, true);
                if (updateFlags)
                {
                    updateRemoteRead = (messageToUpsync.deleted != null) ? true : false;
                    updateRemoteHidden = (messageToUpsync.dirty != null) ? true : false;
                    updateRemoteAnswered = (messageToUpsync.synced != null) ? true : false;
                }
                boolean didMessageChange = false;
                // If no flag changed and nothing moved, the row is only marked clean.
                if (updateRemoteRead || updateRemoteHidden || copyMessages || updateRemoteAnswered)
                {
                    didMessageChange = applyDataChange(context, mailStore, dirtyFolder, updateRemoteRead, updateRemoteHidden,
                            copyMessages, updateRemoteAnswered, message);

                }
                // A true result from applyDataChange means the local row was removed after the
                // move. There is then no row left to clear.
                if (!didMessageChange)
                {
                    // the local message still exists: clear its dirty flag
                    final Uri uri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, message.id, true);
                    final ContentValues cv = new ContentValues(3);
                    cv.put("dirty", 0);
                    // sync1 keeps the state that was just pushed, as the baseline for later
                    // comparisons.
                    cv.put("sync1", String.valueOf(message.getState()));
                    // sync2 is cleared only when this pass handled the move, so an unhandled move
                    // is still pending next time.
                    if (message.sync2 != null && moveFromFolderId == null)
                    {
                        cv.put("sync2", (String) null);
                    }
                    cr.update(uri, cv, null, null);
                    Logger2.debug(TAG, "Unmarked message as dirty");
                }
            }
        }
        catch (final MessagingException me)
        {
            // One failure stops the rest of the loop. The rows not yet handled stay dirty and are
            // retried on a later pass.
            Logger2.warn(TAG, "Unable to process pending update for id=" + failingMessageId + ": " + me);
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Upload the messages of the account's sent folders (type 4) that have no remote id yet.
     *
     * @param context Context being used for processing.
     * @param mailStore An active connection to the server
     * @param idArgs array with the account id as the only member
     */
    private static void processPendingUpsyncs(final Context context, final MailStore mailStore, final String[] idArgs)
            throws MessagingException
    {
        // Upsyncs run only for syncable stores.
        if (!mailStore.isSyncable())
        {
            return;
        }

        final ContentResolver cr = context.getContentResolver();
        // Only folders of type 4 are scanned, for messages with a null or empty remote_id.
        final Cursor cursor = cr.query(FolderContract.FolderColumns.folderUri, FolderUtils.ID_PROJECTION,
                "account_id=? and type=4", idArgs, null);
        if (cursor == null)
        {
            Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
            return;
        }
        long messageId = -1L;
        try
        {
            while (cursor.moveToNext())
            {
                final long folderId = cursor.getLong(0);
                final String[] folderIdArgs = new String[]
                { Long.toString(folderId) };
                FolderValue upsyncFolder = null;

                final Cursor messageCursor = cr.query(MessageContract.MessageTable.contentUri,
                        MessageContract.MessageTable.idProjection,
                        "folder_id=? and (remote_id is null or remote_id='')", folderIdArgs, null);
                if (messageCursor == null)
                {
                    Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
                    continue;
                }
                try
                {
                    while (messageCursor.moveToNext())
                    {
                        if (MessageStore.isThreadInterrupted())
                        {
                            return;
                        }
                        // The folder is loaded only once the first message is found. If the load
                        // fails, every message of the folder is skipped.
                        if (upsyncFolder == null)
                        {
                            upsyncFolder = FolderUtils.getFolderById(context, folderId, true);
                            if (upsyncFolder == null)
                            {
                                continue;
                            }
                        }
                        final int messageIdIndex = messageCursor.getColumnIndex("_id");
                        messageId = messageCursor.getLong(messageIdIndex);
                        upsyncMessage(context, mailStore, upsyncFolder, messageId);
                    }
                }
                finally
                {
                    messageCursor.close();
                }
            }
        }
        catch (final MessagingException me)
        {
            // One failure ends all upsyncs for this pass. The message keeps its dirty flag.
            Logger2.warn(TAG, "Unable to process pending upsync for id=" + messageId + ": " + me);
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Send a single message to the server by appending it onto the remote folder.
     *
     * @param context Context being used for processing.
     * @param mailStore An active connection to the server
     * @param upsyncFolder our parent folder for account structure and id
     * @param messageId the DB row of message we need to send.
     */
    private static void upsyncMessage(final Context context, final MailStore mailStore, final FolderValue upsyncFolder,
            final long messageId) throws MessagingException
    {
        final MessageValue message = MessageValue.loadWithBody(context, messageId, true);
        // Only a missing message, or an append that reported success, clears the dirty flag. The
        // skipped cases stay dirty.
        boolean mustClearDirtyBit = false;
        if (message == null)
        {
            Logger2.warn(TAG, "Upsync failed for null message with id %d", messageId);
            mustClearDirtyBit = true;
        }
        else
        {
            if (upsyncFolder.type == 2)
            {
                Logger2.warn(TAG, "Upsync skipped for folder=drafts, message %d", messageId);
            }
            else if (upsyncFolder.type == 3)
            {
                Logger2.warn(TAG, "Upsync skipped for folder=outbox, message %d", messageId);
            }
            else if (upsyncFolder.type == 5)
            {
                Logger2.warn(TAG, "Upsync skipped for folder=trash, message %d", messageId);
            }
            else if (!message.getFolderId().equals(upsyncFolder.id))
            {
                Logger2.warn(TAG, "Upsync skipped - folder changed, message %d", messageId);

            }
            else if (upsyncFolder.remoteId != null)
            {
                Logger2.info(TAG, "Upsync triggered for message %d", messageId);
                mustClearDirtyBit = appendMessage(context, mailStore, upsyncFolder, message);
            }
            else
            {
                Logger2.warn(TAG, "Upsync skipped - folder %d missing remoteId", upsyncFolder.id);
            }
        }

        if (mustClearDirtyBit)
        {
            final Uri uri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, messageId, true);
            final ContentValues cv = new ContentValues(1);
            cv.put("dirty", 0);
            context.getContentResolver().update(uri, cv, null, null);
        }
    }

    /**
     * Create ContentValues to update a message in the local database with the remote flags.
     *
     * @param remoteFolder the local folder that this message resides in
     * @param remoteMessage the remote copy of the message
     * @param localMessage the local state of the message
     * @return ContentValues for message, null if no update required
     */
    private static ContentValues buildFlagUpdate(final FolderValue remoteFolder, final Message remoteMessage,
            final MessageSyncState localMessage)
    {
        // Messages in the sent folder (type 4) are always treated as read on the server.
        final boolean localRead = localMessage.isRead;
        boolean remoteRead = remoteMessage.isSet(Flag.SEEN);
        // Sent-folder (type 4) messages always count as read, even without \Seen on the server.
        // They are never turned unread by a sync.
        if (!remoteRead && (remoteFolder.type == 4))
        {
            remoteRead = true;
        }
        final boolean readUpdate = (remoteRead != localRead);

        final boolean localFlagged = localMessage.isFlagged;
        final boolean remoteFlagged = remoteMessage.isSet(Flag.FLAGGED);
        final boolean flaggedUpdate = (localFlagged != remoteFlagged);

        final long localState = localMessage.state;
        final long messageId = localMessage.id;

        final boolean localAnswered = (localState & 0x20000L) != 0L;
        final boolean remoteAnswered = remoteMessage.isSet(Flag.ANSWERED);
        final boolean answeredUpdate = (localAnswered != remoteAnswered);

        // Null means all three flags already agree. The caller then writes nothing, and the row's
        // dirty and sync1 stay as they are.
        if (!(readUpdate || flaggedUpdate || answeredUpdate))
        {
            return null;
        }

        final ContentValues cv = new ContentValues(3);
        long newState;

        // 0x40 is the read bit, 0x80 the unread bit
        if (remoteRead)
        {
            if (readUpdate)
            {
                Logger2.info(TAG, "Message %d is marked read", messageId);
            }
            // Read sets 0x40 and clears 0x80, so the two bits never both end up set. Example:
            // state 0x80, seen and flagged on the server gives (0x80 | 0x40) & ~0x80 = 0x40, then
            // 0x4040 after the flagged bit.
            newState = (localState | 0x40L) & ~0x80L;
        }
        else
        {
            if (readUpdate)
            {
                Logger2.info(TAG, "Message %d is marked unread", messageId);
            }
            // Unread is the mirror case: 0x40 is cleared and 0x80 set. Example: 0x4040 with no
            // server flags gives 0x80.
            newState = (localState & ~0x40L) | 0x80L;
        }

        if (remoteFlagged)
        {
            newState |= 0x4000L;
            if (flaggedUpdate)
            {
                Logger2.info(TAG, "Message %d is marked flagged", messageId);
            }
        }
        else
        {
            newState &= ~0x4000L;
            if (flaggedUpdate)
            {
                Logger2.info(TAG, "Message %d is unmarked flagged", messageId);
            }
        }

        if (remoteAnswered)
        {
            newState |= 0x20000L;
            if (answeredUpdate)
            {
                Logger2.info(TAG, "Message %d is marked replied to", messageId);
            }
        }
        else
        {
            newState &= ~0x20000L;
            if (answeredUpdate)
            {
                Logger2.info(TAG, "Message %d is unmarked replied to", messageId);
            }
        }

        // Writing dirty=0 is possible only because applyRemoteFlags skips rows that are already
        // dirty.
        cv.put("dirty", 0);
        cv.put("state", newState);
        // sync1 gets the same state as text, which matches what processDirtyMessages stores after
        // an upsync.
        cv.put("sync1", String.valueOf(newState));
        return cv;
    }

    /**
     * Fetch the flags of the remote messages, in batches when there are many.
     *
     * @param remoteFolder Remote copy of the server folder that this message resides in.
     * @param remoteMessages messages array
     */
    private static void fetchFlags(final com.garrobex.email.mail.Folder remoteFolder, final Message[] remoteMessages)
            throws SyncCancelledException, MessagingException
    {
        final FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.FLAGS);
        // The batch size keeps each FLAGS fetch within BATCH_SIZE messages. Example: 1200 messages
        // are fetched as 500, 500 and 200.
        if (remoteMessages.length > BATCH_SIZE)
        {
            final List<Message> messageList = Arrays.asList(remoteMessages);
            // Pull down in limited batches to avoid oversize requests on the server:
            for (int i = 0; i < messageList.size(); i += BATCH_SIZE)
            {
                // Cancellation is checked between batches only. A list of BATCH_SIZE or fewer is
                // fetched in one call with no check.
                SyncCancelledException.checkCancelled();
                int maxPos = i + BATCH_SIZE;
                if (maxPos > messageList.size())
                {
                    maxPos = messageList.size();
                }
                final List<Message> batchList = messageList.subList(i, maxPos);
                final Message[] batchArray = batchList.toArray(new Message[batchList.size()]);
                remoteFolder.fetch(batchArray, profile, null);
            }
        }
        else
        {
            remoteFolder.fetch(remoteMessages, profile, null);
        }
    }

    /**
     * Perform a search on the remote server. The results of the first page are cached per account, and later pages are
     * taken from that cache.
     *
     * @param context Context being used for processing.
     * @param accountId the account to search
     * @param searchParams a search parameter object
     * @param destFolderId the local folder that receives the results
     * @return number of results.
     */
    private static int remoteSearch(final Context context, final long accountId, final SearchParams searchParams,
            final long destFolderId) throws MessagingException
    {
        Logger2.info(TAG, "Remote search for account id=%d params=%s", accountId, searchParams.toLogString());
        if (!SearchFolders.isValidSearch(searchParams))
        {
            FolderUtils.updateFolderState(context, 0, destFolderId);
            return 0;
        }

        final FolderValue remoteSearchFolder = SearchFolders.getSearchFolder(context, searchParams, accountId);
        final FolderValue destinationFolder = FolderValue.findById(context, destFolderId, true);
        final Account account = Account.restoreAccount(context, accountId);
        if (account == null || remoteSearchFolder == null || destinationFolder == null)
        {
            Logger2.warn(TAG,
                    "Attempted search for " + searchParams + " but account or folder information was missing");
            FolderUtils.updateFolderState(context, 0, destFolderId);
            return 0;
        }

        final MailStore mailStore = MailStore.getStore(account, context);
        final com.garrobex.email.mail.Folder remoteFolder = mailStore.getFolder(remoteSearchFolder.remoteId);
        remoteFolder.open(OpenMode.READ_WRITE);

        // An empty array and no cache entry remain when the first page finds nothing.
        SearchHit[] hits = new SearchHit[] {};
        // Only the first page (offset 0) searches the server. Later pages slice the UIDs cached
        // for the account, so they show the same results as the first page.
        if (searchParams.offset == 0)
        {
            final Message[] remoteSearchResults = remoteFolder.searchMessages(searchParams, null);
            final int messageNumber = remoteSearchResults.length;
            Logger2.info(TAG, "Search returned %d messages", messageNumber);
            if (messageNumber > 0)
            {
                hits = new SearchHit[messageNumber];
                int index = 0;
                for (final Message current : remoteSearchResults)
                {
                    // Long.parseLong needs a numeric UID. Any other UID throws
                    // NumberFormatException.
                    hits[index] = new SearchHit(current, Long.parseLong(current.getServerId()));
                    index++;
                }
                // Sort by descending UID for latest first.
                Arrays.sort(hits, new Comparator<SearchHit>()
                {
                    @Override
                    public int compare(final SearchHit object1, final SearchHit object2)
                    {
                        return object1.uid > object2.uid ? -1 : object1.uid < object2.uid ? 1 : 0;
                    }
                });
                // There is one entry per account, so a new first-page search replaces the earlier
                // result.
                synchronized (searchResults)
                {
                    searchResults.put(accountId, hits);
                }
            }
        }
        else
        {
            synchronized (searchResults)
            {
                hits = searchResults.get(accountId);
            }
        }
        // A later page with no cached result returns 0 and reports a count of 0.
        if (hits == null)
        {
            mailStore.onClose();
            SearchFolders.setSyncState(context, destFolderId, 0);
            return 0;
        }
        final int totalMessages = hits.length;

        // Slice the search result to the requested range
        int copyLimit = totalMessages - searchParams.offset;
        // Example: 120 hits, offset 100, limit 50 gives copyLimit 20, so indices 100 to 119 are
        // copied.
        if (copyLimit > searchParams.limit)
        {
            copyLimit = searchParams.limit;
        }
        // An offset at or past the end returns 0 but still reports the total.
        if (copyLimit <= 0)
        {
            mailStore.onClose();
            SearchFolders.setSyncState(context, destFolderId, totalMessages);
            return 0;
        }

        final ArrayList<Message> messages = new ArrayList<Message>();
        for (int i = searchParams.offset; i < (searchParams.offset + copyLimit); i++)
        {
            messages.add(hits[i].message);
        }

        final Message[] remoteStoredArray = MessageStore.copyLocalMessagesToFolder(context,
                messages.toArray(new Message[messages.size()]), accountId, destFolderId);

        final FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.FLAGS);
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add(FetchProfile.Item.STRUCTURE);

        final ArrayList<PendingAppend> messagesAppended = new ArrayList<PendingAppend>(remoteStoredArray.length);
        remoteFolder.fetch(remoteStoredArray, profile, new MessageCallback()
        {
            @Override
            public void onMessage(final Message message)
            {
                try
                {
                    message.shouldFetchBody = false;
                    try
                    {
                        final MessageValue messageToAppend = new MessageValue();
                        messageToAppend.clearAttachments();
                        // The flag passed to fillMessage depends on whether the message is larger
                        // than 128000 bytes.
                        final int flags = message.getSize() > 128000 ? 2 : 1;

                        MessageFiller.fill(messageToAppend, message, account.id, destFolderId, remoteSearchFolder.type,
                                flags);
                        messageToAppend.sync4 = remoteSearchFolder.remoteId;
                        final PendingAppend pendingAppend = new PendingAppend(message, messageToAppend);
                        messagesAppended.add(pendingAppend);
                        // Once all messages arrived, store them latest first.
                        if (messagesAppended.size() >= remoteStoredArray.length)
                        {
                            // Messages are inserted only after every fetched message has been
                            // added. They are sorted so that the highest UID is inserted first.
                            final PendingAppend[] messages = messagesAppended
                                    .toArray(new PendingAppend[messagesAppended.size()]);
                            Arrays.sort(messages, new Comparator<PendingAppend>()
                            {
                                @Override
                                public int compare(final PendingAppend pending1, final PendingAppend pending2)
                                {
                                    final long date1 = pending1.date;
                                    final long date2 = pending2.date;
                                    return date1 > date2 ? -1 : date1 < date2 ? 1 : 0;
                                }
                            });
                            for (final PendingAppend pending : messages)
                            {
                                MessageStore.copyAndInsertMessage(context, pending.message, pending.value, true);
                            }
                        }
                    }
                    catch (final MessagingException me)
                    {
                        Logger2.errorWithException(TAG, me, "Error while copying downloaded message.");
                    }
                }
                catch (final Exception e)
                {
                    Logger2.errorWithException(TAG, e, "Error while storing downloaded message.");
                }
            }

            @Override
            public void onProgress(final int current)
            {
            }
        });
        mailStore.onClose();
        SearchFolders.setSyncState(context, destFolderId, totalMessages);

        Logger2.info(TAG, "Search complete.");
        // The count returned is the total number of hits, not the number copied for this page.
        return totalMessages;
    }

    /**
     * Mark an outgoing message as failed by setting its remote id.
     *
     * @param context Context being used for processing.
     * @param message message to upsync
     */
    private static void markSendFailed(final Context context, final MessageValue message)
    {
        // The "Local-" prefix keeps this message out of remote updates and deletes, and it no
        // longer matches the upsync query.
        message.remoteId = "Local-FAILED";
        final Uri messageUpdateUri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, message.id, true);
        final ContentValues updateValues = new ContentValues(1);
        updateValues.put("remote_id", message.remoteId);
        context.getContentResolver().update(messageUpdateUri, updateValues, null, null);
    }

    /**
     * Check whether a folder may be synchronized.
     *
     * @param folderToSync folder to sync
     * @return false for the outbox (type 3) and for folders without the syncable capability
     */
    private static boolean isFolderSyncable(final FolderValue folderToSync)
    {
        // The outbox is never synced. Other folders need capability 1.
        if (folderToSync.type == 3)
        {
            Logger2.warn(TAG, "Ignoring sync request - Outbox folder is not syncable");
            return false;
        }
        else if (!folderToSync.hasCapability(1))
        {
            Logger2.warn(TAG, "Ignoring sync request - Folder is not syncable");
            return false;
        }
        return true;
    }

    /**
     * Synchronizes the new remote messages in batches.
     */
    static void syncInBatches(final Context context, final Account account, final MailStore mailStore,
            final com.garrobex.email.mail.Folder remoteFolder, final ArrayList<Message> syncMessages,
            final FolderValue syncFolder, final boolean uiRefresh) throws SyncCancelledException, MessagingException
    {

        if (syncMessages.isEmpty())
        {
            return;
        }
        final int total = syncMessages.size();
        final int maxBatch = DOWNLOAD_BATCH_SIZE;
        // Only the first batch dispatches events, and so only it can download bodies.
        boolean dispatchEvents = uiRefresh;
        // Example: 120 messages go to syncMessageBatch as 50, 50 and 20.
        for (int batchStart = 0; batchStart < total; batchStart += maxBatch)
        {
            int batchLimit = batchStart + maxBatch;
            if (batchLimit > total)
            {
                batchLimit = total;
            }
            SyncCancelledException.checkCancelled();
            syncMessageBatch(context, account, mailStore, remoteFolder, syncMessages.subList(batchStart, batchLimit),
                    syncFolder, dispatchEvents);
            // only the first batch dispatches events
            dispatchEvents = false;
        }
    }

    /**
     * Stop IMAP push (IDLE) for the store.
     *
     * @param remoteStore IMAP connection to use.
     */
    public static void stopPush(final MailStore remoteStore)
    {
        // A null store passes the cast. Any other MailStore that is not an ImapStore throws
        // ClassCastException.
        final ImapStore imapPutativeStore = (ImapStore) remoteStore;
        if (imapPutativeStore == null)
        {
            Logger2.warn(TAG, "Stop push request is ignored - remote store is null");
            return;
        }
        imapPutativeStore.stopIdle();
    }

    /**
     * Sync up folder data that was changed locally (i.e. folder create, delete, rename).
     *
     * @param context Context being used for processing.
     * @param remoteStore IMAP/POP connection to use.
     */
    public static void syncLocalChanges(final Context context, final MailStore remoteStore) throws MessagingException
    {
        Logger2.info(TAG, "Syncing up local folder changes");
        TrafficStats.setThreadStatsTag(TrafficTagger.getTrafficTag(context, remoteStore.getAccount()));
        // The order is deletes, then creates, then renames.
        processFolderDeletes(context, remoteStore);
        processFolderCreates(context, remoteStore);
        processFolderRenames(context, remoteStore);
    }

    /**
     * Sync the folder list: local folder changes go up first, then the server's folders come in. A
     * system folder without a remote id takes the server folder of its name (INBOX for the inbox),
     * and a server folder that no local folder has yet gets a user folder (type 21); both become
     * syncable (capability 1).
     *
     * @param context Context being used for processing.
     * @param remoteStore IMAP connection to use.
     */
    public static void synchronizeFolderList(final Context context, final MailStore remoteStore) throws MessagingException
    {
        syncLocalChanges(context, remoteStore);
        final Account account = remoteStore.getAccount();
        final ContentResolver cr = context.getContentResolver();
        final HashMap<String, FolderValue> byRemoteId = new HashMap<String, FolderValue>();
        final ArrayList<FolderValue> unmapped = new ArrayList<FolderValue>();
        final Cursor cursor = cr.query(FolderContract.FolderColumns.folderNotifyUri,
                FolderContract.FolderColumns.fullFolderProjection, "account_id=?",
                new String[] { Long.toString(account.id) }, null);
        if (cursor == null)
        {
            Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
            return;
        }
        try
        {
            while (cursor.moveToNext())
            {
                final FolderValue folder = new FolderValue(cursor);
                if (TextUtils.isEmpty(folder.remoteId))
                {
                    unmapped.add(folder);
                }
                else
                {
                    byRemoteId.put(folder.remoteId, folder);
                }
            }
        }
        finally
        {
            cursor.close();
        }
        for (final com.garrobex.email.mail.Folder remote : remoteStore.getFolders())
        {
            final String serverName = remote.getName();
            if (byRemoteId.containsKey(serverName))
            {
                continue;
            }
            FolderValue system = null;
            for (final FolderValue folder : unmapped)
            {
                if (folder.type >= 1 && folder.type <= 5
                        && FolderUtils.getSystemFolderName(folder.type).equalsIgnoreCase(serverName))
                {
                    system = folder;
                    break;
                }
            }
            if (system != null)
            {
                unmapped.remove(system);
                // Capability 1 marks a folder that exists on the server and can be synced.
                final ContentValues values = new ContentValues(2);
                values.put("remote_id", serverName);
                values.put("capabilities", system.capabilities | 1);
                cr.update(SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, system.id.longValue(), true),
                        values, null, null);
                continue;
            }
            final FolderValue folder = new FolderValue();
            folder.mimeType = "vnd.android.cursor.item/vnd.bb.email-folder";
            folder.accountId = account.id;
            folder.type = 21;
            folder.capabilities = 13056 | 1;
            folder.remoteId = serverName;
            folder.name = ImapStore.toDisplayName(((ImapStore) remoteStore).toRemoteFolderName(serverName));
            cr.insert(FolderContract.FolderColumns.folderNotifyUri, folder.toContentValues(true));
        }
    }

    /**
     * Synchronize the messages of a folder with the server.
     *
     * @param context Context being used for processing.
     * @param remoteStore a connection to the remote server
     * @param refreshFolder folder that we are refreshing.
     * @param usingDefaultFolder forces a full sync (logged as uiRefresh)
     * @param doNotify whether the first batch of new messages dispatches events
     */
    synchronized static void synchronizeFolder(final Context context, final MailStore remoteStore,
            final FolderValue refreshFolder, final boolean usingDefaultFolder, final boolean doNotify)
            throws MessagingException
    {
        // The method is static synchronized, so it holds the class lock. All folder syncs in the
        // process run one at a time, whatever the account. syncFolder takes the same lock, and the
        // lock can be taken again by the same thread.
        com.garrobex.email.mail.Folder remoteFolder = null;

        final Account account = remoteStore.getAccount();
        final int folderWindow = getSyncWindowDays(account, refreshFolder);
        Logger2.info(TAG, "synchronizeFolderGeneric folder %s, account %d, window:%d, uiRefresh:%s",
                FolderUtils.describeFolder(refreshFolder), account.id, folderWindow, Boolean.toString(usingDefaultFolder));

        final ArrayList<Message> syncMessages = new ArrayList<Message>();
        final ContentResolver cr = context.getContentResolver();

        if (!isFolderSyncable(refreshFolder))
        {
            return;
        }
        // A quick sync happens when no full sync is due. It uses a 60-hour window, checks a
        // shorter vanish range and does not move lastSyncTimestamp.
        final boolean quickSync = !shouldSync(refreshFolder, usingDefaultFolder);

        // start of the window of messages to fetch from the server
        final long endDate = computeSyncWindowStart(account, refreshFolder, !quickSync, folderWindow, cr);

        // local messages newer than this that are missing remotely are deleted
        final long vanishedDate = vanishWindowDate(endDate, !quickSync);

        try
        {
            SyncCancelledException.checkCancelled();
            remoteFolder = remoteStore.getFolder(refreshFolder.remoteId);
            remoteFolder = ensureSpecialFolder(remoteStore, refreshFolder, remoteFolder);

            if (remoteFolder == null)
            {
                Logger2.warn(TAG, "Couldn't create special folder: %s", refreshFolder.remoteId);
                return;
            }

            remoteFolder.open(OpenMode.READ_WRITE);
            final Message[] remoteMessages;
            // Get the message list
            SyncCancelledException.checkCancelled();
            remoteMessages = remoteFolder.getMessagesInRange(0L, endDate, null);
            Logger2.info(TAG, "received " + remoteMessages.length + " messages");
            // When the server holds more than MAX_MESSAGES, the messages dropped here are also
            // missing from remoteUidMap. This affects the vanished-message check below.
            final Message[] presortMessages = truncateMessageList(remoteMessages);

            // This loads every local message of the folder that has a usable remote id, whatever
            // its date, keyed by UID.
            final HashMap<String, MessageSyncState> localMessageMap = loadLocalMessages(account, refreshFolder, cr);
            final HashMap<String, Message> remoteUidMap = new HashMap<String, Message>();

            // This must run before removeRemotelyDeleted, which takes entries out of the list and
            // the map built here.
            collectNewMessages(presortMessages, localMessageMap, syncMessages, remoteUidMap);

            // Flags are fetched before they are read by applyRemoteFlags and
            // removeRemotelyDeleted. Without this fetch isSet would see no server flags.
            fetchFlags(remoteFolder, presortMessages);
            applyRemoteFlags(refreshFolder, cr, presortMessages, localMessageMap);
            removeRemotelyDeleted(presortMessages, syncMessages, remoteUidMap);

            if (!syncMessages.isEmpty())
            {
                syncInBatches(context, account, remoteStore, remoteFolder, syncMessages, refreshFolder, doNotify);
            }

            Logger2.info(TAG, "endDate for sync: %d, vanishedDate: %d", endDate, vanishedDate);
            // This runs after the new messages are stored. remoteUidMap has already lost the UIDs
            // flagged \Deleted, so their local copies inside the range are removed here too.
            deleteVanishedMessages(cr, vanishedDate, localMessageMap, remoteUidMap);

            // Only a full sync restarts the 4-hour clock checked by shouldSync. The value is set
            // on refreshFolder in memory.
            if (!quickSync)
            {
                refreshFolder.lastSyncTimestamp = System.currentTimeMillis();
            }
        }
        catch (final SyncCancelledException sce)
        {
            Logger2.warn(TAG, "Sync has been cancelled");
        }
        finally
        {

            // The folder is closed on success, on cancellation and on a MessagingException, which
            // still reaches the caller.
            if (remoteFolder != null && remoteFolder.isOpen())
            {
                remoteFolder.close(true);
            }
        }
    }

    /**
     * Top level sync method: applies pending local changes, then synchronizes the folder unless only updates are asked for.
     *
     * @param context Context being used for processing.
     * @param remoteStore a connection to the remote server
     * @param refreshFolder folder that we are refreshing.
     * @param usingDefaultFolder forces a full sync
     * @param quickSyncOnly only apply the pending changes
     * @param uiRefresh whether the first batch of new messages dispatches events
     */
    public synchronized static int syncFolder(final Context context, final MailStore remoteStore,
            final FolderValue refreshFolder, final boolean usingDefaultFolder, final boolean quickSyncOnly,
            final boolean uiRefresh) throws MessagingException
    {
        if (remoteStore != null)
        {
            TrafficStats.setThreadStatsTag(TrafficTagger.getTrafficTag(context, remoteStore.getAccount()));
            // Pending local changes are always pushed, even when quickSyncOnly skips the folder
            // sync.
            processPendingChanges(context, remoteStore);
            if (!quickSyncOnly)
            {
                synchronizeFolder(context, remoteStore, refreshFolder, usingDefaultFolder, uiRefresh);
            }
            else
            {
                Logger2.debug(TAG, "Updates only: full folder sync skipped");
            }
        }
        else
        {
            Logger2.warn(TAG, "sync request ignored - remote store is null");
        }

        // The result is always 0.
        return 0;
    }

    /**
     * Keep only the last MAX_MESSAGES messages of the list.
     *
     * @param remoteMessages array coming off remote
     * @return truncated subset, if applicable.
     */
    static Message[] truncateMessageList(final Message[] remoteMessages)
    {
        final int messageCount = remoteMessages.length;
        if (messageCount > MAX_MESSAGES)
        {
            Logger2.info(TAG, "Truncating message list to %d messages", MAX_MESSAGES);
            final int truncateCount = messageCount - MAX_MESSAGES;
            // The tail of the list is kept. Example: 10250 messages drop the first 250 and keep
            // indices 250 to 10249.
            return Arrays.copyOfRange(remoteMessages, truncateCount, messageCount);
        }
        return remoteMessages;
    }

    /**
     * Drop messages flagged \Deleted on the server from the messages to sync and from the remote UID map.
     *
     * @param remoteMessages messages array
     * @param syncMessages new messages to sync.
     * @param remoteUidMap uid -> messages map.
     */
    private static void removeRemotelyDeleted(final Message[] remoteMessages, final ArrayList<Message> syncMessages,
            final HashMap<String, Message> remoteUidMap) throws SyncCancelledException
    {
        for (final Message current : remoteMessages)
        {
            SyncCancelledException.checkCancelled();
            if (current.isSet(Flag.DELETED))
            {
                Logger2.info(TAG, "Remote message %s is remotely \\DELETED", current.getServerId());
                // A message flagged \Deleted on the server is not downloaded. Its local copy in
                // the vanish range is deleted because its UID is left out here.
                remoteUidMap.remove(current.getServerId());
                syncMessages.remove(current);
            }
        }
    }

    /**
     * Record the number of append attempts in the database.
     *
     * @param context application context for operations.
     * @param message the message being appended
     * @param appendTry the number of this attempt
     */
    private static void recordAppendRetry(final Context context, final MessageValue message, final int appendTry)
    {
        // The value written below is message.sync3 as left by setAppendAttempts, which
        // getAppendAttempts reads on the next try.
        MessageStore.setAppendAttempts(message, appendTry);
        final Uri uri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, message.id, true);
        final ContentValues cv = new ContentValues(1);
        cv.put("sync3", message.sync3);
        context.getContentResolver().update(uri, cv, null, null);

    }

    /**
     * Apply any changes to flags coming off the remote server to local messages that have no local changes.
     *
     * @param folder relevant folder
     * @param resolver used to update the db.
     * @param remoteMessages messages array
     * @param localMessageMap remote uid -> local message state
     */
    private static void applyRemoteFlags(final FolderValue folder, final ContentResolver resolver,
            final Message[] remoteMessages, final HashMap<String, MessageSyncState> localMessageMap)
            throws SyncCancelledException
    {
        for (final Message remoteMessage : remoteMessages)
        {
            SyncCancelledException.checkCancelled();
            final MessageSyncState localMessage = localMessageMap.get(remoteMessage.getServerId());
            // Dirty rows are skipped so that server flags cannot overwrite a local change before
            // processDirtyMessages has sent it.
            if (localMessage == null || localMessage.isDirty)
            {
                // Skip messages that have local changes
                continue;
            }
            final ContentValues cv = buildFlagUpdate(folder, remoteMessage, localMessage);
            if (cv != null)
            {
                final Uri uri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, localMessage.id, true);
                resolver.update(uri, cv, null, null);
            }
        }
    }

    /**
     * Append the message to the remote folder and store the new remote id; the local message is deleted when the append
     * returned no id.
     *
     * @param context application context
     * @param message the message to append
     * @param dstFolder destination folder
     */
    private static void updateRemoteId(final Context context, final MessageValue message,
            final com.garrobex.email.mail.Folder dstFolder) throws MessagingException
    {
        final String remoteId = dstFolder.appendMessage(context, message);
        message.remoteId = remoteId;
        final Uri ravagedMessage = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, message.id, true);
        final ContentResolver cr = context.getContentResolver();
        // If the append returns no UID, the local row is deleted and not left dirty. Otherwise the
        // UID becomes remote_id, and the message is no longer matched by the upsync query.
        if (remoteId == null)
        {
            cr.delete(ravagedMessage, null, null);
        }
        else
        {
            final ContentValues cv = new ContentValues(1);
            cv.put("remote_id", remoteId);
            cr.update(ravagedMessage, cv, null, null);
        }
    }

    /**
     * Start IMAP push (IDLE) on the inbox; a quick sync runs first if the server has new messages.
     */
    public static void startIdle(final Context context, final MailStore mailStore, final boolean allowQuickSync)
            throws MessagingException
    {
        // A null store passes the cast and is caught below. A store that is not an ImapStore
        // throws ClassCastException.
        final ImapStore imapStore = (ImapStore) mailStore;
        if (imapStore == null)
        {
            Logger2.warn(TAG, "Push request is ignored - remote store is null");
            return;
        }
        final Account account = imapStore.getAccount();
        if (imapStore.isIdleSupported())
        {
            IdleThread idleThread = imapStore.getIdleThread(false);
            // Starting is refused while an idle thread is already idling. An existing thread that
            // is not idling is reused.
            if (idleThread != null && idleThread.isIdling())
            {
                Logger2.info(TAG, "IMAP Push request is ignored - already idling");
                return;
            }
            // inbox is of type 1
            final FolderValue inboxFolder = FolderUtils.getFolderByType(context, account.id, 1);
            if (inboxFolder == null)
            {
                Logger2.error(TAG, "IMAP Push request is ignored - Inbox is not found in the database");
                return;
            }

            final com.garrobex.email.mail.Folder remoteFolder = imapStore.getFolder(inboxFolder.remoteId);
            remoteFolder.open(OpenMode.READ_WRITE);

            // Check for new messages server side, once connected and before going into IDLE.
            // If there are new messages, schedule a quick sync.
            Logger2.debug(TAG, "Check for new messages before going into IDLE...");
            // Messages that arrived before IDLE started would not be signalled, so a sync is run
            // first.
            if (remoteFolder.hasNewMessages())
            {
                Logger2.info(TAG, "Scheduling quick sync prior to going into IDLE!");
                // The folder is closed before synchronizeFolder opens it again, and reopened
                // afterwards for the idle thread.
                remoteFolder.close(false);
                // usingDefaultFolder false means this is a quick sync unless the 4-hour full sync
                // is due. The last argument is true when a quick sync is not allowed or account
                // flag 0x4000 is set.
                synchronizeFolder(context, imapStore, inboxFolder, false, !allowQuickSync
                        || (account.getFlags() & 0x4000) > 0);
                remoteFolder.open(OpenMode.READ_WRITE);
            }

            if (idleThread == null)
            {
                Logger2.info(TAG, "Need a push thread for this account");
                idleThread = imapStore.getIdleThread(true);
            }
            idleThread.start(remoteFolder, inboxFolder);
        }
        else
        {
            Logger2.info(TAG, "IMAP Push not supported or disabled");
        }
    }

    /**
     * Cancels the store's idle thread if one exists. A null store is ignored.
     */
    public static void cancelIdle(final MailStore mailStore)
    {
        final ImapStore imapStore = (ImapStore) mailStore;
        if (imapStore == null)
        {
            Logger2.warn(TAG, "Cancel push request is ignored - remote store is null");
            return;
        }
        final IdleThread idleThread = imapStore.getIdleThread(false);
        if (idleThread != null)
        {
            idleThread.cancel();
        }
        else
        {
            Logger2.info(TAG, "Cancel push request is ignored - no idle thread");
        }
    }

    static void fetchMessagesInBatches(final com.garrobex.email.mail.Folder remoteFolder, final List<Message> syncMessages,
            final FetchProfile fp, final MessageCallback callback) throws MessagingException
    {
        // There is no cancellation check between these fetches. Example: 1200 messages are fetched
        // as 500, 500 and 200.
        for (int i = 0; i < syncMessages.size(); i += BATCH_SIZE)
        {
            int maxPos = i + BATCH_SIZE;
            if (maxPos > syncMessages.size())
            {
                maxPos = syncMessages.size();
            }
            final List<Message> batchList = syncMessages.subList(i, maxPos);
            remoteFolder.fetch(batchList.toArray(new Message[batchList.size()]), fp, callback);
        }
    }

    /**
     * Commit an operation batch of messages from a single folder.
     *
     * @param context The application context.
     * @param folder The local folder.
     * @param batch The operations that we would like to commit to the local database.
     */
    private static void commitSyncBatch(final Context context, final FolderValue folder, final OperationBatch batch)
    {
        // A failed commit (null result) is only logged, and the caller carries on. The operations in
        // this batch are not applied.
        if (MessageStore.commitOperations(context, MessageContract.authority, batch.getOperations()) == null)
        {
            Logger2.info(BuildFlags.TAG, "Error during commit sync for folder:%d (%s)", folder.id,
                    FolderUtils.getFolderTypeName(folder.type));
        }
    }

    /**
     * Get or create the remote counterpart of a local folder. System folder types use their system folder name.
     *
     * @param remoteStore IMAP connection to use.
     * @param createFolder the local folder.
     * @return the remote folder, or null if it could not be created.
     */
    static com.garrobex.email.mail.Folder getOrCreateRemoteFolder(final MailStore remoteStore, final FolderValue createFolder)
            throws MessagingException
    {
        String commandLineFlag = createFolder.name;
        // Core mail types use their system folder name, not the local display name.
        for (final int systemType : FolderUtils.CORE_MAIL_TYPES)
        {
            if (createFolder.type == systemType)
            {
                commandLineFlag = FolderUtils.getSystemFolderName(createFolder.type);
                break;
            }
        }

        final com.garrobex.email.mail.Folder remoteFolder = remoteStore
                .getFolder(((ImapStore) remoteStore).buildRemoteFolderName(null, commandLineFlag));

        Logger2.info(TAG, "STATIC %s folder doesn't exist. Creating its remote counterpart of type %d.",
                remoteFolder.getName(), createFolder.type);
        // The folder is returned if it exists, or if it reports that it can hold messages. Null
        // means neither is true, and callers then give up on this pass.
        if (remoteFolder.exists())
        {
            return remoteFolder;
        }
        else
        {
            if (remoteFolder.create(FolderType.HOLDS_MESSAGES))
            {
                return remoteFolder;
            }
        }

        // could not find it or create it
        return null;
    }

    /**
     * Deletes all children of the supplied folder, remotely and locally, recursively.
     * @param context the app's context
     * @param modifiedFolder the folder to start from
     * @param mailStore the store the folder is associated with
     * @return true if all children were deleted, otherwise false
     */
    private static boolean canDeleteFolderTree(
            final Context context,
            final FolderValue modifiedFolder,
            final MailStore mailStore) throws MessagingException
    {
        final ContentResolver contentResolver = context.getContentResolver();

        // Only direct children are listed here. Deeper levels are reached through the recursive
        // call.
        final Cursor cursor = contentResolver.query(FolderContract.FolderColumns.folderUri,
                FolderContract.FolderColumns.folderProjection,
                "account_id=? AND parent_entity_uri=?",
                new String[]
                        { Long.toString(modifiedFolder.accountId), modifiedFolder.entityUri.toString() },
                "remote_id DESC");
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    final FolderValue child = new FolderValue(cursor);
                    // first delete the children of the child, recursively
                    if (!canDeleteFolderTree(context, child, mailStore))
                    {
                        return false;
                    }

                    final com.garrobex.email.mail.Folder remoteFolder = mailStore.getFolder(child.remoteId);
                    // A failed child delete ends the walk and makes the parent's delete fail too.
                    if (!remoteFolder.delete())
                    {
                        // the child could not be deleted, therefore the modified
                        // folder cannot be deleted
                        return false;
                    }

                    // the child was deleted remotely, delete it locally
                    context.getContentResolver().delete(
                            SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, child.id.longValue(), true),
                            null, null);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
        }

        // A null cursor or a folder without children counts as nothing left to delete.
        return true;
    }

    /**
     * Delete a message from its remote folder: mark it deleted and expunge.
     */
    private static void deleteFromSource(final MailStore remoteStore, final FolderValue srcFolder,
            final MessageValue message) throws MessagingException
    {
        if (TextUtils.isEmpty(message.remoteId) || message.remoteId.startsWith("Local-"))
        {
            Logger2.warn(TAG, "Delete from Source: no remote id, aborting");
            return;
        }

        final com.garrobex.email.mail.Folder remoteSrcFolder = remoteStore.getFolder(srcFolder.remoteId);
        if (!remoteSrcFolder.exists())
        {
            Logger2.warn(TAG, "Delete from Source: remote folder doesn't exist");
            return;
        }

        // The mode is checked because the server may open the folder read-only.
        remoteSrcFolder.open(OpenMode.READ_WRITE);
        if (remoteSrcFolder.getMode() != OpenMode.READ_WRITE)
        {
            Logger2.warn(TAG, "Delete from Source: remote folder not open read/write");
            remoteSrcFolder.close(false);
            return;
        }

        // Find the remote message
        final Message messageToDelete = remoteSrcFolder.findMessage(message.remoteId);
        if (messageToDelete == null)
        {
            // If the message is already gone from the server, nothing is done and the delete
            // counts as done.
            Logger2.info(TAG, "Delete from Source: remote message not found");
            remoteSrcFolder.close(false);
            return;
        }
        // Mark the message deleted and expunge
        messageToDelete.setFlag(Flag.DELETED, true);

        // Expunge removes every message in the folder flagged \Deleted, not only this one.
        remoteSrcFolder.expunge();
        remoteSrcFolder.close(false);
    }

    /**
     * Deletes from the local store any message which vanished from the server. A message has vanished when:
     * <ul>
     * <li>the local message's timestamp is not below the vanished date
     * <li>the remote messages do not contain the local message's remote identifier
     * </ul>
     * @param resolver the resolver to use for deleting the local messages
     * @param vanishedDate the earliest timestamp of a message to delete
     * @param localMessageMap the mapping of local messages, identified by their remote uids
     * @param remoteUidMap the mapping of remote messages, identified by their remote uids
     */
    private static void deleteVanishedMessages(
            final ContentResolver resolver,
            final long vanishedDate,
            final HashMap<String, MessageSyncState> localMessageMap,
            final HashMap<String, Message> remoteUidMap) throws SyncCancelledException
    {
        for (final MessageSyncState localMessage : localMessageMap.values())
        {
            SyncCancelledException.checkCancelled();
            // A local message is deleted only if it is at or after vanishedDate and its UID is
            // missing from remoteUidMap. Older local rows are never in the fetched range, so the
            // date test keeps them. On a quick sync vanishedDate is now - 60 h + 36 h = now - 24
            // h, so only the last day is checked.
            if (localMessage.timestamp >= vanishedDate && !remoteUidMap.containsKey(localMessage.remoteId))
            {
                Logger2.info(TAG, "Remote message vanished for %s, TS: %d > %d", localMessage.remoteId,
                        localMessage.timestamp, vanishedDate);

                final Uri uri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, localMessage.id, true);
                resolver.delete(uri, null, null);
            }
        }
    }

    /**
     * Fetch the body of a message from the server and store it locally.
     *
     * @param context application context
     * @param remoteStore a connection to the remote server
     * @param messageId id of the local message
     */
    public static void fetchBody(final Context context, final MailStore remoteStore, final long messageId)
            throws MessagingException
    {
        final long accountId = remoteStore.getAccountId();
        Logger2.info(TAG, "Fetch body request: account: %d, msg: %d", accountId, messageId);
        com.garrobex.email.mail.Folder remoteFolder = null;

        // A message id with no row gives null, and the next line then throws NullPointerException.
        final MessageValue message = MessageValue.loadById(context, messageId, true);
        final FolderValue folder = FolderValue.findById(context, message.getFolderId(), true);

        final String remoteFolderName = MessageStore.getFolderServerId(message, folder);
        remoteFolder = remoteStore.getFolder(remoteFolderName);

        try
        {
            remoteFolder.open(OpenMode.READ_WRITE);
            final Message remoteMessage = remoteFolder.findMessage(message.remoteId);
            final MessageBodyValue body = fetchMessageBody(context, accountId, remoteFolder, remoteMessage);
            if (body != null)
            {
                // The body id tells toContentValues whether the body row exists yet.
                final ContentValues cv = body.toContentValues(body.id == 0L);
                MessageBodyValue.saveForMessage(context, message.id, cv);

                message.setLoadedState(281474976710656L);
                message.saveUpdate(context, true);

                Logger2.info(TAG, "Fetched body for message %d", message.id);
            }
        }
        finally
        {
            if (remoteFolder != null && remoteFolder.isOpen())
            {
                remoteFolder.close(false);
            }
        }
    }

    /**
     * For trash (5) and sent (4) folders, create the remote folder if it doesn't exist.
     *
     * @param remote a connected remote
     * @param folder the local folder
     * @param serverFolder the remote folder
     * @return the remote folder, or null if it could not be created
     */
    private static com.garrobex.email.mail.Folder ensureSpecialFolder(final MailStore remote, final FolderValue folder,
            com.garrobex.email.mail.Folder serverFolder) throws MessagingException
    {
        com.garrobex.email.mail.Folder newServerFolder = serverFolder;
        switch (folder.type)
        {
        default:
            break;
        case 5:
        case 4:
            // Trash (5) and sent (4) folders are created when they are missing. A null result
            // makes synchronizeFolder stop.
            if (!newServerFolder.exists())
            {
                newServerFolder = getOrCreateRemoteFolder(remote, folder);
                if (newServerFolder == null)
                {
                    Logger2.info(TAG, "Can't create remote folder for static folder of type %d", folder.type);
                }
            }
            break;
        }
        return newServerFolder;
    }

    /**
     * Collect the remote messages that don't exist locally, and index all remote messages by UID.
     *
     * @param remoteMessages Messages on the server.
     * @param localMessageMap UID to local message map.
     * @param syncMessages the array of new messages.
     * @param remoteUidMap the remote UID map.
     */
    private static void collectNewMessages(final Message[] remoteMessages, final HashMap<String, MessageSyncState> localMessageMap,
            final ArrayList<Message> syncMessages, final HashMap<String, Message> remoteUidMap)
            throws SyncCancelledException
    {
        // The list is walked from the end, so syncMessages comes out in the reverse of the
        // server's order.
        for (int iMessage = remoteMessages.length - 1; iMessage >= 0; iMessage--)
        {
            SyncCancelledException.checkCancelled();
            final Message remoteMessage = remoteMessages[iMessage];
            Logger2.verbose(TAG, "remote message " + remoteMessage.getServerId());
            remoteUidMap.put(remoteMessage.getServerId(), remoteMessage);
            final MessageSyncState localMessage = localMessageMap.get(remoteMessage.getServerId());
            // Remote messages that have no local entry with a usable remote id are new.
            if (localMessage == null)
            {
                syncMessages.add(remoteMessage);
            }
        }
    }

    static long vanishWindowDate(final long endDate, final boolean fullSync)
    {
        long result = endDate;
        if (!fullSync)
        {
            // extend the boundary by 36 hours
            final long futureTime = 129600000L;
            // With a quick sync the start is now - 60 h, so the result is now - 24 h. A full sync
            // uses the window start as it is.
            result = endDate + futureTime;
        }
        return result;
    }

    /** Formats a timestamp as a UTC date. */
    private static String formatDate(final long target)
    {
        // A new formatter is made on each call because SimpleDateFormat cannot be shared between
        // threads. Locale.US keeps the month names in English.
        final SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(target);
    }

    /**
     * Query the DB for all messages of the account that have been deleted locally.
     */
    private static Cursor queryDeletedMessages(final Context context, final String[] idArgs)
    {
        final ContentResolver cr = context.getContentResolver();
        final String selection = "account_id=? AND deleted=1";

        // The rows are sorted by folder_id, so findFolderForMessage can reuse its cached folder.
        return cr.query(MessageContract.MessageTable.contentUri, MessageContract.MessageTable.projection, selection, idArgs,
                "folder_id");
    }

    /**
     * Compute the start of the sync window. A full sync uses the folder's window, extended to the stored sync start or the
     * oldest local message, and stores the result; a quick sync covers the last 60 hours.
     *
     * @param account parent account for folder
     * @param folder the folder to sync
     * @param fullSync whether this is a full sync
     * @param folderWindow the sync window setting
     * @param cr the resolver for the local store
     * @return the start of the sync window
     */
    static long computeSyncWindowStart(final Account account, final FolderValue folder, final boolean fullSync,
            final int folderWindow, final ContentResolver cr)
    {
        long syncWindowStart;

        // A quick sync looks back 60 hours from now.
        if (!fullSync)
        {
            syncWindowStart = System.currentTimeMillis() - MINIMUM_SYNC_WINDOW;
            Logger2.info(TAG, "quick sync: original window: now - %s", formatDate(syncWindowStart));
        }
        else
        {
            long syncStart;

            // -1 means no sync start is stored for the folder.
            syncStart = FolderSyncStore.getSyncStart(folder);
            Logger2.debug(TAG, "syncStart: %d", syncStart);
            // lookback 8 syncs everything
            if (account.syncLookback == 8)
            {
                // Lookback 8 means everything, so the window starts at 0.
                syncWindowStart = 0;
                Logger2.info(TAG, "full sync: original window: everything");
            }
            else
            {
                final long windowDate = windowStart(folderWindow);
                Logger2.debug(TAG, "windowDate: %d", windowDate);
                final long oldestMessageDate = queryOldestLocalDate(account, folder, cr);
                Logger2.debug(TAG, "oldestMessageDate: %d", oldestMessageDate);
                // A folder with no local messages starts a new window, ignoring any stored start.
                if (oldestMessageDate == -1L)
                {
                    Logger2.info(TAG, "full sync: no messages; using a new window");
                    syncWindowStart = windowDate;
                }
                else if (syncStart == -1L)
                {
                    // The earlier of the two dates wins, so local messages older than the window
                    // stay in range.
                    syncWindowStart = Math.min(windowDate, oldestMessageDate);
                    Logger2.info(TAG, "full sync: no sync date; using oldest message");
                }
                else
                {
                    // The window only grows. Example: a 7-day window with a stored start 30 days
                    // ago keeps the start 30 days ago.
                    syncWindowStart = Math.min(windowDate, syncStart);
                    Logger2.debug(TAG, "full sync: using regular syncdate or window");
                }
                Logger2.info(TAG, "full sync: original window: now - %s", formatDate(syncWindowStart));
            }
            // The start is saved only when it changed. A full sync with lookback 8 stores 0.
            if (syncStart != syncWindowStart)
            {
                Logger2.info(TAG, "Writing out new sync start date");
                FolderSyncStore.setSyncStart(folder, syncWindowStart);
                FolderSyncStore.saveSyncState(cr, folder);
            }
        }
        return syncWindowStart;
    }

    /**
     * Returns a hash map of the local folder's messages, indexed by remote UID.
     * @param account the account to use in the folder
     * @param folder the folder to load
     * @param cr the resolver for querying the local store
     * @return the hash map of messages, indexed by their message's remote uid
     */
    private static HashMap<String, MessageSyncState> loadLocalMessages(
            final Account account,
            final FolderValue folder,
            final ContentResolver cr) throws SyncCancelledException
    {
        final HashMap<String, MessageSyncState> localMessages = new HashMap<String, MessageSyncState>();

        // timestamp>=0 excludes only negative timestamps, so the whole folder is loaded.
        final String[] arguments =
                new String[]
                        {
                                String.valueOf(account.id), String.valueOf(folder.id),
                                String.valueOf(0L)
                        };
        // The selection arguments are account id, folder id and 0, in that order.
        final Cursor cursor = cr.query(MessageContract.MessageTable.contentUri,
                MessageSyncState.PROJECTION,
                "account_id=? AND folder_id=? AND timestamp>=?",
                arguments, null);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    SyncCancelledException.checkCancelled();
                    final MessageSyncState syncState = new MessageSyncState(cursor);

                    // only messages with a remote ID can be matched with the server
                    if (syncState.hasRemoteId())
                    {
                        localMessages.put(syncState.remoteId, syncState);
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
        }
        return localMessages;
    }

    /**
     * @see #fetchBody
     */
    static MessageBodyValue fetchMessageBody(final Context context, final long accountId,
            final com.garrobex.email.mail.Folder remoteFolder, final Message remoteMessage) throws MessagingException
    {
        // Download the structure
        final FetchProfile fetchProfile = new FetchProfile();
        fetchProfile.add(FetchProfile.Item.STRUCTURE);
        final ArrayList<Message> remoteMessages = new ArrayList<Message>();
        remoteMessages.add(remoteMessage);
        final Message[] remoteArray = remoteMessages.toArray(new Message[remoteMessages.size()]);
        // The structure must be known before collectParts can list the viewable parts.
        remoteFolder.fetch(remoteArray, fetchProfile, null);

        final ArrayList<Part> viewables = new ArrayList<Part>();
        final ArrayList<Part> attachments = new ArrayList<Part>();
        MessageWriter.splitParts(remoteMessage, viewables, attachments);

        // Fetch the viewable parts
        final Message[] singleArray = new Message[]
        { remoteMessage };
        // Each viewable part is fetched on its own, and the parts are not batched.
        for (final Part part : viewables)
        {
            fetchProfile.clear();
            fetchProfile.add(part);
            Logger2.info(TAG, "Fetching body part");
            remoteFolder.fetch(singleArray, fetchProfile, null);
        }

        final MessageValue message = new MessageValue();
        try
        {
            MessageStore.saveMessageContent(context, remoteMessage, message);
        }
        catch (final IOException ioe)
        {
            throw new MessagingException(1, "Unable to save the message body", ioe);
        }

        String text;
        int type;
        // tempText is used when set (type 0). Otherwise transientText is used (type 1).
        if (message.tempText != null)
        {
            text = message.tempText;
            type = 0;
        }
        else
        {
            text = message.transientText;
            type = 1;
        }
        // Null means no text body was found and nothing is saved.
        if (text == null)
        {
            Logger2.error(TAG, "Didn't find a body for message %s", remoteMessage.getServerId());
            return null;
        }
        return MessageStore.createMessageBody(context, remoteMessage.getServerId(), type, text, accountId);
    }

    /**
     * The text stored in place of an attachment whose base64 content could not be decoded.
     */
    public static String getDecodeErrorMessage()
    {
        return "[The attachment could not be decoded.]";
    }

    /**
     * Returns "" until onCreate has set the name.
     */
    public static String getAppName()
    {
        if (appName == null)
        {
            return "";
        }
        return appName;
    }

    /**
     * Find the timestamp of the oldest message in the folder.
     *
     * @param account the account of the folder
     * @param folder the folder
     * @param cr the resolver for the local store
     * @return the oldest timestamp, or -1 if there is none
     */
    static long queryOldestLocalDate(final Account account, final FolderValue folder, final ContentResolver cr)
    {
        long result = -1L;
        final String[] arguments = new String[]
        { String.valueOf(account.id), String.valueOf(folder.id) };
        // MIN(timestamp) returns one row even when the folder is empty.
        final Cursor cursor = cr.query(MessageContract.MessageTable.contentUri, OldestTimestampQuery.TIMESTAMP_PROJECTION,
                "account_id=? AND folder_id=?", arguments, null);
        if (cursor == null)
        {
            Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
            return result;
        }
        try
        {
            if (cursor.moveToFirst())
            {
                final long scratch = cursor.getLong(0);
                // An empty folder or a timestamp of 0 or less gives -1.
                if (scratch > 0)
                {
                    Logger2.info(TAG, "oldest local message %s", formatDate(scratch));
                    result = scratch;
                }
            }
        }
        finally
        {
            cursor.close();
        }
        return result;
    }

    /** Find the local folder of a message; sync4 holds the remote id of its folder. The last lookup is cached. */
    private static FolderValue findFolderForMessage(final Context context, final MessageValue message)
    {
        FolderValue folder;

        if (!TextUtils.isEmpty(message.sync4))
        {
            // moveFolderId holds the message's account id. The cache key is the account and the
            // folder remote id.
            final long moveFolderId = message.accountId;
            final String folderRemoteId = message.sync4;
            // The cache holds the last folder found. Because queryDeletedMessages sorts by
            // folder_id, messages of the same folder usually hit it. Misses that find no folder
            // are not cached.
            if (moveFolderId == cachedAccountId && folderRemoteId.equals(cachedFolderRemoteId))
            {
                folder = cachedFolder;
            }
            else
            {
                final Cursor cursor = context.getContentResolver().query(FolderContract.FolderColumns.folderUri,
                        FolderContract.FolderColumns.fullFolderProjection, "remote_id=? and account_id=?",
                        new String[]
                        { folderRemoteId, Long.toString(moveFolderId) }, null);
                if (cursor != null)
                {
                    try
                    {
                        if (cursor.moveToFirst())
                        {
                            folder = new FolderValue(cursor);
                            cachedAccountId = moveFolderId;
                            cachedFolderRemoteId = folderRemoteId;
                            cachedFolder = folder;
                        }
                        else
                        {
                            folder = null;
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }
                }
                else
                {
                    Logger2.error(TAG, "%s - null database cursor", Logger2.callerName());
                    folder = null;
                }
            }
        }
        else
        {
            // Without a remote id in sync4, the folder comes from the message's folder id.
            folder = FolderUtils.getFolderById(context, message.getFolderId(), true);
        }
        return folder;
    }

    /**
     * Return the folder's sync window setting; if zero, returns the account setting.
     *
     * @param account Specified account
     * @param folder the current folder reference.
     * @return the sync window setting
     */
    private static int getSyncWindowDays(final Account account, final FolderValue folder)
    {
        int result = 0;
        // We refer to the folder setting first
        if (!TextUtils.isEmpty(folder.sync2))
        {
            // A folder setting that is not numeric throws NumberFormatException. "0" falls back to
            // the account.
            result = Integer.parseInt(folder.sync2);
        }

        // If no folder setting, fall back to the account setting
        if (result == 0)
        {
            result = account.syncLookback;
        }
        return result;
    }

    /** Length of the sync window in milliseconds, at least MINIMUM_SYNC_WINDOW. */
    static long windowMillis(final int window)
    {
        // The long constant makes the multiplication long, so a large day count cannot overflow
        // int.
        final long daysMillis = SyncLimits.daysForFilter(window) * 86400000L;
        // The window is never shorter than 60 hours. Example: 1 day is 24 h, so 60 h is used. 3
        // days is 72 h, which is used as it is.
        return Math.max(MINIMUM_SYNC_WINDOW, daysMillis);
    }

    /**
     * Computes the sync window start boundary. This is essentially "now" - "window" days
     * @param window the sync window setting
     * @return the start window of syncing
     */
    static long windowStart(final int window)
    {
        final long currentTimeMillis = System.currentTimeMillis();
        final long windowPoint = currentTimeMillis - windowMillis(window);
        return windowPoint;
    }

    /**
     * Download a batch of messages and commit them to the local database. Bodies are fetched only when events are
     * dispatched and the message is less than a day old; inline images only if the account asks for them.
     *
     * @param context Context being used for processing.
     * @param account Specified account
     * @param remoteStore a connection to the remote server.
     * @param remoteFolder the remote folder of the messages
     * @param messagesToSync messages that we need to download.
     * @param syncFolder the local folder.
     * @param dispatchEvents whether to dispatch events for the messages.
     */
    static void syncMessageBatch(final Context context, final Account account, final MailStore remoteStore,
            final com.garrobex.email.mail.Folder remoteFolder, final List<Message> messagesToSync, final FolderValue syncFolder,
            final boolean dispatchEvents) throws MessagingException
    {
        final OperationBatch providerUpdateBatch = new OperationBatch();

        // Messages newer than this boundary qualify for an immediate body download.
        final Date oldBoundary = new Date(System.currentTimeMillis() - ONE_DAY);
        // Account flag 0x8000 allows inline images to be fetched with the body.
        final boolean downloadImages = (account.getFlags() & 0x8000) != 0;

        // For the sent folder of a non-syncable store, delete the messages without a remote id
        if (syncFolder.type == 4 && !remoteStore.isSyncable())
        {
            // For a sent folder on a store that is not syncable, local rows with a null remote_id
            // are deleted in the same batch as the new messages.
            final ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(MessageContract.MessageTable.contentUri);
            builder.withSelection(
                    "remote_id is null and folder_id=?",
                    new String[]
                    { String.valueOf(syncFolder.id) });
            providerUpdateBatch.add(new BatchOperation(builder.build()));
            providerUpdateBatch.addDeleteUriNoCheck(MessageContract.MessageTable.messageUri);
        }

        if (!messagesToSync.isEmpty())
        {
            final ArrayList<Message> buckets = new ArrayList<Message>(Math.max(messagesToSync.size(), DOWNLOAD_BATCH_SIZE));

            final FetchProfile fetchProfile = new FetchProfile();
            fetchProfile.add(FetchProfile.Item.STRUCTURE);
            fetchProfile.add(FetchProfile.Item.FLAGS);
            fetchProfile.add(FetchProfile.Item.ENVELOPE);

            // Structure, flags and envelope are fetched for the whole list first. The loop below
            // then fetches single parts one message at a time.
            fetchMessagesInBatches(remoteFolder, messagesToSync, fetchProfile, null);

            final Message[] singleArray = new Message[1];
            for (final Message message : messagesToSync)
            {
                // An interrupt stops downloading. The messages already in buckets are still copied
                // and committed below.
                if (MessageStore.isThreadInterrupted())
                {
                    break;
                }
                // A size of zero means there is nothing to store. Such a message is skipped and
                // never added to a bucket.
                if (message.getSize() == 0)
                {
                    Logger2.warn(TAG, "Empty or missing message %s.  Skipping.", message.getServerId());
                    continue;
                }

                final Date receivedDate = message.getInternalDate();
                if (receivedDate == null)
                {
                    Logger2.warn(TAG, "Didn't get/couldn't parse INTERNALDATE for message %s.",
                            message.getServerId());
                }
                else if (receivedDate.getTime() == 0)
                {
                    Logger2.info(TAG, "Unexpected Zero INTERNALDATE for message %s.", message.getServerId());
                }

                // The full bucket is flushed before the current message is added, so each commit
                // holds at most DOWNLOAD_BATCH_SIZE messages. Example: 120 messages commit as 50,
                // 50 and a final 20.
                if (buckets.size() >= DOWNLOAD_BATCH_SIZE)
                {
                    Logger2.info(TAG, "Committing message batch of %d messages", buckets.size());
                    MessageStore.storeMessages(context, providerUpdateBatch, buckets, account, syncFolder,
                            dispatchEvents ? 1 : 0, true);

                    commitSyncBatch(context, syncFolder, providerUpdateBatch);
                    buckets.clear();
                    // The batch is cleared even if commitSyncBatch only logged an IOException.
                    // Those operations are not retried.
                    providerUpdateBatch.clear();
                }

                final ArrayList<Part> viewables = new ArrayList<Part>();
                final ArrayList<Part> attachments = new ArrayList<Part>();
                MessageWriter.splitParts(message, viewables, attachments);
                singleArray[0] = message;

                // Bodies are fetched only for the batch that dispatches events and for messages
                // received within the last day. Other messages keep shouldFetchBody false and are
                // stored without their body.
                final boolean downloadBody = dispatchEvents && receivedDate != null && oldBoundary.before(receivedDate);

                if (downloadBody)
                {
                    for (final Part part : viewables)
                    {
                        Logger2.info(TAG, "Downloading body for %s", message.getServerId());
                        fetchProfile.clear();
                        fetchProfile.add(part);
                        remoteFolder.fetch(singleArray, fetchProfile, null);
                    }
                }
                else
                {
                    Logger2.debug(TAG, "Don't download this message body");
                    message.shouldFetchBody = false;
                }

                // Text attachments are always fetched. Inline images are fetched only when the
                // body is downloaded and the account allows images.
                for (final Part part : attachments)
                {
                    final String mimeType = part.getMimeType();
                    // load an attachment if it's a textual type, or an inline image when images are downloaded
                    if (MessageWriter.isTextType(mimeType) || (downloadBody && downloadImages
                            && MessageWriter.isInlinePart(part) && MessageWriter.mimeTypeMatches(mimeType, "image/*")))
                    {
                        fetchProfile.clear();
                        fetchProfile.add(part);
                        remoteFolder.fetch(singleArray, fetchProfile, null);
                    }
                }
                buckets.add(message);
            }
            if (!buckets.isEmpty())
            {
                // Final batch which didn't fill up.
                Logger2.info(TAG, "Committing message batch of %d messages", buckets.size());
                MessageStore.storeMessages(context, providerUpdateBatch, buckets, account, syncFolder,
                        dispatchEvents ? 1 : 0, true);
            }
        }
        // The last bucket and any delete operation queued above are committed here.
        if (!providerUpdateBatch.isEmpty())
        {
            commitSyncBatch(context, syncFolder, providerUpdateBatch);
        }
    }

    /**
     * Move a message to the remote trash folder: copy it there, then mark it deleted and expunge. The remote trash folder
     * is created if needed.
     *
     * @param context application context
     * @param remoteStore current mail communication channel
     * @param srcFolder the source folder
     * @param message the message to move
     * @param dstFolder the local trash folder
     */
    static void moveToTrash(final Context context, final MailStore remoteStore, final FolderValue srcFolder,
            final MessageValue message, final FolderValue dstFolder) throws MessagingException
    {
        final com.garrobex.email.mail.Folder remoteSrcFolder = remoteStore.getFolder(srcFolder.remoteId);
        com.garrobex.email.mail.Folder remoteDstFolder = remoteStore.getFolder(dstFolder.remoteId);

        try
        {
            if (!remoteSrcFolder.exists())
            {
                Logger2.warn(TAG, "Move to Trash: remote folder doesn't exist");
                return;
            }
            remoteSrcFolder.open(OpenMode.READ_WRITE);
            if (remoteSrcFolder.getMode() != OpenMode.READ_WRITE)
            {
                remoteSrcFolder.close(false);
                Logger2.warn(TAG, "Move to Trash: remote folder not read/write");
                return;
            }

            // Find the remote message
            final Message messageToDelete = remoteSrcFolder.findMessage(message.remoteId);
            // Every return from here on goes through finally, which closes both folders.
            if (messageToDelete == null)
            {
                Logger2.info(TAG, "Move to Trash: remote message not found");
                return;
            }

            // Make sure remote trash folder exists - create if needed
            if (!remoteSrcFolder.existsOn(remoteDstFolder))
            {
                Logger2.info(TAG, "Move to Trash: remote trash not found, creating it");
                // As in processFolderCreates, a folder that supports HOLDS_MESSAGES is taken as
                // usable.
                remoteDstFolder = getOrCreateRemoteFolder(remoteStore, dstFolder);
                if (remoteDstFolder == null)
                {
                    Logger2.warn(TAG, "Move to Trash: Remote trash not created");
                    return;
                }
                // The trash folder is checked again after the create. The copy goes ahead only if
                // the source folder can now see it.
                if (!remoteSrcFolder.existsOn(remoteDstFolder))
                {
                    Logger2.warn(TAG, "Move to Trash: Remote trash folder doesn't exist after create.");
                    return;
                }
            }

            Logger2.debug(TAG, "Move to Trash: copying to trash");
            remoteSrcFolder.copyMessages(new Message[]
            { messageToDelete }, remoteDstFolder, null);

            // Mark the message deleted and expunge
            Logger2.warn(TAG, "moveMessageToTrash: marking deleted and expunging");
            // The \Deleted flag and expunge come only after the copy to trash has returned.
            messageToDelete.setFlag(Flag.DELETED, true);
            remoteSrcFolder.expunge();
        }
        finally
        {
            if (remoteSrcFolder != null)
            {
                remoteSrcFolder.close(false);
            }
            if (remoteDstFolder != null)
            {
                remoteDstFolder.close(false);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // The binder is attached to this service before it is handed out.
        binder.initialize(this);
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The service starts in the foreground at creation and again on every start command.
        NotificationHelper.startForegroundNotification(this);
        // The name is cached statically for getAppName.
        appName = getString(ResourceIds.noteTitleRes);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        NotificationHelper.startForegroundNotification(this);
        // START_STICKY asks the system to restart the service after it is killed.
        return Service.START_STICKY;
    }

    /**
     * One row holding the oldest timestamp of the matching messages.
     */
    private static class OldestTimestampQuery
    {
        private static final String[] TIMESTAMP_PROJECTION =
            { "MIN(timestamp)" };
    }

    private static class PendingAppend
    {
        final Message message;
        final MessageValue value;
        final long date;

        PendingAppend(final Message message, final MessageValue value)
        {
            this.message = message;
            this.value = value;
            // date holds the UID parsed as a long, so sorting on it orders the results by UID.
            date = Long.parseLong(message.getServerId());
        }
    }

    private static class SearchHit
    {
        private final Message message;
        private final long uid;

        SearchHit(final Message message, final long uid)
        {
            this.message = message;
            this.uid = uid;
        }
    }

    /**
     * Thrown when the sync thread is interrupted. synchronizeFolder catches it, and fetchFlags and
     * syncInBatches pass it on.
     */
    static class SyncCancelledException extends Exception
    {
        public static void checkCancelled() throws SyncCancelledException
        {
            if (MessageStore.isThreadInterrupted())
            {
                throw new SyncCancelledException();
            }
        }
    }

    /**
     * A sync-time snapshot of a local message row. The cursor must use PROJECTION, since columns
     * are read by position.
     */
    public static class MessageSyncState
    {
        /**
         * The column order must match the indices read in the constructor.
         */
        private static final String[] PROJECTION =
            { "_id", "state", "remote_id", "timestamp", "dirty" };

        final long id;
        final long state;
        final boolean isRead;
        final boolean isFlagged;
        final int folderType;
        final String remoteId;
        final long timestamp;
        final boolean isDirty;

        public MessageSyncState(final Cursor cursor)
        {
            id = cursor.getLong(0);
            state = cursor.getLong(1);
            isRead = (state & 0x40L) != 0;
            isFlagged = (state & 0x4000L) != 0;

            // The masked value selects folderType 0, 2 or 1. Any other value gives -1.
            final long folderBits = state & 0x1c00000000000L;
            if (folderBits == 70368744177664L)
            {
                folderType = 0;
            }
            else if (folderBits == 140737488355328L)
            {
                folderType = 2;
            }
            else if (folderBits == 281474976710656L)
            {
                folderType = 1;
            }
            else
            {
                folderType = -1;
            }

            remoteId = cursor.getString(2);
            timestamp = cursor.getLong(3);
            isDirty = cursor.getInt(4) > 0;
        }

        public boolean hasRemoteId()
        {
            // A "Local-" prefix marks an id that was never given by the server, such as the one
            // from markSendFailed.
            return !TextUtils.isEmpty(remoteId) && !remoteId.startsWith("Local-");
        }
    }
}
