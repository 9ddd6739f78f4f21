package com.garrobex.email.service;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.garrobex.eas.service.EasTestAccount;
import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;

import exchange.stub.EasStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notes sync adapter, served by its host service, starts the account's sync against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedNoteSyncServiceTest {

    @Test
    public void hostedNotesAdapterSyncsTheAccountWithItsServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (EasStubServer server = new EasStubServer()) {
            server.addFolder("0", "Notes", 10);
            EasTestAccount.create(context, server, new Bundle());

            Robolectric.setupService(EmailSyncAdapterService.class);
            UnifiedNoteSyncService service = Robolectric.setupService(UnifiedNoteSyncService.class);
            service.getSyncAdapter().onPerformSync(EasTestAccount.ANDROID_ACCOUNT,
                    new Bundle(), "com.garrobex.note.provider", null, new SyncResult());

            assertTrue(EasTestAccount.waitFor(() -> server.commands().contains("FolderSync")));
        }
    }
}
