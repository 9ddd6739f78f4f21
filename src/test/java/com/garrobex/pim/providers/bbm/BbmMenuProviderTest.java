package com.garrobex.pim.providers.bbm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.menu.TestMenuRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BbmMenuProviderTest {

    @Test
    public void aConversationOpensInBbmAndCanBeMarkedViewed() {
        Uri conversation = Uri.parse("content://com.bbm.enterprise/Conversations/12");
        ArrayList<MenuItemDetails> items = TestMenuRequests.getMenuItems("com.garrobex.bbm.menu.provider", 1, 8,
                new RequestedItem(conversation, "vnd.android.cursor.item/vnd.bb.bbme-item", 0L))
                .getParcelableArrayList("com.garrobex.menu.service.items");

        assertEquals(2, items.size());
        Intent open = items.get(0).copyIntent();
        assertEquals("com.bbm.enterprise.intent.action.ACTION_OPEN_CONVERSATION", open.getAction());
        assertEquals(conversation, open.getData());
        assertEquals("com.bbm.enterprise", open.getComponent().getPackageName());
        assertEquals(1, items.get(1).getMenuAction());
    }
}
