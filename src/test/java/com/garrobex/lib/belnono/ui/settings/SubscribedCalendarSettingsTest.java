package com.garrobex.lib.belnono.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.provider.CalendarContract;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;

import app.sync.AccountHelper;

import com.garrobex.caldav.TestCalendarProvider;
import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.account.view.PasswordField;
import com.garrobex.infrastructure.R;
import com.garrobex.lib.belnono.AccountDetails;
import com.garrobex.lib.belnono.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The subscribed-calendar settings: the account list, an account's settings and its server settings. */
@RunWith(RobolectricTestRunner.class)
public class SubscribedCalendarSettingsTest {
    private Application app;
    private AccountManager manager;
    private Account account;
    private long calendarId;

    @Before
    public void setUp() {
        // Robolectric's spinner reports every setSelection to its listener at once; a device
        // reports a changed selection at the next layout. The sync-interval drop-down selects again
        // from its listener, so it needs the device's way.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        ContentResolver.setMasterSyncAutomatically(true);
        Robolectric.setupContentProvider(TestCalendarProvider.class, CalendarContract.AUTHORITY);
        manager = AccountManager.get(app);
        AccountDetails details = new AccountDetails();
        details.name = "Holidays";
        details.url = "http://127.0.0.1:1/old.ics";
        details.resolvedUrl = details.url;
        details.username = "ann";
        details.password = "old";
        account = AccountHelper.createAccount(manager, details);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.NAME, "Holidays");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Holidays");
        calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        AccountHelper.setAccountId(manager, account, calendarId);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void theListShowsTheAccountsAndOpensTheSettingsOfTheOneTapped() {
        AccountListActivity activity = Robolectric.setupActivity(AccountListActivity.class);
        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("Holidays", activity.getListAdapter().getItem(0));

        shadowOf(activity.getListView()).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(account, started.getParcelableExtra("account"));
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class, started).setup().get();
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.toolbar_content) instanceof AccountSettingsFragment);
    }

    @Test
    public void theAccountsSettingsTurnItsAutomaticSyncOnAndSetItsInterval() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, AccountSettingsActivity.class).putExtra("account", account);
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get();
        AccountSettingsFragment fragment = (AccountSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.toolbar_content);
        assertNotNull(fragment);

        Preference sync = fragment.findPreference("belnono_pref_key_sync_enabled");
        assertTrue(sync.getOnPreferenceChangeListener().onPreferenceChange(sync, true));
        assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
        DropDownPreference interval = (DropDownPreference) fragment.findPreference("belnono_pref_key_sync_interval");
        interval.selectIndex(2);
        assertEquals(86400, AccountHelper.getSyncInterval(account));
    }

    @Test
    public void savingANewServerAddressValidatesAndStoresIt() throws Exception {
        try (FeedServer server = new FeedServer()) {
            String url = server.url("/new.ics");
            Intent intent = new Intent(app, AccountSettingsServerActivity.class).putExtra("account", account);
            AccountSettingsServerActivity activity = Robolectric.buildActivity(AccountSettingsServerActivity.class, intent).setup().get();
            ((EditText) activity.findViewById(R.id.belnono_url)).setText(url);
            ((PasswordField) activity.findViewById(R.id.belnono_password)).getPasswordEditText().setText("secret");

            MenuBuilder menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            assertTrue(menu.performIdentifierAction(0, 0));
            for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }

            assertTrue(activity.isFinishing());
            assertEquals(url, manager.getUserData(account, "url"));
            assertEquals(url, manager.getUserData(account, "httpUrl"));
            assertEquals("secret", manager.getPassword(account));
        }
    }
}
