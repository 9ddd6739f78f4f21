/*
 * Shows the pim providers main screen with its options menu and, through invokeGetAllAccounts,
 * opens the account list activity.
 */
package com.garrobex.pim.providers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.garrobex.account.ui.AccountListActivity;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pimproviders_activity_main);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pimproviders_main, menu);
        return true;
    }

    /**
     * Takes a View so it can be bound as a click handler from the layout; the view itself is not
     * used.
     */
    public void invokeGetAllAccounts(View v) {
        Intent activity = new Intent(this, AccountListActivity.class);
        startActivity(activity);
    }
}
