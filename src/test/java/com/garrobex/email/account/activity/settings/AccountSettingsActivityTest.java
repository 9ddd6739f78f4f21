package com.garrobex.email.account.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.galsarel.provider.AccountsContract;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.email.account.activity.setup.AccountSetupBasics;
import com.garrobex.infrastructure.R;
import com.garrobex.pim.settings.custom.HyperlinkableEditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import preferences.ViewIds;

/** The launcher's accounts screen lists the unified mail accounts; an account opens its settings, the menu the setup walk. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {

    private static long insertAccount(String name, String type) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("display_name", "Work " + name);
        values.put("type", type);
        values.put("color", 0xff3366cc);
        return ContentUris.parseId(resolver.insert(AccountsContract.CONTENT_URI, values));
    }

    @Test
    public void listsTheMailAccountsAndOpensThem() throws Exception {
        long id = insertAccount("one@example.org", "com.garrobex.email.unified");
        insertAccount("feed@example.org", "com.garrobex.belnono");
        Intent intent = AccountSettingsActivity.getShowAllAccountsIntent().putExtra("AccountSettings.title", "MANAGE ACCOUNTS");
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get();
        AccountsPreferenceFragment fragment = (AccountsPreferenceFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.email_settings_container);

        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < 100 && screen.getPreferenceCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, screen.getPreferenceCount());
        Preference account = screen.findPreference(Long.toString(id));
        assertEquals("Work one@example.org", account.getTitle().toString());
        assertEquals("one@example.org", account.getSummary().toString());

        account.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getLongExtra("AccountSettings.account_id", -1));

        Menu menu = new RoboMenu(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertEquals(1, menu.size());
        assertTrue(menu.getItem(0).getTitle().toString().contains("Add account"));
        ((RoboMenuItem) menu.getItem(0)).click();
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSetupBasics.class.getName(), setup.getComponent().getClassName());
        // With the setup's permissions granted, the walk opens on its first screen, the address field, instead of closing at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class, setup).setup().get();
        assertFalse(basics.isFinishing());
        assertNotNull(basics.findViewById(R.id.email_setup_email));
    }

    @Test
    public void theSignatureLinkDialogKeepsItsFieldsOverARotation() {
        ActivityController<AccountSettingsActivity> controller =
                Robolectric.buildActivity(AccountSettingsActivity.class, AccountSettingsActivity.getShowAllAccountsIntent()).setup();
        HyperlinkableEditTextPreference.HyperlinkDialogFragment.newInstance().show("site", "http://example.org", "Add link",
                controller.get().getSupportFragmentManager(), "hyperlinkDialogFragment");
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        DialogFragment link = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("hyperlinkDialogFragment");
        assertEquals("http://example.org", ((EditText) link.getDialog().findViewById(ViewIds.urlField)).getText().toString());
    }
}
