package app.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import app.galsarel.provider.FolderContract;
import app.job.TaskResult;

import com.garrobex.eas.service.TestTableProvider;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.provider.ChangeLogExecutors;

import exchange.ews.EwsClient;
import exchange.stub.EwsStubServer;

import folder.util.FolderUtils;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The folder sync job applies the server's changes of one folder. */
@RunWith(RobolectricTestRunner.class)
public class SyncFolderCommandTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void aStoredDistributionListReportedAsCreatedIsStillResolved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(TestTableProvider.class).create(ContactsContract.AUTHORITY);
        ContentResolver resolver = context.getContentResolver();
        try (EwsStubServer server = new EwsStubServer()) {
            long accountId = EwsTestAccounts.insert(context);
            Account account = Account.restoreAccount(context, accountId);
            EwsClient client = new EwsClient(server.getUrl(), "me@example.com", "secret", null, null);
            FolderHierarchySyncWork folders = new FolderHierarchySyncWork(context, account,
                    new android.accounts.Account("me@example.com", "com.garrobex.ews"), new Bundle());
            folders.setService(client);
            assertTrue(folders.execute().isSuccess());
            long folderId;
            try (Cursor c = resolver.query(FolderContract.FolderColumns.folderUri, new String[] {"_id"},
                    "account_id=? AND name=?", new String[] {Long.toString(accountId), "Contacts"}, null)) {
                assertTrue(c.moveToFirst());
                folderId = c.getLong(0);
            }
            // The list is stored already, as after an earlier sync; a first sync reports it as created.
            String list = server.addItem("contacts", "IPM.DistList", "Team", null);
            ContentValues group = new ContentValues();
            group.put("title", "Team");
            group.put("sourceid", list);
            resolver.insert(ContactsContract.Groups.CONTENT_URI, group);

            SyncFolderCommand sync = new SyncFolderCommand(context, account,
                    FolderUtils.createFolderSyncBundle(folderId, 0), folderId);
            sync.setService(client);
            TaskResult result = sync.execute();
            assertTrue(result.isSuccess());
            assertEquals(Collections.singletonList(list), result.extras.getStringArrayList("__pdl_remote_ids__"));
        }
    }
}
