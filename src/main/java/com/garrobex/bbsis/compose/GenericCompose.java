/*
 * Opens the main screen of the app named by the compose_app_name extra, then finishes. After the
 * permission check, onCreate looks up the provider registered under that name and treats its
 * summary as the package whose launch intent is started. A blank name, an unknown provider or a
 * package without a launch intent ends with nothing launched. Any exception during the lookup or
 * launch is logged, and the activity still finishes.
 */
package com.garrobex.bbsis.compose;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import common.Logger;

import app.notification.NotificationCategory;

import app.profile.PermissionRequester;

import social.ProviderRegistry;

import resources.Ids;
import resources.Layouts;
import resources.Menus;

public class GenericCompose extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if the essential permissions are granted
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            Logger.error("BBSocial", "BBCI essential permissions are not granted, finishing activity");
            finish();
            return;
        }

        // Find a generic compose and trigger it
        try {
            Context context = getApplicationContext();

            // Look up the passed in application so we can get the destination package
            String appName = getIntent().getStringExtra("compose_app_name");
            // A null or empty extra skips the lookup entirely.
            if (!TextUtils.isEmpty(appName)) {
                NotificationCategory provider = ProviderRegistry.getProviderForApplication(context, appName);
                if (provider != null) {
                    Logger.info("BBSocial", "Build generic compose for %s", appName);

                    // 1. Set the content view
                    setContentView(Layouts.genericCompose);

                    // 2. Launch the application if it has a launch intent
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(provider.summary);
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity; that case is skipped without logging.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            Logger.errorWithException("BBSocial", e, "Error starting generic compose activity");
        }

        // Runs on every path that passed the permission check, including after a caught exception.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The menu action item is consumed without doing anything; other items go to the default
        // handling.
        if (itemId == Ids.menuAction) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
