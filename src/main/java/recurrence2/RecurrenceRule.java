package recurrence2;

import net.fortuna.ical4j.model.NumberList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Wrapper and parser for recurrence RRULEs.
 */
public class RecurrenceRule {
    private final Recur rule;
    private final String ruleString;
    private final long startMillis;

    /**
     * -1 means not yet computed. Validation throws on an unsupported frequency, so a constructed
     * rule never keeps -1 here.
     */
    private int cachedFrequency = -1;
    /**
     * Shared and reused, so a calendar from calendarFor is overwritten by the next call.
     */
    private GregorianCalendar calendar;

    /**
     * Creates a new rule.
     *
     * @throws IllegalArgumentException when the string is not a valid rule
     *
     * @param ruleString string to create the rule with
     */
    public RecurrenceRule(final String ruleString) throws ParseException {
        // A start of 0 turns off the start-based fallbacks in getMonthDay and getByMonth, which
        // require startMillis > 0.
        this(ruleString, 0);
    }

    /**
     * Creates a new rule.
     *
     * @throws IllegalArgumentException when the string is not a valid rule
     *
     * @param ruleString string to create the rule with
     * @param startMillis first occurrence in the rule in UTC millis
     */
    public RecurrenceRule(final String ruleString, final long startMillis) throws ParseException {
        this.rule = new Recur(ruleString);

        // Throws IllegalArgumentExceptions if unsupported values are present.
        validate();

        // Fill in a missing interval.
        if (this.rule.getInterval() == -1) {
            this.rule.setInterval(1);
        }

        // Taken after validation and the interval step; equals and hashCode compare this string
        // together with startMillis.
        this.ruleString = this.rule.toString();
        this.startMillis = startMillis;
    }

    /** returns the bit flag for the week day */
    private int dayBit(final WeekDay week) {
        // Each day maps to one of seven bits (1 to 64), so all days together give 127. An
        // unmatched day gives 0 and adds nothing to the mask.
        final String day = week.getDay();
        if (WeekDay.SU.getDay().equals(day)) {
            return 1;
        } else if (WeekDay.MO.getDay().equals(day)) {
            return 2;
        } else if (WeekDay.TU.getDay().equals(day)) {
            return 4;
        } else if (WeekDay.WE.getDay().equals(day)) {
            return 8;
        } else if (WeekDay.TH.getDay().equals(day)) {
            return 16;
        } else if (WeekDay.FR.getDay().equals(day)) {
            return 32;
        } else if (WeekDay.SA.getDay().equals(day)) {
            return 64;
        }

        return 0;
    }

    /** Returns a calendar for the provided UTC milliseconds in UTC. */
    private GregorianCalendar calendarFor(final long utcMillis) {
        // Created once, then reused in UTC for every call.
        if (calendar == null) {
            calendar = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        }
        calendar.setTimeInMillis(utcMillis);
        return calendar;
    }

    /** Tests is the rule could be parsed. */
    public static boolean isValid(final String rule) {
        try {
            // A null string is reported as invalid without parsing.
            if (rule != null) {
                new RecurrenceRule(rule);
                return true;
            }
        } catch (ParseException | IllegalArgumentException e) {
            // not a valid rule
        }
        return false;
    }

    /**
     * Validates the rule.
     *
     * @throws java.lang.IllegalArgumentException when the rule is not supported.
     */
    private void validate() {
        if (!Frequencies.isValidFrequency(getFrequency())) {
            throw new IllegalArgumentException("Unsupported FREQ: " + rule.getFrequency());
        } else if (rule.getCount() >= 0 && getUntilMillis() > 0) {
            throw new IllegalArgumentException("RRule cannot specify both UNTIL and COUNT");
        }

        for (Object entry : rule.getDayList()) {
            final Integer offset = ((WeekDay) entry).getOffset();
            // Only offsets of -1 and above are accepted; -2 and lower are rejected.
            if (offset < -1) {
                throw new IllegalArgumentException("Unsupported BYDAY offset: " + offset);
            }
        }

        for (Integer offset : (Iterable<Integer>) rule.getSetPosList()) {
            if (offset < -1) {
                throw new IllegalArgumentException("Unsupported BYSETPOS value: " + offset);
            }
        }
    }

