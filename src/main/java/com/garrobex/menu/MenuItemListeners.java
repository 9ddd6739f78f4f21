/*
 * Collects menu item callbacks in one list and passes view clicks and menu item clicks on to two
 * more listener lists, in the order they were added. The object is itself a MenuItemCallback, so
 * MenuItemMerger.prepareAll can set it as the single listener of each MenuItemDetails.
 */
package com.garrobex.menu;

import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Listeners.
 * </p>
 * 
 */
public class MenuItemListeners implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        MenuItemDetails.MenuItemCallback {

    private ArrayList<MenuItem.OnMenuItemClickListener> menuItemClickListeners = null;
    private ArrayList<View.OnClickListener> clickListeners = null;
    private ArrayList<MenuItemDetails.MenuItemCallback> items = null;

    public MenuItemListeners() {

        menuItemClickListeners = new ArrayList<MenuItem.OnMenuItemClickListener>();
        clickListeners = new ArrayList<View.OnClickListener>();
        items = new ArrayList<MenuItemDetails.MenuItemCallback>();
    }

    public void addListener(final MenuItemDetails.MenuItemCallback callback) {

        // Duplicates are accepted here; only MenuItemDetails.addListeners checks for them before
        // adding.
        items.add(callback);
    }

    public void clearListeners() {

        items.clear();
    }

    public List<MenuItemDetails.MenuItemCallback> getListeners() {

        // Returns the live list, not a copy, so a caller that changes it changes this object.
        return items;
    }

    @Override
    public void onClick(final View v) {

        for (final View.OnClickListener listener : clickListeners) {
            listener.onClick(v);
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {

        for (final MenuItem.OnMenuItemClickListener listener : menuItemClickListeners) {
            listener.onMenuItemClick(item);
        }

        // Always reports the click as not consumed, whatever the listeners return.
        return false;
    }

}
