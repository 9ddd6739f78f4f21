package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.infrastructure.R;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.TestMenuRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TextMessageMenuProviderTest {

    @Test
    public void sendRequestOffersASmsToTheContact() {
        Bundle extra = new Bundle();
        extra.putString("com.garrobex.menu.service.contact", "+15550100");
        // The requested action (send, 128) is the request's type; no earlier items were counted.
        Bundle result = TestMenuRequests.getMenuItems("com.garrobex.sms.menu.provider", 128, 0, TestMenuRequests.item(
                "content://com.android.contacts/contacts/4", "vnd.android.cursor.item/contact", -1, extra));
        ArrayList<MenuItemDetails> items = result.getParcelableArrayList("com.garrobex.menu.service.items");
        assertEquals(1, items.size());
        MenuItemDetails item = items.get(0);

        Intent send = item.copyIntent();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals(Uri.parse("sms:+15550100"), send.getData());
        assertEquals(R.string.pimproviders_menu_send_message, item.getLabelResource(RuntimeEnvironment.getApplication()));
    }
}
