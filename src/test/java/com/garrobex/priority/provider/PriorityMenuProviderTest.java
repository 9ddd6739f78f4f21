package com.garrobex.priority.provider;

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
public class PriorityMenuProviderTest {

    @Test
    public void aPriorityMessageIsOfferedToBeUnmarked() {
        Bundle extra = new Bundle();
        extra.putLong("com.garrobex.intent.extra.PRIORITY_STATE", 1L);
        // The priority bit (0x100) is in the request's type; no earlier items were counted.
        ArrayList<MenuItemDetails> items = TestMenuRequests.getMenuItems("com.garrobex.priority.menu.provider", 0x105, 0, TestMenuRequests.item(
                "content://com.garrobex.message.provider/message/42", "vnd.android.cursor.item/vnd.bb.email-message", 3L, extra))
                .getParcelableArrayList("com.garrobex.menu.service.items");
        assertEquals(1, items.size());
        MenuItemDetails item = items.get(0);

        Intent intent = item.copyIntent();
        assertEquals("com.garrobex.action.ACTION_PIM_PRIORITY_ACTION_STATE_SET", intent.getAction());
        assertEquals(PriorityReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.parse("content://com.garrobex.priority.provider/vnd.android.cursor.item/vnd.bb.email-message/3/42"),
                intent.getData());
        assertEquals(4L, intent.getLongExtra("com.garrobex.intent.extra.PRIORITY_STATE", -1));
    }
}
