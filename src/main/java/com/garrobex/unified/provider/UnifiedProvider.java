package com.garrobex.unified.provider;

import android.database.Cursor;
import android.net.Uri;

/**
 * A provider of the universal search: it answers on its own authority with the rows of its source
 * provider, the uri's authority swapped. A source of this program is queried in every profile and
 * the results merged; an external source (another application's provider, which lives in this
 * profile only) is queried directly.
 */
public abstract class UnifiedProvider extends MultiProfileProvider {

    protected abstract String getAuthority();

    protected abstract String getSourceAuthority();

    protected boolean isExternalSource() {
        return false;
    }

    @Override
    protected String getLocalAuthority() {
        return getAuthority();
    }

    @Override
    protected String getProfileAuthority() {
        return getSourceAuthority();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return matchesAuthority(uri) ? performQuery(withAuthority(uri), projection, selection, selectionArgs, sortOrder) : null;
    }

    /**
     * @param uri the query's uri on the source authority
     */
    public Cursor performQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isExternalSource()) {
            return getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        }
        return queryMerged(uri, projection, selection, selectionArgs, sortOrder);
    }
}
