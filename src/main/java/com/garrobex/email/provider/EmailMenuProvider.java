/*
 * Builds the context-menu items for email messages, conversations, email/tasks/notes folders and
 * meeting messages, and answers share requests with one compose item. buildMenuItems is the entry
 * point: type 128 goes to getShareItems, a single special URI goes to getSpecialItems, and
 * everything else goes to mergeItems. mergeItems computes a list per requested item with
 * getItemsForType, intersects the lists with mergeItemLists, intersects the result with items left
 * by earlier providers, then appends guest provider items. Items are built from action ids looked
 * up in three descriptor tables that ensureActionsLoaded must fill before any create method reads
 * them. Most message, conversation, folder, account and attribute data comes from content resolver
 * queries.
 */
package com.garrobex.email.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.calllog.AccountUtilities;
import app.account.setup.AttachmentUtils;
import attributes.AccountAttributeCache;
import app.common.AccountSettings;
import app.common.ContentValueStore;
import app.common.Logger2;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import folder.util.FolderUtils;
import mail.message.MessageWriter;
import menu.GuestMenuProviders;
import menu.MenuProvider;
import menu.MenuRequest;
import app.menuprovider.MenuProviderHelper;
import resources.MenuResources;
import app.resources2.ResourceIds;
import app.secure.SecureMessageUtils;
import app.renlefen.SecureEmailHelper;
import specialuri.SpecialUris;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.QuickResponseContract;
import com.garrobex.folder.service.FolderSuggestionValue;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Overrides only buildMenuItems from MenuProvider; everything else is helper code. Each instance
 * builds its three action tables once and reuses them for later requests.
 */
public class EmailMenuProvider extends MenuProvider {
    private static final String TAG = EmailMenuProvider.class.getSimpleName();

    /**
     * Registered by registerMenuUris under every mime type in both lists below, so the menu
     * service routes requests for those types back to this provider.
     */
    protected static final Uri MENU_URI = Uri.parse("content://com.garrobex.email.menu.provider");

    /**
     * Static, so it is shared by every instance; it is set from the Context the first time
     * buildMenuItems gets one, and stays null until then. It is the package stamped on built items
     * and the package of the EmailIntentService component.
     */
    private static String packageName;

    /**
     * Types registered with addOwnProvider; getItemsForType dispatches on these same strings, plus
     * the meeting type.
     */
    private static final List<String> MESSAGE_MIME_TYPES = Arrays.asList(
            "vnd.android.cursor.item/vnd.bb.email-message",
            "vnd.android.cursor.item/vnd.bb.email-conversation",
            "vnd.android.cursor.item/vnd.bb.email-folder",
            "vnd.android.cursor.item/vnd.bb.tasks-folder",
            "vnd.android.cursor.item/vnd.bb.notes-folder");

    /**
     * The meeting type is registered with addProvider rather than addOwnProvider, unlike the types
     * above.
     */
    private static final List<String> MEETING_MIME_TYPES = Collections.singletonList("vnd.android.cursor.item/vnd.bb.meeting-message");

    /**
     * Ids whose items merge only when both sides carry the same account_id extra; 8 is the file
     * action in messageActions.
     */
    private static final List<Integer> ACCOUNT_SCOPED_IDS = Collections.singletonList(8);

    /**
     * Id 1 is the delete descriptor; a delete item survives an intersection only when both lists
     * have one.
     */
    private static final List<Integer> DELETE_IDS = Collections.singletonList(1);

    /**
     * Flag, clear flag, mark read, mark unread, mute and unmute ids, per the descriptors.
     * addUnmatchedFlagItems keeps these even when only one side has them, and it walks them in
     * this order.
     */
    private static final List<Integer> FLAG_ACTION_IDS = Arrays.asList(6, 7, 2, 3, 15, 58);

    /**
     * Action ids kept from getMessageItems output on the notification path; the order here does
     * not affect the output, which follows the source list.
     */
    private static final int[] NOTIFICATION_ACTION_IDS = {9, 10, 1, 6, 8, 15, 2};

    /**
     * The descriptor for this id has a null action; addSecureEmailDetails builds its intent
     * directly and does not read the descriptor.
     */
    private static final int SECURE_EMAIL_SECURITY_DETAILS_ACTION = 59;
    /**
     * When the request type is 16, this is the only guest provider asked for items.
     */
    private static final Uri HUB_MENU_URI = Uri.parse("content://com.garrobex.hub.menu.provider");

    /**
     * getCategories derives a set of these from a message's state bits, and the set then decides
     * which groups of items getMessageItems adds.
     */
    private enum MenuCategory {
        CATEGORY_FILE, CATEGORY_FLAG, CATEGORY_READ, CATEGORY_RESPONSE, CATEGORY_EDIT, CATEGORY_SEND, CATEGORY_ERROR
    }

    /**
     * All three tables are keyed by action id and stay null until ensureActionsLoaded runs.
     */
    private SparseArray<ActionDescriptor> messageActions;
    private SparseArray<ActionDescriptor> folderActions;
    private SparseArray<ActionDescriptor> sendActions;

    // Looks for a delete item that carries the draft flag, also inside sub menus
    private boolean hasDraftMessage(final ArrayList<MenuItemDetails> items) {
        // The flag stays false for an empty list and becomes true at the first match; the search
        // then stops.
        boolean isMessageComposeOrReply = false;
        for (final MenuItemDetails details : items) {
            boolean isDraftMessage = false;
            // Only delete items are checked, because createActionIntent puts the isDraftMessage
            // extra only on the delete intent built in addConversationItems.
            if (details.getMenuAction() == 1) {
                // The class loader is set before any extra is read, so the extras can resolve
                // MenuItemDetails values bundled in them.
                details.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
                if (details.isMultiSelect()) {
                    isDraftMessage = hasDraftMessage((ArrayList<MenuItemDetails>) details.getMultiSelectItems());
                } else {
                    isDraftMessage = details.getBooleanExtra("isDraftMessage", false);
                }

                if (isDraftMessage) {
                    isMessageComposeOrReply = true;
                    break;
                }
            }
        }
        return isMessageComposeOrReply;
    }

