package com.garrobex.pim.providers.calllog;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.garrobex.infrastructure.R;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.menu.TestMenuRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallLogMenuProviderTest {

    // The requested action (view 8, group 16, contact 4) is the request's type; no earlier items were counted.
    private ArrayList<MenuItemDetails> menuFor(long state, int type) {
        Uri group = Uri.parse("content://com.garrobex.datagraph.provider/entity/7");
        return TestMenuRequests.getMenuItems("com.garrobex.calllogs.menu.provider", type, 0,
                new RequestedItem(group, "vnd.android.cursor.dir/vnd.blackberry.callGroup", state, 3))
                .getParcelableArrayList("com.garrobex.menu.service.items");
    }

    @Test
    public void callGroupGetsDetailsDeleteAndMarkItems() {
        ArrayList<MenuItemDetails> items = menuFor(0L, 16);
        assertEquals(3, items.size());
        assertEquals(Intent.ACTION_VIEW, items.get(0).copyIntent().getAction());
        assertEquals(R.string.pimproviders_menu_delete, items.get(1).getLabelResource(RuntimeEnvironment.getApplication()));
        assertEquals(R.string.pimproviders_menu_mark_read, items.get(2).getLabelResource(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aReadCallGroupOffersMarkUnread() {
        ArrayList<MenuItemDetails> items = menuFor(0x40L, 16);
        assertEquals(R.string.pimproviders_menu_mark_unread, items.get(items.size() - 1).getLabelResource(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aCallGroupWithoutANumberGetsNoContactItems() {
        assertEquals(0, menuFor(0L, 4).size());
    }
}
