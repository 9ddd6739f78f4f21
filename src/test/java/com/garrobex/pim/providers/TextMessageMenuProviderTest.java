package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class TextMessageMenuProviderTest {

    @Test
    public void sendRequestOffersASmsToTheContact() {
        Bundle extra = new Bundle();
        extra.putString("com.garrobex.menu.service.contact", "+15550100");
        Bundle result = TestMenuRequests.getMenuItems("com.garrobex.sms.menu.provider", 1, 128, TestMenuRequests.item(
                "content://com.android.contacts/contacts/4", "vnd.android.cursor.item/contact", -1, extra));
        // A send request (128) is answered page by page.
        assertTrue(result.getBoolean("com.garrobex.menu.service.requiresPerActionFetch"));
        Bundle page = TestMenuRequests.getResultMenuItemDetails("com.garrobex.sms.menu.provider");
        assertFalse(page.containsKey("com.garrobex.menu.service.newoffset"));
        MenuItemDetails item = page.getParcelable("com.garrobex.menu.service.items");

        Intent send = item.copyIntent();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals(Uri.parse("sms:+15550100"), send.getData());
        assertEquals(R.string.pimproviders_menu_send_message, item.getLabelResource(RuntimeEnvironment.getApplication()));
    }
}
