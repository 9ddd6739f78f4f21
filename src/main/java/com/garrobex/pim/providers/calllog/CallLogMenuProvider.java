/*
 * Builds the context-menu entries for single call log items and call groups, and registers this
 * provider for both MIME types through register and unregister. buildMenuItems receives the
 * request. queryItems picks a builder by request type, and mergeItems folds the menus of several
 * selected items together. The builders make Intents either from the requested item's own URI
 * (createBaseIntent) or from a phone number found through the datagraph link table
 * (createCallOrSmsIntent). They wrap each Intent in MenuItemDetails with an action code, label,
 * icon and show-as-action value. Items from guest providers are appended last and are not merged.
 */
package com.garrobex.pim.providers.calllog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;

import app.common.Logger2;

import app.util.BundleUris;

import app.calllog.CallLogUtils;

import app.galsarel.provider.CallLogGroupContract;

import app.menuprovider.MenuProviderHelper;

import com.garrobex.datagraph.provider.DatagraphContract;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import com.garrobex.runtimepermissions.PermissionManager;

import actions.ActionIcons;
import actions.ActionLabels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import menu.GuestMenuProviders;
import menu.MenuProvider;
import menu.MenuRequest;

public class CallLogMenuProvider extends MenuProvider {

    private static final String tag = CallLogMenuProvider.class.getSimpleName();

    /**
     * Authority string used to form both contentUri and extrasKey, so changing it changes the
     * registered URI and the extras key written by createContactViewItem.
     */
    protected static String authority = "com.garrobex.calllogs.menu.provider";

    protected static Uri contentUri = Uri.parse("content://" + authority);

    /**
     * This resolves to "com.garrobex.calllogs.menu.provider.system_extras".
     */
    protected static final String extrasKey = authority + ".system_extras";

    /**
     * Maps an Intent action to the URI scheme that createCallOrSmsIntent puts in front of the
     * phone number.
     */
    private static final HashMap<String, String> actionPrefixes = new HashMap<>(2);

    /**
     * Columns read from the linked call entity in createCallOrSmsIntent and
     * createAddContactIntent; only "number" is read back.
     */
    final static String[] projection = {
            "_id",
            "number"
    };

    // URI scheme prepended to the phone number for each supported action
    static {
        actionPrefixes.put(Intent.ACTION_CALL, "tel:");
        actionPrefixes.put(Intent.ACTION_DIAL, "tel:");
        actionPrefixes.put(Intent.ACTION_SENDTO, "smsto:");
    }

    /**
     * Registers contentUri as this app's own menu provider for single call items and for call
     * groups; these MIME strings must match those checked in buildMenuItems and queryItems.
     */
    public static void register(final Context context) {

        MenuProviderHelper.addOwnProvider(context, "vnd.android.cursor.item/calls", contentUri);
        MenuProviderHelper.addOwnProvider(context, "vnd.android.cursor.dir/vnd.blackberry.callGroup", contentUri);
    }


    /**
     * Removes exactly the two registrations made by register, using the same MIME strings.
     */
    public static void unregister(final Context context) {
        MenuProviderHelper.removeProvider(context, "vnd.android.cursor.item/calls", contentUri);
        MenuProviderHelper.removeProvider(context, "vnd.android.cursor.dir/vnd.blackberry.callGroup", contentUri);
    }

