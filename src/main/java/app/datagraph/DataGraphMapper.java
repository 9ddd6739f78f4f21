/*
 * Translates rows from the legacy message provider (messages, folders, conversations and message
 * contacts) into entity rows of the common datagraph provider, and queues the resulting writes.
 * createProvider builds a ContentSyncManager and registers one UriOperations handler per legacy
 * type name. Each handler converts incoming ContentValues through the static build methods, which
 * rename columns via the four static maps, then adds ContentProviderOperations to the caller's
 * OperationBatch. Legacy state fields are packed into the common state and system_state columns:
 * inserts get literal numbers, while updates get bitmask expressions so untouched bits are kept. A
 * message move relies on putOldFolderUri having stored old_folder_uri in the values before the
 * move_message handler reads and removes it.
 */
package app.datagraph;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import app.common.BitmaskUtils;
import app.common.Logger2;

import content.batch.ContentSyncAnchorTable;
import content.batch.ContentSyncManager;
import content.batch.UriOperations;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import crypto.BatchOperation;
import crypto.OperationBatch;

import app.galsarel.provider.EntityColumns;
import app.galsarel.provider.MessageContract;
import app.galsarel.provider.PackedBits;

import folder.util.CategoryUtils;

import com.garrobex.datagraph.provider.DatagraphContract;
import com.garrobex.message.provider.AccountCache;

/**
 * DataGraphMapper is a utility class which is used to map between the common legacy columns specified in the {@link MessageContract} to the common columns available in the {@link DatagraphContract}.
 */

public final class DataGraphMapper {

    /**
     * Log tag passed to Logger2 when applySystemStateBits meets a system_state value of the wrong
     * type.
     */
    private static final String TAG = "MessageProvider";

    /**
     * Maps legacy message columns to common entity columns for buildMessageValues, which
     * transforms sender and categories instead of copying them; iteration follows HashMap order,
     * not insertion order.
     */
    private static final Map<String, String> commonColumns = new HashMap<>();

    /**
     * Maps legacy folder columns to common columns. Any entry whose target is state is skipped by
     * the copy loop in buildFolderValues and is encoded into packed state bits there instead.
     */
    private static final Map<String, String> folderColumns = new HashMap<>();

    /**
     * Maps legacy conversation columns to common columns for buildConversationValues, which
     * serializes categories and copies every other mapped value as a string.
     */
    private static final Map<String, String> conversationColumns = new HashMap<>();

    /**
     * Maps legacy contact columns to common columns for buildContactBaseValues, where _id is
     * handled separately to produce both duid and uri.
     */
    private static final Map<String, String> contactColumns = new HashMap<>();

    static {
        commonColumns.put("entity_uri", "uri");
        commonColumns.put("account_id", "account_id");
        commonColumns.put("folder_id", "group_id");
        commonColumns.put("sender", "primary_text");
        commonColumns.put("sender_address", "sender_id");
        commonColumns.put("subject", "secondary_text");
        commonColumns.put("body_preview", "tertiary_text");
        commonColumns.put("mime_type", "mime_type");
        commonColumns.put("timestamp", "timestamp");
        commonColumns.put("state", "state");
        commonColumns.put("categories", "categories");

        folderColumns.put("_id", "duid");
        folderColumns.put("entity_uri", "uri");
        folderColumns.put("mime_type", "mime_type");
        folderColumns.put("account_id", "account_id");
        folderColumns.put("parent_entity_uri", "group_id");
        folderColumns.put("name", "primary_text");
        folderColumns.put("description", "secondary_text");
        folderColumns.put("state", "state");
        folderColumns.put("sync_enabled", "state");
        folderColumns.put("last_sync_timestamp", "state");
        folderColumns.put("sync_on_demand_invoked_timestamp", "state");

        conversationColumns.put("_id", "duid");
        conversationColumns.put("entity_uri", "uri");
        conversationColumns.put("mime_type", "mime_type");
        conversationColumns.put("account_id", "account_id");
        conversationColumns.put("participants", "primary_text");
        conversationColumns.put("subject", "secondary_text");
        conversationColumns.put("summary", "tertiary_text");
        conversationColumns.put("last_message_timestamp", "timestamp");
        conversationColumns.put("system_extras_text", "system_extras");
        conversationColumns.put("categories", "categories");

        contactColumns.put("_id", "duid");
        contactColumns.put("address", "sender_id");
        contactColumns.put("friendly_name", "primary_text");
        contactColumns.put("name", "secondary_text");
        contactColumns.put("lookup_name", "tertiary_text");
        contactColumns.put("account_id", "account_id");
        contactColumns.put("linked_entity_uris", "linked_entity_uris");
        contactColumns.put("link_types", "link_types");
    }

