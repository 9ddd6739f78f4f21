package com.garrobex.pim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.PersistableBundle;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.galsarel.provider.TestMessages;

import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CleanupFolderJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private String column(Uri row, String column) {
        try (Cursor cursor = resolver.query(row, new String[] {column}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void aFolderNoLongerSyncedLosesItsMessagesAndSyncKey() {
        long accountId = TestMessages.account("someone@example.com", "com.example");
        android.accounts.Account syncAccount = new android.accounts.Account("someone@example.com", "com.example");
        ContentResolver.setIsSyncable(syncAccount, MessageContract.AUTHORITY, 1);

        ContentValues folder = new ContentValues();
        folder.put("account_id", accountId);
        folder.put("name", "Archive");
        folder.put("type", 1);
        folder.put("remote_id", "archive");
        folder.put("sync_enabled", 0);
        folder.put("state", 0L);
        folder.put("sync3", "42");
        Uri folderUri = resolver.insert(FolderContract.FolderColumns.folderUri, folder);
        ContentValues message = new ContentValues();
        message.put("account_id", accountId);
        message.put("folder_id", ContentUris.parseId(folderUri));
        message.put("subject", "Old");
        message.put("state", 0L);
        Uri messageUri = resolver.insert(MessageContract.MessageTable.CONTENT_URI, message);
        assertEquals("0", column(messageUri, "deleted"));

        PersistableBundle extras = new PersistableBundle();
        extras.putLong("account_id", accountId);
        extras.putString("folder_entity_uri", folderUri.toString());
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class);
        ReflectionHelpers.setField(params, "extras", extras);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            assertTrue(Robolectric.setupService(CleanupFolderJob.class).onStartJob(params));
            ShadowLooper.idleMainLooper();
        } finally {
            ShadowPausedAsyncTask.reset();
        }

        assertEquals("1", column(messageUri, "deleted"));
        assertEquals("0", column(folderUri, "sync3"));
        assertEquals(1, ShadowContentResolver.getStatus(syncAccount, MessageContract.AUTHORITY).syncRequests);
    }
}
