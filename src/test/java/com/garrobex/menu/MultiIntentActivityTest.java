package com.garrobex.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MultiIntentActivityTest {

    @Test
    public void eachSelectedItemIsStartedAndTheScreenCloses() {
        ArrayList<MenuItemDetails> items = new ArrayList<>();
        items.add(new MenuItemDetails(new Intent(Intent.ACTION_VIEW, Uri.parse("content://one/1")), 1));
        items.add(new MenuItemDetails(new Intent(Intent.ACTION_VIEW, Uri.parse("content://two/2")), 1));
        Intent intent = new Intent().putParcelableArrayListExtra("com.garrobex.menu.service.multiselect", items);

        Activity activity = Robolectric.buildActivity(MultiIntentActivity.class, intent).setup().get();
        // The shadow hands back the started activities last first.
        assertEquals(Uri.parse("content://two/2"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(Uri.parse("content://one/1"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }
}
