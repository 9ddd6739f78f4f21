/*
 * Answers menu requests for social notification and conversation items by picking a builder from
 * the request type and the item's MIME type. The overridden buildMenuItems sends compose requests
 * (type 128) to per-type compose builders and a single provider-URI item to capability-gated
 * custom compose. Every other request gets per-item lists of delete, mark read or unread, and
 * list-as-notification entries. Lists from several items and from entries already in the request
 * are merged by action id, and then every guest provider's items are appended. Static register and
 * unregister helpers attach or detach an own and a guest provider for each MIME type and its
 * alternate form, and call answers a notification-access query.
 */
package com.garrobex.bbsis.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import app.common.Logger2;

import com.garrobex.bbsis.activity.NotificationIntentTrigger;
import com.garrobex.bbsis.compose.FacebookCustomCompose;
import com.garrobex.bbsis.compose.FacebookLiteCustomCompose;
import com.garrobex.bbsis.compose.GenericCompose;
import com.garrobex.bbsis.compose.LinkedInCustomCompose;
import com.garrobex.bbsis.compose.TextNowCustomCompose;
import com.garrobex.bbsis.service.SocialMessageService;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileManager;

import social.MimeTypes;
import social.ProviderRegistry;
import social.SocialMessages;
import social.SocialNotifications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import menu.GuestMenuProviders;
import menu.MenuProvider;
import menu.MenuRequest;

import y3.AppResources;
import y3.DrawableIds;

import z3.CallLogCompose;
import z3.SmsCompose;

import app.notification.NotificationCategory;
import app.menuprovider.MenuProviderHelper;
import app.util.BundleUris;

/**
 * Builds the options menu available from Hub for BBSIS-related PIM
 * objects. The menu options for social notifications are:
 * <ul>
 *     <li>Delete</li>
 *     <li>Mark Read/Unread</li>
 *     <li>Compose...</li>
 *     <li>List as Notification</li>
 * </ul>
 * <p/>
 * The supported options depend on the specific notification type.
 * Conversation items are handled as well as individual items.
 */
public class SocialMenuProvider extends MenuProvider {

    private static final String TAG = "BBSocial";

    /**
     * Authority registered as this app's own menu provider for each social MIME type;
     * unregistering removes entries under the same URI.
     */
    private static final Uri OWNER_URI = Uri.parse("content://com.garrobex.bbsis");
    /**
     * Guest provider authority, registered next to OWNER_URI for the same MIME types and removed
     * with it.
     */
    private static final Uri GUEST_URI = Uri.parse("content://com.garrobex.hub.menu.provider");

    /**
     * Four types registered for the "sms" key: the notification and conversation forms of single
     * and group messages, instead of the two a generic app gets.
     */
    private static final List<String> SMS_MIME_TYPES = Arrays.asList(
            MimeTypes.notificationMimeType("sms"),
            MimeTypes.conversationMimeType("sms"),
            MimeTypes.notificationMimeType("group.sms"),
            MimeTypes.conversationMimeType("group.sms"));

    /**
     * Eight types registered for the "calllogs" key: notification and conversation forms of the
     * plain, incoming, outgoing and missed variants.
     */
    private static final List<String> CALL_LOG_MIME_TYPES = Arrays.asList(
            MimeTypes.notificationMimeType("calllogs"),
            MimeTypes.conversationMimeType("calllogs"),
            MimeTypes.notificationMimeType("incoming.calllogs"),
            MimeTypes.conversationMimeType("incoming.calllogs"),
            MimeTypes.notificationMimeType("outgoing.calllogs"),
            MimeTypes.conversationMimeType("outgoing.calllogs"),
            MimeTypes.notificationMimeType("missed.calllogs"),
            MimeTypes.conversationMimeType("missed.calllogs"));

    /**
     * Merges two menu details for the same action. The show-as-action mode is kept
     * only when both details agree on it.
     * @param providerDetail first menu item for the action
     * @param guestDetail second menu item for the same action
     * @return combined menu details
     */
    private static MenuItemDetails mergeDetails(final Context context,
                                                final MenuItemDetails providerDetail,
                                                final MenuItemDetails guestDetail) {
        final MenuItemDetails merged = MenuItemDetails.merge(context, providerDetail, guestDetail);

        // When the show-as-action modes differ, the merged item keeps whatever mode
        // MenuItemDetails.merge gave it.
        if (providerDetail.getShowAsAction() == guestDetail.getShowAsAction()) {
            // Example: two delete entries both at mode 2 leave the merged entry at 2, so agreeing
            // modes always survive the merge.
            merged.setShowAsAction(providerDetail.getShowAsAction());
        }
        return merged;
    }

