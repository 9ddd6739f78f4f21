package exchange.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import exchange.EndDateRange;
import exchange.MovedEvent;
import exchange.Recurrence;
import exchange.WeeklyPattern;

import org.junit.Test;

import parser.XmlStreamReaderFactory;
import xml.XmlReader;

/**
 * Push and the contact and calendar syncs rest on reading the event stream one envelope at a
 * time, and on items written for the server reading back the same.
 */
public class EwsItemModelTest {
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    private static XmlReader reader(String xml) {
        XmlReader reader = new XmlStreamReaderFactory().createReader(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        reader.nextTag();
        return reader;
    }

    private static String envelope(String message) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><m:GetStreamingEventsResponse"
                + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"" + TYPES + "\">"
                + "<m:ResponseMessages><m:GetStreamingEventsResponseMessage ResponseClass=\"Success\">"
                + "<m:ResponseCode>NoError</m:ResponseCode>" + message
                + "</m:GetStreamingEventsResponseMessage></m:ResponseMessages></m:GetStreamingEventsResponse></s:Body></s:Envelope>";
    }

    @Test
    public void eventStreamIsReadOneEnvelopeAtATimeAndItsEndClosesTheConnection() {
        InputStream stream = new ByteArrayInputStream((envelope("<m:Notifications><m:Notification>"
                + "<t:SubscriptionId>s1</t:SubscriptionId><t:MovedEvent><t:TimeStamp>2024-05-01T10:00:00Z</t:TimeStamp>"
                + "<t:ItemId Id=\"I1\"/><t:ParentFolderId Id=\"F9\"/><t:OldItemId Id=\"I0\"/>"
                + "<t:OldParentFolderId Id=\"F2\"/></t:MovedEvent></m:Notification></m:Notifications>"
                + "<m:ConnectionStatus>OK</m:ConnectionStatus>")
                + envelope("<m:ConnectionStatus>Closed</m:ConnectionStatus>")).getBytes(StandardCharsets.UTF_8));

        StreamingEventsResponse first = new StreamingEventsResponse(stream);
        MovedEvent moved = (MovedEvent) first.getNotifications().get(0).getEvents().get(0);
        assertEquals(ConnectionState.OPEN, first.getConnectionStatus());
        assertEquals("F2", moved.getOldParentId().getId());
        assertEquals("F9", moved.getNewParentId().getId());
        assertEquals(ConnectionState.CLOSED, new StreamingEventsResponse(stream).getConnectionStatus());
        assertEquals(ConnectionState.CLOSED, new StreamingEventsResponse(stream).getConnectionStatus());
    }

    @Test
    public void contactWrittenForTheServerReadsBackItsIndexedFields() {
        Contact contact = new Contact();
        contact.setGivenName("Ann");
        contact.setWorkCity("Paris");
        contact.setWorkStreet("1 Rue");
        contact.setMobilePhone("+33 6");
        contact.setEmail2Address("ann@example.com");
        contact.setEmail2Label("Ann W");
        contact.setBirthdayEvent(new Date(0));
        StringBuilder xml = new StringBuilder();
        contact.writeToXml(xml);

        Contact read = new Contact(reader(xml.toString().replace("<t:Contact>", "<t:Contact xmlns:t=\"" + TYPES + "\">")));
        assertEquals("Ann", read.getGivenName());
        assertEquals("Paris", read.getWorkCity());
        assertEquals("1 Rue", read.getWorkStreet());
        assertEquals("+33 6", read.getMobilePhone());
        assertEquals("ann@example.com", read.getEmail2Address());
        assertEquals("Ann W", read.getEmail2Label());
        assertEquals(new Date(0), read.getBirthdayEvent());
    }

    @Test
    public void distributionListReadFromTheServerKeepsItsMembers() {
        DistributionList list = new DistributionList();
        list.setDisplayName("Team");
        list.getMembers().add(new DistributionMember(new EmailAddress("ann@example.com")));
        StringBuilder xml = new StringBuilder();
        list.writeToXml(xml);

        DistributionList read = new DistributionList(reader(xml.toString().replace("<t:DistributionList>",
                "<t:DistributionList xmlns:t=\"" + TYPES + "\">")));
        assertEquals("Team", read.getDisplayName());
        assertEquals(1, read.getMembers().size());
        assertEquals("ann@example.com", read.getMembers().get(0).getEmailAddress().getAddress());
    }

    @Test
    public void recurrenceWrittenForTheServerReadsBackPatternAndRange() {
        EwsCalendarItem item = new EwsCalendarItem();
        Date start = new Date(1714521600000L);
        Date end = new Date(1717200000000L);
        item.setRecurrence(new Recurrence(new WeeklyPattern(2, Arrays.asList(DayOfWeekType.MONDAY, DayOfWeekType.FRIDAY)),
                new EndDateRange(start, end)));
        StringBuilder xml = new StringBuilder();
        item.writeToXml(xml);

        EwsCalendarItem read = new EwsCalendarItem(reader(
                xml.toString().replace("<t:CalendarItem>", "<t:CalendarItem xmlns:t=\"" + TYPES + "\">")));
        WeeklyPattern pattern = (WeeklyPattern) read.getRecurrence().getPattern();
        assertEquals(2, pattern.getInterval());
        assertEquals(Arrays.asList(DayOfWeekType.MONDAY, DayOfWeekType.FRIDAY), pattern.getDays());
        EndDateRange range = (EndDateRange) read.getRecurrence().getRange();
        assertEquals(start, range.getStartDate());
        assertEquals(end, range.getEndDate());
        assertTrue(xml.toString().contains("<t:DaysOfWeek>Monday Friday</t:DaysOfWeek>"));
    }
}
