package menu;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks a menu provider (a MenuProvider reached through its call() methods) for the menu items of
 * the requested items. A provider answers its items at once, or, for large results, one item per
 * getResultMenuItemDetails call, paged by offset.
 */
final class MenuItemQuery {
    private MenuItemQuery() {
    }

    static List<MenuItemDetails> queryMenuItems(Context context, Uri providerUri, ArrayList<RequestedItem> requestedItems,
            int previousItemsCount, ArrayList<MenuItemDetails> existingMenuItemDetails, ArrayList<Uri> guests, int type,
            long accountId) {
        Bundle extras = new Bundle();
        extras.putInt("com.garrobex.menu.service.type", type);
        extras.putParcelableArrayList("com.garrobex.menu.service.items", requestedItems);
        extras.putInt("com.garrobex.menu.service.previousItemsCount", previousItemsCount);
        if (existingMenuItemDetails != null) {
            extras.putParcelableArrayList("com.garrobex.menu.service.existingMenuItemDetails", existingMenuItemDetails);
        }
        if (guests != null) {
            extras.putParcelableArrayList("com.garrobex.menu.service.guests", guests);
        }
        Bundle result = context.getContentResolver().call(providerUri, "getMenuItems", Long.toString(accountId), extras);
        List<MenuItemDetails> items = new ArrayList<>();
        if (result == null) {
            return items;
        }
        result.setClassLoader(MenuItemDetails.class.getClassLoader());
        if (!result.getBoolean("com.garrobex.menu.service.requiresPerActionFetch", false)) {
            ArrayList<MenuItemDetails> inline = result.getParcelableArrayList("com.garrobex.menu.service.items");
            if (inline != null) {
                items.addAll(inline);
            }
            return items;
        }
        int offset = 0;
        while (true) {
            Bundle page = new Bundle();
            page.putInt("com.garrobex.menu.service.offset", offset);
            Bundle answer = context.getContentResolver().call(providerUri, "getResultMenuItemDetails", null, page);
            if (answer == null) {
                break;
            }
            answer.setClassLoader(MenuItemDetails.class.getClassLoader());
            MenuItemDetails item = answer.getParcelable("com.garrobex.menu.service.items");
            if (item != null) {
                items.add(item);
            }
            if (!answer.containsKey("com.garrobex.menu.service.newoffset")) {
                break;
            }
            offset = answer.getInt("com.garrobex.menu.service.newoffset");
        }
        return items;
    }
}
