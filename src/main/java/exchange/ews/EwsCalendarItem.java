package exchange.ews;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import exchange.AbsoluteMonthlyPattern;
import exchange.AbsoluteYearlyPattern;
import exchange.DailyPattern;
import exchange.DailyRegeneration;
import exchange.DayOrdinal;
import exchange.EndDateRange;
import exchange.IntervalPattern;
import exchange.MonthlyRegeneration;
import exchange.NoEndRange;
import exchange.NumberedRange;
import exchange.Recurrence;
import exchange.RecurrenceRange;
import exchange.RelativeMonthlyPattern;
import exchange.RelativeYearlyPattern;
import exchange.WeeklyPattern;
import exchange.WeeklyRegeneration;
import exchange.YearlyRegeneration;

import xml.XmlReader;

/**
 * A calendar item.
 */
public class EwsCalendarItem extends EwsContact {
    private String uid;
    private Date start;
    private Date end;
    private boolean meeting;
    private int appointmentState;
    // No initializers: the superclass constructor reads the fields in, and initializers would
    // run after it and wipe them. The getters supply the defaults.
    private CalendarItemType calendarItemType;
    private ResponseKind responseType;
    private Date originalStart;
    private Date dateTimeCreated;
    private boolean allDayEvent;
    private boolean reminderSet;
    private int reminderMinutesBeforeStart;
    private LegacyFreeBusyStatus legacyFreeBusyStatus;
    private String location;
    private EmailAddress organizer;
    private Boolean organizerFlag;
    private boolean cancelled;
    private boolean responseRequested;
    private Sensitivity sensitivity;
    private String startTimeZone;
    private String timeZone;
    private List<Attendee> requiredAttendees;
    private List<Attendee> optionalAttendees;
    private List<Attendee> resources;
    private List<ModifiedOccurrence> modifiedOccurrences;
    private Recurrence recurrence;
    private OccurrenceInfo lastOccurrence;

    public EwsCalendarItem() {
    }

    /**
     * Writes the calendar fields set here after the item's own fields: UID, start, end, all-day,
     * location and recurrence, then the reminder.
     */
    @Override
    void writeFields(StringBuilder builder) {
        super.writeFields(builder);
        if (reminderSet) {
            builder.append("<t:ReminderIsSet>true</t:ReminderIsSet><t:ReminderMinutesBeforeStart>")
                    .append(reminderMinutesBeforeStart).append("</t:ReminderMinutesBeforeStart>");
        }
        if (uid != null) {
            builder.append("<t:UID>").append(XmlUtils.escapeXml(uid)).append("</t:UID>");
        }
        if (start != null) {
            builder.append("<t:Start>").append(XmlUtils.formatDate(start)).append("</t:Start>");
        }
        if (end != null) {
            builder.append("<t:End>").append(XmlUtils.formatDate(end)).append("</t:End>");
        }
        builder.append("<t:IsAllDayEvent>").append(allDayEvent).append("</t:IsAllDayEvent>");
        if (location != null) {
            builder.append("<t:Location>").append(XmlUtils.escapeXml(location)).append("</t:Location>");
        }
        if (recurrence != null) {
            writeRecurrence(builder, recurrence);
        }
    }

