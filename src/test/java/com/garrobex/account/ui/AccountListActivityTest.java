package com.garrobex.account.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garrobex.infrastructure.R;
import com.garrobex.pim.providers.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {

    @Test
    public void mainScreenOpensTheAccountList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.pimproviders_get_all_accounts).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountListActivity.class.getName(), next.getComponent().getClassName());

        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class, next).setup().get();
        assertEquals(list.accountAdapter, list.getListView().getAdapter());
    }
}
