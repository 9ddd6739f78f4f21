package com.garrobex.datagraph.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import content.batch.ContentSyncManager;
import crypto.BatchExecutor;
import crypto.OperationBatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataGraphProviderTest {

    private static Cursor query(ContentResolver resolver) {
        return resolver.query(DatagraphContract.entityUri, new String[] {"primary_text"}, "uri=?",
                new String[] {"content://com.garrobex.message.provider/message/5"}, null);
    }

    @Test
    public void entityRowsAreInsertedQueriedUpdatedAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("uri", "content://com.garrobex.message.provider/message/5");
        values.put("account_id", 1L);
        values.put("duid", 5L);
        values.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        values.put("primary_text", "Ann");
        Uri row = resolver.insert(DatagraphContract.entityUri, values);
        assertNotNull(row);
        try (Cursor cursor = query(resolver)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Ann", cursor.getString(0));
        }

        values.clear();
        values.put("primary_text", "Ann Lee");
        assertEquals(1, resolver.update(DatagraphContract.entityUri, values, "uri=?",
                new String[] {"content://com.garrobex.message.provider/message/5"}));
        try (Cursor cursor = query(resolver)) {
            cursor.moveToFirst();
            assertEquals("Ann Lee", cursor.getString(0));
        }

        assertEquals(1, resolver.delete(DatagraphContract.entityUri, "uri=?",
                new String[] {"content://com.garrobex.message.provider/message/5"}));
        try (Cursor cursor = query(resolver)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void linkedEntitiesWithoutSelectionListEveryEntity() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("uri", "content://com.garrobex.message.provider/message/6");
        values.put("account_id", 1L);
        values.put("duid", 6L);
        values.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
        values.put("primary_text", "Bo");
        assertNotNull(resolver.insert(DatagraphContract.entityUri, values));
        try (Cursor cursor = resolver.query(DatagraphContract.linkedEntityUri,
                new String[] {"primary_text", "parent_entity_uri"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Bo", cursor.getString(0));
        }
    }

    @Test
    public void publishBatchWithItsSeparatorAndAnchorIsApplied() throws Exception {
        // As ContentSyncManager.publish builds it: a separator delete on the sync uri after each
        // handled operation, then the account's anchor.
        OperationBatch batch = new OperationBatch();
        batch.addDeleteUriNoCheck(DatagraphContract.SyncContract.syncUri);
        new ContentSyncManager(RuntimeEnvironment.getApplication(), "com.garrobex.datagraph.provider",
                "HLContentSyncLog", "account_id", "anchor_id", null, false)
                .addAnchorOperation(batch, DatagraphContract.SyncContract.syncUri, 1L, "8001");
        ContentProviderResult[] results = BatchExecutor.executeBatch(
                RuntimeEnvironment.getApplication().getContentResolver(), "com.garrobex.datagraph.provider",
                batch.getOperations());
        assertEquals(2, results.length);
        assertEquals(Integer.valueOf(0), results[0].count);
        assertNotNull(results[1].uri);
    }

    @Test
    public void entitiesOfASenderAreListedWithoutSelection() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 7; i <= 8; i++) {
            ContentValues values = new ContentValues();
            values.put("uri", "content://com.garrobex.message.provider/message/" + i);
            values.put("account_id", 1L);
            values.put("duid", (long) i);
            values.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-message");
            values.put("primary_text", "Cy" + i);
            values.put("sender_id", "s" + i);
            assertNotNull(resolver.insert(DatagraphContract.entityUri, values));
        }
        Uri bySender = DatagraphContract.entityUri.buildUpon().appendQueryParameter("senderId", "s8").build();
        try (Cursor cursor = resolver.query(bySender, new String[] {"primary_text"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Cy8", cursor.getString(0));
        }
        try (Cursor cursor = resolver.query(bySender, new String[] {"primary_text"}, "account_id=?", new String[]{"1"}, null)) {
            assertEquals(1, cursor.getCount());
        }
        Uri complex = bySender.buildUpon().appendQueryParameter("queryMode", "2").build();
        try (Cursor cursor = resolver.query(complex, new String[] {"_id", "primary_text"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }
}