    @Override
    protected ArrayList<MenuItemDetails> buildMenuItems(final MenuRequest menuRequest) {
        // The requested items, request type, guest providers and already-built items all come from
        // the one MenuRequest.
        ArrayList<RequestedItem> requestedItems = menuRequest.getRequestedItems();
        int type = menuRequest.getType();
        GuestMenuProviders guests = menuRequest.getGuests();
        ArrayList<MenuItemDetails> existing = menuRequest.getExistingMenuItemDetails();
        Context context = getContext();
        // A single requested item that is a provider URI skips everything else, including existing
        // items and guests, and gets only the dial items for the request type.
        if (requestedItems.size() == 1 && BundleUris.isProviderUri(requestedItems.get(0).getItem())) {
            return createDialItems(type);
        }
        ArrayList<MenuItemDetails> items = new ArrayList<>();

        // Each requested item's menu is folded into the running list. Example with three selected
        // calls: the first gives call, delete, sms and mark read; merging the second keeps only
        // the merged delete item, and the third merges into that delete again.
        for (RequestedItem requestedItem : requestedItems) {
            ArrayList<MenuItemDetails> tmpItems = new ArrayList<>();
            final String mimeType = requestedItem.getMimeType();

            // Items of any other MIME type leave tmpItems empty. Merged against a non-empty list,
            // that empty list makes mergeItems return an empty result.
            if (mimeType.equals("vnd.android.cursor.item/calls") ||
                    mimeType.equals("vnd.android.cursor.dir/vnd.blackberry.callGroup")) {
                tmpItems = queryItems(requestedItem, type);
            }
            // When the running list is empty, either at the start or after a merge removed
            // everything, the next item's menu replaces it without merging.
            if (items.size() > 0) {
                items = mergeItems(context, items, tmpItems);
            } else {
                items = tmpItems;
            }
        }

        if (existing != null && existing.size() > 0) {
            // Existing items are passed first, so only existing entries with a collapsible action
            // that also appears in the new items survive; all other existing entries are dropped.
            items = mergeItems(context, existing, items);
        }
        if (guests != null) {
            // Guest items are added as they come, after merging, so they are never collapsed or
            // deduplicated.
            for (Uri uri : guests.getUris()) {
                List<MenuItemDetails> tmps =
                        guests.getMenuItems(getContext(), uri, menuRequest);
                if (tmps != null && !tmps.isEmpty()) {
                    items.addAll(tmps);
                }
            }
        }
        return items;
    }

