/*
 * Turns one change log entry into the list of Action objects to run for a single step of its
 * post-processing. Two static tables map each ChangeEvent to an ordered array of ActionType steps,
 * one for the forward pass and one for the reverse pass. plan picks the step at the entry's
 * command index (forward) or sequence number (reverse) and builds matching actions, often after
 * loading the changed row and its cached extras through the provider. Hidden-folder,
 * exempt-account and profile-flag checks turn some steps into the shared noOp. When a step yields
 * nothing, plan returns null and clears the provider's cached values for that row.
 */
package app.message.action;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.galsarel.provider.MessageContract;
import app.common.Logger2;

import com.garrobex.message.provider.AccountCache;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.ChangeInfo.ChangeEvent;
import com.garrobex.message.provider.ConversationQueries;
import com.garrobex.message.provider.MessageProvider;
import com.garrobex.message.provider.MessageProvider2;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public class ActionPlanner {
    /**
     * Forward step table: for each event, the ActionType at position i is the step planned when
     * the entry's command index is i; events absent from the table plan nothing in the forward
     * pass.
     */
    static Map<ChangeEvent, ActionType[]> forwardActions = new EnumMap<>(ChangeEvent.class);
    /**
     * Reverse step table, indexed by the entry's sequence number instead; events with no entry
     * here, such as MESSAGE_DELETE or CONTACT_INSERT, plan nothing in the reverse pass.
     */
    static Map<ChangeEvent, ActionType[]> reverseActions = new EnumMap<>(ChangeEvent.class);
    /**
     * Shared placeholder queued when a step has nothing to do but must still yield an action, so
     * the result is non-null and the cache cleanup at the end of plan is skipped.
     */
    final static NoOp noOp = new NoOp(null);

    /**
     * Kinds of post-processing steps; the order inside each table array, not the order of this
     * enum, decides when a step is planned.
     */
    enum ActionType {
        INTERCEPT,
        GROUP_BY_CONV, UNHIDE, UPDATE_CONV, INSERT_FTS, UPDATE_FTS,
        MESSAGE_RECIPIENTS,
        PUBLISH, NOTIFY_OBSERVERS, NOTIFY_USER,
        REMOVE_ATTACHMENT_FILES, LOOKUP_CONTACT,
        CANCEL,  // Cancel current input
        REMOVE_FILES,  // Remove files for delete op
        PRIORITY_SYNC // Try to sync immediately
    }

    static {
        // Example: a forward MESSAGE_INSERT with command index 2 plans UPDATE_CONV, while index 8
        // is past the eight entries and makes plan return null.
        forwardActions.put(ChangeEvent.MESSAGE_INSERT, new ActionType[] {
                ActionType.INTERCEPT,
                ActionType.GROUP_BY_CONV, ActionType.UPDATE_CONV, ActionType.INSERT_FTS,
                ActionType.MESSAGE_RECIPIENTS,
                ActionType.UNHIDE,
                ActionType.PUBLISH,
                ActionType.PRIORITY_SYNC });
        // Reverse steps for an insert: sequence 0 notifies observers and sequence 1 may notify the
        // user; sequence 2 plans nothing.
        reverseActions.put(ChangeEvent.MESSAGE_INSERT, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS,
                ActionType.NOTIFY_USER
                });

        forwardActions.put(ChangeEvent.MESSAGE_UPDATE, new ActionType[] {
                ActionType.UPDATE_FTS, ActionType.PUBLISH,
                ActionType.PRIORITY_SYNC });
        reverseActions.put(ChangeEvent.MESSAGE_UPDATE, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS, ActionType.NOTIFY_USER });

        forwardActions.put(ChangeEvent.MESSAGE_MOVE, new ActionType[] {
                ActionType.PUBLISH });
        reverseActions.put(ChangeEvent.MESSAGE_MOVE, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        // Message deletes have only a forward file-removal step; no observer notification is
        // planned for them in either table.
        forwardActions.put(ChangeEvent.MESSAGE_DELETE, new ActionType[] {
                ActionType.REMOVE_FILES });

        forwardActions.put(ChangeEvent.CONV_UPDATE, new ActionType[] {
                ActionType.UPDATE_CONV, ActionType.PRIORITY_SYNC, ActionType.PUBLISH });
        reverseActions.put(ChangeEvent.CONV_UPDATE, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        forwardActions.put(ChangeEvent.ATTACHMENT_DELETE, new ActionType[] {
                ActionType.REMOVE_ATTACHMENT_FILES });
        reverseActions.put(ChangeEvent.ATTACHMENT_DELETE, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        forwardActions.put(ChangeEvent.BODY_INSERT, new ActionType[] {
                ActionType.INSERT_FTS });
        reverseActions.put(ChangeEvent.BODY_INSERT, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        forwardActions.put(ChangeEvent.BODY_UPDATE, new ActionType[] {
                ActionType.UPDATE_FTS });
        reverseActions.put(ChangeEvent.BODY_UPDATE, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        forwardActions.put(ChangeEvent.BODY_DELETE, new ActionType[] {
                ActionType.REMOVE_FILES });
        reverseActions.put(ChangeEvent.BODY_DELETE, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        forwardActions.put(ChangeEvent.CONTACT_INSERT, new ActionType[] {
                ActionType.LOOKUP_CONTACT });

        forwardActions.put(ChangeEvent.CONTACT_UPDATE, new ActionType[] {
                ActionType.LOOKUP_CONTACT });
        reverseActions.put(ChangeEvent.CONTACT_UPDATE, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        // CONTACT_DELETE appears only in the reverse table, so its forward pass plans nothing.
        reverseActions.put(ChangeEvent.CONTACT_DELETE, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        // Both contact-from events run only PRIORITY_SYNC; for CONTACT_FROM_INSERT plan also
        // queues a ChangeLogProcess for the contact info ahead of the sync.
        forwardActions.put(ChangeEvent.CONTACT_FROM_DELETE, new ActionType[] {
                ActionType.PRIORITY_SYNC });
        forwardActions.put(ChangeEvent.CONTACT_FROM_INSERT, new ActionType[] {
                ActionType.PRIORITY_SYNC });

        forwardActions.put(ChangeEvent.FOLDER_INSERT, new ActionType[] {
                ActionType.PUBLISH });
        reverseActions.put(ChangeEvent.FOLDER_INSERT, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        forwardActions.put(ChangeEvent.FOLDER_UPDATE, new ActionType[] {
                ActionType.PUBLISH });
        reverseActions.put(ChangeEvent.FOLDER_UPDATE, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        forwardActions.put(ChangeEvent.FOLDER_DELETE, new ActionType[] {
                ActionType.PUBLISH });
        reverseActions.put(ChangeEvent.FOLDER_DELETE, new ActionType[] {
                ActionType.NOTIFY_OBSERVERS });

        forwardActions.put(ChangeEvent.MESSAGE_RESYNC, new ActionType[] {
                ActionType.PUBLISH });

        forwardActions.put(ChangeEvent.CONV_RESYNC, new ActionType[] {
                ActionType.PUBLISH });
                         
        // Account deletion publishes at step 0, notifies the user at step 1 and yields a
        // CancelAction at step 2.
        forwardActions.put(ChangeEvent.ACCOUNT_DELETE, new ActionType[] {
                ActionType.PUBLISH, ActionType.NOTIFY_USER, ActionType.CANCEL });
        
        forwardActions.put(ChangeEvent.CONTACT_INFO_INSERT, new ActionType[] {
                ActionType.PUBLISH });

        forwardActions.put(ChangeEvent.CONTACT_INFO_UPDATE, new ActionType[] {
                ActionType.PUBLISH });

        forwardActions.put(ChangeEvent.CONTACT_INFO_DELETE, new ActionType[] {
                ActionType.PUBLISH });
    }

    /**
     * Helper method to append item to collection that can be null
     * @param coll collection to append item to or null
     * @param item action to append
     * @return the collection with item appended
     */
    private static ArrayList<Action> append(ArrayList<Action> coll, Action item) {
        // Creating the list lazily keeps plan's result null until some action is queued, which is
        // how plan tells that a step produced nothing.
        if (coll == null)
            coll = new ArrayList<Action>();
        coll.add(item);
        return coll;
    }

    /**
     * Check if message is exempt: an SMS/MMS item or one from a social account
     * @param provider message provider
     * @param db database
     * @param msg message values
     * @param accountId message account Id
     * @return true if exempt, false otherwise
     */
    private boolean isExempt(MessageProvider2 provider, SQLiteDatabase db,
            ContentValues msg, Long accountId) {
        // The SMS/MMS mime type short-circuits to exempt before any account lookup; with any other
        // mime type a null accountId is not exempt.
        String mimeType = msg.getAsString("mime_type");
        if (mimeType != null && mimeType.equals("vnd.android-dir/mms-sms"))
            return true;
        else
            return accountId != null ? AccountCache.isSocialAccount(provider.getContext(), accountId) : false;
    }
            
    /**
     * Determine if an item is exempt from interception
     * @param provider The message provider
     * @param db MessageProvider2 database
     * @param msg Message values
     * @param accountId Message account Id
     * @return true if the item is exempt
     */
    private boolean isExemptFromSync(MessageProvider2 provider, SQLiteDatabase db,
            ContentValues msg, Long accountId) {
        // The hidden-folder check runs first and needs folder_id in msg; isExempt is consulted
        // only when the message is not in a hidden folder.
        return isInHiddenFolder(provider, db, msg) ||
                isExempt(provider, db, msg, accountId);
    }

    /**
     * Load entity associated with change log entry
     * @param provider message provider
     * @param db database
     * @param change change log entry
     * @return entity values or null
     */
    private static ContentValues loadMessage(MessageProvider2 provider, SQLiteDatabase db,
            ChangeInfo change) {
        // The event's category picks the entity table, so the same helper returns a message,
        // folder, body or contact row depending on the event.
        return provider.getEntityValues(db, change.getEvent().getCategory(),
                change.getRowId());
    }

    /**
     * Load "extra" data associated with change log entry
     * @param provider message provider
     * @param db database
     * @param change change log entry
     * @return extra data or null
     */
    private static ContentValues loadExtras(MessageProvider2 provider, SQLiteDatabase db,
            ChangeInfo change) {
        // Check for extras in cache
        String cacheName = "extras:" + change.getEvent().getCategory();
        // The cache name prefixes the category with "extras:" and the row id is the second key, so
        // extras for different categories do not collide.
        ContentValues extras = provider.getCachedValues(cacheName, change.getRowId());
        if (extras == null) {
            // Try and load extra's from database
            extras = MessageProvider2.getExtras(db,
                    change.getEvent().getCategory(), change.getRowId());
            // Only non-null results are cached, so a missing extras row is looked up in the
            // database again on the next call.
            if (extras != null) {
                // Save extras in cache
                provider.putCachedValues(cacheName, change.getRowId(), extras);
            }
        }
        return extras;
    }

    /**
     * Check if folder is hidden
     * @param folder folder values
     * @return true if hidden, false otherwise
     */
    private static boolean isHiddenFolder(ContentValues folder) {
        // A missing type counts as not hidden; only a type of exactly 22 is treated as hidden.
        Integer folderType = folder.getAsInteger("type");
        return ((folderType != null) &&
                (folderType == 22));
    }

    /**
     * Check message or extras message is in a hidden folder
     * @param provider message provider
     * @param db database
     * @param msg message or extras values
     * @return true if in hidden folder, false otherwise
     */
    private static boolean isInHiddenFolder(MessageProvider2 provider, SQLiteDatabase db,
            ContentValues msg) {
        // A missing folder_id or a folder row that cannot be found yields false, so such messages
        // are treated as visible.
        boolean result = false;
        Long folderId = msg.getAsLong("folder_id");
        if (folderId != null) {
            ContentValues folder = ConversationQueries.getFolder(db, folderId);
            if (folder != null) {
                result = isHiddenFolder(folder);
            }
        }
        return result;
    }

    /**
     * Schedule post processing operations for change log entry
     * @param provider message provider
     * @param db database
     * @param change change info entry
     * @param reverse true indicates reverse order processing
     * @return list of actions to run
     */
    public ArrayList<Action> plan(MessageProvider2 provider, SQLiteDatabase db,
            ChangeInfo change, boolean reverse) {
        // Stays null unless some case appends, which drives the cache cleanup check at the end.
        ArrayList<Action> actions = null;
        Long convId = null;
        ChangeEvent event = change.getEvent();
        // Forward passes step through the table with the command index and reverse passes with the
        // sequence number; each call plans only the one step at that index.
        int actionIdx = reverse ? change.getSequence() : change.getCmdIdx();
        ActionType[] planner = reverse ? reverseActions.get(event) : forwardActions.get(event);
        // An index at or past the array length, or an event missing from the chosen table, skips
        // all planning and ends in the null result.
        if (planner != null && actionIdx < planner.length) {
            // Some steps queue several actions, e.g. a MESSAGE_INSERT PUBLISH can queue a
            // conversation publish followed by a message publish.
            switch (planner[actionIdx]) {
            case INTERCEPT: {
                // Extras are loaded even for exempt items, which also stores them in the extras
                // cache; if the message cannot be loaded nothing is queued and the step returns
                // null.
                ContentValues msg = loadMessage(provider, db, change);
                ContentValues extras = loadExtras(provider, db, change);
                if (msg != null) {
                    // Items in a hidden folder, with the SMS/MMS mime type or from a social
                    // account get the noOp, so the step still counts as handled.
                    if (isExemptFromSync(provider, db, msg, change.getAccountId())) {
                        // Don't intercept exempt items
                        actions = append(actions, noOp);
                    } else {
                        RunInterceptors interceptors = new RunInterceptors(provider,
                                change.getEntityUri(), msg, extras);
                        actions = append(actions, interceptors);
                    }
                }
                break;
            }
            case GROUP_BY_CONV: {
                ContentValues msg = loadMessage(provider, db, change);
                ContentValues extras = loadExtras(provider, db, change);
                // Grouping needs both the message and its extras; if either is missing nothing is
                // queued and the row's cache is cleared.
                if (msg != null && extras != null) {
                    ConversationGroupOp convOp = new ConversationGroupOp(provider, msg, extras);
                    actions = append(actions, convOp);
                }
                break;
            }
            case UPDATE_CONV: // Load message
                // For a new message the conversation id comes from the message row; the other
                // event using this step, CONV_UPDATE, supplies the conversation id as its row id.
                if (event == ChangeEvent.MESSAGE_INSERT) {
                    ContentValues msg = loadMessage(provider, db, change);
                    if (msg != null) {
                        Long state = msg.getAsLong("state");

                        // When state has bit 0x1000000 set, convId stays null, so only the noOp is
                        // queued and no conversation update is built.
                        if ((state != null) && ((state & 0x1000000L) > 0)) {
                            actions = append(actions, noOp);
                        } else {
                            convId = msg.getAsLong("conversation_id");
                        }
                    }
                    // convId is set only after msg loaded, so msg is non-null when its _id is read
                    // here.
                    if (convId != null) {
                        ConversationUpdateOp convOp =
                            new ConversationUpdateOp(provider, convId, msg.getAsLong("_id"), true);
                        actions = append(actions, convOp);
                    }
                } else {
                    Long id = change.getRowId();
                    if (id != null) {
                        ConversationUpdateOp convOp = new ConversationUpdateOp(provider, id, false);
                        actions = append(actions, convOp);
                    }
                }
                break;
            case INSERT_FTS: { // Reload message
                // Planned for MESSAGE_INSERT and BODY_INSERT; the op is built from the freshly
                // loaded row under the event's category, and nothing is queued if the row is gone.
                String category = event.getCategory();
                ContentValues values = loadMessage(provider, db, change);
                if (values != null) {
                    EntityDeleteOp indexOp = new EntityDeleteOp(provider, category, values);
                    actions = append(actions, indexOp);
                }
                break;
            }
            case UPDATE_FTS: {
                String category = event.getCategory();
                boolean read = false;
                // Only MESSAGE_UPDATE consults the read flag; BODY_UPDATE, the other event using
                // this step, always takes the reload branch.
                if (event == ChangeEvent.MESSAGE_UPDATE) {
                    read = change.isRead();
                }
                if (read) { // remove from fts table
                    ConversationDeleteOp convDelete = new ConversationDeleteOp(provider, change.getRowId());
                    actions = append(actions, convDelete);
                } else { // reload message
                    ContentValues values = loadMessage(provider, db, change);
                    if (values != null) {
                        EntityInsertOp indexOp = new EntityInsertOp(provider, category, values);
                        actions = append(actions, indexOp);
                    }
                }
                break;
            }
            case MESSAGE_RECIPIENTS: {
                ContentValues msg = loadMessage(provider, db, change);
                // Planned only for MESSAGE_INSERT; the SenderLinkOp receives the loaded message
                // and the event's category.
                if (msg != null) {
                    String category = event.getCategory();
                    SenderLinkOp recipOp = new SenderLinkOp(provider, category, msg);
                    actions = append(actions, recipOp);
                }
                break;
            }
            case CANCEL:
                // Planned only as ACCOUNT_DELETE's last forward step; the CancelAction's run
                // returns CANCEL.
                actions = append(actions, new CancelAction(provider));
                break;
            case PUBLISH: // Determine best form of publish
                String category = event.getCategory();
                Long batchId = change.getBatchId();

                // doPub selects the shared publish path after the inner switch, used by the update
                // and resync events; every other event builds its publish action inside its own
                // case and leaves doPub false.
                boolean doPub = false;
                // Determine publish method
                boolean newMessages = false;
                switch (event) {
                case MESSAGE_UPDATE:
                case CONV_UPDATE:
                case FOLDER_UPDATE:
                    newMessages = false;
                    doPub = true;
                    break;
                // Resyncs take the same path as updates but pass newMessages as true when a
                // PublishUpdate is built.
                case MESSAGE_RESYNC:
                case CONV_RESYNC:
                    newMessages = true;
                    doPub = true;
                    break;
                case MESSAGE_INSERT: { // Load message to check for hidden
                    ContentValues values = loadMessage(provider, db, change);
                    if (values != null) {
                        // Messages in a hidden folder are skipped with a noOp, matching the
                        // interception and sync exemptions.
                        if (isInHiddenFolder(provider, db, values)) {
                            actions = append(actions, noOp); // Skip
                        } else { // Load updated conversation for publish
                            ContentValues conv = provider.getEntityValues(db, "Conversation",
                                    values.getAsLong("conversation_id"));
                            // If the conversation row is missing, nothing is published for the
                            // message either, even when the profile flag is set.
                            if (conv != null) {
                                // An insert flagged as read publishes the conversation through
                                // ChangeLogProcess; otherwise it goes out as a PublishUpdate with
                                // newMessages false.
                                if (change.isInsertRead()) {
                                    ChangeLogProcess convPublish = new ChangeLogProcess(provider,
                                            "Conversation", batchId, conv);
                                    actions = append(actions, convPublish);
                                } else {
                                    PublishUpdate convPublish = new PublishUpdate(provider, "Conversation",
                                            batchId, conv, false);
                                    actions = append(actions, convPublish);
                                }
                                // The message row itself is published only when the account has
                                // profile flag 4, and it is appended after the conversation
                                // publish.
                                if (provider.hasProfileFlag(change.getAccountId(), 4L) ) {
                                    ChangeLogProcess publish = new ChangeLogProcess(provider,
                                            category, batchId, values);
                                    actions = append(actions, publish);
                                }
                            }
                        }
                    }
                    break;
                }
                case FOLDER_INSERT: { // Load folder to check for hidden
                    ContentValues values = loadMessage(provider, db, change);
                    if (values != null) {
                        // A hidden folder is registered with AccountCache as a search folder
                        // instead of being published; the noOp keeps the step from returning null.
                        if (isHiddenFolder(values)) {
                            // AccountCache must update whenever a hidden folder is added or removed
                            Long accountId = change.getAccountId();
                            Long folderId = values.getAsLong("_id");

                            AccountCache.addSearchFolder(accountId, folderId);

                            actions = append(actions, noOp);
                        } else {
                            ChangeLogProcess publish = new ChangeLogProcess(provider, category,
                                    batchId, values);
                            actions = append(actions, publish);
                        }
                    }
                    break;
                }
                case FOLDER_DELETE: {
                    ContentValues values = loadMessage(provider, db, change);
                    // The folder is unregistered only if its row still loads and is hidden; the
                    // URI publish is queued in either case, even when the row is gone.
                    if ((values != null) && isHiddenFolder(values)) {
                        // AccountCache must update whenever a hidden folder is added or removed
                        AccountCache.removeSearchFolder(change.getAccountId(), change.getRowId());
                    }

                    String uri = change.getEntityUri();

                    PriorityUriPublish publish = new PriorityUriPublish(provider, batchId, uri);
                    actions = append(actions, publish);
                    break;

                }
                // Source and destination folder ids come from the change entry, so no row is
                // loaded for a move.
                case MESSAGE_MOVE: {
                    MoveMessageFolder publish = new MoveMessageFolder(provider, batchId,
                            change.getEntityUri(), change.getSourceFolderId(),
                            change.getDestFolderId());
                    actions = append(actions, publish);
                    break;
                }
                case ACCOUNT_DELETE: {
                    Long accountId = change.getAccountId();
                    // Account deletion publishes by account id rather than by an entity URI.
                    PriorityUriPublish publish = new PriorityUriPublish(provider, batchId,
                            accountId);
                    actions = append(actions, publish);
                    break;
                }
                case CONTACT_INFO_DELETE: {
                    ContentValues values = loadMessage(provider, db, change);
                    Uri uri = Uri.parse("content://" + MessageContract.CONTACT_AUTHORITY + "/contactinfo");
                    // The row id becomes the last path segment, so row 7 gives a URI ending in
                    // contactinfo/7.
                    uri = ContentUris.withAppendedId(uri, change.getRowId());
                    PriorityUriPublish publish = new PriorityUriPublish(provider, batchId,
                            uri.toString());
                    actions = append(actions, publish);
                    break;
                }
                // Other events with a PUBLISH step, such as CONTACT_INFO_INSERT and
                // CONTACT_INFO_UPDATE, queue nothing here and so return null.
                default: // No publish
                    break;
                }
                
                if (doPub) {
                    // Message updates are only published if the account's publish profile flag is set
                    boolean profilePublish = true;
                    // CONV_UPDATE, FOLDER_UPDATE and both resyncs skip the flag check and continue
                    // to the publish below.
                    if (event==ChangeEvent.MESSAGE_UPDATE) {
                        profilePublish = provider.hasProfileFlag(change.getAccountId(), 4L);
                    }
                    if(profilePublish) {
                        // When the read flag is set, only the entity URI is published and the row
                        // is not loaded.
                        if (change.isRead()) {
                            PriorityUriPublish publish = new PriorityUriPublish(provider, batchId,
                                    change.getEntityUri());
                            actions = append(actions, publish);
                        } else {
                            ContentValues values = loadMessage(provider, db, change);
                            // If the row can no longer be loaded, nothing is queued and the step
                            // returns null.
                            if (values != null) {
                                // Only a FOLDER_UPDATE with the folder-shown flag takes the
                                // full-entry branch; all other updates and resyncs become a
                                // PublishUpdate.
                                if (event == ChangeEvent.FOLDER_UPDATE && change.isFolderShown()) {
                                    // A folder has been undeleted, publish it as a full entry
                                    Logger2.d("MessageProvider", "Processing folder undelete : %s",
                                            values.get("name"));
                                    ChangeLogProcess publish = new ChangeLogProcess(provider,
                                            category, batchId, values);
                                    actions = append(actions, publish);
                                } else {
                                    PublishUpdate publish = new PublishUpdate(provider, category,
                                            batchId, values, newMessages);
                                    actions = append(actions, publish);
                                }
                            }
                        }
                    } else {
                        // A MESSAGE_UPDATE on an account without profile flag 4 yields a noOp
                        // rather than null.
                        actions = append(actions, noOp);
                    }
                }
                break;
            case NOTIFY_OBSERVERS:
                if (event == ChangeEvent.MESSAGE_INSERT) {
                    // A new message notifies its conversation, the message itself and, when
                    // attachment_count is positive, the attachment table; a missing or zero count
                    // skips the attachment notification.
                    ContentValues msg = loadMessage(provider, db, change);
                    if (msg != null) {
                        Uri uri = MessageProvider.getTableUri("Conversation");
                        Long convId1 = msg.getAsLong("conversation_id");
                        // A read insert is reported to conversation observers as an insert,
                        // otherwise as an update.
                        String convAction = change.isInsertRead() ? "insert" : "update";
                        NotifyChangeOp convOp = new NotifyChangeOp(provider, uri, convAction,
                                convId1, false);
                        actions = append(actions, convOp);

                        uri = MessageProvider.getTableUri(event.getCategory());
                        String msgAction = event.getAction();
                        // Only the message notification passes true as its last argument; the
                        // conversation and attachment notifications pass false.
                        NotifyChangeOp msgOp = new NotifyChangeOp(provider, uri, msgAction,
                                change.getRowId(), true);
                        actions = append(actions, msgOp);
                        Integer attachCount = msg.getAsInteger("attachment_count");
                        if (attachCount != null && attachCount > 0) {
                            uri = MessageProvider.getTableUri("MessageAttachment");
                            NotifyChangeOp attachOp = new NotifyChangeOp(provider, uri, msgAction, null, false);
                            actions = append(actions, attachOp);
                        }
                    }
                } else {
                    String action = event.getAction();

                    // For the three update events the read flag turns the notification into a
                    // delete, e.g. a MESSAGE_UPDATE with isRead true notifies "delete" for that
                    // row, and only MESSAGE_UPDATE passes true as the last argument.
                    if ((event == ChangeEvent.MESSAGE_UPDATE) ||
                            (event == ChangeEvent.CONV_UPDATE) ||
                            (event == ChangeEvent.FOLDER_UPDATE)) {

                        Uri uri = MessageProvider.getTableUri(event.getCategory());
                        action = change.isRead() ? "delete" : "update";

                        NotifyChangeOp convOp = new NotifyChangeOp(provider, uri, action,
                                change.getRowId(), (event == ChangeEvent.MESSAGE_UPDATE));

                        actions = append(actions, convOp);
                    } else {
                        // Every other event notifies its own table with the event's action name
                        // and false as the last argument.
                        Uri uri = MessageProvider.getTableUri(event.getCategory());
                        NotifyChangeOp convOp = new NotifyChangeOp(provider, uri, action,
                                change.getRowId(), false);
                        actions = append(actions, convOp);
                    }

                }
                break;
            case NOTIFY_USER: {
                // Social accounts and accounts without profile flag 4 get a logged noOp, so this
                // planner never queues a user notification for them.
                if (AccountCache.isSocialAccount(provider.getContext(), change.getAccountId()) ||
                        !provider.hasProfileFlag(change.getAccountId(), 4L)) {
                    actions = append(actions, noOp);
                    Logger2.log("MessageProvider", "NOTIFY_USER NOOP");
                }
                else {
                    switch (event) {
                        case MESSAGE_INSERT: {
                            ContentValues values = loadMessage(provider, db, change);
                            ContentValues extras = loadExtras(provider, db, change);
                            if (values != null) {
                                NotifyUserOp notifyOp = new NotifyUserOp(provider, event, values, extras);
                                actions = append(actions, notifyOp);
                            }
                            break;
                        }
                        case MESSAGE_UPDATE:
                        case MESSAGE_MOVE: {
                            ContentValues values = loadMessage(provider, db, change);
                            // Moves are never treated as read; for a read MESSAGE_UPDATE the op
                            // gets the entity URI, plus the row values only when they still load.
                            boolean read = (event == ChangeEvent.MESSAGE_UPDATE) ? change.isRead() : false;
                            if (read) {
                                if (values == null) {
                                    NotifyUserOp notifyOp = new NotifyUserOp(provider, event, change.getEntityUri());
                                    actions = append(actions, notifyOp);
                                } else {
                                    NotifyUserOp notifyOp = new NotifyUserOp(provider, event, change.getEntityUri(),
                                            values);
                                    actions = append(actions, notifyOp);
                                }
                            } else if (values != null) {
                                NotifyUserOp notifyOp = new NotifyUserOp(provider, event, values,
                                        change.getUpdatedFlags());
                                actions = append(actions, notifyOp);
                            }
                            break;
                        }
                        case ACCOUNT_DELETE: {
                            NotifyUserOp notifyOp = new NotifyUserOp(provider, event, change.getAccountId());
                            actions = append(actions, notifyOp);
                            break;
                        }
                        case BODY_INSERT: {
                            ContentValues values = loadMessage(provider, db, change);
                            if (values != null) {
                                // The body row supplies message_id; the message is reloaded with
                                // options and notified only when hidden is present and false, with
                                // hidden removed from the values first.
                                values = ConversationQueries.getMessageWithOptions(db,
                                        values.getAsLong("message_id"), true);
                                if (values != null) {
                                    Boolean hidden = values.getAsBoolean("hidden");

                                    if ((hidden != null) && !hidden) {
                                        values.remove("hidden");
                                        NotifyUserOp notifyOp = new NotifyUserOp(provider, event,
                                                values, null);
                                        actions = append(actions, notifyOp);
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case REMOVE_ATTACHMENT_FILES: {
                // No row is loaded; both the attachment URI and the secondary URI come from the
                // change entry itself.
                DeleteUnusedAttachment deleteAttachOp = new DeleteUnusedAttachment(provider,
                        change.getAttachmentUri(), change.getSecondaryUri());
                actions = append(actions, deleteAttachOp);
                break;
            }
            case LOOKUP_CONTACT: {
                ContentValues msg = loadMessage(provider, db, change);
                ContentValues extras = loadExtras(provider, db, change);
                // Needs both the contact row and its extras; if either is missing nothing is
                // queued.
                if (msg != null && extras != null) {
                    RecipientUpdateOp recipOp = new RecipientUpdateOp(provider, msg, extras);
                    actions = append(actions, recipOp);
                }
                break;
            }

            case UNHIDE: {
                Long rowId = change.getRowId();
                // Built from the row id alone, without loading the message.
                UnhideMessage unhideOp = new UnhideMessage(provider, rowId, true);
                actions = append(actions, unhideOp);
                break;
            }

            case REMOVE_FILES: // Destructive delete
                // Built from the event, account id and row id alone; no row is loaded for the
                // removal.
                DeleteMessageFiles removeOp = new DeleteMessageFiles(provider, event,
                        change.getAccountId(), change.getRowId());
                actions = append(actions, removeOp);
                break;

            case PRIORITY_SYNC:
                ContentValues msg = loadMessage(provider, db, change);
                // Once again, exempt items in hidden folders from sync
                if ((msg == null) || !isInHiddenFolder(provider, db, msg)) {
                    String cat  = event.getCategory();
                    Long bId = change.getBatchId();
                    // For CONTACT_FROM_INSERT the contact info row is queued for processing ahead
                    // of the sync action, so this step yields two actions.
                    if (change.getEvent() == ChangeEvent.CONTACT_FROM_INSERT) {
                        ContentValues contactInfo = ConversationQueries.getContactInfo(db,
                                change.getRowId());
                        ChangeLogProcess proc = new ChangeLogProcess(provider, cat, bId,
                                change.getAccountId(), contactInfo);
                        actions = append(actions, proc);
                    }
                    actions = append(actions, new PrioritySync(provider, cat,
                            change.getBatchId(), msg));
                } else {
                    actions = append(actions, noOp);
                }
                break;

            }
        }

        // A null result means this step planned nothing; the entries removed are those keyed by
        // the event's category and the row id.
        if (actions == null) {
            // Remove any cache entries assigned to us
            provider.removeCachedValues(event.getCategory(), change.getRowId());
        }
        
        return actions;
    }
}
