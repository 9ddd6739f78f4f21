package com.garrobex.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.garrobex.eas.service.EasTestAccount;
import com.garrobex.eas.service.TestTableProvider;

import exchange.stub.EasStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts sync adapter, served by its host service, brings the server's contacts into the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedContactsSyncServiceTest {

    @Test
    public void hostedContactsAdapterSyncsTheServersContactsIntoTheContactsProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Robolectric.buildContentProvider(TestTableProvider.class).create(ContactsContract.AUTHORITY);
        try (EasStubServer server = new EasStubServer()) {
            EasStubServer.Folder contacts = server.addFolder("0", "Contacts", 9);
            server.addItem(contacts, EasStubServer.node("AirSync", "ApplicationData")
                    .add("Contacts", "FirstName", "Ada").add("Contacts", "LastName", "Lovelace")
                    .add("Contacts", "MobilePhoneNumber", "555 0100"));
            EasTestAccount.create(context, server, "contacts");

            EasTestAccount.sync(Robolectric.setupService(UnifiedContactsSyncService.class).getSyncAdapter(), ContactsContract.AUTHORITY);

            StringBuilder data = new StringBuilder();
            assertTrue(EasTestAccount.waitFor(() -> {
                data.setLength(0);
                try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {"mimetype", "data1", "data2", "data3"},
                        "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE sourceid=?)", new String[] {"1:2"}, "mimetype")) {
                    while (c.moveToNext()) {
                        data.append(c.getString(0)).append('=').append(c.getString(1)).append(',').append(c.getString(2))
                                .append(',').append(c.getString(3)).append(';');
                    }
                }
                return data.indexOf("phone") >= 0;
            }));
            assertEquals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "=null,Ada,Lovelace;"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "=555 0100,2,null;", data.toString());
        }
    }
}
