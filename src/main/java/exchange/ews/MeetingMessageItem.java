package exchange.ews;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import exchange.Recurrence;
import xml.XmlReader;

/**
 * A meeting message in the mailbox: request, response or cancellation. It points at the calendar
 * item it belongs to, and carries the meeting's own calendar fields (read as a calendar item reads
 * them).
 */
public class MeetingMessageItem extends ItemBase2 {
    /** The calendar fields a meeting message shares with a calendar item. */
    private static final List<String> MEETING_FIELDS = Arrays.asList("UID", "Start", "End", "Location",
            "IsAllDayEvent", "ReminderMinutesBeforeStart", "Organizer", "IsResponseRequested", "Sensitivity",
            "StartTimeZone", "CalendarItemType", "Recurrence", "LastOccurrence");

    // No initializers: the superclass constructor reads the fields in.
    private EwsCalendarItem meeting;
    private ItemId associatedCalendarItemId;
    private boolean processed;
    private Date dateTimeStamp;
    private Date reminderDueBy;
    private LegacyFreeBusyStatus intendedFreeBusyStatus;

    public MeetingMessageItem() {
    }

    protected MeetingMessageItem(XmlReader reader) {
        super(reader);
    }

    @Override
    void readField(XmlReader reader, String name) {
        if (MEETING_FIELDS.contains(name)) {
            meeting().readField(reader, name);
        } else if ("AssociatedCalendarItemId".equals(name)) {
            associatedCalendarItemId = new ItemId(reader, name);
        } else if ("HasBeenProcessed".equals(name)) {
            processed = Boolean.parseBoolean(reader.getElementText());
        } else if ("DateTimeStamp".equals(name)) {
            dateTimeStamp = XmlUtils.parseDate(reader.getElementText());
        } else if ("ReminderDueBy".equals(name)) {
            reminderDueBy = XmlUtils.parseDate(reader.getElementText());
        } else if ("IntendedFreeBusyStatus".equals(name)) {
            intendedFreeBusyStatus = EwsCalendarItem.parseFreeBusy(reader.getElementText());
        } else {
            super.readField(reader, name);
        }
    }

    private EwsCalendarItem meeting() {
        if (meeting == null) {
            meeting = new EwsCalendarItem();
        }
        return meeting;
    }

    public ItemId getAssociatedCalendarItemId() {
        return associatedCalendarItemId;
    }

    /** True once the server has put the meeting on the calendar. */
    public boolean isProcessed() {
        return processed;
    }

    public Date getDateTimeStamp() {
        return dateTimeStamp;
    }

    public Date getReminderDueBy() {
        return reminderDueBy;
    }

    public LegacyFreeBusyStatus getIntendedFreeBusyStatus() {
        return intendedFreeBusyStatus != null ? intendedFreeBusyStatus : LegacyFreeBusyStatus.BUSY;
    }

    public String getICalUid() {
        return meeting().getUid();
    }

    public Date getStart() {
        return meeting().getStart();
    }

    public Date getEnd() {
        return meeting().getEnd();
    }

    public String getLocation() {
        return meeting().getLocation();
    }

    public boolean isAllDayEvent() {
        return meeting().isAllDayEvent();
    }

    public int getReminderMinutesBeforeStart() {
        return meeting().getReminderMinutesBeforeStart();
    }

    public EmailAddress getOrganizer() {
        return meeting().getOrganizer();
    }

    public boolean isResponseRequested() {
        return meeting().isResponseRequested();
    }

    public Sensitivity getSensitivity() {
        return meeting().getSensitivity();
    }

    public String getStartTimeZone() {
        return meeting().getStartTimeZone();
    }

    public CalendarItemType getCalendarItemType() {
        return meeting().getCalendarItemType();
    }

    public Recurrence getRecurrence() {
        return meeting().getRecurrence();
    }

    public OccurrenceInfo getLastOccurrence() {
        return meeting().getLastOccurrence();
    }
}
