package com.garrobex.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.concierge.ConciergeContract;

import dav.stub.CalDavStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalDAVSyncServiceTest {

    @Test
    public void syncPullsTheServersEventsIntoTheCalendarProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        Robolectric.setupContentProvider(TestCalendarProvider.class, CalendarContract.AUTHORITY);
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            server.put("standup.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n"
                    + "BEGIN:VEVENT\r\nUID:standup-1\r\nSUMMARY:Standup\r\nLOCATION:Room 4\r\n"
                    + "DTSTART:20260105T090000Z\r\nDTEND:20260105T091500Z\r\nTRANSP:OPAQUE\r\n"
                    + "ORGANIZER;CN=Bob:mailto:bob@example.com\r\n"
                    + "ATTENDEE;PARTSTAT=ACCEPTED;ROLE=REQ-PARTICIPANT:mailto:ann@example.com\r\n"
                    + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT10M\r\nEND:VALARM\r\n"
                    + "END:VEVENT\r\nEND:VCALENDAR\r\n");
            com.garrobex.dav.provider.contract.Account davAccount = new com.garrobex.dav.provider.contract.Account();
            davAccount.setEmailAddress("ann");
            davAccount.setCredentials("ann", "secret");
            davAccount.setAccountType("com.garrobex.dav.caldav");
            davAccount.pimAccountId = 7L;
            davAccount.insert2(app);
            Account account = new Account("ann", "com.garrobex.dav.caldav");
            AccountManager accountManager = AccountManager.get(app);
            accountManager.addAccountExplicitly(account, "secret", null);
            accountManager.setUserData(account, "caldav_host", server.getBaseUrl());
            ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);

            CalDAVSyncService service = Robolectric.buildService(CalDAVSyncService.class).create().get();
            ContentResolver resolver = app.getContentResolver();
            try (ContentProviderClient client = resolver.acquireContentProviderClient(CalendarContract.AUTHORITY)) {
                service.getSyncAdapter().onPerformSync(account, new Bundle(), CalendarContract.AUTHORITY, client, new SyncResult());
            }

            try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                    new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars._SYNC_ID, CalendarContract.Calendars.NAME},
                    null, null, null)) {
                assertEquals(1, calendars.getCount());
                calendars.moveToFirst();
                assertEquals(server.getCalendarPath(), calendars.getString(1));
                assertEquals("Home", calendars.getString(2));
            }
            try (Cursor events = resolver.query(Events.CONTENT_URI, new String[] {Events.TITLE, Events.EVENT_LOCATION,
                    Events.DTSTART, Events.DTEND, Events._SYNC_ID, Events.SYNC_DATA1, Events.AVAILABILITY, Events.ORGANIZER, Events._ID},
                    null, null, null)) {
                assertEquals(1, events.getCount());
                events.moveToFirst();
                assertEquals("Standup", events.getString(0));
                assertEquals("Room 4", events.getString(1));
                assertEquals(1767603600000L, events.getLong(2));
                assertEquals(1767604500000L, events.getLong(3));
                assertEquals(server.getCalendarPath() + "standup.ics", events.getString(4));
                assertEquals(server.getResources().get(events.getString(4)).etag, events.getString(5));
                assertEquals(Events.AVAILABILITY_BUSY, events.getInt(6));
                assertEquals("bob@example.com", events.getString(7));
                String id = events.getString(8);
                try (Cursor reminders = resolver.query(CalendarContract.Reminders.CONTENT_URI,
                        new String[] {CalendarContract.Reminders.MINUTES}, "event_id=?", new String[] {id}, null)) {
                    assertTrue(reminders.moveToFirst());
                    assertEquals(10, reminders.getInt(0));
                }
                try (Cursor attendees = resolver.query(CalendarContract.Attendees.CONTENT_URI,
                        new String[] {CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_STATUS},
                        "event_id=?", new String[] {id}, null)) {
                    assertTrue(attendees.moveToFirst());
                    assertEquals("ann@example.com", attendees.getString(0));
                    assertEquals(CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED, attendees.getInt(1));
                }
            }
        }
    }
}
