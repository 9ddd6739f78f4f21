/*
 * Runs each menu item packed into the multi-select extra of its launch intent, in list order, then
 * finishes. MenuItemDetails.mergeWithLabel builds that intent and sets this class as its target.
 */
package com.garrobex.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public class MultiIntentActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final ArrayList<MenuItemDetails> details =
                getIntent().getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");

        if (details != null && details.size() > 0) {
            for (final MenuItemDetails d : details) {
                // execute catches and logs its own exceptions, so one failing item does not stop
                // later ones.
                d.execute(MultiIntentActivity.this);
            }
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        return true;
    }
}