    /**
     * Appends every guest provider's items to socialItems in place, so the caller's list grows;
     * selectedItems and menuProviderItems are only forwarded inside the new requests. A null guest
     * set leaves socialItems unchanged, and guest items are appended as they come, with no merge
     * by action id.
     */
    private void addProviderItems(final ArrayList<RequestedItem> selectedItems,
                                  final int menuType,
                                  final GuestMenuProviders guestProviders,
                                  final ArrayList<MenuItemDetails> menuProviderItems,
                                  final ArrayList<MenuItemDetails> socialItems) {
        if (guestProviders != null) {
            // ask every guest provider for its items for the same request
            for (final Uri uri : guestProviders.getUris()) {
                // A fresh request is built for each URI, so each guest sees the same items, type,
                // existing entries and guest set.
                final MenuRequest request = new MenuRequest();
                request.setRequestedItems(selectedItems);
                request.setExistingMenuItemDetails(menuProviderItems);
                request.setGuests(guestProviders);
                request.setType(menuType);
                final List<MenuItemDetails> guestItems = guestProviders.getMenuItems(getContext(), uri, request);
                // A guest that returns null or an empty list adds nothing.
                if (guestItems != null && !guestItems.isEmpty()) {
                    socialItems.addAll(guestItems);
                }
            }
        }
    }

    /**
     * When merging sets, the one in setOne will take priority over the one in setTwo.
     * @param setOne A set of menu items.
     * @param setTwo Another set of menu items.
     * @return A merged set of menu items.
     */
    private ArrayList<MenuItemDetails> mergeLists(final Context context,
                                                  final ArrayList<MenuItemDetails> setOne,
                                                  final ArrayList<MenuItemDetails> setTwo) {
        // Output list
        final ArrayList<MenuItemDetails> mergedResults = new ArrayList<>();

        // Delete is only kept when both sets contain it
        final ArrayList<Integer> topItems = new ArrayList<>();
        topItems.add(1);

        // Mark read / unread are kept when either set contains them
        final ArrayList<Integer> bottomItems = new ArrayList<>();
        bottomItems.add(2);
        bottomItems.add(3);

        // Each set is indexed by action id; if one set holds two entries with the same id, the
        // later one replaces the earlier.
        final SparseArray<MenuItemDetails> firstSet = new SparseArray<>();
        for (final MenuItemDetails one : setOne) {
            firstSet.put(one.getMenuAction(), one);
        }

        final SparseArray<MenuItemDetails> secondSet = new SparseArray<>();
        for (final MenuItemDetails two : setTwo) {
            secondSet.put(two.getMenuAction(), two);
        }

        // process the items that have a priority for the top
        for (final int i : topItems) {
            final MenuItemDetails m1 = firstSet.get(i);
            final MenuItemDetails m2 = secondSet.get(i);

            if (m1 != null && m2 != null) {
                mergedResults.add(mergeDetails(context, m1, m2));
            }
        }

        // process the items that have a priority for the bottom
        for (final int i : bottomItems) {
            final MenuItemDetails m1 = firstSet.get(i);
            final MenuItemDetails m2 = secondSet.get(i);

            if (m1 != null && m2 != null) {
                mergedResults.add(mergeDetails(context, m1, m2));
            } else if (m1 != null) {
                mergedResults.add(m1);
            } else if (m2 != null) {
                mergedResults.add(m2);
            }
        }

        // Output order is fixed by topItems then bottomItems, whatever the input order was.
        return mergedResults;
    }

    /**
     * Registers mimeType and its alternate form twice each: under OWNER_URI as this app's own
     * provider and under GUEST_URI as a guest provider. unregisterProvidersFor removes the same
     * four pairs.
     */
    private static void registerProvidersFor(final Context context, final String mimeType) {
        Logger2.debug(TAG, "Register owner menu provider for %s", mimeType);
        MenuProviderHelper.addOwnProvider(context, mimeType, OWNER_URI);
        MenuProviderHelper.addOwnProvider(context, MimeTypes.alternateMimeType(mimeType), OWNER_URI);

        Logger2.debug(TAG, "Register guest menu provider for %s", mimeType);
        MenuProviderHelper.addProvider(context, mimeType, GUEST_URI);
        MenuProviderHelper.addProvider(context, MimeTypes.alternateMimeType(mimeType), GUEST_URI);
    }

