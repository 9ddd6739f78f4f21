package app.eas.command;

import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Base64;

import app.common.Logger2;
import app.torrarel.CalendarUtilities;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.wbxml.WbxmlParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ActiveSync calendar values: date-time strings, meeting UIDs, time zones and locations, and the
 * event rows of the Calendar provider they go with.
 */
public final class CalendarProvider {

    private static final String EAS_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** Marker of a GlobalObjId that carries a vCalendar UID after its 52-byte header. */
    private static final byte[] VCAL_UID = "vCal-Uid".getBytes(StandardCharsets.US_ASCII);

    private CalendarProvider() {
    }

    /** The calendar's time as an ActiveSync date-time, read in the calendar's own zone. */
    public static String formatCalendar(final Calendar calendar) {
        final SimpleDateFormat format = new SimpleDateFormat(EAS_DATE_TIME, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** Same as formatCalendar; the follow-up flag dates use it. */
    public static String formatDate(final Calendar calendar) {
        return formatCalendar(calendar);
    }

    /** UTC milliseconds as an ActiveSync date-time. */
    public static String toEasDateTime(final long utcMillis) {
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(utcMillis);
        return formatCalendar(calendar);
    }

    /** UTC milliseconds as an ActiveSync date-time (availability requests). */
    public static String formatDateTime(final long utcMillis) {
        return toEasDateTime(utcMillis);
    }

    /**
     * The meeting UID of a base64 GlobalObjId: the vCalendar UID it carries, or else the whole id
     * in upper-case hex.
     */
    public static String convertUid(final String globalObjId) {
        final byte[] bytes = Base64.decode(globalObjId, Base64.DEFAULT);
        if (bytes.length > 52 && startsWith(bytes, 40, VCAL_UID)) {
            // The UID runs to the last byte, which is a terminating 0.
            return new String(bytes, 52, bytes.length - 53, StandardCharsets.US_ASCII);
        }
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static boolean startsWith(final byte[] bytes, final int offset, final byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (bytes[offset + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The zone of a base64 TIME_ZONE_INFORMATION: one whose standard offset is -Bias minutes and
     * whose daylight saving (its presence and its amount, -DaylightBias minutes) agrees. The
     * default zone is taken when it fits; null when none does.
     */
    public static TimeZone findTimeZone(final String tzi) {
        final ByteBuffer buffer;
        try {
            buffer = ByteBuffer.wrap(Base64.decode(tzi, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IllegalArgumentException e) {
            Logger2.warn("EAS", "Time zone information is not base64");
            return null;
        }
        if (buffer.capacity() < 172) {
            return null;
        }
        final int rawOffset = -buffer.getInt(0) * 60000;
        // The month of DaylightDate (a SYSTEMTIME at 152) is 0 when the zone has no daylight time.
        final boolean daylight = buffer.getShort(154) != 0;
        final int savings = daylight ? -buffer.getInt(168) * 60000 : 0;

        final TimeZone preferred = TimeZone.getDefault();
        if (matches(preferred, rawOffset, daylight, savings)) {
            return preferred;
        }
        for (final String id : TimeZone.getAvailableIDs(rawOffset)) {
            final TimeZone zone = TimeZone.getTimeZone(id);
            if (matches(zone, rawOffset, daylight, savings)) {
                return zone;
            }
        }
        return null;
    }

    private static boolean matches(final TimeZone zone, final int rawOffset, final boolean daylight, final int savings) {
        return zone.getRawOffset() == rawOffset && zone.useDaylightTime() == daylight
                && (!daylight || zone.getDSTSavings() == savings);
    }

    /**
     * Reads an AirSyncBase Location element and gives its display name (null when it has none).
     */
    public static String parseLocation(final WbxmlParser parser) {
        String displayName = null;
        while (parser.findTag(1120) != 3) {
            if (parser.currentTag == 1104) {
                displayName = parser.getText();
            } else {
                parser.skip();
            }
        }
        return displayName;
    }

    /**
     * Deletes the extended properties of the event, as the account's sync adapter.
     */
    public static void removeExtendedProperties(final Context context, final long eventId,
            final String accountEmailAddress, final String eventUid) {
        final Uri uri = CalendarUtilities.addAccountParams(CalendarContract.ExtendedProperties.CONTENT_URI,
                accountEmailAddress);
        final int count = context.getContentResolver().delete(uri,
                CalendarContract.ExtendedProperties.EVENT_ID + "=?", new String[] {String.valueOf(eventId)});
        Logger2.d("EAS", "Removed %d extended properties of event %s", count, eventUid);
    }

    /**
     * The iCalendar REPLY mail of a meeting response: to the organizer, from the account, with
     * the answer (messageFlag 2^38 accepted, 2^39 declined, 2^40 tentative) in its subject, its
     * state and the PARTSTAT of the attached invite.ics. Null when the event has no organizer.
     */
    public static MessageValue createResponseMessage(final Context context, final Entity entity, final long messageFlag,
            final String uid, final Account account, final String eventUid) {
        final ContentValues event = entity.getEntityValues();
        final String organizer = event.getAsString(CalendarContract.Events.ORGANIZER);
        if (organizer == null) {
            return null;
        }
        final String answer = messageFlag == 274877906944L ? "Accepted" : messageFlag == 549755813888L ? "Declined" : "Tentative";
        final String title = event.getAsString(CalendarContract.Events.TITLE);
        final StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nMETHOD:REPLY\r\nPRODID:-//Garrobex//EAS//EN\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\n");
        ics.append("UID:").append(uid != null ? uid : eventUid).append("\r\n");
        final String dtStamp = event.getAsString("DTSTAMP");
        ics.append("DTSTAMP:").append(dtStamp != null ? dtStamp : toBasic(System.currentTimeMillis())).append("\r\n");
        final Long start = event.getAsLong(CalendarContract.Events.DTSTART);
        final Long end = event.getAsLong(CalendarContract.Events.DTEND);
        if (start != null) {
            ics.append("DTSTART:").append(toBasic(start)).append("\r\n");
        }
        if (end != null) {
            ics.append("DTEND:").append(toBasic(end)).append("\r\n");
        }
        final String rrule = event.getAsString(CalendarContract.Events.RRULE);
        if (rrule != null) {
            ics.append("RRULE:").append(rrule).append("\r\n");
        }
        if (title != null) {
            ics.append("SUMMARY:").append(title).append("\r\n");
        }
        final String location = event.getAsString(CalendarContract.Events.EVENT_LOCATION);
        if (location != null) {
            ics.append("LOCATION:").append(location).append("\r\n");
        }
        ics.append("ORGANIZER:MAILTO:").append(organizer).append("\r\n");
        ics.append("ATTENDEE;PARTSTAT=").append(answer.equals("Tentative") ? "TENTATIVE" : answer.toUpperCase(Locale.US))
                .append(":MAILTO:").append(account.emailAddress).append("\r\n");
        ics.append("END:VEVENT\r\nEND:VCALENDAR\r\n");

        final MessageValue message = new MessageValue();
        message.setAccountId(account.id);
        message.subject = answer + ": " + (title == null ? "" : title);
        message.sender = account.emailAddress;
        message.senderAddress = account.emailAddress;
        message.timestamp = System.currentTimeMillis();
        for (Entity.NamedContentValues attendee : entity.getSubValues()) {
            final MessageContactValue contact = new MessageContactValue();
            contact.address = attendee.values.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL);
            contact.fieldType = attendee.values.getAsInteger(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP)
                    == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER ? 0 : 1;
            contact.accountId = account.id;
            message.addContact(contact);
        }
        final MessageBodyValue body = new MessageBodyValue();
        body.type = 0;
        body.data = message.subject.getBytes(StandardCharsets.UTF_8);
        message.addBody(body);
        final MessageAttachmentValue invite = new MessageAttachmentValue();
        invite.name = "invite.ics";
        invite.mimeType = "text/calendar; method=REPLY";
        invite.sync3 = ics.toString();
        invite.size = invite.sync3.length();
        message.addAttachment(invite);
        message.markStateSet(messageFlag);
        return message;
    }

    private static String toBasic(final long utcMillis) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(utcMillis);
    }
}
