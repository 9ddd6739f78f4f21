/*
 * Translates between Android calendar provider events and EWS calendar items. It parses iCalendar
 * RRULE strings into EWS recurrence patterns and ranges, and turns EWS recurrences back into RRULE
 * text through CalendarUtilities.createRrule. It maps between integer codes and EWS enums for
 * availability, attendee response and sensitivity, and resolves Windows or "(UTC±hh:mm)" zone ids
 * to Java zones. It finds an occurrence of a local recurring event by its 1-based index in the
 * rule. When server updates fail, it reloads the server copies and queues provider batch
 * operations that replace or delete the local rows. Static caches for zones and server zone
 * definitions, plus two UTC formatters, are shared by every caller.
 */
package ews;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import crypto.BatchExecutor;
import crypto.BatchOperation;

import app.torrarel.CalendarUtilities;
import app.common.Logger2;
import app.notification4.AccountNotifier;
import imap.settings.SyncLimits;
import timezone.TimeZoneOffsets;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import exchange.AbsoluteMonthlyPattern;
import exchange.AbsoluteYearlyPattern;
import exchange.DailyPattern;
import exchange.ews.DayOfWeekType;
import exchange.DayOrdinal;
import exchange.EndDateRange;
import exchange.ews.EwsCalendarItem;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.LegacyFreeBusyStatus;
import exchange.ews.MonthOfYear;
import exchange.NoEndRange;
import exchange.NumberedRange;
import exchange.ews.OccurrenceInfo;
import exchange.OccurrenceReference;
import exchange.ews.PropertySet;
import exchange.Recurrence;
import exchange.RecurrenceRange;
import exchange.RelativeMonthlyPattern;
import exchange.RelativeYearlyPattern;
import exchange.ews.ResponseKind;
import exchange.ews.Sensitivity;
import exchange.ews.ServiceException;
import exchange.ews.TimeZoneContext;
import exchange.WeeklyPattern;
import exchange.ews.XmlElement;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, so the caches and formatters built in the static block below are shared
 * across the whole process.
 */
public final class EwsCalendarHelper {
    /**
     * One-column projection read by index 0 in queryEventId.
     */
    private static final String[] idProjection;
    /**
     * One-column projection read by index 0 in queryEventSyncId.
     */
    private static final String[] syncIdProjection;
    /**
     * Captured once from TimeZone.getDefault() when the class loads, so a later device zone change
     * is not seen. getTimeZone returns it for null or unresolvable ids.
     */
    private static final TimeZone defaultZone;
    /**
     * Server zone definitions keyed by the id given to lookupTimeZoneDefinition; an entry is
     * stored only after a successful server lookup.
     */
    private static final Map<String, TimeZoneContext> timeZoneDefinitions;
    /**
     * Column order matters: findOccurrence reads dtstart at index 0 and rrule at index 1.
     */
    public static final String[] recurrenceProjection;
    /**
     * Resolved zones keyed by the raw id, including ids that fell back to defaultZone, so a failed
     * parse is not repeated on the next call with the same id.
     */
    private static final HashMap<String, TimeZone> timeZoneCache;
    /**
     * Parses UNTIL values in parseRecurrenceEnd and formats the end date in toRuleString; its zone
     * is set to UTC in the static block.
     */
    private static final SimpleDateFormat basicDateTimeFormat;
    /**
     * Millisecond-precision UTC variant, used only through formatExtendedDateTime.
     */
    private static final SimpleDateFormat extendedDateTimeFormat;
    static final TimeZone utcZone;
    /**
     * Indexed by week-of-month minus one in parseByDay to turn weeks 1 to 4 into an ordinal.
     */
    private static final DayOrdinal[] weekPositions;
    /**
     * Indexed by Calendar DAY_OF_WEEK minus one (1 is Sunday, 7 is Saturday) and by the position
     * of a code in CalendarUtilities.weekDayCodes, so those orders must line up with
     * DayOfWeekType.values().
     */
    private static final DayOfWeekType[] weekdays;

    /**
     * A daily rule keeps only INTERVAL. Any BYDAY, BYMONTH or BYMONTHDAY in the rule is ignored.
     */
    private static DailyPattern parseDailyRule(String rrule) {
        return new DailyPattern(parseInterval(rrule));
    }

