package com.garrobex.email.account.activity.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.base.CompatToolbarActivity;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import resources.DrawableIds;

import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;

/**
 * Host of {@link AccountSettingsDelegatesFragment}, which reads the account from it: the delegates
 * of the account in the required "setup_data" extra.
 */
public class AccountSettingsDelegates extends CompatToolbarActivity {

    public Account account;

    @Override
    protected void onSupportActionBarReady(ActionBar bar) {
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeAsUpIndicator(DrawableIds.homeAsUpIndicator);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout, whose fragment takes the account in its onCreate.
        account = ((SetupData) getIntent().getParcelableExtra("setup_data")).getAccount();
        setContentView(LayoutIds.delegates);
        setTitle(getString(ResourceIds.delegatesTitle));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
