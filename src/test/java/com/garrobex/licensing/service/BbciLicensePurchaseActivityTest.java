package com.garrobex.licensing.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garrobex.infrastructure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BbciLicensePurchaseActivityTest {

    @Test
    public void controlPageShowsTheSubscriptionAndOpensTheLicenseAgreement() {
        BbciLicensePurchaseActivity activity = Robolectric.buildActivity(BbciLicensePurchaseActivity.class).setup().get();
        assertEquals("Your subscription", ((TextView) activity.findViewById(R.id.purchase_title_text)).getText().toString());
        TextView status = activity.findViewById(R.id.purchase_status_text);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Active", status.getText().toString());

        activity.findViewById(R.id.purchase_details_view).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vendor.example/en/legal/android-eula.html", browser.getDataString());
    }
}