    /**
     * Callers pass java.util.Calendar field constants: 2 is MONTH (zero-based), 4 WEEK_OF_MONTH, 5
     * DAY_OF_MONTH and 7 DAY_OF_WEEK. Values are read in the device's default zone and locale.
     */
    private static int getCalendarField(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    /**
     * Only the two absolute patterns carry a day number. Every other pattern yields -1, which
     * toRuleString passes to createRrule as "not set".
     */
    public static int getDayOfMonth(XmlElement pattern) {
        int dayOfMonth = -1;
        if (pattern instanceof AbsoluteMonthlyPattern) {
            dayOfMonth = ((AbsoluteMonthlyPattern) pattern).getDayOfMonth();
        } else if (pattern instanceof AbsoluteYearlyPattern) {
            dayOfMonth = ((AbsoluteYearlyPattern) pattern).getDayOfMonth();
        }
        return dayOfMonth;
    }

    /**
     * Builds a bit mask with Sunday as 1 up to Saturday as 64 by OR-ing each listed day. Patterns
     * without a day list return -1. A day list that is present but holds only NONE returns 0.
     */
    public static int getWeekdayMask(XmlElement pattern) {
        List<DayOfWeekType> days = null;
        if (pattern instanceof WeeklyPattern) {
            days = ((WeeklyPattern) pattern).getDays();
        } else if (pattern instanceof RelativeMonthlyPattern) {
            days = ((RelativeMonthlyPattern) pattern).getDays();
        } else if (pattern instanceof RelativeYearlyPattern) {
            days = ((RelativeYearlyPattern) pattern).getDays();
        }
        if (days != null) {
            int mask = 0;
            for (DayOfWeekType day : days) {
                switch (day) {
                    case SUNDAY:
                        mask |= 1;
                        break;
                    case MONDAY:
                        mask |= 2;
                        break;
                    case TUESDAY:
                        mask |= 4;
                        break;
                    case WEDNESDAY:
                        mask |= 8;
                        break;
                    case THURSDAY:
                        mask |= 16;
                        break;
                    case FRIDAY:
                        mask |= 32;
                        break;
                    case SATURDAY:
                        mask |= 64;
                        break;
                    // 62 is 2+4+8+16+32, Monday through Friday.
                    case WEEKDAY:
                        mask |= 62;
                        break;
                    // 65 is 1+64, Sunday and Saturday.
                    case WEEKEND_DAY:
                        mask |= 65;
                        break;
                    // 127 sets all seven day bits.
                    case DAY:
                        mask |= 127;
                        break;
                    default:
                        break;
                }
            }
            return mask;
        }
        return -1;
    }

    /**
     * Derives the end instant with fallbacks. An all-day item with a missing or non-positive span
     * gets exactly one day: start 0 gives end 86400000. A timed item with a missing end, or one
     * before its start, gets 30 minutes: start 1000 gives 1801000.
     */
    static long computeEndMillis(EwsCalendarItem item, TimeZone timeZone, long startMillis) {
        Date endTime = item.getEnd();
        long endMillis = endTime == null ? Long.MIN_VALUE : endTime.getTime();
        if (item.isAllDayEvent()) {
            // For all-day items an end equal to the start counts as empty and is replaced. The
            // timed branch below keeps an equal end.
            if (endTime == null || endMillis <= startMillis) {
                endMillis = startMillis + 86400000;
            }
            // The all-day end always goes through applyZoneOffset, whether it came from the server
            // or from the one-day default.
            endMillis = applyZoneOffset(endMillis, timeZone);
        } else if (endTime == null || endMillis < startMillis) {
            endMillis = startMillis + TimeUnit.MINUTES.toMillis(30);
        }
        return endMillis;
    }

    /**
     * Returns the original start of a recurrence exception, or Long.MIN_VALUE for any other item.
     * A null isAllDay is treated as not all-day.
     */
    static long getTimeMillis(EwsCalendarItem item, TimeZone timeZone, Integer isAllDay) {
        long originalTimeMillis = Long.MIN_VALUE;
        if (isRecurrenceException(item)) {
            originalTimeMillis = item.getOriginalStart().getTime();
        }
        // The MIN_VALUE guard keeps the sentinel from being shifted by a zone offset.
        if (isAllDay != null && isAllDay != 0 && originalTimeMillis != Long.MIN_VALUE) {
            return applyZoneOffset(originalTimeMillis, timeZone);
        }
        return originalTimeMillis;
    }

    /**
     * Item start in epoch millis. All-day starts are shifted with applyZoneOffset, the same way
     * computeEndMillis shifts the end.
     */
    static long getOriginalStartMillis(EwsCalendarItem item, TimeZone timeZone) {
        long startMillis = item.getStart().getTime();
        if (item.isAllDayEvent()) {
            return applyZoneOffset(startMillis, timeZone);
        }
        return startMillis;
    }

    /**
     * Returns the enum ordinal of a weekly pattern's single day. Aggregate values (WEEKDAY,
     * WEEKEND_DAY, DAY) and NONE give -1, as does any non-weekly pattern.
     */
    public static int getSingleWeekday(XmlElement pattern) {
        if (pattern instanceof WeeklyPattern) {
            DayOfWeekType weekday = ((WeeklyPattern) pattern).getDayOfWeek();
            switch (weekday) {
                case WEEKDAY:
                case WEEKEND_DAY:
                case DAY:
                case NONE:
                    break;
                default:
                    return weekday.ordinal();
            }
        }
        return -1;
    }

    /**
     * Walks the rule's instants from recurrenceStartTime and returns the 1-based position of the
     * one near startTime. Example: a daily rule starting at 0 with startTime 172800000 sees 0
     * (index becomes 2), then 86400000 (3), then 172800000 matches and 3 is returned. An
     * unparsable rule gives -1.
     */
    static int getOccurrenceIndex(String rrule, long recurrenceStartTime, long startTime) {
        Logger2.debug("EWS", "RRULE getIndex: rrule=%s; recurrenceStartTime=%d, startTime=%d", rrule, recurrenceStartTime, startTime);
        int occurrenceIndex = 1;
        try {
            RecurrenceRule rrule2 = new RecurrenceRule(rrule);
            RecurrenceRuleIterator recurrenceInstances = rrule2.iterator(new DateTime(recurrenceStartTime));
            while (recurrenceInstances.hasNext()) {
                long nextMillis = recurrenceInstances.next().getTimestamp();
                Logger2.debug("EWS", "RRULE getIndex: nextTime=%d", nextMillis);
                // Occurrences within an hour of the requested start count as a match
                if (Math.abs(startTime - nextMillis) <= 3600000) {
                    break;
                } else if (nextMillis <= startTime) {
                    occurrenceIndex++;
                } else {
                    Logger2.error("EWS", "Couldn't find occurrence with start time %d", startTime);
                    return -1;
                }
            }
            Logger2.debug("EWS", "RRULE getIndex: got index=%d", occurrenceIndex);
            return occurrenceIndex;
        } catch (InvalidRecurrenceRuleException e) {
            Logger2.error("EWS", "Error parsing rrule %s", rrule);
            return -1;
        }
    }

    /**
     * Yearly patterns are not checked here, so they report -1 for the interval.
     */
    public static int getInterval(XmlElement pattern) {
        if (pattern instanceof DailyPattern) {
            return ((DailyPattern) pattern).getInterval();
        }
        if (pattern instanceof WeeklyPattern) {
            return ((WeeklyPattern) pattern).getInterval();
        }
        if (pattern instanceof AbsoluteMonthlyPattern) {
            return ((AbsoluteMonthlyPattern) pattern).getInterval();
        }
        if (pattern instanceof RelativeMonthlyPattern) {
            return ((RelativeMonthlyPattern) pattern).getInterval();
        }
        return -1;
    }

    /**
     * Converts the month enum with ordinal() + 1. Patterns that are not yearly return -1.
     */
    public static int getMonthOfYear(XmlElement pattern) {
        MonthOfYear month = null;
        if (pattern instanceof AbsoluteYearlyPattern) {
            month = ((AbsoluteYearlyPattern) pattern).getMonth();
        } else if (pattern instanceof RelativeYearlyPattern) {
            month = ((RelativeYearlyPattern) pattern).getMonth();
        }
        if (month != null) {
            return month.ordinal() + 1;
        }
        return -1;
    }

    /**
     * The presence of BYDAY decides the kind of pattern: with BYDAY it is relative (days plus an
     * ordinal), without it absolute (a day number from BYMONTHDAY or the start date).
     */
    private static XmlElement parseMonthlyRule(String rrule, Date startDate) {
        int interval = parseInterval(rrule);
        DayPattern byDay = parseByDay(rrule, startDate);
        if (byDay == null) {
            return new AbsoluteMonthlyPattern(interval, parseByMonthDay(rrule, startDate));
        }
        return new RelativeMonthlyPattern(interval, byDay.getDays(), byDay.getPosition());
    }

    /**
     * Collects changed events in the account's calendar where the user is not the organizer and
     * has answered, and flattens each provider entity with CalendarUtilities.buildEventValues. A
     * null or empty cursor yields an empty list.
     */
    public static List<ContentValues> getDirtyEvents(Context context, Account account, FolderValue folder) {
        List<ContentValues> dirtyEventValues = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        long calendarId = CalendarUtilities.getCalendarIdForAccount(resolver, account, folder);
        Uri eventsEntityUri = CalendarUtilities.addAccountParams(CalendarContract.Events.CONTENT_URI, account.getEmailAddress());
        String[] selectionArgs = {String.valueOf(calendarId)};
        // selfAttendeeStatus values 1, 2 and 4 are the provider's accepted, declined and tentative
        // states, so invited-but-unanswered events are left out.
        Cursor cursor = resolver.query(eventsEntityUri, null, "dirty=1 AND calendar_id=? AND isOrganizer=0 AND selfAttendeeStatus IN (2,1,4)", selectionArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                EntityIterator iterator = CalendarContract.EventsEntity.newEntityIterator(cursor, resolver);
                while (iterator.hasNext()) {
                    Entity entity = iterator.next();
                    dirtyEventValues.add(CalendarUtilities.buildEventValues(entity, account.emailAddress));
                }
                // The entity iterator is created and closed only when rows exist. The cursor
                // itself is closed in either case.
                iterator.close();
            }
            cursor.close();
        }
        return dirtyEventValues;
    }

