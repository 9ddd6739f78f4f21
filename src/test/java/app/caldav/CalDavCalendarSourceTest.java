package app.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static httpstub.HttpReplies.send;

import android.accounts.Account;
import android.net.Uri;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import app.errors.CodedException;
import app.ical.CalendarEntry;
import app.ical.ExportItem;

import dav.error.DavException;
import dav.response.MultiStatusResponse;
import dav.stub.CalDavStubServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalDavCalendarSourceTest {

    private static Calendar event(String uid) {
        Calendar calendar = new Calendar();
        calendar.getProperties().add(new ProdId("-//Test//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        VEvent event = new VEvent();
        event.getProperties().add(new Uid(uid));
        event.getProperties().add(new Summary("Lunch"));
        calendar.getComponents().add(event);
        return calendar;
    }

    private static CalDavCalendarSource source() {
        return new CalDavCalendarSource(RuntimeEnvironment.getApplication(),
                new Account("ann", "com.garrobex.dav.caldav"), 30);
    }

    @Test
    public void discoversTheCalendarThenAddsListsFetchesAndDeletesAnEvent() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            CalDavCalendarSource source = source();
            Uri home = source.discoverResourceHome(Uri.parse(server.getBaseUrl()), "ann", "secret");
            assertEquals("/calendars/ann/", home.getPath());
            List<ExportItem> calendars = source.findResources(home);
            assertEquals(1, calendars.size());
            assertEquals("Home", calendars.get(0).getName());
            assertEquals(server.getCalendarPath(), calendars.get(0).getPath());

            source.initialize(Uri.parse(server.getBaseUrl() + server.getCalendarPath()), "ann", "secret");
            Pair<String, String> added = source.toPair(new CalendarEntry(null, null, null, "uid-1", event("uid-1")));
            String href = server.getCalendarPath() + "uid-1.ics";
            assertEquals(href, added.first);
            assertEquals(server.getResources().get(href).etag, added.second);
            assertTrue(server.getResources().get(href).data.contains("SUMMARY:Lunch"));

            Map<String, String> listed = source.listResponses();
            assertEquals(Map.of(href, added.second), listed);
            assertEquals("1", source.getCtag(server.getCalendarPath()));
            List<MultiStatusResponse> fetched = source.parseResources(new String[] {href});
            assertEquals(1, fetched.size());
            assertEquals(href, fetched.get(0).getHref());
            assertTrue(source.supportsBatchUpdates());

            source.deleteResource(href);
            assertTrue(server.getResources().isEmpty());
        }
    }

    @Test
    public void anUpdateAgainstAChangedEtagFailsAndATakenNameGetsAnother() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            String taken = server.put("uid-2.ics", "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n");
            CalDavCalendarSource source = source();
            source.initialize(Uri.parse(server.getBaseUrl() + server.getCalendarPath()), "ann", "secret");

            Pair<String, String> added = source.toPair(new CalendarEntry(null, null, null, "uid-2", event("uid-2")));
            assertTrue(added.first.startsWith(server.getCalendarPath() + "uid-2-"));
            assertEquals(taken, server.getResources().get(server.getCalendarPath() + "uid-2.ics").etag);

            try {
                source.getResourcePath(new CalendarEntry(added.first, "\"stale\"", null, "uid-2", event("uid-2")));
                fail();
            } catch (Exception e) {
                assertTrue(e instanceof DavException);
            }
        }
    }

    @Test
    public void discoveryWithAWrongPasswordFailsAsAnAuthenticationFailure() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            source().discoverResourceHome(Uri.parse(server.getBaseUrl()), "ann", "wrong");
            fail();
        } catch (CodedException e) {
            assertEquals(4, e.getCode());
        }
    }

    @Test
    public void aRedirectToAnotherHostGetsThePasswordOnlyWhenItAsks() throws Exception {
        // One loopback server: named as 127.0.0.1 it redirects to itself named as localhost.
        List<String> sentToOtherHost = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = server.getAddress().getPort();
        server.createContext("/", exchange -> {
            if (exchange.getRequestHeaders().getFirst("Host").startsWith("127.0.0.1")) {
                exchange.getResponseHeaders().add("Location", "http://localhost:" + port + "/principals/ann/");
                send(exchange, 301, null, null);
            } else {
                sentToOtherHost.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dav\"");
                send(exchange, 401, null, null);
            }
        });
        server.start();
        try {
            source().discoverResourceHome(Uri.parse("http://127.0.0.1:" + port + "/dav/"), "ann", "secret");
        } catch (CodedException expected) {
        } finally {
            server.stop(0);
        }
        assertEquals("null", sentToOtherHost.get(0));
        assertTrue(sentToOtherHost.get(1).startsWith("Basic "));
    }

    @Test
    public void discoveryFollowsARedirectToAnotherPortOfTheSameHost() throws Exception {
        try (CalDavStubServer stub = new CalDavStubServer("ann", "secret")) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                exchange.getResponseHeaders().add("Location", stub.getBaseUrl() + exchange.getRequestURI().getPath());
                send(exchange, 301, null, null);
            });
            server.start();
            try {
                Uri home = source().discoverResourceHome(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort()), "ann", "secret");
                assertEquals(stub.getBaseUrl() + "/calendars/ann/", home.toString());
            } finally {
                server.stop(0);
            }
        }
    }
}
