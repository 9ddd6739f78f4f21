package com.garrobex.dav.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginAccountsChangedServiceTest {

    @Test
    public void removedSystemAccountDropsItsDavAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        Robolectric.setupContentProvider(TestDavAccountProvider.class, "com.garrobex.dav.provider");
        Uri accounts = Uri.parse("content://com.garrobex.dav.provider/account");
        shadowOf(AccountManager.get(app)).addAccount(new Account("kept@example.com", "com.garrobex.dav.caldav"));
        for (String name : new String[] {"kept@example.com", "gone@example.com"}) {
            ContentValues values = new ContentValues();
            values.put("emailAddress", name);
            values.put("type", "com.garrobex.dav.caldav");
            app.getContentResolver().insert(accounts, values);
        }

        new DAVStartupReceiver().onReceive(app, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LoginAccountsChangedService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LoginAccountsChangedService.class, started).create().startCommand(0, 1);

        Cursor cursor = null;
        for (int i = 0; i < 100; i++) {
            cursor = app.getContentResolver().query(accounts, new String[] {"emailAddress"}, null, null, null);
            if (cursor.getCount() == 1) break;
            cursor.close();
            Thread.sleep(50);
        }
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("kept@example.com", cursor.getString(0));
        cursor.close();
    }
}