    /**
     * Keeps only entries whose action code is in collapseActions and that appear in both lists. It
     * merges each matching pair with mergeItem, and result order follows the existing list.
     */
    private ArrayList<MenuItemDetails> mergeItems(Context context, ArrayList<MenuItemDetails> existing,
                                                  ArrayList<MenuItemDetails> items) {
        ArrayList<Integer> collapseActions = new ArrayList<>();
        // Action code 1 is the one createDeleteItem uses, so only delete entries survive a merge.
        collapseActions.add(Integer.valueOf(1));

        ArrayList<MenuItemDetails> result = new ArrayList<>();
        for (MenuItemDetails existingDetails : existing) {
            if (collapseActions.contains(existingDetails.getMenuAction())) {
                for (MenuItemDetails checkDetails : items) {
                    // The break takes only the first item with the same action code; later
                    // duplicates in items are ignored.
                    if (checkDetails.getMenuAction() == existingDetails.getMenuAction()) {
                        result.add(mergeItem(context, existingDetails, checkDetails));
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Combines two entries through MenuItemDetails.merge. It sets showAsAction afterwards only
     * when both inputs agree; otherwise it keeps whatever merge produced.
     */
    static MenuItemDetails mergeItem(final Context context,
                                     final MenuItemDetails item1,
                                     final MenuItemDetails item2) {
        final MenuItemDetails newItem = MenuItemDetails.merge(context, item1, item2);

        if (item1.getShowAsAction() == (item2.getShowAsAction())) {
            newItem.setShowAsAction(item1.getShowAsAction());
        }
        return newItem;
    }

    private ArrayList<MenuItemDetails> queryItems(RequestedItem requestedItem, int type) {

        // The contact parsed from the item's extras may be null; the contact-related builders then
        // skip or fall back.
        CallLogUtils.CallLogContact contact = getSystemExtras(requestedItem);
        ArrayList<MenuItemDetails> result = new ArrayList<>();
        // Call groups get the hub's call details screen and the contact entry, which single calls
        // do not.
        final boolean isCallGroup = "vnd.android.cursor.dir/vnd.blackberry.callGroup".equals(
                requestedItem.getMimeType());
        // The request type selects which set of items is built. Any value other than 8, 16 or 4
        // yields the full set from collectItems.
        if (type == 8) {
            result.add(createViewItem(requestedItem,
                    isCallGroup));
        } else if (type == 16) {
            result.addAll(createGroupItems(requestedItem, isCallGroup));
        } else if (type == 4) {
            result.addAll(createContactItems(requestedItem, contact));
        } else {
            result.addAll(collectItems(requestedItem, contact, isCallGroup));
        }
        return result;
    }

    /**
     * Only request type 4 gets an item: a dial intent with an empty tel: URI, action code 48.
     * Every other type returns an empty list.
     */
    private ArrayList<MenuItemDetails> createDialItems(int type) {
        ArrayList<MenuItemDetails> result = new ArrayList<>();

        // Offers an empty dialer for this request type
        if (type == 4) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
            result.add(new MenuItemDetails(intent, 48,
                    "com.garrobex.infrastructure",
                    ActionLabels.call,
                    ActionIcons.dial));
        }
        return result;
    }

    /**
     * Menu for request type 16: details, delete, the call entry when a number is found, and mark
     * read or unread. Unlike collectItems, it offers no sms, invite or contact entry.
     */
    private ArrayList<MenuItemDetails> createGroupItems(final RequestedItem requestedItem, final boolean isCallGroup) {
        ArrayList<MenuItemDetails> result = new ArrayList<>();
        result.add(createDetailsItem(requestedItem, isCallGroup));
        result.add(createDeleteItem(requestedItem));
        final MenuItemDetails callItem = createCallItem(requestedItem);

        if (callItem != null) {
            result.add(callItem);
        }
        // When bit 0x40 of the item state is set, the unread variant is built. Example: state 0x41
        // & 0x40 is 0x40, which is non-zero, so the mark-unread item with action code 3 is used.
        result.add(createMarkReadItem(requestedItem, (requestedItem.getState() & 0x40L) != 0L));
        return result;
    }

    /**
     * Generate the details item from a RequestedItem.
     *
     * @param requestedItem         of type RequestedItem.
     * @param isCalllogGroupUri of type boolean.
     * @return a MenuItemDetails
     */
    private MenuItemDetails createDetailsItem(final RequestedItem requestedItem, final boolean isCalllogGroupUri) {
        // Starts from the item's MIME type and URI, then overrides the action below.
        Intent intent = createBaseIntent(requestedItem);

        if (isCalllogGroupUri) {
            // Call groups open the hub's call details screen
            intent.setComponent(new ComponentName("com.garrobex.hub",
                    "com.garrobex.hub.calllog.CallDetailsActivity"));
            // The account id is sent as a decimal string, not as a long extra.
            intent.putExtra("account_id", Long.toString(requestedItem.getAccountId()));
        }
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is needed to start the activity from a provider context; SINGLE_TOP reuses the
        // screen if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new MenuItemDetails(intent, 0);
    }

    /**
     * Get system extras as a {@link CallLogUtils.CallLogContact} for a {@link RequestedItem}
     *
     * @return {@link CallLogUtils.CallLogContact}
     */
    private CallLogUtils.CallLogContact getSystemExtras(RequestedItem requestedItem) {
        BaseBundle extras = requestedItem.getExtras();
        return extras != null ? CallLogUtils.contactFromJson(
                extras.getString("system_extras"))
                : null;
    }

    /**
     * Builds the default menu in a fixed order: call, delete, sms, meeting invite, the contact
     * entry for call groups, then mark read or unread. Each optional entry is left out when its
     * builder returns null.
     */
    private ArrayList<MenuItemDetails> collectItems(
            final RequestedItem requestedItem,
            final CallLogUtils.CallLogContact contact,
            final boolean isCalllogGroupUri) {

        ArrayList<MenuItemDetails> itemDetailses = new ArrayList<>();

        final MenuItemDetails callItem = createCallItem(requestedItem);

        if (callItem != null) {
            itemDetailses.add(callItem);
        }

        final MenuItemDetails deleteItem = createDeleteItem(requestedItem);

        if (deleteItem != null) {
            itemDetailses.add(deleteItem);
        }

        final MenuItemDetails smsItem = createSmsItem(requestedItem);

        if (smsItem != null) {
            itemDetailses.add(smsItem);
        }

        final MenuItemDetails addMeetingItem = createInviteItem(contact);

        if (addMeetingItem != null) {
            itemDetailses.add(addMeetingItem);
        }

        // For call groups, a parsed contact leads to viewing that contact; without one, the
        // caller's number is offered for adding as a contact.
        if (isCalllogGroupUri) {
            MenuItemDetails addContactItem;

            if (contact != null) {
                addContactItem = createContactViewItem(requestedItem, contact);
            } else {
                addContactItem = createAddContactItem(requestedItem);
            }

            if (addContactItem != null) {
                itemDetailses.add(addContactItem);
            }

        }
        itemDetailses.add(createMarkReadItem(requestedItem, (requestedItem.getState() & 0x40L) != 0L));
        return itemDetailses;
    }


    /**
     * Menu for request type 4: dial, sms, then view contact when extras named one, or add contact
     * otherwise. It does not depend on whether the item is a call group.
     */
    private ArrayList<MenuItemDetails> createContactItems(final RequestedItem requestedItem, final CallLogUtils.CallLogContact contact) {
        ArrayList<MenuItemDetails> result = new ArrayList<>();
        // Uses the dial icon, while createCallItem builds the same intent with the call icon.
        final MenuItemDetails dialItem = createDialItem(requestedItem, ActionIcons.dial);

        if (dialItem != null) {
            result.add(dialItem);
        }

        final MenuItemDetails smsItem = createSmsItem(requestedItem);

        if (smsItem != null) {
            result.add(smsItem);
        }

        if (contact != null) {
            result.add(createContactViewItem(requestedItem, contact));
        } else {
            final MenuItemDetails addContactItem = createAddContactItem(requestedItem);

            if (addContactItem != null) {
                result.add(addContactItem);
            }
        }
        return result;
    }

    /**
     * Same intent as createDetailsItem but with no launch flags set, used for request type 8.
     */
    private MenuItemDetails createViewItem(final RequestedItem requestedItem, final boolean isCalllogGroupUri) {
        final Intent baseIntent = createBaseIntent(requestedItem);
        if (isCalllogGroupUri) {
            // Call groups open the hub's call details screen
            baseIntent.setComponent(new ComponentName("com.garrobex.hub",
                    "com.garrobex.hub.calllog.CallDetailsActivity"));
            baseIntent.putExtra("account_id", Long.toString(requestedItem.getAccountId()));
        }

        baseIntent.setAction(Intent.ACTION_VIEW);
        return new MenuItemDetails(baseIntent, 0);
    }


    /**
     * Base intent shared by the view, details, delete and mark builders. It always gets the item's
     * MIME type and gets the item URI only when one is present.
     */
    private Intent createBaseIntent(final RequestedItem requestedItem) {
        final Intent baseIntent = new Intent();
        baseIntent.setType(requestedItem.getMimeType());

        if (requestedItem.getItem() != null) {
            baseIntent.setData(requestedItem.getItem());
        }
        return baseIntent;
    }

    /**
     * Delete goes through the hub's DeleteIntentActivity, and the extras name the service and
     * package that perform the delete. Action code 1 makes this the one entry mergeItems keeps
     * across several selected items.
     */
    private MenuItemDetails createDeleteItem(final RequestedItem requestedItem) {

        final Intent baseIntent = createBaseIntent(requestedItem);

        baseIntent.setAction("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE");
        baseIntent.setComponent(new ComponentName(
                "com.garrobex.hub",
                "com.garrobex.hub.ui.DeleteIntentActivity"));
        baseIntent.putExtra("target_delete_service",
                "com.garrobex.pim.providers.calllog.CallLogIntentService");
        baseIntent.putExtra("target_delete_package",
                "com.garrobex.infrastructure");
        baseIntent.putExtra("simple_delete_dialog", true);
        final MenuItemDetails item = new MenuItemDetails(baseIntent, 1,
                "com.garrobex.infrastructure", ActionLabels.delete, ActionIcons.delete);
        // Show-as-action 2 and start-as-activity are shared with the dial entry.
        item.setShowAsAction(2);
        item.setStartAsService(false);
        return item;
    }

    /**
     * Looks up the datagraph link of the item and builds an intent for the phone number
     * of the linked entry, using the given action.
     */
    private Intent createCallOrSmsIntent(final Uri itemUri, final String action) {

        // Two queries: the datagraph link rows whose from_entity_uri is this item (ordered by
        // to_entity_uri), then the first linked entity's number.
        Context context = getContext();
        Intent result = null;

        Cursor datagraphcursor = context.getContentResolver().query(DatagraphContract.linkUri,
                CallLogGroupContract.toEntityColumns,
                "from_entity_uri=?",
                new String[]{itemUri.toString()}, "to_entity_uri");

        try {
            // Only the first link row is followed; an empty link table or a missing cursor leaves
            // the result null.
            if (datagraphcursor != null && datagraphcursor.moveToFirst()) {
                Uri to = Uri.parse(
                        datagraphcursor.getString(
                                datagraphcursor.getColumnIndex("to_entity_uri")));
                // The nested try closes this cursor before the outer finally closes the link
                // cursor.
                Cursor toCursor = context.getContentResolver().query(to, projection, null, null,
                        "_id");

                try {
                    if (toCursor != null && toCursor.moveToNext()) {
                        String phoneNumber = toCursor.getString(
                                toCursor.getColumnIndex("number"));
                        // Example: ACTION_DIAL with number 5551234 gives data "tel:5551234";
                        // ACTION_SENDTO gives "smsto:5551234".
                        String userData = actionPrefixes.get(action) + phoneNumber;
                        result = new Intent(action, Uri.parse(userData));
                        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                } finally {
                    if (toCursor != null) {
                        toCursor.close();
                    }
                }
            }
        } finally {
            if (datagraphcursor != null) {
                datagraphcursor.close();
            }
        }
        return result;
    }


    /**
     * Builds the same dial intent as createDialItem, with the call icon.
     */
    private MenuItemDetails createCallItem(final RequestedItem requestedItem) {
        return createDialItem(requestedItem, ActionIcons.call);
    }

    /**
     * Returns null when no number could be found through the datagraph, so callers must check
     * before adding. Otherwise the entry uses action code 48 and show-as-action 2.
     */
    private MenuItemDetails createDialItem(final RequestedItem requestedItem, final int image) {
        final Intent baseIntent = createCallOrSmsIntent(requestedItem.getItem(),
                Intent.ACTION_DIAL);

        if (baseIntent == null) {
            return null;
        }

        final MenuItemDetails item =
                new MenuItemDetails(baseIntent, 48, "com.garrobex.infrastructure",
                        ActionLabels.call, image);
        item.setShowAsAction(2);
        item.setStartAsService(false);
        return item;
    }

    private MenuItemDetails createSmsItem(final RequestedItem requestedItem) {
        MenuItemDetails smsDetails = null;

        // The sms entry is built only when PermissionManager reports READ_SMS as requested;
        // otherwise null is returned and no query runs.
        if (PermissionManager.isPermissionRequested(getContext(), "android.permission.READ_SMS")) {
            Intent smsIntent = createCallOrSmsIntent(requestedItem.getItem(), Intent.ACTION_SENDTO);
            if (smsIntent == null) {
                return null;
            }

            // Action code 63, show-as-action 4, started as an activity.
            smsDetails = new MenuItemDetails(smsIntent, 63, "com.garrobex.infrastructure",
                    ActionLabels.sms, ActionIcons.sms);
            smsDetails.setShowAsAction(4);
            smsDetails.setStartAsService(false);
        }
        return smsDetails;
    }

    /**
     * Targets CallLogIntentService in the infrastructure package and is started as a service, not
     * an activity. Both variants use the call icon.
     */
    private MenuItemDetails createMarkReadItem(final RequestedItem requestedItem, boolean isUnread) {
        MenuItemDetails markMenu;
        Intent baseIntent = createBaseIntent(requestedItem);
        baseIntent.setComponent(new ComponentName(
                "com.garrobex.infrastructure",
                "com.garrobex.pim.providers.calllog.CallLogIntentService"));

        int menuAction;
        // Action code 3 is mark unread and 2 is mark read, each with the matching intent action
        // and label.
        if (isUnread) {
            baseIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD");
            menuAction = 3;
        } else {
            baseIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ");
            menuAction = 2;
        }

        markMenu = new MenuItemDetails(
                baseIntent, menuAction, "com.garrobex.infrastructure",
                isUnread ? ActionLabels.markUnread : ActionLabels.markRead, ActionIcons.call);
        markMenu.setShowAsAction(0);
        markMenu.setStartAsService(true);
        return markMenu;
    }

    private Intent createContactViewIntent(final CallLogUtils.CallLogContact contactLabel) {
        Intent intent = null;
        if (contactLabel != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactLabel.id)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private MenuItemDetails createContactViewItem(final RequestedItem requestedItem, final CallLogUtils.CallLogContact contact) {
        Intent viewIntent = createContactViewIntent(contact);

        if (viewIntent == null) {
            return null;

        }

        // Action code 12. The requester's extras bundle is attached under extrasKey so the contact
        // screen receives the call log context.
        MenuItemDetails details = new MenuItemDetails(viewIntent, 12, "com.garrobex.infrastructure",
                ActionLabels.viewContact, ActionIcons.viewContact);
        details.putBundleExtra(extrasKey, requestedItem.getExtras());
        details.setShowAsAction(4);
        details.setStartAsService(false);
        return details;
    }

    /*
     * Builds a meeting invite item from the email addresses of the given contact.
     */
    private MenuItemDetails createInviteItem(final CallLogUtils.CallLogContact contactId) {
        Intent addEmailToMeetingIntent = null;
        Cursor cur = null;

        try {
            if (contactId != null) {

                cur = getContext().getContentResolver().query(
                        Email.CONTENT_URI,
                        CallLogGroupContract.dataProjection,
                        Email.CONTACT_ID + " = ?",
                        new String[]{String.valueOf(contactId.id)}, null);

                if ((cur != null) && cur.moveToFirst()) {
                    // The three arrays are sized by the row count and filled by cursor position,
                    // so row n lands at index n of each array.
                    String[] emailAddresses = new String[cur.getCount()];
                    int[] emailTypes = new int[cur.getCount()];
                    String[] emailCustomLabels = new String[cur.getCount()];

                    do {

                        emailAddresses[cur.getPosition()] = cur.getString(cur.getColumnIndex(
                                Email.DATA));
                        emailTypes[cur.getPosition()] = cur.getInt(cur.getColumnIndex(Email.TYPE));
                        emailCustomLabels[cur.getPosition()] = cur.getString(cur.getColumnIndex(
                                Email.LABEL));
                    } while (cur.moveToNext() && !cur.isAfterLast());

                    addEmailToMeetingIntent = createMeetingInviteIntent(emailAddresses, emailTypes,
                            emailCustomLabels);
                }
            }
        } catch (SecurityException seException) {
            // A SecurityException is caught before the general Exception so it gets its own log
            // message.
            Log.e(tag, "Missing READ_CONTACTS permissions in getInviteToMeetingAction");
        } catch (Exception e) {
            Log.e(tag, "Probably permission related exception ", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        if (addEmailToMeetingIntent == null) {
            return null;
        }

        // Action code 14. No show-as-action value is set here, unlike most other entries.
        MenuItemDetails details =
                new MenuItemDetails(
                        addEmailToMeetingIntent,
                        14,
                        "com.garrobex.infrastructure",
                        ActionLabels.inviteToMeeting,
                        ActionIcons.inviteToMeeting);
        details.setStartAsService(false);
        return details;
    }

    /**
     * Creates an intent that inserts a calendar event inviting the given email addresses.
     */
    private Intent createMeetingInviteIntent(String[] emails, int[] emailTypes, String[] emailCustomLabels) {
        Intent addEmailToMeetingIntent = null;

        // A single email address goes straight to the new calendar event
        // page. With more, a chooser lets the user pick one.
        if (emails != null && emails.length > 0) {
            if (emails.length > 1) {
                // Make sure some activity can insert a calendar event
                Intent viewIntent = new Intent(Intent.ACTION_INSERT);
                viewIntent.setData(CalendarContract.Events.CONTENT_URI);
                // The chooser is offered only when some activity can handle ACTION_INSERT on
                // calendar events. The single-address branch below builds its intent without this
                // check.
                if (getContext().getPackageManager().resolveActivity(viewIntent, 0) != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setComponent(
                            new ComponentName("com.garrobex.hub",
                                    "com.garrobex.hub.calllog.EmailDisambiguationActivity"));
                    // The disambiguation activity gets the three parallel arrays plus the action
                    // and data URI string it should launch once an address is picked. Example: two
                    // addresses give arrays of length 2 under these keys.
                    intent.putExtra(
                            "emailAddresses",
                            emails);
                    intent.putExtra(
                            "emailTypes",
                            emailTypes);
                    intent.putExtra(
                            "customLabels",
                            emailCustomLabels);
                    intent.putExtra(
                            "action",
                            Intent.ACTION_INSERT);
                    intent.putExtra(
                            "data",
                            CalendarContract.Events.CONTENT_URI.toString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    addEmailToMeetingIntent = intent;
                } else {
                    Logger2.warn(tag, "Unable to resolve activity for meeting invite");
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setData(CalendarContract.Events.CONTENT_URI);
                // Exactly one address is passed as a plain String extra, not as an array.
                intent.putExtra(Intent.EXTRA_EMAIL, emails[0]);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                addEmailToMeetingIntent = intent;
            }
        }
        return addEmailToMeetingIntent;
    }

    /**
     * Create a MenuItemDetails that adds the call's number to a contact.
     * Returns null if the number can't be read.
     */
    private MenuItemDetails createAddContactItem(final RequestedItem requestedItem) {

        final Intent baseIntent = createAddContactIntent(requestedItem);

        if (baseIntent == null) {
            return null;
        }

        final MenuItemDetails item =
                new MenuItemDetails(baseIntent, 13,
                        "com.garrobex.infrastructure", ActionLabels.addContact, ActionIcons.addContact);

        item.setShowAsAction(4);
        item.setStartAsService(false);
        return item;
    }

    private Intent createAddContactIntent(RequestedItem requestedItem) {
        Intent result = null;
        // Resolves the call log entity behind the item through CallLogUtils, then reads its number
        // with the shared projection.
        String entityUri = CallLogUtils.getFromEntityUri(getContext(), requestedItem.getItem().toString());
        Cursor datagraphcursor;

        try {
            datagraphcursor = getContext().getContentResolver().query(Uri.parse(entityUri),
                    projection, null, null, "_id");
        } catch (SecurityException seException) {
            Logger2.warn(tag, "Missing READ_CALL_LOG permission in handleAddContactAction.");
            datagraphcursor = null;
        }

        if (datagraphcursor != null) {
            try {
                if (datagraphcursor.moveToFirst()) {
                    String number = datagraphcursor.getString(
                            datagraphcursor.getColumnIndex("number"));
                    // The number is formatted with the home phone type, and that same type is sent
                    // as PHONE_TYPE.
                    final String formattedLabel = CallLogUtils.formatCallLabel(getContext(), number,
                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                    // INSERT_OR_EDIT with the contact item type lets the contacts app either
                    // create a new contact or add the number to an existing one.
                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, formattedLabel);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    result = intent;
                }
            } finally {
                // The cursor is closed whether or not a row was found.
                datagraphcursor.close();
            }
        }
        return result;
    }

}
