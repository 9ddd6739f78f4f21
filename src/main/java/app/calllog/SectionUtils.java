/*
 * Builds and merges section metadata for cursors: each section is a title plus the number of
 * consecutive rows it covers, stored in the cursor's extras under sect_titles and sect_counts.
 * rawQuerySectioned runs the main query and a GROUP BY query over the same base SQL inside one
 * transaction, then attaches the grouped titles and counts to the result cursor. applySections
 * combines several already sectioned cursors by walking them one section at a time in comparator
 * order, jumping between sections with their start offsets and summing counts for repeated titles.
 * DateSectionGrouping turns a millisecond timestamp column into a yyyymmdd title and keeps a
 * process-wide minute correction between Java's and SQLite's local time.
 */
package app.calllog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.text.TextUtils;

import cursorutil.CursorUtils;
import util.Checks;
import app.cursor.base.SortOrderComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class SectionUtils
{
    /**
     * Shared by every call; each rawQuerySectioned begins and ends its transaction through it.
     */
    private static DatabaseTransaction log = new DatabaseTransaction("SectionUtilities");

    public static void applySections(Cursor result, Cursor[] cursors, SortOrderComparator comparator)
    {
        List<List<String>> sectionTitles = new ArrayList<>();
        List<List<Integer>> sectionCounts = new ArrayList<>();
        List<List<Integer>> offsets = new ArrayList<>();
        for (int i = 0; i < cursors.length; i++)
        {
            final ArrayList<String> titles = cursors[i].getExtras().getStringArrayList("sect_titles");
            final ArrayList<Integer> counts = cursors[i].getExtras().getIntegerArrayList("sect_counts");
            // The three lists are indexed by cursor position, since add(i, ...) places entries at
            // i and mergeCursors reads them with get(i); this relies on every cursor carrying
            // sect_counts.
            if (counts != null)
            {
                sectionCounts.add(i, counts);
                sectionTitles.add(i, titles);
                // Offsets give the row where each section starts, used to jump from one section to
                // the next during the merge.
                offsets.add(i, computeOffsets(counts));
            }
        }

        Bundle extras = mergeCursors(cursors, comparator, sectionTitles, sectionCounts, offsets);
        setSectionExtras(result, extras);
    }

    private static void addOrIncrementSection(ArrayList<String> titles, ArrayList<Integer> counts, String title, int count)
    {
        // Titles are matched with equals, so equal titles from different cursors become one entry
        // with the summed count. Example: titles [A] and counts [3], adding A with 2, give counts
        // [5]; a new title is appended at the end.
        if (titles.contains(title))
        {
            int titleIndex = titles.indexOf(title);
            counts.set(titleIndex, counts.get(titleIndex) + count);
        }
        else
        {
            titles.add(title);
            counts.add(count);
        }
    }

    public static void setSectionExtras(Cursor resultCursor, Bundle extras)
    {
        Checks.checkArgument(resultCursor != null);
        Checks.checkArgument(extras != null);

        CursorUtils.setSectionBundle(resultCursor, extras);
    }

    public static Bundle sectionBundle(ArrayList<String> titles, ArrayList<Integer> counts)
    {
        Bundle extras = new Bundle();
        extras.putStringArrayList("sect_titles", titles);
        extras.putIntegerArrayList("sect_counts", counts);
        return extras;
    }

    /**
     * Read sections denoted by a separate cursor containing the title and count of it's section.
     *
     * @param titles titles to read in
     * @param counts count associated with each title
     * @param sectionCursor cursor containing the separate cursor representing the sections
     */
    public static void readSections(List<String> titles, List<Integer> counts, Cursor sectionCursor)
    {
        // Reads from the cursor's current position to its end; a null or empty title becomes a
        // single space.
        while (sectionCursor.moveToNext())
        {
            String title = sectionCursor.getString(sectionCursor.getColumnIndexOrThrow("_sep_title"));
            if (TextUtils.isEmpty(title))
            {
                title = " ";
            }
            int count = sectionCursor.getInt(sectionCursor.getColumnIndexOrThrow("_sep_count"));
            titles.add(title);
            counts.add(count);
        }
    }

    private static Cursor nextCursor(Cursor[] cursors, SortOrderComparator compare)
    {
        // A cursor is valid if it is non-empty and, after a before-first cursor is moved to its
        // first row, not past its last row. The valid ones are sorted with the comparator and the
        // first, whose current row sorts lowest, is returned; null means every cursor is
        // exhausted.
        Cursor[] validCursors = new Cursor[cursors.length];
        int validCursorIndex = -1;
        for (Cursor cursor : cursors)
        {
            if((!cursor.isBeforeFirst() || cursor.moveToFirst()) && !cursor.isAfterLast() && cursor.getCount() != 0)
            {
                validCursors[++validCursorIndex] = cursor;
            }
        }

        if (validCursorIndex != -1)
        {
            Arrays.sort(validCursors, 0, validCursorIndex+1, compare);
            return validCursors[0];
        }
        return null;
    }

    /**
     * Given a list of counts, calculate their offsets.
     *
     * @param counts counts to calculate offsets.
     * @return calculated offsets.
     */
    private static List<Integer> computeOffsets(List<Integer> counts)
    {
        // Running sums that start at 0. Example: counts [3, 2, 4] give offsets [0, 3, 5].
        List<Integer> offsets = new ArrayList<>();
        int offset = 0;
        for(Integer count: counts)
        {
            int _count = count;
            offsets.add(offset);
            offset += _count;
        }
        return offsets;
    }

    private static Bundle mergeCursors(
            Cursor[] cursors, SortOrderComparator comparator, List<List<String>> titles, List<List<Integer>> counts, List<List<Integer>> offsets)
    {
        ArrayList<String> mergedTitles = new ArrayList<>();
        ArrayList<Integer> mergedCounts = new ArrayList<>();
        // sectionMappings[i] is the index of the next unread section of cursor i. Each round takes
        // the cursor whose current row sorts first, records its whole current section, then moves
        // it to the first row of its next section. Example: sections A(2), B(1) in one cursor and
        // A(3) in another, with both A rows sorting first, give A(5) then B(1).
        int[] sectionMappings = new int[cursors.length];
        Cursor smallestCursor = nextCursor(cursors, comparator);

        while (smallestCursor != null)
        {
            for (int i = 0; i < cursors.length; i++)
            {
                if (smallestCursor != cursors[i])
                {
                    continue;
                }
                int mapping = sectionMappings[i];
                addOrIncrementSection(mergedTitles, mergedCounts, titles.get(i).get(mapping), counts.get(i).get(mapping));
                List<Integer> entryOffsets = offsets.get(i);
                int nextEntry = mapping + 1;
                if (nextEntry >= entryOffsets.size())
                {
                    // getCount is the after-last position, so nextCursor treats this cursor as
                    // exhausted once its last section is taken.
                    smallestCursor.moveToPosition(smallestCursor.getCount());
                }
                else {
                    smallestCursor.moveToPosition(entryOffsets.get(nextEntry));
                }
                sectionMappings[i] += 1;
                break;
            }
            smallestCursor = nextCursor(cursors, comparator);
        }

        for (Cursor cursor: cursors)
        {
            // Every cursor is put back before its first row, so callers read them from the start.
            cursor.moveToPosition(-1);
        }
        return sectionBundle(mergedTitles, mergedCounts);
    }

    public static Cursor rawQuerySectioned(
            SQLiteDatabase db,
            SectionGrouping grouping,
            String rawSql,
            String baseQueryString,
            String[] selectionArgs,
            String orderBy
    )
    {
        if (db == null)
        {
            return null;
        }

        // Both queries run inside this transaction; the finally block ends it whether or not
        // setTransactionSuccessful was reached.
        long txnID = log.beginTransaction(db, false);

        try
        {
            Cursor result = db.rawQuery(rawSql, selectionArgs);

            try
            {
                if (grouping instanceof DateSectionGrouping)
                {
                    final DateSectionGrouping dateSectionGrouping = (DateSectionGrouping) grouping;
                    // Must run before buildSectionQuery, because sectionExpression reads the
                    // cached offset that refreshOffset updates.
                    dateSectionGrouping.refreshOffset(db);
                }

                // Do the complicated query for sections
                String sectionQuery = buildSectionQuery(baseQueryString, orderBy, grouping);
                // Reuses selectionArgs because the section query wraps baseQueryString unchanged;
                // rawSql and baseQueryString must therefore take the same arguments.
                Cursor sectionCursor = db.rawQuery(sectionQuery, selectionArgs);

                if (sectionCursor != null)
                {
                    ArrayList<String> titles = new ArrayList<>();
                    ArrayList<Integer> counts = new ArrayList<>();

                    try
                    {
                        readSections(titles, counts, sectionCursor);
                    }
                    finally
                    {
                        sectionCursor.close();
                    }

                    Bundle extras = sectionBundle(titles, counts);

                    setSectionExtras(result, extras);
                }

                db.setTransactionSuccessful();

                return result;
            }
            catch (RuntimeException e)
            {
                if (result != null)
                {
                    // The caller never receives the result cursor on this path, so it is closed
                    // here before rethrowing.
                    result.close();
                }
                throw e;
            }

        }
        finally
        {
            log.endTransaction(db, txnID);
        }
    }

    public static Cursor querySectioned(
            SQLiteDatabase db, SectionGrouping grouping,
            String baseQueryString,
            String[] selectionArgs,
            String orderBy
    )
    {
        // The base query doubles as the row query.
        return rawQuerySectioned(db, grouping, baseQueryString, baseQueryString, selectionArgs, orderBy);
    }

    public static Cursor queryBuilderSectioned(
            SQLiteDatabase db, SectionGrouping grouping, String table, String[] projectionIn,
            String selection, String[] selectionArgs, String groupBy, String having,
            String sortOrder, String limit
    )
    {

        String baseQueryString = SQLiteQueryBuilder.buildQueryString(
                false, table, projectionIn, selection,
                groupBy,  having, sortOrder, limit);

        return querySectioned(db, grouping, baseQueryString, selectionArgs, sortOrder);
    }

    /**
     * Converts a sql expression into a legible section representation.
     *
     */
    public interface SectionGrouping
    {
        String sectionExpression();
    }

    static String buildSectionQuery(String baseQuery, String orderBy, SectionGrouping grouping)
    {
        if (orderBy == null || orderBy.isEmpty())
        {
            throw new IllegalArgumentException("An order must be supplied to generate sections");
        }

        // Order by clause on sections should refer to the section title.
        String[] firstColumn = orderBy.split(" ");
        // An orderBy made only of spaces splits into zero elements, which this rejects.
        if (firstColumn.length == 0)
        {
            throw new IllegalArgumentException("An order must be supplied to generate sections");
        }
        // The first space-separated word is taken as the sort column, and every occurrence of it
        // in orderBy is replaced with _sep_title. Example: orderBy "date DESC" gives "... group by
        // _sep_title order by _sep_title DESC".
        String sortOrder = firstColumn[0];

        StringBuilder ret = new StringBuilder();
        ret.append(buildSectionSelect(grouping))
                .append(" FROM (").append(baseQuery).append(")")
                .append(" group by ").append("_sep_title")
                .append(" order by ").append(orderBy.replace(sortOrder, "_sep_title"));

        return ret.toString();
    }

    static String buildSectionSelect(SectionGrouping grouping)
    {
        Checks.checkArgument(grouping != null);

        StringBuilder ret = new StringBuilder();
        ret.append("SELECT ");

        // Example with a grouping expression E: SELECT E as _sep_title, count(*) as _sep_count.
        ret.append(grouping.sectionExpression()).append(" as ").append("_sep_title").append(", ");
        ret.append("count(*) as ").append("_sep_count");

        return ret.toString();
    }

    /**
     * This section grouping converts a timestamp into a human readable date.
     * It accepts a column holding a timestamp in milliseconds since the unix epoch.
     */
    public static final class DateSectionGrouping implements SectionGrouping
    {
        /**
         * These cached values are static, so they are shared by all instances and changed only by
         * refreshOffset; the zone id and daylight flag record the state the offset was computed
         * for.
         */
        private static int cachedOffsetMinutes;
        private static String cachedZoneId;
        private static boolean cachedDaylight;
        private String column;

        public DateSectionGrouping(String timestampColumn)
        {
            this.column = timestampColumn;
        }

        /**
         * Build's a SQL expression that's represents the section.
         *
         * @return a SQL expression that represents the section.
         */
        @Override
        public String sectionExpression()
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("strftime ('%Y%m%d', ")
                    .append(column)
                    .append(" / 1000, 'unixepoch', 'localtime'");

            // A zero offset adds no modifier; otherwise a modifier such as '60 minutes' shifts
            // SQLite's local date to match the Java default zone.
            if (cachedOffsetMinutes != 0)
            {
                buffer.append(",'")
                        .append(cachedOffsetMinutes)
                        .append(" minutes'");
            }
            buffer.append(')');
            return buffer.toString();
        }

        void refreshOffset(SQLiteDatabase db)
        {
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            String currentZoneId = tz.getID();
            boolean currentDST = tz.inDaylightTime(now);

            // Recomputed only on first use or when the default zone or its daylight state has
            // changed since the last computation.
            if (cachedZoneId == null || ! cachedZoneId.equals(currentZoneId) || cachedDaylight != currentDST)
            {
                long utcNowSeconds = now.getTime() / 1000;

                // strftime('%s') after 'localtime' yields SQLite's local time as seconds, directly
                // comparable with the JVM's local seconds. Example: if the JVM's local time is
                // 3600 seconds ahead of SQLite's, the offset is 60 minutes.
                try (Cursor cursor = db.rawQuery("SELECT strftime('%s', " +  utcNowSeconds + ", 'unixepoch', 'localtime')", null))
                {
                    // With no row the cache is left unchanged, so the next call tries again.
                    if (cursor.moveToFirst())
                    {
                        // Difference between the JVM's and SQLite's idea of local time, in minutes
                        long localNowSeconds = utcNowSeconds + tz.getOffset(utcNowSeconds * 1000) / 1000;
                        long sqliteSeconds = cursor.getLong(0);
                        cachedOffsetMinutes = (int) ((localNowSeconds - sqliteSeconds) / 60);
                        cachedZoneId = currentZoneId;
                        cachedDaylight = currentDST;
                    }
                }
            }
        }
    }
}
