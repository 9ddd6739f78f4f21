/*
 * Serves read-only queries by sending one request to several profiles and combining the cursors
 * that come back. query accepts a URI only when its authority matches getLocalAuthority ignoring
 * case, swaps in getProfileAuthority and hands it to queryMerged, which gets an array of cursors
 * from ProfileManager. Subclasses supply both authorities and may override getSortSpec and
 * applySorting to control how several cursors are combined. Inserts, updates and deletes are
 * refused.
 */
package com.garrobex.unified.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.common.database.MergeCursor;
import com.garrobex.common.database.SortCursor;
import com.garrobex.profile.ProfileManager;

import app.cursor.base.SortOrderComparator;

public abstract class MultiProfileProvider extends ContentProvider {
    protected abstract String getLocalAuthority();

    protected abstract String getProfileAuthority();

    /**
     * Picks which ProfileManager query path queryMerged uses; with the default false, queries go
     * through queryProfilesConcurrently.
     */
    protected boolean isMultiProfile() {
        return false;
    }

    /**
     * Returning non-null makes queryMerged build a SortCursor ordered by the comparator, instead
     * of a MergeCursor that chains the cursors one after another.
     */
    protected SortSpec getSortSpec(String sortOrder) {
        return null;
    }

    /**
     * Hook run after several cursors are merged, receiving the merged cursor and its parts; it is
     * never called when one cursor or none came back.
     */
    protected void applySorting(Uri uri, String sortOrder, Cursor cursor, Cursor[] cursors) {
        // do nothing
    }

    protected Uri withAuthority(Uri uri) {
        return uri.buildUpon().authority(getProfileAuthority()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns false when no local authority is configured, so query then returns null without
     * reaching any profile.
     */
    protected boolean matchesAuthority(Uri uri) {
        String localAuthority = uri.getAuthority();
        String basicAuthority = getLocalAuthority();
        return (basicAuthority != null) && (uri.getAuthority().equalsIgnoreCase(basicAuthority));
    }

    protected Cursor queryMerged(Uri uri, String[] projection, String selection,
                                 String[] selectionArgs, String sortOrder) {
        Cursor[] cursors;
        if (isMultiProfile()) {
            cursors = ProfileManager.queryProfiles(getContext(),
                    uri, projection, selection,
                    selectionArgs, sortOrder);
        } else {
            cursors = ProfileManager.queryProfilesConcurrently(getContext(),
                    uri, projection, selection,
                    selectionArgs, sortOrder);
        }
        Cursor merged = null;
        // No cursors gives null, and a single cursor is returned as it is, so neither sorting nor
        // applySorting touches it.
        if ((cursors != null) && (cursors.length > 0)) {
            if (cursors.length == 1) {
                merged = cursors[0];
            } else {
                SortSpec sortSpec = getSortSpec(sortOrder);
                if (sortSpec != null) {
                    merged = new SortCursor(cursors, sortSpec.sortComparator, sortSpec.ascending);
                } else {
                    merged = new MergeCursor(cursors);
                }
                applySorting(uri, sortOrder, merged, cursors);
            }
        }

        return merged;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return matchesAuthority(uri) ? queryMerged(withAuthority(uri), projection, selection,
                selectionArgs, sortOrder) : null;
    }

    /**
     * queryMerged reads these fields directly; ascending sets the direction passed to SortCursor.
     */
    class SortSpec {
        public boolean ascending;
        public SortOrderComparator sortComparator;
    }
}
