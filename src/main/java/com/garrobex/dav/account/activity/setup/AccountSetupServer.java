/*
 * Hosts the server settings step of account setup around the AccountSetupServerFragment declared
 * in its layout. The confirm action asks that fragment to save. An account check it requests runs
 * in an AccountCheckFragment pushed on the back stack. A setup result of zero moves on to
 * AccountSetupOptions with the returned setup data.
 */
package com.garrobex.dav.account.activity.setup;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.accountsetup.AutoSetupHelper;
import app.ids4.IdRes;
import app.ids4.LayoutRes;
import app.profile.PermissionRequester;

public class AccountSetupServer extends SetupActivity implements BaseSetupFragment.SetupListener, AccountSetupFragment.Listener {

    /**
     * Bound in onCreate from the layout; it stays null when onCreate finishes early for
     * permissions.
     */
    AccountSetupServerFragment serverFragment;

    /**
     * The setup data is keyed "com.garrobex.dav.setupdata", the same key onActivityResult reads
     * back.
     */
    public static void start(Activity activity, SetupData setupData, String accountType) {
        final Intent i = new Intent(activity, AccountSetupServer.class);
        i.putExtra("com.garrobex.dav.setupdata", setupData);
        // The account type travels under its own "ACCOUNT_TYPE" key, beside the setup data.
        i.putExtra("ACCOUNT_TYPE", accountType);
        activity.startActivity(i);
    }

    @Override
    public void onConfirm() {
        // Focus moves to a dedicated target view before saving, taking it off whichever field was
        // being edited.
        View focus = findViewById(IdRes.focusTarget);
        focus.requestFocus();
        serverFragment.saveAndContinue();
    }

    @Override
    public void onAccountCheckRequested(int setupType, BaseSetupFragment setupFragment) {
        final AccountCheckFragment f = AccountCheckFragment.newInstance(setupType, setupFragment);
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added by tag with no container view, and put on the back stack so Back removes the
        // check.
        transaction.add(f, "AccountCheckStgFrag");
        transaction.addToBackStack("back");
        transaction.commit();
    }

    @Override
    public void onSetupStateChanged(boolean ok) {

    }

    @Override
    public void onSetupResult(int result, SetupData data) {
        setupData = data;
        // Only a result of 0 advances to the options step; any other result keeps the returned
        // data and stays on this screen.
        if (result == 0) {
            AccountSetupOptions.start(this, data, accountType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Setup data is replaced only on RESULT_OK; any other result keeps the current data.
        if (resultCode == Activity.RESULT_OK) {
            setupData = data.getParcelableExtra("com.garrobex.dav.setupdata");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView when permissions are not yet granted, so serverFragment is
        // never looked up for that instance.
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        setContentView(LayoutRes.accountSetupServer);

        final FragmentManager fm = getFragmentManager();

        // The fragment is declared in the layout, so it can be found right after setContentView;
        // the listener is attached before the default server values are filled.
        serverFragment = (AccountSetupServerFragment) fm.findFragmentById(IdRes.serverFragment);
        serverFragment.setSetupListener(this);

        AutoSetupHelper.fillDefaultServer(this);
    }
}