    /**
     * All members are static, so an instance carries no state.
     */
    public DataGraphMapper() {
    }

    /**
     * Create the {@link ContentSyncManager} which is used to synchronize modifications of the legacy provider to the common provider.
     *
     * @param context the application context
     * @param databaseHelper the database helper of the legacy provider
     * @return              the {@link ContentSyncManager} object which is used to synchronize the legacy providers with the common provider.
     */
    public static ContentSyncManager createProvider(Context context, SQLiteOpenHelper databaseHelper) {
        // The manager gets the datagraph authority, the legacy provider's content URI, the anchor
        // table from ContentSyncAnchorTable.forType(1) and the legacy database helper. The
        // handlers registered below all target the common entity URI.
        ContentSyncManager contentSyncManager = new ContentSyncManager(context, "com.garrobex.datagraph.provider", MessageContract.contentUri, null, ContentSyncAnchorTable.forType(1), databaseHelper);
        contentSyncManager.setAuthorityUri(DatagraphContract.SyncContract.syncUri);

        Uri entityUri = DatagraphContract.entityUri;
        // Message handler: inserts carry the message's existing links and a standalone flag from
        // isStandaloneEntity. Updates build values with isUpdate true, so system_state is written
        // as a mask expression rather than a literal.
        UriOperations messageOps = new UriOperations(entityUri) {
            @Override
            protected boolean insertNewContent(Context context, ContentValues values, OperationBatch batch) {
                return insertSuppressNotify(context, buildMessageLinkValues(context, values), batch, isStandaloneEntity(values));
            }

            @Override
            protected boolean updateValues(Context context, ContentValues values, OperationBatch batch) {
                return super.updateValues(context, buildMessageValues(context, values, true), batch);
            }

            @Override
            protected boolean deleteWithValues(ContentValues values, OperationBatch batch) {
                // The delete overrides in these handlers only delegate to UriOperations, so
                // deletes keep its default behaviour.
                return super.deleteWithValues(values, batch);
            }
        };

        // The message handler uses the common uri column as its key column.
        messageOps.setKeyColumns("uri");

        // Folder handler: inserts add the parent link through buildFolderLinkValues. Updates
        // bypass the superclass entirely, since updateFolderLinks queues its own link deletions
        // and entity update.
        UriOperations folderOps = new UriOperations(entityUri) {
            @Override
            protected boolean insertNewContent(Context context, ContentValues values, OperationBatch batch) {
                return super.insertNewContent(context, buildFolderLinkValues(values), batch);
            }

            @Override
            protected boolean updateValues(Context context, ContentValues values, OperationBatch batch) {
                return updateFolderLinks(context, values, batch);
            }

            @Override
            protected boolean deleteWithValues(ContentValues values, OperationBatch batch) {
                return super.deleteWithValues(values, batch);
            }
        };

        UriOperations conversationOps = new UriOperations(entityUri) {

            @Override
            protected boolean insertNewContent(Context context, ContentValues values, OperationBatch batch) {
                // The legacy folder_id becomes the conversation's group_id; when the values carry
                // no folder_id, group_id is still written, as null.
                return insertSuppressNotify(context, buildConversationValues(context, values.getAsString("folder_id"), values), batch, isStandaloneEntity(values));
            }

            @Override
            protected boolean updateValues(Context context, ContentValues values, OperationBatch batch) {
                ContentValues buildValues = buildConversationValues(context, values.getAsString("folder_id"), values);
                // is_new_content is optional and defaults to false when absent. It is forwarded to
                // updateWithKeys, together with whether the mime type is something other than the
                // email message, email conversation or meeting message type.
                boolean updateFormat = values.containsKey("is_new_content") ? values.getAsBoolean("is_new_content") : false;
                if (values.containsKey("state")) {
                    // Legacy state bit 0x200000 drives system_state bit 32: with the bit set the
                    // mask adds 32 and removes nothing, and with it clear the mask adds nothing
                    // and removes 32. The raw state was already copied by buildConversationValues.
                    boolean readState = ((values.getAsLong("state") & 0x200000L) > 0);
                    applySystemStateBits(true, (readState ? 32L : 0L), (readState ? 0L : 32L), buildValues);
                }
                return super.updateWithKeys(context, buildValues, batch, updateFormat, isNonEmailMessage(values));
            }

            @Override
            protected boolean deleteWithValues(ContentValues values, OperationBatch batch) {
                return super.deleteWithValues(values, batch);
            }
        };

        conversationOps.setKeyColumns("uri");

        // Overrides only updates, so this handler serves move_message updates while insert and
        // delete keep the UriOperations behaviour.
        UriOperations moveMessageOps = new UriOperations(entityUri) {
            @Override
            protected boolean updateValues(Context context, ContentValues values, OperationBatch batch) {
                return moveMessage(context, values, batch);
            }
        };

        UriOperations addressBookOps = new UriOperations(entityUri) {
            @Override
            protected boolean insertNewContent(Context context, ContentValues values, OperationBatch batch) {
                // Contacts are always inserted as standalone, without consulting
                // isStandaloneEntity.
                return insertSuppressNotify(context, buildContactValues(values), batch, true);
            }

            @Override
            protected boolean deleteWithValues(ContentValues values, OperationBatch batch) {
                return super.deleteWithValues(values, batch);
            }
        };

        messageOps.setKeyColumns("uri");

        // The first argument of each registration is the legacy type name the manager dispatches
        // on; move_message has its own handler, separate from Message.
        contentSyncManager.registerHandler("Message", messageOps);
        contentSyncManager.registerHandler("Folder", folderOps);
        contentSyncManager.registerHandler("Conversation", conversationOps);
        contentSyncManager.registerHandler("MessageContact", addressBookOps);
        contentSyncManager.registerHandler("move_message", moveMessageOps);
        contentSyncManager.setDatabaseHelper(databaseHelper);
        return contentSyncManager;
    }

