package com.garrobex.email.account.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.DelegateContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.email.account.activity.setup.AccountSetupBasics;
import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import res.ToolbarViewIds;
import resources.ViewIds;

/**
 * The delegates screen asks for the delegate sync, lists the delegates the sync leaves in the
 * account provider and the accounts sharing the login; a row opens the editor, Delete asks the
 * sync to remove the delegate, and a shared mailbox's address starts the account setup.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsDelegatesTest {
    private static final String LOGIN = "ann@example.org";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final android.accounts.Account syncAccount =
            new android.accounts.Account(LOGIN, "com.garrobex.email.unified");

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private long delegate(String name, String address) {
        ContentValues values = new ContentValues();
        values.put("account_key", 7L);
        values.put("name", name);
        values.put("address", address);
        for (String level : new String[] {"calendar_level", "contacts_level", "inbox_level", "notes_level", "tasks_level"}) {
            values.put(level, 4);
        }
        values.put("view_private_items", 0);
        values.put("receive_meeting_requests", 1);
        return ContentUris.parseId(resolver.insert(DelegateContract.delegatesUri, values));
    }

    /** A stored account with the given address whose incoming server signs in as LOGIN. */
    private void sharedAccount(String address) {
        ContentValues values = new ContentValues();
        values.put("emailAddress", address);
        long id = ContentUris.parseId(resolver.insert(Account.accountUri, values));
        HostAuth host = new HostAuth();
        host.setLogin(LOGIN, "secret");
        host.accountKey = id;
        resolver.insert(HostAuth.CONTENT_URI, host.toContentValues());
    }

    private Bundle lastSyncExtras() {
        return ShadowContentResolver.getStatus(syncAccount, MessageContract.AUTHORITY).syncExtras;
    }

    private AccountSettingsDelegates open() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Account account = new Account();
        account.id = 7L;
        account.pimAccountId = 7L;
        account.emailAddress = LOGIN;
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setLogin(LOGIN, "secret");
        Intent intent = new Intent(app, AccountSettingsDelegates.class).putExtra("setup_data", new SetupData(3, account));
        AccountSettingsDelegates activity = Robolectric.buildActivity(AccountSettingsDelegates.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void listsTheSyncedDelegatesOpensTheEditorAndDeletesThroughTheSync() {
        TestKeyStoreProvider.install();
        EmailContent.init(app);
        ContentValues status = new ContentValues();
        status.put("account_key", 7L);
        status.put("pim_type", "delegate_management");
        status.put("name", "DelegateManagementSyncStatus");
        status.put("value", "1");
        String statusId = resolver.insert(AttributeContract.attributeUri, status).getLastPathSegment();
        delegate("Old", "old@example.org");
        sharedAccount("team@example.org");
        AccountSettingsDelegates activity = open();
        // Opening asks for the delegate sync, which starts from an empty list, and waits for it.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("CheckProgressDialog"));
        assertTrue(lastSyncExtras().getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        ListView shared = activity.findViewById(ViewIds.sharedAccountList);
        assertEquals(1, shared.getAdapter().getCount());
        assertEquals("team@example.org", ((Account) shared.getAdapter().getItem(0)).emailAddress);

        // The sync stores the server's delegates and reports back through the status attribute.
        long bob = delegate("Bob", "bob@example.org");
        ContentValues done = new ContentValues();
        done.put("value", "1");
        resolver.update(AttributeContract.attributeUri, done, "_id = ?", new String[] {statusId});
        // Robolectric's resolver does not hand the table's change on to the row's observers.
        resolver.notifyChange(Uri.withAppendedPath(AttributeContract.attributeUri, statusId), null);
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("CheckProgressDialog"));
        ListView list = activity.findViewById(ViewIds.delegateList);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("bob@example.org", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        row.performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSettingsEditDelegateActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("bob@example.org", ((ContentValues) edit.getParcelableExtra("user_values")).getAsString("address"));
        activity.findViewById(ViewIds.addDelegateButton).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(7L, ((SetupData) add.getParcelableExtra("setup_data")).getAccount().id);
        assertFalse(add.hasExtra("user_values"));

        // A long press selects the delegate and offers Delete, which hands its removal to the sync.
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) activity.findViewById(ToolbarViewIds.toolbar)).getMenu();
        assertEquals(1, menu.size());
        assertTrue(((MenuBuilder) menu).performItemAction(menu.getItem(0), 0));
        ShadowLooper.idleMainLooper();
        assertTrue(lastSyncExtras().getBoolean("__delegate_user_deleted__"));
        assertEquals(bob, lastSyncExtras().getLong("__delegate_user_id__"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("CheckProgressDialog"));
    }

    @Test
    public void sharedMailboxAddressStartsTheAccountSetupOnThisAccount() {
        EmailContent.init(app);
        AccountSettingsDelegates activity = open();
        activity.findViewById(ViewIds.addSharedDelegateButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SharedDelegateInput")).getDialog();
        EditText address = dialog.findViewById(ViewIds.sharedDelegateEmailText);

        address.setText("not an address");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(address.getError());

        address.setText(" team@example.org ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.garrobex.email.CREATE_ACCOUNT", setup.getAction());
        assertEquals("team@example.org", setup.getStringExtra("ACCOUNT_NAME"));
        assertEquals(7L, setup.getLongExtra("ACCOUNT_ID_INTERNAL", -1));
        assertEquals(AccountSetupBasics.class.getName(),
                app.getPackageManager().resolveActivity(setup, 0).activityInfo.name);
    }
}
