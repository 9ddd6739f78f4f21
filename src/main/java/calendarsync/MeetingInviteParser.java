/*
 * Reads one meeting-invite element from a WBXML stream into a string key-value store, then acts on
 * the owning message. parseMessage walks the child tags and stores values such as times, location,
 * UID and a recurrence rule built by parseRecurrence; it skips any tag it does not handle, so the
 * stream stays aligned. It then asks AttendeeStatusUpdater to queue an attendee update using the
 * parsed UID, and may swap the message's accepted bit for one derived from the subject. Finally it
 * stores the collected values as the message's meeting info.
 */
package calendarsync;

import android.content.Context;

import androidx.annotation.NonNull;

import app.common.Logger2;
import app.common.ContentValueStore;

import com.garrobex.message.service.MessageValue;
import com.garrobex.wbxml.WbxmlParser;

import app.eas.command.CalendarProvider;
import app.torrarel.CalendarUtilities;
import eas.sync.SyncBatch;

/**
 * Handles parsing of a MeetingInvite block from a Message, and any consequent
 * actions to be taken as a result e.g. modifying the state of a message.
 */
public class MeetingInviteParser {
    private static final String TAG = "EAS";

    /**
     * Shared stream reader; every read advances it in place, so calls must follow the element
     * structure.
     */
    @NonNull
    private final WbxmlParser parser;
    /**
     * Message that owns the invite; parseMessage changes its state flags and meeting info.
     */
    @NonNull
    private final MessageValue message;

    /**
     * Construct a new parser.
     *
     * @param parser  to use
     * @param message to which the invite is attached
     */
    public MeetingInviteParser(@NonNull WbxmlParser parser,
                               @NonNull MessageValue message) {
        this.parser = parser;
        this.message = message;
    }

