/*
 * Holds one message row's columns in fields, loads them from the message content provider through
 * cursors, and writes changes back through the ContentResolver. Reading always goes from cursor to
 * ContentValues (readFromCursor) and then to fields (readFromValues). Writing goes either through
 * toContentValues for a full row, or through saveUpdate, which sends only the columns the setters
 * recorded in the pending values map plus a state mask string. State bit changes are collected by
 * applyStateChange into separate set and clear masks, so an update carries which bits to turn on
 * and off rather than a whole state value. Static helpers build the same kind of state mask for
 * updates by uri without loading a message, and the Parcelable form carries the full row plus
 * contacts, bodies and attachments.
 */
package com.garrobex.message.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.common.BitmaskUtils;
import app.common.Logger2;
import app.common.UpdateReminder;

import app.galsarel.provider.MessageContract;
import app.galsarel.provider.MessageContract.MessageTable.StateFlags;

import app.device2.BuildFlags;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import folder.util.CategoryUtils;
import folder.util.SyncUriBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * POJO for message metadata.
 */
public class MessageValue implements Parcelable {

    private static final String TAG = "MessageValue";

    /**
     * Lazily filled cache for describeStateBits, shared by all instances. Index i holds the name
     * of the StateFlags field whose value is exactly 1L << i, or an empty string when no such
     * field exists.
     */
    private static String[] stateNames;

    /**
     * Rebuilds a message through the MessageValue(Parcel) constructor, which reads data in the
     * same order writeToParcel writes it.
     */
    public static final Creator<MessageValue> CREATOR = new Creator<MessageValue>() {
        @Override
        public MessageValue createFromParcel(Parcel source) {
            return new MessageValue(source);
        }

        @Override
        public MessageValue[] newArray(int size) {
            return new MessageValue[size];
        }
    };

    /* Index fields */
    public long profileId = -1;
    /**
     * -1 means the message has no row yet; isUnsaved and saveUpdate both test for this value.
     */
    public long id = -1;
    public String remoteId;
    public Uri entityUri;
    public String mimeType;
    public Uri conversationEntityUri;
    public String conversationServerId;
    public String conversationMimeType;
    public String sender;
    public String senderAddress;
    public long timestamp;
    public long creationTimestamp;
    public long replyStateTimestamp;
    public String subject = "";
    public long accountId;
    /**
     * Boxed so it can be null; toContentValues writes it as is, so a null here is stored as a null
     * folder_id.
     */
    private Long folderId;

    public String bodyPreview;
    /**
     * Current state bit field. Change it only through applyStateChange (via the setters), so the
     * pending set and clear masks stay in step with it.
     */
    private long state;

    /* Generic sync fields */
    public boolean dirty;
    public boolean deleted;

    public String sync1;
    public String sync2;
    public String sync3;
    public String sync4;
    public String sync5;

    /* Generic email columns*/
    public String meetingInfo;
    public Integer messageClass;
    public String messageMimeUri;
    public Long priorityState;
    private List<String> categories = new ArrayList<>();
    private List<CategoryValue> categoryValues = new ArrayList<>();

    public boolean downloadImages;

    /**
     * Fields marked transient here, like the non-transient statusDetails, securityType, extraText
     * and profileId, are never put into toContentValues, so this class does not save or parcel
     * them.
     */
    public transient String tempText;
    /** Server id of the folder the message is moved from, while the move is pending. */
    public transient String sourceFolderServerId;
    /** Status of the last send (a ContentValueStore string, e.g. __ERROR_COUNT__). */
    public String statusDetails;
    /** How the message is secured (SecureEmailHelper.getSecurityType), or null. */
    public Integer securityType;
    /** Whether the sender asked for a read receipt (Disposition-Notification-To). */
    public transient boolean readReceiptRequested;
    /**
     * Filled only by loadMessages; empty until then.
     */
    private transient List<MessageValue> conversationMessages = new ArrayList<>();

    public transient String transientText;

    public String extraText;

    /* Composition */
    private List<MessageBodyValue> bodies = new ArrayList<MessageBodyValue>();
    private List<MessageContactValue> contacts = new ArrayList<MessageContactValue>();
    protected List<MessageAttachmentValue> attachments = new ArrayList<MessageAttachmentValue>();

    // Contains count of all non-inline attachments.
    // -1 when not known, e.g. when the cursor has no attachment count column.
    protected int attachmentCount = -1;

    /**
     * Bits to turn on at the next saveUpdate. Built up by applyStateChange and reset only after a
     * save that changed at least one row.
     */
    private long stateSetBits = 0;
    /**
     * Bits to turn off at the next saveUpdate; applyStateChange removes from it any bit it adds to
     * stateSetBits.
     */
    private long stateClearBits = 0;
    /**
     * Pending column values for saveUpdate. Null for messages made with the no-argument or Parcel
     * constructor; then setters change only the fields, and saveUpdate writes nothing and returns
     * 0.
     */
    private ContentValues values = null;


