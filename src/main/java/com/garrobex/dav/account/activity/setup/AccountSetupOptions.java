package com.garrobex.dav.account.activity.setup;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.common.Logger2;
import app.ids4.IdRes;
import app.ids4.LayoutRes;

import com.garrobex.dav.provider.contract.Account;

import dav.account.DavAccountHelper;

import sync.util.AccountUtils;

/**
 * Sync-options step: stores the chosen sync interval and calendar window on the account, saves
 * the account and adds its Android account, then goes on to the names step.
 */
public class AccountSetupOptions extends SetupActivity implements AccountSetupFragment.Listener {

    private AccountSetupOptionsFragment optionsFragment;
    private boolean saving;

    public static void start(Activity activity, SetupData setupData, String accountType) {
        final Intent i = new Intent(activity, AccountSetupOptions.class);
        i.putExtra("com.garrobex.dav.setupdata", setupData);
        i.putExtra("ACCOUNT_TYPE", accountType);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.accountSetupOptionsActivity);
        optionsFragment = (AccountSetupOptionsFragment) getFragmentManager().findFragmentById(IdRes.optionsFragment);
    }

    @Override
    public void onConfirm() {
        if (saving) {
            return;
        }
        saving = true;
        final Account account = setupData.getAccount();
        account.setSyncInterval(optionsFragment.getSyncInterval());
        final Integer lookback = optionsFragment.getCalendarSyncInterval();
        if (lookback != null) {
            account.setSyncLookback(lookback);
        }
        final boolean caldav = "com.garrobex.dav.caldav".equals(account.getAccountType());
        account.calendarEnabled = caldav && optionsFragment.isCaldavEnabled();
        account.contactsEnabled = !caldav && optionsFragment.isDraterixEnabled();
        DavAccountHelper.saveAccount(this, account);
        AccountUtils.addAndroidAccount(this, account, account.getAccountType(),
                caldav ? account.calendarEnabled : account.contactsEnabled,
                (AccountManagerFuture<Bundle> future) -> {
                    saving = false;
                    try {
                        future.getResult();
                    } catch (Exception e) {
                        Logger2.warn(Logger2.TAG, e, "Adding the Android account failed");
                    }
                    AccountSetupNames.startNames(this, setupData, accountType);
                    finish();
                });
    }

    @Override
    public void onBackPressed() {
        if (!saving) {
            super.onBackPressed();
        }
    }
}
