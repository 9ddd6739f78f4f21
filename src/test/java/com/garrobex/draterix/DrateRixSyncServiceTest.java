package com.garrobex.draterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.eas.service.TestTableProvider;

import dav.stub.CalDavStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DrateRixSyncServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("ann", "com.garrobex.dav.draterix");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        Robolectric.buildContentProvider(TestTableProvider.class).create(ContactsContract.AUTHORITY);
        resolver = app.getContentResolver();
    }

    /** A CardDAV account on the stub server, as setup leaves it (made on the first call), then one sync. */
    private void sync(CalDavStubServer server) {
        AccountManager accountManager = AccountManager.get(app);
        if (accountManager.getAccountsByType(account.type).length == 0) {
            com.garrobex.dav.provider.contract.Account davAccount = new com.garrobex.dav.provider.contract.Account();
            davAccount.setEmailAddress("ann");
            davAccount.setCredentials("ann", "secret");
            davAccount.setAccountType(account.type);
            davAccount.insert(app);
            accountManager.addAccountExplicitly(account, "secret", null);
            accountManager.setUserData(account, "draterix_host", server.getBaseUrl());
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        }
        ServiceController<DrateRixSyncService> service = Robolectric.buildService(DrateRixSyncService.class).create();
        try (ContentProviderClient client = resolver.acquireContentProviderClient(ContactsContract.AUTHORITY)) {
            service.get().getSyncAdapter().onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, client, new SyncResult());
        }
        service.destroy();
    }

    private String data(long rawContactId) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = resolver.query(Data.CONTENT_URI, new String[] {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3},
                Data.RAW_CONTACT_ID + "=?", new String[] {String.valueOf(rawContactId)}, Data._ID)) {
            while (c.moveToNext()) {
                sb.append(c.getString(0).replaceAll(".*/", "")).append('=').append(c.getString(1)).append(',')
                        .append(c.getString(2)).append(',').append(c.getString(3)).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void syncPullsTheServersContactsIntoTheContactsProvider() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            server.putContact("ada.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:ada-1\r\nFN:Ada Lovelace\r\n"
                    + "N:Lovelace;Ada;;;\r\nTEL;TYPE=CELL:555 0100\r\nEMAIL;TYPE=WORK:ada@example.com\r\n"
                    + "ORG:Analytical Engines\r\nEND:VCARD\r\n");
            // An address object that is no vCard is skipped; the others still land.
            server.putContact("broken.vcf", "not a vcard");
            sync(server);

            String href = server.getAddressBookPath() + "ada.vcf";
            try (Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID, RawContacts.SOURCE_ID,
                    RawContacts.SYNC1, RawContacts.SYNC2}, null, null, null)) {
                assertEquals(1, raw.getCount());
                raw.moveToFirst();
                assertEquals(href, raw.getString(1));
                assertEquals(server.getResources().get(href).etag, raw.getString(2));
                assertEquals("ada-1", raw.getString(3));
                assertEquals("name=Ada Lovelace,Ada,Lovelace;phone_v2=555 0100,2,null;email_v2=ada@example.com,2,null;"
                        + "organization=Analytical Engines,1,null;", data(raw.getLong(0)));
            }
            try (Cursor groups = resolver.query(ContactsContract.Groups.CONTENT_URI,
                    new String[] {ContactsContract.Groups.SOURCE_ID, ContactsContract.Groups.TITLE}, null, null, null)) {
                assertTrue(groups.moveToFirst());
                assertEquals(server.getAddressBookPath(), groups.getString(0));
                assertEquals("Contacts", groups.getString(1));
            }
        }
    }

    @Test
    public void syncUploadsADeviceContactAndFollowsServerEditsAndDeletes() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            server.putContact("bob.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:bob\r\nFN:Bob\r\nEND:VCARD\r\n");
            server.putContact("eve.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:eve\r\nFN:Eve\r\nEND:VCARD\r\n");
            sync(server);
            ContentValues raw = new ContentValues();
            raw.put(RawContacts.ACCOUNT_NAME, account.name);
            raw.put(RawContacts.ACCOUNT_TYPE, account.type);
            raw.put(RawContacts.DIRTY, 1);
            raw.put(RawContacts.DELETED, 0);
            long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
            ContentValues name = new ContentValues();
            name.put(Data.RAW_CONTACT_ID, id);
            name.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            name.put(CommonDataKinds.StructuredName.GIVEN_NAME, "Carol");
            name.put(CommonDataKinds.StructuredName.FAMILY_NAME, "Shaw");
            resolver.insert(Data.CONTENT_URI, name);
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, id);
            phone.put(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            phone.put(CommonDataKinds.Phone.NUMBER, "555 0199");
            phone.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK);
            resolver.insert(Data.CONTENT_URI, phone);
            server.putContact("bob.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:bob\r\nFN:Robert\r\nEND:VCARD\r\n");
            assertTrue(server.remove(server.getAddressBookPath() + "eve.vcf"));

            sync(server);

            try (Cursor row = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id),
                    new String[] {RawContacts.SOURCE_ID, RawContacts.SYNC1, RawContacts.DIRTY}, null, null, null)) {
                row.moveToFirst();
                String href = row.getString(0);
                String card = server.getResources().get(href).data;
                assertTrue(card, card.contains("FN:Carol Shaw"));
                assertTrue(card, card.contains("\nN:Shaw;Carol"));
                assertTrue(card, card.contains("TEL;TYPE=work:555 0199"));
                assertEquals(server.getResources().get(href).etag, row.getString(1));
                assertEquals(0, row.getInt(2));
            }
            try (Cursor rows = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID, RawContacts.SYNC2},
                    RawContacts.SYNC2 + " IN ('bob','eve')", null, null)) {
                assertEquals(1, rows.getCount());
                rows.moveToFirst();
                assertEquals("bob", rows.getString(1));
                assertEquals("name=Robert,null,null;", data(rows.getLong(0)));
            }
        }
    }
}
