package com.garrobex.universalsearch.provider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.universalsearch.util.data.extras.ExtrasEncoder;

import java.util.HashMap;
import java.util.List;

/**
 * Answers a search query with search-action rows: a generic web search row first, then every
 * activity that handles the search intent, in three groups (BlackBerry apps, then system apps,
 * then third-party apps). It is read-only and all write operations throw.
 */
public class ExtendedProvider extends ContentProvider
{
    private static final String TAG = "ExtendedProvider";

    /**
     * The order of these columns must match the order of the values in every row added in query().
     */
    public static final String[] columns =
    {
            "primary_text",
            "data",
            "viewinfo",
            "imagedata",
            "profile_value",
            "action",
    };

    private PackageManager packageManager;
    private Intent searchIntent;

    // Cache for search icon bitmaps indexed by non-null value of either SEARCH_DEFAULT for a generic
    // search or (COMPONENT_NAME + PROFILE_VALUE) for a search where profileValue is used together
    // with component name to retrieve the drawable being used for the icon
    private static HashMap<String, byte[]> iconCache = new HashMap<String, byte[]>();

    @Override
    public boolean onCreate()
    {
        searchIntent = new Intent("com.google.android.gms.actions.SEARCH_ACTION");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String primaryText;
        String searchQuery;

        // A missing or empty 'search' parameter adds no rows, so the merged cursor comes back
        // empty.
        searchQuery = uri.getQueryParameter("search");
        String limitString = uri.getQueryParameter("limit");

        MatrixCursor extendedLookupCursor = new MatrixCursor(columns);
        MatrixCursor systemCursor = new MatrixCursor(columns);
        MatrixCursor thirdPartyCursor = new MatrixCursor(columns);

        if (searchQuery != null && !searchQuery.isEmpty())
        {
            // Add the "search the web" search action.
            ProfileValue profileValue = ProfileManager.getCurrentProfile(getContext());
            String iconCacheKey;

            // If profileValue is null it is cached with SEARCH_DEFAULT key and loaded drawable is
            // cached with same key. If profileValue is not null, concatenate its id with "SEARCH_DEFAULT"
            // to get a unique identifier
            iconCacheKey = "SEARCH_DEFAULT";

            if (profileValue != null) {
                iconCacheKey += profileValue.serialNumber;
            }

            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("SEARCHQUERY", searchQuery);

            // Check if icon is cached, otherwise load and cache the icon first
            byte[] bitmapBytes;

            primaryText = getContext().getString(R.string.universalsearch_websearch);
            // The cache is static, so icons are kept between queries for the life of the process.
            // A failed load is not cached and is tried again on the next query.
            synchronized (iconCache) {
                if ((iconCache != null) && iconCache.containsKey(iconCacheKey)) {
                    bitmapBytes = iconCache.get(iconCacheKey);
                } else {
                    bitmapBytes = ProviderUtils.loadDrawableBytes(getContext(), R.drawable.ic_open_in_browser_grey_48dp);
                    if (bitmapBytes != null) {
                        // Cache successfully loaded drawable
                        iconCache.put(iconCacheKey, bitmapBytes);
                    }
                }
            }

            // Every row of one query carries the same profile id, or null when there is no current
            // profile.
            Long profileIdLong =
                    (profileValue == null) ? null : new Long(profileValue.serialNumber);

            // Generic search action
            Object[] values = new Object[] {
                    primaryText,
                    ExtrasEncoder.encode(extras),
                    "SEARCH_DEFAULT",
                    bitmapBytes,
                    profileIdLong,
                    "com.google.android.gms.actions.SEARCH_ACTION"};
            extendedLookupCursor.addRow(values);

            if (packageManager == null) {
                packageManager = getContext().getPackageManager();
            }

            List<ResolveInfo> list =
                    packageManager.queryIntentActivities(searchIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // The cache key for loadedDrawable is the shortcut component name, with the profile id appended if not null
            String cacheKey;

            for (ResolveInfo info : list) {
                ActivityInfo activityInfo = info.activityInfo;
                ComponentName componentName =
                        new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

                // The profile id is appended so the same activity under different profiles keeps a
                // separate cached icon.
                cacheKey = componentName.flattenToString();
                if (profileValue != null) {
                    cacheKey = cacheKey + profileValue.serialNumber;
                }

                // Check if icon is cached, otherwise load and cache the icon first
                synchronized (iconCache) {
                    if ((iconCache != null) && iconCache.containsKey(cacheKey)) {
                        bitmapBytes = iconCache.get(cacheKey);
                    } else {
                        Drawable iconDrawable = info.loadIcon(packageManager);
                        bitmapBytes = ProviderUtils.toBytes(iconDrawable);
                        if (bitmapBytes != null) {
                            // Cache successfully loaded drawable
                            iconCache.put(cacheKey, bitmapBytes);
                        }
                    }
                }

                values = new Object[]{
                        info.loadLabel(packageManager).toString(),
                        ExtrasEncoder.encode(extras),
                        componentName.flattenToString(),
                        bitmapBytes,
                        profileIdLong,
                        "com.google.android.gms.actions.SEARCH_ACTION"};

                // Sort the search results by app category
                String packageName = componentName.getPackageName();
                // This application's own search activity is left out so it never lists itself.
                // Other BlackBerry apps share the first group with the web search row.
                if (packageName.startsWith("com.garrobex.")) {
                    if (!packageName.equals("com.garrobex.universalsearch")) {
                        extendedLookupCursor.addRow(values);
                    }
                } else if (packageName.startsWith("com.android.") || packageName.startsWith("com.google.")) {
                    systemCursor.addRow(values);
                } else {
                    thirdPartyCursor.addRow(values);
                }
            }
        }

        // A limit of 0 means unlimited, and 0 is also used when no 'limit' parameter was given.
        int limit = 0;

        if (limitString != null)
        {
            limit = ProviderUtils.parseLimit(limitString);
        }
        // Cursors which are not needed to reach the limit are closed and left out
        Cursor[] cursor = new Cursor[3];
        cursor[0] = extendedLookupCursor;
        // Groups are kept or dropped whole, never trimmed. With limit 5 and 3 rows in the first
        // group, the system group is kept even if it has 10 rows, so the result can exceed the
        // limit (13 rows here), and the third-party group is closed. A negative limit closes both
        // later groups.
        if ((limit == 0) || ((limit > 0) && (extendedLookupCursor.getCount() < limit))) {
            cursor[1] = systemCursor;
        } else {
            systemCursor.close();
        }
        if ((limit == 0) || ((limit > 0) && ((extendedLookupCursor.getCount() + systemCursor.getCount()) < limit))) {
            cursor[2] = thirdPartyCursor;
        } else {
            thirdPartyCursor.close();
        }
        return new MergeCursor(cursor);
    }

    @Override
    public String getType(Uri uri)
    {
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not applicable");
    }
}
