/*
 * Mutable holder for one menu request, filled by MenuProvider.buildRequest and passed to
 * buildMenuItems and GuestMenuProviders.getMenuItems. Setters store the given references without
 * copying, so later changes to a list passed in show through the getters. Fields not set stay
 * null, or 0 for type and previousItemsCount.
 */
package menu;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.ArrayList;

public class MenuRequest {
    private ArrayList<MenuItemDetails> existingMenuItemDetails;
    private GuestMenuProviders guests;
    private ArrayList<RequestedItem> requestedItems;
    private int type;
    private int previousItemsCount;

    public ArrayList<MenuItemDetails> getExistingMenuItemDetails() {
        return existingMenuItemDetails;
    }
    public GuestMenuProviders getGuests() {
        return guests;
    }
    public int getType() {
        return type;
    }
    public ArrayList<RequestedItem> getRequestedItems() {
        return requestedItems;
    }
    public int getPreviousItemsCount() { return previousItemsCount; }
    public void setExistingMenuItemDetails(ArrayList<MenuItemDetails> existingMenuItemDetails) {
        this.existingMenuItemDetails = existingMenuItemDetails;
    }
    public void setGuests(GuestMenuProviders guests) {
        this.guests = guests;
    }
    public void setType(int type) {
        this.type = type;
    }
    public void setRequestedItems(ArrayList<RequestedItem> requestedItems) {
        this.requestedItems = requestedItems;
    }
    public void setPreviousItemsCount(int count) { this.previousItemsCount = count; }
}
