package com.garrobex.message.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import com.garrobex.datagraph.provider.DatagraphContract;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageProviderTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static long insertFolder(ContentResolver resolver) {
        ContentValues folder = new ContentValues();
        folder.put("account_id", 1L);
        folder.put("name", "Inbox");
        return ContentUris.parseId(resolver.insert(FolderContract.FolderColumns.folderUri, folder));
    }

    /** Adds account 1 and a message in a new folder. */
    private static Uri insertPlainMessage(ContentResolver resolver) {
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("folder_id", insertFolder(resolver));
        values.put("state", 0L);
        return resolver.insert(MessageContract.MessageTable.CONTENT_URI, values);
    }

    @Test
    public void messageRowsAreInsertedQueriedUpdatedAndDeleted() {
        ContentResolver resolver = resolver();
        assertNotNull(resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null));
        long folderId = insertFolder(resolver);

        Uri messages = MessageContract.MessageTable.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("folder_id", folderId);
        values.put("subject", "Lunch");
        values.put("state", 0L);
        Uri row = resolver.insert(messages, values);
        assertNotNull(row);

        try (Cursor cursor = resolver.query(row, new String[] {"subject", "folder_id"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Lunch", cursor.getString(0));
            assertEquals(folderId, cursor.getLong(1));
        }

        values.clear();
        values.put("subject", "Dinner");
        assertEquals(1, resolver.update(row, values, null, null));
        try (Cursor cursor = resolver.query(row, new String[] {"subject"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Dinner", cursor.getString(0));
        }

        // A user delete only marks the row; the sync adapter's delete removes it.
        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor cursor = resolver.query(row, new String[] {"deleted", "dirty"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
            assertEquals(1, cursor.getInt(1));
        }
        Uri syncRow = row.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        assertEquals(1, resolver.delete(syncRow, null, null));
        try (Cursor cursor = resolver.query(row, new String[] {"_id"}, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void anUpdateReportsTheRowsItChanged() {
        ContentResolver resolver = resolver();
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        long folderId = insertFolder(resolver);
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("folder_id", folderId);
        values.put("subject", "Lunch");
        values.put("state", 0L);
        resolver.insert(MessageContract.MessageTable.CONTENT_URI, values);
        resolver.insert(MessageContract.MessageTable.CONTENT_URI, values);

        values.clear();
        values.put("subject", "Dinner");
        assertEquals(2, resolver.update(MessageContract.MessageTable.CONTENT_URI, values,
                "folder_id=?", new String[] {Long.toString(folderId)}));
        assertEquals(0, resolver.update(MessageContract.MessageTable.CONTENT_URI, values,
                "subject=?", new String[] {"Breakfast"}));
    }

    @Test
    public void aContactWithoutNameIsListedByItsAddress() {
        MatrixCursor contacts = new MatrixCursor(new String[] {"name", "address"});
        contacts.addRow(new Object[] {null, "ann@example.com"});
        contacts.addRow(new Object[] {"Bob", "bob@example.com"});
        assertEquals("2,ann@example.com, Bob", ConversationQueries.buildNameList(contacts, 10));
    }

    @Test
    public void messageWithoutFolderIsRefused() {
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("subject", "No folder");
        assertThrows(IllegalArgumentException.class,
                () -> resolver().insert(MessageContract.MessageTable.CONTENT_URI, values));
    }

    @Test
    public void messagesAreSelectedByTheirConversationUri() throws InterruptedException {
        ContentResolver resolver = resolver();
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        long folderId = insertFolder(resolver);
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("folder_id", folderId);
        values.put("subject", "Lunch");
        values.put("state", 0L);
        values.put("hidden", 0);
        long id = ContentUris.parseId(resolver.insert(MessageContract.MessageTable.CONTENT_URI, values));

        // The selection column's name ends in a mapped alias (entity_uri); only the whole name is an alias.
        String[] projection = {"_id", "conversation_entity_uri", "timestamp"};
        // The change-log processor groups the new message into a conversation on its own thread.
        String conversationUri = null;
        for (int i = 0; i < 100 && conversationUri == null; i++) {
            resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_process_changelog", null, null);
            try (Cursor cursor = resolver.query(MessageContract.MessageTable.CONTENT_URI, projection, "_id=?",
                    new String[] {Long.toString(id)}, null)) {
                cursor.moveToFirst();
                conversationUri = cursor.getString(1);
            }
            if (conversationUri == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull(conversationUri);
        try (Cursor cursor = resolver.query(MessageContract.MessageTable.CONTENT_URI, projection,
                "conversation_entity_uri IN (?)", new String[] {conversationUri}, "timestamp DESC")) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(id, cursor.getLong(0));
        }
    }

    @Test
    public void insertedMessageLandsAsAnEntityInTheDataGraph() throws InterruptedException {
        ContentResolver resolver = resolver();
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("folder_id", insertFolder(resolver));
        values.put("subject", "Lunch");
        values.put("state", 0L);
        values.put("hidden", 0);
        // The graph's entity rows need a mime type; the sync adapters give each message one.
        values.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        Uri row = resolver.insert(MessageContract.MessageTable.CONTENT_URI, values);
        // The change-log processor publishes the message to the data graph on its own thread.
        int count = 0;
        for (int i = 0; i < 100 && count == 0; i++) {
            resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_process_changelog", null, null);
            try (Cursor cursor = resolver.query(DatagraphContract.entityUri, new String[] {"_id"},
                    "uri=?", new String[] {row.toString()}, null)) {
                count = cursor.getCount();
            }
            if (count == 0) {
                Thread.sleep(50);
            }
        }
        assertEquals(1, count);
    }

    @Test
    public void theSizeColumnReadsAsText() {
        ContentResolver resolver = resolver();
        Uri row = insertPlainMessage(resolver);
        try (Cursor cursor = resolver.query(row, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            cursor.moveToFirst();
            int size = cursor.getColumnIndex(OpenableColumns.SIZE);
            assertFalse(cursor.isNull(size));
            assertEquals(String.valueOf(cursor.getLong(size)), cursor.getString(size));
        }
    }

    @Test
    public void aLongPlainBodyIsStoredWhole() throws Exception {
        PackageInfo hub = new PackageInfo();
        hub.packageName = "com.garrobex.hub";
        hub.versionName = "3.2.1";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hub);
        ContentResolver resolver = resolver();
        Uri message = insertPlainMessage(resolver);
        ContentValues body = new ContentValues();
        body.put("account_id", 1L);
        body.put("message_id", ContentUris.parseId(message));
        body.put("type", 0);
        body.put("data", new byte[600000]);
        Uri row = resolver.insert(MessageContract.BodyTable.CONTENT_URI, body);
        try (Cursor cursor = resolver.query(row, new String[] {"message_body_uri"}, null, null, null)) {
            cursor.moveToFirst();
            try (InputStream in = resolver.openInputStream(Uri.parse(cursor.getString(0)))) {
                assertEquals(600000, in.readAllBytes().length);
            }
        }
    }

    @Test
    public void readyBatchesWithoutChangesAreCleanedUp() {
        MessageProvider provider = (MessageProvider) resolver()
                .acquireContentProviderClient(MessageContract.Messages.CONTENT_URI).getLocalContentProvider();
        MessageProvider2 helper = provider.dbHelper;
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.markBatchReady(db, helper.createBatch(db, 0L));
        helper.markBatchReady(db, helper.createBatch(db, 0L));

        helper.cleanUpEmptyBatches(db);
        try (Cursor cursor = helper.queryUnusedBatches(db)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void ftsRowsAreDeletedForAnIdListThatStartsWithNull() {
        try (SQLiteDatabase db = SQLiteDatabase.create(null)) {
            db.execSQL("CREATE TABLE FtsSearch (docid INTEGER)");
            db.execSQL("INSERT INTO FtsSearch (docid) VALUES (5)");
            MessageFtsHelper.deleteFtsRows(db, new ArrayList<>(Arrays.asList(null, 5L)));
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "FtsSearch"));
        }
    }
}
