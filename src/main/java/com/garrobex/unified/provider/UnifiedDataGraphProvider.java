/*
 * Merges DataGraph query results from every profile. queryMerged queries the profiles concurrently
 * and returns a lone cursor unchanged. With several cursors, it combines them in a SortCursor when
 * getSortSpec yields a spec, or in a MergeCursor otherwise, and then calls applySorting.
 * applySorting hands off to the base section merging only for uris whose last segment is
 * entity_w_sep.
 */
package com.garrobex.unified.provider;

import android.database.Cursor;
import android.net.Uri;

import common.Logger;

import com.garrobex.common.database.MergeCursor;
import com.garrobex.common.database.SortCursor;
import com.garrobex.profile.ProfileManager;

import app.cursor.base.MultiColumnComparator;

/**
 * Provides access to DataGraph data across all profiles.
 */
public class UnifiedDataGraphProvider extends SectionMergingProvider {

    /**
     * Other uris keep the merged cursor as queryMerged built it, without the base sorting step.
     */
    @Override
    protected void applySorting(Uri uri, String sortOrder, final Cursor mergedCursor,
                                final Cursor[] associatedCursors) {
        // Only the entity with separators path is handled by the base class
        if (uri.getLastPathSegment().equals("entity_w_sep")) {
            super.applySorting(uri, sortOrder, mergedCursor, associatedCursors);
        }
    }

    @Override
    protected SortSpec getSortSpec(final String sortOrder) {
        SortSpec spec = null;
        // Any non-null sort order, even an empty string, yields an ascending spec.
        if (null != sortOrder) {
            MultiColumnComparator.Builder bld = new MultiColumnComparator.Builder();
            bld.addColumns(sortOrder);
            spec = new SortSpec();
            spec.sortComparator = bld.build();
            spec.ascending = true;
        }

        return spec;
    }

    @Override
    protected Cursor queryMerged(final Uri uri, final String[] projection, final String selection,
                                 final String[] selectionArgs, final String sortOrder) {
        Logger.debug("UnifiedDataGraphProvider", "unifiedQuery: " + sortOrder);
        Cursor mergedCursor = null;
        Cursor[] childCursors = ProfileManager.queryProfilesConcurrently(getContext(), uri, projection,
                selection, selectionArgs, sortOrder);

        // With no child cursors the result is null.
        if (childCursors != null && childCursors.length > 0) {
            if (childCursors.length == 1) {
                // One profile: its cursor is returned without a comparator or applySorting,
                // keeping whatever order the profile query applied.
                mergedCursor = childCursors[0];
            } else {
                SortSpec sort = getSortSpec(sortOrder);
                if (sort != null) {
                    // if a sort order was requested use SortCursor
                    mergedCursor = new SortCursor(childCursors, sort.sortComparator, sort.ascending);
                } else {
                    // otherwise just merge them
                    mergedCursor = new MergeCursor(childCursors, true);
                }

                // Reached only with two or more child cursors.
                applySorting(uri, sortOrder, mergedCursor, childCursors);
            }
        }

        return mergedCursor;
    }

    @Override
    protected String getProfileAuthority() {
        return "com.garrobex.datagraph.provider";
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.datagraph.provider";
    }
}