    /**
     * A Recurrence element: the pattern, then the range with its start (and end date or count).
     */
    static void writeRecurrence(StringBuilder builder, Recurrence recurrence) {
        XmlElement pattern = recurrence.getPattern();
        String name = pattern instanceof DailyPattern ? "DailyRecurrence"
                : pattern instanceof WeeklyPattern ? "WeeklyRecurrence"
                : pattern instanceof AbsoluteMonthlyPattern ? "AbsoluteMonthlyRecurrence"
                : pattern instanceof RelativeMonthlyPattern ? "RelativeMonthlyRecurrence"
                : pattern instanceof AbsoluteYearlyPattern ? "AbsoluteYearlyRecurrence"
                : pattern instanceof RelativeYearlyPattern ? "RelativeYearlyRecurrence"
                : pattern.getClass().getSimpleName();
        builder.append("<t:Recurrence><t:").append(name).append(">");
        if (pattern instanceof IntervalPattern) {
            builder.append("<t:Interval>").append(((IntervalPattern) pattern).getInterval()).append("</t:Interval>");
        }
        if (pattern instanceof WeeklyPattern) {
            appendDays(builder, ((WeeklyPattern) pattern).getDays());
        } else if (pattern instanceof AbsoluteMonthlyPattern) {
            builder.append("<t:DayOfMonth>").append(((AbsoluteMonthlyPattern) pattern).getDayOfMonth()).append("</t:DayOfMonth>");
        } else if (pattern instanceof RelativeMonthlyPattern) {
            appendDays(builder, ((RelativeMonthlyPattern) pattern).getDays());
            builder.append("<t:DayOfWeekIndex>").append(EnumConverter.toXmlValue(((RelativeMonthlyPattern) pattern).getPosition()))
                    .append("</t:DayOfWeekIndex>");
        } else if (pattern instanceof AbsoluteYearlyPattern) {
            AbsoluteYearlyPattern yearly = (AbsoluteYearlyPattern) pattern;
            builder.append("<t:DayOfMonth>").append(yearly.getDayOfMonth()).append("</t:DayOfMonth><t:Month>")
                    .append(EnumConverter.toXmlValue(yearly.getMonth())).append("</t:Month>");
        } else if (pattern instanceof RelativeYearlyPattern) {
            RelativeYearlyPattern yearly = (RelativeYearlyPattern) pattern;
            appendDays(builder, yearly.getDays());
            builder.append("<t:DayOfWeekIndex>").append(EnumConverter.toXmlValue(yearly.getPosition()))
                    .append("</t:DayOfWeekIndex><t:Month>").append(EnumConverter.toXmlValue(yearly.getMonth())).append("</t:Month>");
        }
        builder.append("</t:").append(name).append(">");
        RecurrenceRange range = recurrence.getRange();
        String rangeName = range instanceof EndDateRange ? "EndDateRecurrence"
                : range instanceof NumberedRange ? "NumberedRecurrence" : "NoEndRecurrence";
        builder.append("<t:").append(rangeName).append("><t:StartDate>").append(XmlUtils.formatDay(range.getStartDate()))
                .append("</t:StartDate>");
        if (range instanceof EndDateRange) {
            builder.append("<t:EndDate>").append(XmlUtils.formatDay(((EndDateRange) range).getEndDate())).append("</t:EndDate>");
        } else if (range instanceof NumberedRange) {
            builder.append("<t:NumberOfOccurrences>").append(((NumberedRange) range).getCount()).append("</t:NumberOfOccurrences>");
        }
        builder.append("</t:").append(rangeName).append("></t:Recurrence>");
    }

    private static void appendDays(StringBuilder builder, List<DayOfWeekType> days) {
        builder.append("<t:DaysOfWeek>");
        for (int i = 0; i < days.size(); i++) {
            builder.append(i > 0 ? " " : "").append(EnumConverter.toXmlValue(days.get(i)));
        }
        builder.append("</t:DaysOfWeek>");
    }

    EwsCalendarItem(XmlReader reader) {
        super(reader);
    }

