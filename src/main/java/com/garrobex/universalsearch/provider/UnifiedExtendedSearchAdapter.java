package com.garrobex.universalsearch.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.garrobex.common.database.MergeCursor;
import com.garrobex.common.utils.Logger2;
import com.garrobex.hybridagentclient.HybridAgentUtils;
import com.garrobex.profile.ProfileCursor;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.unified.provider.UnifiedProvider;

import java.util.ArrayList;

/**
 * {@link UnifiedProvider} implementation for extended search results.
 *
 * Loads the corresponding {@link Cursor} for each profile instance and
 * returns the result to the caller.
 */
public class UnifiedExtendedSearchAdapter extends UnifiedProvider {
    private static final String TAG = UnifiedExtendedSearchAdapter.class.getSimpleName();

    @Override
    public String getAuthority() {
        return "com.garrobex.unified.extended.provider";
    }

    @Override
    public String getSourceAuthority() {
        return "com.garrobex.universalsearch.extended.provider";
    }

    /**
     * Queries the source once per profile and wraps each cursor with its profile. Profiles that
     * return null or cannot be reached are skipped. Returns null when no profile yields a cursor,
     * the bare cursor when exactly one does, and a merged cursor otherwise.
     */
    @Override
    public Cursor performQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ProfileValue[] profiles = ProfileManager.getProfiles(getContext());
        ArrayList<ProfileCursor> profileCursors = new ArrayList<ProfileCursor>();
        if (profiles != null)
        {
            for (ProfileValue pv : profiles)
            {
                Cursor cursor = queryProfile(getContext(), pv, uri, projection, selection, selectionArgs, sortOrder);
                if (cursor != null)
                    profileCursors.add(new ProfileCursor(getContext(), cursor, pv));
            }
        }
        Cursor[] cursors = profileCursors.toArray(new Cursor[profileCursors.size()]);
        return (cursors.length>0)?((cursors.length==1)?cursors[0] : new MergeCursor(cursors)):null;
    }

    /**
     * Query a particular profile instance of a content provider. The current profile is queried
     * directly; any other profile is queried through the hybrid agent, if it is available.
     * @param context Context
     * @param profile Profile to query
     * @param uri Uri to the content provider
     * @param projection The query projection
     * @param selection The query selection clause
     * @param selectionArgs The query selection arguments
     * @param sortOrder The query sort order
     * @return A Cursor object from the content provider with the data, or null
     */
    private static Cursor queryProfile(Context context, ProfileValue profile, Uri uri, String[] projection,
                                                 String selection, String[] selectionArgs, String sortOrder) {
        Cursor ret = null;
        // The current profile is queried directly through the content resolver, without hybrid
        // routing. Other profiles are queried only when the hybrid agent is available.
        if (ProfileManager.isCurrentProfile(context, profile))
            ret = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        else if (ProviderUtils.isHybridAgentAvailable(context))
        {
            try
            {
                // Route the query through the hybrid agent together with the calling UID
                Uri hybridUri =
                    HybridAgentUtils.buildHybridUri(uri, HybridAgentUtils.getAgentAuthority(context), Binder.getCallingUid());
                // Binder.getCallingUid() gives the UID of the process whose binder call is being
                // handled. A null hybrid URI leaves this profile without a cursor.
                if (hybridUri != null) {
                    ret = context.getContentResolver().query(hybridUri, projection, selection, selectionArgs, sortOrder);
                }
            }
            catch (Exception ex)
            {
                // A failure for one profile is logged and yields null, so the remaining profiles
                // are still queried.
                Logger2.log(TAG, "Exception catched:"+ex);
            }
        }
        return ret;
    }
}
