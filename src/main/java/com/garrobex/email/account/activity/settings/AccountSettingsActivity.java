package com.garrobex.email.account.activity.settings;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings of the mail accounts. The launcher's accounts section opens it on the list of all
 * accounts.
 */
public class AccountSettingsActivity extends AppCompatActivity {

    public static Intent getShowAllAccountsIntent() {
        return new Intent().setClassName("com.garrobex.infrastructure", AccountSettingsActivity.class.getName());
    }
}