    /**
     * Creates a {@link Bundle} telling whether notification access is available.
     * @return a Bundle with the "hasAccess" flag
     */
    private Bundle buildAccessBundle() {
        final Bundle result = new Bundle(1);
        result.putBoolean("hasAccess", SocialNotifications.hasNotificationAccess(getContext()));
        return result;
    }

    /**
     * Unregister menu providers for the social service application
     *
     * @param context Caller's context.
     */
    public static void unregisterApplication(final Context context, final String messagingApp) {
        // Uses the same keys as registerApplication: "sms" and "calllogs" detach their fixed type
        // lists, and any other key detaches its conversation and notification types. A null
        // messagingApp makes the string switch throw a NullPointerException.
        switch (messagingApp) {
            case "sms":
                for (String mimetype : SMS_MIME_TYPES) {
                    unregisterProvidersFor(context, mimetype);
                }
                break;
            case "calllogs":
                for (String mimetype : CALL_LOG_MIME_TYPES) {
                    unregisterProvidersFor(context, mimetype);
                }
                break;
            default:
                Logger2.debug(TAG, "Deregister menu providers for application %s",
                        messagingApp);
                unregisterProvidersFor(context, MimeTypes.conversationMimeType(messagingApp));
                unregisterProvidersFor(context, MimeTypes.notificationMimeType(messagingApp));
                break;
        }
    }

    /**
     * Removes all four registrations that registerProvidersFor adds for this type, own and guest,
     * plain and alternate.
     */
    private static void unregisterProvidersFor(final Context context, final String mimeType) {
        Logger2.debug(TAG, "Deregistering menu providers for %s", mimeType);
        MenuProviderHelper.removeProvider(context, mimeType, OWNER_URI);
        MenuProviderHelper.removeProvider(context, mimeType, GUEST_URI);
        MenuProviderHelper.removeProvider(context, MimeTypes.alternateMimeType(mimeType), OWNER_URI);
        MenuProviderHelper.removeProvider(context, MimeTypes.alternateMimeType(mimeType), GUEST_URI);
    }

    /**
     * Builds the delete entry with action id 1. Its intent targets an external delete activity
     * rather than a component of this app, with extras naming the target delete service and
     * package and asking for a simple dialog.
     */
    private MenuItemDetails createDeleteItem(final RequestedItem requestedItem) {
        final Intent intent = new Intent();
        intent.setAction("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE");
        final String packageId = getContext().getPackageName();
        intent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.DeleteIntentActivity"));
        intent.putExtra("target_delete_service", "com.garrobex.bbsis.service.SocialMessageService");
        intent.putExtra("target_delete_package", "com.garrobex.infrastructure");
        intent.putExtra("simple_delete_dialog", true);

        Uri uri = requestedItem.getItem();
        // setType alone clears any data URI and setData clears the type, so both are set together
        // when a URI exists; without one, only the type is sent.
        if (uri != null) {
            intent.setDataAndType(uri, requestedItem.getMimeType());
        } else {
            intent.setType(requestedItem.getMimeType());
        }

        final MenuItemDetails deleteDetails = new MenuItemDetails(
                intent,
                1,
                packageId,
                getContext().getString(AppResources.deleteLabel),
                DrawableIds.deleteIcon);
        deleteDetails.setStartAsService(false);
        // Show-as-action 2 (always) survives a merge only when the other delete detail uses the same mode.
        deleteDetails.setShowAsAction(2);
        // Every entry built here is tagged with the current profile in the same way.
        deleteDetails.setProfile(ProfileManager.getCurrentProfile(getContext()));

        return deleteDetails;
    }

    /**
     * Always asks for the list action, so the result holds just the list-as-notification entry.
     */
    private ArrayList<MenuItemDetails> buildConversationItems(final RequestedItem requestedItem,
            final MessageValue message, final String item) {
        return getMimeTypeItems(requestedItem, message, item, true);
    }

