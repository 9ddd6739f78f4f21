/*
 * Holds the guest provider URIs attached to a MenuRequest and forwards a request to MenuItemQuery
 * only for a URI in that set, turning refusals and failures into empty lists.
 */
package menu;

import android.content.Context;
import android.net.Uri;

import app.common.Logger2;

import com.garrobex.menu.MenuItemDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GuestMenuProviders {

    private Set<Uri> uris;

    /**
     * The copy into a LinkedHashSet keeps first-seen order and drops duplicates; null gives an
     * empty set, so uris is never null after construction.
     */
    protected GuestMenuProviders(Collection<Uri> uris) {
        if (uris == null) {
            this.uris = new LinkedHashSet<>(0);
        } else {
            this.uris = new LinkedHashSet<>(uris);
        }
    }

    /**
     * Requested item 0 supplies the account id, so an empty requested list throws inside the try
     * and ends in an empty list like any other exception.
     */
    public List<MenuItemDetails> getMenuItems(Context context, Uri menuServiceUri, final MenuRequest request) {

        if (uris == null || uris.isEmpty() || !uris.contains(menuServiceUri)) {
            return new ArrayList<>(0);
        }

        try {
            List<MenuItemDetails> menuItems = MenuItemQuery.queryMenuItems(
                    context,
                    menuServiceUri,
                    request.getRequestedItems(),
                    request.getPreviousItemsCount(),
                    request.getExistingMenuItemDetails(),
                    null,
                    request.getType(),
                    request.getRequestedItems().get(0).getAccountId()
            );
            return menuItems;

        } catch (Exception E) {
            Logger2.error("MenuService", "GuestMenuProviders: Exception for provider: %s", menuServiceUri, E);
            return new ArrayList<>(0);
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored set.
     */
    public Set<Uri> getUris() {
        return new LinkedHashSet<>(this.uris);
    }

    @Override
    public boolean equals(Object o) {

        if (this ==  o) {
            return true;
        } else if (o == null) {
            return false;
        } else if (getClass() != o.getClass()) {
            return false;
        } else {
            GuestMenuProviders other = (GuestMenuProviders) o;
            return this.uris.equals(other.uris);
        }
    }

    /**
     * Adds 31 to the set's hash, so two instances that are equal by set contents also hash alike.
     */
    @Override
    public int hashCode() {

        int hash = 31;
        hash += uris.hashCode();
        return hash;
    }
}
