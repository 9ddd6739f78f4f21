package com.garrobex.email.service;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import app.galsarel.provider.MessageContract;

import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;

import exchange.stub.EasStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The notes sync adapter, served by its host service, starts the account's sync against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedNoteSyncServiceTest {

    @Test
    public void hostedNotesAdapterSyncsTheAccountWithItsServer() throws Exception {
        TestKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.init(context);
        ContentResolver resolver = context.getContentResolver();
        try (EasStubServer server = new EasStubServer()) {
            server.addFolder("0", "Notes", 10);
            HostAuth host = new HostAuth();
            host.setConnection("eas", server.host(), 80, 0, 0);
            host.setLogin("eas@127.0.0.1", "secret");
            long hostId = ContentUris.parseId(resolver.insert(HostAuth.CONTENT_URI, host.toContentValues()));
            ContentValues values = new ContentValues();
            values.put("displayName", "Eas");
            values.put("emailAddress", "eas@127.0.0.1");
            values.put("hostAuthKeyRecv", hostId);
            long accountId = ContentUris.parseId(resolver.insert(Account.accountUri, values));
            resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(accountId), null);

            Robolectric.setupService(EmailSyncAdapterService.class);
            UnifiedNoteSyncService service = Robolectric.setupService(UnifiedNoteSyncService.class);
            service.getSyncAdapter().onPerformSync(new android.accounts.Account("eas@127.0.0.1", "com.garrobex.email.unified"),
                    new Bundle(), "com.garrobex.note.provider", null, new SyncResult());

            for (int i = 0; i < 200 && !server.commands().contains("FolderSync"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            EmailSyncAdapterService.getSyncManager().stopAllUserSyncs();
            assertTrue(server.commands().contains("FolderSync"));
        }
    }
}
