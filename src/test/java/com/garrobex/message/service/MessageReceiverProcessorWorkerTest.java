package com.garrobex.message.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverProcessorWorkerTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private static ListenableWorker.Result run(Context context, Intent intent) {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(),
                PimBroadcastProcessorBase.buildInputData(intent).build(), Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        return new MessageReceiverProcessorWorker(context, parameters).doWork();
    }

    private static int folderCount(ContentResolver resolver) {
        try (Cursor cursor = resolver.query(FolderContract.FolderColumns.folderUri, new String[] {"_id"},
                "account_id=?", new String[] {"7"}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void deletedAccountIsRemovedFromTheMessageStore() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "7", null);
        ContentValues folder = new ContentValues();
        folder.put("account_id", 7L);
        folder.put("name", "Inbox");
        resolver.insert(FolderContract.FolderColumns.folderUri, folder);
        assertEquals(1, folderCount(resolver));

        Intent intent = new Intent("com.garrobex.intent.action.PIM_ACCOUNT_PROVIDER_CHANGED");
        intent.setDataAndType(Uri.parse(AccountsContract.CONTENT_URI + "/7?operation=delete"), AccountsContract.ACCOUNT_TYPE);
        assertEquals(ListenableWorker.Result.success(), run(context, intent));
        assertEquals(0, folderCount(resolver));
    }
}