    /**
     * COUNT takes priority over UNTIL. A COUNT of zero, a negative COUNT or an unparsable COUNT
     * falls through to UNTIL. An UNTIL that basicDateTimeFormat cannot parse, such as one without
     * a time part, falls through to an open-ended range.
     */
    static RecurrenceRange parseRecurrenceEnd(String rrule, Date startDate) {
        int count = -1;
        String countStr = CalendarUtilities.extractValue(rrule, "COUNT=");
        if (countStr != null) {
            try {
                count = Integer.parseInt(countStr);
            } catch (NumberFormatException e) {
                Logger2.warnWithException("EWS", e, "Error parsing count from rrule %s, using no end date pattern", rrule);
            }
        }
        if (count > 0) {
            return new NumberedRange(startDate, count);
        }
        String until = CalendarUtilities.extractValue(rrule, "UNTIL=");
        if (until != null) {
            try {
                return new EndDateRange(startDate, basicDateTimeFormat.parse(until));
            } catch (Exception e2) {
                Logger2.warnWithException("EWS", e2, "Error parsing until date from rrule %s, using no end date pattern", rrule);
            }
        }
        return new NoEndRange(startDate);
    }

    /**
     * Returns the cached definition, or asks the server and caches the first definition it
     * returns. It returns null when the server returns none or throws, and nothing is cached then,
     * so the next call asks the server again.
     */
    public static TimeZoneContext lookupTimeZoneDefinition(String timeZoneId, EwsClient client) {
        Map<String, TimeZoneContext> map = timeZoneDefinitions;
        TimeZoneContext timeZone = map.get(timeZoneId);
        if (timeZone == null) {
            try {
                List<TimeZoneContext> timeZones = client.getServerTimeZones(timeZoneId).getTimeZones();
                if (timeZones.size() > 0) {
                    timeZone = timeZones.get(0);
                    map.put(timeZoneId, timeZone);
                } else {
                    Logger2.warn("EWS", "TimeZoneDefinition for %s not found, using default", timeZoneId);
                }
            } catch (ServiceException exception) {
                Logger2.warnWithException("EWS", exception, "Error getting timezone, using device default");
            }
        }
        return timeZone;
    }

    /**
     * Type codes for createRrule: daily 0, weekly 1, absolute monthly 2, relative monthly 3,
     * absolute yearly 5, relative yearly 6. Code 4 is never produced, and unknown patterns give
     * -1.
     */
    public static int getRecurrenceTypeCode(XmlElement pattern) {
        if (pattern instanceof DailyPattern) {
            return 0;
        }
        if (pattern instanceof WeeklyPattern) {
            return 1;
        }
        if (pattern instanceof AbsoluteMonthlyPattern) {
            return 2;
        }
        if (pattern instanceof RelativeMonthlyPattern) {
            return 3;
        }
        if (pattern instanceof AbsoluteYearlyPattern) {
            return 5;
        }
        if (pattern instanceof RelativeYearlyPattern) {
            return 6;
        }
        return -1;
    }