    /**
     * Map from legacy conversation column names to the corresponding column names in the Common Provider. Categories, state and counts are handled as special cases.
     *
     * @param folderId      The group id to store for the conversation.
     * @param convoValues The {@link ContentValues} object containing the legacy conversation values.
     * @return              The {@link ContentValues} object representing the conversation object to be inserted to the common provider.
     */
    static ContentValues buildConversationValues(Context context, String folderId, ContentValues convoValues) {
        // Builds a fresh ContentValues and never modifies convoValues. When categories is
        // non-empty, account_id must be present, because its Long is unboxed for
        // CategoryUtils.loadCategories.
        ContentValues buildValues = new ContentValues();

        for (String key : conversationColumns.keySet()) {
            if (convoValues.containsKey(key)) {
                // combine categories into a string
                if ("categories".equals(key)) {
                    // Categories arrive as a comma-separated list and are loaded for the
                    // conversation's account, then serialized. A null or empty list is written as
                    // an empty string, so the common column is set rather than omitted.
                    String categories = convoValues.getAsString(key);
                    String serializedValue = "";
                    if (!TextUtils.isEmpty(categories)) {
                        serializedValue = CategoryUtils.serialize(CategoryUtils.loadCategories(context, Arrays.asList(categories.split(",")), convoValues.getAsLong("account_id").longValue()));
                    }
                    buildValues.put(conversationColumns.get(key), serializedValue);
                } else {
                    buildValues.put(conversationColumns.get(key), convoValues.getAsString(key));
                }
            }
        }

        // Always written, since no entry in conversationColumns produces group_id.
        buildValues.put("group_id", folderId);

        Long conversationState = convoValues.getAsLong("state");
        if (conversationState != null) {
            // State is copied unmodified as a Long; for updates, the conversation handler adds the
            // system_state bits separately.
            buildValues.put("state", conversationState);
        }

        Long messageCount = convoValues.getAsLong("total_message_count");
        if (messageCount != null) {
            // total_message_count and unread_count map to primary_count and secondary_count only
            // when present in the legacy values.
            buildValues.put("primary_count", messageCount);
        }

        Long unread = convoValues.getAsLong("unread_count");
        if (unread != null) {
            // For an SMS/MMS conversation the unread count is reduced to a bool-like value:
            // 0: no unread messages, 1: at least one unread message.
            // Any other conversation keeps the count as it is.
            String mimeType = convoValues.getAsString("mime_type");
            long normalizedUnread = 0;
            // Example: an SMS/MMS conversation with 5 unread stores 1 and with 0 stores 0, while
            // an email conversation with 5 unread stores 5. A negative count takes the else branch
            // and is kept as is.
            if ((mimeType != null && mimeType.equals("vnd.android-dir/mms-sms-conversation")) && (unread > 0)) {
                normalizedUnread = 1;
            } else {
                normalizedUnread = unread;
            }
            buildValues.put("secondary_count", normalizedUnread);
        }
        return buildValues;
    }

