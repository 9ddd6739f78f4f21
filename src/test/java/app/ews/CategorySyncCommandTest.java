package app.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import app.galsarel.provider.AccountContract;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.provider.ChangeLogExecutors;

import exchange.ews.EwsClient;
import exchange.stub.EwsStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The category job mirrors the mailbox's master category list into the category provider. */
@RunWith(RobolectricTestRunner.class)
public class CategorySyncCommandTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void theServersCategoriesLandInTheProviderWithTheirColours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        try (EwsStubServer server = new EwsStubServer()) {
            server.addCategory("Travel", 7);
            server.addCategory("Family", 4);
            long accountId = EwsTestAccounts.insert(context);
            // The message provider knows the account by its PIM account id.
            ContentValues pim = new ContentValues();
            pim.put("pimAccountId", accountId);
            resolver.update(ContentUris.withAppendedId(Account.accountUri, accountId), pim, null, null);

            CategorySyncCommand command = new CategorySyncCommand(context, Account.restoreAccount(context, accountId), new Bundle());
            command.setService(new EwsClient(server.getUrl(), "me@example.com", "secret", null, null));
            assertTrue(command.execute().isSuccess());

            try (Cursor c = resolver.query(AccountContract.CategoryContract.categoryUri,
                    AccountContract.CategoryContract.fullCategoryProjection, "name=?", new String[] {"Travel"}, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("BLUE", c.getString(c.getColumnIndexOrThrow("color")));
            }
        }
    }
}
