package app.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.provider.ChangeLogExecutors;

import exchange.ews.EwsClient;
import exchange.stub.EwsStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The config job asks the server for its configuration and stores the Exchange version the server reports. */
@RunWith(RobolectricTestRunner.class)
public class ConfigOperationTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void storesTheServersVersionOnTheAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (EwsStubServer server = new EwsStubServer()) {
            long accountId = EwsTestAccounts.insert(context);

            ConfigOperation config = new ConfigOperation(context, Account.restoreAccount(context, accountId), new Bundle());
            config.setService(new EwsClient(server.getUrl(), "me@example.com", "secret", null, null));
            assertTrue(config.execute().isSuccess());

            // The server reports 15.1, which is Exchange 2016.
            assertEquals("2016", Account.restoreAccount(context, accountId).protocolVersion);
            assertTrue(server.getRequests().contains("GetServiceConfiguration"));
        }
    }
}
