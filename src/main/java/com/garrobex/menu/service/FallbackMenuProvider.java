/*
 * Builds the extra menu items for a request by asking the guest providers for the items of each of
 * their URIs and joining the results, unless the request already reports eight or more earlier
 * items.
 */
package com.garrobex.menu.service;

import android.net.Uri;

import com.garrobex.menu.MenuItemDetails;

import java.util.ArrayList;

import menu.GuestMenuProviders;
import menu.MenuProvider;
import menu.MenuRequest;

public class FallbackMenuProvider extends MenuProvider {

    @Override
    protected ArrayList<MenuItemDetails> buildMenuItems(final MenuRequest request) {
        final ArrayList<MenuItemDetails> list = new ArrayList<MenuItemDetails>(1);
        int count = request.getPreviousItemsCount();
        GuestMenuProviders fallbackProviders = request.getGuests();
        // once the count reaches eight, no fallback items are added
        if (count >= 8) {
            return list;
        }
        // A request with no guest providers yields the empty list.
        if (fallbackProviders != null) {
            for (final Uri uri : fallbackProviders.getUris()) {
                list.addAll(fallbackProviders.getMenuItems(getContext(), uri, request));
            }
        }
        return list;
    }
}
