package com.garrobex.pim.providers;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.util.SparseArray;
import android.view.MenuItem;

import app.common.Logger2;

import app.menuprovider.MenuProviderHelper;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import infrastructure.Drawables;
import infrastructure.Strings;

import app.util.BundleUris;

import menu.GuestMenuProviders;
import menu.MenuProvider;
import menu.MenuRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Menu Provider for SMS/MMS messages
 */
@Deprecated
public class TextMessageMenuProvider extends MenuProvider {
    /**
     * This single URI is registered for both the message and the conversation MIME types.
     */
    protected static final Uri menuUri = Uri.parse("content://com.garrobex.sms.menu.provider");

    /**
     * Create a menu item for viewing/replying to the SMS item.
     * @param items The menu items list to add the view item to.
     * @param number The recipient address of the SMS message.
     */
    private void addSmsViewItem(final ArrayList<MenuItemDetails> items, final String number){
        // Without an address no view item is added. The delete and read-toggle items are still
        // built by the caller.
        if(null == number){
            return;
        }
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
        setDefaultSmsPackage(viewIntent);
        items.add(new MenuItemDetails(viewIntent, 0));
    }

    /**
     * Resolves the address for the first recipient of a message.
     * @param requestedItem The requested item.
     * @param itemUri Uri of the item being menued.
     * @param message The corresponding message entity.
     * @return Address of remote side of the message, null on any failure.
     */
    private String resolveAddress(final RequestedItem requestedItem, final Uri itemUri, MessageValue message){
        String address = null;

        // The choice between this branch and the one below depends only on this state bit. Here
        // the first contact of type 1 is used; otherwise the recipient addresses are looked up by
        // message id.
        if(0 == (0x100000L & requestedItem.getState())){
            // Use the first recipient of the message
            // refresh contacts
            message.refreshContacts(getContext());

            List<MessageContactValue> mcs = message.getContactsByType(1);

            if(null != mcs && !mcs.isEmpty()){
                address = mcs.get(0).address;

                // normalize the address for numbers, but not alpha-numeric
                if(!address.matches(".*[a-zA-Z].*")){
                    // Example: "+1 (555) 010-9999" becomes "+15550109999". Addresses containing
                    // letters skip this step and keep their formatting.
                    address = PhoneNumberUtils.normalizeNumber(address);
                }
            }
        }else{
            //  Otherwise, use the SMS address table
            final long messageId = ContentUris.parseId(itemUri);
            // A null result leaves the address null, so no view item is created.
            String[] addresses = TextMessageProvider.getRecipientAddresses(getContext(), messageId);

            if(null != addresses){
                // concatenate the recipient addresses
                final String str = Arrays.toString(addresses);
                // remove brackets from the string
                address = str.substring(1, str.length()-1);
            }
        }

        return address;
    }

    /**
     *
     * @param requestedItem The messages shared entity.
     * @return Delete menu item details object
     */
    private MenuItemDetails createDeleteItem(final RequestedItem requestedItem){
        // The delete request is sent explicitly to the hub activity. The extras name the service
        // and package that perform the delete.
        final Intent i = new Intent("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE");
        i.setDataAndType(requestedItem.getItem(), requestedItem.getMimeType());
        i.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.DeleteIntentActivity"));
        i.putExtra("target_delete_service", "com.garrobex.pim.providers.TextMessagesService");
        i.putExtra("target_delete_package", "com.garrobex.infrastructure");
        i.putExtra("show_text_message_delete_dialog", true);
        i.putExtra("account_id", requestedItem.getAccountId());

        // Menu action 1 is the only action mergeMenuItems keeps strictly, and only when both lists
        // contain it.
        final MenuItemDetails deleteMenu = new MenuItemDetails(i, 1, this.getContext().getPackageName(), "Delete", Drawables.ic_delete);
        deleteMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return deleteMenu;
    }

    private MenuItemDetails createReadToggleItem(final RequestedItem requestedItem){
        // Create the read toggle item using the TextMessagesService
        final Intent readToggle = new Intent(getContext(), TextMessagesService.class);
        readToggle.setDataAndType(requestedItem.getItem(), requestedItem.getMimeType());
        readToggle.putExtra("account_id", requestedItem.getAccountId());

        MenuItemDetails readToggleDetails;

        // Mark-read uses action 2 and mark-unread uses action 3. mergeMenuItems keeps either one
        // even when only one list has it.
        final boolean isUnread = (requestedItem.getState() & 0x80L) != 0;
        if(isUnread){
            // UNREAD message, so give option to toggle it to read
            readToggle.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ");
            readToggleDetails = new MenuItemDetails(readToggle, 2, this.getContext().getPackageName(), Strings.menu_mark_read, Drawables.ic_mark_read);
        }else{
            // READ message, so give option to toggle it to unread
            readToggle.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD");
            readToggleDetails = new MenuItemDetails(readToggle, 3, this.getContext().getPackageName(), Strings.menu_mark_unread, Drawables.ic_message);
        }

        // The intent targets TextMessagesService, so it must be started as a service rather than
        // an activity.
        readToggleDetails.setStartAsService(true);
        return readToggleDetails;
    }

