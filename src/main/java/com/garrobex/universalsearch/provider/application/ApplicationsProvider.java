/*
 * Searches installed applications and returns matching rows of label, icon bytes, class name,
 * package name and profile id. An AppEntryLoader is built by a task posted from onCreate and kept
 * in a volatile field, which each query reads once. query lowercases the term, keeps labels that
 * start with it or contain it after a space, filters by profile and stops at the parsed limit. A
 * locale change posts a refresh of the loaded entries.
 */
package com.garrobex.universalsearch.provider.application;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;

import com.garrobex.common.utils.Logger2;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.universalsearch.provider.ProviderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * A ContentProvider which lets the Universal Search client search the
 * applications on the device.
 */
public class ApplicationsProvider extends ContentProvider {
    private static final String TAG = ApplicationsProvider.class.getSimpleName();

    /**
     * Column order must match the values array built for each row in query; both list label,
     * image, class name, package name and profile id.
     */
    private static final ArrayList<String> columnNames =
            new ArrayList<String>(Arrays.asList(
                    "label",
                    "image",
                    "class_name",
                    "package_name",
                    "profile_id"));

    /**
     * Written by the posted task and read by query calls on other threads, so volatile makes the
     * loaded instance visible to them; it stays null until that task runs.
     */
    private volatile AppEntryLoader appEntries = null;

    private Locale currentLocale = null;

    @Override
    public boolean onCreate() {
        Logger2.log(TAG, "onCreate");
        // Construction is posted rather than done inline, so onCreate returns at once and the
        // loader is built later on the looper of the thread that ran onCreate.
        final Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                appEntries = new AppEntryLoader(getContext());
            }
        });
        // Remember the locale so the app entries can be refreshed when it changes.
        currentLocale = (Locale) Locale.getDefault().clone();
        return true;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        String searchString = uri.getQueryParameter("search");
        // The parsed limit caps the rows added: with a limit of 3, once rows reaches 3 the loop
        // breaks before it tests the next entry.
        int limit = ProviderUtils.parseLimit(uri.getQueryParameter("limit"));
        String[] cols = new String[columnNames.size()];
        columnNames.toArray(cols);
        MatrixCursor matrixCursor = new MatrixCursor(cols);
        boolean hybridAgentAvailable = ProviderUtils.isHybridAgentAvailable(getContext());
        // Hybrid availability and the current profile are read once per query and reused for every
        // entry.
        ProfileValue profile = ProfileManager.getCurrentProfile(getContext());

        if (searchString != null) {
            // Make search key lower case for a case insensitive search.
            searchString = searchString.trim().toLowerCase();
            // A blank or whitespace-only search returns an empty cursor, as does a search
            // that arrives before the app entries are loaded.
            AppEntryLoader loader = appEntries;
            if (!searchString.isEmpty() && loader != null) {
                // If the number of results exceeded limit, stop the search.
                int rows = 0;
                for (AppEntries.AppEntry appEntry : loader.getEntries()) {
                    if (rows >= limit) {
                        break;
                    }

                    boolean add = false;

                    // make sure label isn't null
                    if (appEntry.label != null
                            // ignore entries from the application itself
                            && !"com.garrobex.universalsearch".equals(appEntry.packageName)) {
                        // An entry from another profile is kept only when the hybrid agent is
                        // available; with a null current profile and no agent, nothing is added.
                        ProfileValue appProf = ProfileValue.fromSerialNumber(appEntry.profileId);
                        // only add the app if it matches the profile we're in, or if Hybrid is enabled
                        add = (profile != null && profile.equals(appProf)) || hybridAgentAvailable;
                    }
                    if (add) {
                        // Support both beginning match and word match.
                        String appLabel = appEntry.label.toLowerCase();
                        // For the search "map", the label "Google Maps" matches through " map",
                        // while "Bitmap Tool" passes neither test.
                        if (appLabel.startsWith(searchString)
                                || appLabel.contains(" " + searchString)) {
                            // Icon bytes are loaded only for rows that pass the filters and fit
                            // under the limit.
                            Object[] values = new Object[] {
                                    appEntry.label,
                                    appEntry.loadIconBytes(getContext()),
                                    appEntry.className,
                                    appEntry.packageName,
                                    appEntry.profileId,
                            };
                            matrixCursor.addRow(values);
                            rows++;
                        }
                    }
                }
            }
        }
        return matrixCursor;
    }

    /**
     * Only queries are supported; getType, insert, delete and update all throw
     * UnsupportedOperationException.
     */
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real locale change triggers a refresh; other configuration changes end after the
        // superclass call.
        if (!currentLocale.equals(newConfig.locale)) {
            Logger2.log(TAG, "Locale changed from %s to %s", currentLocale.toString(), newConfig.locale.toString());
            currentLocale = (Locale) newConfig.locale.clone();
            // refresh internal state
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The refresh runs later, through a task posted to this thread's looper, not
                    // inside the configuration callback.
                    appEntries.refresh();
                }
            });
        }
    }
}
