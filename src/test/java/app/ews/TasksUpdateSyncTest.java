package app.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import app.galsarel.provider.UriUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.task.provider.TaskContract;

import exchange.ews.EwsClient;
import exchange.stub.EwsStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The task upload job sends the local task changes to the server and marks them clean. */
@RunWith(RobolectricTestRunner.class)
public class TasksUpdateSyncTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void anEditedTaskStaysOneRowWithTheNewChangeKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        try (EwsStubServer server = new EwsStubServer()) {
            long accountId = EwsTestAccounts.insert(context);
            Account account = Account.restoreAccount(context, accountId);
            EwsClient client = new EwsClient(server.getUrl(), "me@example.com", "secret", null, null);
            long folderId = EwsTestAccounts.syncFolders(context, account, client, "Tasks");
            String id = server.addItem("tasks", "IPM.Task", "Shopping", "milk");
            ContentValues task = new ContentValues();
            task.put("subject", "Shopping and cooking");
            task.put("body", "milk");
            task.put("accountKey", accountId);
            task.put("mailboxKey", folderId);
            task.put("syncServerId", id);
            task.put("sync2", Long.toString(folderId));
            task.put("sync4", "CK0");
            task.put("dirty", 1);
            resolver.insert(UriUtils.buildSyncUri(TaskContract.CONTENT_URI, true), task);

            TasksUpdateSync upload = new TasksUpdateSync(context, account, new Bundle(), folderId);
            upload.setService(client);
            assertTrue(upload.execute().isSuccess());

            assertEquals("Shopping and cooking", server.subject(id));
            try (Cursor c = resolver.query(UriUtils.buildSyncUri(TaskContract.CONTENT_URI, true),
                    new String[] {"dirty", "sync4"}, "syncServerId=?", new String[] {id}, null)) {
                assertEquals(1, c.getCount());
                assertTrue(c.moveToFirst());
                assertEquals(0, c.getInt(0));
                assertEquals("CK1", c.getString(1));
            }
        }
    }
}