    /**
     * This method centralizes the mechanism to create the menu items for an item. It builds
     * the "list as notification" item for an item
     *
     * @param addListAction Boolean if we should create the list as notification action
     * @return the menu items for the item
     */
    private ArrayList<MenuItemDetails> getMimeTypeItems(final RequestedItem requestedItem, final MessageValue message,
            final String item, final boolean addListAction) {
        Logger2.debug(TAG, "Get menu item for mimetype=%s uri=%s", item,
                requestedItem.getItem());

        // Yields a one-entry list holding the list action built by createListAction.
        final MenuItemDetails listItem = createListAction(requestedItem, addListAction);
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();

        if (listItem != null) {
            menuItems.add(listItem);
        }

        return menuItems;
    }

    /**
     * Creates {@link com.garrobex.menu.MenuItemDetails} for the generic
     * +compose menu option
     *
     * @param mimeType The mime type of this PIM object.
     * @param action The requested menu type.
     * @return Details for a menu item to send an Intent for the + compose action
     */
    private MenuItemDetails createComposeAction(final String mimeType, final int action) {
        final String type;
        final Intent intent;

        // Empty types and conversation types get no generic compose; only notification types can
        // qualify.
        if (TextUtils.isEmpty(mimeType) || mimeType.endsWith(".conversation")) {
            Logger2.warn(TAG, "Unable to add generic compose action for mimetype %s", mimeType);
            return null;
        }

        // The modifier must map back to exactly this MIME type through notificationMimeType, so a
        // type that carries the same modifier in any other form is refused.
        final String packageId = MimeTypes.getModifier(mimeType);
        if (TextUtils.isEmpty(packageId) || !mimeType.equals(MimeTypes.notificationMimeType(packageId))) {
            Logger2.warn(TAG, "Unable to add generic compose action for mimetype %s", mimeType);
            return null;
        }

        // is the provider using the generic + compose?
        final NotificationCategory notificationCategory = ProviderRegistry.getProviderForApplication(getContext(), packageId);
        // Providers may hide their compose action from the compose menu
        if ((action == 128) && (notificationCategory != null)
                && (notificationCategory.hideComposeAction)) {
            return null;
        }
        else if ((notificationCategory != null) && (notificationCategory.enabled)) {
            Logger2.info(TAG, "Build compose action for %s", packageId);

            intent = new Intent();
            // The action string embeds the category name, e.g. a category named chat gives an
            // action ending in chat.COMPOSE, and the intent is bound to GenericCompose in this
            // app.
            intent.setAction("com.garrobex.bbsis." + notificationCategory.name + ".COMPOSE");
            intent.setClass(getContext(), GenericCompose.class);

            type = mimeType;
            intent.setType(type);

            intent.putExtra("compose_app_name", packageId);

            int drawableId = notificationCategory.iconRes;

            // Custom compose requests use a different icon
            if (action == 4) {
                drawableId = notificationCategory.unreadIconRes;
            }

            // Compose entries use action id 0 and the category title as their label.
            final MenuItemDetails composeDetails =
                    new MenuItemDetails(
                            intent,
                            0,
                            getContext().getPackageName(),
                            notificationCategory.title,
                            drawableId);
            composeDetails.setStartAsService(false);
            composeDetails.putStringExtra("com.garrobex.menu.service.mimetype", mimeType);
            composeDetails.setProfile(ProfileManager.getCurrentProfile(getContext()));

            return composeDetails;

        } else {
            Logger2.debug(TAG, "Provider %s does NOT use generic compose", packageId);
        }

        Logger2.warn(TAG, "Unable to add generic compose action for mimetype %s", mimeType);
        return null;
    }

    /**
     * Build the menu items for an item. It builds the "list as notification" item for it.
     */
    private MenuItemDetails createListAction(final RequestedItem requestedItem, final boolean addListAction) {
        // Builds action id 8 with no label or icon passed. The intent starts
        // NotificationIntentTrigger with the item's URI and type, and a null URI leaves only the
        // type set.
        Logger2.debug(TAG, "Get list menu items for mimetype=%s",
                requestedItem.getMimeType());

        final Intent listActionIntent = new Intent();
        listActionIntent.setAction("com.garrobex.bbsis.notification.NOTIFICATION_TRIGGER");

        listActionIntent.setClass(getContext(), NotificationIntentTrigger.class);
        listActionIntent.setDataAndType(requestedItem.getItem(), requestedItem.getMimeType());

        final MenuItemDetails listDetails = new MenuItemDetails(
                listActionIntent,
                8);
        listDetails.setStartAsService(false);
        listDetails.setProfile(ProfileManager.getCurrentProfile(getContext()));

        return listDetails;
    }

