package com.garrobex.pim.appbar.activity;

import androidx.appcompat.app.ActionBar;

import app.base.CompatToolbarActivity;

/**
 * A screen with the PIM toolbar as its app bar; subclasses set the app bar up in
 * {@link #setupActionBar(ActionBar)}.
 */
public abstract class AppBarActivity extends CompatToolbarActivity {

    public abstract void setupActionBar(ActionBar supportActionBar);

    @Override
    protected void onSupportActionBarReady(final ActionBar supportActionBar) {
        setupActionBar(supportActionBar);
    }
}
