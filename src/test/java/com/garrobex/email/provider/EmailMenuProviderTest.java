package com.garrobex.email.provider;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EmailMenuProviderTest {

    /** A shared picture sent to a contact, as the menu service parcels it. */
    private static RequestedItem shareItem() {
        Bundle extra = new Bundle();
        extra.putParcelable(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_SEND).setType("image/png"));
        extra.putString("com.garrobex.menu.service.contact", "bob@example.com");
        extra.putString("com.garrobex.menu.service.accountname", "alice@example.com");
        extra.putString("com.garrobex.menu.service.accountdisplayname", "Alice");
        Bundle bundle = new Bundle();
        bundle.putString("ITEM", "content://media/external/images/media/3");
        bundle.putString("MIME", "image/png");
        bundle.putLong("ACCOUNT_ID", 5);
        bundle.putBundle("EXTRA", extra);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        RequestedItem item = RequestedItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return item;
    }

    @Test
    public void shareRequestOffersAMailToTheContactFromTheAccount() {
        Bundle extras = new Bundle();
        extras.putInt("com.garrobex.menu.service.type", 128);
        extras.putParcelableArrayList("com.garrobex.menu.service.items",
                new ArrayList<>(Collections.singletonList(shareItem())));
        Uri menu = Uri.parse("content://com.garrobex.email.menu.provider");
        Bundle result = RuntimeEnvironment.getApplication().getContentResolver().call(menu, "getMenuItems", null, extras);
        result.setClassLoader(MenuItemDetails.class.getClassLoader());
        ArrayList<MenuItemDetails> items = result.getParcelableArrayList("com.garrobex.menu.service.items");

        assertEquals(1, items.size());
        Intent compose = items.get(0).copyIntent();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals(Uri.parse("mailto:bob@example.com"), compose.getData());
        assertEquals("alice@example.com", compose.getStringExtra("fromAccountString"));
        assertEquals(5L, compose.getLongExtra("local_acct_id", -1));
    }
}