    @Override
    void readField(XmlReader reader, String name) {
        if ("UID".equals(name)) {
            uid = reader.getElementText();
        } else if ("Start".equals(name)) {
            start = XmlUtils.parseDate(reader.getElementText());
        } else if ("End".equals(name)) {
            end = XmlUtils.parseDate(reader.getElementText());
        } else if ("IsMeeting".equals(name)) {
            meeting = Boolean.parseBoolean(reader.getElementText());
        } else if ("AppointmentState".equals(name)) {
            String value = reader.getElementText();
            appointmentState = value.length() > 0 ? Integer.parseInt(value) : 0;
        } else if ("CalendarItemType".equals(name)) {
            calendarItemType = EnumConverter.parseCalendarItemType(reader.getElementText());
        } else if ("MyResponseType".equals(name)) {
            responseType = EnumConverter.parseResponseKind(reader.getElementText());
        } else if ("OriginalStart".equals(name)) {
            originalStart = XmlUtils.parseDate(reader.getElementText());
        } else if ("DateTimeCreated".equals(name)) {
            dateTimeCreated = XmlUtils.parseDate(reader.getElementText());
        } else if ("IsAllDayEvent".equals(name)) {
            allDayEvent = Boolean.parseBoolean(reader.getElementText());
        } else if ("ReminderIsSet".equals(name)) {
            reminderSet = Boolean.parseBoolean(reader.getElementText());
        } else if ("ReminderMinutesBeforeStart".equals(name)) {
            String value = reader.getElementText();
            reminderMinutesBeforeStart = value.length() > 0 ? Integer.parseInt(value) : 0;
        } else if ("LegacyFreeBusyStatus".equals(name)) {
            legacyFreeBusyStatus = parseFreeBusy(reader.getElementText());
        } else if ("Location".equals(name)) {
            location = reader.getElementText();
        } else if ("Organizer".equals(name)) {
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "Mailbox".equals(reader.getLocalName())) {
                    organizer = new EmailAddress(reader, "Mailbox");
                }
                reader.next();
            }
        } else if ("IsOrganizer".equals(name)) {
            organizerFlag = Boolean.valueOf(reader.getElementText());
        } else if ("IsCancelled".equals(name)) {
            cancelled = Boolean.parseBoolean(reader.getElementText());
        } else if ("IsResponseRequested".equals(name)) {
            responseRequested = Boolean.parseBoolean(reader.getElementText());
        } else if ("Sensitivity".equals(name)) {
            sensitivity = XmlUtils.parseSensitivity(reader.getElementText());
        } else if ("StartTimeZone".equals(name)) {
            startTimeZone = reader.getAttributeValue(null, "Id");
        } else if ("TimeZone".equals(name)) {
            timeZone = reader.getElementText();
        } else if ("RequiredAttendees".equals(name) || "OptionalAttendees".equals(name) || "Resources".equals(name)) {
            List<Attendee> attendees = new ArrayList<Attendee>();
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "Attendee".equals(reader.getLocalName())) {
                    attendees.add(new Attendee(reader));
                }
                reader.next();
            }
            if ("RequiredAttendees".equals(name)) {
                requiredAttendees = attendees;
            } else if ("OptionalAttendees".equals(name)) {
                optionalAttendees = attendees;
            } else {
                resources = attendees;
            }
        } else if ("Recurrence".equals(name)) {
            recurrence = readRecurrence(reader);
        } else if ("LastOccurrence".equals(name)) {
            lastOccurrence = new OccurrenceInfo(reader, name);
        } else if ("ModifiedOccurrences".equals(name)) {
            modifiedOccurrences = new ArrayList<ModifiedOccurrence>();
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "Occurrence".equals(reader.getLocalName())) {
                    modifiedOccurrences.add(new ModifiedOccurrence(reader));
                }
                reader.next();
            }
        } else {
            super.readField(reader, name);
        }
    }

    @Override
    String getElementName() {
        return "CalendarItem";
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setAllDayEvent(boolean allDayEvent) {
        this.allDayEvent = allDayEvent;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /** Sets the reminder, in minutes before the start. */
    public void setReminderMinutesBeforeStart(int minutes) {
        this.reminderSet = true;
        this.reminderMinutesBeforeStart = minutes;
    }

    public void setRecurrence(Recurrence recurrence) {
        this.recurrence = recurrence;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public boolean isMeeting() {
        return meeting;
    }

    public CalendarItemType getCalendarItemType() {
        return calendarItemType != null ? calendarItemType : CalendarItemType.SINGLE;
    }

    public ResponseKind getResponseType() {
        return responseType != null ? responseType : ResponseKind.UNKNOWN;
    }

    /**
     * From the AppointmentState bits: 1 meeting, 2 received, 4 cancelled.
     */
    public MeetingItemType getMeetingType() {
        if ((appointmentState & 1) == 0) {
            return MeetingItemType.NON_MEETING;
        }
        if ((appointmentState & 4) != 0) {
            return (appointmentState & 2) != 0 ? MeetingItemType.CANCELED : MeetingItemType.CANCELED_ORGANIZER;
        }
        return (appointmentState & 2) != 0 ? MeetingItemType.RECEIVED : MeetingItemType.MEETING;
    }

    static LegacyFreeBusyStatus parseFreeBusy(String value) {
        switch (value) {
            case "Free":
                return LegacyFreeBusyStatus.FREE;
            case "Tentative":
                return LegacyFreeBusyStatus.TENTATIVE;
            case "Busy":
                return LegacyFreeBusyStatus.BUSY;
            case "OOF":
                return LegacyFreeBusyStatus.OUT_OF_OFFICE;
            case "WorkingElsewhere":
                return LegacyFreeBusyStatus.WORKING_ELSEWHERE;
            default:
                return LegacyFreeBusyStatus.NO_DATA;
        }
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : new ArrayList<T>();
    }

    /** The start the occurrence had in its series, for an exception; null otherwise. */
    public Date getOriginalStart() {
        return originalStart;
    }

    public Date getDateTimeCreated() {
        return dateTimeCreated;
    }

    public boolean isAllDayEvent() {
        return allDayEvent;
    }

    public boolean hasReminder() {
        return reminderSet;
    }

    public int getReminderMinutesBeforeStart() {
        return reminderMinutesBeforeStart;
    }

    public LegacyFreeBusyStatus getLegacyFreeBusyStatus() {
        return legacyFreeBusyStatus != null ? legacyFreeBusyStatus : LegacyFreeBusyStatus.BUSY;
    }

    public String getLocation() {
        return location;
    }

    public EmailAddress getOrganizer() {
        return organizer;
    }

    /** Null when the server did not say. */
    public Boolean isOrganizer() {
        return organizerFlag;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isResponseRequested() {
        return responseRequested;
    }

    public Sensitivity getSensitivity() {
        return sensitivity != null ? sensitivity : Sensitivity.NORMAL;
    }

    /** The id of the start's time zone (StartTimeZone), or null. */
    public String getStartTimeZone() {
        return startTimeZone;
    }

    /** The item's TimeZone text, or null. */
    public String getTimeZoneId() {
        return timeZone;
    }

    public List<Attendee> getRequiredAttendees() {
        return orEmpty(requiredAttendees);
    }

    public List<Attendee> getOptionalAttendees() {
        return orEmpty(optionalAttendees);
    }

    public List<Attendee> getResources() {
        return orEmpty(resources);
    }

    public List<ModifiedOccurrence> getModifiedOccurrences() {
        return orEmpty(modifiedOccurrences);
    }

    /** The changed occurrences of a recurring master. */
    public List<OccurrenceInfo> getOccurrences() {
        return new ArrayList<OccurrenceInfo>(getModifiedOccurrences());
    }

    /** The series' pattern and range, for a recurring master; null otherwise. */
    public Recurrence getRecurrence() {
        return recurrence;
    }

    public OccurrenceInfo getLastOccurrence() {
        return lastOccurrence;
    }

    /**
     * Reads a Recurrence element: one pattern (DailyRecurrence, WeeklyRecurrence, the absolute and
     * relative monthly and yearly ones, or a regeneration) and one range (NoEndRecurrence,
     * EndDateRecurrence or NumberedRecurrence). An unknown pattern is left null.
     */
    static Recurrence readRecurrence(XmlReader reader) {
        Map<String, String> values = new HashMap<String, String>();
        String patternName = null;
        String rangeName = null;
        reader.next();
        while (reader.hasNext() && !(reader.isEndElement() && "Recurrence".equals(reader.getLocalName()))) {
            if (reader.isStartElement()) {
                String element = reader.getLocalName();
                if (element.endsWith("Recurrence") || element.endsWith("Regeneration")) {
                    if (patternName == null) {
                        patternName = element;
                    } else {
                        rangeName = element;
                    }
                } else {
                    values.put(element, reader.getElementText());
                }
            }
            reader.next();
        }
        int interval = values.containsKey("Interval") ? Integer.parseInt(values.get("Interval").trim()) : 1;
        List<DayOfWeekType> days = new ArrayList<DayOfWeekType>();
        if (values.containsKey("DaysOfWeek")) {
            for (String day : values.get("DaysOfWeek").trim().split("\\s+")) {
                days.add(EnumConverter.parse(DayOfWeekType.class, day, DayOfWeekType.NONE));
            }
        }
        int dayOfMonth = values.containsKey("DayOfMonth") ? Integer.parseInt(values.get("DayOfMonth").trim()) : 0;
        MonthOfYear month = EnumConverter.parse(MonthOfYear.class, values.get("Month"), MonthOfYear.NONE);
        DayOrdinal position = EnumConverter.parse(DayOrdinal.class, values.get("DayOfWeekIndex"), DayOrdinal.NONE);
        XmlElement pattern = null;
        if ("DailyRecurrence".equals(patternName)) {
            pattern = new DailyPattern(interval);
        } else if ("WeeklyRecurrence".equals(patternName)) {
            WeeklyPattern weekly = new WeeklyPattern(interval, days);
            weekly.setFirstDayOfWeek(EnumConverter.parse(DayOfWeekType.class, values.get("FirstDayOfWeek"), DayOfWeekType.NONE));
            pattern = weekly;
        } else if ("AbsoluteMonthlyRecurrence".equals(patternName)) {
            pattern = new AbsoluteMonthlyPattern(interval, dayOfMonth);
        } else if ("RelativeMonthlyRecurrence".equals(patternName)) {
            pattern = new RelativeMonthlyPattern(interval, days, position);
        } else if ("AbsoluteYearlyRecurrence".equals(patternName)) {
            pattern = new AbsoluteYearlyPattern(month, dayOfMonth);
        } else if ("RelativeYearlyRecurrence".equals(patternName)) {
            pattern = new RelativeYearlyPattern(month, days, position);
        } else if ("DailyRegeneration".equals(patternName)) {
            pattern = new DailyRegeneration(interval);
        } else if ("WeeklyRegeneration".equals(patternName)) {
            pattern = new WeeklyRegeneration(interval);
        } else if ("MonthlyRegeneration".equals(patternName)) {
            pattern = new MonthlyRegeneration(interval);
        } else if ("YearlyRegeneration".equals(patternName)) {
            pattern = new YearlyRegeneration(interval);
        }
        Date startDate = XmlUtils.parseDay(values.get("StartDate"));
        RecurrenceRange range;
        if ("EndDateRecurrence".equals(rangeName)) {
            range = new EndDateRange(startDate, XmlUtils.parseDay(values.get("EndDate")));
        } else if ("NumberedRecurrence".equals(rangeName)) {
            range = new NumberedRange(startDate, Integer.parseInt(values.get("NumberOfOccurrences").trim()));
        } else {
            range = new NoEndRange(startDate);
        }
        return new Recurrence(pattern, range);
    }
}
