package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.garrobex.infrastructure.R;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TextMessageMenuProviderTest {

    /** A requested contact item carrying the contact's number, as the menu service parcels it. */
    private static RequestedItem contactItem(String number) {
        Bundle extra = new Bundle();
        extra.putString("com.garrobex.menu.service.contact", number);
        Bundle bundle = new Bundle();
        bundle.putString("ITEM", "content://com.android.contacts/contacts/4");
        bundle.putString("MIME", "vnd.android.cursor.item/contact");
        bundle.putBundle("EXTRA", extra);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        RequestedItem item = RequestedItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return item;
    }

    @Test
    public void sendRequestOffersASmsToTheContact() {
        Bundle extras = new Bundle();
        extras.putInt("com.garrobex.menu.service.type", 1);
        extras.putInt("com.garrobex.menu.service.previousItemsCount", 128);
        extras.putParcelableArrayList("com.garrobex.menu.service.items",
                new ArrayList<>(Collections.singletonList(contactItem("+15550100"))));
        Uri menu = Uri.parse("content://com.garrobex.sms.menu.provider");
        Bundle result = RuntimeEnvironment.getApplication().getContentResolver().call(menu, "getMenuItems", null, extras);
        // A send request (128) is answered page by page.
        assertTrue(result.getBoolean("com.garrobex.menu.service.requiresPerActionFetch"));
        Bundle page = RuntimeEnvironment.getApplication().getContentResolver().call(menu, "getResultMenuItemDetails", null, new Bundle());
        page.setClassLoader(MenuItemDetails.class.getClassLoader());
        assertFalse(page.containsKey("com.garrobex.menu.service.newoffset"));
        ArrayList<MenuItemDetails> items = new ArrayList<>(Collections.singletonList(
                (MenuItemDetails) page.getParcelable("com.garrobex.menu.service.items")));

        assertEquals(1, items.size());
        Intent send = items.get(0).copyIntent();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals(Uri.parse("sms:+15550100"), send.getData());
        assertEquals(R.string.pimproviders_menu_send_message, items.get(0).getLabelResource(RuntimeEnvironment.getApplication()));
    }
}
