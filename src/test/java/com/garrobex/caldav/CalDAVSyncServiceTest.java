package com.garrobex.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.garrobex.concierge.ConciergeContract;

import dav.stub.CalDavStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalDAVSyncServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("ann", "com.garrobex.dav.caldav");

    /** A CalDAV account on the stub server, as setup leaves it (made on the first call), then one sync. */
    private void sync(CalDavStubServer server) {
        if (AccountManager.get(app).getAccountsByType(account.type).length == 0) {
            addAccount(server);
        }
        ServiceController<CalDAVSyncService> service = Robolectric.buildService(CalDAVSyncService.class).create();
        try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(CalendarContract.AUTHORITY)) {
            service.get().getSyncAdapter().onPerformSync(account, new Bundle(), CalendarContract.AUTHORITY, client, new SyncResult());
        }
        service.destroy();
    }

    private void addAccount(CalDavStubServer server) {
        com.garrobex.dav.provider.contract.Account davAccount = new com.garrobex.dav.provider.contract.Account();
        davAccount.setEmailAddress("ann");
        davAccount.setCredentials("ann", "secret");
        davAccount.setAccountType("com.garrobex.dav.caldav");
        davAccount.pimAccountId = 7L;
        davAccount.insert(app);
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, "secret", null);
        accountManager.setUserData(account, "caldav_host", server.getBaseUrl());
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
    }

    @Before
    public void setUp() {
        // ical4j keeps to its bundled zone definitions instead of asking tzurl.org.
        System.setProperty("net.fortuna.ical4j.timezone.update.enabled", "false");
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        Robolectric.setupContentProvider(TestCalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Test
    public void syncPullsTheServersEventsIntoTheCalendarProvider() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            server.put("standup.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n"
                    + "BEGIN:VEVENT\r\nUID:standup-1\r\nSUMMARY:Standup\r\nLOCATION:Room 4\r\n"
                    + "DTSTART:20260105T090000Z\r\nDTEND:20260105T091500Z\r\nTRANSP:OPAQUE\r\n"
                    + "ORGANIZER;CN=Bob:mailto:bob@example.com\r\n"
                    + "ATTENDEE;PARTSTAT=ACCEPTED;ROLE=REQ-PARTICIPANT:mailto:ann@example.com\r\n"
                    + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT10M\r\nEND:VALARM\r\n"
                    + "END:VEVENT\r\nEND:VCALENDAR\r\n");
            sync(server);

            ContentResolver resolver = app.getContentResolver();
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

    @Test
    public void syncUploadsAnEventAddedOnTheDevice() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            ContentResolver resolver = app.getContentResolver();
            ContentValues calendar = new ContentValues();
            calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
            calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
            calendar.put(CalendarContract.Calendars._SYNC_ID, server.getCalendarPath());
            long calendarId = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar));
            ContentValues event = new ContentValues();
            event.put(Events.CALENDAR_ID, calendarId);
            event.put(Events.TITLE, "Lunch");
            event.put(Events.DTSTART, 1767610800000L);
            event.put(Events.DTEND, 1767614400000L);
            event.put(Events.EVENT_TIMEZONE, "Europe/Paris");
            event.put(Events.ALL_DAY, 0);
            event.put(Events.UID_2445, "lunch-1");
            event.put(Events.DIRTY, 1);
            long eventId = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, event));
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminder.put(CalendarContract.Reminders.MINUTES, 15);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);

            sync(server);

            String href = server.getCalendarPath() + "lunch-1.ics";
            String data = server.getResources().get(href).data;
            assertTrue(data, data.contains("SUMMARY:Lunch"));
            assertTrue(data, data.contains("UID:lunch-1"));
            assertTrue(data, data.contains("DTSTART;TZID=Europe/Paris:20260105T120000"));
            assertTrue(data, data.contains("DTEND;TZID=Europe/Paris:20260105T130000"));
            assertTrue(data, data.contains("TRIGGER;RELATED=START:-PT15M"));
            assertTrue(data, data.contains("BEGIN:VTIMEZONE"));
            try (Cursor row = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
                    new String[] {Events._SYNC_ID, Events.SYNC_DATA1, Events.DIRTY}, null, null, null)) {
                row.moveToFirst();
                assertEquals(href, row.getString(0));
                assertEquals(server.getResources().get(href).etag, row.getString(1));
                assertEquals(0, row.getInt(2));
            }
        }
    }

    private static String event(String uid, String summary) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nSUMMARY:" + summary
                + "\r\nDTSTART:20260106T100000Z\r\nDTEND:20260106T110000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    @Test
    public void syncPushesAnEditedEventAndRemovesADeletedOne() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            server.put("a.ics", event("a", "Alpha"));
            server.put("b.ics", event("b", "Beta"));
            sync(server);
            ContentResolver resolver = app.getContentResolver();
            ContentValues edit = new ContentValues();
            edit.put(Events.TITLE, "Alpha 2");
            edit.put(Events.DIRTY, 1);
            assertEquals(1, resolver.update(Events.CONTENT_URI, edit, "uid2445=?", new String[] {"a"}));
            ContentValues delete = new ContentValues();
            delete.put(Events.DELETED, 1);
            delete.put(Events.DIRTY, 1);
            assertEquals(1, resolver.update(Events.CONTENT_URI, delete, "uid2445=?", new String[] {"b"}));

            sync(server);

            String a = server.getCalendarPath() + "a.ics";
            assertTrue(server.getResources().get(a).data.contains("SUMMARY:Alpha 2"));
            assertFalse(server.getResources().containsKey(server.getCalendarPath() + "b.ics"));
            try (Cursor rows = resolver.query(Events.CONTENT_URI, new String[] {Events.UID_2445, Events.SYNC_DATA1, Events.DIRTY},
                    null, null, null)) {
                assertEquals(1, rows.getCount());
                rows.moveToFirst();
                assertEquals("a", rows.getString(0));
                assertEquals(server.getResources().get(a).etag, rows.getString(1));
                assertEquals(0, rows.getInt(2));
            }
        }
    }
}
