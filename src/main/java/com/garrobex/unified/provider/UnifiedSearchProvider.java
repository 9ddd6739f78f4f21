/*
 * Runs a search across profiles and adds synthetic rows. queryMerged queries only the current
 * profile when remote_search_folder_id is set, and all profiles otherwise. For
 * remote_search_account_ids it looks up those accounts, adds DataGraphSearchHelper results for the
 * two handled account types and adds a launch-item cursor per qualifying account; with a folder id
 * it may also add one fetch-more row. All cursors are combined in an ascending SortCursor when a
 * sort order is given, or in a MergeCursor, and passed to applySorting. Synthetic rows are
 * MatrixCursor rows filled by buildProjectionRow, with unlisted projection columns left null.
 */
package com.garrobex.unified.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import common.Logger;
import org.apache.commons.lang3.StringUtils;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.common.database.MergeCursor;
import com.garrobex.common.database.SortCursor;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.profile.ProfileCursor;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import app.calllog.AccountUtilities;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.galsarel.provider.RemoteSearchContract;
import app.galsarel.provider.UnifiedAccountContract;
import app.cursor.base.MultiColumnComparator;
import app.search.DataGraphSearchHelper;
import query.QueryBuilder;
import query2.Criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UnifiedSearchProvider extends SectionMergingProvider {

    /**
     * Projection for the remote-search account query; buildRemoteSearchLaunchItems reads
     * capabilities, status, _id and name from it, and queryMerged reads type and capabilities.
     */
    protected static final String[] SEARCH_COLUMNS = new String[] {
            "_id",
            "capabilities",
            "name",
            "status",
            "type"
    };

    /**
     * Returns a one-row fetch-more cursor or null. A row is added only when itemCount is positive,
     * the folder exists with state 0, the request has an account_id, and the folder's sync5 parses
     * to a number above itemCount. Any exception, such as from a non-numeric sync5, is logged and
     * yields null.
     */
    protected static Cursor buildFetchMoreItemsCursor(final Uri requestUri, final String[] projection, final FolderValue folderValue,
                                                      final String primaryText, int itemCount) {
        Cursor result = null;
        final MatrixCursor cursor = new MatrixCursor(projection);
        try {
            String account_id = requestUri.getQueryParameter("account_id");

            // Just fill in what we need, leave the rest null
            if (itemCount > 0 &&
                    null != folderValue &&
                    !TextUtils.isEmpty(account_id) &&
                    folderValue.state == 0L) {
                String type_id = folderValue.sync5;
                // Example: sync5 "50" with 20 local rows adds the row; sync5 "20" with 20 rows
                // does not.
                if (type_id != null && Integer.valueOf(type_id) > itemCount) {
                    HashMap<String, String> values = new HashMap<String, String>();
                    // The row's _id is always 0 and its state 0; other projection columns stay
                    // null.
                    values.put("_id", String.valueOf(0));
                    values.put("account_id", account_id);
                    values.put("mime_type", "vnd.android.cursor.item/vnd.bb.remote-search-fetch-more");
                    values.put("primary_text", primaryText);
                    values.put("state", String.valueOf(0L));
                    cursor.addRow(buildProjectionRow(projection, values));
                    // Only a cursor holding the row is returned; an empty MatrixCursor is dropped.
                    result = cursor;
                }
            }
        } catch(Exception e){
            // Errors are logged and swallowed, so the search still returns its other cursors, just
            // without a fetch-more row.
            Logger.error("UnifiedSearchProvider", e, "Error in buildRemoteSearchFetchMoreItems");
        }

        return result;
    }

    /**
     * Add a displayable item that the user can click to launch a remote search
     * instead.
     */
    protected static List<Cursor> buildRemoteSearchLaunchItems(final Context context, final Uri baseUri,
                                                               final String[] projection, final Cursor remoteSearchAccounts,
                                                               final String primaryText) {
        // Each qualifying account gets its own MatrixCursor wrapped in a ProfileCursor; the list
        // is empty, not null, when none qualify. A non-null remoteSearchAccounts is closed here
        // even when an exception is thrown.
        List<Cursor> result = new ArrayList<Cursor>();
        if (null != remoteSearchAccounts) {
            try {
                // moveToFirst rewinds the cursor, so it can be read here after the caller has
                // already iterated it.
                boolean moved = remoteSearchAccounts.moveToFirst();
                int count = remoteSearchAccounts.getCount();
                for (int row = 0; moved && row < count; row++) {
                    long capabilities = remoteSearchAccounts.getLong(remoteSearchAccounts.getColumnIndex("capabilities"));
                    int status = remoteSearchAccounts.getInt(remoteSearchAccounts.getColumnIndex("status"));
                    String accountId = remoteSearchAccounts.getString(remoteSearchAccounts.getColumnIndex("_id"));
                    // An account qualifies only with bit 0x8000 set in capabilities and no bit of
                    // mask 9 set in status.
                    if ((capabilities & 0x8000L) != 0 &&
                            (status & 9) == 0) {

                        String accountName = remoteSearchAccounts.getString(remoteSearchAccounts.getColumnIndex("name"));

                        Uri.Builder builder = RemoteSearchContract.remoteSearchUri.buildUpon().appendQueryParameter("account_id", accountId);

                        // Every request parameter except remote_search_account_ids is copied, so
                        // the launch uri carries the same search terms, scoped to one account.
                        for (String paramName : baseUri.getQueryParameterNames()) {
                            if (!paramName.equals("remote_search_account_ids")){
                                builder = builder.appendQueryParameter(paramName, baseUri.getQueryParameter(paramName));
                            }
                        }

                        // StringUtils.join with no separator treats null as empty, so the item is
                        // added only if at least one of these six search fields is non-empty.
                        if (!TextUtils.isEmpty(StringUtils.join(baseUri.getQueryParameter("ALL_COLUMN"),
                                baseUri.getQueryParameter("to_recipients"),
                                baseUri.getQueryParameter("sender"),
                                baseUri.getQueryParameter("cc_recipients"),
                                baseUri.getQueryParameter("subject"),
                                baseUri.getQueryParameter("body")))) {
                            HashMap<String, String> values = new HashMap<String, String>();
                            // _id is the account's row index in remoteSearchAccounts.
                            values.put("_id", String.valueOf(row));
                            values.put("account_id", accountId);
                            values.put("mime_type", "vnd.android.cursor.item/vnd.bb.remote-search-launch-item");
                            values.put("uri", builder.build().toString());
                            values.put("primary_text", primaryText);
                            values.put("secondary_text", accountName);
                            values.put("state", String.valueOf(0L));
                            final MatrixCursor cursor = new MatrixCursor(projection);
                            cursor.addRow(buildProjectionRow(projection, values));

                            // A non-numeric account _id throws here; an account with no profile is
                            // skipped.
                            ProfileValue pv = AccountUtilities.getProfile(context, Long.parseLong(accountId));
                            if (pv != null) {
                                result.add(new ProfileCursor(context, cursor, pv));
                            }
                        }
                    }
                    moved = remoteSearchAccounts.moveToNext();
                }
            } finally {
                remoteSearchAccounts.close();
            }
        }
        return result;
    }

    /**
     * Fetches the listed account ids from the unified accounts uri; the caller owns and closes the
     * returned cursor, which can be null.
     */
    private Cursor queryRemoteSearchAccounts(final String[] remoteSearchAccountIds) {
        final QueryBuilder builder =
                new QueryBuilder();
        builder.setProjection(SEARCH_COLUMNS);
        builder.setUri(UnifiedAccountContract.toUnifiedAccountUri(AccountsContract.contentUri));
        builder.addWhere(Criteria.inArray("_id", remoteSearchAccountIds));

        ContentQuery searchAccountsQuery = builder.build();

        return getContext().getContentResolver().query(searchAccountsQuery.getUri(),
                searchAccountsQuery.getProjection(),
                searchAccountsQuery.getSelection(),
                searchAccountsQuery.getSelectionArgs(),
                searchAccountsQuery.getSortOrder());
    }

    /**
     * Loads the first folder row with the given _id, or returns null when folderId is null or no
     * row matches; the cursor is closed before returning.
     */
    private FolderValue queryFolderValue(final String folderId) {
        if (null != folderId) {
            QueryBuilder builder = new QueryBuilder()
                    .setProjection(FolderContract.FolderColumns.fullFolderProjection)
                    .setUri(FolderContract.FolderColumns.folderNotifyUri)
                    .addWhere(Criteria.equal("_id", folderId));

            ContentQuery folderQuery = builder.build();
            Cursor cursor = getContext().getContentResolver().query(folderQuery.getUri(),
                    folderQuery.getProjection(),
                    folderQuery.getSelection(),
                    folderQuery.getSelectionArgs(),
                    folderQuery.getSortOrder());

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return new FolderValue(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Maps an account type to the mime types DataGraphSearchHelper searches: the call-group type
     * maps to itself, the other handled type maps to its item mime type, and any other type maps
     * to an empty array.
     */
    private String[] getMimeTypesForAccountType(final String accountType, final long accountCapabilities) {
        switch (accountType) {
            case "com.bbm":
                return new String[]{
                        "vnd.android.cursor.item/vnd.bb.bbme-item"
                };
            case "vnd.android.cursor.dir/vnd.blackberry.callGroup": {
                return new String[]{
                        "vnd.android.cursor.dir/vnd.blackberry.callGroup"
                };
            }
            default:
                return new String[0];
        }
    }

    /**
     * Builds a row aligned with projection, taking each column's value from values, or null when
     * it is absent. Example: projection [_id, uri, icon] with values {_id=0, uri=x} gives ["0",
     * "x", null]. A NullPointerException, such as from a null projection or null values, yields
     * null.
     */
    protected static String[] buildProjectionRow(final String[] projection, final HashMap<String, String> values) {
        try {
            String[] projectionRow = new String[projection.length];
            for (int projectionIndex = 0; projectionIndex < projection.length; projectionIndex++) {
                projectionRow[projectionIndex] = values.containsKey(projection[projectionIndex]) ? values.get(projection[projectionIndex]) : null;
            }
            return projectionRow;
        } catch (NullPointerException npe) {
            return null;
        }
    }

    @Override
    protected String getProfileAuthority() {
        return MessageContract.authority;
    }

    @Override
    protected SortSpec getSortSpec(final String sortOrder) {
        SortSpec spec = null;
        if (null != sortOrder) {
            MultiColumnComparator.Builder bld = new MultiColumnComparator.Builder();
            bld.addColumns(sortOrder);
            spec = new SortSpec();
            spec.sortComparator = bld.build();
            // Any non-null sort order, even an empty one, yields an ascending spec.
            spec.ascending = true;
        }

        return spec;
    }

    @Override
    protected Cursor queryMerged(final Uri uri, final String[] projection, final String selection,
                                 final String[] selectionArgs, final String sortOrder) {
        Cursor mergedCursor = null;
        final List<Cursor> childCursors;
        final Context context = getContext();
        // A folder id limits the local search to the current profile and later enables the
        // fetch-more row.
        String remoteSearchFolderId = uri.getQueryParameter("remote_search_folder_id");
        if (remoteSearchFolderId != null) {
            final Cursor cursor = ProfileManager.queryProfile(context, ProfileManager.getCurrentProfile(context), uri, projection, selection, selectionArgs, sortOrder);
            Cursor[] localResultCursors = new Cursor[1];
            localResultCursors[0] = cursor;
            // Copied into an ArrayList so that remote and synthetic cursors can be appended.
            childCursors = new ArrayList<>(Arrays.asList(localResultCursors));
        } else {
            final Cursor[] localResultCursors = ProfileManager.queryProfilesConcurrently(context, uri, projection, selection, selectionArgs, sortOrder);
            childCursors = new ArrayList<>(Arrays.asList(localResultCursors));
        }
        // childCount covers only local result rows, counted before any extra cursors are added; it
        // is the threshold for the fetch-more row.
        int childCount = 0;
        for (Cursor cursor : childCursors) {
            childCount += cursor.getCount();
        }

        // Call group accounts are searched at most once.
        boolean callGroupAccountIdsSearchedForThisDevice = false;

        // Ids are comma separated, e.g. "3,7" gives ["3", "7"].
        final String concatenatedRemoteSearchIds = uri.getQueryParameter("remote_search_account_ids");
        if (null != concatenatedRemoteSearchIds) {
            final String[] remoteSearchAccountIds =
                    concatenatedRemoteSearchIds.split(",");
            final Cursor remoteSearchAccounts = queryRemoteSearchAccounts(remoteSearchAccountIds);
            try {
                if (null != remoteSearchAccounts) {
                    // This pass reads the account cursor to its end; buildRemoteSearchLaunchItems
                    // rewinds it with moveToFirst.
                    while (remoteSearchAccounts.moveToNext()) {
                        String accountType = remoteSearchAccounts.getString(remoteSearchAccounts.getColumnIndex("type"));
                        if (null != accountType) {
                            // The call-group type is searched at most once per request, while the
                            // other handled type is searched for each matching account.
                            if ((accountType.equals("vnd.android.cursor.dir/vnd.blackberry.callGroup") && !callGroupAccountIdsSearchedForThisDevice) ||
                                    accountType.equals("com.bbm")) {
                                Cursor dataGraphCursor = DataGraphSearchHelper.query(context,
                                        getMimeTypesForAccountType(
                                                accountType,
                                                remoteSearchAccounts.getLong(remoteSearchAccounts.getColumnIndex("capabilities"))),
                                        uri,
                                        projection,
                                        selection,
                                        selectionArgs,
                                        sortOrder);
                                if (null != dataGraphCursor) {
                                    // Null helper results are skipped.
                                    childCursors.add(dataGraphCursor);
                                }
                                if (accountType.equals("vnd.android.cursor.dir/vnd.blackberry.callGroup")) {
                                    callGroupAccountIdsSearchedForThisDevice = true;
                                }
                            }
                        }
                    }
                }

                // Launch items are built from the same account cursor, with launchItemText
                // resolved through the context.
                List<Cursor> remoteSearchLaunchCursors = buildRemoteSearchLaunchItems(context, uri, projection, remoteSearchAccounts, context.getString(UnifiedStringResources.launchItemText));
                if (null != remoteSearchLaunchCursors) {
                    childCursors.addAll(remoteSearchLaunchCursors);
                }
            } finally {
                // Closes the account cursor even when a DataGraph search throws.
                if (null != remoteSearchAccounts) {
                    remoteSearchAccounts.close();
                }
            }
        }

        // Fetch-more applies only to folder-scoped searches and is compared against the local row
        // count taken before remote rows were added.
        if (remoteSearchFolderId != null) {
            FolderValue folderValue = queryFolderValue(remoteSearchFolderId);
            Cursor fetchMoreItemsCursor = buildFetchMoreItemsCursor(uri, projection, folderValue,
                    context.getString(UnifiedStringResources.fetchMoreText), childCount);
            if (null != fetchMoreItemsCursor) {
                childCursors.add(fetchMoreItemsCursor);
            }
        }
        // Local, DataGraph, launch and fetch-more cursors are merged together, so the sort
        // comparator also orders the synthetic rows.
        final Cursor[] mergedCursors = childCursors.toArray(new Cursor[childCursors.size()]);
        final SortSpec sort = getSortSpec(sortOrder);
        if (sort != null) {
            // if a sort order was requested use SortCursor
            mergedCursor = new SortCursor(mergedCursors, sort.sortComparator, sort.ascending);
        } else {
            // otherwise just merge them
            mergedCursor = new MergeCursor(mergedCursors);
        }

        // applySorting receives the full array, synthetic cursors included.
        applySorting(uri, sortOrder, mergedCursor, mergedCursors);

        return mergedCursor;
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.search.provider";
    }
}