    /**
     * Queues two operations in order: first the deletion of the link from the message to its old
     * folder, then the update of the message entity. old_folder_uri must be in values, as put
     * there by putOldFolderUri, because its String is dereferenced; reading it also removes it
     * from the caller's values. The method returns the result of adding the second operation.
     */
    private static boolean moveMessage(Context context, ContentValues values, OperationBatch lBatchOps) {
        // The link to remove runs from the message's entity uri to the old folder uri, with link
        // type 0.
        String[] args = {
            values.getAsString("entity_uri"),
            extractOldFolderUri(values).toString(),
            String.valueOf(0)
        };

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(DatagraphContract.linkUri);
        builder.withSelection("from_entity_uri=? and to_entity_uri=? and link_type=?", args);
        ContentProviderOperation op = builder.build();
        lBatchOps.add(new BatchOperation(op));

        // update message
        Uri uri = DatagraphContract.entityUri;
        builder = ContentProviderOperation.newUpdate(uri);
        args = new String[]{
            values.getAsString("entity_uri")
        };

        // Built with isUpdate true, so system_state becomes a mask expression that changes only
        // bit 32.
        ContentValues buildValues = buildMessageValues(context, values, true);

        // Keep the linked entities the message already carries.
        String linkedEntities = values.getAsString("linked_entity_uris");
        // Both linked fields must be present to be copied; if either is missing, the update
        // carries neither.
        String linkedEntityTypes = values.getAsString("link_types");

        if (linkedEntities != null && linkedEntityTypes != null) {
            buildValues.put("linked_entity_uris", linkedEntities);
            buildValues.put("link_types", linkedEntityTypes);
        }

        builder.withSelection("uri=?", args);
        builder.withValues(buildValues);

        op = builder.build();
        return lBatchOps.add(new BatchOperation(op));
    }

