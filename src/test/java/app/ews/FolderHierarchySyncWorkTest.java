package app.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import app.galsarel.provider.FolderContract;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.provider.ChangeLogExecutors;

import exchange.ews.EwsClient;
import exchange.stub.EwsStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The folder hierarchy job reads the server's folders into the folder provider and keeps the sync state. */
@RunWith(RobolectricTestRunner.class)
public class FolderHierarchySyncWorkTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void serversFoldersLandInTheProviderWithTheirTypes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        try (EwsStubServer server = new EwsStubServer()) {
            long accountId = EwsTestAccounts.insert(context);
            Account account = Account.restoreAccount(context, accountId);

            FolderHierarchySyncWork work = new FolderHierarchySyncWork(context, account,
                    new android.accounts.Account("me@example.com", "com.garrobex.ews"), new Bundle());
            work.setService(new EwsClient(server.getUrl(), "me@example.com", "secret", null, null));
            assertTrue(work.execute().isSuccess());

            try (Cursor c = resolver.query(FolderContract.FolderColumns.folderUri, new String[] {"remote_id", "type"},
                    "account_id=? AND name=?", new String[] {Long.toString(accountId), "Inbox"}, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(server.folderId("inbox"), c.getString(0));
                assertEquals(1, c.getInt(1));
            }
            assertEquals("10", Account.restoreAccount(context, accountId).syncKey);
        }
    }
}
