package app.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;


import com.garrobex.eas.service.TestTableProvider;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.provider.ChangeLogExecutors;

import exchange.ews.EwsClient;
import exchange.stub.EwsStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts upload job sends the local group changes to the server and marks them clean. */
@RunWith(RobolectricTestRunner.class)
public class ContactsUpdateOperationTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private static void addGroup(ContentResolver resolver, String title, String sourceId, int deleted) {
        ContentValues group = new ContentValues();
        group.put("title", title);
        group.put("dirty", 1);
        group.put("deleted", deleted);
        group.put("sourceid", sourceId);
        resolver.insert(ContactsContract.Groups.CONTENT_URI, group);
    }

    @Test
    public void everyNewAndDeletedLocalGroupIsSentInOnePass() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(TestTableProvider.class).create(ContactsContract.AUTHORITY);
        ContentResolver resolver = context.getContentResolver();
        try (EwsStubServer server = new EwsStubServer()) {
            long accountId = EwsTestAccounts.insert(context);
            Account account = Account.restoreAccount(context, accountId);
            EwsClient client = new EwsClient(server.getUrl(), "me@example.com", "secret", null, null);
            long folderId = EwsTestAccounts.syncFolders(context, account, client, "Contacts");
            addGroup(resolver, "Family", null, 0);
            addGroup(resolver, "Friends", null, 0);
            String old = server.addItem("contacts", "IPM.DistList", "Old", null);
            String older = server.addItem("contacts", "IPM.DistList", "Older", null);
            addGroup(resolver, "Old", old, 1);
            addGroup(resolver, "Older", older, 1);

            ContactsUpdateOperation upload = new ContactsUpdateOperation(context,
                    Account.restoreAccount(context, accountId), new Bundle(), folderId);
            upload.setService(client);
            assertTrue(upload.execute().isSuccess());

            try (Cursor c = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] {"title"}, "dirty=1", null, null)) {
                assertEquals(0, c.getCount());
            }
            assertEquals(2, server.itemIds("contacts").size());
            assertFalse(server.hasItem(old) || server.hasItem(older));
        }
    }

    @Test
    public void anEditedContactStaysDirtyWhenItsServerCopyCannotBeRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(TestTableProvider.class).create(ContactsContract.AUTHORITY);
        ContentResolver resolver = context.getContentResolver();
        EwsStubServer server = new EwsStubServer();
        long accountId = EwsTestAccounts.insert(context);
        Account account = Account.restoreAccount(context, accountId);
        EwsClient client = new EwsClient(server.getUrl(), "me@example.com", "secret", null, null);
        long folderId = EwsTestAccounts.syncFolders(context, account, client, "Contacts");
        ContentValues contact = new ContentValues();
        contact.put("account_name", "me@example.com");
        contact.put("account_type", "com.garrobex.ews");
        contact.put("sourceid", server.addItem("contacts", "IPM.Contact", "Ann", null));
        contact.put("dirty", 1);
        contact.put("deleted", 0);
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, contact));
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", rawId);
        name.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put("data1", "Ann Lee");
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        // The server is out of reach while the edit goes up.
        server.close();

        ContactsUpdateOperation upload = new ContactsUpdateOperation(context, account, new Bundle(), folderId);
        upload.setService(client);
        upload.execute();

        try (Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"dirty"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }
}