    /**
     * Builds the special menu (non-appending) items list.
     * @param requestedItems A list of RequestedItem objects based on the requestedUriString from the MenuRequest.
     * @param actionToRespondTo The ActionRequest value in the menu request.
     * @return List of MenuItemDetails for the special menu items.
     */
    private ArrayList<MenuItemDetails> buildSpecialItems(final ArrayList<RequestedItem> requestedItems, final int actionToRespondTo) {
        final ArrayList<MenuItemDetails> allItems = new ArrayList<>();

        // Check for "Send SMS" menu users
        if (actionToRespondTo == 4 && BundleUris.hasCapabilityFlag(requestedItems.get(0).getExtras())) {
            allItems.addAll(createSendItems(requestedItems));
        }

        return allItems;
    }



    /**
     * If the given package is Facebook Messenger, return a new intent that is explicitly
     * targeted at the package's launch activity. Otherwise, or if no launch activity is found,
     * return the intent unmodified.
     * @param intent The original launch intent. Should have the package set but not the class name.
     * @return A version of the intent with the className field set.
     */
    private Intent resolveLaunchIntent(final Intent intent){
        String packageName = intent.getPackage();

        // Only this package is redirected to its main activity. Every other package's intent is
        // returned as is.
        if("com.facebook.orca".equals(packageName)){
            Intent alternate = new Intent(Intent.ACTION_MAIN);
            alternate.setPackage(packageName);

            // The first matching activity is used, in the order the package manager returns them.
            List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(alternate, 0);
            if(!activities.isEmpty()){
                ActivityInfo info = activities.get(0).activityInfo;
                alternate.setClassName(info.packageName, info.name);
                return alternate;
            }else{
                Logger2.warn("TextMessageMenuProvider", "Unable to find launch intent for %s", packageName);
            }
        }

        return intent;
    }

    /**
     * Registers this menu provider for the mime types we support handling.
     * @param context Used for registering the menu provider
     */
    public static void registerMimeTypes(final Context context){
        MenuProviderHelper.addOwnProvider(context, "vnd.android-dir/mms-sms", menuUri);
        MenuProviderHelper.addOwnProvider(context, "vnd.android-dir/mms-sms-conversation", menuUri);
    }


    /**
     * Merges two menu item lists. Replacements happen based on menu action matches.
     * @param context Used for merging items
     * @param arrayA The prepended list in the case of two overlapping
     * @param arrayB The appended list in the case of two overlapping
     * @return A merged list of menu details.
     */
    private ArrayList<MenuItemDetails> mergeMenuItems(final Context context, final ArrayList<MenuItemDetails> arrayA, final ArrayList<MenuItemDetails> arrayB){
        // These arrays specify the relative order of the SMS items.
        final ArrayList<Integer> orderedMenuItems = new ArrayList<>();
        // The output order is action 1 first, then 2 and 3. Items whose action is not 1, 2 or 3
        // are dropped from both lists. Example: an existing item with action 7 disappears after
        // merging.
        orderedMenuItems.add(Integer.valueOf(1));

        final ArrayList<Integer> adjacentMenuItems = new ArrayList<>();
        adjacentMenuItems.add(Integer.valueOf(2));
        adjacentMenuItems.add(Integer.valueOf(3));

        // Map both for easier merging
        final SparseArray<MenuItemDetails> mapA = new SparseArray<>();
        for(MenuItemDetails item : arrayA){
            // If a list holds two items with the same action, the later one replaces the earlier.
            mapA.put(item.getMenuAction(), item);
        }

        final SparseArray<MenuItemDetails> mapB = new SparseArray<>();
        for(MenuItemDetails item : arrayB){
            mapB.put(item.getMenuAction(), item);
        }

        final ArrayList<MenuItemDetails> out = new ArrayList<>();

        // Pass over ordered items, kept only when present in both lists
        for(final int action : orderedMenuItems){
            MenuItemDetails itemA = mapA.get(action);
            MenuItemDetails itemB = mapB.get(action);
            if(itemA != null && itemB != null){
                out.add(mergeItemPair(context, itemA, itemB));
            }
        }

        // Pass over adjacent groups
        for(final int action : adjacentMenuItems){
            MenuItemDetails itemA = mapA.get(action);
            MenuItemDetails itemB = mapB.get(action);
            if(itemA != null && itemB != null){
                out.add(mergeItemPair(context, itemA, itemB));
            }else if(itemA != null){
                out.add(itemA);
            }else if(itemB != null){
                out.add(itemB);
            }
        }

        return out;
    }

    /**
     * Merges 2 MenuItemDetails that share a common action.
     * @param context Used for merging the items.
     * @param itemA First item to merge.
     * @param itemB Second item to merge.
     * @return A new item merged from A and B.
     */
    static MenuItemDetails mergeItemPair(final Context context, final MenuItemDetails itemA, final MenuItemDetails itemB){
        // showAsAction is copied only when both items agree; otherwise the merged item keeps
        // whatever merge produced.
        MenuItemDetails out = MenuItemDetails.merge(context, itemA, itemB);

        // Keep their showAsAction choice if they both agree
        if(itemA.getShowAsAction() == itemB.getShowAsAction()){
            out.setShowAsAction(itemA.getShowAsAction());
        }

        return out;
    }

