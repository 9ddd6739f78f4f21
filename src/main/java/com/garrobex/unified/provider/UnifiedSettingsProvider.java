/*
 * Serves settings from all profiles. query defers to the base class, while update and delete act
 * only on uris that matchesAuthority accepts. For those, they rewrite the uri with withAuthority,
 * apply the change to each profile from ProfileManager, and return the summed row count.
 */
package com.garrobex.unified.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

public class UnifiedSettingsProvider extends MultiProfileProvider {
    @Override
    protected String getProfileAuthority() {
        return "com.garrobex.settings.provider";
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.settings.provider";
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {

        // Reads use the base class multi-profile query unchanged.
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        int rowsUpdated = 0;
        // A uri that matchesAuthority rejects returns 0 without touching any profile.
        if (matchesAuthority(uri)) {
            final Context context = getContext();

            final Uri targeted = withAuthority(uri);
            ProfileValue[] profiles = ProfileManager.getProfiles(context);
            for (ProfileValue profile : profiles) {
                // Counts add across profiles: two profiles that each update one row return 2.
                rowsUpdated += ProfileManager.updateProfileData(context, profile.serialNumber,
                        targeted, values, selection, selectionArgs);
            }
        }

        return rowsUpdated;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        int rowsDeleted = 0;
        if (matchesAuthority(uri)) {
            final Context context = getContext();

            // Same fan-out as update: each profile deletes with the rewritten uri, and the counts
            // are summed.
            final Uri targeted = withAuthority(uri);
            ProfileValue[] profiles = ProfileManager.getProfiles(context);
            for (ProfileValue profile : profiles) {
                rowsDeleted += ProfileManager.deleteProfileData(context, profile.serialNumber,
                        targeted, selection, selectionArgs);
            }
        }

        return rowsDeleted;
    }
}