    @SuppressWarnings("SpellCheckingInspection")
    private MenuItemDetails createMarkReadAction(final RequestedItem requestedItem) {

        // Bit 0x80 of the state chooses the entry: set gives mark-read (action 2), clear gives
        // mark-unread (action 3). For example, state 0x81 gives mark-read and 0x01 gives
        // mark-unread.
        if ((requestedItem.getState() & 0x80L) != 0L) {
            // flag 0x80 is set, so the action is mark as read
            final Intent nIntent = new Intent();
            nIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ");
            nIntent.setClass(getContext(), SocialMessageService.class);
            nIntent.setDataAndType(requestedItem.getItem(), requestedItem.getMimeType());
            final MenuItemDetails details = new MenuItemDetails(
                    nIntent,
                    2,
                    "com.garrobex.bbsis",
                    getContext().getString(AppResources.markReadLabel),
                    0);
            // Unlike delete, the mark entries are flagged to start as a service against
            // SocialMessageService, and they carry icon id 0.
            details.setStartAsService(true);
            details.setProfile(ProfileManager.getCurrentProfile(getContext()));

            return details;
        } else {
            // this for mark as unread
            final Intent nIntent = new Intent();
            nIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD");
            nIntent.setClass(getContext(), SocialMessageService.class);
            nIntent.setDataAndType(requestedItem.getItem(), requestedItem.getMimeType());
            final MenuItemDetails details = new MenuItemDetails(
                    nIntent,
                    3,
                    "com.garrobex.bbsis",
                    getContext().getString(AppResources.markUnreadLabel),
                    0);
            details.setStartAsService(true);
            details.setProfile(ProfileManager.getCurrentProfile(getContext()));
            return details;
        }
    }

    /**
     * Build the custom compose menu details for a single item.
     *
     * @return ArrayList containing custom compose menu details for this item.
     */
    private ArrayList<MenuItemDetails> getCustomComposeItems(
            final RequestedItem requestedItem, final int type) {

        // Offers nothing unless the extras carry the capability flag. Then one builder is picked
        // by exact MIME type, and any other type falls back to generic compose, which may add
        // nothing.
        ArrayList<MenuItemDetails> result = new ArrayList<>();

        if (BundleUris.hasCapabilityFlag(requestedItem.getExtras())) {
            final String mimeType = requestedItem.getMimeType();

            if ("vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.facebook".equals(mimeType)) {
                result.add(FacebookCustomCompose.createMenuItem(
                        getContext(),
                        requestedItem,
                        mimeType,
                        type));
            } else if ("vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.textnow".equals(mimeType)) {
                result.add(TextNowCustomCompose.createMenuItem(
                        getContext(),
                        requestedItem,
                        mimeType,
                        type));
            } else if ("vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.linkedin".equals(mimeType)) {
                result.add(LinkedInCustomCompose.createMenuItem(
                        getContext(),
                        requestedItem,
                        mimeType,
                        type));
            } else if ("vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.facebook_lite".equals(mimeType)) {
                result.add(FacebookLiteCustomCompose.createMenuItem(
                        getContext(),
                        requestedItem,
                        mimeType,
                        type));
            } else if ("vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.sms".equals(mimeType)) {
                result.add(SmsCompose.createComposeItem(
                        getContext(),
                        requestedItem));
            } else if ("vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.calllogs".equals(mimeType)) {
                result.add(CallLogCompose.createComposeItem(getContext()));
            } else {
                // generic compose options
                final MenuItemDetails composeItem = createComposeAction(
                        mimeType,
                        type);

                if (composeItem != null) {
                    result.add(composeItem);
                }
            }
        }

        return result;
    }

