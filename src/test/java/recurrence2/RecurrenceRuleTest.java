package recurrence2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recurrence.TaskRecurrenceUtils;

/** The RRULE reading that task and calendar upsync rest on, and the rules it refuses. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceRuleTest {

    @Test
    public void readsMonthlyByDayAndWeeklyRules() throws Exception {
        RecurrenceRule monthly = new RecurrenceRule("FREQ=MONTHLY;BYDAY=2TU");
        assertEquals(3, monthly.getFrequency());
        assertEquals(2, monthly.getDayOffset());
        assertEquals(4, monthly.getByDayMask());
        assertEquals(1, monthly.getInterval());
        assertEquals(-1, monthly.getUntilMillis());

        RecurrenceRule weekly = new RecurrenceRule("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;WKST=MO;COUNT=5");
        assertEquals(1, weekly.getFrequency());
        assertEquals(2 | 8, weekly.getByDayMask());
        assertEquals(1, weekly.getWeekStart());
        assertEquals(5, weekly.getCount());
        // Yearly without BYMONTH takes the month of the start (March).
        assertEquals(3, new RecurrenceRule("FREQ=YEARLY", 1709251200000L).getByMonth());
    }

    @Test
    public void refusesUnsupportedRules() {
        assertFalse(RecurrenceRule.isValid("FREQ=SECONDLY"));
        assertFalse(RecurrenceRule.isValid("FREQ=DAILY;COUNT=3;UNTIL=20250101T000000Z"));
        assertFalse(RecurrenceRule.isValid("FREQ=MONTHLY;BYDAY=-2FR"));
        assertFalse(RecurrenceRule.isValid(null));
        assertTrue(RecurrenceRule.isValid("FREQ=MONTHLY;BYDAY=-1FR"));

        // A task whose rule can't be read has no valid recurrence.
        ContentValues task = new ContentValues();
        task.put("rrule", "FREQ=SECONDLY");
        task.put("rrule_start_date", 1000L);
        assertTrue(TaskRecurrenceUtils.isInvalidRecurrence(task));
    }
}