    /**
     * Returns false without queuing anything when no folder column or state field is present.
     * Otherwise, when parent_entity_uri is given, it first queues deletion of the type-3 links
     * that other folders hold to this folder, then queues the folder update keyed on uri. Both
     * queries run immediately against the content resolver, while the deletions and the update
     * only go into the batch.
     */
    private static boolean updateFolderLinks(Context context, ContentValues values, OperationBatch lBatchOps) {
        Uri uri;
        String[] args;
        ContentValues buildValues = buildFolderValues(values, true);

        if (buildValues.size() == 0) {
            return false;
        }

        uri = DatagraphContract.entityUri;
        args = new String[]{
            values.getAsString("entity_uri")
        };

        // delete all links of folders that point to this folder
        String parentFolderId = values.getAsString("parent_entity_uri");
        if (parentFolderId != null) {
            // Finds the entity rows whose uri equals this folder's entity_uri; every returned row
            // is processed.
            Cursor folderCursor = context.getContentResolver().query(uri, EntityColumns.entityProjection, "uri=?", args, null);
            if (folderCursor != null) {
                // The selections are built once and reused for every row of both cursors; only the
                // arguments change.
                StringBuilder deleteSelection = new StringBuilder(70);
                deleteSelection.append("from_entity_uri").append(" = ? and ");
                deleteSelection.append("to_entity_uri").append(" = ? and ");
                deleteSelection.append("link_type").append(" = ?");

                StringBuilder querySelection = new StringBuilder(60);
                querySelection.append("mime_type").append(" = ? and ");
                querySelection.append("linked_entity_uris").append(" = ? and ");
                querySelection.append("link_types").append(" = ?");

                while (folderCursor.moveToNext()) {
                    String folderUri = folderCursor.getString(folderCursor.getColumnIndex("uri"));

                    // Looks for folder entities whose linked_entity_uris is exactly this folder's
                    // uri and whose link_types is 3, the same link type the deletion below
                    // removes.
                    String[] queryArgs = new String[]{
                        "vnd.android.cursor.item/vnd.bb.email-folder",
                        folderUri,
                        String.valueOf(3)
                    };

                    Cursor linkCursor = context.getContentResolver().query(uri, EntityColumns.entityProjection, querySelection.toString(), queryArgs, null);
                    if (linkCursor != null) {
                        while (linkCursor.moveToNext()) {
                            String linkFolderId = linkCursor.getString(linkCursor.getColumnIndex("uri"));

                            // delete the link between the linked folder and this folder
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(DatagraphContract.linkUri);
                            // The deletion removes the link from the found folder to this folder,
                            // matched on both uris and link type 3.
                            String[] deleteArgs = {
                                linkFolderId,
                                folderUri,
                                String.valueOf(3)
                            };

                            builder.withSelection(deleteSelection.toString(), deleteArgs);
                            ContentProviderOperation op = builder.build();
                            lBatchOps.add(new BatchOperation(op));
                        }
                        // Each inner cursor is closed after its rows are read, before the next
                        // outer row is processed.
                        linkCursor.close();
                    }
                }

                folderCursor.close();
            }

            // only add the linked parent folder if the value is something other than root
            if (!"-1".equals(parentFolderId)) {
                // The parent is recorded as a link of type 2.
                buildValues.put("linked_entity_uris", parentFolderId);
                buildValues.put("link_types", 2);
            }
        }

        // The update is keyed on the legacy entity_uri, matched against the common uri column.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
        builder.withSelection("uri=?", args);
        builder.withValues(buildValues);

        ContentProviderOperation op = builder.build();
        return lBatchOps.add(new BatchOperation(op));
    }

    /**
     * Insert path for folders: state is built with isUpdate false, so it is a literal number. A
     * parent other than -1 becomes a type-2 link, as in updateFolderLinks, but no existing links
     * are deleted.
     */
    private static ContentValues buildFolderLinkValues(ContentValues folderValues) {
        ContentValues buildValues = buildFolderValues(folderValues, false);

        String parentFolderId = folderValues.getAsString("parent_entity_uri");

        if (parentFolderId != null) {
            // only add the linked parent folder if the value is something other than root
            if (!"-1".equals(parentFolderId)) {
                buildValues.put("linked_entity_uris", parentFolderId);
                buildValues.put("link_types", 2);
            }
        }

        return buildValues;
    }

    /**
     * Create the entity values for a message, including the linked entities it already carries.
     *
     * @param context the application context
     * @return                      the {@link ContentValues} object containing values to be inserted to the common provider.
     */
    private static ContentValues buildMessageLinkValues(Context context, ContentValues messageValues) {
        // Built with isUpdate false, so system_state is a literal number suitable for an insert.
        ContentValues buildValues = buildMessageValues(context, messageValues, false);

        String linkedEntities = messageValues.getAsString("linked_entity_uris");
        // Both fields must be present; if either is missing, the entity is inserted without links.
        String linkedEntityTypes = messageValues.getAsString("link_types");

        if (linkedEntities != null && linkedEntityTypes != null) {
            buildValues.put("linked_entity_uris", linkedEntities);
            buildValues.put("link_types", linkedEntityTypes);
        }

        return buildValues;
    }

    /**
     * address_type must be present, since it is unboxed to an int. A value of 0 gives the email
     * sender mime type, 1 gives the MMS sender type, and any other value gives an empty mime type.
     */
    private static ContentValues buildContactValues(ContentValues values) {
        ContentValues buildValues = buildContactBaseValues(values);

        int addressType = values.getAsInteger("address_type");
        buildValues.put("mime_type", mimeTypeForAddressType(addressType));

        if ((buildValues.getAsInteger("duid") == null) && values.containsKey("_id")) {
            buildValues.put("duid", values.getAsLong("_id"));
        }

        return buildValues;
    }

    /**
     * Get the URI of the folder from which the message is being moved. Once obtained the field is removed from the {@link ContentValues}.
     *
     * @param values The {@link ContentValues} object which contains the URI of the old folder.
     */
    public static String extractOldFolderUri(ContentValues values) {
        // Returns null when the key is absent. Removing the key keeps old_folder_uri out of any
        // values later built from the same ContentValues.
        String oldFolderUri = values.getAsString("old_folder_uri");
        values.remove("old_folder_uri");
        return oldFolderUri;
    }

