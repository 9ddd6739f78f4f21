package com.garrobex.pim.providers.bbm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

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
        Bundle extras = new Bundle();
        extras.putInt("com.garrobex.menu.service.type", 1);
        extras.putInt("com.garrobex.menu.service.previousItemsCount", 8);
        extras.putParcelableArrayList("com.garrobex.menu.service.items", new ArrayList<>(Collections.singletonList(
                new RequestedItem(conversation, "vnd.android.cursor.item/vnd.bb.bbme-item", 0L))));
        Bundle result = RuntimeEnvironment.getApplication().getContentResolver().call(
                Uri.parse("content://com.garrobex.bbm.menu.provider"), "getMenuItems", null, extras);
        result.setClassLoader(MenuItemDetails.class.getClassLoader());
        ArrayList<MenuItemDetails> items = result.getParcelableArrayList("com.garrobex.menu.service.items");

        assertEquals(2, items.size());
        Intent open = items.get(0).copyIntent();
        assertEquals("com.bbm.enterprise.intent.action.ACTION_OPEN_CONVERSATION", open.getAction());
        assertEquals(conversation, open.getData());
        assertEquals("com.bbm.enterprise", open.getComponent().getPackageName());
        assertEquals(1, items.get(1).getMenuAction());
    }
}
