package com.garrobex.menu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import menu.MenuProvider;
import menu.MenuRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FallbackMenuProviderTest {
    private static final Uri FALLBACK = Uri.parse("content://com.garrobex.menu.fallback");
    private static final Uri GUEST = Uri.parse("content://com.garrobex.test.guestmenu");

    /** A guest menu provider offering one "view" item for each request. */
    public static class GuestMenuProvider extends MenuProvider {
        @Override
        protected ArrayList<MenuItemDetails> buildMenuItems(MenuRequest request) {
            Intent view = new Intent(Intent.ACTION_VIEW, request.getRequestedItems().get(0).getItem());
            return new ArrayList<>(Collections.singletonList(new MenuItemDetails(view, 7)));
        }
    }

    private Bundle request(ArrayList<RequestedItem> items) {
        Bundle extras = new Bundle();
        extras.putInt("com.garrobex.menu.service.type", 1);
        extras.putParcelableArrayList("com.garrobex.menu.service.items", items);
        extras.putParcelableArrayList("com.garrobex.menu.service.guests", new ArrayList<>(Collections.singletonList(GUEST)));
        return RuntimeEnvironment.getApplication().getContentResolver().call(FALLBACK, "getMenuItems", null, extras);
    }

    @Test
    public void guestProvidersItemsAreGathered() {
        Robolectric.setupContentProvider(GuestMenuProvider.class, GUEST.getAuthority());
        Uri note = Uri.parse("content://com.garrobex.note.provider/notes/3");
        Bundle result = request(new ArrayList<>(Collections.singletonList(new RequestedItem(note, "vnd.garrobex/note", 0))));
        result.setClassLoader(MenuItemDetails.class.getClassLoader());
        ArrayList<MenuItemDetails> items = result.getParcelableArrayList("com.garrobex.menu.service.items");
        assertEquals(1, items.size());
        assertEquals(7, items.get(0).getMenuAction());
    }

    @Test
    public void aRequestWithoutItemsGetsNoAnswer() {
        assertNull(request(new ArrayList<>()));
    }
}
