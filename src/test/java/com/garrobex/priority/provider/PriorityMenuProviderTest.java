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

@RunWith(RobolectricTestRunner.class)
public class PriorityMenuProviderTest {

    @Test
    public void aPriorityMessageIsOfferedToBeUnmarked() {
        Bundle extra = new Bundle();
        extra.putLong("com.garrobex.intent.extra.PRIORITY_STATE", 1L);
        TestMenuRequests.getMenuItems("com.garrobex.priority.menu.provider", 0, 0x105, TestMenuRequests.item(
                "content://com.garrobex.message.provider/message/42", "vnd.android.cursor.item/vnd.bb.email-message", 3L, extra));
        MenuItemDetails item = TestMenuRequests.getResultMenuItemDetails("com.garrobex.priority.menu.provider")
                .getParcelable("com.garrobex.menu.service.items");

        Intent intent = item.copyIntent();
        assertEquals("com.garrobex.action.ACTION_PIM_PRIORITY_ACTION_STATE_SET", intent.getAction());
        assertEquals(PriorityReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.parse("content://com.garrobex.priority.provider/vnd.android.cursor.item/vnd.bb.email-message/3/42"),
                intent.getData());
        assertEquals(4L, intent.getLongExtra("com.garrobex.intent.extra.PRIORITY_STATE", -1));
    }
}
