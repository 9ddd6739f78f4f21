package com.garrobex.concierge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ids.ViewResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BbciUpdateRequestActivityTest {

    @Test
    public void eachOutdatedAppGetsALineAndAButtonToItsStorePage() {
        Intent intent = new Intent()
                .putStringArrayListExtra("com.garrobex.concierge.EXTRA_APP_NAME", new ArrayList<>(List.of("BlackBerry Hub")))
                .putStringArrayListExtra("com.garrobex.concierge.EXTRA_APP_PKG", new ArrayList<>(List.of("com.garrobex.hub")));
        Activity activity = Robolectric.buildActivity(BbciUpdateRequestActivity.class, intent).setup().get();
        LinearLayout panel = activity.findViewById(ViewResourceIds.secondViewResId);
        assertTrue(((TextView) panel.getChildAt(panel.getChildCount() - 2)).getText().toString().contains("BlackBerry Hub"));

        ((Button) panel.getChildAt(panel.getChildCount() - 1)).performClick();
        assertEquals("market://details?id=com.garrobex.hub", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void mismatchedListsCloseTheScreen() {
        Intent intent = new Intent()
                .putStringArrayListExtra("com.garrobex.concierge.EXTRA_APP_NAME", new ArrayList<>(List.of("Hub", "Notes")))
                .putStringArrayListExtra("com.garrobex.concierge.EXTRA_APP_PKG", new ArrayList<>(List.of("com.garrobex.hub")));
        assertTrue(Robolectric.buildActivity(BbciUpdateRequestActivity.class, intent).setup().get().isFinishing());
    }
}
