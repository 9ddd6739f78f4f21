/*
 * Ranks rows so that items completed before today's local midnight, or completed with no date,
 * come behind the rest. compare reads the "state" and "completed_date" columns of each row, ranks
 * each row 1 or 2 through rankCompletion, and compares the ranks. Only when both rows are old
 * completions and a column was given to the constructor does it fall through to the base value
 * comparison on that column.
 */
package app.cursor;

import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.cursor.base.ColumnComparator;

public class CompletedDateComparator extends ColumnComparator {

    /**
     * Null after the no-argument constructor, which makes compare use the ranks alone.
     */
    private final String columnName2;

    public CompletedDateComparator() {
        super("completed_date");
        columnName2 = null;
    }

    public CompletedDateComparator(String column) {
        super(column);
        columnName2 = column;
    }

    private int rankCompletion(boolean completed, long completionDate, long now) {
        return rankWithZone(completed, completionDate, now, TimeZone.getDefault());
    }

    // Items completed before today (or without a completion date) rank after the rest.
    private int rankWithZone(boolean completed, long completionDate, long now, TimeZone zone) {
        long startOfToday = startOfDayMillis(now, zone);
        // An incomplete row always ranks 1 whatever its date.
        boolean oldCompletion = completed && (completionDate == 0 || completionDate < startOfToday);

        return oldCompletion ? 2 : 1;
    }

    /**
     * Moves now back to 00:00:00.000 in the given zone; 15:30 local time goes back 15.5 hours to
     * that day's midnight.
     */
    private static long startOfDayMillis(long now, TimeZone zone) {
        Calendar cal = new GregorianCalendar(zone);
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @Override
    public int compare(Cursor cursor1, Cursor cursor2) {
        int stateColumn1 = cursor1.getColumnIndex("state");
        int stateColumn2 = cursor2.getColumnIndex("state");
        int dateColumn1 = cursor1.getColumnIndex("completed_date");
        int dateColumn2 = cursor2.getColumnIndex("completed_date");
        boolean completed1 = isCompleted(cursor1.getInt(stateColumn1));
        boolean completed2 = isCompleted(cursor2.getInt(stateColumn2));
        long completionDate1 = cursor1.getLong(dateColumn1);
        long completionDate2 = cursor2.getLong(dateColumn2);
        // Read once so both rows are ranked against the same midnight.
        long now = System.currentTimeMillis();
        int rank1 = rankCompletion(completed1, completionDate1, now);
        int rank2 = rankCompletion(completed2, completionDate2, now);

        // If either row ranks 1, the ranks alone decide the order, and two rank-1 rows compare
        // equal.
        if (columnName2 == null || rank1 == 1 || rank2 == 1) {
            return compareLongs(rank1, rank2);
        }

        int column1 = cursor1.getColumnIndex(columnName2);
        int column2 = cursor2.getColumnIndex(columnName2);

        return compareValues(cursor1, column1, cursor2, column2);
    }

    private boolean isCompleted(int state) {
        // Only the lowest bit of state marks completion: states 1 and 3 are complete, 2 is not.
        return (state & 0x1) != 0;
    }

}
