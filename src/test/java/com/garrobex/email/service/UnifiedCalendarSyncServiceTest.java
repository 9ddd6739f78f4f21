package com.garrobex.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.garrobex.eas.service.EasTestAccount;
import com.garrobex.eas.service.TestTableProvider;

import exchange.stub.EasStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calendar sync adapter, served by its host service, brings the server's events into the calendar provider. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedCalendarSyncServiceTest {

    @Test
    public void hostedCalendarAdapterSyncsTheServersEventsIntoTheCalendar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Robolectric.buildContentProvider(TestTableProvider.class).create(CalendarContract.AUTHORITY);
        try (EasStubServer server = new EasStubServer()) {
            EasStubServer.Folder calendar = server.addFolder("0", "Calendar", 8);
            server.addItem(calendar, EasStubServer.node("AirSync", "ApplicationData")
                    .add("Calendar", "Subject", "Planning").add("Calendar", "Location", "Room 1")
                    .add("Calendar", "StartTime", "20300105T090000Z").add("Calendar", "EndTime", "20300105T100000Z"));
            Bundle setup = new Bundle();
            setup.putBoolean("calendar_supported", true);
            setup.putBoolean("calendar_enabled", true);
            EasTestAccount.create(context, server, setup);

            EasTestAccount.sync(Robolectric.setupService(UnifiedCalendarSyncService.class).getSyncAdapter(), CalendarContract.AUTHORITY);

            String[] event = new String[1];
            assertTrue(EasTestAccount.waitFor(() -> {
                try (Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, new String[] {"title", "eventLocation", "dtstart"},
                        "_sync_id=?", new String[] {"1:2"}, null)) {
                    event[0] = c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2) : null;
                }
                return event[0] != null;
            }));
            assertEquals("Planning|Room 1|1893834000000", event[0]);
        }
    }
}