    /**
     * Reads first_recipient of the legacy message with this _id. Returns an empty string when the
     * cursor is null or has no row, and otherwise returns whatever the column holds, including
     * null. The finally block closes the cursor even if reading fails.
     */
    private static String getFirstRecipient(Context context, long id) {
        String firstRecipient = "";
        String selection = "_id=" + id;
        Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.contentUri, new String[]{"first_recipient"}, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    firstRecipient = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return firstRecipient;
    }

    /**
     * Appends the account id and then the entity id as path segments; for example, base, 7 and 42
     * give base/7/42.
     */
    public static Uri buildUriWithIds(Uri baseUri, long accountId, long entityId) {
        Uri.Builder uriBuilder = ContentUris.withAppendedId(baseUri, accountId).buildUpon();
        return ContentUris.withAppendedId(uriBuilder.build(), entityId);
    }

    /**
     * True for a null or empty mime type, and for any type other than the email message, email
     * conversation and meeting message types.
     */
    private static boolean isNonEmailMessage(ContentValues values) {
        String mimeType = values.getAsString("mime_type");
        return ((mimeType == null) || mimeType.isEmpty() ||
            !(mimeType.equals("vnd.android.cursor.item/vnd.bb.email-message") ||
                mimeType.equals("vnd.android.cursor.item/vnd.bb.email-conversation") ||
                mimeType.equals("vnd.android.cursor.item/vnd.bb.meeting-message")));
    }

    public static String mimeTypeForAddressType(int addressType) {
        switch (addressType) {
            case 0:
                return "vnd.android.cursor.item/vnd.bb.email-sender";
            case 1:
                return "vnd.android.cursor.item/vnd.bb.mms-sender";
            default:
                return "";
        }

    }

    /**
     * Copies the plain folder columns as strings, then sets duid from _id as a Long, replacing the
     * string copy made by the loop. Each state field present sets its packed value and ORs its
     * bits into stateMask: type 0xFF00000, capabilities 0xFFFF0, sync_enabled 0x10000000,
     * last_sync_timestamp 0x20000000, remote_id 0x40000000, sync_on_demand_invoked_timestamp
     * 0xFFFFFFFF80000000, and the legacy state 0xF.
     */
    private static ContentValues buildFolderValues(ContentValues folderValues, boolean isUpdate) {
        ContentValues buildValues = new ContentValues();

        for (String key : folderColumns.keySet()) {
            // Entries mapping to state are skipped here because they are encoded into the packed
            // state value below.
            if (folderValues.containsKey(key) && !"state".equals(folderColumns.get(key))) {
                buildValues.put(folderColumns.get(key), folderValues.getAsString(key));
            }
        }

        Long duid = folderValues.getAsLong("_id");
        if (duid != null) {
            buildValues.put("duid", duid);
        }

        long stateValue = 0;
        long stateMask = 0;
        boolean addedState = false;
        Long type = folderValues.getAsLong("type");
        if (type != null) {
            stateValue = PackedBits.setField20(stateValue, type);
            stateMask = 0xFF00000L;
            addedState = true;
        }
        Integer capabilities = folderValues.getAsInteger("capabilities");
        if (capabilities != null) {
            stateValue  = PackedBits.setSlot16(stateValue, capabilities.intValue());
            stateMask = stateMask | 0xFFFF0L;
            addedState = true;
        }
        Integer syncOverImapEnabled = folderValues.getAsInteger("sync_enabled");
        if (syncOverImapEnabled != null) {
            // Only an integer value of exactly 1 counts as enabled; 0, 2 or any other value clears
            // the flag.
            stateValue = PackedBits.setFlag28(stateValue, (syncOverImapEnabled == 1L) ? 1L : 0L);
            stateMask = stateMask | 0x10000000L;
            addedState = true;
        }
        Long lastSyncTimestamp = folderValues.getAsLong("last_sync_timestamp");
        if (lastSyncTimestamp != null) {
            // The timestamp is reduced to a flag: any positive value sets it, while zero or a
            // negative value clears it.
            stateValue = PackedBits.setFlag29(stateValue, (lastSyncTimestamp > 0) ? 1L : 0L);
            stateMask = stateMask | 0x20000000L;
            addedState = true;
        }
        Long syncOnDemandTimestamp = folderValues.getAsLong("sync_on_demand_invoked_timestamp");
        if (syncOnDemandTimestamp != null) {
            stateValue = PackedBits.setFlag31(stateValue, (syncOnDemandTimestamp > 0) ? 1L : 0L);
            stateMask = stateMask | 0xFFFFFFFF80000000L;
            addedState = true;
        }
        Integer age = folderValues.getAsInteger("state");
        if (age != null) {
            // The legacy state column is packed into the lowest four bits, under mask 0xF.
            stateValue = PackedBits.setNibble0(stateValue, age);
            stateMask = stateMask | 0xFL;
            addedState = true;
        }

        // If a folder has -1 for remoteId, then it's not a real folder on the server, and we should
        // therefore treat need to sync it as false.
        String remoteId = folderValues.getAsString("remote_id");
        // When remote_id is absent, its flag and mask bit are left out entirely.
        if (remoteId != null) {
            boolean needToSyncRemoteFolder = !remoteId.equalsIgnoreCase("-1");
            stateValue = PackedBits.setFlag30(stateValue, needToSyncRemoteFolder ? 1L : 0L);
            stateMask = stateMask | 0x40000000L;
            addedState = true;
        }

        if (addedState) {
            // if not doing an update and therefore the mask wouldn't be supported, put the state field
            // set completely, otherwise only put the indicated bits
            if (isUpdate) {
                // An update writes an SQL expression that clears only the masked bits of the
                // stored state and ORs in the new ones. Example: with only sync_enabled present,
                // stateMask is 0x10000000, so ~stateMask is -268435457 and the value becomes
                // "state & -268435457 | " followed by the packed value.
                buildValues.put("state", "state & " + ~stateMask + " | " + stateValue);
            } else {
                // An insert writes the packed number itself; fields that were absent stay zero.
                buildValues.put("state", stateValue);
            }
        }
        return buildValues;
    }