    private void setDefaultSmsPackage(final Intent i){
        final String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(getContext());
        // With no default SMS app, the package stays unset and the intent resolves through the
        // normal chooser rules.
        if(null != defaultSmsApp && !defaultSmsApp.isEmpty()){
            i.setPackage(defaultSmsApp);
        }
    }

    @Override
    protected ArrayList<MenuItemDetails> buildMenuItems(MenuRequest menuRequest) {
        // Extract data from the MenuRequest
        final ArrayList<RequestedItem> requestedItems = menuRequest.getRequestedItems();
        // The request type is compared below against action codes 4, 8, 16 and 128.
        final int actionToRespondTo = menuRequest.getType();
        final GuestMenuProviders guestProviders = menuRequest.getGuests();
        ArrayList<MenuItemDetails> existingItems = menuRequest.getExistingMenuItemDetails();

        // Code 128 returns only the send item, skipping merging and guest providers.
        if (actionToRespondTo == 128) {
            return createSendItems(requestedItems);
        }

        ArrayList<MenuItemDetails> userDefinedItems = new ArrayList<>();
        final Context context = getContext();

        // A single provider URI gets only the special items. Existing items and guest providers
        // are ignored on this path.
        if (requestedItems.size() == 1 && BundleUris.isProviderUri(requestedItems.get(0).getItem())) {
            // a single provider item only gets the special (non-appending) menu items
            userDefinedItems = buildSpecialItems(requestedItems, actionToRespondTo);
        } else {
            // Only act on the first message
            if(requestedItems.size() > 0){
                final RequestedItem item = requestedItems.get(0);
                final Uri uri = item.getItem();

                if(null != uri){
                    final MessageValue msg = getMessageValue(context, uri);
    
                    if (null != msg) {
                        // A view item is added only for codes 8 and 16. Delete and read-toggle are
                        // added for every code.
                        if (actionToRespondTo == 8 || actionToRespondTo == 16) {
                            addSmsViewItem(userDefinedItems, resolveAddress(item, item.getItem(), msg));
                        }
    
                        MenuItemDetails itemDetails = createDeleteItem(item);
                        userDefinedItems.add(itemDetails);
    
                        itemDetails = createReadToggleItem(item);
                        userDefinedItems.add(itemDetails);
                    }
                }
            }

            // Merge with the existing menu items
            if (null != existingItems && existingItems.size() > 0) {
                // When existing items are present, the result holds only actions 1, 2 and 3.
                userDefinedItems = mergeMenuItems(context, existingItems, userDefinedItems);
            }
    
            if(null != guestProviders){
                // Guest items are appended after merging, so they are never merged or deduplicated
                // against the other items.
                for(Uri uri : guestProviders.getUris()){
                    final List<MenuItemDetails> guestMenuItems = guestProviders.getMenuItems(getContext(), uri, menuRequest);
                    if (null != guestMenuItems && !guestMenuItems.isEmpty()) {
                        userDefinedItems.addAll(guestMenuItems);
                    }
                }
            }
        }

        return userDefinedItems;
    }

    /**
     * Gets the message value associated with the given URI.
     * @param context Context to use for loading
     * @param uri URI with which to load values
     * @return A loaded message value, or null in the case of error.
     */
    protected MessageValue getMessageValue(final Context context, final Uri uri){
        MessageValue targetMessage;

        // The requested URI is resolved to its conversation, and that conversation's last message
        // is loaded. Null results when no conversation matches.
        final ConversationValue con = ConversationValue.findByEntityUri(context, uri.toString());
        if(null != con){
            targetMessage = MessageValue.loadByUri(context, con.lastMessageEntityUri, false);
        }else{
            targetMessage = null;
        }

        return targetMessage;
    }

    /**
     * Creates send items
     * @param requestItems List of request items with the first being considered.
     * @return List containing the send items.
     */
    protected ArrayList<MenuItemDetails> createSendItems(final ArrayList<RequestedItem> requestItems){
        final ArrayList<MenuItemDetails> out = new ArrayList<>(1);

        // An empty request list yields an empty result.
        if(!requestItems.isEmpty()){
            final RequestedItem item = requestItems.get(0);

            Intent sendWithHub = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
            setDefaultSmsPackage(sendWithHub);

            final String contactLookupUri = item.getExtras().getString("com.garrobex.menu.service.contact");
            // With no contact extra, the blank "sms:" intent is kept, except that Messenger is
            // redirected to its launch activity. With a contact, the data becomes "sms:" followed
            // by the lookup value.
            if(contactLookupUri == null || contactLookupUri.isEmpty()){
                sendWithHub = resolveLaunchIntent(sendWithHub);
            }else{
                sendWithHub.setData(Uri.parse("sms:" + contactLookupUri));
            }

            out.add(new MenuItemDetails(sendWithHub, 0, getContext().getPackageName(), Strings.menu_send_message, Drawables.ic_message));
        }

        return out;
    }
}