    /** Returns the FREQ=MONTHLY;BYMONTHDAY= day of the month. */
    public int getMonthDay() {
        final int frequency = getFrequency();
        // Indexes 2 and 5 are MONTHLY and YEARLY without BYDAY. The first listed month day wins;
        // otherwise the UTC day of the start is used, and 0 when neither is available.
        if (frequency == 2 || frequency == 5) {
            if (!rule.getMonthDayList().isEmpty()) {
                return (Integer) rule.getMonthDayList().get(0);
            } else if (startMillis > 0) {
                return calendarFor(startMillis).get(Calendar.DAY_OF_MONTH);
            }
        }
        return 0;
    }

    /** Returns the BYDAY days as a bit mask. */
    public int getByDayMask() {
        // Frequency 3 with a first month day of -1 reports all seven days (127).
        if (getFrequency() == 3 &&
            !rule.getMonthDayList().isEmpty() && ((Integer) rule.getMonthDayList().get(0)) == -1) {
            return 127;
        }

        int mask = 0;
        for (Object week : rule.getDayList()) {
            mask |= dayBit((WeekDay) week);
        }
        return mask;
    }

    /** Returns the WKST property as a day value, or 0 if not set. */
    public int getWeekStart() {
        final String weekStart = rule.getWeekStartDay();
        return (weekStart == null) ? 0 : WeekDays.parse(weekStart);
    }

    @Override
    public boolean equals(final Object other) {
        if (this != other) {
            if (other instanceof RecurrenceRule) {
                final RecurrenceRule that = (RecurrenceRule) other;
                return this.startMillis == that.startMillis && this.ruleString.equals(that.ruleString);
            } else {
                return false;
            }
        }
        return true;
    }

    /** Returns the INTERVAL property. */
    public int getInterval() {
        return rule.getInterval();
    }

    /** FREQ=YEARLY;BYMONTH= behavior for the month. */
    public int getByMonth() {
        if (!rule.getMonthList().isEmpty()) {
            return (Integer) rule.getMonthList().get(0);
        } else if (startMillis > 0) {
            final int frequency = getFrequency();
            // Indexes 5 and 6 are the two YEARLY variants.
            if (frequency == 5 || frequency == 6) {
                final GregorianCalendar calendar = calendarFor(startMillis);
                // Calendar.MONTH is zero-based, so March (2) is returned as 3.
                return calendar.get(Calendar.MONTH) + 1;
            }
        }
        return 0;
    }

    /** Returns the COUNT property. */
    public int getCount() {
        return rule.getCount();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals so equal rules hash alike.
        int result = 3;
        result = result * 47 + Long.valueOf(startMillis).hashCode();
        result = result * 47 + ruleString.hashCode();
        return result;
    }

    /** Returns the millis of the first instance in the rule. */
    public long getStartMillis() {
        return startMillis;
    }

    /** Returns the FREQ property as a frequency index or -1 for unsupported frequencies. */
    public int getFrequency() {
        if (cachedFrequency == -1) {
            // BYDAY presence selects the 3 or 6 variant in parseFrequency.
            final boolean hasByDayValues = rule.getDayList().size() > 0;
            int frequency = Frequencies.parseFrequency(rule.getFrequency(), hasByDayValues);
            // A MONTHLY rule whose first month day is -1 becomes frequency 3.
            if (frequency == 2 && !rule.getMonthDayList().isEmpty()
                                   && ((Integer) rule.getMonthDayList().get(0)) == -1) {
                frequency = 3;
            }
            cachedFrequency = frequency;
        }
        return cachedFrequency;
    }

    /** Returns the Until property in UTC or -1 if not set. */
    public long getUntilMillis() {
        final Date until = rule.getUntil();
        return until != null ? until.getTime() : -1;
    }

    /** Returns the offset for a month or year frequency */
    public int getDayOffset() {
        final int freq = getFrequency();
        final NumberList positions = rule.getSetPosList();
        final WeekDayList byDays = rule.getDayList();

        // Only for the BYDAY variants (3 and 6), and only when BYDAY values exist; every other
        // case returns 0.
        if ((freq == 3 || freq == 6) && !byDays.isEmpty()) {
            if (!positions.isEmpty()) {
                final int position = (Integer) positions.get(0);
                // The first BYSETPOS takes precedence over the BYDAY offset. Any negative value
                // becomes 5, e.g. -1 gives 5.
                return position < 0 ? 5 : position;
            } else {
                final int offset = ((WeekDay) byDays.get(0)).getOffset();
                return offset < 0 ? 5 : offset;
            }
        }

        return 0;
    }

    @Override
    public String toString() {
        return rule.toString();
    }
}
