/*
 * Aggregates task queries across profiles. queryMerged rejects sort orders that TaskSectionSql has
 * no section for, then queries all profiles concurrently and combines the cursors with a
 * comparator from TaskSectionSql. The tag uri gets a DistinctSortCursor, other uris get a
 * SortCursor with optional section headers, and a MergeCursor is used when there is no spec.
 * applySorting then runs on the result.
 */
package com.garrobex.unified.provider;

import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import common.Logger;

import app.calllog.SectionUtils;
import app.tasks.sections.TaskSectionSql;

import com.garrobex.common.database.DistinctSortCursor;
import com.garrobex.common.database.MergeCursor;
import com.garrobex.common.database.SortCursor;
import com.garrobex.profile.ProfileManager;

import app.cursor.base.MultiColumnComparator;

public class UnifiedTaskProvider extends MultiProfileProvider {
    /**
     * Code 0 is returned only for the tag path on the task provider authority.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(
                "com.garrobex.task.provider",
                "tag",
                0);
    }

    @Override
    protected SortSpec getSortSpec(final String sortOrder) {
        // A null comparator from TaskSectionSql gives no spec, so queryMerged falls back to
        // MergeCursor.
        MultiColumnComparator multiColumnComparator = new
                TaskSectionSql(getContext()).getSortSpec(sortOrder);
        SortSpec spec = null;
        if (null != multiColumnComparator) {
            spec = new SortSpec();
            spec.sortComparator = multiColumnComparator;
            spec.ascending = true;
        }

        return spec;
    }

    @Override
    protected Cursor queryMerged(final Uri uri, final String[] projection, final String selection,
                                 final String[] selectionArgs, final String sortOrder) {
        Logger.debug("UnifiedTaskProvider", "unifiedQuery: " + sortOrder);
        TaskSectionSql sectionSql = new TaskSectionSql(getContext());
        // Checked before any profile is queried, so an unsupported sort order throws
        // IllegalArgumentException with no cursors opened.
        if (!sectionSql.hasSection(sortOrder)) {
            throw new IllegalArgumentException("Invalid sort order: " + sortOrder);
        }

        Cursor mergedCursor = null;
        Cursor[] childCursors = ProfileManager.queryProfilesConcurrently(getContext(), uri, projection,
                selection, selectionArgs, sortOrder);

        if (childCursors != null && childCursors.length > 0) {
            SortSpec sort = getSortSpec(sortOrder);
            if (sort != null) {
                if (uriMatcher.match(uri) != 0) {
                    // if a sort order was requested use SortCursor
                    mergedCursor = new SortCursor(childCursors, sort.sortComparator, sort.ascending);

                    // Headers are added only when getHeaders is present and is not false or 0,
                    // e.g. getHeaders=true.
                    if (uri.getBooleanQueryParameter("getHeaders", false)) {
                        SectionUtils.applySections(mergedCursor, childCursors, sort.sortComparator);
                    }
                } else {
                    // Tag uri results go through DistinctSortCursor and never get section headers.
                    mergedCursor = new DistinctSortCursor(childCursors, sort.sortComparator, sort.ascending);
                }
            } else {
                // otherwise just merge them
                mergedCursor = new MergeCursor(childCursors);
            }
        }
        // Runs even when no child cursors came back and mergedCursor is null.
        applySorting(uri, sortOrder, mergedCursor, childCursors);
        return mergedCursor;
    }

    @Override
    protected String getProfileAuthority() {
        return "com.garrobex.task.provider";
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.task.provider";
    }
}