    /**
     * Returns new values and never changes messageValues. When state is present, _id must be
     * present too, because its Long is unboxed into duid; without state, duid stays -1 and the
     * flags stay 0.
     */
    static ContentValues buildMessageValues(Context context, ContentValues messageValues, boolean isUpdate) {
        ContentValues buildValues = new ContentValues();
        long messageStateFlags = 0;
        long duid = -1;

        if (messageValues.containsKey("state")) {
            messageStateFlags = messageValues.getAsLong("state");
            duid = messageValues.getAsLong("_id");
        }

        for (String key : commonColumns.keySet()) {

            if (messageValues.containsKey(key)) {
                // unless state bit 0x2 is set, use the first recipient instead of the sender when there is one
                if ("sender".equals(key) && ((messageStateFlags & 2L) <= 0)) {
                    // Without a state key the flags are 0, so this branch runs with duid -1.
                    // Whenever the lookup gives null or an empty string, the legacy sender is used
                    // instead.
                    String firstRecipient = getFirstRecipient(context, duid);
                    if (TextUtils.isEmpty(firstRecipient)) {
                        firstRecipient = messageValues.getAsString("sender");
                    }
                    buildValues.put(commonColumns.get("sender"), firstRecipient);
                } else if ("categories".equals(key)) {
                    // combine categories into a string
                    String categories = messageValues.getAsString(key);
                    // Same serialization as for conversations, so account_id must be present
                    // whenever categories is non-empty.
                    String serializedValue = "";
                    if (!TextUtils.isEmpty(categories)) {
                        serializedValue = CategoryUtils.serialize(CategoryUtils.loadCategories(context, Arrays.asList(categories.split(",")), messageValues.getAsLong("account_id").longValue()));
                    }
                    buildValues.put(commonColumns.get("categories"), serializedValue);
                } else {
                    buildValues.put(commonColumns.get(key), messageValues.getAsString(key));
                }
            }
        }

        // duid is written only when _id can be read as a Long, whether or not state was given.
        Long duidVal = messageValues.getAsLong("_id");
        if (duidVal != null) {
            buildValues.put("duid", duidVal);
        }

        // A message always counts as one item in primary_count.
        buildValues.put("primary_count", 1);
        // secondary count follows state bit 0x80
        buildValues.put("secondary_count", ((messageStateFlags & 0x80L) > 0) ? 1 : 0);

        // mirror state bit 0x200000 into system_state bit 32
        if (messageValues.containsKey("state")) {
            // Example: on insert with bit 0x200000 set and no system_state in buildValues,
            // system_state becomes 32. On update, the same message gives a mask expression that
            // adds bit 32.
            boolean readState = ((messageStateFlags & 0x200000L) > 0);
            applySystemStateBits(isUpdate, (readState ? 32L : 0L), (readState ? 0L : 32L), buildValues);
        }

        return buildValues;
    }