    /**
     * The table is filled into a local and assigned only at the end. If any descriptor throws,
     * messageActions stays null and the next ensureActionsLoaded call rebuilds the whole table.
     */
    private void buildMessageActions() {
        final SparseArray<ActionDescriptor> actions = new SparseArray<>();

        // SparseArray.append falls back to a normal put when a key is not larger than the existing
        // keys, so the unordered ids still land in the right slots.
        actions.append(15, new ActionDescriptor(ResourceIds.mute, MenuResources.icDelete, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MUTE", true));
        actions.append(58, new ActionDescriptor(ResourceIds.unmute, MenuResources.icDelete, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_UNMUTE", true));

        // Ids 49 (edit) and 8 (file) here also exist in folderActions with other meanings; the two
        // tables are separate, so the ids do not clash.
        addFlagAndReadActions(actions);
        addViewActions(actions);
        addReplyActions(actions);
        addSendActions(actions);
        addFileAndQuickFileActions(actions);

        actions.append(65, new ActionDescriptor(ResourceIds.print, MenuResources.icPrint, "com.garrobex.intent.action.PIM_ACTION_PRINT", true));

        // The assignment is the last step, so a half-built table is never published.
        messageActions = actions;
    }

    /**
     * The fourth descriptor argument decides the target in createFolderCrudItem. True (sync
     * toggles, empty folder, pin, unpin) sends the intent to a folder intent service; false
     * (create, edit, delete) opens a dialog activity chosen by folder mime type.
     */
    private void buildFolderActions() {
        final SparseArray<ActionDescriptor> actions = new SparseArray<>();

        actions.append(8,    new ActionDescriptor(ResourceIds.createFolder, MenuResources.icFolder, "com.garrobex.intent.action.PIM_FOLDER_ACTION_CREATE_FOLDER", false));
        actions.append(49,   new ActionDescriptor(ResourceIds.editFolder, MenuResources.icEdit, "com.garrobex.intent.action.PIM_FOLDER_ACTION_EDIT_FOLDER", false));
        actions.append(18,   new ActionDescriptor(ResourceIds.deleteFolder, MenuResources.icFolder, "com.garrobex.intent.action.PIM_FOLDER_ACTION_DELETE_FOLDER", false));
        actions.append(9998, new ActionDescriptor(ResourceIds.enableSync, MenuResources.icFolderSettings, "com.garrobex.intent.action.PIM_FOLDER_ACTION_ENABLE_SYNC", true));
        actions.append(9999, new ActionDescriptor(ResourceIds.disableSync, MenuResources.icFolderSettings, "com.garrobex.intent.action.PIM_FOLDER_ACTION_DISABLE_SYNC", true));
        actions.append(9997, new ActionDescriptor(ResourceIds.emptyFolder, MenuResources.icEmptyFolder, "com.garrobex.intent.action.PIM_FOLDER_ACTION_EMPTY_FOLDER", true));
        actions.append(57,   new ActionDescriptor(ResourceIds.pinToDrawer, MenuResources.icFolderSettings, "com.garrobex.intent.action.PIM_FOLDER_ACTION_PIN_TO_DRAWER", true));
        actions.append(64,   new ActionDescriptor(ResourceIds.unpinFromDrawer, MenuResources.icFolderSettings, "com.garrobex.intent.action.PIM_FOLDER_ACTION_UNPIN_FROM_DRAWER", true));

        // Like messageActions, this is published only after every entry is appended.
        folderActions = actions;
    }

    /**
     * Each table is built only while it is null, so repeated calls are cheap. buildMenuItems calls
     * this before the special-URI and merge paths; the share path returns earlier and never reads
     * the tables.
     */
    private void ensureActionsLoaded() {
        try {
            if (messageActions == null) {
                buildMessageActions();
            }

            if (folderActions == null) {
                buildFolderActions();
            }

            if (sendActions == null) {
                // Only one send entry exists, id 26 with the platform ACTION_SEND; createSendItems
                // reads it.
                final SparseArray<ActionDescriptor> sendActions = new SparseArray<>();
                sendActions.append(26, new ActionDescriptor(ResourceIds.share, MenuResources.icShare, Intent.ACTION_SEND, false));
                this.sendActions = sendActions;
            }
        } catch (final Throwable e) {
            Log.e(TAG, "Error populating action lists", e);
            throw e;
        }
    }

    /**
     * Builds the account-scoped part of an intersection. For each id in ACCOUNT_SCOPED_IDS that
     * both maps hold, the two items merge only when their account_id extras match.
     */
    private void mergeAccountItems(final Context context, final SparseArray<MenuItemDetails> sparseMenu,
            final SparseArray<MenuItemDetails> sparseExtensionMenu, final ArrayList<MenuItemDetails> intersectingMenuItem) {
        for (final int action : ACCOUNT_SCOPED_IDS) {

            final MenuItemDetails menuDetails = sparseMenu.get(action);
            final MenuItemDetails extensionDetails = sparseExtensionMenu.get(action);
            if (menuDetails != null && extensionDetails != null) {
                menuDetails.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
                extensionDetails.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());

                // A missing extra reads as -1 on either side, so two items without the extra are
                // treated as matching.
                final long prevAcctId = menuDetails.getLongExtra("account_id", -1L);
                final long newAcctId = extensionDetails.getLongExtra("account_id", -1L);
                // Example: left account 5 and right account 5 give one merged file item; left 5
                // and right 7 are only logged, so no file item reaches the intersection.
                if (prevAcctId == newAcctId) {
                    final MenuItemDetails mergedDetails = mergeDetails(context, menuDetails, extensionDetails);
                    // The ids are equal on this branch, so this writes that shared id (-1 when
                    // both lacked it) onto the merged item.
                    mergedDetails.putLongExtra("account_id", prevAcctId == -1 ? newAcctId : prevAcctId);
                    intersectingMenuItem.add(mergedDetails);
                } else {
                    Logger2.debug(TAG,
                            "menuItemDetailsIntersection: multiple account items requested: previousAccountId: %d newAccountId: %d",
                            prevAcctId, newAcctId);
                }
            }
        }
    }

    /**
     * Adds a security-details item that opens the details activity in the hub package, carrying
     * the full message and its stored state.
     */
    private void addSecureEmailDetails(final Context context, final ArrayList<MenuItemDetails> items, final MessageValue message,
                                       final Uri messageUri, final String mimeType, final long state) {
        // The item appears only when the requested item's state passes isSigned. The label below
        // is chosen from the message's stored state instead, so the two checks can differ.
        if (SecureMessageUtils.isSigned(state)) {
            final Intent intent = createIntent(messageUri, mimeType);
            intent.setComponent(new ComponentName("com.garrobex.hub",
                    "com.garrobex.emailviews.secureemail.activity.ViewSecureEmailDetailsActivity"));
            intent.putExtra("message", message);
            intent.putExtra("state", message.getState());

            // The secure label is used when the stored state also passes isSigned; otherwise the
            // plain security-details label is used.
            final int detailsID = SecureMessageUtils.isSigned(message.getState()) ? ResourceIds.securityDetailsSecure
                                                                             : ResourceIds.securityDetails;
            items.add(new MenuItemDetails(intent, SECURE_EMAIL_SECURITY_DETAILS_ACTION,
                    packageName, detailsID, MenuResources.icDefault));
        }
    }

    /**
     * Used when marking a conversation read. It builds one tracking bundle for every message in
     * the conversation returned by getReadReceiptMessages, and marks the ones whose
     * requiresReadReceipt is true.
     */
    private void addReadReceiptTrackingExtras(final MessageValue message, final Intent intent) {
        boolean isPromptNeeded = false;
        final ArrayList<Bundle> trackingBundles = new ArrayList<>();
        // An empty result (no Context, or no matching rows) leaves the intent untouched.
        final List<MessageValue> readReceiptMessages = getReadReceiptMessages(message.conversationEntityUri);
        // Bundles for messages that need a receipt carry subject and sender; the others carry only
        // the entity URI and a false flag.
        for (final MessageValue messageValue : readReceiptMessages) {
            final Bundle trackingBundle = new Bundle();
            if (messageValue.requiresReadReceipt()) {
                trackingBundle.putBoolean("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", true);
                trackingBundle.putString("entity_uri", messageValue.entityUri.toString());
                trackingBundle.putString("subject", messageValue.subject);
                trackingBundle.putString("sender", messageValue.sender);
                isPromptNeeded = true;
            } else {
                trackingBundle.putBoolean("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", false);
                trackingBundle.putString("entity_uri", messageValue.entityUri.toString());
            }
            trackingBundles.add(trackingBundle);
        }

        // The top-level flag and the list are attached only when at least one message needs a
        // prompt. Example: three messages with one needing a receipt give a list of three bundles
        // and a true top-level flag.
        if (isPromptNeeded) {
            intent.putExtra("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", true);
            intent.putParcelableArrayListExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST", trackingBundles);
        }
    }

    /**
     * Adds the send item (id 14) only when the SEND category is present, the message has more than
     * one loaded message, and the request does not come through isFromCallerId.
     */
    private void addSendMessageItem(final Context context, final RequestedItem requestedItem, final int caller,
            final MessageValue lastMessage, final long accountId, final Uri lastMessageEntityUri, final String lastMessageMimeType,
            final ArrayList<MenuItemDetails> items, final EnumSet<MenuCategory> flags) {
        // getCategories adds CATEGORY_SEND only when state bit 0x1 is set. hasMultipleMessages
        // loads the message list as a side effect, and it runs only when that category is present.
        if (flags.contains(MenuCategory.CATEGORY_SEND)
                && (hasMultipleMessages(context, lastMessage) && !isFromCallerId(context, lastMessage, requestedItem.getExtras()))) {
            items.add(createItem(lastMessageEntityUri, lastMessageMimeType, 14,
                    caller, accountId, requestedItem.getProfile()));
        }
    }

    /**
     * True only when the extras exist, carry a non-empty menu_caller_id, and SecureEmailHelper
     * reports an encoding for the message.
     */
    private boolean isFromCallerId(final Context context, final MessageValue lastMessage, final Bundle requestedItemBundle) {
        return requestedItemBundle != null && requestedItemBundle.getString("menu_caller_id", "").length() > 0
                && SecureEmailHelper.hasMessageEncoding(context, lastMessage);
    }

    /**
     * The single-message counterpart of addReadReceiptTrackingExtras: it adds a one-bundle list
     * for the last message only, and only when that message needs a receipt.
     */
    private void addSingleReadReceiptExtras(final MessageValue lastMessage, final Intent intent) {
        if (lastMessage.requiresReadReceipt()) {
            intent.putExtra("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", true);
            final ArrayList<Bundle> trackingBundles = new ArrayList<>();
            final Bundle trackingBundle = new Bundle();
            trackingBundle.putBoolean("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", true);
            trackingBundle.putString("entity_uri", lastMessage.entityUri.toString());
            trackingBundle.putString("subject", lastMessage.subject);
            trackingBundle.putString("sender", lastMessage.sender);
            trackingBundles.add(trackingBundle);
            intent.putParcelableArrayListExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST", trackingBundles);
        }
    }

    /**
     * Returns the conversation's messages whose state has bit 128 set, with only URI, state,
     * subject and sender filled in; the tracking bundles read these fields.
     */
    private List<MessageValue> getReadReceiptMessages(final Uri conversationEntityUri) {
        final List<MessageValue> messageValueList = new ArrayList<>();
        final Context context = getContext();
        // With no Context, an empty list is returned and no query runs.
        if (context == null) {
            return messageValueList;
        }
        // Columns are later read by position, so this order must match the getString/getLong
        // indexes below.
        final String[] projection = { "entity_uri", "state", "subject", "sender" };
        final String selection = "conversation_entity_uri=? AND (state&(128)>0)";
        final String[] selectionArgs = { conversationEntityUri.toString() };
        try (final Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.CONTENT_URI, projection,
                selection, selectionArgs, null)) {
            // A null cursor ends the loop at once, giving an empty list; try-with-resources closes
            // the cursor.
            while (cursor != null && cursor.moveToNext()) {
                final MessageValue messageValue = new MessageValue();
                messageValue.entityUri = Uri.parse(cursor.getString(0));
                messageValue.markStateSet(cursor.getLong(1));
                messageValue.subject = cursor.getString(2);
                messageValue.sender = cursor.getString(3);
                messageValueList.add(messageValue);
            }
        }
        return messageValueList;
    }

    /**
     * Returns true only for the conversation mime type when the conversation row reports more than
     * one message. The result feeds the show_conversation_delete_dialog extra.
     */
    private boolean hasMultipleConversationMessages(final String mimeType, final Uri messageUri) {
        boolean hasMultipleMessages = false;
        // The count starts at 1, so a missing row or a null cursor counts as a single message and
        // gives false.
        long messageCount = 1;
        if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
            try (final Cursor cursor = queryConversationState(getContext(), messageUri)) {
                if (cursor != null && cursor.moveToFirst()) {
                    messageCount = cursor.getLong(cursor.getColumnIndex("total_message_count"));
                }
            }

            // Example: total_message_count 3 gives true; 1 gives false.
            if (messageCount > 1) {
                hasMultipleMessages = true;
            }
        }
        return hasMultipleMessages;
    }

    /**
     * The checks run in a fixed order: no Context, share request, earlier intersection already
     * empty, single special URI, and finally the full merge.
     */
    @Override
    protected ArrayList<MenuItemDetails> buildMenuItems(final MenuRequest menuRequest) {
        final ArrayList<RequestedItem> requestedItems = menuRequest.getRequestedItems();
        final int type = menuRequest.getType();
        final GuestMenuProviders guests = menuRequest.getGuests();
        final ArrayList<MenuItemDetails> menuItemDetails = menuRequest.getExistingMenuItemDetails();

        final Context context = getContext();
        if (context == null) {
            Logger2.warn(TAG, "Unable to populate menu items, NULL Context");
            return new ArrayList<>();
        }

        // Set here, before any branch, so every later path (including the share path) sees a
        // package name.
        if (packageName == null) {
            packageName = context.getPackageName();
        }

        // Type 128 is a share request; getShareItems needs no action tables.
        if (type == 128) {
            return getShareItems(context, requestedItems);
        }

        // If earlier providers reported items (count above zero) and the existing list is now
        // empty, the intersection is already empty. Returning that empty list ends the request,
        // because nothing added later could survive the intersection.
        if (menuRequest.getPreviousItemsCount() > 0 && menuItemDetails != null && menuItemDetails.size() == 0) {
            return menuItemDetails;
        }

        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        // Must run before both paths below, since getSpecialItems reads sendActions and mergeItems
        // reads messageActions and folderActions.
        ensureActionsLoaded();

        // A single special URI is handled on its own
        if (requestedItems != null && requestedItems.size() == 1 && SpecialUris.isSpecialUri(requestedItems.get(0).getItem())) {
            // Only caller type 4 yields items here; any other type returns an empty list.
            return getSpecialItems(requestedItems.get(0), type);
        }

        // The freshly allocated empty list is the start value for the merge loop and is what comes
        // back when there are no requested items.
        return mergeItems(menuRequest, requestedItems, type, guests, menuItemDetails, items, context);
    }

    /**
     * Delete (1) and edit (49) are untracked, so configureIntent routes delete to its own activity
     * and edit to the compose activity. Flag and read actions are tracked and go to the email
     * intent service.
     */
    private void addFlagAndReadActions(final SparseArray<ActionDescriptor> actions) {
        actions.append(6,  new ActionDescriptor(ResourceIds.flag, MenuResources.icDefault, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FLAG", true));
        actions.append(7,  new ActionDescriptor(ResourceIds.clearFlag, MenuResources.icDefault, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_CLEAR_FLAG", true));
        actions.append(2,  new ActionDescriptor(ResourceIds.markRead, MenuResources.icMarkRead, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ", true));
        actions.append(3,  new ActionDescriptor(ResourceIds.markUnread, MenuResources.icMarkUnread, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD", true));
        // Untracked, but configureIntent handles id 1 before it looks at isTracked.
        actions.append(1,  new ActionDescriptor(ResourceIds.delete, MenuResources.icDelete, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE", false));
        // Edit reuses the COMPOSE action that drafts open with in the open-item paths.
        actions.append(49, new ActionDescriptor(ResourceIds.edit, MenuResources.icDefault, "com.garrobex.email.COMPOSE", false));
        actions.append(74, new ActionDescriptor(ResourceIds.categorize, MenuResources.icCategorize, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_CATEGORIZE", false));
    }

    /**
     * View (50) carries no component; configureIntent only adds quick responses and automatic
     * addresses to it.
     */
    private void addViewActions(final SparseArray<ActionDescriptor> actions) {
        actions.append(50, new ActionDescriptor(ResourceIds.view, MenuResources.icCategorize, Intent.ACTION_VIEW, false));
        // Registered so that createMenuItem could find a label for id 59; its action is null.
        actions.append(SECURE_EMAIL_SECURITY_DETAILS_ACTION, new ActionDescriptor(ResourceIds.securityDetails, MenuResources.icDefault, null, false));
    }

    /**
     * Reply, reply all and forward; getResponseItems later rebuilds these three with their own
     * icons.
     */
    private void addReplyActions(final SparseArray<ActionDescriptor> actions) {
        actions.append(9,  new ActionDescriptor(ResourceIds.reply, MenuResources.icDefault, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY", false));
        actions.append(10, new ActionDescriptor(ResourceIds.replyAll, MenuResources.icDefault, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY_ALL", false));
        actions.append(11, new ActionDescriptor(ResourceIds.forward, MenuResources.icDefault, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FORWARD", false));
    }

    /**
     * Send and resend share one intent action and differ in label and extra flag.
     */
    private void addSendActions(final SparseArray<ActionDescriptor> actions) {
        actions.append(14, new ActionDescriptor(ResourceIds.send, MenuResources.icSend, "com.garrobex.intent.action.PIM_ACTION_SEND_MESSAGE", true));
        // The trailing 2 becomes the item's show-as-action value in createMenuItem.
        actions.append(61, new ActionDescriptor(ResourceIds.resend, MenuResources.icSend, "com.garrobex.intent.action.PIM_ACTION_SEND_MESSAGE", true, 2));
    }

    /**
     * createFileItem and createQuickFileItem build their own intents and details, so these two
     * entries are not read on those paths.
     */
    private void addFileAndQuickFileActions(final SparseArray<ActionDescriptor> actions) {
        actions.append(8, new ActionDescriptor(ResourceIds.file, MenuResources.icFolder, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE", true));
        actions.append(19, new ActionDescriptor(ResourceIds.quickFile, MenuResources.icQuickFile, "com.garrobex.intent.action.PIM_ITEM_ACTION_QUICK_FILE", true));
    }

    /**
     * Removes guest items whose action is com.garrobex.action.UnSnooze when the first requested
     * item's message sits in a folder of type 22, the type addConversationItems treats as the
     * quick filing folder.
     */
    private void filterSnoozedItems(final Context context, final List<MenuItemDetails> items, final List<RequestedItem> requestedItemList) {
      Iterator<MenuItemDetails> iter = items.iterator();
      while (iter.hasNext()) {
          final MenuItemDetails menuItem = iter.next();
          // Reads the action from a copy of the intent, so the item's own intent is not touched.
          final Intent intent = menuItem.copyIntent();
          // With no requested items nothing is removed; each matching item costs one message load
          // and one folder load.
          if ("com.garrobex.action.UnSnooze".equals(intent.getAction()) && !requestedItemList.isEmpty()) {
              // Only the first requested item is checked, even for multi-item requests.
              final Uri messageUri = requestedItemList.get(0).getItem();
              final MessageValue message = MessageValue.loadByUri(context, messageUri, false);
              if (message != null) {
                  final FolderValue folderValue = getFolderForMessage(context, message);
                  // A missing message or folder leaves the item in place.
                  if (folderValue != null && folderValue.type == 22) {
                      // Removing through the iterator is what allows deleting during the walk
                      // without a ConcurrentModificationException.
                      iter.remove();
                  }
              }
          }
      }
    }

    /**
     * Appends each guest provider's items to menuItemDetails in place, after snooze filtering, and
     * re-sorts so delete items stay at the end.
     */
    private void addProviderItems(final Context context, final MenuRequest menuRequest,
            final ArrayList<RequestedItem> requestedItemList, final GuestMenuProviders guests,
            final ArrayList<MenuItemDetails> menuItemDetails, final int type) {

        // Iterates over a copy of the guest URI collection.
        final List<Uri> uris = new ArrayList<>(guests.getUris());
        for (final Uri guestUri : uris) {
            // For this request type only the hub provider is asked
            if (type == 16 && !HUB_MENU_URI.equals(guestUri)) {
                // Any non-hub guest is skipped when the type is 16.
                continue;
            }

            // A null or empty answer from a guest adds nothing, but the sort below still runs.
            final List<MenuItemDetails> guestItems = guests.getMenuItems(context, guestUri, menuRequest);

            if (guestItems != null && !guestItems.isEmpty()) {
                // Filtering happens before appending, so items already in the list are never
                // re-filtered.
                filterSnoozedItems(context, guestItems, requestedItemList);
                menuItemDetails.addAll(guestItems);
            }
            // The sort runs after every guest, not once at the end; either way every delete item
            // ends up last.
            Collections.sort(menuItemDetails, new DetailsOrder());
        }
    }

    // Moves delete items to the end
    private static class DetailsOrder implements Comparator<MenuItemDetails> {
        /**
         * Compares by one rule only: a delete item (id 1) is larger than any other item, and all
         * other pairs are equal. Collections.sort is stable, so non-delete items keep their order
         * and delete items keep theirs among themselves.
         */
        @Override
        public int compare(MenuItemDetails a, MenuItemDetails b) {
            // Two delete items compare equal, which keeps their relative order.
            if ((a.getMenuAction() == 1) && (b.getMenuAction() == 1)) {
                return 0;
            } else if (a.getMenuAction() == 1) {
                return 1;
            } else if (b.getMenuAction() == 1) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Adds a merged delete item only when both maps hold id 1; a delete present on one side only
     * is dropped.
     */
    private void mergeDeleteItems(final Context context, final SparseArray<MenuItemDetails> sparseMenu,
            final SparseArray<MenuItemDetails> sparseExtensionMenu, final ArrayList<MenuItemDetails> intersectingMenuItem) {
        for (final int action : DELETE_IDS) {
            final MenuItemDetails menuDetails = sparseMenu.get(action);
            final MenuItemDetails extensionDetails = sparseExtensionMenu.get(action);

            // Unlike mergeAccountItems, no account check is made before merging.
            if (menuDetails != null && extensionDetails != null) {
                intersectingMenuItem.add(mergeDetails(context, menuDetails, extensionDetails));
            }
        }
    }

    /**
     * Builds the union for the flag, read and mute ids: merged when both sides have the id,
     * otherwise whichever side has it.
     */
    private void addUnmatchedFlagItems(final Context context, final SparseArray<MenuItemDetails> sparseMenu,
            final SparseArray<MenuItemDetails> sparseExtensionMenu, final ArrayList<MenuItemDetails> intersection) {

        for (final int action : FLAG_ACTION_IDS) {
            final MenuItemDetails menuDetails = sparseMenu.get(action);
            final MenuItemDetails extensionDetails = sparseExtensionMenu.get(action);

            // Example: left holds flag (6) and right holds clear flag (7); neither id is on both
            // sides, so both items are added unmerged.
            if (menuDetails != null && extensionDetails != null) {
                intersection.add(mergeDetails(context, menuDetails, extensionDetails));
                continue;
            }

            // Items from either side go in as they are, without being copied.
            if (menuDetails != null) {
                intersection.add(menuDetails);
            } else if (extensionDetails != null) {
                intersection.add(extensionDetails);
            }
        }
    }

    /**
     * Builds at most one item: a compose item labelled with the sharing account, and only when the
     * shared content's mime type is acceptable.
     */
    private ArrayList<MenuItemDetails> getShareItems(final Context context, final ArrayList<RequestedItem> requestedItems) {
        final ArrayList<MenuItemDetails> shareItems = new ArrayList<>(1);
        // Only the first requested item is used; null or empty input returns an empty list.
        if (requestedItems != null && !requestedItems.isEmpty()) {
            final RequestedItem shareItem = requestedItems.get(0);
            final Bundle shareItemBundle = shareItem.getExtras();

            // The extras must carry the original share Intent under EXTRA_INTENT; its type decides
            // whether anything is offered.
            final Intent shareItemIntent = (Intent) shareItemBundle.getParcelable(Intent.EXTRA_INTENT);

            // isShareableType requires a match in the accepted list and no match in the excluded
            // list.
            if (isShareableType(shareItemIntent.getType())) {
                final Intent composeIntent = new Intent(shareItemIntent);
                // The copy keeps the shared data and extras; only the action and component are
                // replaced.
                composeIntent.setAction(Intent.ACTION_SEND);
                composeIntent.setComponent(new ComponentName("com.garrobex.hub",
                        "com.garrobex.emailviews.ui.compose.controllers.ComposeActivity"));

                final String emailAddress = shareItemBundle.getString("com.garrobex.menu.service.accountname");
                composeIntent.putExtra("fromAccountString", emailAddress);
                composeIntent.putExtra("local_acct_id", shareItem.getAccountId());
                final String contact = shareItemBundle.getString("com.garrobex.menu.service.contact");
                // A non-empty contact switches to SENDTO with a mailto: URI; without one the
                // intent stays ACTION_SEND.
                if (contact != null && !contact.isEmpty()) {
                    composeIntent.setAction(Intent.ACTION_SENDTO);
                    composeIntent.setData(Uri.parse("mailto:" + contact));
                }

                final String accountDisplayname = shareItemBundle.getString("com.garrobex.menu.service.accountdisplayname");

                // The icon marks whether the account is a delegate account; primary accounts get
                // the primary icon.
                final boolean isPrimary = !AccountUtilities.isDelegateAccount(context, shareItem.getAccountId());
                final MenuItemDetails menuItem = new MenuItemDetails(composeIntent, 0, context.getPackageName(), accountDisplayname,
                        isPrimary ? MenuResources.icAccountPrimary : MenuResources.icAccount);
                menuItem.setSecondaryLabel(emailAddress);
                menuItem.setProfile(shareItem.getProfile());
                shareItems.add(menuItem);
            }
        }
        return shareItems;
    }

    /**
     * Package-private and static, so it needs no instance. The merged item takes its
     * show-as-action from the inputs only when both agree; otherwise it keeps whatever
     * MenuItemDetails.merge produced.
     */
    static MenuItemDetails mergeDetails(final Context context, final MenuItemDetails menuDetails,
            final MenuItemDetails extensionDetails) {
        final MenuItemDetails mergedDetails = MenuItemDetails.merge(context, menuDetails, extensionDetails);
        // Example: both inputs at 2 give a merged item at 2; inputs 1 and 2 leave the merge result
        // unchanged.
        if (menuDetails.getShowAsAction() == extensionDetails.getShowAsAction()) {
            mergedDetails.setShowAsAction(menuDetails.getShowAsAction());
        }
        return mergedDetails;
    }

    /**
     * Intersects the per-item lists, then intersects the result with the items from earlier
     * providers, then appends guest items. Only ids listed in the three id lists can survive any
     * intersection.
     */
    private ArrayList<MenuItemDetails> mergeItems(final MenuRequest menuRequest, final ArrayList<RequestedItem> requestedItems, final int type,
            final GuestMenuProviders guests, final ArrayList<MenuItemDetails> menuItemDetails, ArrayList<MenuItemDetails> items, final Context context) {
        final int guestCount = menuRequest.getPreviousItemsCount();
        // A negative previous count is clamped to 0.
        final int guestRequestCount = guestCount >= 0 ? menuRequest.getPreviousItemsCount() : 0;

        int total = (requestedItems == null) ? 0 : requestedItems.size();
        int guestTotal = (menuItemDetails == null) ? 0 : menuItemDetails.size();
        int idx = 0;

        boolean hasDraftMessage = false;
        // A draft found among existing items holds for the whole request, so flag and read items
        // are excluded from every intersection below.
        if (menuItemDetails != null && hasDraftMessage(menuItemDetails)) {
            hasDraftMessage = true;
        }

        // Example: item one gives [flag, mark read, delete, reply] and item two gives [clear flag,
        // mark read, delete]. The intersection is [merged delete, flag, clear flag, merged mark
        // read]; reply is dropped because it is not in any id list.
        while (idx < total) {
            ArrayList<MenuItemDetails> newItems = getItemsForType(context, requestedItems.get(idx), type);
            // Every list after the first is intersected with the running result; the first list is
            // taken as it is.
            if (idx > 0) {
                items = mergeItemLists(context, items, newItems, hasDraftMessage);
            } else {
                items = newItems;
            }
            // An empty result cannot grow again through intersection, so the loop stops early; an
            // unknown mime type gives an empty list and also stops it.
            if (items.size() == 0) {
                break;
            }
            // Once true, the draft flag stays true for the remaining items.
            if (!hasDraftMessage) {
                hasDraftMessage = hasDraftMessage(items);
            }
            idx++;
        }

        // Existing items from earlier providers go on the left, so for account-scoped ids their
        // account_id is compared against this provider's items.
        if (menuItemDetails != null) {
            // An existing list with no items and no previous count is left out rather than
            // intersected, which would empty the result.
            if (guestRequestCount > 0 || guestTotal > 0) {
                items = mergeItemLists(context, menuItemDetails, items, hasDraftMessage);
            }
        }
        // Guest items are appended after all intersections, so they are never filtered by them.
        if (guests != null) {
            addProviderItems(context, menuRequest, requestedItems, guests, items, type);
        }
        return items;
    }

    /**
     * A type must match the accepted list and must not match the excluded list.
     */
    private boolean isShareableType(final String type) {
        return MessageWriter.matchesMimeType(type, AttachmentUtils.acceptedMimeTypes)
                && !MessageWriter.matchesMimeType(type, AttachmentUtils.noMimeTypes);
    }

    /**
     * Handles the single special-URI case; only caller 4 produces anything.
     */
    private ArrayList<MenuItemDetails> getSpecialItems(final RequestedItem item, final int caller) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        // The empty list is built even when createSendItems is used instead.
        return caller == 4 ? createSendItems(item) : items;
    }

    /**
     * Builds one compose item from the send descriptor (id 26) when the special URI's extras allow
     * compose; otherwise returns an empty list.
     */
    private ArrayList<MenuItemDetails> createSendItems(final RequestedItem requestedItem) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        // A false result from allowsCompose gives an empty list.
        if (SpecialUris.allowsCompose(requestedItem.getExtras())) {
            // Relies on ensureActionsLoaded having filled sendActions before this call.
            final ActionDescriptor ad = sendActions.get(26);
            final Intent intent = new Intent();
            intent.setAction(ad.action);
            intent.setComponent(new ComponentName("com.garrobex.hub",
                    "com.garrobex.emailviews.ui.compose.controllers.ComposeActivity"));
            intent.putExtra("local_acct_id", requestedItem.getAccountId());
            final MenuItemDetails details = new MenuItemDetails(intent, 26, packageName, ad.labelId,
                    ad.iconId);
            details.setStartAsService(ad.isTracked);
            details.setProfile(requestedItem.getProfile());
            items.add(details);
        }

        return items;
    }

    /**
     * Static registration that needs no provider instance; every listed type points at MENU_URI.
     */
    public static void registerMenuUris(final Context context) {
        for (final String mimeType : MESSAGE_MIME_TYPES) {
            MenuProviderHelper.addOwnProvider(context, mimeType, MENU_URI);
        }
        for (final String mimeType : MEETING_MIME_TYPES) {
            MenuProviderHelper.addProvider(context, mimeType, MENU_URI);
        }
    }

    /**
     * Indexes each list by action id, then keeps only the account-scoped, delete and flag-group
     * ids, in that order.
     */
    private ArrayList<MenuItemDetails> mergeItemLists(final Context context, final ArrayList<MenuItemDetails> left,
            final ArrayList<MenuItemDetails> right, final boolean hasDraftMessage) {
        final SparseArray<MenuItemDetails> menuSparseArray = new SparseArray<>();
        for (final MenuItemDetails item : left) {
            // If a list holds two items with the same id, the later one overwrites the earlier
            // one.
            menuSparseArray.put(item.getMenuAction(), item);
        }

        final SparseArray<MenuItemDetails> menuSparseArray2 = new SparseArray<>();
        for (final MenuItemDetails item : right) {
            // The right-hand list is indexed the same way.
            menuSparseArray2.put(item.getMenuAction(), item);
        }

        final ArrayList<MenuItemDetails> intersection = new ArrayList<>();
        // Account items go first, then delete, then the flag group; this sets the order of the
        // result.
        mergeAccountItems(context, menuSparseArray, menuSparseArray2, intersection);
        mergeDeleteItems(context, menuSparseArray, menuSparseArray2, intersection);
        // When a draft is involved, flag, read and mute items are left out even if both sides have
        // them.
        if (!hasDraftMessage) {
            addUnmatchedFlagItems(context, menuSparseArray, menuSparseArray2, intersection);
        }

        return intersection;
    }

    /**
     * Dispatches by mime type. An unknown type yields an empty list, and a null mime type throws
     * NullPointerException from the string switch.
     */
    private ArrayList<MenuItemDetails> getItemsForType(final Context context, final RequestedItem item, final int caller) {
        ArrayList<MenuItemDetails> items = new ArrayList<>();

        // The three folder types share one path; getFolderCrudItems picks the dialog activity by
        // mime type later.
        switch (item.getMimeType()) {
        case "vnd.android.cursor.item/vnd.bb.email-message":
            items = getEmailMessageItems(context, item, caller);
            break;

        case "vnd.android.cursor.item/vnd.bb.email-conversation":
            items = getConversationItems(context, item, caller);
            break;

        case "vnd.android.cursor.item/vnd.bb.email-folder":
        case "vnd.android.cursor.item/vnd.bb.tasks-folder":
        case "vnd.android.cursor.item/vnd.bb.notes-folder":
            items = getFolderItems(context, item, caller);
            break;

        case "vnd.android.cursor.item/vnd.bb.meeting-message":
            items = getMeetingItems(context, item, caller);
            break;

        // Unknown types fall through with the empty list created above.
        default:
            break;
        }

        return items;
    }

    /**
     * Sets the intent's target by action id: delete, print and view get special handling, and any
     * other id goes to the email intent service when tracked or to the compose activity when not.
     * It never sets the action; createActionIntent does that next.
     */
    private void configureIntent(final Uri entityUri, final String mimeType, final int actionId, final long accountId,
            final Intent intent, final ActionDescriptor ad) {
        // Delete goes to a separate activity in the hub package, which is told the target package
        // and service through extras.
        if (actionId == 1) {
            intent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.DeleteIntentActivity"));
            intent.putExtra("target_delete_package", "com.garrobex.infrastructure");
            intent.putExtra("target_delete_service", "com.garrobex.email.service.EmailIntentService");
            // The dialog flag is true only for a conversation with more than one message.
            intent.putExtra("show_conversation_delete_dialog",
                    hasMultipleConversationMessages(mimeType, entityUri));
        } else if (actionId == 65) {
            intent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.service.HubIntentService"));
        } else if (actionId == 50) {
            // View gets no component, so it resolves through its action and data.
            try {
                addQuickResponses(intent, accountId);
                addAutomaticAddresses(intent, accountId);
            }
            catch (final SecurityException se) {
                Logger2.warn(TAG, "Caught SecurityException while attempting to add quick response extras, Expected if request came from outside of PIM");
            }
        } else {
            // The tracked path uses the static packageName field, which is set at the start of
            // buildMenuItems.
            final boolean requiresService = ad.isTracked;
            intent.setComponent(requiresService ? new ComponentName(packageName, "com.garrobex.email.service.EmailIntentService")
                                                : new ComponentName("com.garrobex.hub",
                                                                    "com.garrobex.emailviews.ui.compose.controllers.ComposeActivity"));
        }
    }

    /**
     * Loads the message list into lastMessage first, so getMessages reflects the stored messages;
     * true only for more than one.
     */
    private boolean hasMultipleMessages(final Context context, final MessageValue lastMessage) {
        // This load is a side effect that every later reader of lastMessage's message list sees.
        lastMessage.loadMessages(context);

        return (lastMessage.getMessages().size() > 1);
    }

    /**
     * Sets whichever of data and type is present; a URI and a type that are both null give a bare
     * Intent.
     */
    private Intent createIntent(final Uri entityUri, final String mimeType) {
        final Intent intent = new Intent();

        // setDataAndType is needed when both are present, because on Intent setData clears the
        // type and setType clears the data.
        if (entityUri != null && mimeType != null) {
            intent.setDataAndType(entityUri, mimeType);
        } else if (mimeType != null) {
            intent.setType(mimeType);
        } else if (entityUri != null) {
            intent.setData(entityUri);
        }

        return intent;
    }

    /**
     * Builds the intent for a messageActions id: data and type, then target, then the descriptor's
     * action, caller flags and extras.
     */
    private Intent createActionIntent(final Uri entityUri, final String mimeType, final int actionId,
            final int caller, final long accountId, final boolean isDraftMessage) {
        final Intent intent = createIntent(entityUri, mimeType);
        final ActionDescriptor ad = messageActions.get(actionId);

        // An id with no descriptor is logged and gives an empty Intent with no action, data or
        // extras.
        if (ad == null) {
            Logger2.error(TAG, "Null attributes for menuAction=%d with list size=%d", actionId, messageActions.size());
            return new Intent();
        }

        // configureIntent must run first: it reads the descriptor's tracked flag and never sets an
        // action, so setAction below fixes the final action.
        configureIntent(entityUri, mimeType, actionId, accountId, intent, ad);
        intent.setAction(ad.action);

        // Caller 16 gets new-task and clear-top flags added; other callers get no flags here.
        if (caller == 16) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Every action intent carries the account id; mergeAccountItems later compares this extra.
        intent.putExtra("account_id", accountId);
        // The extra is written only when true; hasDraftMessage reads it with a false default, so
        // leaving it out means not a draft.
        if (isDraftMessage) {
            intent.putExtra("isDraftMessage", true);
        }

        return intent;
    }

    /**
     * The same as createItemWithState without a message, so no state extra is added.
     */
    private MenuItemDetails createItem(final Uri entityUri, final String mimeType, final int actionId,
            final int caller, final long accountId, final ProfileValue profile) {
        return createItemWithState(entityUri, mimeType, actionId, caller, accountId, profile, null);
    }

    /**
     * Adds the message's stored state as the state extra when a message is given.
     */
    private MenuItemDetails createItemWithState(final Uri entityUri, final String mimeType, final int actionId,
            final int caller, final long accountId, final ProfileValue profile, final MessageValue messageValue) {
        final Intent intent = createActionIntent(entityUri, mimeType, actionId, caller, accountId, false);
        if (messageValue != null) {
            intent.putExtra("state", messageValue.getState());
        }
        return createMenuItem(intent, actionId, profile);
    }

    /**
     * Label, icon, start-as-service and show-as-action all come from the descriptor. A null
     * descriptor here throws NullPointerException, so the id must exist in messageActions.
     */
    private MenuItemDetails createMenuItem(final Intent intent, final int actionId, final ProfileValue profile) {
        final ActionDescriptor ad = messageActions.get(actionId);
        final MenuItemDetails details = new MenuItemDetails(intent, actionId, packageName, ad.labelId, ad.iconId);
        details.setStartAsService(ad.isTracked);
        // The extra flag defaults to 0; only resend (61) sets 2.
        details.setShowAsAction(ad.extraFlag);
        details.setProfile(profile);

        // Delete always gets show-as-action 2, whatever its descriptor says.
        if (actionId == 1) {
            details.setShowAsAction(2);
        }
        return details;
    }

    /**
     * Maps a message's stored state bits to categories. FLAG is always present; bit 0x1 selects
     * the SEND-only branch, and otherwise READ, EDIT, ERROR, FILE and RESPONSE follow from the
     * other bits.
     */
    private EnumSet<MenuCategory> getCategories(final MessageValue message) {
        final long state = message.getState();
        final EnumSet<MenuCategory> categories = EnumSet.noneOf(MenuCategory.class);
        // Every path includes FLAG, so the flag item depends only on the 0x4000 bit in
        // addFlagItems.
        categories.add(MenuCategory.CATEGORY_FLAG);
        // Example: state 0x1 gives {FLAG, SEND}; any state with bit 0x1 set skips every check
        // below.
        if ((state & 1L) == 0L) {
            // Any one of the four bits 0x2, 0x20000, 0x40000 or 0x80000 adds READ.
            if ((state & 2L) > 0L || (state & 0x20000L) > 0L || (state & 0x40000L) > 0L || (state & 0x80000L) > 0L) {
                categories.add(MenuCategory.CATEGORY_READ);
            }
            // EDIT can be added by bit 0x10, 0x4 or 0x20; an EnumSet keeps just one entry.
            if ((state & 0x10L) > 0L) {
                categories.add(MenuCategory.CATEGORY_EDIT);
            }
            // Example: state 0x24 gives {FLAG, EDIT, ERROR, FILE, RESPONSE}; ERROR comes from 0x20
            // whatever the error count.
            if ((state & 4L) > 0L) {
                categories.add(MenuCategory.CATEGORY_EDIT);
                // With bit 0x4 alone, ERROR needs valid status details whose __ERROR_COUNT__ is
                // above 0.
                if (ContentValueStore.isValid(message.statusDetails)
                        && new ContentValueStore(message.statusDetails).getInt("__ERROR_COUNT__", 0) > 0) {
                    categories.add(MenuCategory.CATEGORY_ERROR);
                }
            }
            if ((state & 0x20L) > 0L) {
                categories.add(MenuCategory.CATEGORY_ERROR);
                categories.add(MenuCategory.CATEGORY_EDIT);
            }
            // FILE and RESPONSE are added on every path that lacks bit 0x1.
            categories.add(MenuCategory.CATEGORY_FILE);
            categories.add(MenuCategory.CATEGORY_RESPONSE);
        } else {
            categories.add(MenuCategory.CATEGORY_SEND);
        }
        return categories;
    }

    /**
     * Chooses the conversation items by caller: 16 reads the conversation row, 8 builds one open
     * item from the request, 4 keeps only response items, and any other caller gets the full
     * message list.
     */
    private ArrayList<MenuItemDetails> getConversationItems(final Context context, final RequestedItem requestedItem,
            final int caller) {
        ArrayList<MenuItemDetails> conversationItems = new ArrayList<>();

        switch (caller) {
        // Caller 16 queries the row for state, count and account id instead of trusting the
        // request.
        case 16:
            conversationItems = getConversationItemsFromCursor(context, requestedItem, caller);
            break;

        // Caller 8 uses the requested state and the primary_count extra, and loads the last
        // message only for its account id and state.
        case 8:
            final MessageValue lastMessage = getLastMessage(requestedItem.getItem());
            long values = requestedItem.getState();
            final Bundle requestedItemBundle = requestedItem.getExtras();
            long total = 0;
            // Without primary_count the total stays 0, so the item opens as a conversation with
            // ACTION_VIEW.
            if (requestedItemBundle != null && requestedItemBundle.containsKey("primary_count")) {
                total = requestedItemBundle.getLong("primary_count");
            }

            // A one-message conversation is opened as a single email message.
            final String mimeType = total == 1 ? "vnd.android.cursor.item/vnd.bb.email-message" : requestedItem.getMimeType();
            // Example: primary_count 1 with requested state 0x1 gives the COMPOSE action and the
            // email-message type; primary_count 2 gives VIEW with the conversation type.
            final boolean isDraft = total == 1 && ((values & 1L) != 0);

            final Intent intent = createIntent(requestedItem.getItem(), mimeType);
            intent.setAction(isDraft ? "com.garrobex.email.COMPOSE" : Intent.ACTION_VIEW);
            if (lastMessage != null) {
                intent.putExtra("account_id", lastMessage.accountId);
                intent.putExtra("state", lastMessage.getState());
            }
            // Menu action 0 is not in any id list, so a second requested item makes mergeItemLists
            // drop this item.
            final MenuItemDetails conversationDetail = new MenuItemDetails(intent, 0);
            conversationDetail.setProfile(requestedItem.getProfile());
            conversationItems.add(conversationDetail);
            break;

        // Caller 4 runs the full message logic and then keeps only reply, reply all and forward.
        case 4:
            conversationItems = getResponseItems(context, requestedItem, caller);
            break;

        // Every other caller, including 2 and 7, gets the full item list.
        default:
            conversationItems = getMessageItems(context, requestedItem, caller);
            break;
        }

        return conversationItems;
    }

    /**
     * Builds one open item from the conversation row: COMPOSE for a one-message conversation whose
     * row state has bit 0x1, VIEW otherwise.
     */
    private ArrayList<MenuItemDetails> getConversationItemsFromCursor(final Context context,
            final RequestedItem requestedItem, final int caller) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();

        // A missing row or a null cursor leaves the list empty.
        try (final Cursor cursor = queryConversationState(context, requestedItem.getItem())) {
            if (cursor != null && cursor.moveToFirst()) {
                long values = cursor.getLong(cursor.getColumnIndex("state"));
                long total = cursor.getLong(cursor.getColumnIndex("total_message_count"));
                long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));

                // The same single-message rule as the caller-8 path, but the count and state come
                // from the row.
                final String mimeType = total == 1 ? "vnd.android.cursor.item/vnd.bb.email-message" : requestedItem.getMimeType();
                final boolean isDraft = total == 1
                        && ((values & 1L) != 0);

                final Intent intent = createIntent(requestedItem.getItem(), mimeType);
                intent.setAction(isDraft ? "com.garrobex.email.COMPOSE"
                        : Intent.ACTION_VIEW);
                intent.putExtra("account_id", accountId);
                // setFlags replaces any flags already on the intent.
                if (caller == 16) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Menu action 0, as in the other open-item paths.
                final MenuItemDetails conversationDetail = new MenuItemDetails(intent, 0);
                conversationDetail.setProfile(requestedItem.getProfile());
                items.add(conversationDetail);
            }
        }

        return items;
    }

    /**
     * Caller 8 gets one VIEW item for the folder; other callers get the CRUD items built from the
     * folder row.
     */
    private ArrayList<MenuItemDetails> getFolderItems(final Context context, final RequestedItem requestedItem,
            final int caller) {
        final ArrayList<MenuItemDetails> folderItems = new ArrayList<>();

        // No query runs on this path.
        if (caller == 8) {
            final Intent intent = createIntent(requestedItem.getItem(), requestedItem.getMimeType());
            intent.setAction(Intent.ACTION_VIEW);
            final MenuItemDetails folderDetail = new MenuItemDetails(intent, 0);
            folderItems.add(folderDetail);
            return folderItems;
        }

        // The folder is looked up by entity URI; a missing row gives an empty list.
        try (final Cursor cursor = queryFolderRows(context, requestedItem.getItem())) {
            if (cursor != null && cursor.moveToFirst()) {
                final FolderValue entity = new FolderValue(cursor);
                return getFolderCrudItems(context, requestedItem, entity);
            }
        }

        return folderItems;
    }

    /**
     * Used by the meeting path to add file and quick-file items when the account allows filing
     * into the message's folder. A SecurityException while restoring the account leaves it null,
     * and then nothing is added.
     */
    private void addAccountQuickFileItems(final Context context, final RequestedItem item, final boolean isConversation,
            final Uri messageEntityUri, final String messageMimeType, final long accountId, final ArrayList<MenuItemDetails> items) {
        String callerId = "";
        Bundle itemBundle = item.getExtras();
        if (itemBundle != null) {
            // The caller id only decides which activity the file intent targets in createFileItem.
            callerId = itemBundle.getString("menu_caller_id", "");
        }

        // Unlike getMessageItems, there is no fallback account here; failure means no filing
        // items.
        Account account = null;
        try {
            account = Account.restoreAccount(context, accountId);
        }
        catch (SecurityException se)
        {
             Logger2.warn(TAG, "Caught SecurityException while attempting to restore account, Expected if request came from outside of PIM");
        }

        // The message is loaded again by URI to find its folder.
        if (account != null) {
            final MessageValue lastMessage = MessageValue.loadByUri(context, item.getItem(), false);
            final FolderValue folderValue = getFolderForMessage(context, lastMessage);
            // Both items are added together, with no check against the account's quick-file folder
            // as addFileItems makes.
            if (canFileToAccount(context, folderValue, account)) {
                items.add(createFileItem(context, messageEntityUri, messageMimeType, lastMessage, isConversation, callerId, item.getProfile()));
                items.add(createQuickFileItem(context, messageEntityUri, messageMimeType, lastMessage, isConversation, item.getProfile()));
            }
        }
    }

    /**
     * Builds the full item list for one message or conversation from the last message and the
     * requested state bits: conversation-level items, then responses, edit, send, security details
     * and resend.
     */
    private ArrayList<MenuItemDetails> getMessageItems(final Context context, final RequestedItem requestedItem,
            final int caller) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        final boolean isConversation = requestedItem.getMimeType().equals("vnd.android.cursor.item/vnd.bb.email-conversation");
        // Conversations use the conversation's last message; plain messages are loaded by URI.
        final MessageValue lastMessage = getMessageValue(context, requestedItem, isConversation);

        // Without a message, nothing can be built and an empty list is returned.
        if (lastMessage == null) {
            return items;
        }

        final long accountId = lastMessage.accountId;
        Account account = null;
        try {
            account = Account.restoreAccount(context, accountId);
        }
        catch (SecurityException se)
        {
            Logger2.warn(TAG, "Caught SecurityException while attempting to restore account, Expected if request came from outside of PIM");
            // creating default one for null safety
            account = new Account();
            account.id = accountId;
            account.setFlags(0);
        }

        // For a conversation, conversation-level actions target the conversation URI; for a
        // message, both URIs are the message's.
        final Uri messageUri = isConversation ? requestedItem.getItem() : lastMessage.entityUri;
        final Uri messageEntityUri = lastMessage.entityUri;
        // The mime type follows the same choice as the URI above.
        final String messageMimeType = isConversation ? requestedItem.getMimeType() : lastMessage.mimeType;
        final String lastMessageMimeType = lastMessage.mimeType;
        // The requested item's state, not the message's stored state, drives the bit checks from
        // here on.
        final long values = requestedItem.getState();

        final EnumSet<MenuCategory> flags = getCategories(lastMessage);

        // A conversation also gets READ when requested bit 0x2000000 is clear and the last message
        // is not outgoing.
        if (isConversation && (values & 0x2000000L) == 0 &&
                !lastMessage.isOutgoing()) {
            flags.add(MenuCategory.CATEGORY_READ);
        }

        // Requested bit 0x8000 set hides the whole block of file, flag, read, mute, print and
        // delete items.
        final boolean canMuteOrReply = ((values & 0x8000L) == 0);

        if (canMuteOrReply) {
            addConversationItems(context, requestedItem, caller,
                                 items, isConversation,
                                 lastMessage, account,
                                 messageUri, messageEntityUri,
                                 messageMimeType, lastMessageMimeType,
                                 values, flags, requestedItem.getExtras());
        }

        // Caller 2 removes RESPONSE from the shared flags here; none of the later checks reads
        // RESPONSE, so only the reply items are affected.
        addResponseItems(requestedItem, caller, items, accountId, messageEntityUri, lastMessageMimeType, flags);
        // Edit targets the last message, even for a conversation.
        if (flags.contains(MenuCategory.CATEGORY_EDIT)) {
            items.add(createItem(messageEntityUri, lastMessageMimeType, 49, caller, accountId, requestedItem.getProfile()));
        }

        // The send item also targets the last message.
        addSendMessageItem(context, requestedItem, caller, lastMessage, accountId, messageEntityUri, lastMessageMimeType, items, flags);

        // The requested state is passed in, so the item depends on the request's signed bit.
        addSecureEmailDetails(context, items, lastMessage, messageEntityUri, lastMessageMimeType, values);

        // Resend (61) appears only when getCategories found an error.
        if (flags.contains(MenuCategory.CATEGORY_ERROR)) {
            items.add(createItem(messageEntityUri, lastMessageMimeType, 61, caller, accountId, requestedItem.getProfile()));
        }

        return items;
    }

    /**
     * Adds reply, reply all and forward when RESPONSE is present and the caller is 7 or 4. Forward
     * is left out only for meeting messages when the caller is 7.
     */
    private void addResponseItems(final RequestedItem requestedItem, final int caller,
            final ArrayList<MenuItemDetails> items, final long accountId, final Uri messageEntityUri,
            final String mimeType, final EnumSet<MenuCategory> flags) {
        // This removal changes the caller's set, not a copy.
        if (caller == 2) {
            flags.remove(MenuCategory.CATEGORY_RESPONSE);
        }
        final boolean isResponseRequest = caller == 4;
        // Any caller other than 7 or 4 gets no response items.
        if (flags.contains(MenuCategory.CATEGORY_RESPONSE) && (caller == 7 || isResponseRequest)) {
            items.add(createItem(messageEntityUri, mimeType, 9, caller, accountId, requestedItem.getProfile()));
            items.add(createItem(messageEntityUri, mimeType, 10, caller, accountId, requestedItem.getProfile()));
            // Example: caller 7 with the meeting mime type gives reply and reply all but no
            // forward; caller 4 always gives all three.
            if (isResponseRequest || !mimeType.equals("vnd.android.cursor.item/vnd.bb.meeting-message")) {
                items.add(createItem(messageEntityUri, mimeType, 11, caller, accountId, requestedItem.getProfile()));
            }
        }
    }

    /**
     * Builds the notification menu for a message with stored bit 0x2: a view item followed by
     * getMessageItems results for caller 7, filtered to NOTIFICATION_ACTION_IDS.
     */
    private void addNotificationItems(
            final Context context,
            final RequestedItem requestedItem, final int caller,
            final ArrayList<MenuItemDetails> items, final MessageValue lastMessage,
            final Uri messageEntityUri, final String lastMessageMimeType, final long accountId) {

        // Fill in the message state when the requested item has none
        final RequestedItem stateItem;
        // A state of -1 means none was given, so the message's stored state is used for the bit
        // checks in getMessageItems.
        if (requestedItem.getState() == -1) {
            stateItem = new RequestedItem(requestedItem.getItem(), requestedItem.getMimeType(), lastMessage.getState(),
                    requestedItem.getAccountId(), requestedItem.getProfile());
        } else {
            stateItem = requestedItem;
        }

        // The view item carries the stored state extra and comes before all other items.
        final MenuItemDetails viewItem = createItemWithState(messageEntityUri,
                lastMessageMimeType,
                50,
                caller,
                accountId,
                stateItem.getProfile(),
                lastMessage);
        items.add(viewItem);

        // Caller 7 is passed instead of the real caller, so the reply items are built as well.
        final ArrayList<MenuItemDetails> lastMessageItems = getMessageItems(context, stateItem, 7);

        for (final MenuItemDetails itemDetails : lastMessageItems) {
            final int actionType = itemDetails.getMenuAction();
            // Example: getMessageItems returns print (65) and resend (61), and neither is in the
            // id list, so both are dropped.
            for (final int validType : NOTIFICATION_ACTION_IDS) {
                if (actionType == validType) {
                    items.add(itemDetails);
                    break;
                }
            }
        }
    }

    /**
     * Chooses the notification items from the message's stored state: bit 0x2 gives view plus
     * actions, bit 0x1 gives edit, delete and send, and anything else gives view only.
     */
    private ArrayList<MenuItemDetails> getNotificationItems(final Context context, final RequestedItem requestedItem,
            final int caller) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        // A message that fails to load gives an empty list.
        final MessageValue lastMessage = MessageValue.loadByUri(context, requestedItem.getItem(), false);
        if (lastMessage != null) {
            final Uri messageEntityUri = lastMessage.entityUri;
            final String lastMessageMimeType = lastMessage.mimeType;
            final long accountId = lastMessage.accountId;
            Logger2.debug(TAG,
                    "getMenuItemsForNotification() for acct:%d, msgId:%d, msgState:0x%x, itemState:0x%x, mime:%s", accountId,
                    lastMessage.id, lastMessage.getState(), requestedItem.getState(), lastMessageMimeType);
            // Bit 0x2 is checked first, so a state with both 0x2 and 0x1 takes the notification
            // path.
            if ((lastMessage.getState() & 2L) > 0L) {
                addNotificationItems(context, requestedItem, caller, items, lastMessage, messageEntityUri,
                        lastMessageMimeType, accountId);
            } else if ((lastMessage.getState() & 1L) > 0L) {
                items.add(createItem(messageEntityUri, lastMessageMimeType, 49, caller, accountId, requestedItem.getProfile()));
                items.add(createItem(messageEntityUri, lastMessageMimeType, 1, caller, accountId, requestedItem.getProfile()));
                items.add(createItem(messageEntityUri, lastMessageMimeType, 14, caller, accountId, requestedItem.getProfile()));
            } else {
                items.add(createItemWithState(messageEntityUri, lastMessageMimeType, 50, caller, accountId,
                        requestedItem.getProfile(), lastMessage));
            }
        }
        return items;
    }

    /**
     * Builds meeting-message items from the requested state and account id alone; only the filing
     * check loads the message.
     */
    private ArrayList<MenuItemDetails> getMeetingItems(Context context, final RequestedItem requestedItem,
            final int caller) {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();

        // Caller 32 gets nothing.
        if (32 == caller) {
            return items;
        }

        // Caller 4 reuses the generic response path.
        if (4 == caller) {
            return getResponseItems(context, requestedItem, caller);
        }

        // This method is reached only for the meeting mime type, so this is false and the filing
        // intents carry message state and source folder.
        final boolean isConversation = requestedItem.getMimeType().equals("vnd.android.cursor.item/vnd.bb.email-conversation");
        final Uri messageUri = requestedItem.getItem();
        final String messageMimeType = requestedItem.getMimeType();
        // The account id comes from the request, not from a loaded message.
        final long accountId = requestedItem.getAccountId();
        final long values = requestedItem.getState();

        // Requested bit 0x8000 hides the filing items, as it hides the conversation block in
        // getMessageItems.
        if ((values & 0x8000L) == 0) {
            addAccountQuickFileItems(context, requestedItem, isConversation,
                    messageUri, messageMimeType, accountId, items);
        }

        // Flag or clear flag
        if ((values & 0x4000L) == 0) {
            // Bit 0x4000 clear gives flag (6); set gives clear flag (7).
            items.add(createItem(messageUri, messageMimeType, 6, caller, accountId, requestedItem.getProfile()));
        } else {
            items.add(createItem(messageUri, messageMimeType, 7, caller, accountId, requestedItem.getProfile()));
        }

        // Mark read or unread
        if ((values & 0x80L) != 0) {
            // Bit 0x80 set gives mark read (2), otherwise mark unread (3); addReadItems uses the
            // same rule.
            items.add(createItem(messageUri, messageMimeType, 2, caller, accountId, requestedItem.getProfile()));
        } else {
            items.add(createItem(messageUri, messageMimeType, 3, caller, accountId, requestedItem.getProfile()));
        }

        // Example: state 0x4080 gives clear flag, mark read, reply all, reply and delete, after
        // any filing items.
        items.add(createItem(messageUri, messageMimeType, 10, caller, accountId, requestedItem.getProfile()));

        // Bit 0x10 set hides reply but not reply all.
        if ((values & 0x10L) == 0 ) {
            items.add(createItem(messageUri, messageMimeType, 9, caller, accountId, requestedItem.getProfile()));
        }

        // Delete is always last and gets show-as-action 2 from createMenuItem.
        items.add(createItem(messageUri, messageMimeType, 1, caller, accountId, requestedItem.getProfile()));

        return items;
    }

    /**
     * Chooses email message items by caller: 16 notification, 8 one open item, 4 responses, 32
     * none, anything else the full list.
     */
    private ArrayList<MenuItemDetails> getEmailMessageItems(Context context, final RequestedItem requestedItem,
            final int caller) {
        ArrayList<MenuItemDetails> messageItems = new ArrayList<>();

        switch (caller) {
        case 16:
            messageItems = getNotificationItems(context, requestedItem, caller);
            break;

        case 8:
            // The COMPOSE action is chosen from the requested state's bit 0x1.
            final boolean isDraft = (requestedItem.getState() & 1L) != 0;
            final Intent intent = createIntent(requestedItem.getItem(), requestedItem.getMimeType());
            intent.setAction(isDraft ? "com.garrobex.email.COMPOSE" : Intent.ACTION_VIEW);
            // An account id of -1 means the request lacks it, so the message is loaded to fill
            // both extras.
            if (requestedItem.getAccountId() != -1) {
                intent.putExtra("account_id", requestedItem.getAccountId());
                intent.putExtra("state", requestedItem.getState());
            } else {
                // A message that fails to load gives account 0 and state 0.
                final MessageValue msg = MessageValue.loadByUri(context, requestedItem.getItem(), false);
                intent.putExtra("account_id", msg != null ? msg.accountId : 0L);
                intent.putExtra("state", msg != null ? msg.getState() : 0L);
            }
            // Menu action 0, as in the other open-item paths.
            final MenuItemDetails msgItem = new MenuItemDetails(intent, 0);
            msgItem.setProfile(requestedItem.getProfile());
            messageItems.add(msgItem);
            break;

        case 4:
            messageItems = getResponseItems(context, requestedItem, caller);
            break;

        // Caller 32 leaves the list empty.
        case 32:
            break;

        default:
            messageItems = getMessageItems(context, requestedItem, caller);
            break;
        }

        return messageItems;
    }

    /**
     * Builds folder items in a fixed order: sync toggle, empty folder, create/edit/delete, then
     * pin or unpin.
     */
    private ArrayList<MenuItemDetails> getFolderCrudItems(final Context context, final RequestedItem requestedItem,
            final FolderValue folder) {
        final ArrayList<MenuItemDetails> folderItems = new ArrayList<>();
        // An empty name is used when the folder has no parent URI or the parent is not found.
        final String parentFolderName = getFolderName(context, folder.parentEntityUri);

        addSyncItems(requestedItem, folderItems, folder, parentFolderName);

        // Empty folder (9997) needs folder capability bit 0x80 and folder type 5.
        if (((folder.capabilities & 0x80) != 0) && folder.type == 5) {
            final MenuItemDetails item = createFolderCrudItem(folder.accountId, folder.id.longValue(), requestedItem.getMimeType(),
                    requestedItem.getItem(), 9997,
                    folder.name, parentFolderName, folder.parentEntityUri,
                    requestedItem.getProfile());
            folderItems.add(item);
        }

        // The CRUD items depend on network state, the account and the folder's capability bits.
        addFolderCrudItems(requestedItem, context, folderItems, parentFolderName, folder);

        // The log only notes the empty list; the pin items below can still be added after it.
        if (folderItems.size() == 0) {
            Log.d(TAG, "Folder doesn't support any crud ops OR network is unavailable.");
        }
        // Example: a type 49 folder with state 0x2 gets unpin (64); with state 0 it gets pin (57).
        if (folder.type == 49 || folder.type == 50) {
            final boolean isPinned = (folder.state & 2L) > 0;
            final MenuItemDetails pinItem = createFolderCrudItem(
                    folder.accountId,
                    folder.id.longValue(),
                    requestedItem.getMimeType(),
                    requestedItem.getItem(),
                    isPinned ? 64 : 57,
                    folder.name, parentFolderName, folder.parentEntityUri,
                    requestedItem.getProfile());
            folderItems.add(pinItem);
        }
        return folderItems;
    }

    /**
     * Runs the full message logic with the same caller, then rebuilds reply, reply all and forward
     * with the response icons and menu type 4, copying their intents.
     */
    private ArrayList<MenuItemDetails> getResponseItems(Context context, final RequestedItem requestedItem, final int caller) {
        final ArrayList<MenuItemDetails> returnList = new ArrayList<MenuItemDetails>();
        MenuItemDetails filteredDetails = null;
        // Called with caller 4, addResponseItems includes forward for every mime type.
        ArrayList<MenuItemDetails> inputList = getMessageItems(context, requestedItem, caller);

        for (int i = 0; i < inputList.size(); i++) {
            // Other ids leave filteredDetails null and are skipped.
            switch (inputList.get(i).getMenuAction()) {
            case 9:
                filteredDetails = new MenuItemDetails(inputList.get(i).copyIntent(), 9,
                        packageName, ResourceIds.reply, MenuResources.icReply);
                break;

            case 10:
                filteredDetails = new MenuItemDetails(inputList.get(i).copyIntent(), 10,
                        packageName, ResourceIds.replyAll, MenuResources.icReplyAll);
                break;

            case 11:
                filteredDetails = new MenuItemDetails(inputList.get(i).copyIntent(), 11,
                        packageName, ResourceIds.forward, MenuResources.icForward);
                break;

            default:
                break;
            }

            // The profile comes from the request, not from the source item.
            if (filteredDetails != null) {
                filteredDetails.setMenuType(4);
                filteredDetails.setProfile(requestedItem.getProfile());
                returnList.add(filteredDetails);
                // Reset so that the next non-response id adds nothing.
                filteredDetails = null;
            }
        }
        return returnList;
    }

    /**
     * Mute is allowed unless system_state bit 0x1 or 0x8 is set in the extras, or requested state
     * bit 0x1 is set.
     */
    private boolean canMute(final RequestedItem item) {
        final Bundle requestedItemBundle = item.getExtras();
        final boolean isDraft = (item.getState() & 1L) != 0;
        long systemState = 0;

        // With no extras only the state bit is checked; a missing key reads as 0.
        if (requestedItemBundle != null) {
            if (requestedItemBundle.containsKey("system_state")) {
                systemState = requestedItemBundle.getLong("system_state");
            }

            // Example: system_state 0x8 returns false at once, whatever the state bit.
            final boolean isNotification = (systemState & 1L) != 0;
            final boolean isDismissed = (systemState & 8L) != 0;

            if (isNotification || isDismissed) {
                return false;
            }
        }

        // Reached when there are no extras or neither system bit is set.
        return !isDraft;
    }

    /**
     * Adds file and, where allowed, quick file when FILE is present, the state-based checks pass,
     * the account can file into the folder, and the folder is not the quick filing folder.
     */
    private void addFileItems(final Context context, final RequestedItem requestedItem,
            final ArrayList<MenuItemDetails> items, final boolean isConversation, final MessageValue lastMessage,
            final FolderValue folderValue, final Account account,
            final Uri messageUri, final String messageMimeType, final long values,
            final EnumSet<MenuCategory> flags, final Bundle requestedItemBundle, final boolean isQuickFilingFolder) {

        // Without FILE no query runs and nothing is added.
        if (flags.contains(MenuCategory.CATEGORY_FILE)) {
            String callerId = "";
            if (requestedItemBundle != null) {
                callerId = requestedItemBundle.getString("menu_caller_id", "");
            }

            boolean showFile = false;
            // For a conversation the conversation row is queried only when the requested state has
            // a bit that needs it.
            if (isConversation) {
                boolean markedRead = false;
                boolean allFlagged = false;
                ConversationValue conversation = null;
                // Any of bits 0x21 triggers the count check; the file item is hidden when the
                // total count equals the draft count.
                if ((values & 0x21L) > 0) {
                    conversation = ConversationValue.findByEntityUri(context, messageUri.toString());
                    // The code assumes findByEntityUri finds a row for this URI; a null result
                    // throws here.
                    markedRead = (conversation.totalMessageCount == conversation.draftCount);
                }
                // Any of bits 0xc triggers a count of messages whose state has bit 4 or 8; the row
                // is loaded once and shared between both checks.
                if ((values & 0xcL) > 0) {
                    if (conversation == null) {
                        conversation = ConversationValue.findByEntityUri(context, messageUri.toString());
                    }

                    // Example: total 3 with 3 matching messages sets allFlagged and hides filing;
                    // 2 of 3 keeps it.
                    final long flaggedMsgCount = countFlaggedMessages(messageUri);
                    allFlagged = (conversation.totalMessageCount == flaggedMsgCount);
                }

                // Filing shows only when neither count check matched.
                showFile = !markedRead && !allFlagged;
            } else {
                // For a single message, bit 0x1 or either 0xc bit set in the requested state hides
                // filing.
                final boolean isUnread = (values & 1L) > 0;
                final boolean isUnflagged = (values & 0xcL) > 0;
                showFile = !isUnread && !isUnflagged;
            }

            // Quick filing folders never get filing items, even when the other checks pass.
            if (showFile && canFileToAccount(context, folderValue, account) && !isQuickFilingFolder) {
                items.add(createFileItem(context, messageUri,
                                         messageMimeType, lastMessage,
                                         isConversation, callerId, requestedItem.getProfile()));

                // Example: the message is in folder 12 and the account's quick-file attribute is
                // 12, so only the file item is added; with no folder, quick file is added too.
                if (folderValue == null || folderValue.id.longValue() != getQuickFileFolderId(context, account.id)) {
                    items.add(createQuickFileItem(context, messageUri, messageMimeType, lastMessage, isConversation, requestedItem.getProfile()));
                }
            }
        }

    }

    /**
     * Builds the quick-file item (id 19) aimed at the filing activity, with show-as-action 1.
     */
    private MenuItemDetails createQuickFileItem(final Context context, final Uri messageEntityUri,
            final String messageMimeType, final MessageValue lastMessage,
            final boolean isConversation, final ProfileValue pro) {
        final Intent quickFileIntent = createIntent(messageEntityUri, messageMimeType);
        // The target is fixed; createFileItem instead chooses between two activities.
        quickFileIntent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.FilingIntentActivity"));
        quickFileIntent.putExtra("account_id", lastMessage.accountId);
        quickFileIntent.setAction("com.garrobex.intent.action.PIM_ITEM_ACTION_QUICK_FILE");
        // The profile's serial number is passed as an extra only when a profile is given.
        if (pro != null)
        {
            quickFileIntent.putExtra("item_profile_value", pro.serialNumber);
        }
        // Only single messages carry the message state and source folder; for a conversation the
        // receiver gets the URI alone.
        if (!isConversation) {
            quickFileIntent.putExtra("message_state", lastMessage.getState());
            quickFileIntent.putExtra("src_folder_id", lastMessage.getFolderId());
        }

        final MenuItemDetails item = new MenuItemDetails(quickFileIntent, 19, context.getPackageName(), ResourceIds.quickFile, MenuResources.icQuickFile);
        // Quick file is shown as action 1, while file uses 2.
        item.setShowAsAction(1);
        item.setProfile(pro);
        return item;
    }

    /**
     * Adds flag or clear flag when FLAG is present, which getCategories ensures on every path.
     */
    private void addFlagItems(final RequestedItem requestedItem, final int caller,
            final ArrayList<MenuItemDetails> items, final MessageValue lastMessage, final long accountId,
            final Uri messageUri, final Uri messageEntityUri,
            final String messageMimeType, final String lastMessageMimeType, final long values,
            final EnumSet<MenuCategory> flags) {

        // Flag targets the last message entity URI and its mime type, while clear flag targets
        // messageUri, which is the conversation URI for conversations.
        if (flags.contains(MenuCategory.CATEGORY_FLAG)) {
            final MenuItemDetails flagItem =
                    ((values & 0x4000L) == 0) ?
                        createItemWithState(messageEntityUri, lastMessageMimeType, 6, caller, accountId, requestedItem.getProfile(), lastMessage)
                            :
                        createItemWithState(messageUri, messageMimeType, 7, caller, accountId, requestedItem.getProfile(), lastMessage);

            items.add(flagItem);
        }
    }

    /**
     * Builds a mark-read item (id 2) with the stored state and read-receipt extras: conversations
     * get bundles for every qualifying message, single messages only for the last one.
     */
    private MenuItemDetails createReadItem(final boolean mayNeedPrompt, final Uri messageEntityUri,
            final String messageMimeType, final int caller, final long accountId, final ProfileValue pro,
            final MessageValue lastMessage) {
        final Intent readIntent = createActionIntent(messageEntityUri, messageMimeType, 2,
                caller, accountId, false);
        readIntent.putExtra("state", lastMessage.getState());
        // The isConversation value is passed in as mayNeedPrompt.
        if (mayNeedPrompt) {
            addReadReceiptTrackingExtras(lastMessage, readIntent);
        } else {
            addSingleReadReceiptExtras(lastMessage, readIntent);
        }
        return createMenuItem(readIntent, 2, pro);
    }

    /**
     * Adds mark read when requested bit 0x80 is set, otherwise mark unread, when READ is present.
     */
    private void addReadItems(final Context context, final RequestedItem requestedItem, final int caller,
            final ArrayList<MenuItemDetails> items, final boolean isConversation, final MessageValue lastMessage,
            final long accountId, final long providerCapability, final Uri messageUri,
            final String messageMimeType, final long values, final EnumSet<MenuCategory> flags) {
        if (flags.contains(MenuCategory.CATEGORY_READ)) {
            // Bit 0x80 set means the item offers mark read (2), as in getMeetingItems.
            final boolean isUnread = (values & 0x80L) != 0;
            final int markType = isUnread ? 2 : 3;
            // The read-receipt form is used only for mark read when the account capability passes
            // isConversationCapable and the account's SendReadReceipts attribute is on.
            final MenuItemDetails readItem =
                    (isConversationCapable(providerCapability) && shouldSendReadReceipts(context, accountId) && markType == 2) ?
                            createReadItem(isConversation, messageUri, messageMimeType, caller, accountId, requestedItem.getProfile(), lastMessage) :
                            createItemWithState(messageUri, messageMimeType, markType, caller, accountId, requestedItem.getProfile(), lastMessage);

            items.add(readItem);
        }
    }

    /**
     * Adds mute (15) or unmute (58) unless the message is in the quick filing folder or canMute
     * refuses.
     */
    private void addMuteItem(final RequestedItem item, final int caller, final ArrayList<MenuItemDetails> items,
            final MessageValue lastMessage, final long accountId, final Uri messageUri,
            final String messageMimeType, final long values, final boolean isQuickFilingFolder) {
        final boolean showMute = !isQuickFilingFolder && canMute(item);
        if (showMute) {
            // Requested bit 0x200000 set selects unmute.
            final MenuItemDetails muteItem =
                    ((values & 0x200000L) == 0) ?
                         createItemWithState(messageUri, messageMimeType, 15, caller, accountId, item.getProfile(), lastMessage)
                             :
                         createItemWithState(messageUri, messageMimeType, 58, caller, accountId, item.getProfile(), lastMessage);

            items.add(muteItem);
        }
    }

    /**
     * Adds the conversation-level items in order: file, flag, read, mute, print (single messages
     * only), then delete. All of them are hidden when requested bit 0x8000 is set.
     */
    private void addConversationItems(final Context context, final RequestedItem requestedItem, final int caller,
            final ArrayList<MenuItemDetails> items, final boolean isConversation, final MessageValue lastMessage,
            final Account account,
            final Uri messageUri, final Uri messageEntityUri,
            final String messageMimeType, final String lastMessageMimeType, final long values,
            final EnumSet<MenuCategory> flags, final Bundle requestedItemBundle) {

        final FolderValue folderValue = getFolderForMessage(context, lastMessage);
        boolean isQuickFilingFolder = false;
        // Folder type 22 is treated as the quick filing folder, which hides file, mute and delete.
        if (folderValue != null && folderValue.type == 22) {
            isQuickFilingFolder = true;
        }

        // The folder found here is reused for both the filing permission and the quick-file
        // comparison.
        addFileItems(context, requestedItem, items, isConversation, lastMessage,
                folderValue, account, messageUri,
                messageMimeType, values, flags, requestedItemBundle, isQuickFilingFolder);

        addFlagItems(requestedItem, caller, items, lastMessage, account.id, messageUri,
                     messageEntityUri, messageMimeType,
                     lastMessageMimeType, values,
                     flags);

        addReadItems(context, requestedItem, caller, items, isConversation, lastMessage, account.id, account.getCapabilities(context),
                messageUri, messageMimeType, values,
                flags);

        // The draft bit ends up on the delete intent as the isDraftMessage extra, which mergeItems
        // reads to skip the flag group.
        final boolean isDraft = (values & 1L) != 0;

        // Mute uses the requested item's extras through canMute.
        addMuteItem(requestedItem, caller, items, lastMessage, account.id, messageUri, messageMimeType, values, isQuickFilingFolder);

        // Conversations get no print item.
        if (!isConversation) {
            items.add(createItemWithState(messageUri, messageMimeType, 65, caller, account.id, requestedItem.getProfile(), lastMessage));
        }

        // Delete is built through createActionIntent directly so the draft flag can be passed;
        // createItem always passes false.
        if (!isQuickFilingFolder) {
            final MenuItemDetails deleteItem = createMenuItem(
                    createActionIntent(messageUri,
                            messageMimeType,
                            1,
                            caller,
                            account.id,
                            isDraft),
                    1,
                    requestedItem.getProfile());
            items.add(deleteItem);
        }
    }

    /**
     * Adds create, edit and delete folder items after checking network state, account and folder
     * capability bits. Edit and delete are offered only for folder types 21, 49 and 50.
     */
    private void addFolderCrudItems(final RequestedItem requestedItem, final Context context, final ArrayList<MenuItemDetails> folderItems, final String parentFolderName, final FolderValue folder) {

        // The network state is read once and reused for all three checks.
        final boolean isNetworkOnline = AccountSettings.isNetworkConnected(context);
        Account account = null;
        try {
            account = Account.restoreAccount(context, folder.accountId);
        }
        catch (SecurityException se)
        {
            Logger2.warn(TAG, "Caught SecurityException while attempting to restore account, Expected if request came from outside of PIM");
        }

        // A null account, after a SecurityException, fails every check, so no CRUD items are
        // added.
        final boolean hasCreateFolderPermission = hasFolderPermission(context, isNetworkOnline, folder, account, 8);
        if (hasCreateFolderPermission) {
            final long folderId = folder.id.longValue();
            final MenuItemDetails createFolderItem = createFolderCrudItem(folder.accountId, folderId,
                    requestedItem.getMimeType(),
                    requestedItem.getItem(),
                    8,
                    folder.name, parentFolderName, folder.parentEntityUri,
                    requestedItem.getProfile());
            folderItems.add(createFolderItem);
        }

        // Create is offered for any folder type; edit and delete need one of these three types.
        if (folder.type == 21
                || folder.type == 50
                || folder.type == 49) {

            final boolean hasEditFolderPermission = hasFolderPermission(context, isNetworkOnline, folder, account, 49);
            if (hasEditFolderPermission) {
                final MenuItemDetails editFolderItem = createFolderCrudItem(folder.accountId, folder.id.longValue(),
                        requestedItem.getMimeType(),
                        requestedItem.getItem(),
                        49,
                        folder.name, parentFolderName, folder.parentEntityUri,
                        requestedItem.getProfile());
                folderItems.add(editFolderItem);
            }

            final boolean hasDeleteFolderPermission = hasFolderPermission(context, isNetworkOnline, folder, account, 18);
            if (hasDeleteFolderPermission) {
                final MenuItemDetails deleteFolderItem = createFolderCrudItem(folder.accountId, folder.id.longValue(),
                        requestedItem.getMimeType(),
                        requestedItem.getItem(),
                        18,
                        folder.name, parentFolderName, folder.parentEntityUri,
                        requestedItem.getProfile());
                folderItems.add(deleteFolderItem);
            }
        }
    }

    /**
     * Adds a sync toggle when folder capability bit 0x1 is set and FolderUtils does not report the
     * type as synced by default.
     */
    private void addSyncItems(final RequestedItem requestedItem, final ArrayList<MenuItemDetails> items, final FolderValue folder, final String parentFolderName) {
        // The comparison is true exactly when bit 0x1 of the capabilities is set.
        final boolean supportsSync = 0 < (folder.capabilities & 1);
        // Example: sync_enabled 1 gives disable sync (9999); any other value gives enable sync
        // (9998).
        if (supportsSync && !FolderUtils.isSyncEnabledByDefault(folder.type)) {
            final MenuItemDetails item = createFolderCrudItem(folder.accountId, folder.id.longValue(), requestedItem.getMimeType(),
                    requestedItem.getItem(),
                    folder.syncEnabled == 1 ? 9999 : 9998,
                    folder.name, parentFolderName, folder.parentEntityUri,
                    requestedItem.getProfile());
            items.add(item);
        }
    }

    /**
     * Builds a folder action item from folderActions: the tracked flag picks the folder intent
     * service, otherwise a dialog activity chosen by folder mime type; every item carries the same
     * folder extras.
     */
    private MenuItemDetails createFolderCrudItem(
            final long accountId, final long folderId, final String mimeType,
            final Uri baseEntityUri, final int type, final String folderName, final String parentName, final Uri baseFolderUri, final ProfileValue profile) {
        final ActionDescriptor ad = folderActions.get(type);
        final Intent intent = createIntent(baseEntityUri, mimeType);
        intent.setAction(ad.action);

        final ComponentName cName;
        // Tracked actions are started as a service, which setStartAsService below also records.
        if (ad.isTracked) {
            cName = new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.service.PIMFolderIntentService");
        } else {
            // The dialog activity lives in the tasks, hub or notes package, matching the folder's
            // mime type.
            switch (mimeType) {
            case "vnd.android.cursor.item/vnd.bb.tasks-folder":
                cName = new ComponentName("com.garrobex.tasks", "com.garrobex.tasks.ui.folder.TasksFolderCrudDialogActivity");
                break;

            case "vnd.android.cursor.item/vnd.bb.email-folder":
                cName = new ComponentName("com.garrobex.hub", "com.garrobex.hub.folders.FolderCrudDialogActivity");
                break;

            case "vnd.android.cursor.item/vnd.bb.notes-folder":
                cName = new ComponentName("com.garrobex.notes", "com.garrobex.notes.ui.folder.NotesFolderCrudDialogActivity");
                break;

            // An unknown mime type leaves no component, so the intent resolves by action and data.
            default:
                cName = null;
            }
        }

        // For tracked actions the component always comes from the service branch above.
        intent.setComponent(cName);
        intent.putExtra("account_id", accountId);
        intent.putExtra("folder_id", folderId);
        intent.putExtra("folder_name", folderName);
        intent.putExtra("folder_entity_uri", baseEntityUri.toString());
        intent.putExtra("parent_folder_name", parentName);
        // A missing parent URI becomes an empty string, never null.
        intent.putExtra("parent_folder_uri", baseFolderUri == null ? "" : baseFolderUri.toString());
        // setFlags replaces any flags set earlier on this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final MenuItemDetails details = new MenuItemDetails(intent, type, packageName, ad.labelId, ad.iconId);
        details.setStartAsService(ad.isTracked);
        // Only edit folder is shown as action 1; every other folder action gets 0.
        details.setShowAsAction(type == 49 ? 1 : 0);
        details.setProfile(profile);

        return details;
    }

    /**
     * Builds the file item (id 8) with folder suggestions for the last message, shown as action 2.
     */
    private MenuItemDetails createFileItem(final Context context, final Uri messageEntityUri, final String messageMimeType, final MessageValue lastMessage,
            final boolean isConversation, final String callerId, final ProfileValue pro) {
        final Intent fileIntent = createIntent(messageEntityUri, messageMimeType);
        // This local holds an activity class name and shadows the static packageName field within
        // this method. A caller id equal to the hub package picks HubActivity; any other value
        // picks the filing activity.
        final String packageName = callerId.equals("com.garrobex.hub") ?
                "com.garrobex.hub.ui.HubActivity" :
                "com.garrobex.hub.ui.FilingIntentActivity";
        fileIntent.setComponent(new ComponentName("com.garrobex.hub", packageName));

        // Creating SuggestedFolders runs its queries at once, one per suggestion row plus the
        // suggestion query.
        final SuggestedFolders suggestedFolders = new SuggestedFolders(lastMessage.entityUri);
        fileIntent.putExtra("account_id", lastMessage.accountId);
        fileIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE");
        addSuggestedFolders(fileIntent, suggestedFolders.getSuggestions());

        if (!isConversation) {
            fileIntent.putExtra("message_state", lastMessage.getState());
            fileIntent.putExtra("src_folder_id", lastMessage.getFolderId());
        }

        final MenuItemDetails item = new MenuItemDetails(fileIntent, 8, context.getPackageName(), ResourceIds.file, MenuResources.icFolder);
        // File is shown as action 2, quick file as 1.
        item.setShowAsAction(2);
        item.setProfile(pro);
        return item;
    }

    /**
     * Counts the conversation's messages whose state has bit 4 or bit 8; a null cursor gives 0.
     */
    private long countFlaggedMessages(final Uri entityUri) {
        final String[] projection = { "conversation_entity_uri", "state" };
        // The bitwise OR inside the SQL makes one test cover both bits.
        final String selection = "conversation_entity_uri=? AND (state&(4|8)>0)";
        final String[] selectionArgs = { entityUri.toString() };
        long messageCount = 0;

        try (final Cursor cursor = getContext().getContentResolver()
                                         .query(MessageContract.MessageTable.CONTENT_URI, projection, selection, selectionArgs, null)){
            // Only the row count is used; the projected columns are not read.
            if (cursor != null) {
                messageCount = cursor.getCount();
            }
        }
        return messageCount;
    }

    /**
     * Returns the folder holding the message, or null when the message has no folder id or the
     * lookup throws.
     */
    private FolderValue getFolderForMessage(final Context context, final MessageValue lastMessage) {
        Long folderId = lastMessage.getFolderId();
        FolderValue folderValue = null;
        // A null folder id skips the lookup and returns null.
        if (folderId != null) {
            try {
                folderValue = FolderUtils.loadValidFolder(context, lastMessage.accountId, folderId, false);
            } catch (Exception ex) {
                // Any exception from the lookup is logged and turned into a null result.
                Logger2.exception(TAG, ex, "Error getting folder value for folderId = " + lastMessage.getFolderId());
            }
        }
        return folderValue;
    }

    /**
     * Reads the account's QuickFileDestinationFolderId attribute; a missing row leaves
     * FolderUtils.NO_ID.
     */
    private long getQuickFileFolderId(final Context context, final long accountId) {
        final String[] projection = AttributeContract.projection;
        final String[] selectionArgs = {String.valueOf(accountId), "QuickFileDestinationFolderId"};
        // With no attribute, the caller compares against NO_ID.
        long folderId = FolderUtils.NO_ID;

        try (final Cursor attrCursor = context.getContentResolver().query(AttributeContract.attributeUri,
                                                                          projection, "account_key=? AND name=?", selectionArgs, null)) {
            // Only the first matching row is read.
            if (attrCursor != null && attrCursor.moveToFirst()) {
                folderId = attrCursor.getLong(attrCursor.getColumnIndex("value"));
            }
        }

        return folderId;
    }

    /**
     * True only when bit 0x800000000000 of the account capabilities is set.
     */
    protected boolean isConversationCapable(final long capability) {
        return ((capability & 0x800000000000L) > 0);
    }

    /**
     * Reads SendReadReceipts from the account's tracking attributes; true only when its first
     * value byte equals 50.
     */
    protected boolean shouldSendReadReceipts(final Context context, final long accountId) {
        final AccountAttributeValue sendReadReceipt = AccountAttributeCache.getInstance(context)
                .getAttributes("tracking", accountId).get("SendReadReceipts");

        boolean sendReceipt = false;
        // A missing attribute or null bytes gives false.
        if (sendReadReceipt != null && sendReadReceipt.valueBytes != null && sendReadReceipt.valueBytes[0] == 50) {
            sendReceipt = true;
        }

        return sendReceipt;
    }

    /**
     * Adds the account's automatic add-address type and list to the intent when both are present.
     */
    private void addAutomaticAddresses(final Intent intent, final long androidAcctId) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final String[] projection = AccountsContract.PROJECTION;
        final String selection = "application_name=? AND _id=?";
        // Matches a single account row by application name and id.
        final String[] args = {"Email Services", Long.toString(androidAcctId)};
        final String sortOrder = "_id ASC";

        try (final Cursor cursor = context.getContentResolver()
                                          .query(AccountsContract.CONTENT_URI,
                                                 projection, selection, args, sortOrder)) {
            // Only the first row is read; no row means no extras.
            if (cursor != null && cursor.moveToFirst()) {
                final int fieldTypeIndex =
                        cursor.getColumnIndex("automatic_add_addresses_field_type");
                final int fieldType = cursor.getInt(fieldTypeIndex);
                final int addressListIndex =
                        cursor.getColumnIndex("automatic_add_addresses_list");
                final String addressList = cursor.getString(addressListIndex);

                // Automatic add addresses are passed only if they are specified for this account
                if ((fieldType != 0) && !TextUtils.isEmpty(addressList)) {
                    intent.putExtra(
                            "automatic_added_addresses_type",
                            fieldType);
                    intent.putExtra("automatic_added_addresses", addressList);
                }
            }
        }
    }

    /**
     * Adds up to the first three quick responses of the account as a string array extra, reading
     * the quick-response URI from the account's UI row.
     */
    private void addQuickResponses(final Intent intent, final long androidAcctId) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // The first query only yields the URI of the quick-response list.
        try (final Cursor cursor = context.getContentResolver()
                                          .query(EmailProvider.uiUri("uiaccount", androidAcctId),
                                                 new String[]{"quickResponseUri"}, null, null, null)) {
            // No account row means no extra.
            if (cursor != null && cursor.moveToFirst()) {
                final int quickResponseUriColumn =
                        cursor.getColumnIndex("quickResponseUri");
                final String quickResponseUri = cursor.getString(quickResponseUriColumn);

                // Load at most the first three quick responses for this account
                try (final Cursor quickResponseCursor = context.getContentResolver()
                        .query(Uri.parse(quickResponseUri), QuickResponseContract.PROJECTION,
                                null, null, null)) {
                    if (quickResponseCursor != null) {
                        final int quickResponseColumn = quickResponseCursor.getColumnIndex(
                                "quickResponse");
                        // Example: five quick responses give an array of three; none gives an
                        // empty array, which is still added.
                        final int qrCount = Math.min(
                                3,
                                quickResponseCursor.getCount());

                        // The array length matches the number of rows read.
                        final String[] quickResponses = new String[qrCount];

                        // With zero rows the loop never runs, so the failed move is harmless.
                        quickResponseCursor.moveToFirst();
                        for (int i = 0; i < qrCount; i++) {
                            quickResponses[i] = quickResponseCursor.getString(quickResponseColumn);
                            quickResponseCursor.moveToNext();
                        }
                        intent.putExtra("quick_response_msgs", quickResponses);
                    }
                }
            }
        }
    }

    /**
     * Filing needs an account whose capabilities have bit 0x10000000 set; for services that
     * isEasOrEwsService accepts, a known folder must also have capability bit 0x400.
     */
    protected boolean canFileToAccount(final Context context, final FolderValue folderValue, final Account androidAccount) {
        boolean filingEnabled = false;
        if (androidAccount != null) {
            // A null account skips every check and returns false.
            final long capabilities = androidAccount.getCapabilities(context);

            filingEnabled = isAccountCapabilityFlagged(capabilities);
            // With a null folder, only the account capability decides.
            if (com.garrobex.email.service.EmailServiceUtils.isEasOrEwsService(context, androidAccount.getHostAuthRecv(context).protocol) && folderValue != null) {
                filingEnabled &= ((folderValue.capabilities & 0x400) > 0) ? true : false;
            }
        }

        return filingEnabled;
    }

    /**
     * Resolves a folder's display name from the numeric last path segment of its URI; a missing
     * URI, segment or folder gives an empty string.
     */
    protected String getFolderName(final Context context, final Uri folderUri) {
        String parentFolderName = "";
        if (folderUri != null && folderUri.getLastPathSegment() != null) {
            // A non-numeric last segment throws NumberFormatException here.
            final long parentFolderId = Long.parseLong(folderUri.getLastPathSegment());
            final FolderValue parentFolder = FolderUtils.getFolderById(context, parentFolderId, false);
            if (parentFolder != null) {
                parentFolderName = parentFolder.name;
            }
        }

        return parentFolderName;
    }

    /**
     * Needs account capability 0x4000000; then create (8) needs folder bit 0x20, edit (49) bit 0x8
     * and delete (18) bit 0x4. Any other op keeps the account result.
     */
    protected boolean hasFolderCrudCapability(final Context context, final Account account, final long folderCapabilities, final int crudOp) {

        if (account == null) {
            return false;
        }

        // A null account has already returned false above, so this call is always on a real
        // account.
        boolean hasCreateFolderPermission = account.hasCapability(context, 0x4000000L);
        if (hasCreateFolderPermission) {
            // Example: account bit set, op 49 and folder capabilities 0x8 give true; capabilities
            // 0x20 give false.
            switch (crudOp) {
            case 8:
                hasCreateFolderPermission = (folderCapabilities & 0x20L) > 0;
                break;

            case 49:
                hasCreateFolderPermission = (folderCapabilities & 8L) > 0;
                break;

            case 18:
                hasCreateFolderPermission = (folderCapabilities & 4L) > 0;
                break;

            default:
                break;
            }
        }

        return hasCreateFolderPermission;
    }

    /**
     * True only when the device is online, the folder has a remote id other than empty or "-1",
     * and hasFolderCrudCapability allows the op.
     */
    protected boolean hasFolderPermission(final Context context,
            final boolean isNetworkOnline, final FolderValue parentFolder, final Account androidAccount, final int crudOp) {
        boolean hasFolderPermission = false;
        if (isNetworkOnline) {
            // The folder passed as parentFolder is the folder itself in every call here.
            if (parentFolder.remoteId != null && !parentFolder.remoteId.isEmpty() &&
                    !parentFolder.remoteId.equalsIgnoreCase("-1") &&
                    hasFolderCrudCapability(context, androidAccount, parentFolder.capabilities, crudOp)) {
                hasFolderPermission = true;
            }
        }
        return hasFolderPermission;
    }

    /**
     * Conversations resolve to their last message; plain messages are loaded by URI with true as
     * the last argument.
     */
    private MessageValue getMessageValue(Context context, RequestedItem requestedItem, boolean isConversationItem) {
        return isConversationItem ? (getLastMessage(requestedItem.getItem())) : MessageValue.loadByUri(context, requestedItem.getItem(), true);
    }

    /**
     * Two queries: last_message_id from the conversation URI, then the full message row with that
     * _id. A missing Context, conversation row or message row gives null.
     */
    protected MessageValue getLastMessage(final Uri conversationEntityUri) {
        final Context context = getContext();

        if (context == null) {
            return null;
        }

        MessageValue lastMessage = null;
        // The conversation URI is queried directly, so the caller's URI must be a conversation row
        // URI.
        try (final Cursor cursor = context.getContentResolver().query(conversationEntityUri,
                new String[]{"last_message_id"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final String lastMessageId = cursor.getString(0);
                final String[] args = { lastMessageId };
                // The full content URI and PROJECTION give MessageValue the columns its cursor
                // constructor reads.
                try (final Cursor latestMessageCursor = context.getContentResolver().query(MessageContract.MessageTable.FULL_CONTENT_URI,
                        MessageContract.MessageTable.PROJECTION, "_id=?", args,
                        null)) {
                    if (latestMessageCursor != null && latestMessageCursor.moveToFirst()) {
                        lastMessage = new MessageValue(latestMessageCursor);
                    }
                }
            }
        }

        return lastMessage;
    }

    /**
     * One action's label, icon, intent action, tracked flag and extra show-as-action value.
     */
    private class ActionDescriptor {
        String action;
        int labelId;
        int iconId;
        /**
         * True means the item starts as a service, and for message actions that the email intent
         * service is the target.
         */
        boolean isTracked;
        /**
         * Stays 0 unless the five-argument constructor is used.
         */
        int extraFlag = 0;

        ActionDescriptor(final int labelId, final int iconId, final String action, final boolean isTracked) {
            this.labelId = labelId;
            this.iconId = iconId;
            this.action = action;
            this.isTracked = isTracked;
        }

        ActionDescriptor(final int labelId, final int iconId, final String action, final boolean isTracked,
                final int flag) {
            this(labelId, iconId, action, isTracked);
            extraFlag = flag;
        }
    }

    /**
     * Loads a message's filing suggestions once, at construction time.
     */
    private class SuggestedFolders {
        private Uri messageUri;
        private ArrayList<FolderSuggestionValue> suggestions;

        /**
         * Construction runs the queries at once, so creating one needs a Context from the
         * provider.
         */
        SuggestedFolders(final Uri messageUri) {
            this.messageUri = messageUri;
            loadSuggestions();
        }

        /**
         * Never returns null: a failed load is replaced with an empty list.
         */
        ArrayList<FolderSuggestionValue> getSuggestions() {
            if (suggestions == null) {
                suggestions = new ArrayList<>();
            }
            return suggestions;
        }

        /**
         * Suggestions are keyed by message id, taken from the last path segment of the message
         * URI.
         */
        private Cursor queryFolderSuggestions(final Context context, final Uri messageUri) {
            final String messageId = messageUri.getLastPathSegment();
            final String[] selectionArgs = {messageId};
            return context.getContentResolver().query(MessageContract.FolderSuggestions.CONTENT_URI,
                    MessageContract.FolderSuggestions.PROJECTION,
                    "message_id=?", selectionArgs, null);
        }

        /**
         * True only when the folder row exists and its capabilities have bit 0x800 set.
         */
        private boolean supportsFiling(final Context context, final long folderId) {
            try (final Cursor cursor = context.getContentResolver().query(FolderContract.FolderColumns.folderUri,
                                                                          new String[]{"capabilities"},
                                                                          "_id=?", new String[]{Long.toString(folderId)}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row is read.
                    return (cursor.getLong(0) & 0x800L) > 0;
                }
            }

            return false;
        }

        /**
         * Records the id as seen, then adds a suggestion built from the cursor's current row.
         */
        private void addSuggestion(final Cursor c, final HashSet<Long> processed, final long id) {
            processed.add(Long.valueOf(id));

            final FolderSuggestionValue folder = new FolderSuggestionValue(c);
            Logger2.verbose(TAG,
                    "suggestedFolder accountId:%d, id:%d, name:%s, type:%d, strategy:%d",
                    folder.accountId, folder.folderId, folder.folderName,
                    folder.folderType, folder.suggestionStrategy);
            suggestions.add(folder);
        }

        /**
         * Keeps suggestions whose folder passes supportsFiling and is not already listed; a null
         * Context or cursor leaves the list null.
         */
        private void loadSuggestions() {
            // Reset first, so an early return leaves null, which getSuggestions turns into an
            // empty list.
            suggestions = null;
            final Context context = getContext();
            if (context == null) {
                return;
            }

            try (final Cursor c = queryFolderSuggestions(context, messageUri)) {
                if (c != null) {
                    // Both containers are sized to the full row count as an upper bound.
                    final HashSet<Long> processed = new HashSet<>(c.getCount());
                    suggestions = new ArrayList<>(c.getCount());

                    while (c.moveToNext()) {
                        final long id = c.getLong(c.getColumnIndex("folder_id"));
                        // supportsFiling queries each row before the duplicate check, so a
                        // duplicate folder id still costs a query; only its first occurrence is
                        // kept.
                        if (supportsFiling(context, id) && !processed.contains(id)) {
                            addSuggestion(c, processed, id);
                        } else {
                            Logger2.info(TAG, "Ignoring folder id:%d does not support filing into", id);
                        }
                    }
                } else {
                    Log.d(TAG, "suggestedFolder - no suggestion");
                }
            }
        }
    }

    /**
     * Puts the whole suggestion list in a nested bundle and the first suggestion as separate id,
     * name and type extras.
     */
    private void addSuggestedFolders(final Intent filingIntent, final ArrayList<FolderSuggestionValue> suggestions) {
        final Bundle data = new Bundle();
        data.putParcelableArrayList("com.garrobex.infrastructure.suggested_folders", suggestions);
        filingIntent.putExtra("com.garrobex.infrastructure.suggested_folders", data);

        long folderId = -1;
        String folderName = "";
        long folderType = -1L;

        // With no suggestions the extras are -1, an empty name and -1.
        if (suggestions.size() > 0) {
            final FolderSuggestionValue fsv = suggestions.get(0);
            folderId = fsv.folderId;
            folderName = fsv.folderName;
            folderType = fsv.folderType;
        }

        filingIntent.putExtra("suggested_folder_id", folderId);
        filingIntent.putExtra("suggested_folder_name", folderName);
        filingIntent.putExtra("folder_type", folderType);
    }

    /**
     * 268435456 equals 0x10000000, so this is true exactly when that bit is set.
     */
    protected boolean isAccountCapabilityFlagged(final long capabilities) {
        return (capabilities & 0x10000000L) == 268435456L;
    }

    /**
     * Reads state, total_message_count and account_id from the given row URI; callers read the
     * columns by name.
     */
    protected Cursor queryConversationState(final Context context, final Uri messageUri) {
        return context
                .getContentResolver()
                .query(messageUri, new String[] { "state",
                        "total_message_count",
                        "account_id" }, null, null, null);
    }

    /**
     * Looks up folder rows whose entity_uri equals the given URI, in the column layout
     * FolderValue's cursor constructor reads; a null URI is matched as an empty string.
     */
    protected Cursor queryFolderRows(final Context context, final Uri messageUri) {
        return context.getContentResolver().query(FolderContract.FolderColumns.folderUri,
                        new String[] { "account_id",
                                "_id",
                                "remote_id",
                                "sync_enabled",
                                "capabilities",
                                "type",
                                "name",
                                "parent_entity_uri",
                                "state" }, "entity_uri=?",
                        new String[] { Objects.toString(messageUri, "") }, null);
    }
}
