/*
 * Mirrors the device's SMS and MMS messages from the last 90 days into the app's message provider
 * under one account, and keeps each stored row's state flags in step with the telephony provider.
 * performSync reads SMS and then MMS from the telephony provider, reads the matching stored rows,
 * and passes each pair to compareCursors. Its overridden callbacks queue one of three things: an
 * insert of a message row followed by participant rows linked to it by back reference, a delete of
 * a stored row, or a rewrite of the state column. accountId, the folderId set by createMmsFolder
 * and the SIM manager feed every insert. The static postUpgrade wipes an account whose Version
 * attribute is below 4.
 */
package com.garrobex.pim.providers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Patterns;

import app.common.ContactLookup;
import app.common.Logger2;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.message.provider.AccountCache;
import com.garrobex.runtimepermissions.PermissionManager;

import folder.util.SyncUriBuilder;

import infrastructure.PluralIds;
import infrastructure.receivers.SimSubscriptionCallback;
import infrastructure.StringIds;
import infrastructure.StyleResources;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An observer for text messages, including both SMS and MMS. It first takes a snapshot of the
 * local messaging provider first, then sync that snapshot with the application's
 * database.
 */
@TargetApi(23)
public class TextMessageProvider extends PimContentObserverBase implements SimSubscriptionCallback {

    private static final String LOG_TAG = "TextMsgContentObserver";

    // DEFAULT_SORT_ORDER for Uri queries that are sorted by _id (descending)
    private static final String DECREASING_ID_SORT_ORDER = "_id DESC ";

    // DEFAULT_SORT_ORDER for source Uri queries that are sorted by _id (descending)
    private static final String DECREASING_REMOTE_ID_SORT_ORDER = "CAST(remote_id as INTEGER) DESC ";

    // DEFAULT_SORT_ORDER for destination Uri queries that are sorted by _id (ascending)
    private static final String INCREASING_REMOTE_ID_SORT_ORDER = "CAST(remote_id as INTEGER)";

    /**
     * Columns read from the app's stored message rows. remote_id holds the telephony _id, sync1
     * holds "SMS", "MMS" or "GMS", and state and dirty feed isEqual and onChanged.
     */
    static final String[] ITEM_PROJECTION = new String[] {
            "_id",
            "remote_id",
            "state",
            "sync1",
            "dirty"
    };

    /**
     * PhoneLookup columns for getDisplayAddress, which reads only NUMBER from the first matching
     * contact.
     */
    private static final String[] PHONE_PROJECTION = new String[]{
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.NUMBER
    };

    static final String SMS_ADDRESS = "address";
    private static final String MMS_ADDR_ADDRESS = "address";

    private static final String SMS_SUBJECT = "subject";
    private static final String SMS_BODY = "body";
    static final String SMS_DATE = "date";
    static final String SMS_TYPE = "type";

    private static final String MMS_SUBJECT = "sub";
    private static final String MMS_CT_L = "ct_l";
    private static final String MMS_DATE = "date";

    /**
     * An address with this suffix marks a thread whose single recipient is an RCS group. Its local
     * part carries an encoded group name that decodeRcsGroupName reads.
     */
    private static final String RCS_GROUP_ADDRESS_SUFFIX = "@rcs.google.com";

    /**
     * Base SMS columns. The sync reads SMS_SUB_PROJECTION instead, which adds the subscription id
     * column.
     */
    static final String[] SMS_PROJECTION = new String[] {
            BaseColumns._ID,
            SMS_ADDRESS,
            SMS_SUBJECT,
            SMS_BODY,
            SMS_DATE,
            Telephony.TextBasedSmsColumns.THREAD_ID,
            Telephony.TextBasedSmsColumns.READ,
            SMS_TYPE
    };

    static final String[] MMS_PROJECTION = new String[] {
            BaseColumns._ID,
            MMS_CT_L,
            MMS_SUBJECT,
            MMS_DATE,
            Telephony.TextBasedSmsColumns.THREAD_ID,
            Telephony.TextBasedSmsColumns.READ,
            Telephony.BaseMmsColumns.CONTENT_TYPE,
            Telephony.BaseMmsColumns.MESSAGE_BOX,
            Telephony.BaseMmsColumns.MESSAGE_ID
    };

    // Projections including the subscription id column
    static final String SMS_SUBSCRIPTION_ID = "sub_id";
    private static final String MMS_SUBSCRIPTION_ID = "sub_id";
    /**
     * The constructor chooses this projection for every SMS query. getSimInfo reads
     * SMS_SUBSCRIPTION_ID through getColumnIndexOrThrow, so with a projection lacking it sync2
     * would be null for every message.
     */
    static final String[] SMS_SUB_PROJECTION = new String[] {
            BaseColumns._ID,
            SMS_ADDRESS,
            SMS_SUBJECT,
            SMS_BODY,
            SMS_DATE,
            Telephony.TextBasedSmsColumns.THREAD_ID,
            Telephony.TextBasedSmsColumns.READ,
            SMS_TYPE,
            SMS_SUBSCRIPTION_ID
    };
    /**
     * The MMS counterpart of SMS_SUB_PROJECTION. isMms recognises an MMS row by the msg_box and
     * m_id columns, which are present here and absent from the SMS projections.
     */
    static final String[] MMS_SUB_PROJECTION = new String[] {
            BaseColumns._ID,
            MMS_CT_L,
            MMS_SUBJECT,
            MMS_DATE,
            Telephony.TextBasedSmsColumns.THREAD_ID,
            Telephony.TextBasedSmsColumns.READ,
            Telephony.BaseMmsColumns.CONTENT_TYPE,
            Telephony.BaseMmsColumns.MESSAGE_BOX,
            Telephony.BaseMmsColumns.MESSAGE_ID,
            MMS_SUBSCRIPTION_ID
    };

    /**
     * Thread columns used by getRecipientAddresses, which splits recipient_ids, and by
     * isGroupMessage, which checks type.
     */
    private static final String[] THREAD_PROJECTION = new String[] {
            Telephony.ThreadsColumns._ID,
            Telephony.ThreadsColumns.RECIPIENT_IDS,
            Telephony.ThreadsColumns.TYPE,
    };

    private static final String[] CANONICAL_ADDRESS_PROJECTION = new String[] {
            BaseColumns._ID,
            Telephony.CanonicalAddressesColumns.ADDRESS
    };

    private static final String[] THREAD_ID_PROJECTION = new String[]{
            "_id",
            "thread_id"
    };

    private static final String[] PARTICIPANTS_PROJECTION = new String[]{
            "_id",
            "participants"
    };

    /**
     * Per-message MMS address columns. addMmsItem reads type to tell the sender row from the
     * others.
     */
    private static final String[] ADDRESS_PROJECTION = {
            "address",
            "type"
    };

    private static final String[] ENTITY_PROJECTION = new String[] {
            "_id",
            "entity_uri",
            "remote_id"
    };

    private static final Uri CONVERSATIONS_URI = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;
    private static final Uri SMS_URI = Uri.parse("content://sms/");
    private static final Uri MMS_URI = Uri.parse("content://mms/");
    private static final Uri MMS_PART_URI = Uri.parse("content://mms/part");
    private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse(
            "content://mms-sms/canonical-addresses");

    /**
     * Folder row id attached to every inserted message as folder_id. createMmsFolder sets it; it
     * stays null until that runs, or when the folder insert returns no uri.
     */
    Long folderId;
    /**
     * Start of the running sync in milliseconds. 0 means no sync is being timed; startSyncTimer
     * checks for this and endSyncTimer restores it.
     */
    private long syncStartTime = 0L;
    private final String[] smsProjection;
    private final String[] mmsProjection;
    /**
     * Source of SIM labels, colours and the active SIM count. It is null when construction threw
     * SecurityException. Every user checks for null and falls back to the app name, a null label
     * or colour -1.
     */
    private SimSubscriptionManager simManager;

