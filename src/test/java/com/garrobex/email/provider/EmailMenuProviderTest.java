package com.garrobex.email.provider;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.TestMenuRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EmailMenuProviderTest {

    @Test
    public void shareRequestOffersAMailToTheContactFromTheAccount() {
        // A shared picture sent to a contact.
        Bundle extra = new Bundle();
        extra.putParcelable(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_SEND).setType("image/png"));
        extra.putString("com.garrobex.menu.service.contact", "bob@example.com");
        extra.putString("com.garrobex.menu.service.accountname", "alice@example.com");
        extra.putString("com.garrobex.menu.service.accountdisplayname", "Alice");
        ArrayList<MenuItemDetails> items = TestMenuRequests.getMenuItems("com.garrobex.email.menu.provider", 128, 0,
                TestMenuRequests.item("content://media/external/images/media/3", "image/png", 5, extra))
                .getParcelableArrayList("com.garrobex.menu.service.items");

        assertEquals(1, items.size());
        Intent compose = items.get(0).copyIntent();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals(Uri.parse("mailto:bob@example.com"), compose.getData());
        assertEquals("alice@example.com", compose.getStringExtra("fromAccountString"));
        assertEquals(5L, compose.getLongExtra("local_acct_id", -1));
    }
}