    /**
     * Both _id and account_id must be present, since they are unboxed for buildUriWithIds. The uri
     * is the account table URI followed by the account id and then the contact id. Other mapped
     * columns are copied as strings only when present.
     */
    private static ContentValues buildContactBaseValues(ContentValues values) {
        ContentValues buildValues = new ContentValues();

        for (String key : contactColumns.keySet()) {
            if (key.equals("_id")) {
                buildValues.put(contactColumns.get(key), values.getAsLong(key));
                buildValues.put("uri", buildUriWithIds(MessageContract.AccountTable.contentUri, values.getAsLong("account_id"), values.getAsLong("_id")).toString());
                continue;
            }

            if (values.containsKey(key)) {
                buildValues.put(contactColumns.get(key), values.getAsString(key));
            }
        }

        return buildValues;
    }

    /**
     * Stores the URI of the folder the message is leaving. moveMessage reads and removes it
     * through extractOldFolderUri, so this must be called on the values before the move_message
     * handler runs.
     */
    public static void putOldFolderUri(Uri entityUri, ContentValues values) {
        values.put("old_folder_uri", entityUri.toString());
    }

    /**
     * Merges addMask and removeMask into system_state and returns the same values object. On
     * update, an existing value must be a String mask expression; it is parsed, ORed with the new
     * masks and formatted again. On insert, an existing value must be a Long, and the result is
     * (existing | addMask) & ~removeMask, so existing 40 with removeMask 32 gives 8. A value of
     * any other type is logged and left unchanged.
     */
    static ContentValues applySystemStateBits(boolean isUpdate, long addMask, long removeMask, ContentValues values) {
        Object systemState = values.get("system_state");
        if (isUpdate) {
            if (systemState == null || systemState instanceof String) {
                if (systemState != null) {
                    BitmaskUtils.MaskPair maskPair = BitmaskUtils.parseMask("system_state", (String) systemState);
                    addMask |= maskPair.addMask;
                    removeMask |= maskPair.removeMask;
                }
                values.put("system_state", BitmaskUtils.formatMask("system_state", addMask, removeMask));
            } else {
                Logger2.error(TAG, "system state must be a String for bitwise update in DataGraphProvider: %s", systemState);
            }
        } else {
            if (systemState == null || systemState instanceof Long) {
                long existingSystemState = systemState instanceof Long ? (Long) systemState : 0;
                values.put("system_state", (existingSystemState | addMask) & ~removeMask);
            } else {
                Logger2.error(TAG, "system state must be Long for insert into DataGraphProvider: %s", systemState);
            }
        }
        return values;
    }


    // Conversations and folders are always standalone.
    // Other entities are standalone when state bit 0x1000000 or 0x200000 is set
    // or the account cache accepts their folder.
    private static boolean isStandaloneEntity(ContentValues values) {
        // A missing state returns false without consulting AccountCache. account_id and folder_id
        // are passed as possibly null Longs. The result is the standalone flag given to
        // insertSuppressNotify.
        String mimeType = values.getAsString("mime_type");
        if (mimeType != null && !mimeType.isEmpty()
            && (mimeType.equals("vnd.android.cursor.item/vnd.bb.email-conversation")
            || mimeType.equals("vnd.android.cursor.item/vnd.bb.email-folder"))) {
            return true;
        }

        Long messageState = values.getAsLong("state");
        if (messageState == null || (((messageState & 0x1000000L) <= 0)
            && ((messageState & 0x200000L) <= 0)
            && (!AccountCache.isSearchFolder(values.getAsLong("account_id"), values.getAsLong("folder_id"))))) {
            return false;
        }

        return true;
    }
}