    /**
     * Result of loadMmsData: the summary subject, the number of non-text parts, and whether the
     * message is already stored for this account. When it is already stored, the subject and count
     * stay at null and 0.
     */
    private final class MmsData {
        private final String subject;
        private final int attachmentCount;
        private final boolean exists;

        private boolean isExisting() {
            return exists;
        }

        private int getAttachmentCount() {
            return attachmentCount;
        }

        private String getSubject() {
            return subject;
        }

        private MmsData(final String subject, final int attachmentCount, final boolean exists) {
            this.subject = subject;
            this.attachmentCount = attachmentCount;
            this.exists = exists;
        }
    }

    /**
     * Registers the observer with the base class and sets up the SIM manager with this object as
     * its callback. That lets onSubscriptionsLoaded rename the account once subscriptions are
     * known.
     */
    TextMessageProvider(final Handler handler, final Context context) {
        super(handler,
                context,
                StringIds.APP_NAME, StyleResources.applicationIcon,
                "drawable/pimproviders_ic_sms_white",
                "vnd.android-dir/mms-sms-conversation",
                134217728L,
                "vnd.android-dir/mms-sms-conversation");
        abortRequested = true;

        // Both projections carry the subscription id column that getSimInfo requires.
        smsProjection = SMS_SUB_PROJECTION;
        mmsProjection = MMS_SUB_PROJECTION;

        try {
            simManager = new SimSubscriptionManager(this.context, this);
        } catch (SecurityException ex) {
            Logger2.error(LOG_TAG, ex, "Security Exception ");
            simManager = null;
        }
    }

