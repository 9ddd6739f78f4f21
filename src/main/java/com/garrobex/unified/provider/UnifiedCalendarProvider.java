/*
 * Validates calendar sort orders and aggregates calendar queries across profiles. queryMerged
 * first runs validateSortOrder, which splits the sort order into terms and rejects any term
 * outside ORDER_BY_PATTERN. For the uri's code from uriMatcher, it also requires COLLATE LOCALIZED
 * on the columns listed in COLUMNS_BY_MATCH. Merging is then left to the base queryMerged with the
 * unchanged sort order, and getSortSpec builds a descending comparator from that sort order with
 * LIMIT removed. A non-null merged cursor is registered for notifications on the calendar content
 * uri.
 */
package com.garrobex.unified.provider;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import common.Logger;
import app.cursor.base.MultiColumnComparator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a unified access point to an aggregated calendar from all profiles
 * of the com.android.calendar authority.
 */
public class UnifiedCalendarProvider extends MultiProfileProvider {

    /**
     * Matches whitespace, then LIMIT and a count with no leading zero, e.g. " limit 20" in
     * "dtstart ASC limit 20"; "limit 0" or two spaces before the count is not matched.
     */
    static final Pattern LIMIT_PATTERN = Pattern.compile(
            "(\\s+limit [1-9]\\d*)", Pattern.CASE_INSENSITIVE);

    /**
     * A single sort term: group 1 is the column word, group 2 the collation, group 3 the direction
     * and group 4 a limit. "title COLLATE LOCALIZED DESC" matches; "lower(title)" or "title ASC
     * NULLS LAST" fails.
     */
    static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "^\\s*(\\w+)(?:\\s+collate\\s+(\\w+))?(?:\\s+(asc|desc))?(\\s+limit [1-9]\\d*)?\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Keys are uriMatcher codes and values are the lowercased columns that must carry COLLATE
     * LOCALIZED for that code; a code with no entry imposes no collation rule.
     */
    static final Map<Integer, HashSet<String>> COLUMNS_BY_MATCH = new HashMap();

    static {
        COLUMNS_BY_MATCH.put(1, new HashSet(
                Arrays.asList(
                        "account_name".toLowerCase(),
                        "calendar_displayName".toLowerCase()
                )));
        COLUMNS_BY_MATCH.put(2, new HashSet(
                Arrays.asList(
                        "title".toLowerCase(),
                        "account_name".toLowerCase(),
                        "description".toLowerCase()
                )));
        COLUMNS_BY_MATCH.put(3, new HashSet(
                Arrays.asList(
                        "title".toLowerCase()
                )));
        COLUMNS_BY_MATCH.put(4, new HashSet(
                Arrays.asList(
                        "attendeeEmail".toLowerCase()
                )));
    }

    /**
     * Unmatched uris yield -1, which has no COLUMNS_BY_MATCH entry.
     */
    final UriMatcher uriMatcher = new UriMatcher(-1);

    public UnifiedCalendarProvider() {
        uriMatcher.addURI("com.android.calendar", "calendars", 1);
        uriMatcher.addURI("com.android.calendar", "events", 2);
        uriMatcher.addURI("com.android.calendar", "instances/*", 3);
        // Both instance uri shapes share code 3, so they share the title rule.
        uriMatcher.addURI("com.android.calendar", "instances/when/*/*", 3);
        uriMatcher.addURI("com.android.calendar", "attendees", 4);
    }

    /**
     * Builds a multi column comparator from the specified sort order, with any LIMIT clause removed.
     *
     * @param sortOrder the sort order.
     * @return a MultiColumnComparator.
     */
    private MultiColumnComparator buildSortOrder(final String sortOrder) {

        // Strip off a LIMIT clause if it is present.
        String sortOrderStripped = LIMIT_PATTERN.matcher(sortOrder).replaceAll("");

        // Example: "begin ASC limit 50" reaches the builder as "begin ASC".
        return new MultiColumnComparator.Builder().addColumns(sortOrderStripped).build();
    }