    /**
     * This method queries based upon the conversation id.
     * @param context   Context to be used for query call
     * @param profile   profile for which messages will be queried
     * @param conversationId    conversation identifier for which messages will be queried
     * @return list of MessageValues that belong to the conversation
     */
    public static ArrayList<MessageValue> queryByConversationId(Context context, ProfileValue profile,
                                                                long conversationId) {
        // Validated before any query. A null profile is passed to ProfileManager unchanged.
        if (context == null) {
            throw new IllegalArgumentException("context argument cannot be null");
        }

        if (conversationId < 0) {
            throw new IllegalArgumentException("conversationId argument cannot be negative");
        }

        // Each row becomes a message whose category objects are resolved for its account.
        // Contacts, bodies and attachments are not loaded, and rows come back in provider order
        // because no sort order is passed.
        ArrayList<MessageValue> result = new ArrayList<MessageValue>(0);
        String[] selectionArg = new String[] {String.valueOf(conversationId)};
        String[] projection;
        // The full projection is used only when UpdateReminder reports support, otherwise the
        // compat one. readFromCursor copies only the columns the cursor actually has.
        if (UpdateReminder.profileIntentSenderSupported(context)) {
            projection = MessageContract.MessageTable.PROJECTION;
        } else {
            projection = MessageContract.MessageTable.PROJECTION_COMPAT;
        }
        Cursor cursor = ProfileManager.queryProfile(context, profile,
                MessageContract.MessageTable.CONTENT_URI, projection,
                "conversation_id=?", selectionArg, null);
        if (cursor != null) {
            try {
                // An empty cursor leaves the result empty. The finally block closes the cursor
                // even if building a message throws.
                if (cursor.moveToFirst()) {
                    do {
                        MessageValue message = new MessageValue(context, cursor);
                        message.loadCategoryValues(context);
                        result.add(message);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * This method queries based upon the conversation uri.
     * @param context   Context to be used for query call
     * @param profile - profile for which messages will be queried
     * @param conversationUri   conversation uri for which messages will be queried
     * @return list of MessageValues  that match the conversation uri
     * @throws IllegalArgumentException is thrown if the conversation uri is invalid
     */
    public static ArrayList<MessageValue> queryByConversationUri(Context context, ProfileValue profile,
                                                                 Uri conversationUri) {
        // The uri must contain the conversation table's content uri as text. For example, a uri
        // under it ending in /42 yields conversationId 42, while a non-numeric last segment is
        // rethrown as an IllegalArgumentException.
        if (!conversationUri.toString().contains(MessageContract.ConversationTable.CONTENT_URI.toString())) {
            throw new IllegalArgumentException("Invalid conversationUri argument: "
                    + conversationUri.toString());
        }
        List<String> segments = conversationUri.getPathSegments();
        // A uri with no path segments gives an empty list rather than an error.
        if (segments.size() > 0) {
            try {
                long conversationId = Long.parseLong(segments.get(segments.size() - 1));
                // A negative number in the last segment passes parsing and is then rejected by
                // queryByConversationId.
                return queryByConversationId(context, profile, conversationId);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Invalid conversationUri argument " +
                        "(unable to retrieve conversation id)" + conversationUri.toString());
            }
        }

        return new ArrayList<MessageValue>(0);
    }

    @Deprecated
    public static ArrayList<MessageValue> getMessagesForConversationUri(
            Context context, Uri conversationUri, boolean isSyncAdapter) {
        // Ignores isSyncAdapter and queries with the current profile, not with the message's own
        // profileId.
        return queryByConversationUri(context,
                ProfileManager.getCurrentProfile(context), conversationUri);
    }

    /**
     * Only keys present in values overwrite the fields, so a partial ContentValues leaves the
     * other timestamps as they were.
     */
    private void readTimestamps(ContentValues values) {
        if (values.containsKey("timestamp")) {
            timestamp = values.getAsLong("timestamp");
        }

        if (values.containsKey("creation_timestamp")) {
            creationTimestamp = values.getAsLong("creation_timestamp");
        }

        if (values.containsKey("reply_state_timestamp")) {
            replyStateTimestamp = values.getAsLong("reply_state_timestamp");
        }
    }

    /**
     * Returns {bits to set, bits to clear} for a move into a folder of the given type, for use
     * with applyStateChange. A draft moved into any type other than 3 gets no set bits and the
     * default clear mask. Type 1 keeps the default set value 2. Type 3 uses its own set and clear
     * masks, types 4 and 2 change only the set value, and any other type sets 258. For example,
     * computeFlagMasks(2, false) returns {1, default clear mask}.
     */
    public static long [] computeFlagMasks(long newFolderType, boolean inDraft) {
        long flagsToSet = 2L;
        long flagsToClear = 4398046511418L;

        if (inDraft && newFolderType != 3L) {
            flagsToSet = 0L;
        } else if (newFolderType != 1L) {
            if (newFolderType == 3L) {
                flagsToSet = 4398046511104L;
                flagsToClear = 4398046511419L;
            } else if (newFolderType == 4L) {
                flagsToSet = 16L;
            } else if (newFolderType == 2L) {
                flagsToSet = 1L;
            } else {
                flagsToSet = 258L;
            }
        }
        return new long[]{flagsToSet, flagsToClear};
    }

    /**
     * Each column is copied only if the cursor has it, so readStringFields later reads null for
     * any missing sync column.
     */
    private void copySyncColumns(Cursor cursor, ContentValues values) {
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "sync5");
    }

    /**
     * Writes all five sync columns, nulls included, so a full row overwrites them.
     */
    private void putSyncColumns(ContentValues values) {
        values.put("sync1", sync1);
        values.put("sync2", sync2);
        values.put("sync3", sync3);
        values.put("sync4", sync4);
        values.put("sync5", sync5);
    }

    /**
     * Loads by uri as a non-sync-adapter caller and saves only when the list differs. retainAll on
     * the copy returns true when the stored list holds a value missing from the new one. So
     * ["a","b"] against ["a","c"] saves, while ["a","b"] against ["b","a"] does not. Returns false
     * when no message is found or nothing changed.
     */
    public static boolean updateCategories(Context context, Uri messageUri, List<String> categories) {
        MessageValue message = MessageValue.loadByUri(context, messageUri, false);
        if (message != null) {
            List<String> origCategories = new ArrayList<>(message.getCategories());
            if (origCategories.size() != categories.size() || origCategories.retainAll(categories)) {
                message.setCategories(categories);
                message.saveUpdate(context, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Updates state by uri without loading a message. buildStateContentValues adds the paired
     * bits, but the log shows only the bits the caller passed. Returns the row count reported by
     * the ContentResolver.
     */
    public static int updateStateFlags(Context context, Uri uri, long flagsToSet, long flagsToClear) {
        ContentValues values = buildStateContentValues(flagsToSet, flagsToClear);
        Logger2.info(TAG,"updateStateFlags: message: %s bitsToSet: %s, bitsToClear: %s", uri,
                describeStateBits(flagsToSet), describeStateBits(flagsToClear));
        return context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Same as updateStateFlags with a selection, so one call can change many rows. wheres and args
     * go to the resolver unchanged.
     */
    public static int updateStateFlagsWhere(Context context, Uri uri, long flagsToSet,
            long flagsToClear, String wheres, String[] args) {
        ContentValues values = buildStateContentValues(flagsToSet, flagsToClear);
        Logger2.info(TAG,"updateStateFlags: message: %s bitsToSet: %s, bitsToClear: %s", uri,
                describeStateBits(flagsToSet), describeStateBits(flagsToClear));
        return context.getContentResolver().update(uri, values, wheres, args);
    }

    /**
     * Folds the state masks into the pending values just before they are sent. A bit in both masks
     * is dropped from the clear mask, so setting wins; for example, set 0x40 and clear 0xC0 give
     * clear 0x80. When both masks are zero no state key is added. Returns null when there is no
     * pending map.
     */
    private ContentValues buildStateValues() {
        if (values != null) {
            long setMask = stateClearBits | stateSetBits; // <-- grab mask of all we affect
            if (setMask != 0) {
                stateClearBits &= ~(stateSetBits & setMask); // <-- do not clear bits we may set!
                values.put("state", BitmaskUtils.formatMask("state",
                        stateSetBits, stateClearBits));
            }
        }
        return values;
    }

    /**
     * Resolves the category names to objects for this account; only queryByConversationId calls
     * it.
     */
    private void loadCategoryValues(Context context) {
        categoryValues = CategoryUtils.loadCategories(context, categories, accountId);
    }

    /**
     * Turns a state value into field names joined with '|', in increasing bit order. For example,
     * a value with two named bits gives "NAME_A|NAME_B", and 0 gives NO_STATE. A set bit with no
     * single-bit constant adds an empty name.
     */
    public static String describeStateBits(long state) {
        List<String> bits = new ArrayList<>();
        long mask = 0;

        // Built once, on the first call, by reflection over the public fields of StateFlags. A
        // field whose value does not have exactly one bit set is skipped, because it cannot map to
        // a single index.
        if (stateNames == null) {
            stateNames = new String[Long.SIZE];
            for (int i = 0; i < stateNames.length; ++i) {
                stateNames[i] = "";
            }
            MessageContract.MessageTable.StateFlags fields = new MessageContract.MessageTable.StateFlags();
            Field[] fieldVals = MessageContract.MessageTable.StateFlags.class.getFields();
            for (Field fieldVal : fieldVals) {
                try {
                    mask = fieldVal.getLong(fields);
                } catch (Exception e) {
                }
                if (Long.bitCount(mask) == 1) {
                    stateNames[Long.numberOfTrailingZeros(mask)] = fieldVal.getName();
                }
            }
        }
        if (state == 0) {
            bits.add("NO_STATE");

        } else {
            for (int i = 0; i < Long.SIZE; ++i) {
                mask = 1L << i;
                if ((state & mask) != 0) {
                    bits.add(stateNames[i]);
                }
            }
        }
        return TextUtils.join("|", bits);
    }

    /**
     * Leaves values null, so setters only change fields and saveUpdate writes nothing.
     * createForUri gives a new message that does record pending values.
     */
    public MessageValue() {
    }

    /**
     * Reads the row first and only then starts an empty pending map, so the loaded columns are not
     * treated as changes. A null context skips only the profile lookup.
     */
    public MessageValue(Context context, Cursor cursor) {
        readFromCursor(context, cursor);
        values = new ContentValues();
    }

    public MessageValue(Cursor cursor) {
        this(null, cursor);
    }

    /**
     * A saved message whose count was never loaded (still -1) cannot take new attachments, while
     * an unsaved one simply starts from 0. refreshAttachments and clearAttachments set the count
     * first, which then allows adding.
     */
    private void ensureAttachmentsInitialized() {
        if (attachmentCount < 0) {
            if (!isUnsaved()) {
                throw new UnsupportedOperationException("Attachment count not loaded / " +
                        "initialized. Cannot add attachment(s). Attachment count needs to be in " +
                        "projection / initialized by clearAttachments()");
            } else {
                attachmentCount = 0;
            }
        }

        if (attachments == null) {
            attachments = new ArrayList<MessageAttachmentValue>();
        }
    }

    /**
     * The sync-adapter flag chooses both the uri form and the projection pair. Returns null when
     * no row matches or the resolver returns no cursor. Only the message row is read, with no
     * contacts, bodies or attachments.
     */
    public static MessageValue loadById(Context context, long mid, boolean isSyncAdapter) {
        Uri uri;
        String[] projection;
        if (isSyncAdapter) {
            uri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, mid, true);
            if (UpdateReminder.profileIntentSenderSupported(context)) {
                projection = MessageContract.MessageTable.SYNC_PROJECTION;
            } else {
                projection = MessageContract.MessageTable.SYNC_PROJECTION_COMPAT;
            }
        } else {
            uri = ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, mid);
            if (UpdateReminder.profileIntentSenderSupported(context)) {
                projection = MessageContract.MessageTable.PROJECTION;
            } else {
                projection = MessageContract.MessageTable.PROJECTION_COMPAT;
            }
        }

        MessageValue message = null;
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    message = new MessageValue(context, cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor",
                    Logger2.methodName());
        }

        return message;
    }

    /**
     * Adds at most one body, after contacts and attachments are loaded; returns null when the
     * message is not found.
     */
    public static MessageValue loadWithBody(Context context, long mid, boolean isSyncAdapter) {
        MessageValue message = loadWithAttachments(context, mid, isSyncAdapter);
        if (message != null) {
            MessageBodyValue body = MessageBodyValue.getForMessage(context, mid);
            if (body != null) {
                message.addBody(body);
            }
        }
        return message;
    }

    /**
     * Whatever isSyncAdapter is, the contact and attachment loaders receive only the context and
     * the id.
     */
    public static MessageValue loadWithAttachments(Context context, long mid, boolean isSyncAdapter) {
        MessageValue message = loadById(context, mid, isSyncAdapter);
        if (message != null) {
            message.refreshContacts(context);
            message.refreshAttachments(context);
        }
        return message;
    }

    /**
     * The profile key is the extras key written by copyProfileAndIds, not a table column. Keys
     * that are absent leave the current field values.
     */
    private void readIds(ContentValues values) {
        if (values.containsKey("com.garrobex.extras.profile.id")) {
            profileId = values.getAsLong("com.garrobex.extras.profile.id");
        }
        if (values.containsKey("_id")) {
            id = values.getAsLong("_id");
        }
        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }
        if (values.containsKey("folder_id")) {
            folderId = values.getAsLong("folder_id");
        }
    }

    /**
     * An unknown count (-1) is stored as 0.
     */
    private void putAttachmentCount(ContentValues values) {
        values.put("attachment_count",
                attachmentCount == -1 ? 0 : attachmentCount);
    }

    // Counts attachments that are not inline images or inline signature parts
    public static int countNonInlineAttachments(List<MessageAttachmentValue> attachments) {
        // An attachment is left out only when it has flag 2048 and a mime type starting with
        // image/ or one of the pkcs7/p7m prefixes. For example, image/png with the flag is
        // skipped, while image/png without it, or application/pdf with it, is counted. A null mime
        // type is always counted.
        int count = 0;
        for (MessageAttachmentValue attachment : attachments) {
            if (attachment.mimeType == null
                    || !attachment.hasFlag(2048)
                    || !(attachment.mimeType.startsWith("image/")
                        || attachment.mimeType.startsWith("application/pkcs7-signature")
                        || attachment.mimeType.startsWith("application/pkcs7-mime")
                        || attachment.mimeType.startsWith("application/x-pkcs7-mime")
                        || attachment.mimeType.startsWith("application/p7m"))) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Copies keys under the same names readIds reads. With a null context no profile key is added,
     * so profileId keeps -1.
     */
    private void copyProfileAndIds(Context context,Cursor cursor, ContentValues values) {
        if (context != null) {
            ProfileValue profile = ProfileManager.getProfileFromCursor(context, cursor);
            if (profile != null) {
                values.put("com.garrobex.extras.profile.id", profile.serialNumber);
            }
        }

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "remote_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "folder_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "account_id");
    }

    @SuppressWarnings("ConstantConditions")
    private String getStringOrDefault(ContentValues values, String key, String defaultStr) {
        // Uses toString, so a non-string value still reads as text; only a missing or null value
        // gets the default.
        Object valueObj = values.get(key);
        return (valueObj != null) ? valueObj.toString() : defaultStr;
    }

    /**
     * Unlike readIds, these fields are always assigned. A key missing from values sets the field
     * to null, or to "" for sender, sender address and subject.
     */
    private void readStringFields(ContentValues values) {
        mimeType = values.getAsString("mime_type");
        conversationServerId = values.getAsString("conversation_server_id");
        conversationMimeType = values.getAsString("conversation_mime_type");
        sender = getStringOrDefault(values, "sender", "");
        senderAddress = getStringOrDefault(values,"sender_address", "");
        subject = getStringOrDefault(values, "subject", "");
        remoteId = values.getAsString("remote_id");

        meetingInfo = values.getAsString("meeting_info");
        messageClass = values.getAsInteger("message_class");
        messageMimeUri = values.getAsString("message_mime_uri");
        priorityState = values.getAsLong("priority_state");
        String categoriesString = values.getAsString("categories");
        // Arrays.asList gives a fixed-size list backed by the split array, so add or remove on the
        // list returned by getCategories then throws UnsupportedOperationException.
        if (categoriesString != null) {
            categories = Arrays.asList(categoriesString.split(","));
        }

        sync1 = values.getAsString("sync1");
        sync2 = values.getAsString("sync2");
        sync3 = values.getAsString("sync3");
        sync4 = values.getAsString("sync4");
        sync5 = values.getAsString("sync5");
    }

    /**
     * Starts with set 64 and clear 128 for read. For unread, the three XORs swap the two values,
     * giving set 128 and clear 64. buildStateContentValues then adds the opposite bit of the pair
     * as well.
     */
    public static int markAsRead(Context context, Uri uri, boolean read) {
        Logger2.debug(TAG, "setRead: %s", uri.toString());
        long read_flag_set = 64L;
        long read_flag_clear = 128L;

        if (!read) {
            read_flag_set ^= read_flag_clear;
            read_flag_clear ^= read_flag_set;
            read_flag_set ^= read_flag_clear;
        }

        return updateStateFlags(context, uri, read_flag_set, read_flag_clear);
    }

    /**
     * Builds the "state" update; keeps the 0x40/0x80 bits and the priority bits
     * mutually exclusive.
     * @param flagsToSet - state flags to set
     * @param flagsToClear - state flags to clear
     */
    public static ContentValues buildStateContentValues(long flagsToSet, long flagsToClear) {
        // Clearing one of 0x40 and 0x80 sets the other, and setting one clears the other. For
        // example, set 0x80 with clear 0 becomes set 0x80, clear 0x40. The clear-side check comes
        // first and reads only the caller's clear mask.
        long bitsToSet = flagsToSet;
        if ((flagsToClear & 0x80L) != 0) {
            bitsToSet |= 0x40L;
        } else if ((flagsToClear & 0x40L) != 0) {
            bitsToSet |= 0x80L;
        }

        if ((flagsToSet & 0x80L) != 0) {
            flagsToClear |= 0x40L;
        } else if ((flagsToSet & 0x40L) != 0) {
            flagsToClear |= 0x80L;
        }

        // Setting one of 0x20000, 0x40000 and 0x80000 adds the other two to the clear mask. If
        // several are set, only the first match in the order 0x20000, 0x80000, 0x40000 decides
        // what is added, and all requested bits stay in the set mask.
        if ((flagsToSet & 0x20000L) != 0) {
            flagsToClear |= 0x40000L;
            flagsToClear |= 0x80000L;
        } else if ((flagsToSet & 0x80000L) != 0) {
            flagsToClear |= 0x40000L;
            flagsToClear |= 0x20000L;
        } else if ((flagsToSet & 0x40000L) != 0) {
            flagsToClear |= 0x80000L;
            flagsToClear |= 0x20000L;
        }

        // Only the formatted string goes into the state column; how set and clear combine is left
        // to BitmaskUtils.formatMask and the provider.
        String mask =
                BitmaskUtils.formatMask("state", bitsToSet, flagsToClear);
        ContentValues result = new ContentValues();
        result.put("state", mask);
        return result;
    }

    /**
     * Merges a change into the pending masks and the local state. A bit in toSet leaves the clear
     * mask and joins the set mask; a bit only in toClear leaves the set mask and joins the clear
     * mask, so later calls override earlier ones bit by bit. For example, with state 0x80,
     * setRead(true) passes set 0x40 and clear 0xC0: the clear mask becomes 0x80, the set mask
     * 0x40, and state 0x40.
     */
    private void applyStateChange(long toSet, long toClear) {
        stateClearBits = (stateClearBits | toClear) & ~toSet;
        stateSetBits = toSet | (stateSetBits & ~toClear);
        state = stateSetBits | (state & ~stateClearBits);
    }

    /**
     * A uri on the message provider's own authority is loaded by its trailing id. Any other uri is
     * looked up through the entity_uri column, returning the first match or null.
     */
    public static MessageValue loadByUri(
            Context context, Uri entityUri, boolean isSyncAdapter) {
        MessageValue message = null;

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (entityUri == null) {
            throw new IllegalArgumentException("entityUri is null");
        }

        if (entityUri.getAuthority().equals(MessageContract.AUTHORITY)) {
            return loadById(context, ContentUris.parseId(entityUri), isSyncAdapter);
        }

        Uri contentUri = SyncUriBuilder.withSyncAdapterFlag(
                MessageContract.MessageTable.CONTENT_URI, isSyncAdapter);
        String[] args = new String[] {entityUri.toString()};
        String[] projection;
        if (UpdateReminder.profileIntentSenderSupported(context)) {
            projection = MessageContract.MessageTable.PROJECTION;
        } else {
            projection = MessageContract.MessageTable.PROJECTION_COMPAT;
        }
        Cursor cursor = context.getContentResolver().query(contentUri, projection,
                "entity_uri=?", args, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    message = new MessageValue(context, cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor",
                    Logger2.methodName());
        }

        return message;
    }


    /**
     * Unlike the no-argument constructor, this starts a pending values map, but entityUri is set
     * only on the field, not added to the map. id stays -1, so saveUpdate updates by entity_uri.
     */
    public static MessageValue createForUri(Uri entityUri) {
        MessageValue message = new MessageValue();
        message.values = new ContentValues();
        message.entityUri = entityUri;
        return message;
    }

    /**
     * Setters of this kind update the field and, when a pending map exists, record the column for
     * the next saveUpdate.
     */
    public void setSync5(String sync5) {
        this.sync5 = sync5;
        if (values != null) {
            values.put("sync5", sync5);
        }
    }

    public void setTimestamp(long timestamp) {
        Logger2.debug(TAG, "setTimeStamp: %d", timestamp);
        this.timestamp = timestamp;
        if (values != null) {
            values.put("timestamp", timestamp);
        }
    }

    public long getState() {
        return state;
    }

    /**
     * Replaces the whole 0x3e field (62 is the same mask) with the matching bits of flags; other
     * bits of flags are dropped.
     */
    public void setDeliveryState(long flags) {
        long flagsToSet = (flags & 0x3eL);
        long flagsToClear = (62L);
        applyStateChange(flagsToSet, flagsToClear);
    }

    /**
     * Keeps only the bits of flags inside the set mask. The clear mask is one of two constants,
     * chosen by whether bit 1L of flags is set.
     */
    public void setSecurityState(long flags) {
        long flagsToSet = (flags & 0x201c1f0001001L);
        long flagsToClear =
                ((flags & 1L) != 0) ?
                        (564882420273409L) :
                        (564882420273153L);
        applyStateChange(flagsToSet, flagsToClear);
    }

    /**
     * An empty or missing uri string gives a null uri. Missing state, dirty, deleted,
     * download_images or attachment_count keys keep the current values, while readStringFields
     * overwrites its fields regardless.
     */
    public void readFromValues(ContentValues values) {
        readIds(values);
        String uriString = values.getAsString("entity_uri");
        entityUri = !TextUtils.isEmpty(uriString) ? Uri.parse(uriString) : null;
        uriString = values.getAsString("conversation_entity_uri");
        conversationEntityUri = !TextUtils.isEmpty(uriString) ? Uri.parse(uriString) : null;
        readTimestamps(values);

        if (values.containsKey("state")) {
            state = values.getAsLong("state");
        }
        if (values.containsKey("body_preview")) {
            bodyPreview = values.getAsString("body_preview");
        }
        if (values.containsKey("dirty")) {
            // Stored as integers; any value other than 1 reads as false.
            dirty = values.getAsInteger("dirty") == 1;
        }
        if (values.containsKey("deleted")) {
            deleted = values.getAsInteger("deleted") == 1;
        }

        readStringFields(values);

        if (values.containsKey("download_images")) {
            downloadImages = values.getAsInteger(
                    "download_images") == 1;
        }

        if (values.containsKey("attachment_count")) {
            attachmentCount = values.getAsInteger("attachment_count");
        }
    }

    public boolean isEncrypted() {
        return (state & StateFlags.ENCRYPTED)
                != 0;
    }

    /**
     * Copies only the columns present in the cursor, then parses them through readFromValues, so
     * cursors, Parcels and plain ContentValues share one parser. conversation_server_id and
     * conversation_mime_type are not copied here, so readStringFields sets them to null.
     */
    public void readFromCursor(Context context, Cursor cursor) {
        ContentValues values = new ContentValues();
        copyProfileAndIds(context, cursor, values);
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "entity_uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "mime_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "conversation_entity_uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "sender");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "sender_address");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "creation_timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "reply_state_timestamp");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "subject");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "body_preview");

        copySyncColumns(cursor, values);

        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values,
                "dirty");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values,
                "deleted");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values,
                "download_images");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "meeting_info");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values,
                "message_class");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "message_mime_uri");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values,
                "attachment_count");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "priority_state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "categories");

        readFromValues(values);
    }

    public boolean isDraft() {
        return (state & StateFlags.DRAFT) != 0;
    }

    public boolean isHidden() {
        return (state & StateFlags.HIDDEN) != 0;
    }

    /**
     * Builds a full row from the fields, unlike the pending map used by saveUpdate. Some columns
     * are added only when not null and others always, so a null mime type or body preview is
     * written as null. Categories are joined with commas, the reverse of readStringFields.
     */
    public ContentValues toContentValues(boolean excludeId) {
        ContentValues values = new ContentValues();

        if (!excludeId) {
            values.put("_id", id);
        }

        if (entityUri != null) {
            values.put("entity_uri", entityUri.toString());
        }

        if (conversationEntityUri != null) {
            values.put("conversation_entity_uri", conversationEntityUri.toString());
        }

        if (conversationServerId != null) {
            values.put("conversation_server_id", conversationServerId);
        }

        if (conversationMimeType != null) {
            values.put("conversation_mime_type", conversationMimeType);
        }

        values.put("mime_type", mimeType);
        values.put("sender", sender);
        values.put("sender_address", senderAddress);
        values.put("timestamp", timestamp);
        values.put("creation_timestamp", creationTimestamp);
        values.put("reply_state_timestamp", replyStateTimestamp);
        values.put("subject", subject);

        values.put("state", state);
        values.put("body_preview", bodyPreview);
        values.put("remote_id", remoteId);
        values.put("folder_id", folderId);
        values.put("account_id", accountId);

        values.put("dirty", dirty ? 1 : 0);
        values.put("deleted", deleted ? 1 : 0);
        putSyncColumns(values);

        values.put("meeting_info", meetingInfo);
        if (messageClass != null) {
            values.put("message_class", messageClass);
        }
        if (messageMimeUri != null) {
            values.put("message_mime_uri", messageMimeUri);
        }
        if (priorityState != null) {
            values.put("priority_state", priorityState);
        }
        values.put("categories", TextUtils.join(",", categories));

        putAttachmentCount(values);
        return values;
    }

    public boolean isOutgoing() {
        return (state & StateFlags.OUTGOING) != 0;
    }

    /** A message on its way out or sent. */
    public boolean isSent() {
        return isOutgoing();
    }

    /** A message that came in: neither outgoing nor a draft. */
    public boolean isReceived() {
        return !isOutgoing() && !isDraft();
    }

    /** User rules look at saved, visible messages only: not drafts, not hidden ones. */
    public boolean isEligibleForRules() {
        return !isDraft() && !isHidden();
    }

    /**
     * Sends only the pending columns plus the folded state mask. The row is found by id when
     * known, else by entity_uri. With neither, or with no pending map, nothing is written and 0 is
     * returned.
     */
    public int saveUpdate(Context context, boolean isSyncAdapter) {
        Logger2.debug(TAG, "update: %d", id);

        int result = 0;
        // Folds the masks into this.values itself; the local variable refers to the same map.
        ContentValues values = buildStateValues();
        if (values != null) {
            if (id != -1) {
                Logger2.debug(TAG, "update: %d", id);

                Uri uri = SyncUriBuilder.buildIdUri(
                        MessageContract.MessageTable.CONTENT_URI, id, isSyncAdapter);
                result = context.getContentResolver().update(uri, values, null, null);

            } else if (entityUri != null) {
                Logger2.debug(TAG, "update: %s", entityUri.toString());

                // The id branch passes the flag to SyncUriBuilder, while this branch picks the
                // sync content uri directly.
                Uri targetUri = isSyncAdapter
                        ? MessageContract.MessageTable.SYNC_CONTENT_URI
                        : MessageContract.MessageTable.CONTENT_URI;

                String[] args = new String[] {entityUri.toString()};
                result = context.getContentResolver().update(targetUri, values,
                        "entity_uri=?", args);

            } else {
                Logger2.debug(TAG, "update: failed");
            }
        }

        // Pending column values are dropped only after a row was updated, so a failed save keeps
        // them for a retry. The state masks are dropped together with them.
        if (result > 0) {
            this.values = new ContentValues();
            stateSetBits = 0;
            stateClearBits = 0;
        }

        return result;
    }

    public boolean isSeen() {
        return (state & StateFlags.SEEN) != 0;
    }

    // when handling message attachment has changed - can be added, removed or updated.
    protected void updateAttachmentState() {
        // Recounts from the list in memory, so a count read from the row is replaced by the count
        // of the loaded attachments. State bit 65536 follows the count: set when it is above 0,
        // cleared at 0.
        attachmentCount = countNonInlineAttachments(attachments);

        if (values != null) {
            values.put("attachment_count", attachmentCount);
        }

        if (attachmentCount > 0) {
            markStateSet(65536L);
        } else {
            clearStateFlags(65536L);
        }
    }

    public boolean isReadOnly() {
        return (state & StateFlags.READ_ONLY) != 0;
    }

    public boolean isUnsaved() {
        return id == -1;
    }

    public boolean isPriority() {
        return (state & StateFlags.PRIORITY) != 0;
    }

    public boolean isUnread() {
        return (state & 0x80L) != 0;
    }

    public boolean isDownloadPending() {
        return (state & StateFlags.DOWNLOAD_PENDING)
                != 0;
    }

    public boolean isForwarded() {
        return (state & StateFlags.FORWARDED) !=0;
    }

    protected List<MessageAttachmentValue> loadAttachments(Context context) {
        return MessageAttachmentValue.getForMessage(context, id);
    }

    /**
     * Setting the count to 0 first lets a saved message with an unknown count pass
     * ensureAttachmentsInitialized. An unsaved message loads nothing and ends with an empty list.
     */
    public void refreshAttachments(Context context) {
        if (attachments != null) {
            attachments.clear();
        } else {
            attachments = new ArrayList<MessageAttachmentValue>();
        }

        attachmentCount = 0;
        if (!isUnsaved()) {
            addAttachments(loadAttachments(context));
        }

        updateAttachmentState();
    }

    // Only a single body is loaded.
    public void refreshBodies(Context context) {
        // The list is cleared before loading, so a missing body leaves it empty.
        bodies.clear();
        MessageBodyValue body = MessageBodyValue.getForMessage(context, id);
        if (body != null) {
            addBody(body);
        }
    }

    public void refreshContacts(Context context) {
        // reload the stored contacts of this message
        contacts.clear();
        // Contacts are neither counted nor reflected in state, unlike attachments.
        addContacts(MessageContactValue.getForMessage(context, id));
    }

    /**
     * Each add recounts all attachments and updates the attachment state bit.
     */
    public void addAttachment(MessageAttachmentValue attachment) {
        ensureAttachmentsInitialized();

        attachments.add(attachment);
        updateAttachmentState();
    }

    /**
     * Ties the body to the current id, so a body added before setId keeps the earlier id (-1 for
     * an unsaved message).
     */
    public void addBody(MessageBodyValue body) {
        body.messageId = id;
        bodies.add(body);
    }

    public void setAccountId(long accountId) {
        Logger2.debug(TAG, "setAccountId: %d", accountId);
        this.accountId = accountId;
        if (values != null) {
            values.put("account_id", accountId);
        }
    }

    public void addContact(MessageContactValue contact) {
        contacts.add(contact);
    }

    public void addAttachments(List<MessageAttachmentValue> attachmentList) {
        ensureAttachmentsInitialized();
        for (MessageAttachmentValue attach : attachmentList) {
            attachments.add(attach);
        }
        updateAttachmentState();
    }

    /**
     * The set mask and the clear constant cover the same two bits (0xc000000000000), so this
     * replaces that field with the matching bits of bitsToSet.
     */
    public void setBodyDownloadState(long bitsToSet) {
        long stateBits = bitsToSet & 0xc000000000000L;
        Logger2.info(TAG, "setBodyDownloadState: mId: %d bitsToSet: %s", id,
                describeStateBits(bitsToSet));
        applyStateChange(stateBits, 3377699720527872L);
    }

    public void addContacts(List<MessageContactValue> contactList) {
        contacts.addAll(contactList);
    }

    /**
     * Keeps the given list itself, not a copy. The pending column and state bit 1L << 56 are
     * recorded only when a pending map exists.
     */
    public void setCategories(List<String> categories) {
        this.categories = categories;
        if (values != null) {
            values.put("categories", String.join(",", categories));
            markStateSet(72057594037927936L);
        }
    }

    public void setServerConversationId(String conversationServerId) {
        Logger2.debug(TAG, "setServerConversationId: %s", conversationServerId);
        this.conversationServerId = conversationServerId;
        if (values != null) {
            values.put("conversation_server_id", conversationServerId);
        }
    }

    /**
     * Leaves the count at 0 and clears the attachment state bit, which also allows adding
     * attachments to a saved message whose count was unknown.
     */
    public void clearAttachments() {
        if (attachments != null) {
            attachments.clear();
        }
        updateAttachmentState();
    }

    /**
     * The state change depends on isDraft() at call time, so changing the draft bit before or
     * after this call yields different masks.
     */
    public void setFolderId(Long folderId, long folderType) {
        Logger2.debug(TAG, "setFolderId: %d", folderId);
        this.folderId = folderId;
        if (values != null) {
            values.put("folder_id", folderId);
        }

        long [] masks = computeFlagMasks(folderType, isDraft());
        applyStateChange(masks[0], masks[1]);
    }

    public void clearBodies() {
        if (bodies != null) {
            bodies.clear();
        }
    }

    public void setId(long id) {
        Logger2.debug(TAG, "setId: %d", id);
        this.id = id;
        if (values != null) {
            values.put("_id", id);
        }
    }

    /**
     * Clears only; no bit is set.
     */
    public void clearStateFlags(long mask) {
        applyStateChange(0, mask);
    }

    /**
     * Replaces the 0xc00 field (3072 is the same mask) with the matching bits of stateBits;
     * getSendState reads the same bits back.
     */
    public void setSendState(long stateBits) {
        applyStateChange((stateBits & 0xc00L),
                3072L);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (values != null) {
            values.put("dirty", dirty);
        }
    }

    /**
     * Clears every bit of the fixed constant, then sets those bits of stateBits that fall inside
     * the mask getLoadedState reads.
     */
    public void setLoadedState(long stateBits) {
        Logger2.info(TAG, "setLoadedState: mId: %d bitsToSet: %s", id,
                describeStateBits(stateBits));
        applyStateChange(stateBits & 0x1c00000000000L,
                3870280929771520L);
    }

    public void setMeetingInfo(String meetingInfo) {
        this.meetingInfo = meetingInfo;
        if (values != null) {
            values.put("meeting_info", this.meetingInfo);
        }
    }

    // Attachment count of all non-inline attachments
    public int getAttachmentCount() {
        return this.attachmentCount;
    }

    public void setMessageClass(Integer messageClass) {
        this.messageClass = messageClass;
        if (values != null) {
            values.put("message_class", this.messageClass);
        }
    }

    // Number of loaded attachments. -1 means not known
    public int getLoadedAttachmentCount() {
        // Returns -1 while the count is unknown, even if a list exists. Otherwise the size
        // includes inline attachments, unlike getAttachmentCount.
        return attachmentCount < 0 || attachments == null ? -1 : attachments.size();
    }

    public void setMessageMimeUri(String messageMimeUri) {
        this.messageMimeUri = messageMimeUri;
        if (values != null) {
            values.put("message_mime_uri", this.messageMimeUri);
        }
    }

    /**
     * Returns the live list; changing it directly skips the count and state update that
     * addAttachment does.
     */
    public List<MessageAttachmentValue> getAttachments() {
        return attachments;
    }

    public void setMimeType(String mimeType) {
        Logger2.debug(TAG, "setMimeType: %s", mimeType);
        this.mimeType = mimeType;
        if (values != null) {
            values.put("mime_type", mimeType);
        }
    }

    public List<MessageBodyValue> getBodies() {
        return bodies;
    }

    public List<String> getCategories() {
        return categories;
    }

    public List<MessageContactValue> getContacts() {
        return this.contacts;
    }

    /**
     * Sets 0x40 for read or 0x80 for unread, and clears the other bit of the pair (192 is 0xc0).
     */
    public void setRead(boolean isRead) {
        Logger2.debug(TAG, "setRead: %s", isRead ? "#t" : "#f");

        long readFlagSet = 128L;

        if (isRead) {
            readFlagSet = 64L;
        }

        applyStateChange(readFlagSet & 0xc0L,
                192L);

    }

    /**
     * Returns a new list in contact order, empty when none match.
     */
    public List<MessageContactValue> getContactsByType(int contactType) {
        ArrayList<MessageContactValue> result = new ArrayList<MessageContactValue>();
        for (int i = 0; i < contacts.size(); ++i) {
            MessageContactValue contact = contacts.get(i);
            if (contact.fieldType == contactType) {
                result.add(contact);
            }
        }
        return result;
    }

    public void setRemoteId(String remoteId) {
        Logger2.debug(TAG, "setRemoteId: %s", remoteId);
        this.remoteId = remoteId;
        if (values != null) {
            values.put("remote_id", remoteId);
        }
    }

    /**
     * Drops all current bodies, so exactly this one remains.
     */
    public void setBody(MessageBodyValue body) {
        this.bodies.clear();
        body.messageId = id;
        addBody(body);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(
                "MessageValue{id='" + id + "', acount id='" + accountId
                + "', attachment noninline count='" + attachmentCount + "'}\n");
        for (MessageAttachmentValue attachment : attachments) {
            str.append(attachment);
            str.append("\n");
        }
        return str.toString();
    }

    /**
     * Returns the same map saveUpdate would send; calling it also folds the masks into that map,
     * as saveUpdate does.
     */
    public ContentValues getPendingValues() {
        return buildStateValues();
    }

    /**
     * readReceiptRequested is transient and is not read from any row here, so this stays false
     * unless a caller sets the flag.
     */
    public boolean requiresReadReceipt() {
        return readReceiptRequested && isUnread();
    }

    /** Loads the messages of this message's conversation (see getMessages). */
    public void loadMessages(Context context) {
        // Goes through the deprecated helper, so it queries with the current profile.
        conversationMessages = conversationEntityUri == null ? new ArrayList<MessageValue>()
                : getMessagesForConversationUri(context, conversationEntityUri, false);
    }

    public List<MessageValue> getMessages() {
        return conversationMessages;
    }

    /**
     * Passing the same mask as both set and clear sets those bits, because applyStateChange
     * removes them from the clear mask.
     */
    public void markStateSet(long bitmask) {
        applyStateChange(bitmask, bitmask);
    }

    public Long getFolderId() {
        return folderId;
    }

    public long getSendState() {
        return state & 0xc00L;
    }

    public void setSubject(String subject) {
        Logger2.debug(TAG, "setSubject: %s", subject);
        this.subject = subject;
        if (values != null) {
            values.put("subject", subject);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the full row including the id, then contacts, bodies and attachments in that
        // order; the Parcel constructor reads them back in the same order.
        ContentValues values = toContentValues(false);
        values.writeToParcel(dest, flags);

        dest.writeList(contacts);
        dest.writeList(bodies);
        dest.writeList(attachments);
    }

    public long getLoadedState() {
        return state & 0x1c00000000000L;
    }

    public void setSync1(String sync1) {
        this.sync1 = sync1;
        if (values != null) {
            values.put("sync1", sync1);
        }
    }

    public void setSync2(String sync2) {
        this.sync2 = sync2;
        if (values != null) {
            values.put("sync2", sync2);
        }
    }

    public void setSync3(String sync3) {
        this.sync3 = sync3;
        if (values != null) {
            values.put("sync3", sync3);
        }
    }

    /**
     * Rebuilds the fields from the row and leaves values null, so the copy records no pending
     * changes. The attachment count is then recomputed from the parcelled list, replacing the
     * stored count.
     */
    public MessageValue(Parcel in) {
        ContentValues values = ContentValues.CREATOR.createFromParcel(in);
        readFromValues(values);

        contacts = new ArrayList<MessageContactValue>();
        in.readList(contacts, MessageContactValue.class.getClassLoader());
        bodies = new ArrayList<MessageBodyValue>();
        in.readList(bodies, MessageBodyValue.class.getClassLoader());
        attachments = new ArrayList<MessageAttachmentValue>();
        in.readList(attachments, MessageAttachmentValue.class.getClassLoader());

        updateAttachmentState();
    }
}