    /**
     * Checks to see if the MMS already exists in the cp2 database and adds the recipient if not
     * existing, otherwise return.  Removes the ability for duplicate recipients under one message.
     */
    private void addMmsItem(
            final Cursor cursor,
            final int attachmentIndex,
            final ArrayList<ContentProviderOperation> batch,
            final long id,
            final long threadId) {
        Cursor addressCursor = null;
        try {
            // The parts are read and the stored-row check is made before any operation is added.
            // So an already synced MMS leaves the batch untouched, and the caller's back-reference
            // index goes unused.
            MmsData mmsData = loadMmsData(id, threadId);

            if (mmsData.isExisting()) {
                Logger2.debug(LOG_TAG, "addItem MMS %d - already added", id);
                return;
            }

            // A thread counts as a group by its thread type or, failing that, when its only
            // recipient is an RCS group address. A named RCS group still lists that one address as
            // its recipient, while an unnamed group uses the per-message address list below.
            boolean isGroup = isGroupMessage(threadId);
            boolean groupHasName = false;
            if (!isGroup) {
                String[] addresses = getRecipientAddresses(context, threadId);
                if (addresses.length == 1 && isRcsGroupAddress(addresses[0])) {
                    isGroup = true;
                    groupHasName = isRcsGroupName(addresses[0]);
                    Logger2.debug(LOG_TAG, "Detected RCS group message, has name: %s", groupHasName);
                }
            }

            // add the MMS message
            batch.add(ContentProviderOperation
                    .newInsert(MessageContract.MessageTable.messageUri)
                    .withValues(buildMmsValues(
                            cursor,
                            id,
                            threadId,
                            isGroup,
                            mmsData.getSubject(),
                            mmsData.getAttachmentCount())
                    )
                    .build());

            // add the MMS recipient corresponding to the message
            if (!isGroup || groupHasName) {
                // Every thread recipient is added with field_type 1. An entry is null when a
                // recipient id has no canonical address, and such entries are skipped.
                String[] addresses = getRecipientAddresses(context, threadId);
                if (addresses != null) {
                    for (String address : addresses) {
                        if (address != null) {
                            addRecipient(attachmentIndex, address, 1, batch);
                        }
                    }
                }
            } else {
                // For unnamed groups the addresses come from this message's own addr rows, so each
                // participant keeps its sender or receiver role.
                final Uri uri = getMmsAddressUri(id);
                addressCursor = context.getContentResolver().query(
                        uri,
                        TextMessageProvider.ADDRESS_PROJECTION,
                        null,
                        null,
                        null,
                        null);

                if (addressCursor != null) {
                    while (addressCursor.moveToNext()) {
                        final String address = addressCursor.getString(
                                addressCursor.getColumnIndex(TextMessageProvider.MMS_ADDR_ADDRESS));
                        if (address != null) {
                            final int type = addressCursor.getInt(addressCursor.getColumnIndex("type"));
                            // 137 is the PDU header value of the "From" address
                            final boolean isFrom = type == 137;
                            // The sender gets field_type 1 and every other address gets 0, unlike
                            // the thread path above, where all recipients get 1.
                            addRecipient(attachmentIndex, address, isFrom ? 1 : 0, batch);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is logged and swallowed, and operations already appended to the batch
            // stay there.
            Logger2.error(LOG_TAG, ex, "Unable to add MMS contact into MCP");
        } finally {
            if (addressCursor != null) {
                addressCursor.close();
            }
        }
    }

    /**
     * Queues an insert of the SMS row, followed by one participant insert whose message_id
     * back-references the row at attachmentIndex. onLeftOnly sets that index to the batch size
     * before this call. Both inserts are skipped when the row has no address or is already stored.
     */
    private void addSmsItem(
            final Cursor sourceCursor,
            final int attachmentIndex,
            final ArrayList<ContentProviderOperation> batch,
            final long id,
            final long threadId) {

        if (sourceCursor.getString(sourceCursor.getColumnIndex(SMS_ADDRESS)) == null) {
            // Address is not defined for this message, which means it is actually
            // uninstantiated MMS message and we will handle it as part of MMS
            return;

        } if (smsItemExists(id, threadId)) {
            // SMS is already synced
            return;

        }

        // add the sms message
        batch.add(ContentProviderOperation
                .newInsert(MessageContract.MessageTable.messageUri)
                .withValues(buildSmsValues(sourceCursor, id, threadId))
                .build());

        // add the sms recipient corresponding to the message
        batch.add(ContentProviderOperation
                .newInsert(MessageContract.ParticipantTable.participantUri)
                .withValues(buildSmsContactValues(sourceCursor))
                .withValueBackReference("message_id", attachmentIndex)
                .build());
        Logger2.debug(LOG_TAG, "addSmsItem: %d added", id);
    }

    /**
     * Only remote_id is named here. getTargetCursor, whose cursors reach syncCursors, queries the
     * fuller ITEM_PROJECTION.
     */
    @Override
    protected String[] getDestProjection() {
        return new String[]{
                "remote_id"
        };
    }

    @Override
    protected String[] getSourceProjection() {
        // SMS and MMS have different columns, so we need to override this method and merge
        // the queries for SMS and MMS in
        return new String[]{
                BaseColumns._ID
        };
    }

    @Override
    protected String getProviderAuthority() {
        return MessageContract.authority;
    }

    /**
     * Returns this account's rows ordered by the numeric value of remote_id, so "10" sorts after
     * "9" rather than before it as text would.
     */
    @Override
    protected Cursor queryDestination() {
        return context.getContentResolver().query(
                MessageContract.MessageTable.messageUri,
                ITEM_PROJECTION,
                "account_id=?",
                new String[] { String.valueOf(accountId) },
                INCREASING_REMOTE_ID_SORT_ORDER);
    }

    /**
     * No cursor is returned here. performSync builds the SMS and MMS source cursors itself through
     * getSourceCursor.
     */
    @Override
    protected Cursor querySource() {
        return null;
    }

    /**
     * The Version value 4 matches the level postUpgrade checks, so an account created with it is
     * not wiped by that upgrade path.
     */
    @Override
    protected ContentValues buildAccountAttributes() {
        ContentValues values = new ContentValues();
        values.put("Version", 4);
        return values;
    }

    @Override
    protected Uri getObservedUri() {
        return CONVERSATIONS_URI;
    }

    /**
     * createMmsFolder runs here so folderId is known for later inserts. Until it runs, inserted
     * rows carry a null folder_id.
     */
    @Override
    protected void onAccountRegistered() {
        TextMessageMenuProvider.registerMimeTypes(context);
        MessagingIconRegistry.refreshIcons(context, accountId);
        createMmsFolder();
    }

    /**
     * Queries the system provider for the SMS or the MMS messages of the last 90 days,
     * newest first.
     *
     * @return Returns a source <code>Cursor</code>, or null if an exception is caught.
     */
    private Cursor getSourceCursor(boolean sms) {
        Cursor result = null;
        try {
            if (sms) {
                // Selects SMS rows with a positive thread id and a date within the last 90 days,
                // in milliseconds. The _id DESC order matches the descending remote_id order of
                // getTargetCursor, so both sides are ordered by the same id.
                String destProjection = appendDateFilter("thread_id > 0 ", false);
                result = context.getContentResolver().query(
                        SMS_URI,
                        smsProjection,
                        destProjection,
                        null,
                        DECREASING_ID_SORT_ORDER);
                Logger2.info(LOG_TAG, "SMS src Cursor selection %s", destProjection);

            } else { //mms or rcs
                // Selects MMS rows of the listed message types whose date falls within the last 90
                // days. Their date is stored in seconds, which is why appendDateFilter divides the
                // cutoff by 1000 here.
                String destProjection = appendDateFilter("m_type in (128, 130, 132)", true);
                result = context.getContentResolver().query(
                        MMS_URI,
                        mmsProjection,
                        destProjection,
                        null,
                        DECREASING_ID_SORT_ORDER);
                Logger2.info(LOG_TAG, "MMS src Cursor selection %s", destProjection);

            }
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex, "Unable to get SMS/MMS source cursor");
        }
        return result;
    }

    /**
     * Queries the synced SMS or MMS messages of this account from the application's database,
     * sorted by decreasing remote id.
     *
     * @return Returns a destination <code>Cursor</code> that contains all the info needed to
     * compare against the source <code>Cursor</code>. If an exception is caught then null is
     * returned.
     */
    private Cursor getTargetCursor(boolean sms) {
        Cursor result = null;
        try {
            String destSelection;
            String[] selectionParams;
            // SMS rows are those tagged "SMS" in sync1. MMS rows include both the "MMS" and the
            // "GMS" (group) tags, matching what buildSmsValues and buildMmsValues write.
            if (sms) {
                selectionParams = new String[] { String.valueOf(accountId), "SMS" };
                destSelection = "account_id=? AND sync1=?";
            } else {
                selectionParams = new String[] { String.valueOf(accountId), "MMS", "GMS" };
                destSelection = "account_id=? AND (sync1=? OR sync1=?)";
            }

            result = context.getContentResolver().query(
                    MessageContract.MessageTable.messageQueryUri,
                    ITEM_PROJECTION,
                    destSelection,
                    selectionParams,
                    DECREASING_REMOTE_ID_SORT_ORDER);
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex, "Unable to get SMS target cursor");
            result = null;
        }
        return result;
    }

    /**
     * Returns true when at least one stored row matches. A null cursor or a query exception counts
     * as not found, so the caller goes on to insert the message.
     */
    private boolean itemExists(final String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {

            cursor = context.getContentResolver().query(
                    MessageContract.MessageTable.messageQueryUri,
                    ITEM_PROJECTION,
                    selection,
                    selectionArgs,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }

        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex, "Failed to get Cursor");
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    private boolean smsItemExists(final long id, final long threadId) {
        // A stored SMS is matched on three values: its telephony _id, the conversation URI built
        // from threadId, and the "SMS" tag. buildSmsValues writes these same values as remote_id,
        // entity_uri and sync1.
        final String entityUri = ContentUris.withAppendedId(CONVERSATIONS_URI, threadId).toString();
        final boolean exists = itemExists(
                "mime_type='vnd.android-dir/mms-sms'  AND remote_id=? AND entity_uri=? AND sync1=?",
                new String[] { String.valueOf(id),
                        entityUri,
                        "SMS" }
        );
        Logger2.debug(LOG_TAG, "smsItemExists=%b, id=%d", exists, id);

        return exists;
    }

    private boolean mmsItemExists(final long id, final long threadId) {
        // Uses the same match as smsItemExists but accepts either MMS tag, since buildMmsValues
        // writes "GMS" for group threads and "MMS" otherwise.
        final String entityUri = ContentUris.withAppendedId(CONVERSATIONS_URI, threadId).toString();
        final boolean exists = itemExists(
                "mime_type='vnd.android-dir/mms-sms'  AND remote_id=? AND entity_uri=? AND (sync1=? OR sync1=?)",
                new String[] { String.valueOf(id),
                        entityUri,
                        "MMS",
                        "GMS" }
        );
        Logger2.debug(LOG_TAG, "mmsItemExists=%b, id=%d", exists, id);

        return exists;
    }

    /**
     * Reads the parts of an MMS message to build its subject and count its attachments.
     */
    private MmsData loadMmsData(final long id, final long threadId) {
        Cursor partCursor = null;
        String subject = null;
        boolean exists = false;
        int attachmentCount = 0;
        try {
            // The parts of message id are read first. The existence check below only runs when
            // this query returns a cursor, so a null cursor yields exists false with no subject
            // and no attachments.
            partCursor = context.getContentResolver().query(MMS_PART_URI, null, "mid=" + id, null, null);
            if (partCursor != null) {
                exists = mmsItemExists(id, threadId);
                Logger2.verbose(LOG_TAG, "Parts for mid: %s exists: %s", id, exists);
                if (!exists) {
                    final Resources resources = context.getResources();
                    boolean hasText = false;
                    // Parts are read in order. An image then a text part "hi" set the subject
                    // first to the image label, then to "hi", with 1 attachment. A text "hi"
                    // followed by an image keeps "hi", because labels only fill an empty subject.
                    // A non-blank text part always replaces the subject, so the last one wins.
                    while (partCursor.moveToNext()) {
                        final String contentType = partCursor.getString(partCursor.getColumnIndex("ct"))
                                .toLowerCase();
                        Logger2.verbose(LOG_TAG, "Part Content Type: %s", contentType);
                        // Presentation (SMIL) parts are neither counted nor used for the subject.
                        if (contentType.contains("smil")) {
                            Logger2.verbose(LOG_TAG, "Do nothing for 'smil'");
                            continue;
                        }
                        // A vCard counts as an attachment and, if nothing has set the subject yet,
                        // labels the message as a contact.
                        if (contentType.contains("vcard")) {
                            attachmentCount++;
                            if (subject == null) {
                                subject = resources.getString(StringIds.CONTACT_LABEL);
                            }
                            continue;
                        }
                        if (contentType.contains("text")) {
                            final String text = partCursor.getString(partCursor.getColumnIndex("text"));
                            if (StringUtils.isNotBlank(text)) {
                                hasText = true;
                                subject = text;
                            }
                            continue;
                        }
                        // Every other part type counts as an attachment. It sets the subject only
                        // while the subject is still null, using getAttachmentLabel on the
                        // lowercased content type.
                        attachmentCount++;
                        if (subject == null) {
                            subject = getAttachmentLabel(resources, contentType);
                        }
                    }
                    // Without a text part, several attachments are summarized by their count
                    if (!hasText && attachmentCount > 1) {
                        // For example, two images and a SMIL part give attachmentCount 2 and no
                        // text, so the subject becomes the plural count string for 2 instead of
                        // the image label.
                        subject = resources.getQuantityString(PluralIds.ATTACHMENT_COUNT, attachmentCount,
                                attachmentCount);
                    }
                }
            }
            Logger2.verbose(LOG_TAG, "Done MMS Parts.  subject null? %s; attachments: %s",
                    subject == null, attachmentCount);
        } catch (Exception ex) {
            // An exception is logged, and the values gathered up to that point are still returned.
            Logger2.error(LOG_TAG, ex, "Failed to retrieve MMS Data");
        } finally {
            if (partCursor != null) {
                partCursor.close();
            }
        }
        return new MmsData(subject, attachmentCount, exists);
    }

    /**
     * Creates a new participant item with the given individual address.
     */
    private ContentValues buildContactValues(final String address, final int fieldType) {
        // Email addresses get address_type 0 and anything else gets 1. friendly_name is the
        // decoded RCS group name, which is "" for ordinary addresses. A failure part way leaves
        // the values filled so far.
        ContentValues contactValues = new ContentValues();
        try {
            contactValues.put("account_id", accountId);
            contactValues.put("friendly_name", decodeRcsGroupName(address));
            contactValues.put("address", address);
            contactValues.put("field_type",
                    fieldType);
            if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                contactValues.put("address_type", 0);
            } else {
                contactValues.put("address_type", 1);
            }
            Logger2.debug(LOG_TAG, "new MMS contact will be added, account Id= %s, Address = %s ",
                    accountId, address);
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex, "Error creating new mms contact item");
        }
        return contactValues;
    }

    /**
     * Adds a single recipient to the mailbox item's participants table.
     */
    private void addRecipient(
            final int indexToFind,
            final String address,
            final int fieldType,
            final ArrayList<ContentProviderOperation> batch) {

        // Email addresses are stored as given. Other addresses go through contact lookup, so the
        // saved address can be a contact's stored number, a contact name or the raw address.
        String addressToSave = address;
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            addressToSave = getDisplayAddress(
                    context, context.getContentResolver(), address);
        }

        batch.add(ContentProviderOperation
                .newInsert(MessageContract.ParticipantTable.participantUri)
                .withValues(buildContactValues(addressToSave, fieldType))
                .withValueBackReference("message_id", indexToFind)
                .build());
    }

