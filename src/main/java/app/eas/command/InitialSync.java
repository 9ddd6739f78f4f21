/*
 * Plans an account's initial sync as an ordered chain of CommandRequest steps and persists the
 * step reached under one settings key. getStartingEvent picks the first step from the saved value
 * or from whether the account already has a sync key. getRemainingEvents expands that step into
 * every later step, ending with type 120. saveSyncState and clearSyncState write and remove the
 * saved value. getFoldersForEvent maps a step to the syncable folders it covers.
 * getInboxBodyEvents and getConversationSyncEvents query the local message provider for recent
 * messages in the type-1 folder that have no stored body, and turn each one into a type-103
 * request.
 */
package app.eas.command;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import app.util.SettingsStore;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.folder.service.FolderValue;
import eas.folder.sync.FolderManager;
import eas.folder.sync.FolderSyncStatus;
import event.CommandRequest;
import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class InitialSync {
    /**
     * Column order matters: readers take index 0 as the message id, 1 as the conversation URI and
     * 2 as the timestamp.
     */
    static final String[] conversationProjection = {"_id", "conversation_entity_uri", "timestamp"};
    static final String[] messageIdProjection = {"message_id"};
    static final Uri bodyUri;
    static final Uri folderMessagesUri;

    static {
        // Both folder queries go through this URI, which carries a limit query parameter of 20.
        folderMessagesUri = MessageContract.MessageTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "20").build();
        bodyUri = SyncUriBuilder.withSyncAdapterFlag(MessageContract.BodyTable.CONTENT_URI, true);
    }

    /**
     * Groups messages by conversation URI, creating each list the first time its URI is seen.
     */
    private static void addConversationMessage(final Map<String, List<ConversationMessage>> map, final String conversationUri, final ConversationMessage conversationMessage) {
        if (!map.containsKey(conversationUri)) {
            map.put(conversationUri, new ArrayList<ConversationMessage>());
        }
        map.get(conversationUri).add(conversationMessage);
    }

    /**
     * Builds one type-103 request per id, in input order, each with a two-entry Bundle holding the
     * id and body type 0. Null or empty input yields an empty list.
     */
    protected static List<CommandRequest> createBodyEvents(final List<Long> messageIds) {
        final ArrayList<CommandRequest> events = new ArrayList<CommandRequest>();
        if (messageIds != null && !messageIds.isEmpty()) {
            final Iterator<Long> iterator = messageIds.iterator();
            while (iterator.hasNext()) {
                final long messageId = iterator.next();
                final Bundle bundle = new Bundle(2);
                bundle.putLong("__MESSAGE_ID__", messageId);
                bundle.putInt("__MESSAGE_BODY_TYPE__", 0);
                events.add(new CommandRequest(103, bundle));
            }
        }
        return events;
    }

    /**
     * Builds a parameterised IN clause with one placeholder per value. For example, count 3 and
     * column message_id give "message_id IN (?, ?, ?)". The arguments must come from toStringArray
     * over a list of the same size.
     */
    private static String buildInSelection(final int count, final String column) {
        final StringBuilder sb = new StringBuilder(column);
        sb.append(" IN (?");
        if (count > 1) {
            for (int i = 1; i < count; ++i) {
                sb.append(", ?");
            }
        }
        sb.append(")");
        final String selection = sb.toString();
        Logger2.debug("EAS", "InitialSync build selection column='%s' count='%d' selection='%s'", column, count, selection);
        return selection;
    }

    /**
     * Converts each element with String.valueOf, so Long ids become decimal strings suitable as
     * selection arguments.
     */
    private static String[] toStringArray(final List<?> list) {
        final ArrayList<String> strings = new ArrayList<String>(list.size());
        final Iterator<?> iterator = list.iterator();
        while (iterator.hasNext()) {
            strings.add(String.valueOf(iterator.next()));
        }
        return strings.toArray(new String[list.size()]);
    }

    /**
     * After removal, the next getStartingEvent falls back to checking the account's sync key.
     */
    public static void clearSyncState(final Context context, final long accountId) {
        SettingsStore.removeSetting(context, accountId, "__intital_sync_state__", "eas");
    }

    /**
     * Sorts each conversation's list in place, newest first (the reverse of ConversationMessage's
     * timestamp order), and keeps at most five per conversation. For example, a conversation with
     * 7 messages contributes its 5 latest.
     */
    private static List<ConversationMessage> selectRecentMessages(final Map<String, List<ConversationMessage>> map) {
        final ArrayList<ConversationMessage> selected = new ArrayList<ConversationMessage>();
        for (final List<ConversationMessage> messages : map.values()) {
            Collections.sort(messages, Collections.reverseOrder());
            selected.addAll(messages.subList(0, Math.min(messages.size(), 5)));
        }
        Logger2.debug("EAS", "InitialSync Conversation Messages w/o bodies: %d", selected.size());
        return selected;
    }

    /**
     * Collects the distinct conversation URIs of the folder's messages. The HashSet removes
     * duplicates but drops the query's timestamp order, so the returned order is unspecified.
     */
    private static List<String> queryConversationUris(final Context context, final Long folderId) {
        final HashSet<String> uris = new HashSet<String>();
        final String[] selectionArgs = { Long.toString(folderId) };
        final Cursor query = context.getContentResolver().query(InitialSync.folderMessagesUri, InitialSync.conversationProjection, "folder_id=?", selectionArgs, "timestamp DESC");
        if (query != null) {
            try {
                while (query.moveToNext()) {
                    uris.add(query.getString(1));
                }
            }
            finally {
                query.close();
            }
        }
        final ArrayList<String> result = new ArrayList<String>();
        result.addAll(uris);
        return result;
    }

    /**
     * Builds the set of folder types for a step, fetches the syncable folders of those types
     * through the caller's filter, and adjusts them for the step.
     */
    public static HashMap<Long, FolderSyncStatus> getFoldersForEvent(final CommandRequest commandRequest, final FolderManager folderManager, final HashSet<String> filter) {
        final HashSet<Integer> folderTypes = new HashSet<Integer>();
        // Later events fall through to also take the folder types of the earlier ones
        switch (commandRequest.type) {
            // Worked cases: 110 collects {51, 41, 43, 46, 42, 4, 1}, 106 collects {42, 41, 4, 1},
            // and 101 collects only {1}.
            case 110: {
                folderTypes.add(51);
            }
            case 109: {
                folderTypes.add(41);
            }
            case 108: {
                folderTypes.add(43);
                folderTypes.add(46);
            }
            case 106: {
                folderTypes.add(42);
            }
            case 105: {
                folderTypes.add(41);
            }
            case 104: {
                folderTypes.add(4);
            }
            case 101: {
                folderTypes.add(1);
                break;
            }
            // Any other type, including 100, 102, 107 and 120, leaves the set empty. The folder
            // lookup then runs with no types.
            default: {
                Logger2.warn("EAS", "InitialSync hit unexpected event: %s", commandRequest.type);
                break;
            }
        }
        // adjustFolderValues may change the returned folder objects in place for steps 105 to 108.
        final HashMap<Long, FolderSyncStatus> folders = adjustFolderValues(commandRequest, folderManager.getSyncableFoldersByTypes(folderTypes, filter));
        if (folders.isEmpty()) {
            Logger2.warn("EAS", "InitialSync empty folder list for event: %s", commandRequest);
        }
        return folders;
    }

    /**
     * Returns an empty list when the account has no type-1 folder.
     */
    public static List<CommandRequest> getConversationSyncEvents(final Context context, final long accountId) {
        final Long folderIdByType = FolderUtils.getFolderIdByType(context, accountId, 1, true);
        if (FolderUtils.NO_ID.equals(folderIdByType)) {
            return new ArrayList<CommandRequest>();
        }
        final List<String> queryConversationUris = queryConversationUris(context, folderIdByType);
        Logger2.debug("EAS", "InitialSync Conversations: %d", queryConversationUris.size());
        // Pipeline order: conversation URIs from the folder, then up to five newest message ids
        // per conversation, then only those ids without a body row.
        final List<Long> filterMissingBodies = filterMissingBodies(context, getRecentMessageIds(context, queryConversationUris));
        Logger2.info("EAS", "InitialSync Conversations fetching bodies: %d", filterMissingBodies.size());
        return createBodyEvents(filterMissingBodies);
    }

    /**
     * Like getConversationSyncEvents, but it takes the folder's own message ids newest first,
     * without grouping by conversation.
     */
    public static List<CommandRequest> getInboxBodyEvents(final Context context, final long accountId) {
        final Long folderIdByType = FolderUtils.getFolderIdByType(context, accountId, 1, true);
        if (FolderUtils.NO_ID.equals(folderIdByType)) {
            return new ArrayList<CommandRequest>();
        }
        final List<Long> filterMissingBodies = filterMissingBodies(context, getFolderMessageIds(context, folderIdByType));
        Logger2.info("EAS", "InitialSync Inbox bodies to fetch: %d", filterMissingBodies.size());
        return createBodyEvents(filterMissingBodies);
    }

    /**
     * Turns a starting step into the full list still to run. Type 120 alone yields [120]. A listed
     * step yields itself, every later step, then 120; for example, 108 gives [108, 109, 110, 120].
     * A type not listed, such as 103, yields an empty list because default returns before 120 is
     * added.
     */
    public static List<CommandRequest> getRemainingEvents(final CommandRequest commandRequest) {
        Logger2.info("EAS", "InitialSync starting at event: %s", commandRequest);
        final ArrayList<CommandRequest> events = new ArrayList<CommandRequest>();
        final int command = commandRequest.type;
        if (command != 120) {
            // Each step falls through to queue all the steps after it; unknown steps queue nothing
            switch (command) {
                // 100 is the fresh start from getStartingEvent and expands exactly like 101.
                case 100:
                case 101: {
                    events.add(new CommandRequest(101));
                }
                case 102: {
                    events.add(new CommandRequest(102));
                }
                case 104: {
                    events.add(new CommandRequest(104));
                }
                case 105: {
                    events.add(new CommandRequest(105));
                }
                case 106: {
                    events.add(new CommandRequest(106));
                }
                case 107: {
                    events.add(new CommandRequest(107));
                }
                case 108: {
                    events.add(new CommandRequest(108));
                }
                case 109: {
                    events.add(new CommandRequest(109));
                }
                case 110: {
                    events.add(new CommandRequest(110));
                    break;
                }
                default: {
                    return events;
                }
            }
        }
        // Reached for 120 and after case 110 breaks, so every non-empty result ends with 120.
        events.add(new CommandRequest(120));
        return events;
    }

    /**
     * A saved step wins. Without one, an empty sync key starts from 100, and an existing key jumps
     * straight to 120.
     */
    public static CommandRequest getStartingEvent(final Context context, final Account account) {
        // -1 is the default returned when nothing is stored under the key, so it means no saved
        // step.
        final int intSetting = SettingsStore.readIntSetting(context, account.id, "__intital_sync_state__", -1, "eas");
        CommandRequest commandRequest;
        if (intSetting != -1) {
            commandRequest = new CommandRequest(intSetting);
            Logger2.info("EAS", "InitialSync was previously saved at state: %s", commandRequest);
        }
        else if (EmailContent.isEmptySyncKey(account.syncKey)) {
            commandRequest = new CommandRequest(100);
            Logger2.info("EAS", "InitialSync without saved state or account sync key");
        }
        else {
            commandRequest = new CommandRequest(120);
            Logger2.notice("EAS", "Initialsync without saved state but account has sync key, skipping optimizations");
        }
        return commandRequest;
    }

    /**
     * Starts from a copy of the ids and removes each id the body table returns, leaving only ids
     * with no body row. For example, ids [5, 6, 7] with a body row for 6 give [5, 7]. Null or
     * empty input returns an empty list without querying.
     */
    private static List<Long> filterMissingBodies(final Context context, final List<Long> messageIds) {
        if (messageIds != null && !messageIds.isEmpty()) {
            final ArrayList<Long> missing = new ArrayList<Long>(messageIds);
            final Cursor query = context.getContentResolver().query(InitialSync.bodyUri, InitialSync.messageIdProjection, buildInSelection(messageIds.size(), "message_id"), toStringArray(messageIds), null);
            if (query != null) {
                try {
                    while (query.moveToNext()) {
                        // Long.valueOf makes remove match by value through remove(Object) rather
                        // than treat the number as an index with remove(int).
                        missing.remove(Long.valueOf(query.getLong(0)));
                    }
                }
                finally {
                    query.close();
                }
            }
            Logger2.debug("EAS", "InitialSync bodies required: %d/%d", missing.size(), messageIds.size());
            return missing;
        }
        return new ArrayList<Long>();
    }

    /**
     * Loads every message of the given conversations, groups them, keeps up to five newest per
     * conversation, then returns their ids newest first across all conversations. An exception
     * while reading is logged, and whatever was grouped before it is still used.
     */
    private static List<Long> getRecentMessageIds(final Context context, final List<String> conversationUris) {
        final HashMap<String, List<ConversationMessage>> byConversation = new HashMap<String, List<ConversationMessage>>(conversationUris.size());
        final Cursor query = context.getContentResolver().query(MessageContract.MessageTable.CONTENT_URI, InitialSync.conversationProjection, buildInSelection(conversationUris.size(), "conversation_entity_uri"), toStringArray(conversationUris), "timestamp DESC");
        if (query != null) {
            try {
                Logger2.debug("EAS", "InitialSync Conversation Messages read from db: %d", query.getCount());
                while (query.moveToNext()) {
                    final Long messageId = query.getLong(0);
                    final String conversationUri = query.getString(1);
                    final Long timestamp = query.getLong(2);
                    final ConversationMessage conversationMessage = new ConversationMessage(messageId, conversationUri, timestamp);
                    addConversationMessage(byConversation, conversationUri, conversationMessage);
                    Logger2.debug("EAS", "InitialSync Conversation Message adding: %s", conversationMessage);
                }
            }
            catch (Exception ex) {
                // Catching here keeps a partial read usable instead of failing the whole
                // body-event build.
                Logger2.error("EAS", ex, "Exception while reading recent msgs for conv: %s", ex.getMessage());
            }
            finally {
                query.close();
            }
        }
        Logger2.debug("EAS", "InitialSync Conversation Messages: %d", byConversation.size());
        final List<ConversationMessage> recentMessages = selectRecentMessages(byConversation);
        // selectRecentMessages returns conversations in HashMap order, so this sort puts the
        // newest messages across all conversations first.
        Collections.sort(recentMessages, Collections.reverseOrder());
        final ArrayList<Long> messageIds = new ArrayList<Long>();
        final Iterator<ConversationMessage> iterator = recentMessages.iterator();
        while (iterator.hasNext()) {
            messageIds.add(iterator.next().messageId);
        }
        return messageIds;
    }

    /**
     * Reads the folder's message ids newest first through the limited URI.
     */
    private static List<Long> getFolderMessageIds(final Context context, final Long folderId) {
        final ArrayList<Long> messageIds = new ArrayList<Long>();
        final String[] selectionArgs = { Long.toString(folderId) };
        final Cursor query = context.getContentResolver().query(InitialSync.folderMessagesUri, MessageContract.MessageTable.ID_PROJECTION, "folder_id=?", selectionArgs, "timestamp DESC");
        if (query != null) {
            try {
                while (query.moveToNext()) {
                    messageIds.add(query.getLong(0));
                }
            }
            finally {
                query.close();
            }
        }
        return messageIds;
    }

    /**
     * For steps 105 to 108 inclusive, sets sync2 to "4" on every folder of type 41. The
     * FolderValue objects are changed in place and the same map is returned; other steps leave the
     * folders untouched.
     */
    private static HashMap<Long, FolderSyncStatus> adjustFolderValues(final CommandRequest commandRequest, final HashMap<Long, FolderSyncStatus> folders) {
        if (commandRequest.type >= 105 && commandRequest.type < 109) {
            final Iterator<FolderSyncStatus> iterator = folders.values().iterator();
            while (iterator.hasNext()) {
                final FolderValue folder = iterator.next().folder;
                if (folder.type == 41) {
                    folder.sync2 = String.valueOf(4);
                }
            }
        }
        return folders;
    }

    /**
     * Stores the request type as an int under the key that getStartingEvent reads and
     * clearSyncState removes.
     */
    public static void saveSyncState(final Context context, final long accountId, final CommandRequest commandRequest) {
        SettingsStore.saveIntSetting(context, accountId, "__intital_sync_state__", commandRequest.type, "eas");
    }

    /**
     * Holds one message row. compareTo orders by timestamp ascending, so Collections.reverseOrder
     * sorts newest first. equals compares only messageId.
     */
    private static class ConversationMessage implements Comparable
    {
        final String conversationUri;
        final Long messageId;
        final Long timestamp;
        
        ConversationMessage(final Long messageId, final String conversationUri, final Long timestamp) {
            this.messageId = messageId;
            this.conversationUri = conversationUri;
            this.timestamp = timestamp;
        }
        
        @Override
        public int compareTo(final Object o) {
            return this.timestamp.compareTo(((ConversationMessage)o).timestamp);
        }
        
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || this.getClass() != o.getClass()) {
                return false;
            }
            final ConversationMessage conversationMessage = (ConversationMessage)o;
            return this.messageId.equals(conversationMessage.messageId);
        }
        
        @Override
        public int hashCode() {
            int result = this.messageId.hashCode();
            int uriHash;
            if (this.conversationUri != null) {
                uriHash = this.conversationUri.hashCode();
            }
            else {
                uriHash = 0;
            }
            final int combined = 31 * (result * 31 + uriHash);
            int timestampHash;
            if (this.timestamp != null) {
                timestampHash = this.timestamp.hashCode();
            }
            else {
                timestampHash = 0;
            }
            return combined + timestampHash;
        }
        
        @Override
        public String toString() {
            return "Message{mId=" + this.messageId + ", mConversationUri='" + this.conversationUri + '\'' + ", mTimestamp=" + this.timestamp + '}';
        }
    }
}