    private void logUnsupportedOrderBy(final Uri uri, final String sortOrder, final String sortValue) {
        Logger.warn("UnifiedCalendarProvider", "unsupported order by: " + sortValue +
                " from: " + sortOrder + " uri: " + uri.toString());
    }

    /**
     * Ensure the sort order conforms to our expectations for how it should look.
     *
     * @param uri       the uri
     * @param sortOrder the sort order
     */
    private void validateSortOrder(final Uri uri, final String sortOrder) {

        // Null or empty sort orders pass without any checks.
        if (TextUtils.isEmpty(sortOrder)) {
            // If there's no sort order we don't care.
            return;
        }

        final int match = uriMatcher.match(uri);
        // Null for an unmatched uri, which skips the column checks below but not the format check.
        final HashSet<String> uriColumns = COLUMNS_BY_MATCH.get(match);
        //
        // Each comma separated term must look like:
        //
        //      <column> [COLLATE <collation>] [ASC | DESC] [LIMIT n]
        //
        // Columns listed for the matched uri must use COLLATE LOCALIZED.
        String[] sortValues = sortOrder.split(",(?![^\\(\\)]*\\))");
        for (String sortValue : sortValues) {
            Matcher matcher = ORDER_BY_PATTERN.matcher(sortValue);
            if (!matcher.matches()) {
                logUnsupportedOrderBy(uri, sortOrder, sortValue);
                throw new IllegalArgumentException("invalid format");
            }

            if (uriColumns != null) {

                String columnName = matcher.group(1);
                if (columnName == null) {
                    logUnsupportedOrderBy(uri, sortOrder, sortValue);
                    throw new IllegalArgumentException("invalid column name");
                }
                // Column membership is case-insensitive because the set holds lowercase names;
                // unlisted columns, such as dtstart on events, need no collation.
                if (uriColumns.contains(columnName.toLowerCase())) {
                    String collate = matcher.group(2);
                    // Example: "title collate nocase" on an instances uri throws, while "title
                    // COLLATE LOCALIZED" passes.
                    if (collate == null || !collate.toLowerCase().equals("localized")) {
                        logUnsupportedOrderBy(uri, sortOrder, sortValue);
                        throw new IllegalArgumentException("requires 'collate localized'");
                    }

                }
            }
        }
    }

    @Override
    protected SortSpec getSortSpec(final String sortOrder) {
        if (TextUtils.isEmpty(sortOrder)) {
            return null;
        }

        SortSpec spec = new SortSpec();
        spec.sortComparator = buildSortOrder(sortOrder);
        // The comparator is applied in descending order.
        spec.ascending = false;
        return spec;
    }


    @Override
    protected Cursor queryMerged(final Uri uri, final String[] projection, final String selection,
                                 final String[] selectionArgs, final String sortOrder) {

        // An IllegalArgumentException from validation leaves this method before any profile is
        // queried; only SQLException is caught below.
        validateSortOrder(uri, sortOrder);

        Cursor mergedCursor = null;
        try {
            // The original sort order, LIMIT included, is passed on.
            mergedCursor = super.queryMerged(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLException e) {
            Logger.error("UnifiedCalendarProvider", e, "exception in unifiedQuery");
        }

        // A null result, from a SQLException or from the base method, is returned unregistered; a
        // non-null one is tied to CalendarContract.CONTENT_URI so that calendar changes notify its
        // observers.
        if (mergedCursor != null) {

            //register for a data modified notification
            mergedCursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);

        } else {
            Log.e("UnifiedCalendarProvider", "Cursor returned from super.unifiedQuery returned null");
        }

        return mergedCursor;
    }

    @Override
    protected String getProfileAuthority() {
        return "com.android.calendar";
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.calendar.provider";
    }
}
