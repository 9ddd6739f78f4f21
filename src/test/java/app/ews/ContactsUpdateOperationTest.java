package app.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import app.galsarel.provider.FolderContract;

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

    /** The contacts provider as a few plain tables, each addressed by the uri's first segment. */
    public static class Contacts extends ContentProvider {
        static SQLiteDatabase db;
        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, notes TEXT, dirty INTEGER,"
                    + " deleted INTEGER, sourceid TEXT, sync1 TEXT)");
            db.execSQL("CREATE TABLE raw_contact_entities (_id INTEGER PRIMARY KEY, dirty INTEGER)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, sourceid TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            return true;
        }
        private static String where(Uri uri, String s) {
            return uri.getPathSegments().size() < 2 ? s : "_id=" + uri.getPathSegments().get(1);
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return db.query(uri.getPathSegments().get(0), p, where(uri, s), uri.getPathSegments().size() < 2 ? a : null, null, null, o);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            return db.update(uri.getPathSegments().get(0), v, where(uri, s), uri.getPathSegments().size() < 2 ? a : null);
        }
        @Override public int delete(Uri uri, String s, String[] a) {
            return db.delete(uri.getPathSegments().get(0), where(uri, s), uri.getPathSegments().size() < 2 ? a : null);
        }
    }

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private static void addGroup(String title, String sourceId, int deleted) {
        ContentValues group = new ContentValues();
        group.put("title", title);
        group.put("dirty", 1);
        group.put("deleted", deleted);
        group.put("sourceid", sourceId);
        Contacts.db.insert("groups", null, group);
    }

    @Test
    public void everyNewAndDeletedLocalGroupIsSentInOnePass() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        try (EwsStubServer server = new EwsStubServer()) {
            long accountId = EwsTestAccounts.insert(context);
            Account account = Account.restoreAccount(context, accountId);
            EwsClient client = new EwsClient(server.getUrl(), "me@example.com", "secret", null, null);
            FolderHierarchySyncWork folders = new FolderHierarchySyncWork(context, account,
                    new android.accounts.Account("me@example.com", "com.garrobex.ews"), new Bundle());
            folders.setService(client);
            assertTrue(folders.execute().isSuccess());
            long folderId;
            try (Cursor c = context.getContentResolver().query(FolderContract.FolderColumns.folderUri, new String[] {"_id"},
                    "account_id=? AND name=?", new String[] {Long.toString(accountId), "Contacts"}, null)) {
                assertTrue(c.moveToFirst());
                folderId = c.getLong(0);
            }
            addGroup("Family", null, 0);
            addGroup("Friends", null, 0);
            String old = server.addItem("contacts", "IPM.DistList", "Old", null);
            String older = server.addItem("contacts", "IPM.DistList", "Older", null);
            addGroup("Old", old, 1);
            addGroup("Older", older, 1);

            ContactsUpdateOperation upload = new ContactsUpdateOperation(context,
                    Account.restoreAccount(context, accountId), new Bundle(), folderId);
            upload.setService(client);
            assertTrue(upload.execute().isSuccess());

            try (Cursor c = Contacts.db.rawQuery("SELECT title FROM groups WHERE dirty=1", null)) {
                assertEquals(0, c.getCount());
            }
            assertEquals(2, server.itemIds("contacts").size());
            assertFalse(server.hasItem(old) || server.hasItem(older));
        }
    }
}