    /**
     * Converts the relative position to 1 to 4 for FIRST to FOURTH and 5 for LAST. A missing
     * position or any other value gives -1.
     */
    public static int getDayOrdinal(XmlElement pattern) {
        DayOrdinal ordinal = null;
        if (pattern instanceof RelativeMonthlyPattern) {
            ordinal = ((RelativeMonthlyPattern) pattern).getPosition();
        } else if (pattern instanceof RelativeYearlyPattern) {
            ordinal = ((RelativeYearlyPattern) pattern).getPosition();
        }
        if (ordinal != null) {
            switch (ordinal) {
                case FIRST:
                    return 1;
                case SECOND:
                    return 2;
                case THIRD:
                    return 3;
                case FOURTH:
                    return 4;
                case LAST:
                    return 5;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Days come from BYDAY when present. Otherwise the rule uses the start date's weekday. The
     * ordinal that parseByDay computes is not used for weekly rules.
     */
    private static WeeklyPattern parseWeeklyRule(String rrule, Date startDate) {
        int interval = parseInterval(rrule);
        DayPattern byDay = parseByDay(rrule, startDate);
        List<DayOfWeekType> days = null;
        if (byDay != null) {
            days = byDay.getDays();
        } else {
            days = new ArrayList<>();
            days.add(weekdays[getCalendarField(startDate, 7) - 1]);
        }
        WeeklyPattern result = new WeeklyPattern(interval, days);
        // WKST is matched by its index in CalendarUtilities.weekDayCodes, and the same index
        // selects the weekday. An unknown code leaves the first day of the week unset.
        String weekStart = CalendarUtilities.extractValue(rrule, "WKST=");
        if (weekStart != null) {
            for (int i = 0; i < CalendarUtilities.weekDayCodes.length; i++) {
                if (weekStart.equals(CalendarUtilities.weekDayCodes[i])) {
                    result.setFirstDayOfWeek(weekdays[i]);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Yearly rules carry no interval. The month comes from BYMONTH or from the start date, and
     * BYDAY picks relative over absolute, as in monthly rules.
     */
    private static XmlElement parseYearlyRule(String rrule, Date startDate) {
        DayPattern byDay = parseByDay(rrule, startDate);
        MonthOfYear month = parseByMonth(rrule, startDate);
        if (byDay == null) {
            return new AbsoluteYearlyPattern(month, parseByMonthDay(rrule, startDate));
        }
        return new RelativeYearlyPattern(month, byDay.getDays(), byDay.getPosition());
    }

    /**
     * A non-null original start is the only test used to treat an item as an exception to a
     * recurring series.
     */
    static boolean isRecurrenceException(EwsCalendarItem item) {
        return item.getOriginalStart() != null;
    }

    /**
     * Returns null after logging when the server call throws, so callers must null-check the
     * result.
     */
    public static EwsCalendarItem loadEvent(EwsClient client, ItemId itemId, PropertySet propertySet) {
        EwsCalendarItem event = null;
        try {
            event = client.loadCalendarItem(itemId, propertySet);
        } catch (ServiceException e) {
            Logger2.errorWithException("EWS", e, "loadEvent: Failed to load event");
        }
        return event;
    }

    /**
     * Rows with a null original_sync_id are series masters or standalone events, so exception rows
     * that share the uid are skipped.
     */
    static long findEventIdByUid(Context context, String uid, long calendarId) {
        return queryEventId(context, "uid2445=? AND calendar_id=? AND original_sync_id ISNULL", new String[]{uid, String.valueOf(calendarId)});
    }

    /**
     * Returns the _id of the first matching row, or -1 when the cursor is null or empty. No sort
     * order is given, so with several matches the row returned is up to the provider.
     */
    public static long queryEventId(Context context, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, idProjection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int i = cursor.getInt(0);
                    // The cursor is closed before the early return. The catch closes it on a
                    // throw, and the code after the try closes it when there are no rows.
                    cursor.close();
                    return i;
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return -1;
    }

    /**
     * Same master-row filter as findEventIdByUid, but returns _sync_id (the server id) or null
     * when no row matches.
     */
    static String queryEventSyncId(Context context, String uid, long calendarId) {
        String uid2 = null;
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, syncIdProjection, "uid2445=? AND calendar_id=? AND original_sync_id ISNULL", new String[]{uid, String.valueOf(calendarId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    uid2 = cursor.getString(0);
                    cursor.close();
                    return uid2;
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return uid2;
    }

    /**
     * Matches only the first three letters of each constant's text against the upper-cased input.
     * Input that matches none returns NONE rather than null. A null argument throws from
     * toUpperCase.
     */
    public static MonthOfYear parseMonth(String month) {
        String uppercase = month.toUpperCase();
        MonthOfYear[] values = MonthOfYear.values();
        for (MonthOfYear monthOfYear : values) {
            if (monthOfYear.toString().substring(0, 3).equals(uppercase)) {
                return monthOfYear;
            }
        }
        return MonthOfYear.NONE;
    }

    /**
     * Codes that parseWeekday does not recognise are dropped silently.
     */
    static void addWeekdayIfValid(String weekdayCode, List<DayOfWeekType> days) {
        DayOfWeekType weekday = parseWeekday(weekdayCode);
        if (weekday != null) {
            days.add(weekday);
        }
    }

    /**
     * Returns null when BYDAY is missing or empty. Otherwise it returns the listed days plus an
     * ordinal, filling each gap from startDate.
     */
    static DayPattern parseByDay(String rrule, Date startDate) {
        String byDay = CalendarUtilities.extractValue(rrule, "BYDAY=");
        DayOrdinal occurrence = DayOrdinal.NONE;
        if (!TextUtils.isEmpty(byDay)) {
            DayOrdinal position = occurrence;
            // Only the first character is read. Any negative prefix becomes LAST, so "-2MO" is
            // treated like "-1MO", and a digit of 5 or more, or a bare day code, leaves NONE.
            switch (byDay.charAt(0)) {
                case '-':
                    position = DayOrdinal.LAST;
                    break;
                case '1':
                    position = DayOrdinal.FIRST;
                    break;
                case '2':
                    position = DayOrdinal.SECOND;
                    break;
                case '3':
                    position = DayOrdinal.THIRD;
                    break;
                case '4':
                    position = DayOrdinal.FOURTH;
                    break;
            }
            // Without an explicit ordinal, derive it from the week of month of the start date
            if (position == occurrence) {
                // Example: a start date in week 2 of its month yields weekPositions[1]. Weeks
                // above 4 become LAST and week 0 becomes FIRST.
                int weekOfMonth = getCalendarField(startDate, 4);
                if (weekOfMonth > 4) {
                    position = DayOrdinal.LAST;
                } else if (weekOfMonth < 1) {
                    position = DayOrdinal.FIRST;
                } else {
                    position = weekPositions[weekOfMonth - 1];
                }
            }
            List<DayOfWeekType> days = new ArrayList<>();
            // Substring tests, so "MO,WE" collects both Monday and Wednesday in weekDayCodes
            // order, whatever order BYDAY lists them.
            for (String dayCode : CalendarUtilities.weekDayCodes) {
                if (byDay.contains(dayCode)) {
                    addWeekdayIfValid(dayCode, days);
                }
            }
            // If no known code was found, the start date's weekday is used so the pattern never
            // has an empty day list.
            if (days.size() == 0) {
                days.add(weekdays[getCalendarField(startDate, 7) - 1]);
            }
            return new DayPattern(days, position);
        }
        return null;
    }

    /**
     * Replaces a local event with the server's copy. For an exception, it swaps to the series
     * master, found through the local master row's sync id. Each failure to load or find the event
     * is logged and returns without touching the batch.
     */
    private static void revertEventChange(Context context, EwsClient client, EventBatchBuilder builder, ItemId itemId, PropertySet propertySet, long calendarId) {
        EwsCalendarItem calendarItem = loadEvent(client, itemId, propertySet);
        if (calendarItem == null) {
            Logger2.error("EWS", "Can't load event with server id %s", itemId.getId());
            return;
        }
        if (isRecurrenceException(calendarItem)) {
            String syncId = queryEventSyncId(context, calendarItem.getUid(), calendarId);
            if (syncId == null) {
                Logger2.error("EWS", "Can't load recurrence exception parent with uid=%s", calendarItem.getUid());
                return;
            }
            // The reload uses the master's server id, so the whole series is rebuilt rather than
            // just the one exception.
            itemId = new ItemId(syncId);
            calendarItem = loadEvent(client, itemId, propertySet);
            if (calendarItem == null) {
                Logger2.error("EWS", "Can't load exception parent event with server id:%s", syncId);
                return;
            }
        }
        long eventId = findEventIdByUid(context, calendarItem.getUid(), calendarId);
        if (eventId == -1) {
            Logger2.warn("EWS", "Can't load event id for event %s", calendarItem.getUid());
            return;
        }
        // Delete before add so the rebuilt event does not coexist with the local row under the
        // same id in the batch.
        builder.deleteEvent(eventId, itemId.getId(), false);
        builder.addEvent(calendarItem, calendarId, eventId);
    }

    /**
     * A missing BYMONTH, or one outside 1 to 12, falls back to the start date's month.
     * Calendar.MONTH is zero-based, hence the +1. Only 12 reaches the default branch.
     */
    static MonthOfYear parseByMonth(String rrule, Date startDate) {
        int month = -1;
        String byMonth = CalendarUtilities.extractValue(rrule, "BYMONTH=");
        if (byMonth != null) {
            try {
                month = Integer.parseInt(byMonth);
            } catch (NumberFormatException e) {
                Logger2.warnWithException("EWS", e, "Error parsing month from rrule %s", rrule);
            }
        }
        if (month < 1 || month > 12) {
            month = getCalendarField(startDate, 2) + 1;
        }
        switch (month) {
            case 1:
                return MonthOfYear.JANUARY;
            case 2:
                return MonthOfYear.FEBRUARY;
            case 3:
                return MonthOfYear.MARCH;
            case 4:
                return MonthOfYear.APRIL;
            case 5:
                return MonthOfYear.MAY;
            case 6:
                return MonthOfYear.JUNE;
            case 7:
                return MonthOfYear.JULY;
            case 8:
                return MonthOfYear.AUGUST;
            case 9:
                return MonthOfYear.SEPTEMBER;
            case 10:
                return MonthOfYear.OCTOBER;
            case 11:
                return MonthOfYear.NOVEMBER;
            default:
                return MonthOfYear.DECEMBER;
        }
    }

    /**
     * Inverse of attendeeStatusToInt for codes 1 to 4. Every other code maps to NONE.
     */
    public static ResponseKind toAttendeeStatus(int responseType) {
        switch (responseType) {
            case 1:
                return ResponseKind.ACCEPT;
            case 2:
                return ResponseKind.DECLINE;
            case 3:
                return ResponseKind.NO_RESPONSE_RECEIVED;
            case 4:
                return ResponseKind.TENTATIVE;
            default:
                return ResponseKind.NONE;
        }
    }

    /**
     * Only values from 1 to 31 are kept. Negative values such as -1 (the last day of the month) or
     * an unparsable value fall back to the start date's day of month.
     */
    static int parseByMonthDay(String rrule, Date startDate) {
        int monthDay = -1;
        String byMonthDay = CalendarUtilities.extractValue(rrule, "BYMONTHDAY=");
        if (byMonthDay != null) {
            try {
                monthDay = Integer.parseInt(byMonthDay);
                if (monthDay < 1 || monthDay > 31) {
                    monthDay = -1;
                }
            } catch (NumberFormatException e) {
                Logger2.warnWithException("EWS", e, "Error parsing day of month from rrule %s", rrule);
            }
        }
        if (monthDay == -1) {
            return getCalendarField(startDate, 5);
        }
        return monthDay;
    }

    /**
     * Busy gives 0, free gives 1, and every other status, tentative included, gives 2.
     * freeBusyFromInt reverses this, turning 2 into TENTATIVE.
     */
    static int toFreeBusyValue(LegacyFreeBusyStatus status) {
        switch (status) {
            case BUSY:
                return 0;
            case FREE:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * A missing or unparsable INTERVAL gives 1. Zero or negative values that do parse are returned
     * as they are.
     */
    private static int parseInterval(String rrule) {
        String interval = CalendarUtilities.extractValue(rrule, "INTERVAL=");
        if (interval != null) {
            try {
                return Integer.parseInt(interval);
            } catch (NumberFormatException e) {
                Logger2.warnWithException("EWS", e, "Error parsing interval from rrule %s, using default of 1", rrule);
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * FREE and NO_DATA both map to 0, so the two cannot be told apart after conversion.
     */
    public static int toAvailability(LegacyFreeBusyStatus status) {
        switch (status) {
            case BUSY:
                return 1;
            case FREE:
                return 0;
            case NO_DATA:
                return 0;
            case OUT_OF_OFFICE:
                return 3;
            case TENTATIVE:
                return 2;
            case WORKING_ELSEWHERE:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Resolves in this order: null id, cache, ICU Windows-id mapping, then a "(UTC±hh:mm)"
     * display-name parse. Anything else is cached as defaultZone.
     */
    public static TimeZone getTimeZone(String timeZoneId) {
        if (timeZoneId == null) {
            return defaultZone;
        }
        if (timeZoneCache.containsKey(timeZoneId)) {
            return timeZoneCache.get(timeZoneId);
        }
        // Converts a Windows zone name to an IANA id through android.icu. A null region argument
        // asks for the default region mapping.
        String icuId = android.icu.util.TimeZone.getIDForWindowsID(timeZoneId, null);
        if (icuId != null) {
            TimeZone timeZone = TimeZone.getTimeZone(icuId);
            timeZoneCache.put(timeZoneId, timeZone);
            return timeZone;
        }
        // Fall back to parsing display names of the form "(UTC+hh:mm) ..."
        StringTokenizer tokenizer = new StringTokenizer(timeZoneId, "+-", true);
        // Delimiters are returned as tokens, so "(UTC+05:30) Name" splits into "(UTC", "+" and
        // "05:30) Name". A name holding another plus or minus sign, or "(UTC)" alone, gives a
        // different count and falls through to the default.
        if (tokenizer.countTokens() == 3 && tokenizer.nextToken().equals("(UTC")) {
            boolean isPositive = tokenizer.nextToken().equals("+");
            String offsetPart = tokenizer.nextToken();
            // 41 is the character code for ')', which ends the offset text.
            int parenIndex = offsetPart.indexOf(41);
            if (parenIndex >= 0) {
                String offsetTime = offsetPart.substring(0, parenIndex);
                StringTokenizer timeTokenizer = new StringTokenizer(offsetTime, ":");
                if (timeTokenizer.countTokens() == 2) {
                    try {
                        int offset = Integer.parseInt(timeTokenizer.nextToken());
                        // Example: "05:30" gives 5*3600000 + 30*60000 = 19800000, and a minus sign
                        // makes it -19800000.
                        int offset2 = (offset * 3600000) + (Integer.parseInt(timeTokenizer.nextToken()) * 60000);
                        if (!isPositive) {
                            offset2 = -offset2;
                        }
                        // A match with the device's raw offset returns defaultZone without
                        // caching, so this id is parsed again on later calls.
                        if (offset2 == defaultZone.getRawOffset()) {
                            return defaultZone;
                        }
                        TimeZone timeZone = TimeZone.getTimeZone(TimeZoneOffsets.zoneIdsByOffset.get(offset2));
                        // The zone looked up from the offset table is kept only if its raw offset
                        // matches exactly. Otherwise the code falls through to defaultZone.
                        if (offset2 == timeZone.getRawOffset()) {
                            timeZoneCache.put(timeZoneId, timeZone);
                            return timeZone;
                        }
                    } catch (NumberFormatException e) {
                        Logger2.warnWithException("EWS", e, "Error parsing timezone: %s", timeZoneId);
                    }
                }
            }
        }
        timeZoneCache.put(timeZoneId, defaultZone);
        return defaultZone;
    }

    /**
     * Reverses toFreeBusyValue. Every code other than 0 and 1 becomes TENTATIVE.
     */
    public static LegacyFreeBusyStatus freeBusyFromInt(int freeBusyValue) {
        switch (freeBusyValue) {
            case 0:
                return LegacyFreeBusyStatus.BUSY;
            case 1:
                return LegacyFreeBusyStatus.FREE;
            default:
                return LegacyFreeBusyStatus.TENTATIVE;
        }
    }

    /**
     * Codes match toAttendeeStatus, and every other status, NONE included, gives 0.
     */
    static int attendeeStatusToInt(ResponseKind status) {
        switch (status) {
            case ACCEPT:
                return 1;
            case DECLINE:
                return 2;
            case NO_RESPONSE_RECEIVED:
                return 3;
            case TENTATIVE:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Adds 3 and 4 on top of freeBusyFromInt. Note that toAvailability uses a different numbering
     * for BUSY and FREE.
     */
    public static LegacyFreeBusyStatus fromBusyStatusExtended(int statusCode) {
        switch (statusCode) {
            case 3:
                return LegacyFreeBusyStatus.OUT_OF_OFFICE;
            case 4:
                return LegacyFreeBusyStatus.WORKING_ELSEWHERE;
            default:
                return freeBusyFromInt(statusCode);
        }
    }

    /**
     * Shared path for both revert entry points: each failed item is reloaded from the server and
     * queued as delete plus add, then the batch runs once. The account is flagged through
     * notifyAccountAuthError whether or not anything was reverted.
     */
    private static void revertLocalChanges(Context context, Account account, FolderValue folder, EwsClient client, List<ItemId> failedServerIds, List<ItemChanges> failedItemChanges) {
        // Lookback days become milliseconds as a long. For example, 30 days gives 2592000000,
        // which would not fit in an int.
        long syncLookbackMillis = SyncLimits.daysForFilter(account.calendarSyncLookback) * 86400000L;
        int folderType = folder.type;
        PropertySet itemPropertySet = FolderSyncFactory.getItemPropertySet(folderType, false);
        EventBatchBuilder batchBuilder = new EventBatchBuilder(context, account, client, itemPropertySet, syncLookbackMillis);
        ContentResolver resolver = context.getContentResolver();
        PropertySet itemPropertySet2 = FolderSyncFactory.getItemPropertySet(folderType, false);
        long calendarId = CalendarUtilities.getCalendarIdForAccount(resolver, account, folder);
        // Server ids take precedence. Item changes are used only when no id list was given, and
        // each wrapper supplies its own list as null.
        if (failedServerIds != null) {
            for (ItemId itemId : failedServerIds) {
                revertEventChange(context, client, batchBuilder, itemId, itemPropertySet2, calendarId);
            }
        } else if (failedItemChanges != null) {
            for (ItemChanges itemChanges : failedItemChanges) {
                revertEventChange(context, client, batchBuilder, itemChanges.getItemId(), itemPropertySet2, calendarId);
            }
        }
        // An IOException from the batch is only logged. The local rows stay as they were and the
        // account notification still follows.
        if (!batchBuilder.isEmpty()) {
            try {
                BatchExecutor.execute(resolver, "com.android.calendar", batchBuilder);
            } catch (IOException e) {
                Logger2.warnWithException("EWS", e, "Problem reverting local changes");
            }
        }
        AccountNotifier.getInstance(context).notifyAccountAuthError(account);
    }

    /**
     * Set equality in both directions, so order and duplicates are ignored: [MO, WE] equals [WE,
     * MO, MO].
     */
    private static boolean haveSameDays(List<DayOfWeekType> days1, List<DayOfWeekType> days2) {
        return days1.containsAll(days2) && days2.containsAll(days1);
    }

    /**
     * Removes local copies of items the server refused to create, matched by uid across the
     * account's events. Items that are not calendar items are skipped, and the account is then
     * flagged as in revertLocalChanges.
     */
    public static void revertLocalAdds(Context context, Account account, FolderValue folder, EwsClient client, List<EwsContact> failedItems) {
        long syncLookbackMillis = SyncLimits.daysForFilter(account.calendarSyncLookback) * 86400000L;
        PropertySet itemPropertySet = FolderSyncFactory.getItemPropertySet(folder.type, false);
        EventBatchBuilder batchBuilder = new EventBatchBuilder(context, account, client, itemPropertySet, syncLookbackMillis);
        for (EwsContact failedItem : failedItems) {
            if (failedItem instanceof EwsCalendarItem) {
                batchBuilder.add(new BatchOperation(ContentProviderOperation.newDelete(CalendarUtilities.addAccountParams(CalendarContract.Events.CONTENT_URI, account.getEmailAddress())).withSelection("uid2445 = ?", new String[]{((EwsCalendarItem) failedItem).getUid()}).build()));
            }
        }
        if (!batchBuilder.isEmpty()) {
            try {
                BatchExecutor.execute(context.getContentResolver(), "com.android.calendar", batchBuilder);
            } catch (IOException e) {
                Logger2.warnWithException("EWS", e, "Problem reverting local adds");
            }
        }
        AccountNotifier.getInstance(context).notifyAccountAuthError(account);
    }

    /**
     * date2 is shifted back by the zone's offset at that instant before both dates are truncated
     * to midnight in the device zone. The comparison is therefore not symmetric in its two
     * arguments.
     */
    private static boolean isSameDay(Date date1, Date date2, TimeZone timeZone) {
        return startOfDayMillis(date1.getTime()) == startOfDayMillis(date2.getTime() - timeZone.getOffset(date2.getTime()));
    }

    public static void revertItemChanges(Context context, Account account, FolderValue folder, EwsClient client, List<ItemChanges> failedItemChanges) {
        revertLocalChanges(context, account, folder, client, null, failedItemChanges);
    }

    /**
     * Both rules must have the same class, and only the fields each type carries are compared:
     * daily by interval; weekly by days and interval; absolute monthly by day and interval;
     * relative monthly by days, interval and position; absolute yearly by day and month; relative
     * yearly by days, month and position.
     */
    static boolean areRulesEqual(XmlElement rule1, XmlElement rule2) {
        if (rule1.getClass().equals(rule2.getClass())) {
            boolean equals = rule1 instanceof DailyPattern;
            if (equals) {
                if (((DailyPattern) rule1).getInterval() == ((DailyPattern) rule2).getInterval()) {
                    return true;
                }
            } else if ((rule1 instanceof WeeklyPattern) && haveSameDays(((WeeklyPattern) rule1).getDays(), ((WeeklyPattern) rule2).getDays()) && ((WeeklyPattern) rule1).getInterval() == ((WeeklyPattern) rule2).getInterval()) {
                return true;
            }
            equals = rule1 instanceof AbsoluteMonthlyPattern;
            if (equals && ((AbsoluteMonthlyPattern) rule1).getDayOfMonth() == ((AbsoluteMonthlyPattern) rule2).getDayOfMonth() && ((AbsoluteMonthlyPattern) rule1).getInterval() == ((AbsoluteMonthlyPattern) rule2).getInterval()) {
                return true;
            }
            // This condition is true whenever the rules are not equal relative monthly patterns,
            // and then control goes on to the yearly checks. If it is false, they matched and true
            // is returned below.
            if (equals || !(rule1 instanceof RelativeMonthlyPattern) || !haveSameDays(((RelativeMonthlyPattern) rule1).getDays(), ((RelativeMonthlyPattern) rule2).getDays()) || ((RelativeMonthlyPattern) rule1).getInterval() != ((RelativeMonthlyPattern) rule2).getInterval() || !((RelativeMonthlyPattern) rule1).getPosition().equals(((RelativeMonthlyPattern) rule2).getPosition())) {
                if ((rule1 instanceof AbsoluteYearlyPattern) && ((AbsoluteYearlyPattern) rule1).getDayOfMonth() == ((AbsoluteYearlyPattern) rule2).getDayOfMonth() && ((AbsoluteYearlyPattern) rule1).getMonth().equals(((AbsoluteYearlyPattern) rule2).getMonth())) {
                    return true;
                }
                if (!(rule1 instanceof RelativeYearlyPattern) || !haveSameDays(((RelativeYearlyPattern) rule1).getDays(), ((RelativeYearlyPattern) rule2).getDays()) || !((RelativeYearlyPattern) rule1).getMonth().equals(((RelativeYearlyPattern) rule2).getMonth()) || !((RelativeYearlyPattern) rule1).getPosition().equals(((RelativeYearlyPattern) rule2).getPosition())) {
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    public static void revertEventChanges(Context context, Account account, FolderValue folder, EwsClient client, List<ItemId> failedServerIds) {
        revertLocalChanges(context, account, folder, client, failedServerIds, null);
    }

    /**
     * Ranges of different classes are never equal. Start and end dates are compared by calendar
     * day through isSameDay, so times within the same day do not matter.
     */
    static boolean areEndPatternsEqual(RecurrenceRange range1, RecurrenceRange range2, TimeZone timeZone) {
        if (!range1.getClass().equals(range2.getClass())) {
            return false;
        }
        if (range1 instanceof NumberedRange) {
            if (((NumberedRange) range1).getCount() == ((NumberedRange) range2).getCount() && isSameDay(((NumberedRange) range1).getStartDate(), ((NumberedRange) range2).getStartDate(), timeZone)) {
                return true;
            }
        } else if (range1 instanceof EndDateRange) {
            if (isSameDay(((EndDateRange) range1).getStartDate(), ((EndDateRange) range2).getStartDate(), timeZone) && isSameDay(((EndDateRange) range1).getEndDate(), ((EndDateRange) range2).getEndDate(), timeZone)) {
                return true;
            }
        } else if (range1 instanceof NoEndRange) {
            return isSameDay(((NoEndRange) range1).getStartDate(), ((NoEndRange) range2).getStartDate(), timeZone);
        }
        return false;
    }

    /**
     * Builds an RRULE through CalendarUtilities.createRrule. Every value that does not apply to
     * the pattern is passed as -1, and endDate stays null except for end-date ranges.
     */
    public static String toRuleString(Recurrence recurrence, OccurrenceInfo lastOccurrenceInfo) {
        XmlElement pattern = recurrence.getPattern();
        int recurrenceType = getRecurrenceTypeCode(pattern);
        RecurrenceRange range = recurrence.getRange();
        int count = -1;
        String endDate = null;
        if (range instanceof NumberedRange) {
            count = ((NumberedRange) range).getCount();
        } else if (range instanceof EndDateRange) {
            // The UNTIL value is the start of the last occurrence rather than the range's end
            // date. Without lastOccurrenceInfo no UNTIL is written.
            if (lastOccurrenceInfo != null) {
                endDate = formatBasicDateTime(lastOccurrenceInfo.getStart());
            }
        }
        int weekdayMask = getWeekdayMask(pattern);
        int singleWeekday = getSingleWeekday(pattern);
        int interval = getInterval(pattern);
        int dayOfMonth = getDayOfMonth(pattern);
        int dayOrdinal = getDayOrdinal(pattern);
        int monthOfYear = getMonthOfYear(pattern);
        return CalendarUtilities.createRrule(recurrenceType, count, interval, weekdayMask, singleWeekday, dayOfMonth, dayOrdinal, monthOfYear, endDate);
    }

    /**
     * Two null recurrences count as equal, and one null with one set counts as different.
     */
    public static boolean areRecurrencesEqual(Recurrence recurrence1, Recurrence recurrence2, TimeZone timeZone) {
        if (recurrence1 == null && recurrence2 == null) {
            return true;
        }
        if (recurrence1 == null || recurrence2 == null) {
            return false;
        }
        return areRulesEqual(recurrence1.getPattern(), recurrence2.getPattern()) && areEndPatternsEqual(recurrence1.getRange(), recurrence2.getRange(), timeZone);
    }

    /**
     * Dispatches on FREQ. Any frequency other than the four handled, or a missing FREQ, returns
     * null, so callers treat the event as non-recurring.
     */
    public static Recurrence parseRecurrence(String rrule, Date startDate) {
        String frequency = CalendarUtilities.extractValue(rrule, "FREQ=");
        Logger2.verbose("EWS", "RRULE: %s; Frequency: %s", rrule, frequency);
        XmlElement pattern = null;
        if (frequency != null) {
            switch (frequency) {
                case "WEEKLY":
                    pattern = parseWeeklyRule(rrule, startDate);
                    break;
                case "YEARLY":
                    pattern = parseYearlyRule(rrule, startDate);
                    break;
                case "DAILY":
                    pattern = parseDailyRule(rrule);
                    break;
                case "MONTHLY":
                    pattern = parseMonthlyRule(rrule, startDate);
                    break;
                default:
                    break;
            }
        }
        if (pattern == null) {
            return null;
        }
        return new Recurrence(pattern, parseRecurrenceEnd(rrule, startDate));
    }

    /**
     * Values that are not an exact multiple of a day in epoch millis get the zone's offset added;
     * values that are an exact multiple are left as they are. Example: 90000000 with a +3600000
     * offset becomes 93600000, while 86400000 stays the same.
     */
    public static long applyZoneOffset(long savedTimeMillis, TimeZone timeZone) {
        if (savedTimeMillis % 86400000 != 0) {
            return savedTimeMillis + timeZone.getOffset(savedTimeMillis);
        }
        return savedTimeMillis;
    }

    /**
     * Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, all cleared in the
     * device's default zone.
     */
    private static long startOfDayMillis(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Integer division by 7 buckets the day number: days 1 to 7 give FIRST, 8 to 14 SECOND, 15 to
     * 21 THIRD, 22 to 28 FOURTH, and 29 to 31 LAST. For example, 23 gives 22/7 = 3, which is
     * FOURTH.
     */
    public static DayOrdinal getDayOrdinal(int dayOfMonth) {
        switch ((dayOfMonth - 1) / 7) {
            case 0:
                return DayOrdinal.FIRST;
            case 1:
                return DayOrdinal.SECOND;
            case 2:
                return DayOrdinal.THIRD;
            case 3:
                return DayOrdinal.FOURTH;
            default:
                return DayOrdinal.LAST;
        }
    }

    /**
     * Accepts only two-letter upper-case RRULE day codes. Anything else returns null, and a null
     * argument throws from the switch.
     */
    public static DayOfWeekType parseWeekday(String weekday) {
        switch (weekday) {
            case "FR":
                return DayOfWeekType.FRIDAY;
            case "MO":
                return DayOfWeekType.MONDAY;
            case "SA":
                return DayOfWeekType.SATURDAY;
            case "SU":
                return DayOfWeekType.SUNDAY;
            case "TH":
                return DayOfWeekType.THURSDAY;
            case "TU":
                return DayOfWeekType.TUESDAY;
            case "WE":
                return DayOfWeekType.WEDNESDAY;
            default:
                return null;
        }
    }

    /**
     * Codes 1 and 2 map to CONFIDENTIAL and PRIVATE. Every other code, including the 3 that
     * sensitivityToInt produces, maps to NORMAL.
     */
    public static Sensitivity sensitivityFromInt(int sensitivity) {
        switch (sensitivity) {
            case 1:
                return Sensitivity.CONFIDENTIAL;
            case 2:
                return Sensitivity.PRIVATE;
            default:
                return Sensitivity.NORMAL;
        }
    }

    /**
     * NORMAL and PERSONAL both give 3, so PERSONAL comes back as NORMAL after a round trip through
     * sensitivityFromInt.
     */
    public static int sensitivityToInt(Sensitivity visibility) {
        switch (visibility) {
            case CONFIDENTIAL:
                return 1;
            case NORMAL:
                return 3;
            case PERSONAL:
                return 3;
            case PRIVATE:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Resolves the local row to an occurrence index, then fetches that occurrence from the server.
     * It returns null when the index cannot be found or the server call fails.
     */
    public static EwsCalendarItem loadOccurrence(ContentResolver resolver, Uri uri, ItemId id, long startMillis, String eventId, EwsClient client, PropertySet propertySet) {
        OccurrenceReference occurrenceReference = findOccurrence(resolver, uri, id, startMillis, eventId);
        if (occurrenceReference == null) {
            return null;
        }
        try {
            return client.loadCalendarItem(occurrenceReference, propertySet);
        } catch (ServiceException e) {
            Logger2.error("EWS", "Error finding occurrence with start time %d", startMillis);
            return null;
        }
    }

    /**
     * Reads the local row's dtstart and rrule, then turns startMillis into a 1-based occurrence
     * index. The reference pairs that index with the master item's id and change key.
     */
    public static OccurrenceReference findOccurrence(ContentResolver resolver, Uri uri, ItemId id, long startMillis, String eventId) {
        String rrule = null;
        long startTime = 0;
        Cursor cursor = resolver.query(uri, recurrenceProjection, "_id=?", new String[]{eventId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    startTime = cursor.getLong(0);
                    rrule = cursor.getString(1);
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // A dtstart of 0 is treated the same as a missing row, so an event starting exactly at the
        // epoch cannot be resolved.
        if (rrule == null || startTime == 0) {
            Logger2.error("EWS", "Couldn't find rrule or recurrence start time");
            return null;
        }
        int occurrenceIndex = getOccurrenceIndex(rrule, startTime, startMillis);
        if (occurrenceIndex == -1) {
            return null;
        }
        return new OccurrenceReference(id.getId(), id.getChangeKey(), occurrenceIndex);
    }

    public static String formatExtendedDateTime(Date date) {
        return extendedDateTimeFormat.format(date);
    }

    /**
     * Output is in UTC with a literal 'Z', matching the form parseRecurrenceEnd expects for UNTIL.
     */
    public static String formatBasicDateTime(Date date) {
        return basicDateTimeFormat.format(date);
    }

    /**
     * Builds a simple duration from whole units, truncating any remainder. A two-day all-day span
     * of 172800000 gives "P2D", and a 90-minute span of 5400000 gives "P90M".
     */
    static String formatDuration(boolean isAllDay, long startMillis, long endMillis) {
        StringBuilder builder = new StringBuilder();
        builder.append('P');
        if (isAllDay) {
            builder.append((endMillis - startMillis) / 86400000);
            builder.append('D');
        } else {
            builder.append((endMillis - startMillis) / 60000);
            builder.append('M');
        }
        return builder.toString();
    }

    /**
     * A missing key, or one ContentValues cannot convert, falls back to the default, encoded as 1
     * or 0 before the non-zero test.
     */
    public static boolean getBoolean(ContentValues values, String key, boolean defaultValue) {
        return getInt(values, key, defaultValue ? 1 : 0) != 0;
    }

    /**
     * getAsInteger returns null for an absent or unconvertible value, and only then is the default
     * used.
     */
    public static int getInt(ContentValues values, String key, int defaultValue) {
        Integer value = values.getAsInteger(key);
        return value != null ? value : defaultValue;
    }

    public static long getLong(ContentValues values, String key, long defaultValue) {
        Long value = values.getAsLong(key);
        return value != null ? value : defaultValue;
    }

    public static String getString(ContentValues values, String key, String defaultValue) {
        String value = values.getAsString(key);
        return value != null ? value : defaultValue;
    }

    /**
     * With no alarm the result is always 0, whatever the other flags say. Otherwise bit 1 is set,
     * bit 2 is added when timeUsesOffset is false, and bit 4 when there is a recurrence. For
     * example, (true, false, true) gives 7 and (true, true, false) gives 1.
     */
    static int encodeFlags(boolean hasAlarm, boolean timeUsesOffset, boolean hasRecurrence) {
        if (!hasAlarm) {
            return 0;
        }
        int flags = 1;
        if (!timeUsesOffset) {
            flags = 1 | 2;
        }
        if (!hasRecurrence) {
            return flags;
        }
        return flags | 4;
    }

    /**
     * Only code 1 maps to 0, and every other value, including unknown ones, maps to 2.
     */
    public static int toResponseCode(int responseType) {
        switch (responseType) {
            case 1:
                return 0;
            default:
                return 2;
        }
    }

    static {
        // Both formatters are forced to UTC so their output and parsing do not depend on the
        // device zone.
        utcZone = TimeZone.getTimeZone("UTC");
        basicDateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        extendedDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        basicDateTimeFormat.setTimeZone(utcZone);
        extendedDateTimeFormat.setTimeZone(utcZone);
        defaultZone = TimeZone.getDefault();
        timeZoneDefinitions = new HashMap<>();
        weekdays = DayOfWeekType.values();
        weekPositions = DayOrdinal.values();
        idProjection = new String[]{"_id"};
        syncIdProjection = new String[]{"_sync_id"};
        recurrenceProjection = new String[]{"dtstart", "rrule"};
        timeZoneCache = new HashMap<>();
    }

    /**
     * Result of parseByDay: the weekdays named in BYDAY and an ordinal that is explicit or derived
     * from the start date. Weekly rules use only the days.
     */
    static class DayPattern {
        private List<DayOfWeekType> days;
        private DayOrdinal position;

        List<DayOfWeekType> getDays() {
            return this.days;
        }

        DayOrdinal getPosition() {
            return this.position;
        }

        DayPattern(List<DayOfWeekType> days, DayOrdinal position) {
            this.days = days;
            this.position = position;
        }
    }
}
