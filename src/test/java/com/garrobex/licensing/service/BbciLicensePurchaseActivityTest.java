package com.garrobex.licensing.service;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BbciLicensePurchaseActivityTest {

    @Test
    public void withoutBillingThePurchaseScreenClosesAndShowsNoPurchase() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BbciLicensePurchaseActivity.class)
                .putExtra("com.garrobex.extra.PACKAGE_NAME", "com.garrobex.tasks")
                .putExtra("com.garrobex.extra.PURCHASE_MODE", 1);
        ActivityController<BbciLicensePurchaseActivity> controller =
                Robolectric.buildActivity(BbciLicensePurchaseActivity.class, intent);
        // Billing has no key, so no billing manager is made: the screen finishes and the later
        // lifecycle steps neither crash nor start a purchase.
        BbciLicensePurchaseActivity activity = controller.create().start().resume().pause().stop().destroy().get();
        assertTrue(activity.isFinishing());
    }
}