    /**
     * Builds text for log output only. A missing or unlisted INSTANCE_TYPE gives "undefined", and
     * a non-numeric one logs an error and also gives "undefined". Example: INSTANCE_TYPE "3" with
     * no RECURRENCE_ID gives "an exception at original start time UNDEFINED".
     */
    @NonNull
    private static String describeInstanceType(@NonNull ContentValueStore.Builder values) {
        String instanceType = "undefined";
        if (values != null && values.get("INSTANCE_TYPE") != null) {
            final String recurrenceId = values.get("RECURRENCE_ID") != null ? values.get("RECURRENCE_ID") : "UNDEFINED";
            try {
                switch (Integer.parseInt(values.get("INSTANCE_TYPE"))) {
                    case 0:
                        instanceType = "a single appointment";
                        break;
                    case 1:
                        instanceType = "a recurring series";
                        break;
                    case 2:
                        instanceType = "a single instance at original start time " + recurrenceId;
                        break;
                    case 3:
                        instanceType = "an exception at original start time " + recurrenceId;
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException exception) {
                Logger2.error(TAG, "Invalid instanceType");
            }
        }
        return instanceType;
    }

    /**
     * Picks the response bit from a case-sensitive subject prefix: "Tentative" and "Declined" map
     * to their own bits, and anything else falls back to the 0x80000000000 bit, which
     * getAttendeeStatus reads as accepted. The subject must be non-null; parseMessage calls this
     * only inside its null check.
     */
    long getResponseFlag() {
        if (message.subject.startsWith("Tentative")) {
            return 0x200000000000L;
        } else if (message.subject.startsWith("Declined")) {
            return 0x100000000000L;
        } else {
            // "Accepted", yes, or no...
            return 0x80000000000L;
        }

    }

    /**
     * Parse the contents of a MeetingInvite block .
     *
     * @param deviceContext base context used for requests e.g. to the CalendarProvider
     * @param accountId     account to which the message//invite belongs.
     * @param batch         caller that can commit any saved changes to the content provider
     */
    public void parseMessage(@NonNull Context deviceContext, long accountId, @NonNull SyncBatch batch) {
        // Collected meeting values
        final ContentValueStore.Builder calendarValues = new ContentValueStore.Builder();

        // Reads child elements until findTag(162) returns 3. Each recognised tag stores its value
        // under a string key, and any other tag is skipped so the reader never stops mid-element.
        while (parser.findTag(162) != 3) {
            switch (parser.currentTag) {
                case 154:
                    // Only the value 1 sets ALLDAY; any other value leaves the key absent.
                    if (parser.getInt() == 1) {
                        calendarValues.put("ALLDAY", "1");
                    }
                    break;
                case 155:
                    parser.skipElement(155);
                    break;
                // Tags 1120 and 161 both feed LOC, the first through
                // CalendarProvider.parseLocation and the second as plain text.
                case 1120:
                    calendarValues.put("LOC", CalendarProvider.parseLocation(parser));
                    break;
                case 161:
                    calendarValues.put("LOC", parser.getText());
                    break;
                case 177:
                    calendarValues.put("DTSTART", parser.getText());
                    break;
                case 158:
                    calendarValues.put("DTEND", parser.getText());
                    break;
                case 157:
                    calendarValues.put("DTSTAMP", parser.getText());
                    break;
                case 178:
                    calendarValues.put("SENSITIVITY", parser.getText());
                    break;
                case 159:
                    calendarValues.put("INSTANCE_TYPE", parser.getText());
                    break;
                case 164:
                    calendarValues.put("RECURRENCE_ID", parser.getText());
                    break;
                case 180:
                    // The UID from tag 180 passes through convertUid, while tag 296 below stores
                    // its text unchanged under the same key.
                    calendarValues.put("UID", CalendarProvider.convertUid(parser.getText()));
                    break;
                case 163:
                    calendarValues.put("ORGMAIL", parser.getText());
                    break;
                case 167: {
                    // An empty recurrence element has no children, so it is skipped whole rather
                    // than entering the inner loop.
                    if (parser.emptyElement) {
                        parser.skipElement(parser.currentTag);
                        break;
                    }
                    // Inner loop over the recurrence children: only non-empty 168 elements are
                    // parsed, and a null rule from parseRecurrence stores nothing.
                    while (parser.findTag(167) != 3) {
                        if (parser.currentTag != 168) {
                            parser.skip();
                        } else if (parser.emptyElement) {
                            parser.skipElement(parser.currentTag);
                        } else {

                            final String rrule = parseRecurrence();
                            if (rrule != null) {
                                calendarValues.put("RECURRENCE", rrule);
                            }
                        }
                    }
                }
                break;
                case 165:
                    final String reminder = parser.getText();
                    calendarValues.put("REMINDER", reminder);
                    break;
                case 166:
                    final String response = parser.getText();
                    calendarValues.put("RESPONSE", response);
                    break;
                case 179:
                    final java.util.TimeZone tzName = CalendarProvider.findTimeZone(parser.getText());
                    // When no time zone matches, TIMEZONE stays absent and only an info line is
                    // logged.
                    if (tzName != null) {
                        calendarValues.put("TIMEZONE", tzName.getID());
                    } else {
                        Logger2.info(TAG, "No matching timezone found for meeting message");
                    }
                    break;
                case 160:
                    calendarValues.put("BUSYSTATUS", parser.getText());
                    break;
                case 296:
                    calendarValues.put("UID", parser.getText());
                    break;
                default:
                    parser.skip();
            }
        }

        // Runs before the subject check below, so the attendee update sees the message state as it
        // was before any subject-based change.
        AttendeeStatusUpdater.tryUpdate(deviceContext, message, calendarValues.get("UID"), accountId, batch);

        // Take the attendee response from the subject when the message state does not have it yet
        if (message.subject != null) {
            calendarValues.put("TITLE", message.subject);

            // The accepted bit is swapped only when it is set and the subject-derived bit is not.
            // Example: with the accepted bit set and a subject starting "Declined",
            // getResponseFlag gives 0x100000000000, which is clear, so the message becomes
            // declined. A subject with no known prefix returns the accepted bit itself, and
            // nothing changes.
            if ((message.getState() & 0x80000000000L) > 0) {
                if ((message.getState() & getResponseFlag()) == 0) {
                    Logger2.info(TAG, "Response extracted from subject for event %s", calendarValues.get("UID"));
                    message.clearStateFlags(0x80000000000L);
                    message.markStateSet(getResponseFlag());
                }
            }
        }
        // The 0x1000 state bit gates only this diagnostic log; it changes no data.
        if ((message.getState() & 0x1000L) != 0) {
            Logger2.info(TAG,
                    "(calSYNC) Meeting invite (accountId:%d,folderId:%d,remoteId:%s) for %s is linked to event (UID:%s) => RecurrenceId:%s",
                    message.accountId, message.getFolderId(), message.remoteId,
                    describeInstanceType(calendarValues),
                    calendarValues.get("UID"),
                    calendarValues.get("RECURRENCE_ID") == null ? "null" : calendarValues.get("RECURRENCE_ID"));
        }
        // The saved meeting info includes TITLE only when the subject was non-null.
        message.setMeetingInfo(calendarValues.toString());
    }

    /**
     * Collects recurrence fields, with -1 for each absent number and null for an absent until,
     * then hands them to createRrule. The argument order there puts first_day_of_week before
     * week_of_month, unlike the declaration order.
     */
    String parseRecurrence() {
        int recur_type = -1;
        int period = -1;

        int interval = -1;
        int dow = -1;
        int week_of_month = -1;
        int month_of_year = -1;
        int day_of_week = -1;
        int first_day_of_week = -1;
        String until = null;

        while (parser.findTag(168) != 3) {
            switch (parser.currentTag) {
                case 169:
                    recur_type = parser.getInt();
                    break;
                case 170:
                    until = parser.getText();
                    break;
                case 171:
                    period = parser.getInt();
                    break;
                case 172:
                    interval = parser.getInt();
                    break;
                case 173:
                    dow = parser.getInt();
                    break;
                case 174:
                    week_of_month = parser.getInt();
                    break;
                case 175:
                    month_of_year = parser.getInt();
                    break;
                case 176:
                    day_of_week = parser.getInt();
                    break;
                case 1426:
                    first_day_of_week = parser.getInt();
                    break;
                default:
                    parser.skip();
            }
        }
        return CalendarUtilities.createRrule(recur_type, period, interval, dow, first_day_of_week, week_of_month, month_of_year, day_of_week, until);
    }
}
