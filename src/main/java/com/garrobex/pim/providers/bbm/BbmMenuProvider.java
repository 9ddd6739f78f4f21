/*
 * Builds the menu entries offered for selected items of this provider's mime type. The public
 * buildMenuItems(MenuRequest) splits two ways. A single provider-URI selection gets only compose
 * entries. Any other selection builds per-item lists of open, view or compose entries and
 * intersects them across items and with the request's existing entries through mergeMenuItems.
 * Each guest provider's entries are then appended. Every entry carries the current profile and a
 * fresh BbmMenuConfig.
 */
package com.garrobex.pim.providers.bbm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.common.Logger2;

import app.util.BundleUris;

import resources.ReceiverConstants;
import resources.ReceiverResources;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import menu.GuestMenuProviders;
import menu.MenuProvider;
import menu.MenuRequest;

import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class BbmMenuProvider extends MenuProvider {

    /**
     * Returns a list holding one compose entry only when BundleUris.hasCapabilityFlag accepts the
     * item's extras; otherwise the list is empty.
     */
    private ArrayList<MenuItemDetails> buildComposeMenu(RequestedItem requestedItem,
            BbmMenuConfig config) {

        ArrayList<MenuItemDetails> menuItems = new ArrayList<>();

        if (BundleUris.hasCapabilityFlag(requestedItem.getExtras())) {
            MenuItemDetails compose = createComposeItem(config);
            menuItems.add(compose);
        }
        return menuItems;
    }

    private BbmMenuConfig createConfig() {
        return new BbmMenuConfig(getContext());
    }

    /**
     * The intent has an action and explicit component but no data URI, so it names no
     * conversation; menu action 26, source package, title and icon go into the entry.
     */
    private MenuItemDetails createComposeItem(BbmMenuConfig config) {
        Logger2.debug("BbmProvider", "Get BBMe compose menu item, package:%s activity:%s action:%s"
                , config.activityPackage
                , config.activityName
                , config.action);

        Intent composeIntent = new Intent(config.action);
        composeIntent.setComponent(new ComponentName(config.activityPackage, config.activityName));

        MenuItemDetails compose = new MenuItemDetails(composeIntent,
                26
                , config.context.getPackageName()
                , config.composeTitleRes
                , config.iconRes);

        compose.setProfile(ProfileManager.getCurrentProfile(config.context));
        return compose;
    }

    /**
     * Appends an entry with menu action 1, the only action mergeMenuItems keeps, built from
     * BbmSyncService.createDeleteIntent for the item URI and shown with show-as-action value 2.
     */
    private void addViewItem(ArrayList<MenuItemDetails> menuItems, Uri item, BbmMenuConfig config) {

        Intent serviceIntent = BbmSyncService.createDeleteIntent(item);
        String sourcePackage = config.context.getPackageName();

        MenuItemDetails itemViewed =
                new MenuItemDetails(serviceIntent
                        , 1
                        , sourcePackage
                        , ReceiverConstants.viewItemTitle
                        , ReceiverResources.viewItemIcon);

        itemViewed.setProfile(ProfileManager.getCurrentProfile(config.context));

        itemViewed.setShowAsAction(2);
        itemViewed.setStartAsService(false);

        menuItems.add(itemViewed);
    }

    /**
     * Only type 4 reaches the compose builder; any other type returns an empty list, so type 8 on
     * a provider URI yields no entries.
     */
    private ArrayList<MenuItemDetails> getComposeItemsForType(RequestedItem requestedItem
            , int typeAccepted
            , BbmMenuConfig config) {
        ArrayList<MenuItemDetails> menuItems = new ArrayList<>();

        if (4 == typeAccepted) {
            menuItems = buildComposeMenu(requestedItem, config);
        }
        return menuItems;
    }

    private ArrayList<MenuItemDetails> buildMenuItems(RequestedItem requestedItem
            , int typeAccepted
            , BbmMenuConfig config) {
        ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        Uri uri = requestedItem.getItem();
        Logger2.debug("BbmProvider", "Get BBMe menu item, type:%s package:%s activity:%s action:%s"
                , typeAccepted
                , config.activityPackage
                , config.activityName
                , config.action);

        // Types 8 and 16 give an open entry carrying the item URI, then the view entry, e.g. type
        // 16 yields [open (action 0), view (action 1)]; type 128 returns the compose entry alone;
        // any other type yields just the view entry.
        switch (typeAccepted) {
            case 8:
            case 16:
                Intent intent = new Intent(config.action, uri);
                intent.setComponent(new ComponentName(config.activityPackage, config.activityName));
                MenuItemDetails action = new MenuItemDetails(intent, 0);
                action.setProfile(ProfileManager.getCurrentProfile(config.context));
                menuItems.add(action);
                break;
            case 128:
                MenuItemDetails compose = createComposeItem(config);
                menuItems.add(compose);
                return menuItems;// No view item for a compose item.
        }

        addViewItem(menuItems, uri, config);

        return menuItems;
    }

    /**
     * The result keeps only entries whose action is listed (just 1) and appears in both lists,
     * each merged with the first new entry of that action. Current [open 0, view 1] and new [open
     * 0, view 1] give [merged view]; an empty new list gives an empty result.
     */
    private ArrayList<MenuItemDetails> mergeMenuItems(
            Context context
            , ArrayList<MenuItemDetails> currentChildren
            , ArrayList<MenuItemDetails> newChildren) {
        ArrayList<Integer> mergeMenuItems = new ArrayList<>();
        mergeMenuItems.add(1);

        ArrayList<MenuItemDetails> filteredChildren = new ArrayList<>();
        for (MenuItemDetails parent : currentChildren) {
            if (mergeMenuItems.contains(parent.getMenuAction())) {
                for (MenuItemDetails child : newChildren) {
                    if (child.getMenuAction() == parent.getMenuAction()) {
                        MenuItemDetails filteredChild = mergeItem(context, parent, child);
                        filteredChildren.add(filteredChild);
                        // The first matching new entry wins; later ones with the same action are
                        // ignored.
                        break;
                    }
                }
            }
        }
        return filteredChildren;
    }

    /**
     * Merges two menu items, keeping the show-as-action value when both items agree on it.
     */
    static MenuItemDetails mergeItem(Context caller
            , MenuItemDetails parent
            , MenuItemDetails child) {

        MenuItemDetails merged = MenuItemDetails.merge(caller, parent, child);

        // When the two differ, whatever MenuItemDetails.merge produced stands.
        if (parent.getShowAsAction() == child.getShowAsAction()) {
            merged.setShowAsAction(parent.getShowAsAction());
        }
        return merged;
    }

    /**
     * A null guest set adds nothing. For each guest URI, in getUris order, a separate request
     * carrying the same items, existing entries, guests and type is sent, and any non-empty result
     * is appended to menuItems in place.
     */
    private void collectProviderItems(ArrayList<RequestedItem> requestedItems
            , int typeAccepted
            , GuestMenuProviders guestProviders
            , ArrayList<MenuItemDetails> existing
            , ArrayList<MenuItemDetails> menuItems) {

        if (null == guestProviders) {
            return;
        }

        for (Uri item : guestProviders.getUris()) {

            MenuRequest menuRequest = new MenuRequest();
            menuRequest.setRequestedItems(requestedItems);
            menuRequest.setExistingMenuItemDetails(existing);
            menuRequest.setGuests(guestProviders);
            menuRequest.setType(typeAccepted);
            List<MenuItemDetails> addItems = guestProviders.getMenuItems(getContext(), item, menuRequest);
            if (addItems != null && !addItems.isEmpty()) {
                menuItems.addAll(addItems);
            }
        }
    }

    @Override
    protected ArrayList<MenuItemDetails> buildMenuItems(MenuRequest request) {
        Logger2.info("BbmProvider", "Get BBMe menu item, type:%s param:%s"
                , request.getType()
                , request.toString());
        ArrayList<RequestedItem> requestedItems = request.getRequestedItems();
        int typeAccepted = request.getType();
        ArrayList<MenuItemDetails> currentChildren =
                request.getExistingMenuItemDetails();

        Context context = getContext();
        ArrayList<MenuItemDetails> menuItems = new ArrayList<>();

        // This branch skips the mime-type check and the merging; the guest providers still run
        // after it.
        if (requestedItems.size() == 1 && BundleUris.isProviderUri(requestedItems.get(0).getItem())) {
            BbmMenuConfig config = createConfig();
            menuItems = getComposeItemsForType(requestedItems.get(0)
                    , typeAccepted
                    , config);
        } else {
            for (RequestedItem requestedItem : requestedItems) {
                // Rebuilt per item, though every instance holds the same values.
                BbmMenuConfig config = createConfig();
                ArrayList<MenuItemDetails> filteredChildren = new ArrayList<>();
                // Only items with this provider's mime type get menu items.
                if (requestedItem.getMimeType().equals(config.mimeType)) {
                    filteredChildren = buildMenuItems(requestedItem, typeAccepted, config);
                }
                // Merge with the items built for the earlier selections.
                if (menuItems.size() > 0) {
                    menuItems = mergeMenuItems(context
                            , menuItems
                            , filteredChildren);
                } else {
                    // The choice depends on size alone, so an empty earlier result does not
                    // restrict later items. [other mime, bbm] ends with the bbm item's list, while
                    // [bbm, other mime] merges with an empty list and ends empty.
                    menuItems = filteredChildren;
                }
            }
            // When the request already has entries, the intersection with them is returned at once
            // and the guest providers are not consulted.
            if (currentChildren != null && currentChildren.size() > 0) {
                return mergeMenuItems(context
                        , currentChildren
                        , menuItems);
            }
        }

        // Add the menu items of the guest providers.
        collectProviderItems(requestedItems
                , typeAccepted
                , request.getGuests()
                , currentChildren
                , menuItems);
        return menuItems;
    }
}
