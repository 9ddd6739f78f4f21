package com.garrobex.email.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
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
            EasTestAccount.create(context, server, "calendar");

            EasTestAccount.sync(Robolectric.setupService(UnifiedCalendarSyncService.class).getSyncAdapter(), CalendarContract.AUTHORITY);

            assertEquals("Planning|Room 1|1893834000000", EasTestAccount.waitForValue(() -> {
                try (Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, new String[] {"title", "eventLocation", "dtstart"},
                        "_sync_id=?", new String[] {"1:2"}, null)) {
                    return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2) : null;
                }
            }));
        }
    }
}
