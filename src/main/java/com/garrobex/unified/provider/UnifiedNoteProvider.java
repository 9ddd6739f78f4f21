/*
 * Aggregates note queries across profiles. For the tag uri, queryMerged queries every profile
 * concurrently and combines the cursors in a DistinctSortCursor when a sort order is given, or in
 * a MergeCursor otherwise, then calls applySorting. Other uris go to the base queryMerged.
 * getSortSpec takes comparators from sortOrderCache, so each sort order string is built once per
 * provider instance.
 */
package com.garrobex.unified.provider;

import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import common.Logger;

import com.garrobex.common.database.DistinctSortCursor;
import com.garrobex.common.database.MergeCursor;
import com.garrobex.profile.ProfileManager;

import app.cursor.base.MultiColumnComparator;

import java.util.HashMap;
import java.util.Map;

public class UnifiedNoteProvider extends MultiProfileProvider {
    /**
     * Code 0 is returned only for the tag path on the note provider authority; all other uris are
     * NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(
                "com.garrobex.note.provider",
                "tag",
                0);
    }
    /**
     * Cache of built sort comparators, keyed by sort order string, so they are not rebuilt
     * on every query.
     */
    private final Map<String, MultiColumnComparator> sortOrderCache = new HashMap<String, MultiColumnComparator>();

    /**
     * Synchronized so that concurrent queries do not race on the HashMap. The first call for a
     * string builds and stores its comparator, and later calls return the same instance; entries
     * are never removed.
     */
    private synchronized MultiColumnComparator getCachedSortOrder(final String sortOrder) {
        if (!sortOrderCache.containsKey(sortOrder)) {
            MultiColumnComparator comparator = new MultiColumnComparator.Builder()
                    .addColumns(sortOrder)
                    .build();
            sortOrderCache.put(sortOrder, comparator);
        }
        return sortOrderCache.get(sortOrder);
    }

    @Override
    protected SortSpec getSortSpec(final String sortOrder) {
        SortSpec spec = null;

        // Null or empty sort orders give no spec and are never cached.
        if (!TextUtils.isEmpty(sortOrder)) {
            spec = new SortSpec();
            spec.sortComparator = getCachedSortOrder(sortOrder);
            spec.ascending = true;
        }

        return spec;
    }

    @Override
    protected Cursor queryMerged(final Uri uri, final String[] projection, final String selection,
                                 final String[] selectionArgs, final String sortOrder) {
        Cursor cursor;
        if (uriMatcher.match(uri) == 0) {
            Logger.debug("UnifiedNoteProvider", "unifiedQuery: " + sortOrder);
            Cursor[] childCursors = ProfileManager.queryProfilesConcurrently(getContext(), uri,
                    projection, selection, selectionArgs, sortOrder);

            if (childCursors != null && childCursors.length > 0) {
                SortSpec sort = getSortSpec(sortOrder);
                if (sort != null) {
                    // if a sort order was requested use DistinctSortCursor
                    cursor = new DistinctSortCursor(childCursors, sort.sortComparator, sort.ascending);
                } else {
                    // otherwise just merge them
                    cursor = new MergeCursor(childCursors);
                }
            } else {
                // No child cursors leaves a null result, which is still passed to applySorting and
                // returned.
                cursor = null;
            }
            applySorting(uri, sortOrder, cursor, childCursors);
        } else {
            // Non-tag uris use the base class merging unchanged.
            cursor = super.queryMerged(uri, projection, selection, selectionArgs, sortOrder);
        }
        return cursor;
    }

    @Override
    protected String getProfileAuthority() {
        return "com.garrobex.note.provider";
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.note.provider";
    }
}
