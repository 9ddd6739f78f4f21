package com.garrobex.lib.belnono.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.EditText;

import app.sync.AccountHelper;
import app.sync.BelnoNoAuthenticator;

import belnono.setup.pages.AccountNamePage;
import belnono.setup.pages.CredentialsPage;
import belnono.setup.pages.SyncIntervalPage;

import com.garrobex.caldav.TestCalendarProvider;
import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.account.view.PasswordField;
import com.garrobex.infrastructure.R;
import com.garrobex.lib.belnono.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupActivityTest {
    private static void waitFor(AccountSetupActivity activity, Class<?> page) throws InterruptedException {
        for (int i = 0; i < 200 && !page.isInstance(activity.getFragmentManager().findFragmentByTag("content-fragment")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(page.isInstance(activity.getFragmentManager().findFragmentByTag("content-fragment")));
    }

    @Test
    public void addingAnAccountWalksTheSetupAndSubscribesTheFeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        ContentResolver.setMasterSyncAutomatically(true);
        Robolectric.setupContentProvider(TestCalendarProvider.class, CalendarContract.AUTHORITY);
        try (FeedServer server = new FeedServer()) {
            String url = server.url("/feed.ics");
            Bundle added = new BelnoNoAuthenticator(app).addAccount(null, "com.garrobex.subscribed_calendar", null, null, null);
            Intent intent = added.getParcelable("intent");
            assertEquals(AccountSetupActivity.class.getName(), intent.getComponent().getClassName());

            ActivityController<AccountSetupActivity> controller =
                    Robolectric.buildActivity(AccountSetupActivity.class, intent.setData(Uri.parse(url))).setup();
            AccountSetupActivity activity = controller.get();
            activity.onNext();
            waitFor(activity, CredentialsPage.class);
            ((EditText) activity.findViewById(R.id.belnono_username)).setText("ann");
            ((PasswordField) activity.findViewById(R.id.belnono_password)).getPasswordEditText().setText("secret");
            activity.onNext();
            waitFor(activity, SyncIntervalPage.class);
            activity.onNext();
            waitFor(activity, AccountNamePage.class);
            activity.onNext();

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            AccountManager manager = AccountManager.get(app);
            Account[] accounts = manager.getAccountsByType("com.garrobex.subscribed_calendar");
            assertEquals(1, accounts.length);
            assertEquals(url, manager.getUserData(accounts[0], "url"));
            assertEquals("secret", manager.getPassword(accounts[0]));
            long calendarId = AccountHelper.getAccountId(manager, accounts[0]);
            try (Cursor c = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[] {CalendarContract.Calendars.ACCOUNT_NAME}, "_id=" + calendarId, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(accounts[0].name, c.getString(0));
            }
        }
    }
}
