/*
 * Supplies three matching pieces, per section type string, for sorting and grouping task rows.
 * These are an SQL ORDER BY clause, a MultiColumnComparator for sorting in memory, and an SQL
 * select expression that labels each row with a section header. The constructor builds the header
 * expressions, which need the Context for localized labels, and then registers one SectionSpec for
 * each of five types in a map. buildSectionQuery wraps a caller's query, groups its rows by header
 * label and counts them. getOrderBy, getSortSpec and hasSection read the same map.
 */
package app.tasks.sections;

import android.content.Context;
import android.database.DatabaseUtils;

import app.cursor.ColumnBitFieldComparator;
import app.cursor.CompletedDateComparator;
import app.cursor.NonZeroDateComparator;
import app.cursor.SectionLabel;
import app.cursor.base.MultiColumnComparator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class TaskSectionSql {

    /**
     * Used alone for title order and as the final tie-breaker in the due date, creation date and
     * priority orders.
     */
    private static final String sortByTitleOrder = String.format(Locale.US,
            "%s COLLATE LOCALIZED ASC, %s COLLATE LOCALIZED ASC", "primary_text",
            "secondary_text");

    private static final String sortByIdDesc = String.format(Locale.US, "%s COLLATE LOCALIZED DESC",
            "_id");

    private static final MultiColumnComparator titleSortSpec = new MultiColumnComparator.Builder()
            .addColumn("primary_text")
            .caseInsensitive()
            .addColumn("secondary_text")
            .caseInsensitive()
            .build();

    /**
     * Sort keys in order: rows with state bit 1 set whose completed_date is missing, zero or
     * earlier than the start of today go last. Only those rows are then ordered by primary and
     * secondary text, because the CASE yields NULL for every other row, so they tie. Next, rows
     * with a null or zero timestamp follow those that have one, then timestamp ascending, then
     * title. The start of today is taken in local time, converted to UTC seconds and multiplied by
     * 1000 to match millisecond values.
     */
    private static final String dueDateOrder =
            "CASE WHEN (state & 1 <> 0 AND (completed_date ISNULL OR completed_date = 0 OR completed_date < strftime('%s', 'now', 'localtime', 'start of day', 'utc')*1000)) THEN 2 ELSE 1 END, "
                    +
                    "CASE WHEN (state & 1 <> 0 AND (completed_date ISNULL OR completed_date = 0 OR completed_date < strftime('%s', 'now', 'localtime', 'start of day', 'utc')*1000)) AND primary_text IS NOT NULL AND primary_text <> '' THEN primary_text ELSE NULL END COLLATE LOCALIZED, "
                    +
                    "CASE WHEN (state & 1 <> 0 AND (completed_date ISNULL OR completed_date = 0 OR completed_date < strftime('%s', 'now', 'localtime', 'start of day', 'utc')*1000)) AND secondary_text IS NOT NULL AND secondary_text <> '' THEN secondary_text ELSE NULL END COLLATE LOCALIZED, "
                    +
                    "CASE WHEN timestamp ISNULL OR timestamp = 0 THEN 2 ELSE 1 END"
                    + ", " +
                    "timestamp ASC" + ", " +
                    sortByTitleOrder;

    /**
     * Lists its comparators in the same sequence as the dueDateOrder keys, so in-memory sorting
     * follows the same key order.
     */
    private static final MultiColumnComparator dueDateSortSpec =
            new MultiColumnComparator.Builder()
                    .addComparator(new CompletedDateComparator())
                    .addComparator(new CompletedDateComparator("primary_text"))
                    .caseInsensitive()
                    .addComparator(new CompletedDateComparator("secondary_text"))
                    .caseInsensitive()
                    .addComparator(new NonZeroDateComparator("timestamp"))
                    .addColumn("timestamp")
                    .addColumn("primary_text")
                    .caseInsensitive()
                    .addColumn("secondary_text")
                    .caseInsensitive()
                    .build();

    /**
     * Newest creation_date first, with equal dates broken by title.
     */
    private static final String creationDateOrder = "creation_date" + " DESC, " + sortByTitleOrder;

    /**
     * Same keys as creationDateOrder: creation_date descending, then both text columns
     * case-insensitively.
     */
    private static final MultiColumnComparator creationDateSortSpec =
            new MultiColumnComparator.Builder()
                    .addColumn("creation_date")
                    .descending()
                    .addColumn("primary_text")
                    .caseInsensitive()
                    .addColumn("secondary_text")
                    .caseInsensitive()
                    .build();

    /**
     * Expands to CASE WHEN state & 4 != 0 THEN 0 WHEN state & 8 != 0 THEN 2 ELSE 1 END followed by
     * title order. Bit-4 rows come first and bit-8 rows last, and bit 4 wins when both bits are
     * set.
     */
    private static final String priorityOrder = String.format(
            Locale.US,
            "CASE WHEN %1$s & %2$s != 0 THEN 0 WHEN %1$s & %3$s != 0 THEN 2 ELSE 1 END, %4$s",
            "state", 4, 8, sortByTitleOrder);

    /**
     * The state column goes through StateRankFunction and the builder marks that key descending,
     * ahead of the two title columns.
     */
    private static final MultiColumnComparator prioritySortSpec =
            new MultiColumnComparator.Builder()
                    .addComparator(
                            new ColumnBitFieldComparator("state", new StateRankFunction()))
                    .descending()
                    .addColumn("primary_text")
                    .caseInsensitive()
                    .addColumn("secondary_text")
                    .caseInsensitive()
                    .build();

    private static final String nameOrder = String.format(Locale.US, "%s COLLATE LOCALIZED ASC",
            "name");

    private static final MultiColumnComparator nameSortSpec = new MultiColumnComparator.Builder()
            .addColumn("name")
            .caseInsensitive()
            .build();

    /**
     * Ranks a state as 1 plus the mask check for bit 4 minus the one for bit 8, the same two bits
     * the SQL priority order tests.
     */
    private static class StateRankFunction implements ColumnBitFieldComparator.LongMapper {

        @Override
        public long map(long state) {
            return 1 + (ColumnBitFieldComparator.compareMasks(state, 4L) - ColumnBitFieldComparator
                    .compareMasks(state, 8L));
        }
    }

    /**
     * Groups one section type's ORDER BY clause, header select expression and comparator;
     * sectionColumn is null for a type without headers.
     */
    private static class SectionSpec {

        public final String orderBy;
        public final String sectionColumn;
        public final MultiColumnComparator sortSpec;

        public SectionSpec(String orderBy, String sectionColumn, MultiColumnComparator sortSpec) {
            this.orderBy = orderBy;
            this.sectionColumn = sectionColumn;
            this.sortSpec = sortSpec;
        }
    }

    // map section type to sort order and section column
    private final Map<String, SectionSpec> sections = new HashMap<String, SectionSpec>();

    /**
     * Built once in the constructor because each one embeds label strings from the Context's
     * resources.
     */
    private final String titleSectionColumn;
    private final String dueSectionColumn;
    private final String creationSectionColumn;
    private final String prioritySectionColumn;

    private final Context context;

    /**
     * The header expressions must be built before registerSections, because SectionSpec copies the
     * field values when it is created; reversing the order would register null columns.
     */
    public TaskSectionSql(Context context) {
        this.context = context;

        titleSectionColumn = titleSectionColumnSql();
        dueSectionColumn = dueSectionColumnSql();
        creationSectionColumn = creationSectionColumnSql();
        prioritySectionColumn = prioritySectionColumnSql();

        registerSections();
    }

    private void registerSections() {
        sections.put("title",
                new SectionSpec(sortByTitleOrder, titleSectionColumn, titleSortSpec));
        sections.put("due_date",
                new SectionSpec(dueDateOrder, dueSectionColumn, dueDateSortSpec));
        sections.put("creation_date",
                new SectionSpec(creationDateOrder, creationSectionColumn, creationDateSortSpec));
        sections.put("priority",
                new SectionSpec(priorityOrder, prioritySectionColumn, prioritySortSpec));
        // name gets no header column, so buildSectionQuery returns null for it while its order and
        // comparator stay available.
        sections.put("name",
                new SectionSpec(nameOrder, null, nameSortSpec));
    }

    private String creationSectionColumnSql() {
        // The local creation date is compared with today's and yesterday's local dates. Any other
        // day is labelled with the date string itself, so each older day forms its own section.
        return "CASE WHEN (" + creationDateFormat("%Y-%m-%d") + " == " + localtimeExpression("%Y-%m-%d", null) +
                ") THEN " + localizedString(SectionLabel.today) +
                " WHEN (" + creationDateFormat("%Y-%m-%d") + " == " + localtimeExpression("%Y-%m-%d", "-1 day") +
                ") THEN " + localizedString(SectionLabel.yesterday) +
                " ELSE " + creationDateFormat("%Y-%m-%d") + " END AS _sep_title, count(*) AS _sep_count";
    }

    private String dueSectionColumnSql() {
        // WHEN branches are tried in order: a completed task is labelled completed whatever its
        // due date, and a task due tomorrow gets tomorrow rather than this week. %j is a
        // three-digit zero-padded day of year, so comparing year-day strings orders them like the
        // days. A zero due date skips the overdue test, formats to the epoch year and falls
        // through to later. '%s' stays literal SQL here because this string is concatenated, not
        // formatted.
        return "CASE WHEN (state & 1 <> 0 AND (completed_date ISNULL OR completed_date = 0 OR completed_date < strftime('%s', 'now', 'localtime', 'start of day', 'utc')*1000)) THEN " +
                localizedString(SectionLabel.completed) +
                " WHEN (utc_due_date != 0 AND " + dueDateFormat("%Y-%j") + " < " + localtimeExpression("%Y-%j", null) +
                ") THEN " + localizedString(SectionLabel.overdue) +
                " WHEN (" + dueDateFormat("%Y-%j") + " == " + localtimeExpression("%Y-%j", null) +
                ") THEN " + localizedString(SectionLabel.today) +
                " WHEN (" + dueDateFormat("%Y-%j") + " == " + localtimeExpression("%Y-%j", "+1 day") +
                ") THEN " + localizedString(SectionLabel.tomorrow) +
                " WHEN (" + dueDateFormat("%Y-%W") + " == " + localtimeExpression("%Y-%W", null) +
                ") THEN " + localizedString(SectionLabel.thisWeek) +
                " WHEN (" + dueDateFormat("%Y-%W") + " == " + localtimeExpression("%Y-%W", "+7 days") +
                ") THEN " + localizedString(SectionLabel.nextWeek) +
                " WHEN (" + dueDateFormat("%Y-%m") + " == " + localtimeExpression("%Y-%m", null) +
                ") THEN " + localizedString(SectionLabel.thisMonth) +
                " WHEN (" + dueDateFormat("%Y-%m") + " == " + localtimeExpression("%Y-%m", "+1 month") +
                ") THEN " + localizedString(SectionLabel.nextMonth) +
                " ELSE " + localizedString(SectionLabel.later) +
                " END AS _sep_title, count(*) AS _sep_count";
    }

    private String prioritySectionColumnSql() {
        // Bit 4 is tested before bit 8, so a state with both bits set gets the high-priority label.
        return "CASE" +
                " WHEN state & 4 != 0 THEN " + localizedString(SectionLabel.highPriority) +
                " WHEN state & 8 != 0 THEN " + localizedString(SectionLabel.lowPriority) +
                " ELSE " + localizedString(SectionLabel.normalPriority) +
                " END AS _sep_title, count(*) AS _sep_count";
    }

    /**
     * Null both for an unknown type and for name.
     */
    private String getSectionColumn(String sectionType) {
        SectionSpec spec = sections.get(sectionType);
        return spec != null ? spec.sectionColumn : null;
    }

    private String titleSectionColumnSql() {
        // SQLite's SUBSTR with start 0 and length 2 yields just the first character. If that
        // character matches the letter class \p{L}, its uppercased form becomes the header;
        // anything else goes under the other label.
        return "CASE WHEN SUBSTR(primary_text, 0, 2) REGEXP '\\p{L}' THEN SUBSTR(UPPER(primary_text), 0, 2) ELSE " + localizedString(SectionLabel.other) + " END AS _sep_title, count(*) AS _sep_count";
    }

    private String creationDateFormat(String format) {
        // Example: creationDateFormat("%Y-%m-%d") gives strftime('%Y-%m-%d', creation_date / 1000,
        // 'unixepoch', 'localtime'), which turns milliseconds into a local calendar date.
        return String.format("strftime('%s', %s / 1000, 'unixepoch', 'localtime')", format, "creation_date");
    }

    private String dueDateFormat(String format) {
        // Unlike creationDateFormat, no localtime modifier is applied, so utc_due_date is read as
        // a UTC day.
        return String.format("strftime('%s', %s / 1000, 'unixepoch')", format, "utc_due_date");
    }

    private String localizedString(int stringId) {
        // sqlEscapeString wraps the label in single quotes and doubles any quotes inside, so
        // translated text with apostrophes still forms a valid SQL literal.
        return DatabaseUtils.sqlEscapeString(context.getString(stringId));
    }

    private String localtimeExpression(String format, String modifier) {
        if (modifier != null) {
            // Example: ("%Y-%j", "+1 day") gives strftime('%Y-%j', 'now', 'localtime', '+1 day'),
            // which is tomorrow's local year and day.
            return String.format("strftime('%s', 'now', 'localtime', '%s')", format, modifier);
        } else {
            return String.format("strftime('%s', 'now', 'localtime')", format);
        }
    }

    /**
     * Returns null for an unregistered type.
     */
    public MultiColumnComparator getSortSpec(String sectionType) {
        SectionSpec spec = sections.get(sectionType);
        return spec != null ? spec.sortSpec : null;
    }

    public String buildSectionQuery(String innerQuery, String sectionType) {
        if (getSectionColumn(sectionType) != null) {
            // Produces SELECT <header expression> AS _sep_title, count(*) AS _sep_count FROM
            // (inner) GROUP BY _sep_title ORDER BY <order clause>, which gives one row per header
            // with its row count.
            return "SELECT " + getSectionColumn(sectionType) + " FROM (" + innerQuery + ")"
                    + " GROUP BY "
                    + "_sep_title"
                    + " ORDER BY " + getOrderBy(sectionType);
        } else {
            // Null for name and for unknown types, so callers must check before running it.
            return null;
        }
    }

    /**
     * Returns null for an unregistered type.
     */
    public String getOrderBy(String sectionType) {
        SectionSpec spec = sections.get(sectionType);
        return spec != null ? spec.orderBy : null;
    }

    /**
     * True for name as well, even though name has no section query.
     */
    public boolean hasSection(String sectionType) {
        return sections.containsKey(sectionType);
    }
}
