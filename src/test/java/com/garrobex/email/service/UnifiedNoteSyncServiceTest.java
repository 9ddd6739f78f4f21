package com.garrobex.email.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.eas.service.EasTestAccount;
import com.garrobex.note.provider.NoteContract;

import exchange.stub.EasStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notes sync adapter, served by its host service, brings the server's notes into the note
 * provider (the notes app is freshly installed, so its licence is on trial).
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedNoteSyncServiceTest {

    @Test
    public void hostedNotesAdapterSyncsTheServersNotesIntoTheNoteProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        EasTestAccount.installApp(context, "com.garrobex.notes");
        try (EasStubServer server = new EasStubServer()) {
            EasStubServer.Folder notes = server.addFolder("0", "Notes", 10);
            server.addItem(notes, EasStubServer.node("AirSync", "ApplicationData").add("Notes", "Subject", "Groceries"));
            EasTestAccount.create(context, server, "notes");

            EasTestAccount.sync(Robolectric.setupService(UnifiedNoteSyncService.class).getSyncAdapter(), "com.garrobex.note.provider");

            assertEquals("Groceries", EasTestAccount.waitForValue(() -> {
                try (Cursor c = resolver.query(NoteContract.NOTES_URI, new String[] {"subject"}, "syncServerId=?", new String[] {"1:2"}, null)) {
                    return c != null && c.moveToFirst() ? c.getString(0) : null;
                }
            }));
        }
    }
}
