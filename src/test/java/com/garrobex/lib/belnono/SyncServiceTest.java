package com.garrobex.lib.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;

import app.sync.SyncAdapter;

import com.garrobex.caldav.TestCalendarProvider;
import com.garrobex.concierge.ConciergeContract;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
            + "BEGIN:VEVENT\r\nUID:holiday-1\r\nDTSTAMP:20260101T000000Z\r\nDTSTART:20260704T100000Z\r\n"
            + "DTEND:20260704T110000Z\r\nSUMMARY:Parade\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    @Test
    public void syncStoresTheFeedsEventsInTheAccountsCalendar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        Robolectric.setupContentProvider(TestCalendarProvider.class, CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Holidays");
        long calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));

        // A public feed on this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/holidays.ics", exchange -> {
            if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            byte[] body = ICS.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/calendar; charset=utf-8");
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/holidays.ics";
            Account account = new Account("Holidays", "com.garrobex.subscribed_calendar");
            Bundle userData = new Bundle();
            userData.putString("url", url);
            userData.putString("httpUrl", url);
            userData.putString("id", Long.toString(calendarId));
            AccountManager manager = AccountManager.get(app);
            manager.addAccountExplicitly(account, null, userData);

            SyncService service = Robolectric.setupService(SyncService.class);
            assertNotNull(service.onBind(null));
            Field adapter = SyncService.class.getDeclaredField("syncAdapter");
            adapter.setAccessible(true);
            SyncResult result = new SyncResult();
            ((SyncAdapter) adapter.get(null)).onPerformSync(account, new Bundle(), CalendarContract.AUTHORITY, null, result);

            assertFalse(result.toString(), result.hasError());
            try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[] {CalendarContract.Events.TITLE, CalendarContract.Events.CALENDAR_ID}, null, null, null)) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                assertEquals("Parade", c.getString(0));
                assertEquals(calendarId, c.getLong(1));
            }
            assertEquals("\"v1\"", manager.getUserData(account, "etag"));

            // The next sync sends the stored ETag; an unchanged feed leaves the events as they are.
            SyncResult again = new SyncResult();
            ((SyncAdapter) adapter.get(null)).onPerformSync(account, new Bundle(), CalendarContract.AUTHORITY, null, again);
            assertFalse(again.hasError());
            try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
                assertEquals(1, c.getCount());
            }
        } finally {
            server.stop(0);
        }
    }
}
