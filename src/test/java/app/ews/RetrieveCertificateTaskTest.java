package app.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;

import app.galsarel.provider.CertificateContract.StatusContract;

import com.garrobex.email.provider.contract.Account;

import exchange.ews.EwsClient;
import exchange.stub.EwsStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The retrieve-certificate job resolves each address against the server's directory and hands
 * what the directory holds for it to the certificate provider. (The provider parses a real
 * certificate with the platform's native trust library, which the host lacks, so the directory
 * entry here carries an empty certificate, which the provider records as status 7.)
 */
@RunWith(RobolectricTestRunner.class)
public class RetrieveCertificateTaskTest {

    @Test
    public void recordsTheDirectoryAnswerForEachResolvedAddress() throws Exception {
        try (EwsStubServer server = new EwsStubServer()) {
            server.addDirectoryUser("signer@example.com", new byte[0]);
            Account account = new Account();
            account.id = 5;
            account.emailAddress = "me@example.com";
            Bundle arguments = new Bundle();
            arguments.putString("QueryID", "q1");
            arguments.putString("ResolveRecipientsCertificatesEmailList", "signer@example.com;nobody@example.com");
            RetrieveCertificateTask task = new RetrieveCertificateTask(RuntimeEnvironment.getApplication(), account, arguments);
            task.setService(new EwsClient(server.getUrl(), "me@example.com", "secret", null, null));

            assertTrue(task.execute().isSuccess());

            try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                    StatusContract.statusUri, new String[] {"email", "response_status"}, null, null, null)) {
                assertEquals(1, cursor.getCount());
                assertTrue(cursor.moveToFirst());
                assertEquals("signer@example.com", cursor.getString(0));
                assertEquals(7, cursor.getInt(1));
            }
            assertEquals(2, server.getRequests().size());
        }
    }
}