    /**
     * Creates a new SMS contact item.
     */
    private ContentValues buildSmsContactValues(final Cursor sourceCursor) {
        // Unlike buildContactValues, the SMS participant always gets an empty friendly_name and
        // address_type 1. Its address is still resolved through getDisplayAddress.
        ContentValues smsValues = new ContentValues();
        String address = sourceCursor.getString(sourceCursor.getColumnIndex(SMS_ADDRESS));
        String displayAddress = getDisplayAddress(context, context.getContentResolver(), address);

        smsValues.put("account_id", accountId);
        smsValues.put("friendly_name", "");
        smsValues.put("address", displayAddress);
        smsValues.put("address_type", 1);
        smsValues.put("field_type", 1);
        return smsValues;
    }

    /**
     * Return the uri for all the recipients of the MMS message.
     *
     * @param mmsId  The MMS message whose recipient list is to be queried.
     * @return  Return the Uri for all the recipients of the MMS message.
     */
    static Uri getMmsAddressUri(long mmsId) {
        return Uri.parse(String.format(Locale.US,
                "content://mms/%d/addr", mmsId));
    }

    /**
     * Returns the address to be associated with a contact. If the address parameter is a
     * phone number and is associated with a contact, then it will be located and returned. If not
     * the address parameter will be returned. If the address is not associated to a contact, then
     * it will not be modified.
     *
     * @param resolver A ContentResolver.
     * @param address A String approximating a phone number.
     * @return Returns a displayable address String.
     */
    private static String getDisplayAddress(
            final Context context,
            final ContentResolver resolver,
            final String address) {
        // The lookup has two steps. First it takes the number of the first contact matched by
        // PhoneLookup. Failing that, it calls getDisplayAddress(context, address), which returns a
        // contact name or the address itself. A null address returns null without any query.
        String displayAddress = null;
        if (address == null) {
            return null;
        }

        // Look up the address in the contact list
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(address));

        Cursor contactCursor = null;
        try {
            contactCursor = resolver.query(uri, PHONE_PROJECTION, null, null, null);

            if (contactCursor != null && contactCursor.moveToNext()) {
                displayAddress = contactCursor.getString(
                        contactCursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
            }
        } catch (SecurityException ex) {
            // A missing contacts permission is only logged, and the fallback below still runs.
            Logger2.warn(LOG_TAG, "Missing READ_CONTACTS permission in getAddressFromContact");
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex, "Unable retrieve the contact phone number");
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }

