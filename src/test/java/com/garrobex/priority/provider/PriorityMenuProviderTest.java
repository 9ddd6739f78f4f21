package com.garrobex.priority.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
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
public class PriorityMenuProviderTest {

    private static RequestedItem message(long priorityState) {
        Bundle extra = new Bundle();
        extra.putLong("com.garrobex.intent.extra.PRIORITY_STATE", priorityState);
        Bundle bundle = new Bundle();
        bundle.putString("ITEM", "content://com.garrobex.message.provider/message/42");
        bundle.putString("MIME", "vnd.android.cursor.item/vnd.bb.email-message");
        bundle.putLong("ACCOUNT_ID", 3L);
        bundle.putBundle("EXTRA", extra);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        RequestedItem item = RequestedItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return item;
    }

    @Test
    public void aPriorityMessageIsOfferedToBeUnmarked() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Bundle extras = new Bundle();
        extras.putInt("com.garrobex.menu.service.type", 0);
        extras.putInt("com.garrobex.menu.service.previousItemsCount", 0x105);
        extras.putParcelableArrayList("com.garrobex.menu.service.items",
                new ArrayList<>(Collections.singletonList(message(1L))));
        Uri menu = Uri.parse("content://com.garrobex.priority.menu.provider");
        resolver.call(menu, "getMenuItems", null, extras);
        Bundle page = resolver.call(menu, "getResultMenuItemDetails", null, new Bundle());
        page.setClassLoader(MenuItemDetails.class.getClassLoader());
        MenuItemDetails item = page.getParcelable("com.garrobex.menu.service.items");

        Intent intent = item.copyIntent();
        assertEquals("com.garrobex.action.ACTION_PIM_PRIORITY_ACTION_STATE_SET", intent.getAction());
        assertEquals(PriorityReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.parse("content://com.garrobex.priority.provider/vnd.android.cursor.item/vnd.bb.email-message/3/42"),
                intent.getData());
        assertEquals(4L, intent.getLongExtra("com.garrobex.intent.extra.PRIORITY_STATE", -1));
    }
}