    /**
     * Builds compose entries for every MIME type of the first requested item only, with the item's
     * own type first; unlike getCustomComposeItems there is no capability check. The request must
     * hold at least one item, since get(0) throws on an empty list.
     */
    private ArrayList<MenuItemDetails> getComposeItems(final ArrayList<RequestedItem> items, final int actionType) {

        final ArrayList<MenuItemDetails> composeItems = new ArrayList<>();
        final RequestedItem requestedItem = items.get(0);
        final List<String> mimeTypes = getMimeTypeList(requestedItem);

        for (String mimeType : mimeTypes) {
            Logger2.debug(TAG, "Get compose menu item for mimetype=%s", mimeType);

            switch (mimeType) {
                case "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.sms":
                    composeItems.add(SmsCompose.createComposeItem(getContext(), requestedItem));
                    break;
                case "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.facebook":
                    composeItems.add(FacebookCustomCompose.createMenuItem(getContext(), requestedItem, mimeType, actionType));
                    break;
                case "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.textnow":
                    composeItems.add(TextNowCustomCompose.createMenuItem(getContext(), requestedItem, mimeType, actionType));
                    break;
                case "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.linkedin":
                    composeItems.add(LinkedInCustomCompose.createMenuItem(getContext(), requestedItem, mimeType, actionType));
                    break;
                case "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.facebook_lite":
                    composeItems.add(FacebookLiteCustomCompose.createMenuItem(getContext(), requestedItem, mimeType, actionType));
                    break;
                case "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.calllogs":
                    composeItems.add(CallLogCompose.createComposeItem(getContext()));
                    break;
                default:
                    // A type without a dedicated builder uses generic compose, which can return
                    // null; in that case nothing is added.
                    final MenuItemDetails composeItem = createComposeAction(mimeType, actionType);

                    if (composeItem != null) {
                        composeItems.add(composeItem);
                    }
            }
        }

        return composeItems;
    }

    private ArrayList<MenuItemDetails> getConversationMenuItems(final int actionType, final RequestedItem requestedItem) {
        final String item = requestedItem.getMimeType();
        final Uri itemUri = requestedItem.getItem();
        // The conversation's message is loaded from the item URI; if none is found, no entries are
        // offered for any type.
        final MessageValue message = SocialMessages.loadMessage(itemUri, getContext());
        // Strips .conversation to get the base type, e.g. x.sms.conversation becomes x.sms, which
        // is passed on as the item argument.
        final String mimeType = item.replace(".conversation", "");
        if (message == null) {
            return new ArrayList<>();
        }

        switch (actionType) {
            case 4:
                Logger2.debug(TAG, "No item for mimetype=%s", item);
                return new ArrayList<>();

            case 8:
                Logger2.debug(TAG, "Get conversation menu item for mimetype=%s", item);
                // The rebuilt item keeps URI, type and account id but takes the loaded message's
                // state.
                return buildConversationItems(new RequestedItem(itemUri, item,
                        message.getState(), requestedItem.getAccountId()),
                        message, mimeType);

            case 16:
                final ArrayList<MenuItemDetails> data = getDefaultItems(requestedItem, mimeType);
                // Type 16 combines delete, mark read or unread, and the list action.
                data.addAll(getMimeTypeItems(new RequestedItem(itemUri, item,
                        message.getState(), requestedItem.getAccountId()),
                        message, mimeType, false));
                return data;

            default:
                // Rebuilt without the account id; the loaded message's state decides between
                // mark-read and mark-unread.
                return getDefaultItems(new RequestedItem(itemUri, item, message.getState()), mimeType);
        }
    }

    /**
     * Combines per-item lists. While the running list is empty, the next item's list replaces it
     * as is; after that, each list is merged with mergeLists. With two or more non-empty lists,
     * only actions 1 to 3 remain.
     */
    private ArrayList<MenuItemDetails> buildMenuItems(final ArrayList<RequestedItem> requestedItems, final int type, final MenuRequest menuRequest) {
        ArrayList<MenuItemDetails> socialMenu = new ArrayList<>();

        final ArrayList<MenuItemDetails> providerItems = menuRequest.getExistingMenuItemDetails();
        final GuestMenuProviders providers = menuRequest.getGuests();
        // merge the menu items of all requested items
        for (final RequestedItem requestedItem : requestedItems) {
            final String item = requestedItem.getMimeType();
            final ArrayList<MenuItemDetails> currentItems;
            Logger2.debug(TAG, "Get list menu item for mimetype=%s", item);
            if (item.endsWith(".conversation")) {
                currentItems = getConversationMenuItems(type, requestedItem);
            } else {
                currentItems = getItemMenuItems(type, requestedItem);
            }

            if (socialMenu.isEmpty()) {
                socialMenu = currentItems;
            } else {
                socialMenu = mergeLists(getContext(), socialMenu, currentItems);
            }
        }

        // Entries already in the request go first into mergeLists so they take priority, and this
        // merge again keeps only actions 1 to 3.
        if (providerItems != null && !providerItems.isEmpty()) {
            socialMenu = mergeLists(getContext(), providerItems, socialMenu);
        }

        // Guest items come last and are appended without any merge.
        addProviderItems(requestedItems, type, providers, providerItems, socialMenu);
        return socialMenu;
    }

