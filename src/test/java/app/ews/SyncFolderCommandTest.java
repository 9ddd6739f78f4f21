package app.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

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
            long folderId = EwsTestAccounts.syncFolders(context, account, client, "Contacts");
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