        if (displayAddress == null) {
            // Check in the local contacts for number match.
            displayAddress = getDisplayAddress(context, address);
        }
        return displayAddress;
    }


    /**
     * Returns "" for a null address, the contact name from ContactLookup when one is found, and
     * otherwise the address unchanged.
     */
    protected static String getDisplayAddress(final Context context, final String address) {
        String displayName;
        if (address != null) {
            displayName = ContactLookup.lookupContactName(context, address);
        } else {
            Logger2.info(LOG_TAG, "SMS address was null");
            displayName = "";
        }
        if (displayName == null) {
            displayName = address; //not in our contacts, use the phone number
        }
        return displayName;
    }

    /**
     * Builds the account label from the active SIM count. A count of 1 gives slot 0's label, or
     * slot 1's when slot 0 has none. A count of 2 gives both labels joined by ", ". Any other
     * count, or no SIM manager, keeps the app name.
     */
    private String getSimDisplayName(int active) {
        String name = context.getString(StringIds.APP_NAME);
        if (simManager == null)  {
            return name;
        }
        if (active == 1) {
            name = getSimLabel(simManager.getSubscriptionIdForSlot(0));
            if (name == null || name.isEmpty()) {
                name = getSimLabel(simManager.getSubscriptionIdForSlot(1));
            }
        } else if (active == 2) {
            name = getSimLabel(simManager.getSubscriptionIdForSlot(0)) + ", "
                    + getSimLabel(simManager.getSubscriptionIdForSlot(1));
        }

        return name;
    }

    /**
     * Prefers the subscription's display name and falls back to its carrier name when that is null
     * or empty.
     */
    private String getSimLabel(int subscriptionId) {

        if (simManager == null)  {
            return null;
        }

        String displayName = simManager.getDisplayName(subscriptionId);

        if (displayName == null || displayName.isEmpty()) {
            displayName = simManager.getCarrierName(subscriptionId);
        }
        return displayName;
    }

    /**
     * Chooses a label from the MIME prefix. Callers pass the type lowercased, so "IMAGE/JPEG"
     * still matches as an image. Anything other than image, video or audio is labelled as a file.
     */
    private String getAttachmentLabel(final Resources resources, final String contentType) {
        final int id;
        if (contentType.startsWith("image/")) {
            id = StringIds.IMAGE_LABEL;
        } else if (contentType.startsWith("video/")) {
            id = StringIds.VIDEO_LABEL;
        } else if (contentType.startsWith("audio/")) {
            id = StringIds.AUDIO_LABEL;
        } else {
            id = StringIds.FILE_LABEL;
        }

        return resources.getString(id);
    }

    /**
     * Used to grab the canonical phone number associated with a gms recipient-id
     */
    private static String getAddressForRecipientId(final Context context, final String recipientId) {
        // The recipient id is joined into the selection as given. A missing row or a null cursor
        // returns null.
        String address = null;
        Cursor addressCursor = context.getContentResolver().query(CANONICAL_ADDRESSES_URI,
                CANONICAL_ADDRESS_PROJECTION,
                BaseColumns._ID + "=" + recipientId,
                null,
                null
        );

        if (addressCursor != null) {
            try {
                if (addressCursor.moveToFirst()) {
                    address = addressCursor.getString(
                            addressCursor.getColumnIndex(Telephony.CanonicalAddressesColumns.ADDRESS));
                }
            } finally {
                addressCursor.close();
            }
        }

        return address;
    }

    /**
     * Use the thread's provider cursor to grab the recipient ids
     *
     * @return  Return string array of addresses
     */
    static String[] getRecipientAddresses(final Context context, final long threadId) {
        // For example, recipient_ids "3 7" produce two canonical address lookups and a two-element
        // array in the same order. Elements can be null. The result is null when the thread is not
        // found or any step throws.
        Cursor providerCursor = null;
        String[] addresses = null;
        try {
            providerCursor = getThreadCursor(context.getContentResolver(), threadId);
            if (providerCursor != null && providerCursor.moveToFirst()) {

                String recipientIdListString = providerCursor.getString(
                        providerCursor.getColumnIndex(Telephony.ThreadsColumns.RECIPIENT_IDS));
                String[] recipientIds = recipientIdListString.split(" ");
                addresses = new String[recipientIds.length];
                int i = 0;
                for (String recipientId : recipientIds) {
                    String address = getAddressForRecipientId(context, recipientId);
                    addresses[i] = address;
                    i++;
                }
            }
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex,
                    "getRecipientAddresses() - Unable to get recipient address");
        } finally {
            if (providerCursor != null) {
                providerCursor.close();
            }
        }

        return addresses;
    }

    private static Cursor getThreadCursor(
            final ContentResolver resolver,
            final long threadId) {
        Cursor threadCursor = null;
        try {
            // Queries the threads URI with simple=true for the single thread id. The caller owns
            // the returned cursor and must close it; the cursor is null on an exception.
            threadCursor = resolver.query(
                    Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter(
                            "simple", "true").build(),
                    THREAD_PROJECTION,
                    Telephony.ThreadsColumns._ID + "=" + Long.toString(threadId),
                    null,
                    null);

        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex, "getThreadCursor() - Unable to get thread Cursor");
        }

        return threadCursor;
    }

    /**
     * Reads only the thread type column, and any lookup failure reports the thread as not a group.
     */
    private boolean isGroupMessage(final long threadId) {
        Cursor threadCursor = null;
        try {
            threadCursor = getThreadCursor(context.getContentResolver(), threadId);
            if (threadCursor != null && threadCursor.moveToFirst()) {
                int threadType = threadCursor.getInt(threadCursor.getColumnIndex(Telephony.ThreadsColumns.TYPE));
                // thread type 1 is a group thread
                if (threadType == 1) {
                    return true;
                }
            }

        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex, "isGroupMessage() - Unable to check for group Message");
        } finally {
            if (threadCursor != null) {
                threadCursor.close();
            }
        }

        return false;
    }

    private boolean isMms(final Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        // Checks the joined column names as text. The SMS projections here lack both columns, so
        // an SMS cursor built from them is never taken for MMS.
        String columns = Arrays.toString(cursor.getColumnNames());
        final boolean isMms = columns.contains(Telephony.BaseMmsColumns.MESSAGE_BOX)
                && columns.contains(Telephony.BaseMmsColumns.MESSAGE_ID);
        Logger2.debug(LOG_TAG, "isMms - %d - %b", id, isMms);
        return isMms;
    }

    @Override
    protected void onLeftOnly(
            final Cursor sourceCursor,
            final ArrayList<ContentProviderOperation> batch) {
        // The position the next message insert will take in the batch. addSmsItem and addMmsItem
        // use it as the back-reference index for the participant rows they append after that
        // insert.
        int attachmentIndex = batch.size();
        long id = sourceCursor.getLong(sourceCursor.getColumnIndex(BaseColumns._ID));
        long threadId = sourceCursor.getLong(sourceCursor.getColumnIndex(Telephony.TextBasedSmsColumns.THREAD_ID));

        // Messages without a positive thread id are skipped. SMS source rows are already filtered
        // this way by their query, but MMS rows are not.
        if (threadId <= 0) {
            Logger2.warn(LOG_TAG, "addItem: threadId is <= 0 for msgId %d", id);
            return;
        }
        Logger2.debug(LOG_TAG, "addItem: %d", id);

        if (isMms(sourceCursor)) {
            addMmsItem(sourceCursor, attachmentIndex, batch, id, threadId);
        } else {
            addSmsItem(sourceCursor, attachmentIndex, batch, id, threadId);
        }
    }

    @Override
    protected void onRightOnly(
            final Cursor destCursor,
            final ArrayList<ContentProviderOperation> batch) {
        // The _id here is the app's own row id, so the delete targets the stored copy, not the
        // telephony message.
        long localId = destCursor.getLong(destCursor.getColumnIndex(BaseColumns._ID));

        Logger2.debug(LOG_TAG, "removeItem - localId = " + localId);
        // Delete item
        batch.add(ContentProviderOperation.newDelete(
                SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, localId, true)).build());
    }

    @Override
    public void performSync() {
        Logger2.info(LOG_TAG, "sms message is starting to sync.");
        // The permission check comes before the timer starts, so a missing READ_SMS permission
        // leaves syncStartTime untouched.
        if (!PermissionManager.isSystemPermissionGranted(context, Manifest.permission.READ_SMS)) {
            Logger2.warnAlways(LOG_TAG, "Missing READ_SMS permission, stop syncing and return.");
            return;
        }
        startSyncTimer();

        // We should not (re-)sync SMS and MMS when the account is not yet registered.
        if (accountId == 0) {
            // An unregistered account is recognised by accountId 0. The timer is closed so that
            // the next startSyncTimer does not warn.
            endSyncTimer();
            return;
        }

        Cursor sourceCursor = null;
        Cursor destCursor = null;
        Cursor mmsSourceCursor = null;
        Cursor destMmsCursor = null;

        try {

            // check to see if the sync job was canceled or not
            if (!isCancelled2()) {
                // Cancellation is checked before each step, so a cancel skips the remaining
                // queries and compares. Cursors opened so far are closed in finally either way.
                sourceCursor = getSourceCursor(true);
            }

            if (!isCancelled2()) {
                destCursor = getTargetCursor(true);
            }

            if (!isCancelled2()) {
                // SMS pairs are compared before the MMS cursors are even queried. Each pair of
                // cursors reaches compareCursors through syncCursors.
                syncCursors(sourceCursor, destCursor);
            }

            if (!isCancelled2()) {
                mmsSourceCursor = getSourceCursor(false);
            }

            if (!isCancelled2()) {
                destMmsCursor = getTargetCursor(false);
            }

            // check to see if the sync job was canceled or not
            if (!isCancelled2()) {
                syncCursors(mmsSourceCursor, destMmsCursor);
            }

            if (isCancelled2()) {
                Logger2.info(LOG_TAG, "SyncInterrupted");
            }
        } catch (Exception ex) {
            Logger2.warn(LOG_TAG, "error in sync");
        } finally {
            // Each cursor may be null when its step was cancelled or its query failed, hence the
            // separate checks.
            if (sourceCursor != null) {
                sourceCursor.close();
            }
            if (mmsSourceCursor != null) {
                mmsSourceCursor.close();
            }
            if (destCursor != null) {
                destCursor.close();
            }
            if (destMmsCursor != null) {
                destMmsCursor.close();
            }
        }
        endSyncTimer();
    }

    /**
     * Retrieves the necessary information to sync the SMS and MMS messages with
     * the DB.
     *
     * @param sourceCursor The source cursor that contains messages from the provider
     * @param destCursor    The destination table cursor contains information from the DB
     */
    private void syncCursors(
            final Cursor sourceCursor,
            final Cursor destCursor) {
        // Forwards to compareCursors with true as its last argument. The compare callbacks in this
        // class then queue the operations.
        compareCursors(sourceCursor, destCursor, true);
    }

    /**
     * A nonzero start time means the last sync did not reach endSyncTimer. That case is logged,
     * and the start time is overwritten.
     */
    private void startSyncTimer() {
        Logger2.info(LOG_TAG, "Sync started.");
        if (syncStartTime != 0) {
            Logger2.warn(LOG_TAG, "Sync timer sync error!");
        }
        syncStartTime = System.currentTimeMillis();
    }

    /**
     * Logs the elapsed time as now minus syncStartTime, then resets it to 0 for the next
     * startSyncTimer.
     */
    private void endSyncTimer() {
        Logger2.info(LOG_TAG, "Sync complete exe Time %d mSecs", (System.currentTimeMillis() - syncStartTime));
        syncStartTime = 0;
    }

    @Override
    protected Boolean isEqual(final Cursor local, final Cursor remote) {
        // local is the telephony row and remote is the stored row, so the freshly computed state
        // is compared with the stored state column.
        final long localState = computeItemState(local, remote);
        final long remoteState = remote.getLong(remote.getColumnIndex("state"));

        final boolean equalState = localState == remoteState;
        // Example: a read inbox SMS computes 64|2 = 66. A stored row holding 130 (128|2, unread)
        // with dirty 1 differs, and its read bits 64 and 128 differ, so true is returned. With
        // dirty 0 the result is false.
        final boolean isDirty = remote.getInt(remote.getColumnIndex("dirty")) == 1;
        // 0xc0 masks the read and unread flags
        final boolean sameReadFlags = (localState & 0xc0L) == (remoteState & 0xc0L);

        // Differing states are reported as equal only for a dirty item whose read flags differ
        if (!equalState && isDirty && !sameReadFlags) {
            return true;
        }

        return equalState;
    }

    @Override
    protected void onChanged(
            Cursor localCursor,
            Cursor remoteCursor,
            ArrayList<ContentProviderOperation> batch) {
        // The stored row's _id addresses the update. Only the state column is rewritten, using the
        // same computeItemState that isEqual uses.
        long remoteId = remoteCursor.getLong(remoteCursor.getColumnIndex(BaseColumns._ID));
        Uri localUri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, remoteId, true);
        long state = computeItemState(localCursor, remoteCursor);

        Logger2.debug(LOG_TAG, "updateItem - localId = " + remoteId);
        batch.add(ContentProviderOperation.newUpdate(localUri)
                .withValue("state", state)
                .build());
    }

    /**
     * Computes a flag state from a given provider cursor containing the SMS information.
     *
     * @return Returns a flag state based on the cursor data.
     */
    private long computeItemState(
            final Cursor localCursor,
            final Cursor remoteCursor) {

        // For MMS, the 0x10000 bit is copied from the stored state, where buildMmsValues set it
        // from attachmentCount > 0, since parts are not re-read here. The group bit is recomputed
        // from the thread on every compare.
        if (isMms(localCursor)) {
            return computeMmsState(
                    localCursor,
                    (remoteCursor.getLong(remoteCursor.getColumnIndex("state"))
                            & 0x10000L) != 0L,
                    isGroupThread(localCursor.getLong(localCursor.getColumnIndex(Telephony.TextBasedSmsColumns.THREAD_ID))));
        } else {
            return computeSmsState(localCursor);
        }
    }

    /**
     * A thread is a group when its type is 1, or when its only recipient is an RCS group address.
     */
    private boolean isGroupThread(final long threadId) {
        // Uses the same group test as addMmsItem, so a compare yields the group bit the insert
        // wrote as long as the thread has not changed.
        if (isGroupMessage(threadId)) {
            return true;
        }
        String[] addresses = getRecipientAddresses(context, threadId);
        return addresses != null && addresses.length == 1 && isRcsGroupAddress(addresses[0]);
    }

    long computeMmsState(
            final Cursor cursor,
            final boolean containsRecipients,
            final boolean isGroupMessageFlag) {
        // Example: a read MMS in the sent box of a group thread with attachments gives 64 |
        // 0x10000 | 0x100000 | 16 = 1114192. A message box outside the four handled cases adds no
        // box bit.
        final int isRead = cursor.getInt(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.READ));
        final int type = cursor.getInt(cursor.getColumnIndex(Telephony.BaseMmsColumns.MESSAGE_BOX));
        // read : unread
        long state = isRead == 1 ?
                64L :
                128L;

        if (containsRecipients) {
            state |= 0x10000L;
        }

        if (isGroupMessageFlag) {
            state |= 0x100000L;
        }

        switch (type) {
            case Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX:
                state |= 2L; // received
                break;

            case Telephony.BaseMmsColumns.MESSAGE_BOX_SENT:
                state |= 16L; // sent
                break;

            case Telephony.BaseMmsColumns.MESSAGE_BOX_OUTBOX:
                state |= 4L; // pending
                break;

            case Telephony.BaseMmsColumns.MESSAGE_BOX_FAILED:
                state |= 32L; // failed
                break;
        }

        Logger2.debug(LOG_TAG, "computeMmsMessageState, id=%d, state=%d",
                cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)), state);

        return state;
    }

    /**
     * Sets the same read and box bits as computeMmsState, but without the attachment and group
     * bits. Outbox and queued both map to pending (4). For example, an unread inbox SMS gives 128
     * | 2 = 130.
     */
    long computeSmsState(Cursor cursor) {
        final int isRead = cursor.getInt(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.READ));
        final int type = cursor.getInt(cursor.getColumnIndex(SMS_TYPE));

        // read : unread
        long state = isRead == 1 ?
                64L :
                128L;

        switch (type) {
            case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX:
                state |= 2L; // received
                break;

            case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT:
                state |= 16L; // sent
                break;

            case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX:
                state |= 4L; // pending
                break;

            case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED:
                state |= 32L; // failed
                break;

            case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED:
                state |= 4L; // pending
                break;
        }

        Logger2.debug(LOG_TAG, "computeSmsMessageState, id=%d, state=%d",
                cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)), state);

        return state;
    }

    @Override
    public void updateAccountName() {
        // With no SIM manager, the count 0 makes getSimDisplayName return the app name.
        String simLabel = getSimDisplayName(simManager != null ? simManager.getActiveCount() : 0);
        updateAccountName(simLabel);
    }

    @Override
    public void onSubscriptionsLoaded() {
        // Called by the SIM manager once subscriptions are available. It relabels the account from
        // the active SIM count.
        if (simManager == null)  {
            Logger2.warn(LOG_TAG, "SimSubcriptionManager is null");
            return;
        }
        String displayName = getSimDisplayName(simManager.getActiveCount());
        updateAccountName(displayName);
    }

    private void updateAccountName(String accountName) {
        // Finds the account by its type value and renames the first matching row. An id of 0 means
        // no row was found, so nothing is updated.
        String where = "type='" + type + "' ";

        String projection[] = new String[1];
        projection[0] = "_id";

        long id = 0;

        Cursor accountCursor = context.getContentResolver().query(AccountsContract.accountUri, projection, where, null, null);
        if (accountCursor != null) {
            try {
                if (accountCursor.moveToFirst()) {
                    id = accountCursor.getLong(0);
                }
            } finally {
                accountCursor.close();
            }
        }

        if (id != 0) {
            ContentValues contentValues = buildFolderValues(accountName);

            context.getContentResolver().update(
                    AccountsContract.accountUri, contentValues,
                    "_id = " + id, null);
        }
    }

    /**
     * These values update the account row. application_name and display_name take the app name
     * resource, and name takes the SIM label.
     */
    private ContentValues buildFolderValues(final String updatedName) {
        ContentValues folderValues = new ContentValues();
        folderValues.put("application_name", context.getString(appNameRes));
        folderValues.put("display_name", context.getString(appNameRes)); // This will be localized
        folderValues.put("name", updatedName);
        return folderValues;
    }

    ContentValues buildMmsValues(
            final Cursor sourceCursor,
            final long id,
            final long threadId,
            final boolean isGroup,
            final String subject,
            final int attachmentCount) {
        ContentValues values = new ContentValues();
        try {
            // The conversation URI built from threadId serves as both entity_uri and
            // conversation_entity_uri. It is also what mmsItemExists matches on.
            String entityUri = ContentUris.withAppendedId(CONVERSATIONS_URI, threadId).toString();
            // For example, a provider date of 1,000 seconds becomes 1,000,000 milliseconds, the
            // unit SMS timestamps already use.
            long messageDate = sourceCursor.getLong(sourceCursor.getColumnIndex(MMS_DATE)) * 1000; // It is in seconds, not milliseconds
            String jsonSimData = getSimInfo(sourceCursor, true);
            values.put("entity_uri", entityUri);
            values.put("conversation_entity_uri", entityUri);
            values.put("account_id", accountId);
            values.put("subject", subject);
            // The 0x10000 bit is set here from attachmentCount > 0. computeItemState later reads
            // it back from the stored state.
            long state = computeMmsState(sourceCursor, attachmentCount > 0, isGroup);

            // This tag decides which stored rows getTargetCursor and mmsItemExists pick up: "GMS"
            // for groups, "MMS" otherwise.
            if (isGroup) {
                values.put("sync1", "GMS");
            } else {
                values.put("sync1", "MMS");
            }

            values.put("sync2", jsonSimData);
            values.put("timestamp", messageDate);
            values.put("mime_type", "vnd.android-dir/mms-sms");
            values.put("conversation_mime_type", "vnd.android-dir/mms-sms-conversation");
            values.put("state", state);
            values.put("folder_id", folderId);
            values.put("conversation_server_id", threadId);
            // remote_id keeps the telephony _id, which getTargetCursor sorts on and the existence
            // checks match.
            values.put("remote_id", id);

            Logger2.debug(LOG_TAG, "added : msgId = %s, threadId = %d, subject = %s, attachmentCount = %d ",
                    String.valueOf(id), threadId, subject, attachmentCount);
        } catch (Exception ex) {
            // An exception leaves the values filled up to that point, and they are still returned
            // to be inserted.
            Logger2.error(LOG_TAG, ex, "Unable to add MMS");
        }

        return values;
    }

    /**
     * Reuses the first folder row of this account, or otherwise inserts an "MMS" folder. Either
     * way folderId ends up holding the folder's row id, unless the insert returns no uri.
     */
    void createMmsFolder() {
        String projection[] = new String[1];
        projection[0] = "_id";

        boolean mmsFolderExisting = false;

        String where = "account_id=?";

        String[] whereArgs = { Long.toString(accountId) };

        ContentResolver contentResolver = context.getContentResolver();

        Cursor localFolderCursor = contentResolver.query(FolderContract.FolderColumns.folderUri, projection, where, whereArgs, null);

        if (localFolderCursor != null) {
            try {
                if (localFolderCursor.moveToFirst()) {
                    folderId = localFolderCursor.getLong(0);
                    mmsFolderExisting = true;
                }
            } finally {
                localFolderCursor.close();
            }
        }

        // Create the MMS folder
        if (!mmsFolderExisting) {
            ContentValues values = new ContentValues();
            values.put("mime_type", "vnd.android.cursor.item/vnd.bb.mms-folder");
            values.put("name", "MMS");
            values.put("description", "MMS"); // NON-LOCALIZED
            values.put("type", 1);
            values.put("account_id", accountId);
            values.put("capabilities", 0);
            Uri uri = context.getContentResolver().insert(FolderContract.FolderColumns.folderUri, values);

            if (uri != null) {
                // The new row id is read as the second path segment of the returned uri. For
                // example, a two-segment path ending in 12 gives 12.
                folderId = Long.parseLong(uri.getPathSegments().get(1));
            }
        }
    }

    ContentValues buildSmsValues(
            final Cursor sourceCursor,
            final long id,
            final long threadId) {
        ContentValues values = new ContentValues();
        String entityUri = ContentUris.withAppendedId(CONVERSATIONS_URI, threadId).toString();
        // An SMS has no subject of its own, so its body is stored as the subject.
        String subject = sourceCursor.getString(sourceCursor.getColumnIndex(SMS_BODY));
        // SMS dates are already in milliseconds, so, unlike in buildMmsValues, no scaling is
        // applied.
        long messageDate = sourceCursor.getLong(sourceCursor.getColumnIndex(SMS_DATE));
        long state = computeSmsState(sourceCursor);
        String jsonSimData = getSimInfo(sourceCursor, false);
        values.put("entity_uri", entityUri);
        values.put("conversation_entity_uri", entityUri);
        values.put("account_id", accountId);
        values.put("subject", subject);
        values.put("timestamp", messageDate);
        values.put("mime_type", "vnd.android-dir/mms-sms");
        values.put("conversation_mime_type", "vnd.android-dir/mms-sms-conversation");
        values.put("state", state);
        values.put("folder_id", folderId);
        values.put("conversation_server_id", threadId);
        values.put("sync1", "SMS");

        values.put("sync2", jsonSimData);
        values.put("remote_id", id);

        return values;
    }

    /**
     * Throws StringIndexOutOfBoundsException when c does not occur, because indexOf returns -1.
     * decodeRcsGroupName relies on its catch for that case.
     */
    private static String substringBeforeChar(final String str, final char c) {
        return str.substring(0, str.indexOf(c));
    }

    /**
     * Decodes the group name carried in the local part of an RCS group address.
     *
     * @return Returns the group name, or an empty string if there is none.
     */
    static String decodeRcsGroupName(final String remoteGroup) {
        // Non-RCS addresses return "" without decoding, so buildContactValues can call this for
        // any address.
        if (isRcsGroupAddress(remoteGroup)) {
            try {
                // The part before '@' is uppercased and passed to the Base32 decoder. The bytes are read
                // as ASCII, cut at the first 0x1F, and URL-decoded as UTF-8. A missing separator
                // or any decode error yields "".
                String encoded = substringBeforeChar(remoteGroup, '@').toUpperCase(Locale.US);
                byte[] decoded = new Base32().decode(encoded);
                return URLDecoder.decode(
                        substringBeforeChar(new String(decoded, StandardCharsets.US_ASCII), '\u001f'),
                        StandardCharsets.UTF_8.name());
            } catch (Exception ex) {
                Logger2.error(LOG_TAG, ex, "Couldn't decode RCS group name: %s", remoteGroup);
                return "";
            }
        }
        return "";
    }

    /**
     * A group counts as named only when decoding succeeds with a non-empty result.
     */
    private static boolean isRcsGroupName(final String remoteGroup) {
        return !TextUtils.isEmpty(decodeRcsGroupName(remoteGroup));
    }

    /**
     * A null-safe, case-sensitive suffix test, so an uppercased suffix does not match.
     */
    static boolean isRcsGroupAddress(final String address) {
        return address != null && address.endsWith(RCS_GROUP_ADDRESS_SUFFIX);
    }

    private static void clearTextMessageData(ContentResolver contentResolver, String id) {

        Logger2.info(LOG_TAG, "Start clearTextMessageData.");
        // Collects a delete for every stored message of the account and applies them all in one
        // batch. A query failure part way still applies whatever was collected, and an empty batch
        // is never sent.
        ArrayList<ContentProviderOperation> deleteBatch = new ArrayList<ContentProviderOperation>();
        Cursor messageCursor = null;
        try {
            String where = "account_id=?";
            String order = "_id";

            messageCursor = contentResolver.query(
                    MessageContract.MessageTable.messageUri,
                    ITEM_PROJECTION,
                    where,
                    new String[] { id },
                    order
            );

            if (messageCursor != null) {
                while (messageCursor.moveToNext()) {
                    long localId = messageCursor.getLong(messageCursor.getColumnIndex(BaseColumns._ID));

                    // Delete message
                    deleteBatch.add(ContentProviderOperation.newDelete(
                            SyncUriBuilder.buildIdUri(MessageContract.MessageTable.messageUri, localId, true)).build());
                }
            }
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, ex, "Failed to get Cursor and delete text messages");
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }

        if (deleteBatch.size() > 0) {
            try {
                contentResolver.applyBatch(MessageContract.authority, deleteBatch);
            } catch (RemoteException ex) {
                Logger2.error(LOG_TAG, ex, "Unable to reach DB");
            } catch (OperationApplicationException ex) {
                Logger2.error(LOG_TAG, ex, "Failed to delete old Text Message data");
            }
        }

        Logger2.info(LOG_TAG, "Finish clearTextMessageData.");
    }

    /**
     * Finds the message account by the current type, falling back to the older type. An account of
     * the older type is wiped along with its folder and account row. A current account is wiped
     * when its Version attribute is below 4, and the attribute is then written as 4.
     */
    static void postUpgrade(final Context context) {
        Logger2.info(LOG_TAG, "Start postUpgrade.");
        ContentResolver contentResolver = context.getContentResolver();

        String[] projection = new String[1];
        projection[0] = "_id";

        String where = "type=?";
        String type = "vnd.android-dir/mms-sms-conversation";

        long id = -1;

        boolean isOldMimeType = false;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    AccountsContract.accountUri, projection, where, new String[] { type }, null);

            // An empty result is treated like a null one, and the cursor is closed so the fallback
            // query can reuse the variable.
            if (cursor != null && cursor.getCount() == 0) {
                cursor.close();
                cursor = null;
            }

            if (cursor == null) {
                //Check to see if old account information is set to check for upgrade
                type = "vnd.android-dir/mms-sms";
                cursor = contentResolver.query(
                        AccountsContract.accountUri, projection, where, new String[] { type }, null);
                // isOldMimeType is set whenever the fallback query runs, even if it finds no
                // account. In that case id stays -1 and the method returns.
                isOldMimeType = true;
            }

            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            }

        } catch (Exception ex) {
            Logger2.warn(LOG_TAG, "Exception in getting Text Message Account.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (id == -1) {
            return;
        }

        String idString = String.valueOf(id);

        if (isOldMimeType) {
             // Check to see if the old application information is being used
            Logger2.info(LOG_TAG, "Upgrade to new Text Message Mime Type.");
            clearTextMessageData(contentResolver, idString);
            deleteAccountData(contentResolver, idString);
            Logger2.info(LOG_TAG, "Finish postUpgrade.");
            return;
        }

        // A missing Version attribute counts as 0, so such an account is also wiped before the
        // attribute is inserted.
        String versionString = AccountCache.getAccountSettingValue(context, id, "Version");
        int version = versionString == null ? 0 : Integer.parseInt(versionString);

        // After the wipe, the Version attribute for this id is still inserted or updated below.
        if (version < 4) {
            Logger2.warn(LOG_TAG, "Text Message Version increased from %s to %d", versionString,
                    4);
            clearTextMessageData(contentResolver, idString);
            deleteAccountData(contentResolver, idString);
        }

        ContentValues contentValues = new ContentValues();

        // Inserts a row when no attribute exists and updates the existing row when its value is
        // lower. A row already at 4 or above is left alone.
        if (versionString == null) {
            Logger2.info(LOG_TAG, "Add Text Message Version");
            contentValues.put("pim_type", "Message");
            contentValues.put("name", "Version");
            contentValues.put("value", String.valueOf(4));
            contentValues.put("account_key", id);

            contentResolver.insert(AttributeContract.attributeUri, contentValues);
        } else if (version < 4) {
            Logger2.info(LOG_TAG, "Update Text Message Version");
            contentValues.put("value", String.valueOf(4));
            String attributeWhere = "pim_type=? AND name=? AND account_key=?";
            String[] args = new String[3];
            args[0] = "Message"; // NON-LOCALIZED
            args[1] = "Version"; // NON-LOCALIZED
            args[2] = idString;
            contentResolver.update(AttributeContract.attributeUri, contentValues, attributeWhere, args);
        }

        Logger2.info(LOG_TAG, "Finish postUpgrade.");
    }

    /**
     * Deletes folder rows before the account row, and each delete logs only when it removed
     * something.
     */
    private static void deleteAccountData(final ContentResolver contentResolver, String id) {
        // Remove one account, delete folder and account info
        String folderSelection = "account_id=?";
        if (contentResolver.delete(FolderContract.FolderColumns.folderUri, folderSelection, new String[]{id}) > 0) {
            Logger2.info(LOG_TAG, "Deleted PIM folder");
        }
        String accountSelection = "_id=?";
        if (contentResolver.delete(AccountsContract.accountUri, accountSelection, new String[]{id}) > 0) {
            Logger2.info(LOG_TAG, "Deleted PIM account: " + id);
        }
    }

    /**
     * Produces the sync2 JSON, for example
     * {"put":{"subscription_id":"1","sim_name":...,"sim_color":...}} for sub_id "1". A missing
     * column, or a sub_id that is null or not a number, lands in the IllegalArgumentException
     * catch and returns null.
     */
    private String getSimInfo(final Cursor cursor, final boolean isMms) {
        try {
            String rawSubId =  isMms ?
                    cursor.getString(cursor.getColumnIndexOrThrow(
                        MMS_SUBSCRIPTION_ID)) :
                    cursor.getString(cursor.getColumnIndexOrThrow(
                        SMS_SUBSCRIPTION_ID));
            int subId = Integer.parseInt(rawSubId);
            String simName = getSimLabel(subId);
            String simColor = getSimColor(subId);

            JSONObject data = null;
            try {
                // org.json drops a key whose put value is null, so a subscription without a label
                // has no sim_name entry.
                data = new JSONObject();
                JSONObject child = new JSONObject();
                child.put("subscription_id", rawSubId);
                child.put("sim_name", simName);
                child.put("sim_color", simColor);
                data.put("put", child);
            } catch (JSONException ex) {
                data = null;
            }
            return data != null ? data.toString() : null;
        } catch (IllegalArgumentException ex) {
            Logger2.error(LOG_TAG, ex, "Error while looking up SIM subscription ID");
            return null;
        }
    }

    /**
     * Stores the tint as a decimal string, or "-1" when there is no SIM manager.
     */
    private String getSimColor(final int subId) {
        return String.valueOf(simManager != null ? simManager.getIconTint(subId) : -1);
    }

    private String appendDateFilter(final String selection, final boolean oldFormatInSeconds) {
        // only messages of the last 90 days
        Date date = new Date(System.currentTimeMillis() - 7776000000L);
        // The cutoff is now minus 90 × 86,400,000 = 7,776,000,000 ms. For seconds-based MMS dates
        // it is divided by 1000; for example, a cutoff of 5,000,000 ms becomes 5,000.
        long time = date.getTime();
        return new StringBuffer(selection)
                .append(" AND date > " + (oldFormatInSeconds ? time / 1000 : time ))
                .toString();
    }
}
