package com.garrobex.ews.service.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.eas.service.AccountSyncThread;
import com.garrobex.eas.service.EasAccountSyncTest;
import com.garrobex.eas.service.EasTestAccount;
import com.garrobex.eas.service.TestTableProvider;
import com.garrobex.email.account.activity.settings.AccountSettingsEditAutomaticRepliesActivity;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.email.service.UnifiedCalendarSyncService;
import com.garrobex.email.service.UnifiedContactsSyncService;
import com.garrobex.email.service.UnifiedEmailSyncService;
import com.garrobex.email.service.UnifiedNoteSyncService;
import com.garrobex.email.service.UnifiedSyncServiceBase;
import com.garrobex.email.service.UnifiedTaskSyncService;
import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.message.service.MessageValue;
import com.garrobex.note.provider.NoteContract;

import exchange.stub.EwsStubServer;

import folder.util.SyncUriBuilder;

import net.ixrino.TestNetworks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import resources.ViewIds;

import java.net.URI;

/**
 * The EWS sync adapters, hosted by SyncAdapterService or reached through the unified sync services,
 * sync between the EWS stand-in server and the providers.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterServiceTest {
    private static final android.accounts.Account ANDROID_ACCOUNT =
            new android.accounts.Account("me@example.com", "com.garrobex.ews");
    private static final Uri TASKS = Uri.parse("content://com.garrobex.task.provider/task");
    private static final android.accounts.Account UNIFIED_ACCOUNT =
            new android.accounts.Account("me@example.com", "com.garrobex.email.unified");

    /**
     * Engines are kept statically by account id, and each test's fresh database gives its account
     * the same id: a kept engine would hold the last test's account, server and application.
     */
    @After
    public void dropEngines() {
        ((android.util.LongSparseArray<?>) ReflectionHelpers.getStaticField(SyncAdapterService.class, "engines")).clear();
    }

    @Test
    public void syncAdapterSyncsFoldersThenInboxMail() throws Exception {
        ChangeLogExecutors.restart();
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        try (EwsStubServer server = new EwsStubServer()) {
            server.addItem("inbox", "IPM.Note", "Hello from Exchange", "Body text");
            long accountId = createAccount(context, server, ANDROID_ACCOUNT);
            ContentResolver.setSyncAutomatically(ANDROID_ACCOUNT, MessageContract.authority, true);

            SyncAdapterService service = Robolectric.setupService(SyncAdapterService.class);
            Bundle manual = new Bundle();
            manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            sync(service.getSyncAdapter(), ANDROID_ACCOUNT, MessageContract.authority, manual);
            try (Cursor c = resolver.query(FolderContract.FolderColumns.folderUri, new String[] {"remote_id"},
                    "account_id=? AND name=?", new String[] {Long.toString(accountId), "Inbox"}, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(server.folderId("inbox"), c.getString(0));
            }
            // The provider shows a new message once its change log has run the interceptors, on
            // the provider's own thread, which may finish after the sync has returned.
            String subject = null;
            for (int i = 0; i < 200 && subject == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try (Cursor c = resolver.query(MessageContract.MessageTable.CONTENT_URI, new String[] {"subject"},
                        "account_id=?", new String[] {Long.toString(accountId)}, null)) {
                    subject = c.moveToFirst() ? c.getString(0) : null;
                }
                if (subject == null) {
                    Thread.sleep(50);
                }
            }
            assertEquals("Hello from Exchange", subject);
            assertTrue(server.getRequests().contains("SyncFolderItems"));
        } finally {
            ChangeLogExecutors.awaitPasses();
        }
    }

    /**
     * The unified type's five sync services, as the sync manager calls them for an EWS account, hand
     * it to the EWS adapters: mail, calendar, contacts, tasks and notes come from the EWS server, and
     * no ActiveSync thread starts for the account.
     */
    @Test
    public void unifiedServicesSyncAnEwsAccountThroughTheEwsAdapters() throws Exception {
        ChangeLogExecutors.restart();
        Context context = RuntimeEnvironment.getApplication();
        try (EwsStubServer server = new EwsStubServer()) {
            syncUnifiedAccount(context, server);

            assertEquals("Hello from Exchange", first(context, SyncUriBuilder.withSyncAdapterFlag(
                    MessageContract.MessageTable.CONTENT_URI, true), "subject"));
            assertEquals("Planning|1893834000000", first(context, CalendarContract.Events.CONTENT_URI, "title||'|'||dtstart"));
            assertEquals("Ada Lovelace|ada@example.com", first(context, ContactsContract.Data.CONTENT_URI,
                    "group_concat(coalesce(data1, data2||' '||data3), '|')"));
            assertEquals("File the report", first(context, TASKS, "subject"));
            assertEquals("Groceries", first(context, NoteContract.NOTES_URI, "subject"));
            assertNotEquals("0", first(context, NoteContract.NOTES_URI, "creationDate"));
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                assertFalse(thread instanceof AccountSyncThread);
            }
        } finally {
            ChangeLogExecutors.awaitPasses();
        }
    }

    /**
     * A message read, an event and a contact added, a task and a note edited on the device reach the
     * EWS server at the next unified sync of their kind.
     */
    @Test
    public void localChangesReachTheEwsServerThroughTheUnifiedServices() throws Exception {
        ChangeLogExecutors.restart();
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        try (EwsStubServer server = new EwsStubServer()) {
            syncUnifiedAccount(context, server);

            MessageValue.markAsRead(context, Uri.withAppendedPath(MessageContract.MessageTable.CONTENT_URI,
                    first(context, MessageContract.MessageTable.messageUri, "_id")), true);
            ContentValues event = new ContentValues();
            event.put("calendar_id", first(context, CalendarContract.Calendars.CONTENT_URI, "_id"));
            // The calendar's columns, which the system provider joins onto its events.
            event.put("calendar_displayName", first(context, CalendarContract.Calendars.CONTENT_URI, "calendar_displayName"));
            event.put("account_name", UNIFIED_ACCOUNT.name);
            event.put("title", "Review");
            event.put("dtstart", 1893841200000L);
            event.put("dtend", 1893844800000L);
            event.put("dirty", 1);
            event.put("deleted", 0);
            resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            ContentValues contact = new ContentValues();
            contact.put("account_name", UNIFIED_ACCOUNT.name);
            contact.put("account_type", first(context, ContactsContract.RawContacts.CONTENT_URI, "account_type"));
            contact.put("dirty", 1);
            contact.put("deleted", 0);
            ContentValues name = new ContentValues();
            name.put("raw_contact_id", ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, contact)));
            name.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            name.put("data1", "Grace Hopper");
            name.put("data2", "Grace");
            name.put("data3", "Hopper");
            resolver.insert(ContactsContract.Data.CONTENT_URI, name);
            // The tasks and notes apps mark what they change for the next sync.
            ContentValues subject = new ContentValues();
            subject.put("dirty", 1);
            subject.put("subject", "File the report today");
            resolver.update(Uri.withAppendedPath(TASKS, first(context, TASKS, "_id")), subject, null, null);
            subject.put("subject", "Groceries and bread");
            resolver.update(Uri.withAppendedPath(NoteContract.NOTES_URI, first(context, NoteContract.NOTES_URI, "_id")),
                    subject, null, null);
            syncAll();

            String sentEvent = server.itemIds("calendar").get(1);
            assertEquals("Review 2030-01-05T11:00:00Z", server.subject(sentEvent) + " " + server.field(sentEvent, "Start"));
            String sentContact = server.itemIds("contacts").get(1);
            assertEquals("Grace Hopper", server.field(sentContact, "GivenName") + " " + server.field(sentContact, "Surname"));
            assertTrue(server.isRead(server.itemIds("inbox").get(0)));
            assertEquals("File the report today", server.subject(server.itemIds("tasks").get(0)));
            assertEquals("Groceries and bread", server.subject(server.itemIds("notes").get(0)));
        } finally {
            ChangeLogExecutors.awaitPasses();
        }
    }

    /**
     * An automatic reply saved in the settings screen (state, audience, dates, internal and external
     * message) goes to the EWS server at the out-of-office sync the screen asks for, and comes back
     * from it when the screen is opened again.
     */
    @Test
    public void automaticReplySavedInTheSettingsScreenReachesTheEwsServerAndComesBack() throws Exception {
        ChangeLogExecutors.restart();
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (EwsStubServer server = new EwsStubServer()) {
            long accountId = createAccount(context, server, UNIFIED_ACCOUNT);
            Bundle setup = new Bundle();
            setup.putBoolean("email_enabled", true);
            EmailServiceUtils.applyAccountBundle(context, UNIFIED_ACCOUNT, setup);
            UnifiedEmailSyncService service = Robolectric.setupService(UnifiedEmailSyncService.class);
            sync(service, MessageContract.authority);
            EasAccountSyncTest.RequestedSync requested = () -> sync(service.getSyncAdapter(), UNIFIED_ACCOUNT,
                    MessageContract.authority, ShadowContentResolver.getStatus(UNIFIED_ACCOUNT, MessageContract.AUTHORITY).syncExtras);
            AccountSettingsEditAutomaticRepliesActivity screen = EasAccountSyncTest.openAutomaticReplies(context, accountId, requested);
            ((Spinner) screen.findViewById(ViewIds.stateSpinner)).setSelection(2);
            String start = pickDate(screen, ViewIds.startDate, 7);
            String end = pickDate(screen, ViewIds.endDate, 9);
            ((CompoundButton) screen.findViewById(ViewIds.externalSwitch)).setChecked(true);
            ((CompoundButton) screen.findViewById(ViewIds.externalUnknownCheckBox)).setChecked(false);
            ((EditText) screen.findViewById(ViewIds.internalBody)).setText("Away until Thursday");
            ((EditText) screen.findViewById(ViewIds.externalKnownBody)).setText("Out of the office");
            shadowOf(screen).clickMenuItem(ViewIds.saveMenuItem);
            requested.run();
            assertTrue(server.getRequests().contains("SetUserOofSettingsRequest"));

            // The local copy is cleared: what the screen shows next comes from the server.
            ContentValues cleared = new ContentValues();
            cleared.put("value", "0");
            context.getContentResolver().update(AttributeContract.attributeUri, cleared, "account_key=? AND name<>?",
                    new String[] {Long.toString(accountId), "OutOfOfficeSyncStatus"});
            screen = EasAccountSyncTest.openAutomaticReplies(context, accountId, requested);
            assertEquals(2, ((Spinner) screen.findViewById(ViewIds.stateSpinner)).getSelectedItemPosition());
            assertEquals(start + "-" + end, ((TextView) screen.findViewById(ViewIds.startDate)).getText() + "-"
                    + ((TextView) screen.findViewById(ViewIds.endDate)).getText());
            assertTrue(((CompoundButton) screen.findViewById(ViewIds.externalSwitch)).isChecked());
            assertFalse(((CompoundButton) screen.findViewById(ViewIds.externalUnknownCheckBox)).isChecked());
            assertEquals("Away until Thursday|Out of the office", ((EditText) screen.findViewById(ViewIds.internalBody)).getText()
                    + "|" + ((EditText) screen.findViewById(ViewIds.externalKnownBody)).getText());
        } finally {
            ShadowPausedAsyncTask.reset();
            ChangeLogExecutors.awaitPasses();
        }
    }

    /** Picks a day of January 2030 in the date dialog of a date field; the date the field then shows. */
    private static String pickDate(AccountSettingsEditAutomaticRepliesActivity screen, int field, int day) {
        TextView view = screen.findViewById(field);
        view.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2030, 0, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return view.getText().toString();
    }

    /**
     * An EWS account of the unified type as the setup leaves it, with an item of each kind on the
     * server, synced once by the five unified services.
     */
    private static void syncUnifiedAccount(Context context, EwsStubServer server) throws InterruptedException {
        Robolectric.buildContentProvider(TestTableProvider.class).create(CalendarContract.AUTHORITY);
        Robolectric.buildContentProvider(TestTableProvider.class).create(ContactsContract.AUTHORITY);
        EasTestAccount.installApp(context, "com.garrobex.tasks");
        EasTestAccount.installApp(context, "com.garrobex.notes");
        server.addItem("inbox", "IPM.Note", "Hello from Exchange", "Body text");
        server.addItem("calendar", "IPM.Appointment", "Planning", "Agenda",
                "<t:Start>2030-01-05T09:00:00Z</t:Start>", "<t:End>2030-01-05T10:00:00Z</t:End>");
        server.addItem("contacts", "IPM.Contact", "Ada Lovelace", "", "<t:GivenName>Ada</t:GivenName>",
                "<t:Surname>Lovelace</t:Surname>",
                "<t:EmailAddresses><t:Entry Key=\"EmailAddress1\">ada@example.com</t:Entry></t:EmailAddresses>");
        server.addItem("tasks", "IPM.Task", "File the report", "");
        server.addItem("notes", "IPM.StickyNote", "Groceries", "Milk");
        createAccount(context, server, UNIFIED_ACCOUNT);
        Bundle setup = new Bundle();
        for (String kind : new String[] {"email", "calendar", "contacts", "tasks", "notes"}) {
            setup.putBoolean(kind + "_supported", true);
            setup.putBoolean(kind + "_enabled", true);
        }
        EmailServiceUtils.applyAccountBundle(context, UNIFIED_ACCOUNT, setup);
        syncAll();
    }

    private static void syncAll() throws InterruptedException {
        sync(Robolectric.setupService(UnifiedEmailSyncService.class), MessageContract.authority);
        sync(Robolectric.setupService(UnifiedCalendarSyncService.class), CalendarContract.AUTHORITY);
        sync(Robolectric.setupService(UnifiedContactsSyncService.class), ContactsContract.AUTHORITY);
        sync(Robolectric.setupService(UnifiedTaskSyncService.class), "com.garrobex.task.provider");
        sync(Robolectric.setupService(UnifiedNoteSyncService.class), "com.garrobex.note.provider");
    }

    private static String first(Context context, Uri uri, String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs a unified sync service's adapter for the unified account, manually, as the sync manager does. */
    private static void sync(UnifiedSyncServiceBase service, String authority) throws InterruptedException {
        Bundle manual = new Bundle();
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        sync(service.getSyncAdapter(), UNIFIED_ACCOUNT, authority, manual);
    }

    /**
     * Runs the adapter on its own thread, as the sync manager does, while the main looper serves the
     * service bindings the sync waits for.
     */
    private static void sync(AbstractThreadedSyncAdapter adapter, android.accounts.Account account, String authority,
            Bundle extras) throws InterruptedException {
        Thread thread = new Thread(() -> adapter.onPerformSync(account, extras, authority, null, new SyncResult()));
        thread.start();
        for (int i = 0; i < 1200 && thread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(50);
        }
        assertFalse(thread.isAlive());
    }

    /** The account as EWS setup leaves it, on the stand-in server, the hub with its version (read when a body is stored). */
    private static long createAccount(Context context, EwsStubServer server, android.accounts.Account account) {
        URI url = URI.create(server.getUrl());
        long accountId = EasTestAccount.mailAccount(context, account, "ews", url.getHost() + ":" + url.getPort(),
                url.getPort(), "Exchange2010_SP2");
        PackageInfo hub = new PackageInfo();
        hub.packageName = "com.garrobex.hub";
        hub.versionName = "1.5.8.14155";
        shadowOf(context.getPackageManager()).installPackage(hub);
        TestNetworks.wifiUp(context);
        return accountId;
    }
}