    /**
     * Same dispatch as getConversationMenuItems for a plain item, but with no message lookup. Type
     * 4 gives nothing, 8 the list entry only, 16 delete, mark and list, and other types delete and
     * mark using the item's own state.
     */
    private ArrayList<MenuItemDetails> getItemMenuItems(final int actionType, final RequestedItem requestedItem) {
        switch (actionType) {
            case 4:
                return new ArrayList<>();

            case 8:
                return buildConversationItems(requestedItem, null, requestedItem.getMimeType());

            case 16:
                final ArrayList<MenuItemDetails> data = getDefaultItems(requestedItem, requestedItem.getMimeType());
                data.addAll(getMimeTypeItems(requestedItem, null, requestedItem.getMimeType(), false));

                return data;

            default:
                return getDefaultItems(requestedItem, requestedItem.getMimeType());
        }
    }

    /**
     * Always returns two entries: delete first, then either the mark-read or the mark-unread
     * entry.
     */
    private ArrayList<MenuItemDetails> getDefaultItems(final RequestedItem requestedItem, final String mimeType) {
        final ArrayList<MenuItemDetails> socialMenuItems = new ArrayList<>();
        socialMenuItems.add(createDeleteItem(requestedItem));
        socialMenuItems.add(createMarkReadAction(requestedItem));
        return socialMenuItems;
    }

    /**
     * Returns the item's own type followed by any extra types listed in the extras. For example,
     * type T with extra list [A, B] yields [T, A, B], and no extras yields [T].
     */
    private List<String> getMimeTypeList(final RequestedItem requestedItem) {
        final Bundle bundle = requestedItem.getExtras();
        List<String> mimeTypes = null;
        if (bundle != null) {
            mimeTypes = bundle.getStringArrayList("com.garrobex.menu.service.mimetypelist");
        }

        if (mimeTypes == null) {
            mimeTypes = new ArrayList<>();
        }

        mimeTypes.add(0, requestedItem.getMimeType());

        return mimeTypes;
    }

    /**
     * Counterpart of unregisterApplication with the same keys. A generic app registers its
     * notification type and then its conversation type, each with its alternate form.
     */
    public static void registerApplication(final Context context, final String messagingApp) {
        switch (messagingApp) {
            case "sms":
                for (String mimetype : SMS_MIME_TYPES) {
                    registerProvidersFor(context, mimetype);
                }
                break;
            case "calllogs":
                for (String mimetype : CALL_LOG_MIME_TYPES) {
                    registerProvidersFor(context, mimetype);
                }
                break;
            default:
                Logger2.debug(TAG, "Register menu providers for application %s", messagingApp);
                registerProvidersFor(context, MimeTypes.notificationMimeType(messagingApp));
                registerProvidersFor(context, MimeTypes.conversationMimeType(messagingApp));
                break;
        }
    }

    @Override
    protected ArrayList<MenuItemDetails> buildMenuItems(final MenuRequest request) {
        // Type 128 always goes to compose entries. A single item whose URI is a provider URI gets
        // custom compose for type 4 and nothing for any other type. All other requests get the
        // merged per-item menu.
        final ArrayList<RequestedItem> items = request.getRequestedItems();
        final int type = request.getType();
        final ArrayList<MenuItemDetails> results;

        // Create compose menu items
        if (type == 128) {
            results = getComposeItems(items, type);
        } else if ((items.size() == 1) && (BundleUris.isProviderUri(items.get(0).getItem()))) {
            // Handle provider URIs separately
            if (4 == type) {
                results = getCustomComposeItems(items.get(0), type);
            } else {
                results = new ArrayList<>();
            }
        } else {
            results = buildMenuItems(items, type, request);
        }

        return results;
    }

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        final Bundle result;
        // Only checkNotificationAccess is answered here; every other method goes to the superclass
        // unchanged.
        if ("checkNotificationAccess".equals(method)) {
            result = buildAccessBundle();
        } else {
            result = super.call(method, arg, extras);
        }
        return result;
    }
}
