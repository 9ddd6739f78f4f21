/*
 * Turns an EWS TaskItem into the local Task record and supports the sync code around it. copyTask
 * is the entry point: it copies identity, subject, dates shifted into the given zone, importance,
 * sensitivity, reminder, body, categories and recurrence. The recurrence goes through
 * toRecurrenceInfo, which turns the EWS pattern and range into an RRULE string with
 * CalendarUtilities.createRrule. For a completed, non-recurring item that still carries a
 * recurrence, applyRecurrenceDueDate then replays that rule to overwrite the UTC due date. Other
 * helpers compare recurrences, map iCalendar-style weekday, month and ordinal tokens to EWS enums,
 * and find tasks in the task provider by server id.
 */
package ews;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import app.galsarel.provider.UriUtils;
import app.common.Logger2;
import app.torrarel.CalendarUtilities;
import app.tasks.Task;

import com.garrobex.task.provider.TaskContract;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import exchange.ews.BodyElement;
import exchange.ews.BodyType;
import exchange.DailyRegeneration;
import exchange.ews.DayOfWeekType;
import exchange.ews.EwsClient;
import exchange.ews.Importance;
import exchange.ews.ItemId;
import exchange.ews.MonthOfYear;
import exchange.MonthlyRegeneration;
import exchange.NoEndRange;
import exchange.NumberedRange;
import exchange.Recurrence;
import exchange.RecurrenceRange;
import exchange.EndDateRange;
import exchange.ews.Sensitivity;
import exchange.ews.ServiceException;
import exchange.ews.TaskItem;
import exchange.DayOrdinal;
import exchange.WeeklyRegeneration;
import exchange.ews.XmlElement;
import exchange.YearlyRegeneration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class TaskConverter extends SyncUtils {

    /**
     * Shared formatter for basic timestamps with a trailing Z; the static block fixes its zone to
     * UTC so output does not follow the device's default zone.
     */
    public static final SimpleDateFormat utcDateFormat =
            new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
    private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    static {
        utcDateFormat.setTimeZone(utcZone);
    }

    // Shifts the instant by the zone's offset at that instant.
    private static long toZonedMillis(Date date, TimeZone zone) {
        // For a zone two hours ahead of UTC, an instant of 0 ms becomes 7,200,000 ms; getOffset is
        // given the instant, so any daylight saving in force then is included.
        long atUtc = date.getTime();
        return atUtc + zone.getOffset(atUtc);
    }

    /**
     * Null and the epoch (0 ms) both count as unset. Two unset dates match, an unset date never
     * matches a set one, and set dates must be equal to the millisecond.
     */
    public static boolean datesMatch(Date lhs, Date rhs) {
        boolean lhsUnset = isUnsetDate(lhs);
        boolean rhsUnset = isUnsetDate(rhs);
        if (lhsUnset && rhsUnset)
            return true;
        if (lhsUnset || rhsUnset)
            return false;
        return rhs.equals(lhs);
    }

    /**
     * Both patterns must be non-null and of exactly the same class. The four regeneration kinds
     * match on interval alone; all other patterns go to EwsCalendarHelper.areRulesEqual.
     */
    static boolean sameItemIdentity(XmlElement lhs, XmlElement rhs) {
        if (!lhs.getClass().equals(rhs.getClass()))
            return false;
        if (lhs instanceof DailyRegeneration)
            return ((DailyRegeneration) lhs).getInterval() == ((DailyRegeneration) rhs).getInterval();
        if (lhs instanceof WeeklyRegeneration)
            return ((WeeklyRegeneration) lhs).getInterval() == ((WeeklyRegeneration) rhs).getInterval();
        if (lhs instanceof MonthlyRegeneration)
            return ((MonthlyRegeneration) lhs).getInterval() == ((MonthlyRegeneration) rhs).getInterval();
        if (lhs instanceof YearlyRegeneration)
            return ((YearlyRegeneration) lhs).getInterval() == ((YearlyRegeneration) rhs).getInterval();
        return EwsCalendarHelper.areRulesEqual(lhs, rhs);
    }

    /**
     * Ranges match only when of the same class and equal in that class's fields: count and start,
     * start and end, or start alone. Any other range class never matches, even against itself.
     */
    static boolean sameRecurrenceRange(RecurrenceRange lhs, RecurrenceRange rhs) {
        if (!lhs.getClass().equals(rhs.getClass()))
            return false;
        if (lhs instanceof NumberedRange) {
            NumberedRange lhsN = (NumberedRange) lhs;
            NumberedRange rhsN = (NumberedRange) rhs;
            return lhsN.getCount() == rhsN.getCount() && lhsN.getStartDate().equals(rhsN.getStartDate());
        }
        if (lhs instanceof EndDateRange) {
            EndDateRange lhsN = (EndDateRange) lhs;
            EndDateRange rhsN = (EndDateRange) rhs;
            return lhsN.getStartDate().equals(rhsN.getStartDate()) && lhsN.getEndDate().equals(rhsN.getEndDate());
        }
        if (lhs instanceof NoEndRange) {
            NoEndRange lhsN = (NoEndRange) lhs;
            NoEndRange rhsN = (NoEndRange) rhs;
            return lhsN.getStartDate().equals(rhsN.getStartDate());
        }
        return false;
    }

    /**
     * Two missing recurrences match and a single missing one does not; otherwise pattern and range
     * must both match.
     */
    public static boolean sameSchedule(Recurrence lhs, Recurrence rhs) {
        if (lhs == null && rhs == null)
            return true;
        if (lhs == null || rhs == null)
            return false;
        XmlElement lhsPattern = lhs.getPattern();
        XmlElement rhsPattern = rhs.getPattern();
        RecurrenceRange lhsRange = lhs.getRange();
        RecurrenceRange rhsRange = rhs.getRange();
        return sameItemIdentity(lhsPattern, rhsPattern) && sameRecurrenceRange(lhsRange, rhsRange);
    }

    /**
     * Does nothing when createRrule returned null. An invalid rule is only logged, so the due date
     * stays as copyTask set it.
     */
    private static void applyRecurrenceDueDate(Task task, TaskItem item) {
        RecurrenceInfo info = toRecurrenceInfo(item);
        if (info.rrule != null) {
            try {
                RecurrenceRule recur = new RecurrenceRule(info.rrule);
                RecurrenceRuleIterator it = recur.iterator(new DateTime(info.time));
                int count = item.getOccurrenceCount();
                long time = info.time;
                // Advances the rule up to the item's occurrence count. With a count of 3 the time
                // is the third value from nextMillis, and with 0 it stays at the range start. If
                // the rule ends earlier, the last value produced is kept.
                for (int i = 0; i < count && it.hasNext(); ++i)
                    time = it.nextMillis();
                task.utcDueDate = time;
                task.deadOccur = true;
            } catch (InvalidRecurrenceRuleException e) {
                Logger2.warn("EWS", "Error parsing rrule %s", info.rrule);
            }
        }
    }

    /**
     * Requires a non-null recurrence. The allDay field is filled from the second value of
     * getRecurrenceType, not from any date.
     */
    private static RecurrenceInfo toRecurrenceInfo(TaskItem item) {
        Recurrence recurrence = item.getRecurrence();
        XmlElement pattern = recurrence.getPattern();
        RecurrenceRange range = recurrence.getRange();
        Pair<Integer, Boolean> typePar = getRecurrenceType(pattern);
        int recurType = typePar.first;
        boolean allDay = typePar.second;

        // Defaults stand when the range does not set them: occurrences stays -1 unless the range
        // is numbered, until is set only for an end-date range, and time stays -1 for any other
        // range class.
        int occurrences = -1;
        long time = -1;
        String until = null;
        if (range instanceof NumberedRange) {
            NumberedRange numberdRange = (NumberedRange) range;
            occurrences = numberdRange.getCount();
            time = numberdRange.getStartDate().getTime();
        } else if (range instanceof EndDateRange) {
            EndDateRange endDateRange = (EndDateRange) range;
            time = endDateRange.getStartDate().getTime();
            until = EwsCalendarHelper.formatBasicDateTime(endDateRange.getEndDate());
        } else if (range instanceof NoEndRange) {
            NoEndRange noEndRange = (NoEndRange) range;
            time = noEndRange.getStartDate().getTime();
        }

        int interval = EwsCalendarHelper.getInterval(pattern);
        int dayOfWeekMask = EwsCalendarHelper.getWeekdayMask(pattern);
        int dayOfWeek = EwsCalendarHelper.getSingleWeekday(pattern);
        int dayOfMonth = EwsCalendarHelper.getDayOfMonth(pattern);
        int weekOfMonth = EwsCalendarHelper.getDayOrdinal(pattern);
        int monthOfYear = EwsCalendarHelper.getMonthOfYear(pattern);

        RecurrenceInfo info = new RecurrenceInfo();
        info.rrule = CalendarUtilities.createRrule(
                recurType, occurrences, interval,
                dayOfWeekMask, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear, until);
        info.time = time;
        info.allDay = allDay;
        return info;
    }

    /**
     * Returns the first provider row with this server id and account key, or null when the cursor
     * is null or empty. The query has no sort order, so which duplicate row wins is not fixed. The
     * try-with-resources closes the cursor after mapping.
     */
    public static Task findTaskByServerId(Context ctx, long accoutKey, final String serverId) {
        try (
                Cursor cur = ctx.getContentResolver().query(UriUtils.buildSyncUri(TaskContract.CONTENT_URI, true),
                        TaskContract.PROJECTION,
                        "syncServerId=? AND accountKey=?", new String[]{serverId, String.valueOf(accoutKey)}, null)) {
            return cur != null && cur.moveToFirst() ? Task.CREATOR.fromCursor(cur) : null;

        }
    }

    /**
     * Same lookup as findTaskByServerId but reads only the _id column, giving -1 when no row
     * matches.
     */
    public static long findTaskIdByServerId(Context ctx, long accoutKey, final String serverId) {
        try (
                Cursor cur = ctx.getContentResolver().query(UriUtils.buildSyncUri(TaskContract.CONTENT_URI, true),
                        TaskContract.ID_PROJECTION,
                        "syncServerId=? AND accountKey=?", new String[]{serverId, String.valueOf(accoutKey)}, null)) {
            return cur != null && cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("_id")) : -1;

        }
    }

    // The second value tells whether the pattern is one of the regeneration kinds.
    static Pair<Integer, Boolean> getRecurrenceType(XmlElement pattern) {
        // Codes 0, 1, 2 and 5 cover the four regeneration kinds, so a WeeklyRegeneration yields
        // (1, true); any other pattern gets its code from EwsCalendarHelper and false.
        int recurType = 0;
        boolean allDay = true;
        if (pattern instanceof DailyRegeneration)
            recurType = 0;
        else if (pattern instanceof WeeklyRegeneration)
            recurType = 1;
        else if (pattern instanceof MonthlyRegeneration)
            recurType = 2;
        else if (pattern instanceof YearlyRegeneration)
            recurType = 5;
        else {
            recurType = EwsCalendarHelper.getRecurrenceTypeCode(pattern);
            allDay = false;
        }
        return new Pair<>(recurType, allDay);
    }

    private static boolean isUnsetDate(Date date) {
        return date == null || date.getTime() == 0;
    }

    /**
     * Mirrors isUnsetDate: zero or negative millis give null rather than an epoch Date.
     */
    public static Date toDate(long millis) {
        return millis > 0 ? new Date(millis) : null;
    }

    /**
     * A body element wins, and any type other than HTML is stored as code 1; otherwise the HTML
     * body is tried before the plain-text one. When none exists the body is cleared but bodyType
     * keeps its previous value.
     */
    public static void applyBody(Task task, TaskItem item) {
        BodyElement body = item.getBody();
        if (body != null) {
            if (body.getBodyType() == BodyType.HTML)
                task.bodyType = 2;
            else
                task.bodyType = 1;
            task.body = body.getContent();
        } else {
            String html = item.getHtmlBody();
            task.body = null;
            if (html != null) {
                task.bodyType = 2;
                task.body = html;
            } else {
                String plain = item.getTextBody();
                if (plain != null) {
                    task.bodyType = 1;
                    task.body = plain;
                }
            }
        }
    }

    /**
     * Maps two-letter uppercase iCalendar day codes. Lowercase or unknown codes give NONE, and a
     * null argument throws because a switch on a null String does.
     */
    public static DayOfWeekType parseWeekday(String day) {
        switch (day) {
            case "TU":
                return DayOfWeekType.TUESDAY;
            case "TH":
                return DayOfWeekType.THURSDAY;
            case "SA":
                return DayOfWeekType.SATURDAY;
            case "SU":
                return DayOfWeekType.SUNDAY;
            case "MO":
                return DayOfWeekType.MONDAY;
            case "WE":
                return DayOfWeekType.WEDNESDAY;
            case "FR":
                return DayOfWeekType.FRIDAY;
            default:
                return DayOfWeekType.NONE;
        }
    }

    /**
     * Empty pieces are skipped, so "MO,,FR" gives MONDAY and FRIDAY; pieces are not trimmed, so
     * "MO, FR" gives MONDAY and NONE.
     */
    public static List<DayOfWeekType> parseWeekdayList(String strDays) {
        List<DayOfWeekType> list = new ArrayList<>();
        String[] split = strDays.split(",");
        for (String day : split) {
            if (!TextUtils.isEmpty(day))
                list.add(parseWeekday(day));
        }
        return list;
    }

    private static void applyImportance(Task task, TaskItem item) {
        Importance importance = item.getImportance();
        // Importance must be non-null for this switch. LOW maps to 0, HIGH to 2 and every other
        // value to 1.
        switch (importance) {
            case LOW:
                task.importance = 0;
                break;
            case HIGH:
                task.importance = 2;
                break;
            default:
                task.importance = 1;
                break;
        }
    }

    /**
     * Takes a 1-based month; 0, 13 or any other out-of-range value gives NONE.
     */
    public static MonthOfYear parseMonth(int month) {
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
            case 12:
                return MonthOfYear.DECEMBER;
            default:
                return MonthOfYear.NONE;
        }
    }

    /**
     * A recurring item resets deadOccur to false. The non-recurring branch leaves deadOccur alone,
     * so applyRecurrenceDueDate can still set it later.
     */
    private static void applyRecurrenceInfo(Task task, TaskItem item) {
        if (item.isRecurring()) {
            RecurrenceInfo info = toRecurrenceInfo(item);
            task.rrule = info.rrule;
            task.rruleStartDate = info.time;
            task.regenerate = info.allDay;
            task.deadOccur = false;
        } else {
            task.rruleStartDate = 0;
            task.rrule = null;
            task.regenerate = false;
        }
    }

    private static void applySensitivity(Task task, TaskItem item) {
        Sensitivity sensitivity = item.getSensitivity();
        // Sensitivity must be non-null; any value other than the three listed maps to 0.
        switch (sensitivity) {
            case PERSONAL:
                task.sensitivity = 1;
                break;
            case PRIVATE:
                task.sensitivity = 2;
                break;
            case CONFIDENTIAL:
                task.sensitivity = 3;
                break;
            default:
                task.sensitivity = 0;
                break;
        }
    }

    /**
     * Missing dates become 0. Start, due and completed dates are shifted into the given zone,
     * while reminder and creation dates keep raw UTC millis. The completed date is kept only for a
     * complete task, and the reminder date only when a reminder is set.
     */
    public static void copyTask(Task task, TaskItem item, long mailboxKey, TimeZone zone) {
        ItemId itemId = item.getItemId();
        task.syncServerId = itemId.getId();
        task.mailboxKey = mailboxKey;
        task.syncValue2 = Long.toString(mailboxKey);
        task.syncValue4 = itemId.getChangeKey();
        task.subject = item.getSubject();
        applyImportance(task, item);

        Date startDate = item.getStartDate();
        long startDateM = 0;
        if (startDate != null) {
            startDateM = toZonedMillis(startDate, zone);
        }
        task.utcStartDate = startDateM;
        task.startDate = startDateM;

        long dueDateM = 0;
        Date dueDate = item.getDueDate();
        if (dueDate != null)
            dueDateM = toZonedMillis(dueDate, zone);
        // applyRecurrenceDueDate may later overwrite utcDueDate, while dueDate keeps this value.
        task.utcDueDate = dueDateM;
        task.dueDate = dueDateM;
        task.complete = item.isComplete();
        long completedDateM = 0;
        Date completedDate = item.getCompletedDate();
        if (task.complete && completedDate != null)
            completedDateM = toZonedMillis(completedDate, zone);
        task.completedDate = completedDateM;
        applySensitivity(task, item);
        task.reminderSet = item.hasReminder();
        long reminderM = 0;
        Date reminderDate = item.getReminderDate();
        if (task.reminderSet && reminderDate != null)
            reminderM = reminderDate.getTime();
        task.reminderDate = reminderM;
        applyBody(task, item);

        long createdDateM = 0;
        Date createdDate = item.getCreationDate();
        if (createdDate != null) {
            createdDateM = createdDate.getTime();
        }
        task.creationDate = createdDateM;
        // Runs before the due-date step below. For a non-recurring item the recurrence fields are
        // cleared first, and deadOccur ends up true only if a due date is then replayed.
        applyRecurrenceInfo(task, item);
        task.tags = SyncHelper.joinSeparated(item.getCategories());

        Recurrence rec = item.getRecurrence();
        if (rec != null && !item.isRecurring() && item.isComplete()) {
            applyRecurrenceDueDate(task, item);
        }
    }

    /**
     * Week numbers 1 to 4 map directly, both "-1" and "5" mean the last week, and anything else
     * gives NONE.
     */
    public static DayOrdinal parseDayOrdinal(String week) {
        switch (week) {
            case "1":
                return DayOrdinal.FIRST;
            case "2":
                return DayOrdinal.SECOND;
            case "3":
                return DayOrdinal.THIRD;
            case "4":
                return DayOrdinal.FOURTH;
            case "-1":
            case "5":
                return DayOrdinal.LAST;
            default:
                return DayOrdinal.NONE;
        }
    }

    /**
     * Refetches the task with the property set FolderSyncFactory returns for type 43; a service
     * error is logged and gives null.
     */
    public static TaskItem reloadTask(ItemId itemId, EwsClient client) {
        try {
            return client.getTask(itemId, FolderSyncFactory.getPropertySet(43, false)
            );
        } catch (ServiceException e) {
            Logger2.error("EWS", e, "Failed to reload Task");
        }
        return null;
    }

    /**
     * Result of toRecurrenceInfo: the RRULE string, the range start in millis or -1, and allDay,
     * which carries the regeneration flag from getRecurrenceType.
     */
    static class RecurrenceInfo {
        String rrule;
        long time;
        boolean allDay;
    }

}
