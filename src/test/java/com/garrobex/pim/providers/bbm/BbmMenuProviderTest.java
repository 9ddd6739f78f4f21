package com.garrobex.pim.providers.bbm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.menu.TestMenuRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BbmMenuProviderTest {

    @Test
    public void aConversationOpensInBbmAndCanBeMarkedViewed() {
        Uri conversation = Uri.parse("content://com.bbm.enterprise/Conversations/12");
        // The requested action (view, 8) is the request's type; no earlier items were counted.
        ArrayList<MenuItemDetails> items = TestMenuRequests.getMenuItems("com.garrobex.bbm.menu.provider", 8, 0,
                new RequestedItem(conversation, "vnd.android.cursor.item/vnd.bb.bbme-item", 0L))
                .getParcelableArrayList("com.garrobex.menu.service.items");

        assertEquals(2, items.size());
        Intent open = items.get(0).copyIntent();
        assertEquals("com.bbm.enterprise.intent.action.ACTION_OPEN_CONVERSATION", open.getAction());
        assertEquals(conversation, open.getData());
        assertEquals("com.bbm.enterprise", open.getComponent().getPackageName());
        assertEquals(1, items.get(1).getMenuAction());
    }

    @Test
    public void aGuestProviderIsAskedForTheSameRequestType() {
        // A compose request (4) on the accounts provider, with the call log menu provider as guest:
        // the guest answers a compose request with its empty dialer.
        Bundle extras = new Bundle();
        extras.putInt("com.garrobex.menu.service.type", 4);
        extras.putParcelableArrayList("com.garrobex.menu.service.items", new ArrayList<>(Collections.singletonList(
                new RequestedItem(Uri.parse("content://com.garrobex.account.provider"), "vnd.android.cursor.item/vnd.bb.bbme-item", 0L))));
        extras.putParcelableArrayList("com.garrobex.menu.service.guests", new ArrayList<>(Collections.singletonList(
                Uri.parse("content://com.garrobex.calllogs.menu.provider"))));
        Bundle result = RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://com.garrobex.bbm.menu.provider"), "getMenuItems", null, extras);
        result.setClassLoader(MenuItemDetails.class.getClassLoader());
        ArrayList<MenuItemDetails> items = result.getParcelableArrayList("com.garrobex.menu.service.items");

        assertEquals(1, items.size());
        Intent dial = items.get(0).copyIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:"), dial.getData());
    }
}
