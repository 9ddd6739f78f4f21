package eas.command;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import com.garrobex.wbxml.WbxmlSerializer;

import com.google.common.io.ByteStreams;

import eas.EasUtils;

import eas.sync.SyncBatch;
import eas.sync.SyncItem;

import app.message.Attachment;

import app.account.setup.AttachmentUtils;

import app.sync3.Event;
import app.sync3.Marker;
import app.sync3.Record2;

import folder.util.FolderUtils;

import io.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

/**
 * Base class for writing out commands in a Sync request.
 */
public abstract class AbstractSyncCommands {
    protected Account account;
    protected FolderValue folder;
    protected String type;
    protected SyncRequestWriter writer;

    /**
     * commandCount includes commands already pending in the batch. itemCount counts only those
     * written by this instance during the current writeUpsync.
     */
    protected int commandCount = 0;
    protected int itemCount = 0;
    /**
     * Set when an item is reverted for size. From then on, isLimitReached is true.
     */
    protected boolean limitReached = false;

    protected AbstractSyncCommands(String type, Account account, FolderValue folder,
                                   SyncRequestWriter writer) {
        super();
        this.type = type;
        this.account = account;
        this.folder = folder;
        this.writer = writer;
    }

    /**
     * An attachment counts as available if it has in-memory bytes, a cached file or a Uri. Only
     * whether a value is present is checked, not whether it can be read.
     */
    protected static boolean hasAttachmentContent(final Attachment attachment) {
        byte[] content = AttachmentUtils.getContentBytes(attachment);
        if (content == null && attachment.cachedFile == null && attachment.uri == null) {
            Logger2.warn("EAS",
                    "Draft attachment %d is not available (%s). This should never happen. Investigate.",
                    attachment.id, attachment.toString());
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param content due for automatic unboxing
     * @return the content if it exists otherwise answer false
     */
    protected static Boolean nonNullBoolean(final Boolean content) {
        if (content == null) {
            return Boolean.FALSE;
        }
        return content;
    }

    /**
     * Helper which allows {@code null} check and provides a sane return in the face of missing
     * data.
     *
     * @param content to answer if not {@code null}
     * @return the content or zero if content was {@code null}
     */
    protected static Integer nonNullInteger(final Integer content) {
        if (content == null) {
            return 0;
        }
        return content;
    }

    /**
     * Helper which allows {@code null} check and provides a sane return in the face of missing
     * data.
     *
     * @param daLong to answer if not {@code null}
     * @return the content or zero if content was {@code null}
     */
    protected static Long nonNullLong(final Long daLong) {
        if (daLong == null) {
            return 0l;
        }
        return daLong;
    }

    /**
     * Given a data transfer class with content data, extract the business logic needed to append a EAS add command to the request body.
     * @param serial to append into.
     * @param originals to use as context data for the recipe.
     * @param cont to use for data fast path access.
     * @param monitor for tracking all the commands to be sent for the current type of sync and prevention of write overruns.
     */
    protected void writeAddCommands(final WbxmlSerializer serial, final ArrayList<Record2> originals,
                                    final Context cont, final SyncBatch monitor) {
        for (final Record2 readyAdd: originals) {
            if (readyAdd == null) {
                Logger2.warn("EAS",
                        "Ignoring invalid add of type %s", this.type);
                continue;
            }

            WbxmlSerializer.Mark beforeCommandAdded = serial.markPosition();
            //Only need inner tag if this is the first command.
            if (itemCount == 0) {
                serial.startTag(22);
            } else if(isLimitReached(serial)){
                return;
            }

            incrementCounters();
            final String adderName = EasUtils.formatSyncName(this.account.id, this.folder.id, readyAdd.startTime);
            Logger2.info("EAS", "Upsync add of %s dbId:'%d'", this.type, readyAdd.startTime);
            serial.startTag(7);
            serial.writeStringElement(12, adderName);
            // The pending add is recorded before the payload is written, so every revert below
            // must remove it again.
            monitor.putPendingAdd(readyAdd.endTime, adderName, new SyncItem(readyAdd.startTime, readyAdd.type));
            serial.startTag(29);

            // Comparing positions before and after writeAddItem shows whether the subclass wrote
            // any data.
            long originalLength = serial.markPosition().position;

            writeAddItem(serial, readyAdd, cont, monitor);

            long newLength = serial.markPosition().position;

            //if no data is added dont do anything, just rewind
            if(newLength <= originalLength){
                Logger2.warn("EAS", "No change added, reverting sync command");
                serial.truncateTo(beforeCommandAdded);
                decrementCounters();
                monitor.removePendingAdd(readyAdd.endTime, adderName);
                continue;
            }

            // An item that takes the request over its limit is dropped,
            // unless it is the first command of the request.
            if (serial.isOverLimit() && commandCount != 1) {
                Logger2.info("EAS",
                        "This add item is too large for this Sync stream.  Reverting.");
                this.limitReached = true;
                serial.truncateTo(beforeCommandAdded);
                decrementCounters();
                monitor.removePendingAdd(readyAdd.endTime, adderName);
                continue;
            }

            // Closes 29, then 7.
            serial.endTag(); // SYNC_APPLICATION_DATA
            serial.endTag(); // SYNC_ADD
        }
    }

    /**
     * Write the preprocessing lines individual ADD commands.
     *
     * @param s       The serializer to write to. Don't Close it :(
     * @param context The context in which the operation is being run.
     * @param item    to be added.
     * @param monitor giving tracking data for the sync on all the changes and their status.
     */
    protected abstract void writeAddItem(final WbxmlSerializer s, final Record2 item, final Context context,
                                         final SyncBatch monitor);

    /**
     * Write the preprocessing lines individual CHANGE commands.
     *
     * @param s       The serializer to write to. Don't Close it :(
     * @param context The context in which the operation is being run.
     * @param item    to be changed.
     * @param monitor giving tracking data for the sync on all the changes and their status.
     */
    protected abstract void writeChangeItem(final WbxmlSerializer s, final Event item, final Context context,
                                            final SyncBatch monitor);


    /**
     * Write extra data for individual DELETE commands.
     *
     * @param s       The serializer to write to. Don't Close it :(
     * @param item    to be deleted.
     * @param monitor giving tracking data for the sync on all the changes and their status.
     */
    protected void writeDeleteExtra(final WbxmlSerializer s, final Marker item, final SyncBatch monitor) {

    }


    /**
     * Write the complete structured attachment add flags.
     *
     * @param s            The serializer to write to. Don't Close it :(
     * @param context      The context in which the operation is being run.
     * @param folderId     the id of the folder for which to write add attachments.
     * @param attachments  observing the Android standard.
     * @param isSendingTag tracking is more than one operation.
     * @param request      to fill out with keys.
     * @return whatever the caller used to track the first level tag.
     */
    protected boolean writeAttachmentAdds(final WbxmlSerializer s, final Context context,
                                          final long folderId, final List<? extends Attachment> attachments, boolean isSendingTag,
                                          final SyncItem request) {
        // Add tags for any attachment adds
        if (attachments != null && attachments.size() > 0) {
            // Attachments with no content source are skipped without opening the container tag.
            for (final Attachment f2Sync : attachments) {
                if (!hasAttachmentContent(f2Sync)) {
                    continue;
                }

                // The container tag 1102 is opened once, for the first entry written, and
                // writeAttachments closes it. The flag carries that state from the deletes into
                // the adds.
                if (!isSendingTag) {
                    s.startTag(1102);
                    isSendingTag = true;
                }

                s.startTag(1116);
                final String attachName = EasUtils.formatSyncName(this.account.id, folderId, f2Sync.id);
                Logger2.info("EAS", "Adding attachment %d with clientId:%s", f2Sync.id,
                        attachName);
                s.writeStringElement(1118, attachName);


                s.writeStringElement(1106, "1");

                String attachmentContentType = f2Sync.mimeType;
                if (attachmentContentType != null && attachmentContentType.length() > 0) {
                    s.writeStringElement(1111,
                            f2Sync.mimeType);
                }

                // A read failure gives an empty byte array, so the attachment is still sent, with
                // empty content.
                byte[] content = readAttachmentBytes(f2Sync, context);
                s.writeOpaqueElement(1119,
                        content);

                // Add the eas file name
                s.writeStringElement(1104,
                        f2Sync.name);


                String contentId = AttachmentUtils.getContentId(f2Sync);
                if (contentId != null && contentId.length() > 0) {
                    s.writeStringElement(1107,
                            contentId);
                    s.writeStringElement(1109, "1");
                } else {
                    s.writeStringElement(1109, "0");
                }
                s.endTag(); // Attachment
                // Each client id is mapped to its attachment id on the request. Without a request,
                // the attachment is still written but is not recorded.
                if(request != null) {
                    if(request.longValues == null) {
                        request.longValues = new HashMap<>(attachments.size());
                    }
                    request.longValues.put(attachName, f2Sync.id);
                } else {
                    Logger2.error("EAS", "Request is missing on add attachments");
                }
            }
        }
        return isSendingTag;
    }

    protected void writeAttachments(final WbxmlSerializer s, final Context context, final long folderId,
                                    final List<? extends Attachment> attachments, final List<String> previousAttachments,
                                    final SyncItem request) {
        boolean attachmentsSent = false;

        // Deletes go before adds, inside the same container tag. The tag is closed only if either
        // one opened it.
        attachmentsSent = writeAttachmentDeletes(s, previousAttachments,
                attachmentsSent, request);

        attachmentsSent = writeAttachmentAdds(s, context, folderId,
                attachments, attachmentsSent, request);
        if (attachmentsSent) {
            s.endTag();
        }
    }

    /**
     * Provide the attachment deletes.
     *
     * @param s                 The serializer to write to. Don't Close it :(
     * @param deletedAttachments to pass back to the server if not an add.
     * @param isSendingAttach   so far.
     * @param item              the update for this sync.
     * @return whether the attachments tag has been opened.
     */
    protected boolean writeAttachmentDeletes(final WbxmlSerializer s,
                                             final List<String> deletedAttachments, boolean isSendingAttach,
                                             final SyncItem item) {

        // Each deleted key is written and also added to item.pendingKeys. The list is created on
        // first use.
        if (deletedAttachments != null && deletedAttachments.size() > 0) {
            for (final String deletedAttachment : deletedAttachments) {
                Logger2.info("EAS", "Deleting attachment %s",
                        deletedAttachment);
                if (!isSendingAttach) {
                    s.startTag(1102);
                    isSendingAttach = true;
                }
                s.startTag(1117);
                s.writeStringElement(1105,
                        deletedAttachment);
                s.endTag(); // AttachmentDelete
                if(item != null) {
                    if(item.pendingKeys == null) {
                        item.pendingKeys = new ArrayList<>(deletedAttachments.size());
                    }
                    item.pendingKeys.add(deletedAttachment);
                } else {
                    Logger2.error("EAS", "Request is missing on delete attachments");
                }
            }
        }
        return isSendingAttach;
    }

    /**
     * @param serializer to check for exhaustion.
     * @return if the limit has been reached.
     */
    protected boolean isLimitReached(final WbxmlSerializer serializer) {
        // True after a size revert, at 25 commands (pending ones included), or once the serializer
        // reports it is over its limit.
        return this.limitReached || commandCount >= 25 || serializer.isOverLimit();
    }

    /**
     * Counts an item and the command it is on.
     */
    private void incrementCounters() {
        this.itemCount += 1;
        this.commandCount += 1;
    }

    /**
     * Decrements previously incremented counters, this can happen when there
     * was no change or a sync command is truncated before queuing.
     */
    private void decrementCounters() {
        this.itemCount -= 1;
        this.commandCount -= 1;
    }

    /**
     * @param source to transform.
     * @return an empty string when the source is null or the actual value.
     */
    public static String nullToEmpty(final String source) {
        return source == null ? "" : source;
    }

    /**
     * @param boolToString - the boolean to convert
     * @return the string "0" or "1" for "false" or "true", respectively
     */
    protected static String boolToString(final boolean boolToString) {
        return boolToString ? "1" : "0";
    }

    /**
     * Read any attachment data from its various forms.
     * @param attachment to investigate.
     * @param context in which the token will be used.
     * @return bytes that hold the payload.
     */
    protected static byte[] readAttachmentBytes(Attachment attachment, final Context context) {
        // Sources are tried in order: in-memory bytes, then the cached file, then the Uri.
        InputStream inputStream = null;
        try {
            byte[] re = AttachmentUtils.getContentBytes(attachment);
            if (re != null) {
                return re;
            }

            // The cached file is tried before the Uri.
            String cachedFile = attachment.cachedFile;
            if (!TextUtils.isEmpty(cachedFile)) {
                inputStream = openAttachmentStream(context, Uri.parse(cachedFile));

                if (inputStream == null) {
                    Logger2.debug("EAS",
                            "Failed to load cached file, falling back to: %s", attachment.uri);
                }
            }

            if (inputStream == null && attachment.uri != null) {
                inputStream = openAttachmentStream(context, Uri.parse(attachment.uri));
            }

            if (inputStream != null) {
                re = ByteStreams.toByteArray(inputStream);
            }
            return re != null ? re : new byte[0];
        } catch (FileNotFoundException fnf) {
            Logger2.logException("EAS", fnf,
                    "File not found error, empty file is OK");
            return new byte[0];
        } catch (IOException ioex) {
            Logger2.logException("EAS", ioex,
                    "IO error, truncating to zero bytes");
            return new byte[0];
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Only FileNotFoundException becomes null, letting the caller fall back to the next source.
     * Other exceptions propagate.
     */
    private static InputStream openAttachmentStream(final Context context, Uri path) {
        try {
            return context.getContentResolver().openInputStream(path);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    /**
     * Given a data transfer class with content data, extract the business logic needed to append a EAS change command to the request body.
     * @param serial to append into.
     * @param originals to use as context data for the recipe.
     * @param cont to use for data fast path access.
     * @param monitor for tracking all the commands to be sent for the current type of sync and prevention of write overruns.
     */
    protected void writeChangeCommands(final WbxmlSerializer serial, final ArrayList<Event> originals,
                                    final Context cont, final SyncBatch monitor) {
        for (final Event readyUpdate: originals) {
            // A change needs a server id. Items without one are skipped.
            if (readyUpdate == null || readyUpdate.name == null) {
                Logger2.warn("EAS",
                        "Ignoring invalid change of type %s", this.type);
                continue;
            }

            WbxmlSerializer.Mark beforeCommandAdded = serial.markPosition();
            //only need tag if this is the first command.
            if(itemCount == 0) {
                serial.startTag(22);
            } else if (isLimitReached(serial)) {
                return;
            }

            incrementCounters();
            //Log console message: upsyncing changes
            Logger2.info("EAS",
                    "Upsync change of %s serverId:'%s' dbId:'%d'", this.type, readyUpdate.name, readyUpdate.id);
            serial.startTag(8);
            serial.writeStringElement(13, readyUpdate.name);
            monitor.putPendingUpdate(readyUpdate.time, readyUpdate.name, new SyncItem(readyUpdate.id, readyUpdate.flags));
            final String changeSeq = readyUpdate.tag;
            if (changeSeq != null) {
                // When present, the instance id is written before the application data.
                serial.writeStringElement(1133, changeSeq);
            }
            serial.startTag(29);

            long originalLength = serial.markPosition().position;

            writeChangeItem(serial, readyUpdate, cont, monitor);

            long newLength = serial.markPosition().position;

            //if no data is added dont do anything, just rewind
            if(newLength <= originalLength){
                Logger2.warn("EAS", "No change added, reverting sync command");
                serial.truncateTo(beforeCommandAdded);
                decrementCounters();
                monitor.removePendingUpdate(readyUpdate.time, readyUpdate.name);
                continue;
            }

            // An item that takes the request over its limit is dropped,
            // unless it is the first command of the request.
            if (serial.isOverLimit() && commandCount != 1) {
                Logger2.info("EAS",
                        "This change item is too large for this Sync stream.  Reverting.");
                this.limitReached = true;
                serial.truncateTo(beforeCommandAdded);
                decrementCounters();
                monitor.removePendingUpdate(readyUpdate.time, readyUpdate.name);
                continue;
            }

            // SYNC_APPLICATION_DATA
            serial.endTag();
            //SYNC_CHANGE
            serial.endTag();
        }
    }

    /**
     * Given a data transfer class with content data, extract the business logic needed to append a EAS delete command to the request body.
     * @param serial to append into.
     * @param originals to use as context data for the recipe.
     * @param monitor for tracking all the commands to be sent for the current type of sync and prevention of write overruns.
     */
    protected void writeDeleteCommands(final WbxmlSerializer serial, final ArrayList<Marker> originals,
                                    final SyncBatch monitor) {
        for (final Marker readyDelete: originals) {
            if (readyDelete == null || readyDelete.name == null) {
                Logger2.warn("EAS",
                        "Ignoring invalid delete of type %s", this.type);
                continue;
            }
            // Deletes carry no application data, so there is no empty-item or size revert. The
            // limit is checked only before each delete after the first.
            if(itemCount == 0) {
                serial.startTag(22);
            } else if (isLimitReached(serial)) {
                return;
            }
            incrementCounters();
            serial.startTag(9);
            serial.writeStringElement(13, readyDelete.name);
            final String changeSeq = readyDelete.path;
            if (changeSeq != null) {
                // A delete that has an instance id is tracked as a pending update, not as a
                // pending delete.
                serial.writeStringElement(1133, changeSeq);
                monitor.putPendingUpdate(this.folder.id, readyDelete.name, new SyncItem(readyDelete.size));
            } else {
                monitor.putPendingDelete(this.folder.id, readyDelete.name, new SyncItem(readyDelete.size));
            }
            writeDeleteExtra(serial, readyDelete, monitor);
            serial.endTag(); // SYNC_DELETE
            Logger2.info("EAS", "Upsync delete of %s serverId:'%s' dbId:'%d'",
                    this.type, readyDelete.name, readyDelete.size);
        }
    }

    /**
     * The items made from the rows of the cursor, which is closed after; none when there is no cursor.
     */
    protected static <T> ArrayList<T> readItems(final Cursor cursor, final Function<Cursor, T> item) {
        final ArrayList<T> items = new ArrayList<T>();
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                items.add(item.apply(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    protected abstract ArrayList<Record2> getAddItems(final Context context);

    protected abstract ArrayList<Marker> getDeleteItems(final Context context);

    protected abstract ArrayList<Event> getChangeItems(final Context context);

    /**
     * Whether there are up sync items beyond normal add, change or delete commands.
     * @param context to use for fast path access.
     * @return false by default.
     */
    public boolean hasExtraUpsync(final Context context) {
        return false;
    }

    /**
     * Append the add, change and delete commands to the request, stopping
     * once the request limit is reached.
     *
     * @param s           The serializer to write to. Don't Close it :(
     * @param context     The context in which the operation is being run.
     * @param monitor     giving tracking data for the sync on all the changes and their status.
     * @return Whether the maximum number of writes were reached.
     */
    public boolean writeUpsync(final WbxmlSerializer s, final Context context,
                               final SyncBatch monitor) {
        Logger2.verbose("EAS",
                "SyncCommands for %s add upsync commands for folder: %s", this.type, FolderUtils.describeFolder(this.folder));
        // Counting starts from the commands already pending in the batch, so everything in one
        // request shares the 25 command limit.
        this.commandCount = monitor.countPending();
        this.itemCount = 0;

        // Adds, then changes, then deletes. A later group is skipped entirely once the limit is
        // reached.
        writeAddCommands(s, getAddItems(context), context, monitor);
        if (!isLimitReached(s)) {
            writeChangeCommands(s, getChangeItems(context), context, monitor);
        }
        if (!isLimitReached(s)) {
            writeDeleteCommands(s, getDeleteItems(context), monitor);
        }
        // COMMANDS is closed only if an item was written, matching the start tag written with the
        // first item.
        if (itemCount > 0) {
            // COMMANDS
            s.endTag();
            Logger2.info("EAS",
                    "Sending %d %s command(s) to server for folder: %s", itemCount, this.type, FolderUtils.describeFolder(this.folder));
        }

        final boolean isMaxReached = isLimitReached(s);
        if (isMaxReached) {
            Logger2.info(
                    "EAS",
                    "Reached maximum sync size for %d commands, %d bytes", this.commandCount, s.getSize());
        }
        return isMaxReached;
    }
}
