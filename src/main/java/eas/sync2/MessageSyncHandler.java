/*
 * Turns the server's add, change, delete and fetch commands for one mail folder into local message
 * data, and then into content provider operations. The on* callbacks parse each item from the
 * WBXML stream with parseMessage or parseFlags, looking up existing rows by remote id and folder
 * id. They only queue results in the four lists, so nothing is written while parsing.
 * buildOperations later turns the lists into one ordered batch, and logSyncKeyOperation queues the
 * folder row update. Fetched messages skip the lists and go straight into the operation store.
 */
package eas.sync2;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import app.account.setup.MessageContactConverter;
import app.account.setup.MessageStore;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.common.AppLogger;
import app.torrarel.MessageUtils;
import app.torrarel.MimeParser;
import app.meetings.TimeSpan;

import calendarsync.MeetingInviteParser;

import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.utils.Utility;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.wbxml.WbxmlParser;

import crypto.BatchOperation;

import eas.folder.sync.FolderSyncStatus;
import eas.parser.CollectionCommand;
import eas.sync.SyncBatch;

import email.config.AccountConfig;
import email.config.ServerType;

import errors.SyncException;

import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MessageSyncHandler extends CollectionCommand
{
    /**
     * This is 86,400,000 ms; a new message younger than this sets the folder entry's syncComplete
     * in checkSyncWindow.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * Raw message objects ready to be passed to the model for processing.
     */
    final ArrayList<MessageValue> newMessages = new ArrayList<MessageValue>();
    /**
     * Drafts re-parsed in applyChanges; they are written with the same message operations as new
     * messages.
     */
    final ArrayList<MessageValue> changedMessages = new ArrayList<MessageValue>();
    /**
     * Non-draft state changes from parseFlags, one for each message whose state or reply timestamp
     * differs from the stored row. buildOperations reads startTime as the row id and endTime as
     * the new state.
     */
    final ArrayList<TimeSpan> flagUpdates = new ArrayList<TimeSpan>();
    /**
     * These are local row ids found by findMessageId, not server ids, so unknown server ids never
     * reach this list.
     */
    final ArrayList<Long> deletedIds = new ArrayList<Long>();

    /**
     * Taken from the account config and handed to each AttachmentsParser.
     */
    private final Policy policy;

    /**
     * Batch of provider operations built for this folder.
     */
    private static class OperationBatch extends crypto.OperationBatch
    {
        private static final long serialVersionUID = -918686077815991399L;

    }

    public MessageSyncHandler (final WbxmlParser parser, final Context context, final FolderSyncStatus folderStatus,
            final SyncBatch messageBatch, final String folderServerId, final long accountId, final Account account,
            final AccountConfig config)
    {
        super(parser, context, folderStatus, messageBatch, folderServerId, accountId, account, config);

        policy = config.policy;
    }

    @Override
    public void logSyncKeyOperation ()
    {
        // Writes the folder's sync3 and the time of this call to the folder row. The update is
        // queued under the folder id with the folder's other operations rather than applied at
        // once.
        ContentValues cv = new ContentValues(2);
        cv.put("sync3", folder.sync3);
        cv.put("last_sync_timestamp", System.currentTimeMillis());
        Uri uri = SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, this.folder.id, true);
        operationStore.addOperation(this.folder.id, new BatchOperation(
                ContentProviderOperation.newUpdate(uri).withValues(cv)));
    }

    @Override
    protected String getAuthority ()
    {
        return MessageContract.AUTHORITY;
    }

    @Override
    protected ArrayList<BatchOperation> buildOperations ()
    {
        // Operations are added in a fixed order: the remote-id cleanup, new messages, changed
        // drafts, state updates and then deletions; the returned list keeps this order.
        final OperationBatch folderOps = new OperationBatch();

        // This cleanup is queued first, ahead of every insert in the batch.
        if (folder.type == 4)
        {
            // For this folder type, delete the messages that have no server id.
            folderOps.add(new BatchOperation(ContentProviderOperation
                    .newDelete(MessageContract.MessageTable.CONTENT_URI)
                    .withSelection("remote_id is null and folder_id=?", new String[] { String.valueOf(folder.id) })
                    .build()));
        }

        // New messages
        for (MessageValue msg : newMessages)
        {
            // Each message gets its insert operations followed by a delete on MESSAGE_URI added
            // without a check; drafts below use the same pair.
            MessageStore.buildMessageOperations(context, msg, folderOps, true);
            folderOps.addDeleteUriNoCheck(MessageContract.MessageTable.MESSAGE_URI);
        }

        // Changed/draft
        for (MessageValue msg : changedMessages)
        {
            MessageStore.buildMessageOperations(context, msg, folderOps, true);
            folderOps.addDeleteUriNoCheck(MessageContract.MessageTable.MESSAGE_URI);
        }

        // State changes
        if (!flagUpdates.isEmpty())
        {
            for (final TimeSpan change : flagUpdates)
            {
                // Example: state 0x40040 and reply timestamp 0 give state=0x40040, sync1 "262208"
                // and no reply_state_timestamp column. dirty is reset to 0 in every case.
                ContentValues cv = new ContentValues(4);
                cv.put("state", change.endTime);
                cv.put("sync1", String.valueOf(change.endTime));
                // A zero timestamp leaves the stored reply_state_timestamp as it is.
                if (0 != change.lastUpdated)
                {
                    cv.put("reply_state_timestamp", change.lastUpdated);
                }
                cv.put("dirty", 0);
                folderOps.add(new BatchOperation(ContentProviderOperation
                        .newUpdate(
                                SyncUriBuilder
                                        .buildIdUri(MessageContract.MessageTable.MESSAGE_URI, change.startTime, true))
                        .withValues(cv).build()));
            }
        }

        // Deleted IDs
        if (!deletedIds.isEmpty())
        {
            for (final Long id : deletedIds)
            {
                // Each id becomes a separate delete on that message's id URI.
                folderOps.add(new BatchOperation(ContentProviderOperation
                        .newDelete(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.MESSAGE_URI, id, true))
                        .build()));
            }
        }

        return folderOps.getOperations();
    }

    /**
     * Check to see if we have received this message before.
     * @param serverId message key
     */
    @Override
    protected void onAdd (final String serverId)
    {
        // A hit means the server sent an add for a message already stored in this folder. It is
        // handled by applyChanges instead of inserting a second row.
        MessageValue msg = findMessage(serverId);
        if (null == msg)
        {
            MessageValue newEntry = new MessageValue();
            newEntry.accountId = folderId;
            newEntry.remoteId = serverId;
            // Reads the item's fields until closing tag 29. fillDefaults runs after both parsing
            // and setFolderId, so it sees the parsed fields and the folder.
            parseMessage(newEntry, 29);
            newEntry.setFolderId(folder.id, folder.type);
            fillDefaults(newEntry);
            // sync1 keeps the state as decimal text, the same form that flag updates write in
            // buildOperations.
            newEntry.sync1 = String.valueOf(newEntry.getState());
            newMessages.add(newEntry);
            // Only messages from adds are checked against the sync window; changes and fetches are
            // not.
            checkSyncWindow(newEntry);
        }
        else
        {
            // We already have this message, so process the add as a change.
            AppLogger.debug("EAS", "Existing message arrived as an add - process changes only: %s", serverId);
            applyChanges(msg);
        }
    }

    /**
     * Delete message, if found.
     * @param serverId message key
     */
    @Override
    protected void onDelete (final String serverId)
    {
        // findMessageId returns -1 when no row matches, so a delete for an unknown message is
        // ignored.
        long id = findMessageId(serverId);
        if (id != -1)
        {
            deletedIds.add(id);
        }
    }

    /**
     * Get the full body of a message. Just add it to an object so that it can be processed
     * during the batch.
     * @param serverId message key
     */
    @Override
    protected void onFetch (final String serverId)
    {
        // Unlike onAdd, no lookup is done. The parsed message is kept in
        // operationStore.messagesByClientId under its remote id, which tag 13 inside the item may
        // have replaced.
        MessageValue msg = new MessageValue();
        msg.accountId = folderId;
        msg.remoteId = serverId;
        parseMessage(msg, 29);
        msg.setFolderId(folder.id, folder.type);
        operationStore.messagesByClientId.put(msg.remoteId, msg);
    }

    /**
     * Update an existing message with a change sent from the server.
     * @param serverId message key
     */
    @Override
    protected void onChange (final String serverId)
    {
        MessageValue msg = findMessage(serverId);
        if (null != msg)
        {
            applyChanges(msg);
        }
        else
        {
            AppLogger.debug("EAS", "Received update for a message that cannot be found - ignore: %s", serverId);
        }
    }

    private void applyChanges (final MessageValue msg)
    {
        // Drafts are fully re-parsed and queued for rewriting; other messages only have their flag
        // fields read.
        if (msg.isDraft())
        {
            // This is a draft. It will have the full message body, so process it as a fetch.
            msg.refreshBodies(context);
            parseMessage(msg, 29);
            fillDefaults(msg);
            // Clears that state bit before sync1 is recorded, so sync1 holds the state without it.
            msg.clearStateFlags(17179869184L);
            msg.sync1 = String.valueOf(msg.getState());
            changedMessages.add(msg);
        }
        else
        {
            TimeSpan flagData = parseFlags(msg);
            if (null != flagData)
            {
                flagUpdates.add(flagData);
                // The remote id is recorded in serverUpdatedIds only when parseFlags found a
                // difference.
                operationStore.serverUpdatedIds.add(msg.remoteId);
            }
        }
    }

    /**
     * For drafts, refresh the contacts when there are no recipients or only a single contact of
     * type 1, and add the account owner as the type 1 contact when there is none.
     */
    private void fillDefaults (final MessageValue msg)
    {
        if (msg.isDraft())
        {
            // Contacts are reloaded only for saved drafts whose list is empty or holds just one
            // type 1 contact.
            if (!msg.isUnsaved())
            {
                List<MessageContactValue> recipientList = msg.getContacts();
                if (recipientList.isEmpty() ||
                        ((recipientList.size() == 1) && (recipientList.get(0).fieldType == 1)))
                {
                    msg.refreshContacts(context);
                }
            }
            List<MessageContactValue> incomeFields = msg.getContactsByType(1);
            if (incomeFields.isEmpty())
            {
                // A one-element array is used because toContactValues takes an array. The owner
                // becomes both the sender header and the added type 1 contact.
                final EmailAddressParser[] owner = new EmailAddressParser[1];
                owner[0] = new EmailAddressParser(syncSettings.account.emailAddress, syncSettings.account.displayName);
                msg.sender = owner[0].toHeader();
                msg.addContacts(MessageContactConverter.toContactValues(owner, 1, folderId));
            }
        }
    }

    /**
     * When the message is older than the folder's sync window, clear the folder's cached and pending
     * sync data. Also record whether the message is newer than one day.
     * @param msg message value to check
     */
    private void checkSyncWindow (final MessageValue msg)
    {
        long now = System.currentTimeMillis();
        // Age is in milliseconds. lastSyncTime is compared against it as a maximum age, and -1
        // turns the check off. Example: a message three days old against a two-day limit clears
        // both sync keys if either is set.
        long mailAge = now - msg.timestamp;
        if (folderEntry.lastSyncTime != -1)
        {
            if (mailAge > folderEntry.lastSyncTime)
            {
                AppLogger.debug("EAS", "Synced message %s is outside of the sync window: " +
                            "message time:%d, message age:%d, filter:%d",
                            msg.remoteId, msg.timestamp, mailAge, folderEntry.lastSyncTime);
                if ((null != folderEntry.committedSyncKey) || (null != folderEntry.syncKey))
                {
                    AppLogger.debug("EAS", "Removing cached and pending Options for folder %s",
                                          FolderUtils.describeFolder(folderEntry.folder));
                    folderEntry.committedSyncKey = null;
                    folderEntry.syncKey = null;
                }
            }
        }
        // Example: a message received two hours ago gives mailAge 7,200,000, which is below
        // 86,400,000, so syncComplete becomes true. The folder flag follows the most recently
        // checked add.
        boolean syncComplete = (mailAge < ONE_DAY_MILLIS);
        if (folderEntry.syncComplete != syncComplete)
        {
            AppLogger.debug("EAS", "Syncing new messages = %b", syncComplete);
            folderEntry.syncComplete = syncComplete;
        }
    }

    /**
     * Find a message in the database.
     * @param serverId id to search for
     * @return the Message or null
     */
    protected MessageValue findMessage (final String serverId)
    {
        // Only the first row is used when several match; queryMessage logs when more than one row
        // matches.
        final Cursor cursor = queryMessage(serverId, MessageContract.MessageTable.FULL_PROJECTION);
        MessageValue msg = null;
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    msg = new MessageValue(cursor);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            AppLogger.error("EAS", "%s - null database cursor", AppLogger.currentMethod());
        }
        return msg;
    }

    /**
     * Locate a message in the database and return the local database id.
     * @param serverId id of the message
     * @return id in the database, or -1 if not found
     */
    protected long findMessageId (final String serverId)
    {
        final Cursor cursor = queryMessage(serverId, MessageContract.MessageTable.ID_PROJECTION);
        long ret = -1;
        if (null != cursor)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    // As in findMessage, only the first matching row is read.
                    ret = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            AppLogger.error("EAS", "%s - null database cursor", AppLogger.currentMethod());
        }
        return ret;
    }

    /**
     * Matches on remote id and the folder's id text. A null cursor throws SyncException, so
     * callers receive only non-null cursors and must close them.
     */
    private Cursor queryMessage (final String serverId, final String columns[])
    {
        final Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.CONTENT_URI,
                columns, "remote_id=? and folder_id=?", new String[] { serverId, folderIdText }, null);
        if (cursor == null)
        {
            AppLogger.error("EAS", "%s - null database cursor", AppLogger.currentMethod());
            throw new SyncException();
        }
        if (cursor.getCount() > 1)
        {
            AppLogger.debug("EAS", "Multiple messages with the same serverId/folder: " + serverId);
        }
        return cursor;
    }

    /**
     * Parse an address list and add it to the message as contacts of the given type.
     * @param contactType type of field for this list
     */
    private void setRecipients (final MessageValue msg, final int contactType)
    {
        // All addresses in the element's text become contacts of the given type; unlike tag 152,
        // no sender header is set here.
        final EmailAddressParser[] addresses = EmailAddressParser.parse(parser.getText());
        msg.addContacts(MessageContactConverter.toContactValues(addresses, contactType, folderId));
    }

    /**
     * Update local read state on incoming messages.
     * @param msg message to update
     */
    private void applyReadState (final MessageValue msg)
    {
        // The value is read for every folder so the parser moves past it, even where it is then
        // ignored.
        boolean isRead = (parser.getInt() != 0);
        // Messages in folders of type 4 are always marked read
        if (folder.type != 4)
        {
            msg.setRead(isRead);
        }
        else
        {
            msg.setRead(true);
        }
    }

    /**
     * Update local flagged state on incoming messages.
     * @param msg message to update
     */
    private void applyFlagged (final MessageValue msg)
    {
        // Only sets the flagged bit, so an unflagged element leaves the state unchanged; isFlagged
        // consumes the whole element either way.
        if (isFlagged())
        {
            msg.markStateSet(16384L);
        }
    }

    /**
     * Parse the meeting request data of a message.
     * @param msg message to update
     */
    private void requestBody (final MessageValue msg)
    {
        // The invite parser reads from the shared parser and queues its own work in
        // operationStore.
        new MeetingInviteParser(parser, msg).parseMessage(context, folderId, operationStore);
    }

    /**
     * Parse the body element and store its data in the message unless the body type is "4".
     * @param msg message to update
     * @return the body data when the body type is "4" (otherwise null) and the truncated state
     */
    private Pair<String, Boolean> parseSenderInfo (final MessageValue msg)
    {
        String subject = null;
        String senderName = null;
        // "2" is the body type used when the element has no type child.
        String contentType = "2";
        boolean fetched = false;
        String size = null;
        while (parser.findTag(1098) != 3)
        {
            switch (parser.currentTag)
            {
            case 1099:
                senderName = parser.getText();
                break;
            case 1094:
                contentType = parser.getText();
                break;
            case 1101:
                fetched = (parser.getInt() == 0x01);
                break;
            case 1112:
                msg.bodyPreview = parser.getText().trim();
                break;
            case 1100:
                size = parser.getText();
                break;
            default:
                parser.skip();
                break;
            }
        }
        // Type "4" bodies are never stored here; their data is returned as the pair's first value
        // instead. Example: type "2" text "abc" with pingInterval 3 goes to tempText, while type
        // "1" goes to transientText.
        if (!contentType.equals("4") && hasValidSender(senderName, size))
        {

            if (contentType.equals("2"))
            {
                msg.tempText = senderName;
            }
            else
            {
                msg.transientText = senderName;
            }
            // A fetched value of exactly 1 sets one loaded state. Any other value, including a
            // missing one, sets the other loaded state, which parseMessage also sets for
            // MIME-parsed text.
            if (fetched)
            {
                msg.setLoadedState(140737488355328L);
            }
            else
            {
                msg.setLoadedState(281474976710656L);
            }
        }
        // The second value is the fetched flag, which parseMessage ORs into its own.
        return Pair.create(contentType.equals("4") ? senderName : subject, fetched);
    }

    /**
     * @param serverId data text of the body element
     * @param size estimated body size text
     * @return whether the body data can be stored in the message
     */
    boolean hasValidSender (final String serverId, final String size)
    {
        // Example: empty text with size "0" is accepted. Empty text with size "12" or "abc" is
        // not, since parseSize gives 12 or -1.
        if (!TextUtils.isEmpty(serverId) && (folderEntry.pingInterval != 5))
        {
            return true;
        }
        // Otherwise only a known body size of 0 is accepted.
        return (size != null) && (parseSize(size) == 0);
    }

    private int parseSize (final String size)
    {
        // Empty, null or non-numeric sizes give -1, which never equals 0 in hasValidSender.
        if (!TextUtils.isEmpty(size))
        {
            try
            {
                return Integer.parseInt(size);
            }
            catch (NumberFormatException ex)
            {
                AppLogger.logException("EAS", ex, "Estimated body size is not a valid integer");
            }

        }
        return -1;
    }

    /**
     * Read the flag element.
     * @return true if the last status value in it is 2, otherwise false
     */
    private boolean isFlagged ()
    {
        boolean isFlagged = false;
        // Reads until the flag element closes; when several status children appear, the last one
        // decides.
        while (parser.findTag(186) != 3)
        {
            if (parser.currentTag == 187)
            {
                isFlagged = (parser.getInt() == 2);
            }
            else
            {
                parser.skip();
            }
        }
        return isFlagged;
    }

    /**
     * Update the message priority
     * @param msg message to update
     */
    private void applyPriority (final MessageValue msg)
    {
        // Values other than 0, 1 and 2 leave the send state untouched.
        switch (parser.getInt())
        {
        case 0:
            // Low priority is not applied for QQ servers.
            if (syncSettings.getServerType() != ServerType.QQ)
            {
                msg.setSendState(1024L);
            }
            break;
        case 1:
            msg.setSendState(0L);
            break;
        case 2:
            msg.setSendState(2048L);
            break;
        }
    }

    private TimeSpan parseFlags (final MessageValue msg)
    {
        // Starts from the stored state and timestamp, so unchanged fields keep their values and
        // the result can be compared at the end.
        long flags = msg.getState();
        long lastUpdated = msg.replyStateTimestamp;

        while (parser.findTag(29) != 3)
        {
            switch (parser.currentTag)
            {
            case 1420:
                lastUpdated = Utility.parseDateTime(parser.getText());
                break;

            case 1419:
                // Clears all three reply and forward bits (0x20000, 0x40000 and 0x80000 sum to
                // 0xe0000), then sets at most one. A value outside 1 to 3 leaves all three
                // cleared. Example: state 0x20040 with value 2 becomes 0x40, then 0x40040.
                flags &= ~0xe0000L;
                switch (parser.getInt())
                {
                case 1:
                    AppLogger.debug("EAS", "Message %d is marked replied to", msg.id);
                    flags |= 131072L;
                    break;
                case 2:
                    AppLogger.debug("EAS", "Message %d is marked replied to all", msg.id);
                    flags |= 262144L;
                    break;
                case 3:
                    AppLogger.debug("EAS", "Message %d is marked forwarded", msg.id);
                    flags |= 524288L;
                    break;
                }
                break;
            case 149:
                if (parser.getInt() == 1)
                {
                    AppLogger.debug("EAS", "Message %d is marked read", msg.id);
                    // The read and unread bits are kept exclusive: value 1 clears 0x80 and sets
                    // 0x40, and any other value clears 0x40 and sets 0x80.
                    flags = (flags & (~0x80L)) |
                            64L;
                }
                else
                {
                    AppLogger.debug("EAS", "Message %d is marked unread", msg.id);
                    flags = (flags & (~0x40L)) |
                            128L;
                }
                break;
            case 186:
                if (!isFlagged())
                {
                    AppLogger.debug("EAS", "Message %d is unmarked flagged", msg.id);
                    flags &= ~0x4000L;
                }
                else
                {
                    AppLogger.debug("EAS", "Message %d is marked flagged", msg.id);
                    flags |= 16384L;
                }
                break;
            default:
                parser.skip();
                break;
            }
        }
        // A null result queues no update; otherwise the span carries the message id, new state and
        // timestamp for buildOperations.
        if ((flags == msg.getState()) && (lastUpdated == msg.replyStateTimestamp))
        {
            return null;
        }
        else
        {
            return new TimeSpan(msg.id, flags, lastUpdated);
        }
    }

    /**
     * Sub-command handler
     * @return the parsed attachment list
     */
    protected ArrayList<MessageAttachmentValue> parseMessageAttachments ()
    {
        // Shares this handler's parser, so attachment parsing continues from the current element
        // and returns after it.
        return new AttachmentsParser(this.parser, this.folderId, this.policy).parseAttachments();
    }

    /**
     * @param msg message object to update
     * @param endTag tag to stop at
     */
    public void parseMessage (final MessageValue msg, final int endTag)
    {
        // text and fetched collect body data across tags. They are resolved only after the loop,
        // because tags 182, 183 and 1098 can arrive in any order.
        boolean fetched = false;

        String text = null;
        ArrayList<MessageAttachmentValue> attachments = null;

        while (parser.findTag(endTag) != 3)
        {
            switch (parser.currentTag)
            {
            case 13:
                msg.remoteId = parser.getText();
                break;
            case 147:
                MessageUtils.setMessageClassFlags(msg, parser.getText(), folder.type);
                break;
            case 148:
                msg.subject = parser.getText();
                break;
            case 149:
                applyReadState(msg);
                break;
            case 150:
                setRecipients(msg, 0);
                break;
            case 151:
                setRecipients(msg, 2);
                break;
            case 153:
                setRecipients(msg, 4);
                break;
            case 152:
                final EmailAddressParser[] addresses = EmailAddressParser.parse(parser.getText());
                if ((null != addresses) && (addresses.length > 0))
                {
                    msg.sender = addresses[0].toHeader();
                }
                // Every parsed address is added as a type 1 contact, while only the first becomes
                // the sender header.
                msg.addContacts(MessageContactConverter.toContactValues(addresses, 1, folderId));
                break;
            case 1422:
                setRecipients(msg, 5);
                break;
            case 1430:
                setRecipients(msg, 3);
                break;
            case 140:
                msg.transientText = parser.getText();
                break;
            case 143:
                msg.timestamp = Utility.parseDateTime(parser.getText());
                break;
            case 1417:
                msg.conversationServerId = Base64.encodeToString(parser.getOpaque(), Base64.URL_SAFE);
                break;
            case 146:
                applyPriority(msg);
                break;
            case 162:
                // Depends on state bits set by tags seen earlier in the same element; in every
                // other case the element is parsed as a meeting invite.
                if (((msg.getState() & 0x1000L) != 0) &&
                        (folder.type == 4))
                {
                    msg.setMimeType("vnd.android.cursor.item/vnd.bb.email-message");
                }
                else
                {
                    msg.setMimeType("vnd.android.cursor.item/vnd.bb.meeting-message");
                    requestBody(msg);
                }
                break;

            case 182:
                text = parser.getText();
                break;

            case 183:
                if (parser.getInt() == 1)
                {
                    fetched = true;
                }
                break;

            case 134:
            case 1102:
                attachments = parseMessageAttachments();
                break;

            case 186:
                applyFlagged(msg);
                break;

            case 1098:
                {
                    Pair<String, Boolean> senderInfo = parseSenderInfo(msg);
                    // Replaces any text from tag 182; fetched can only be turned on here, never
                    // back off.
                    text = senderInfo.first;
                    if (senderInfo.second)
                    {
                        fetched = true;
                    }
                    break;
                }
            case 1544:
                // Skip this element
                parser.skipElement(1544);
                break;

            case 1429:
                // Any non-zero value sets the security state bit; zero leaves it unchanged.
                boolean rmEnabled = (parser.getInt() != 0);
                if (rmEnabled)
                {
                    msg.setSecurityState(1L);
                }
                break;

            case 1420:
                msg.replyStateTimestamp = Utility.parseDateTime(parser.getText());
                break;

            case 1419:
                // Unlike parseFlags, these bits are only set, never cleared, and values outside 1
                // to 3 are ignored.
                switch (parser.getInt())
                {
                case 1:
                    msg.markStateSet(131072L);
                    break;
                case 2:
                    msg.markStateSet(262144L);
                    break;
                case 3:
                    msg.markStateSet(524288L);
                    break;
                default:
                    break;
                }
                break;
            default:
                parser.skip();
                break;
            }
        }

        // Body text that was not fetched is parsed as MIME
        if (!TextUtils.isEmpty(text) && !fetched)
        {
            MimeParser.parseMessageMime(context, msg, text);
            msg.setLoadedState(281474976710656L);
        }

        // Parsed attachments are added only when the message has none yet, so a message that
        // already carries attachments keeps its own list.
        if ((null == msg.getAttachments()) || (msg.getAttachments().size() == 0))
        {
            if ((null != attachments) && (attachments.size() > 0))
            {
                msg.addAttachments(attachments);
            }
        }

        // Called in every case, with text possibly null, so the stored MIME data follows the final
        // text and fetched values.
        MessageUtils.storeMimeString(context, msg, text, folderId, fetched);
    }

}
