/*
 * Serves group and group-member requests by splitting them between the contacts providers of each
 * profile, reached through ProfileManager, and a local store of groups and members kept in the
 * SQLite tables local_groups and local_group_members. Most public operations first resolve a
 * profile and group id from the URI and then dispatch on it. With no group id, the request passes
 * straight to a profile. A unified row id is handled in the local tables, either directly through
 * the database helper or, without one, through the local URIs of the helper's own profile. Any
 * other id goes to the owning profile's data. Member queries for local groups read the member
 * table, fetch the matching contacts per profile, repair the table when contacts were
 * re-aggregated, and wrap the results in unified cursors, optionally adding preferred and
 * available phone and email columns.
 */
package app.groups;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.common.Logger2;
import app.galsarel.provider.UnifiedContactsContract;

import com.garrobex.common.database.MergeCursor;
import com.garrobex.profile.ProfileManager;
import com.garrobex.unified.provider.contacts.LocalGroupCursor;
import com.garrobex.unified.provider.contacts.MergeCompanyCursor;
import com.garrobex.unified.provider.contacts.NoCompanyCursor;
import com.garrobex.unified.provider.contacts.SortCompanyCursor;
import com.garrobex.unified.provider.contacts.UnifiedContactCursor;
import com.garrobex.unified.provider.contacts.UnifiedGroupCursor;
import com.garrobex.unified.provider.contacts.UnifiedGroupSummaryCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implement group provider backing store including local contacts group and member data table.
 */
public final class GroupProviderHelper
{
    /**
     * Log tag shared by every Logger2 call in this class, so its debug output can be switched on
     * as one unit through isLoggable.
     */
    private static final String TAG = "GroupProviderHelper";
    /**
     * Used only when there is no database helper: local group updates, deletes and single-group
     * reads are forwarded under this path to the provider of the helper's own profile, with the
     * unified group id appended as the last segment.
     */
    private static final Uri LOCAL_GROUPS_URI =
        Uri.parse(UnifiedContactsContract.contentUri +
                  "/local_groups");
    /**
     * Summary variant of the forwarded local groups path, chosen by queryGroup whenever the caller
     * asked for a summary query.
     */
    private static final Uri LOCAL_GROUPS_SUMMARY_URI =
        Uri.parse(UnifiedContactsContract.contentUri +
                  "/local_groups_summary");
    /**
     * Forwarding path for local group members, used by insertMember and deleteMembers when there
     * is no database helper; the unified group id is appended to it.
     */
    private static final Uri LOCAL_GROUP_MEMBERS_URI =
        Uri.parse(UnifiedContactsContract.contentUri +
                  "/local_group_members");
    /**
     * Columns read by name in readPrimaries, pickEmail and pickPhone: the mimetype picks the
     * handler, the super-primary flag picks the preferred value, DATA1 holds the address or number
     * and DATA2 the phone type, while a group member row keeps its stored phone and email in DATA2
     * and DATA3.
     */
    private static final String[] MEMBER_DATA_PROJECTION =
        new String[] { Data.MIMETYPE,
                       Data.IS_SUPER_PRIMARY,
                       Data.DATA1,
                       Data.DATA2,
                       Data.DATA3 };
    /**
     * Default projection for queryGroups when the caller passes null; a non-null caller projection
     * replaces it entirely rather than being merged with it.
     */
    private static final String[] GROUP_PROJECTION =
        new String[] { "_id",
                       "account_name",
                       "account_type",
                       "data_set",
                       "title",
                       "res_package",
                       "title_res",
                       "sourceid",
                       "notes",
                       "system_id",
                       "group_visible",
                       "deleted",
                       "should_sync",
                       "auto_add",
                       "favorites",
                       "group_is_read_only",
                       "unified_id" };
    /**
     * Matches the member rows of either of two contacts in one query; the four arguments fill the
     * placeholders strictly in the order they are written.
     */
    private static final String MEMBER_PAIR_SELECTION = String.format("(%s=? AND %s=?) OR (%s=? AND %s=?)",
                                                                      "profile_id",
                                                                      "contact_id",
                                                                      "profile_id",
                                                                      "contact_id");
    /**
     * Identifies member rows by group, profile and contact id, and the arguments must be given in
     * that order; group id is the plain table row id, not the unified one.
     */
    private static final String MEMBER_SELECTION = String.format("%s=? AND %s=? AND %s=?",
                                                                 "group_id",
                                                                 "profile_id",
                                                                 "contact_id");
    /**
     * When null, this instance has no local tables of its own: local-group operations are
     * forwarded through ProfileManager under profileId, and the methods that touch the tables
     * directly return null or 0.
     */
    private final UnifiedContactDbHelper databaseHelper;
    /**
     * Profile that owns the local groups; it is the target of forwarded local operations, is
     * compared with the queried profile in queryGroup, and forms the unified id returned by
     * insertLocalGroup.
     */
    private final Long profileId;

    /**
     * Both values are stored as given; a null helper switches every local-group operation to the
     * forwarding paths.
     */
    public GroupProviderHelper(final UnifiedContactDbHelper databaseHelper, final Long profileId){
        this.databaseHelper = databaseHelper;
        this.profileId = profileId;
    }

    /**
     * Queries the members of a group in a single profile.
     *
     * @return a cursor containing group members
     */
    private static Cursor queryMemberCursor(final Context context,
                                            final long profileId,
                                            final long groupId,
                                            final Uri uri,
                                            final String[] projection,
                                            final String selection,
                                            final String[] selectionArgs,
                                            final String sortOrder,
                                            final int sourceCompanyColIndex)
    {
        // Queries are different depending on which column we're sorting on
        Cursor uncleanCur = null;
        // Company sorting takes a two-query path: a first query against the clean data URI, whose
        // cursor is then used to build the selection of the main query, and both cursors are later
        // merged by MergeCompanyCursor.
        final boolean isCompanySort = ContactsQueries.isCompanySort(uri, sortOrder);
        // These start as the caller's values, so without a company sort the main query runs with
        // the selection, projection and sort order exactly as passed in.
        String mutatedSelection = selection;
        String[] mutatedProjection = projection;
        String querySortOrder = sortOrder;

        // Preferred and available phone and email columns are filled in separately when requested
        String inclSection = uri.getQueryParameter("include_member_data");
        // An absent parameter gives false, and Boolean.parseBoolean turns any value other than
        // "true", ignoring case, into false; for example include_member_data=TRUE enables the
        // extra columns while include_member_data=1 does not.
        final boolean includeSpecialColumns =
            (inclSection != null) ? Boolean.parseBoolean(inclSection) : false;

        // Sort on company is a special case, involving specialized cursors
        if (isCompanySort) {
            // This must run before buildCompanySortSelection below, which takes this cursor as
            // input; uncleanCur stays open because it is handed to SortCompanyCursor as part of
            // the result.
            uncleanCur = ProfileManager.queryProfileById
                (context,
                 profileId,
                 ContactsQueries.toCleanDataUri(uri),
                 ContactsQueries.mapToDataColumns(projection),
                 ContactsQueries.addCompanySelectionForAccount(selection, groupId),
                 ContactsQueries.projectionForAccount(selectionArgs, groupId),
                 ContactsQueries.buildCompanySortOrder(sortOrder));
            // From here on the main query uses the mapped projection, the selection derived from
            // the first cursor, and the sort order without its company key.
            mutatedProjection = ContactsQueries.mapSortColumns(projection);
            mutatedSelection = ContactsQueries.buildCompanySortSelection(uri, selection, uncleanCur);
            querySortOrder = ContactsQueries.stripCompanySortKey(sortOrder);
        }

        // The preferred and available columns cannot be queried, so they are left out of the
        // query projection
        final String[] projectionWithPreferred;
        // The four preferred and available columns are computed by addMemberRows from each
        // member's data rows, so they must be absent from the query itself; removePreferredColumns
        // expects all four to be present.
        if (includeSpecialColumns) {
            projectionWithPreferred = removePreferredColumns(mutatedProjection);
        } else {
            projectionWithPreferred = mutatedProjection;
        }

        // If this is a unified row id, then we don't need to use group membership, else we do
        Cursor cleanCur = null;
        // For a local group the URI selection already names the members, because queryAllProfiles
        // builds an IN list of their ids, so no membership clause is needed. For a profile's own
        // group the selection and its arguments are extended with a group membership clause for
        // groupId.
        boolean isUnifiedRowId = UnifiedIdUtils.isUnifiedRowId(groupId);
        if (isUnifiedRowId) {
            cleanCur = ProfileManager.queryProfileById(context,
                                                 profileId,
                                                 uri,
                                                 projectionWithPreferred,
                                                 mutatedSelection,
                                                 selectionArgs,
                                                 querySortOrder);
        } else {
            String groupSelection = UnifiedIdUtils.appendGroupMembershipSelection(mutatedSelection);
            String[] groupSelectionArgs = UnifiedIdUtils.appendGroupMembershipArgs
                (selectionArgs, groupId);
            cleanCur = ProfileManager.queryProfileById
                (context, profileId, uri, projectionWithPreferred, groupSelection,
                 groupSelectionArgs, querySortOrder);
        }

        // Fill in the preferred and available columns if requested
        final Cursor resultCursor;
        // addMemberRows copies every row into a new MatrixCursor, so cleanCur is no longer needed
        // and is closed in the finally block even if copying throws; isUnifiedRowId is passed as
        // nameMode to choose which raw contact id column each row is read from.
        if (includeSpecialColumns) {
            final Cursor memberCursor;
            try {
                memberCursor = addMemberRows
                    (context, profileId, groupId, cleanCur, mutatedProjection, isUnifiedRowId);
            } finally {
                if (cleanCur != null) {
                    cleanCur.close();
                }
            }
            // The company-sorted rows from uncleanCur are merged with the member rows;
            // NoCompanyCursor is told the company column's index through sourceCompanyColIndex.
            if (isCompanySort) {
                resultCursor = new MergeCompanyCursor
                    (new SortCompanyCursor(uncleanCur, uri),
                     new NoCompanyCursor(memberCursor, sourceCompanyColIndex),
                     uri);
            } else {
                resultCursor = memberCursor;
            }
        } else {
            if (isCompanySort) {
                resultCursor = new MergeCompanyCursor
                    (new SortCompanyCursor(uncleanCur, uri),
                     new NoCompanyCursor(cleanCur, sourceCompanyColIndex),
                     uri);
            } else {
                resultCursor = cleanCur;
            }
        }
        // The caller owns the returned cursor and must close it; on the plain path it is the
        // profile provider's cursor itself, and it may be null if that query returned null.
        return resultCursor;
    }

    /**
     * Queries the groups of one profile on behalf of queryGroups, after moving the profile filter
     * parameter from the URI into the selection. A plain id or a unified id of this profile
     * selects one group, and a unified id of another profile returns null so that only its owner
     * answers. Without any id, the profile's groups are merged with the local groups. A null
     * result means this profile contributes nothing.
     */
    private Cursor queryGroup(final Context context,
                              final long queryProfile,
                              final Uri uri,
                              final boolean isSummaryQuery,
                              final String[] projection,
                              final String selection,
                              final String[] selectionArgs,
                              final String sortOrder)
    {
        // The where clause now carries the value of the profile filter parameter, and localUri no
        // longer contains that parameter.
        Pair<String, Uri> pair = extractQueryFilter(uri, selection, queryProfile);
        String where = pair.first;
        Uri localUri = pair.second;
        // A numeric id in the URI makes this a plain single-group query; it is tested before the
        // uid parameter, so a URI with both uses the plain id.
        Long contactId = UnifiedContactsContract.getSid(localUri);
        Cursor cursor = null;
        // Handle plain and Unified URIs at the same time
        String uidQuery = localUri.getQueryParameter("uid");

        // It is a simple URI.
        if (contactId != null) {
            // The id is appended again onto the filtered URI, and the final profile query at the
            // end of the method runs against it.
            localUri = Uri.withAppendedPath(localUri, contactId.toString());
        }
        // It is an UID based URI.
        else if (uidQuery != null) {
            // A null parse result leaves localUri untouched, so the URI with its uid parameter
            // falls through to the final profile query at the end of the method.
            Pair<Long, Long> idPair = UnifiedIdUtils.parseUnifiedId(uidQuery);
            if (idPair == null) {
                // Use the passed uri if a unified id cannot be extracted from this uri.
            }
            else if (idPair.first != queryProfile) {
                // The unified id belongs to another profile
                return null;
            }
            else if (idPair.second != null) {
                // Local groups are kept by the local helper
                if (UnifiedIdUtils.isUnifiedRowId(idPair.second)) {
                    // Without local tables, the single local group is read from the helper's own
                    // profile through the forwarded path, using the unified id; where already
                    // holds the profile filter.
                    if (databaseHelper == null) {
                        final Uri localQuery = isSummaryQuery ?
                            LOCAL_GROUPS_SUMMARY_URI : LOCAL_GROUPS_URI;
                        return ProfileManager.queryProfileById
                            (context,
                             profileId,
                             Uri.withAppendedPath
                             (localQuery, Long.toString(idPair.second)),
                             projection,
                             where,
                             selectionArgs,
                             sortOrder);
                    }
                    else {
                        // queryLocalGroups itself checks the account parameters of localUri and
                        // returns null for a non-local account.
                        return queryLocalGroups
                            (localUri, idPair.second, projection, where, selectionArgs, sortOrder);
                    }
                }
                // Group of the queried profile
                else {
                    // The group belongs to the queried profile, so its plain id is appended and
                    // the final profile query reads it.
                    localUri = Uri.withAppendedPath(localUri, idPair.second.toString());
                }
            }
        }
        // No group id: merge the groups of the queried profile with the local groups
        else {
            try {
                // A SecurityException from the profile provider is logged and treated as no
                // result, so the local groups can still be returned alone.
                cursor = ProfileManager.queryProfileById
                    (context, queryProfile, localUri, projection, where, selectionArgs, sortOrder);
            }
            catch (SecurityException ex) {
                Logger2.error(TAG, "SecurityException caught - reduced functionality on " + localUri);
                cursor = null;
            }
            Cursor localCursor = null;
            // Local rows are added only in two cases: for another profile without a helper,
            // through forwarding to the helper's profile, and for the helper's own profile, from
            // the local tables (null without a helper). For another profile with a helper, no
            // local rows are added here.
            if (profileId.longValue() != queryProfile) {
                if (databaseHelper == null) {
                    // Fetch the local groups through the helper's own profile.
                    final Uri localQuery =  isSummaryQuery ? LOCAL_GROUPS_SUMMARY_URI : LOCAL_GROUPS_URI;
                    localCursor = ProfileManager.queryProfileById
                        (context, profileId, localQuery, projection, where, selectionArgs, sortOrder);
                }
            }
            else {
                // Fetch group data from the Unified DB if there is one.
                localCursor = queryLocalGroups
                    (localUri, null, projection, where, selectionArgs, sortOrder);
            }
            // Each missing cursor is simply dropped; when both exist, the MergeCursor lists the
            // local groups first and the profile's groups after them.
            if (localCursor == null && cursor == null) {
                return null;
            } else if (localCursor == null) {
                return cursor;
            } else if (cursor == null) {
                return localCursor;
            } else {
                return new MergeCursor(new Cursor[] { localCursor, cursor });
            }
        }
        // Reached for a plain id, for a unified id of this profile's own group, and for a uid that
        // could not be parsed.
        return ProfileManager.queryProfileById
            (context, queryProfile, localUri, projection, where, selectionArgs, sortOrder);
    }

    /**
     * Repairs the member table of one group after contacts changed. localMembers holds the
     * contacts actually found, read by _id, and unifiedMembers holds the table rows, read by
     * contact id in column 2 and lookup key in column 3. Example: table ids 5, 9, 9 and 12 with
     * contacts 5 and 9 found: 5 and the first 9 stay, the second 9 is stale, and 12 is looked up
     * by its key; if it resolves to 20 it moves to 20, otherwise it is stale. A target that is
     * already kept also makes the row stale.
     */
    private static void updateLocalGroupMembers(final Context context,
                                                final SQLiteDatabase database,
                                                final long localProfileId,
                                                final long groupId,
                                                final Cursor localMembers,
                                                final Cursor unifiedMembers)
    {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.d(TAG, "Updating local group members of "
                      + groupId
                      + " due to contacts aggregation");
        }
        // Both cursors are rewound with moveToPosition(-1) because the caller has already iterated
        // the member table cursor and the contacts cursor may be at any position.
        Set<Long> localRawContactIds = new HashSet<Long>(localMembers.getCount());
        localMembers.moveToPosition(-1);
        final int contactIdColIndex = localMembers.getColumnIndex(BaseColumns._ID);
        while (localMembers.moveToNext()) {
            localRawContactIds.add(localMembers.getLong(contactIdColIndex));
        }
        // unifiedRawContactIds holds every id that will remain after the changes, including move
        // targets, so no two table rows end up on the same contact; move maps an old contact id to
        // its new id and lookup key.
        final List<Long> unifiedRawContactIds = new ArrayList<Long>();
        final List<Long> stale = new ArrayList<Long>();
        final Map<Long, Pair<Long, String>> move = new HashMap<Long, Pair<Long, String>>();
        unifiedMembers.moveToPosition(-1);
        while (unifiedMembers.moveToNext()) {
            // Column 2 is the contact id
            Long unifiedRawContactId = unifiedMembers.getLong(2);
            if (localRawContactIds.contains(unifiedRawContactId)) {
                // This record remains valid. Manually de-dup, just in case.
                if (!unifiedRawContactIds.contains(unifiedRawContactId)) {
                    unifiedRawContactIds.add(unifiedRawContactId);
                } else {
                    stale.add(unifiedRawContactId);
                }
            } else {
                // This member no longer has its original id.
                // Find the up-to-date id by lookup key (column 3) and update the group storage with that
                Pair<Long, String> target = lookupContact
                    (context,
                     localProfileId,
                     unifiedMembers.getString(3));
                // Actual/up-to-date id has not been found: must delete the record
                if (target == null) {
                    stale.add(unifiedRawContactId);
                    // Manually de-dup, just in case.
                } else if (!unifiedRawContactIds.contains(target.first)) {
                    move.put(unifiedRawContactId, target);
                    // It's possible that the move above leaves two IDs pointing at the same
                    // member data. Keep this target from initiating a conflict:
                    unifiedRawContactIds.add(target.first);
                } else {
                    stale.add(unifiedRawContactId);
                }
            }
        }
        // Perform all database changes in a single transaction
        applyMemberChanges
            (database, localProfileId, groupId, stale, move);
    }

    /**
     * Fixes the local member table after two contacts are joined. It reads the member rows of both
     * contacts, and for each group that shows up more than once it deletes the right contact's row
     * and rewrites the left contact's row from resultId. Without a group shared by both contacts,
     * or with an incomplete left or right id, nothing changes.
     */
    public static void mergeLocalGroupMembers(SQLiteDatabase database,
                                              final UnifiedId leftId,
                                              final UnifiedId rightId,
                                              final UnifiedId resultId)
    {
        // Any of these getters may return null, in which case the method returns before querying.
        final Long leftRawContactId = leftId.getRawContactId();
        final Long leftProfileId = leftId.getProfileId();
        final Long rightRawContactId = rightId.getRawContactId();
        final Long rightProfileId = rightId.getProfileId();
        // Both ids need to be complete
        if ((leftRawContactId == null) ||
            (rightRawContactId == null) ||
            (leftProfileId == null) ||
            (rightProfileId == null)) {
            return;
        }
        // Get group memberships for both of the aggregated contacts
        final Cursor cursor = database.query(
            "local_group_members",
            LocalMemberColumns.MEMBER_COLUMNS,
            MEMBER_PAIR_SELECTION,
            new String[] { Long.toString(leftRawContactId),
                           Long.toString(leftProfileId),
                           Long.toString(rightRawContactId),
                           Long.toString(rightProfileId)},
            null /* groupBy */,
            null /* having */,
            null /* orderBy */);
        // A null cursor from the query is treated as no memberships at all.
        if (cursor == null) {
            return;
        }
        // Collect the groups which both contacts belong to
        final Set<Long> groups = new HashSet<Long>();
        final List<Long> duplicates = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                // Column 0 is the group id
                Long groupId = cursor.getLong(0);
                // A group id seen a second time marks a group both contacts belong to; for
                // example, rows for groups 3, 4 and 4 give duplicates [4].
                if (groups.contains(groupId)) {
                    duplicates.add(groupId);
                } else {
                    groups.add(groupId);
                }
            }
        } finally {
            cursor.close();
        }
        if (duplicates.isEmpty()) {
            // The two contacts share no group.
            return;
        }
        // All deletes and updates share one non-exclusive transaction. Zero-row results are only
        // logged, an SQLException is logged without being rethrown, and endTransaction without
        // setTransactionSuccessful rolls everything back.
        database.beginTransactionNonExclusive();
        try {
            for (Long gid : duplicates) {
                String[] args = new String[] { Long.toString(gid),
                                               Long.toString(rightRawContactId),
                                               Long.toString(rightProfileId)};
                // Destroy the right record
                if (database.delete("local_group_members", MEMBER_SELECTION, args) <= 0) {
                    Logger2.error(TAG, "Unable to delete local group members of "
                                                + gid
                                                + " after join operation");
                }
                // Without a result id the transaction is left unsuccessful
                if (resultId == null) {
                    return;
                }
                ContentValues destroyed = new ContentValues();
                destroyed.put("contact_id", resultId.getProfileId());
                destroyed.put("lookup",
                              resultId.getLookupKey());
                // The arguments now select the left contact's row in the same group, which is kept
                // and rewritten with the values above.
                args =  new String[] { Long.toString(gid),
                                       Long.toString(leftRawContactId),
                                       Long.toString(leftProfileId)};
                // Update the survivor to have a valid, up-to-date contact id reference:
                if (database.update("local_group_members", destroyed, MEMBER_SELECTION, args)
                    <= 0) {
                    Logger2.error(TAG, "Unable to update local group members of "
                                                + gid
                                                + " after join operation");
                }
            }
            // Reached only when the loop finishes with a non-null resultId, so only then are the
            // changes committed.
            database.setTransactionSuccessful();
        }
        catch (final SQLException exception) {
            Logger2.error(TAG, "Unable to update local group members after multi-profile join: "
                      + exception.toString());
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Rebuilds the URI with every query parameter except key. For example, removing pid from
     * ?pid=1&uid=2 leaves ?uid=2. A repeated parameter keeps only its first value, since
     * getQueryParameter returns the first one.
     */
    private static Uri removeQueryParameter(Uri uri, String key) {
        Set<String> names = uri.getQueryParameterNames();
        Uri.Builder builder = uri.buildUpon().clearQuery();
        Iterator<String> i = names.iterator();
        while (i.hasNext()) {
            String name = i.next();
            if (name.equals(key)) {
                continue;
            }
            builder.appendQueryParameter(name, uri.getQueryParameter(name));
        }
        return builder.build();
    }

    /**
     * Applies the repair lists of updateLocalGroupMembers in one transaction: deletes by old
     * contact id first, then rewrites moved rows with their new contact id and lookup key. The
     * table stores plain group ids, so the unified row id is converted with fromUnifiedRowId for
     * every statement. An SQLException is logged without being rethrown, and the transaction then
     * rolls back.
     */
    private static void applyMemberChanges(final SQLiteDatabase database,
                                           final long localProfileId,
                                           final long mutatedGroupId,
                                           final List<Long> invalidRawContactIds,
                                           final Map<Long, Pair<Long, String>> changes)
    {
        // Perform all database changes in a single transaction
        database.beginTransactionNonExclusive();
        try {
            // Each invalid id removes every row of this group and profile that has that contact
            // id.
            if (!invalidRawContactIds.isEmpty()) {
                // Remove all entries which are impossible to fix:
                for (final Long rawContactId : invalidRawContactIds) {
                    database.delete("local_group_members",
                                    MEMBER_SELECTION,
                                    new String[] { Long.toString
                                                   (UnifiedIdUtils.fromUnifiedRowId(mutatedGroupId)),
                                                   Long.toString(localProfileId),
                                                   Long.toString(rawContactId) });
                }
            }
            // The update matches a row by its old contact id, which is the map key, and writes the
            // new id and lookup key from the pair value; group and profile are written back
            // unchanged.
            if (!changes.isEmpty()) {
                // Contact id and lookup are updated for every entry whose contact id has changed
                for (final Map.Entry<Long, Pair<Long, String>> pair : changes.entrySet()) {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("group_id",
                                      UnifiedIdUtils.fromUnifiedRowId(mutatedGroupId));
                    contentValues.put("profile_id", localProfileId);
                    contentValues.put("contact_id", pair.getValue().first);
                    contentValues.put("lookup", pair.getValue().second);
                    database.update("local_group_members",
                                    contentValues,
                                    MEMBER_SELECTION,
                                    new String[] { Long.toString
                                                   (UnifiedIdUtils.fromUnifiedRowId(mutatedGroupId)),
                                                   Long.toString(localProfileId),
                                                   Long.toString(pair.getKey()) });
                }
            }
            // Skipped when a statement throws, so the finally block then rolls back the deletes
            // together with the updates.
            database.setTransactionSuccessful();
        } catch (final SQLException exception) {
            Logger2.error(TAG, "Unable to update local group members after aggregation: "
                      + exception.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Records the address in emails in every case. The address becomes the preferred one only if
     * no preferred address is stored yet and the row is super primary, so the first super-primary
     * address read wins.
     */
    private static String pickEmail(final Cursor cursor,
                                    final HashSet<String> emails,
                                    final String storedEmail,
                                    final boolean isSuperPrimary)
    {
        final String data = cursor.getString(cursor.getColumnIndex(Data.DATA1));
        final String result = (isSuperPrimary && (storedEmail == null)) ? data : storedEmail;
        emails.add(data);
        return result;
    }

    /**
     * Only the home, mobile, work, other, work mobile and MMS types count; any other type, such as
     * a work fax, is left out of phones and cannot become preferred. For a counted type, the first
     * super-primary number read wins, as with emails.
     */
    private static String pickPhone(final Cursor cursor,
                                    final HashSet<String> phones,
                                    final String storedNumber,
                                    final boolean isSuperPrimary)
    {
        final int phoneType = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
        final String data = cursor.getString(cursor.getColumnIndex(Data.DATA1));
        final boolean relevantType = phoneType == Phone.TYPE_HOME ||
            phoneType == Phone.TYPE_MOBILE ||
            phoneType == Phone.TYPE_WORK ||
            phoneType == Phone.TYPE_OTHER ||
            phoneType == Phone.TYPE_WORK_MOBILE ||
            phoneType == Phone.TYPE_MMS;
        String result = storedNumber;
        if (relevantType) {
            result = (isSuperPrimary && (storedNumber == null))
                ? data
                : storedNumber;
            phones.add(data);
        }
        return result;
    }

    /**
     * Builds the five arguments for the data selection in addMemberRows, in the order of its
     * placeholders. nameMode reads the raw contact id from name_raw_contact_id, the column of
     * contact rows, instead of the data row's raw_contact_id. The group id is matched as text
     * against DATA1 of the group member rows.
     */
    private static String[] memberQueryArgs(final long groupId,
                                            final Cursor cursor,
                                            final boolean nameMode)
    {
        return new String[] { // 0) Member raw contact id
                              nameMode ?
                              Long.toString(cursor.getLong(cursor.getColumnIndex(
                                                               "name_raw_contact_id"))) :
                              Long.toString(cursor.getLong(cursor.getColumnIndex
                                                           (Data.RAW_CONTACT_ID))),
                              // 1) Email mime type
                              Email.CONTENT_ITEM_TYPE,
                              // 2) Telephone mime type
                              Phone.CONTENT_ITEM_TYPE,
                              // 3) Group member mime type
                              "vnd.blackberry.cursor.item/groupMember",
                              // 4) Group id
                              Long.toString(groupId) };
    }

    // -> Pair("Preferred email", "Preferred phone") -- Primaries are returned, if available
    private static Pair<String, String> readPrimaries(final Cursor cursor,
                                                      final HashSet<String> numbers,
                                                      final HashSet<String> addresses)
    {
        // Both values start null and stay null when nothing qualifies; a null cursor yields (null,
        // null) without any rows being read.
        String preferredAddress = null;
        String preferredNumber = null;
        while ((cursor != null) && cursor.moveToNext()) {
            final String mimetype = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
            // Any positive flag value counts as super primary; zero or a null column, which getInt
            // reads as 0, does not.
            final boolean isSuperPrimary = cursor.getInt(cursor.getColumnIndex(Data.IS_SUPER_PRIMARY))
                > 0;
            // Make sure the preferred values are the primary results:
            if (TextUtils.equals(mimetype, Email.CONTENT_ITEM_TYPE)) {
                preferredAddress = pickEmail(cursor, addresses, preferredAddress, isSuperPrimary);
            } else if (TextUtils.equals(mimetype, Phone.CONTENT_ITEM_TYPE)) {
                preferredNumber = pickPhone(cursor, numbers, preferredNumber, isSuperPrimary);
            } else if (TextUtils.equals(mimetype, "vnd.blackberry.cursor.item/groupMember")) {
                // A group member row overwrites both values with the phone and email it stores,
                // replacing any super-primary choice read before it; a later super-primary row can
                // still fill a value it left null.
                preferredNumber = cursor.getString(cursor.getColumnIndex(Data.DATA2));
                preferredAddress = cursor.getString(cursor.getColumnIndex(Data.DATA3));
            }
        }
        return Pair.create(preferredAddress, preferredNumber);
    }

    /**
     * Works on a copy, so the caller's values stay unchanged. profile_id is dropped before the row
     * goes to the profile provider, and the mimetype and group row id turn the copy into a
     * membership row for the given plain group id.
     */
    private static ContentValues toGroupMembership(final ContentValues contentValues,
                                                   final long groupId)
    {
        final ContentValues result = new ContentValues(contentValues);
        result.remove("profile_id");
        result.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        result.put(GroupMembership.GROUP_ROW_ID, groupId);
        return result;
    }

    // Copy the current row of the source cursor into row, matching columns by name
    private static void copyRow(final Cursor source,
                                final Cursor dest,
                                final Object[] row)
    {
        // Every source column must exist in dest, or getColumnIndex returns -1 and the row write
        // fails. In addMemberRows, the source lacks only the four computed columns, so this always
        // holds there. The type switch keeps each value's stored type.
        final String[] columnNames = source.getColumnNames();
        for (final String columnName : columnNames) {
            final int sourceColumnIndex = source.getColumnIndex(columnName);
            final int destColumnIndex = dest.getColumnIndex(columnName);
            final int fieldType = source.getType(sourceColumnIndex);
            switch (fieldType) {
                case Cursor.FIELD_TYPE_INTEGER: {
                    row[destColumnIndex] = source.getLong(sourceColumnIndex);
                    break;
                }
                case Cursor.FIELD_TYPE_FLOAT: {
                    row[destColumnIndex] = source.getDouble(sourceColumnIndex);
                    break;
                }
                case Cursor.FIELD_TYPE_STRING: {
                    row[destColumnIndex] = source.getString(sourceColumnIndex);
                    break;
                }
                case Cursor.FIELD_TYPE_BLOB: {
                    row[destColumnIndex] = source.getBlob(sourceColumnIndex);
                    break;
                }
                case Cursor.FIELD_TYPE_NULL: {
                    row[destColumnIndex] = null;
                    break;
                }
                default: throw new RuntimeException("Unknown fieldType (" + fieldType
                                                    + ") for column"
                                                    + sourceColumnIndex);
            }
        }
    }

    /**
     * Returns (profile, group). A uid parameter takes precedence and is parsed as a unified id.
     * Otherwise a numeric id in the URI is paired with the profile from resolveProfileId. Null,
     * either with no id at all or an unparsable uid, makes every caller pass the request straight
     * to a profile.
     */
    private static Pair<Long, Long> resolveGroupAndProfile(final Context context, final Uri uri)
    {
        final String uid = uri.getQueryParameter("uid");
        if (uid == null) {
            final Long groupId = UnifiedContactsContract.getSid(uri);
            if (groupId != null) {
                return new Pair<Long, Long>(resolveProfileId(context, uri), groupId);
            } else {
                return null;
            }
        } else {
            return UnifiedIdUtils.parseUnifiedId(uid);
        }
    }

    // Profile id from the uri, else the primary profile id, else 0
    private static long resolveProfileId(final Context context, final Uri uri) {
        // A profile id in the URI is used first; 0 is the last fallback when there is no primary
        // profile either.
        Long profileId = UnifiedContactsContract.getPid(uri);
        if (profileId == null) {
            profileId = UnifiedContactUtils.getPrimaryProfileId(context);
            if (profileId == null) {
                profileId = 0L;
            }
        }
        return profileId;
    }

    /**
     * Builds a copy of the member cursor with four extra columns. For each row it queries the
     * member's email, phone and group member data in queryProfileId and computes the preferred and
     * available values. Rows whose data query throws are skipped, so the result can have fewer
     * rows than the input. Iteration starts from the input's current position, which is before the
     * first row for a fresh query.
     */
    private static Cursor addMemberRows(final Context context,
                                        final long queryProfileId,
                                        final long groupId,
                                        final Cursor cursor,
                                        final String[] projection,
                                        final boolean nameMode)
    {
        // The capacity is only a sizing hint; the columns are the full projection, including the
        // four computed ones.
        final MatrixCursor result = new MatrixCursor(projection, cursor.getCount());
        while (cursor.moveToNext()) {
            final HashSet<String> numbers = new HashSet<String>();
            final HashSet<String> addresses = new HashSet<String>();
            final String[] args = memberQueryArgs(groupId, cursor, nameMode);
            String preferredAddress;
            String preferredNumber;
            // Read the email, phone and group member data of the member's raw contact
            try (final Cursor emailCursor = ProfileManager.queryProfileById
                 (context,
                  queryProfileId,
                  ContactsContract.Data.CONTENT_URI,
                  MEMBER_DATA_PROJECTION,
                  "raw_contact_id=? AND " +
                  "(mimetype=? OR mimetype=? OR " +
                  "( mimetype=? AND data1=? ))",
                  args,
                  null)) {
                final Pair<String,String> recordedPrimaries = readPrimaries
                    (emailCursor, numbers, addresses);
                preferredAddress = recordedPrimaries.first;
                preferredNumber = recordedPrimaries.second;
            } catch (final Exception exception) {
                // Members whose data cannot be read are left out
                continue;
            }
            // A stored preference that is no longer among the member's values is dropped; for
            // example, a stored phone 555 on a contact whose only number is now 777 gives a null
            // preferred phone.
            if (!addresses.contains(preferredAddress)) {
                // A preferred value which is not among the available ones is not returned
                preferredAddress = null;
            }
            if (!numbers.contains(preferredNumber)) {
                // A preferred value which is not among the available ones is not returned
                preferredNumber = null;
            }
            // Values are joined with commas in HashSet iteration order, which is not defined; an
            // empty set gives an empty string rather than null.
            final String numberAverage = TextUtils.join(",", numbers);
            final String addressAverage = TextUtils.join(",", addresses);
            // The row is sized to the full projection; copyRow fills the columns shared with the
            // source by name, and the four computed ones are then set by name.
            final Object[] row = new Object[result.getColumnCount()];
            copyRow(cursor, result, row);
            row[result.getColumnIndex("preferred_phone")] = preferredNumber;
            row[result.getColumnIndex("preferred_email")] = preferredAddress;
            row[result.getColumnIndex("available_phones")] = numberAverage;
            row[result.getColumnIndex("available_emails")] = addressAverage;
            result.addRow(row);
        }
        return result;
    }

    /**
     * Moves the profile filter from the URI into the selection. The parameter name comes from
     * getPidSelection, and its value is used as an SQL fragment. For example, selection title=?
     * with parameter value v gives title=? AND v, and an empty selection gives just v. The
     * returned URI lacks that parameter; without it, both selection and URI are returned as given.
     */
    public static Pair<String, Uri> extractQueryFilter(Uri uri,
                                                       String selection,
                                                       final Long queryProfileId) {
        String filter = UnifiedContactsContract.getPidSelection(queryProfileId);
        selection = (uri.getQueryParameter(filter) == null) ? selection :
            TextUtils.isEmpty(selection) ?
            uri.getQueryParameter(filter) :
            String.format("%s AND %s", selection, uri.getQueryParameter(filter));
        uri = ((uri.getQueryParameter(filter) == null) ?
               uri : removeQueryParameter(uri, filter));
        return new Pair<String, Uri>(selection, uri);
    }

    /**
     * Drops the four computed columns, keeping the order of the rest. The output length is fixed
     * at length minus 4, so each of the four must appear exactly once. Example: [_id,
     * preferred_phone, preferred_email, name, available_phones, available_emails] gives [_id,
     * name], since name at index 3 lands at 3 - 2 = 1.
     */
    private static String[] removePreferredColumns(final String[] columns)
    {
        final String[] newProjection = new String[columns.length - 4];
        int newProjectionIndex = 0;
        for (int projectionIndex = 0; projectionIndex < columns.length; projectionIndex++) {
            // Skip the preferred and available columns
            if ((!"preferred_phone".equals(columns[projectionIndex])) &&
                (!"preferred_email".equals(columns[projectionIndex])) &&
                (!"available_phones".equals(columns[projectionIndex])) &&
                (!"available_emails".equals(columns[projectionIndex]))) {
                newProjection[projectionIndex - newProjectionIndex] = columns[projectionIndex];
            } else {
                ++newProjectionIndex;
            }
        }
        return newProjection;
    }

    /**
     * Inserts a group into the local store or into a profile, depending on the account in values.
     * Local groups go to insertLocalGroup, or without a helper are forwarded to the helper's
     * profile, whose result query is moved onto the groups URI. A profile insert has its returned
     * row id turned into a unified id with the profile. The result is null when the insert gives
     * nothing.
     */
    private Uri insertGroupForAccount(Context context,
                                      final long queryProfile,
                                      final Uri uriIn,
                                      final ContentValues values)
    {
        Uri resultUri = null;
        // Groups of the local phone account are stored locally
        if (isLocalAccount(values.getAsString("account_name"),
                           values.getAsString("account_type"))) {
            if (databaseHelper == null) {
                final Uri proxyUri = ProfileManager.insertProfileData
                    (context, profileId, UnifiedContactsContract.buildNoIdUri(uriIn), values);
                if (proxyUri != null) {
                    // Translate the proxy result to the groups uri
                    String query = proxyUri.getQuery();
                    resultUri = UnifiedContactsContract.GroupsContract.groupsUri.
                        buildUpon().encodedQuery(query).build();
                }
            } else {
                resultUri = insertLocalGroup(context, values);
            }
        } else {
            resultUri = ProfileManager.insertProfileData
                (context, queryProfile, uriIn, values);
            if (resultUri != null) {
                // The last path segment of the provider's result must be numeric, or parseLong
                // throws NumberFormatException.
                final long groupId = Long.parseLong(resultUri.getLastPathSegment());
                resultUri = UnifiedContactsContract.withAppendedSid
                    (uriIn, UnifiedIdUtils.formatUnifiedId(queryProfile, groupId));
            }
        }
        if (resultUri == null) {
            Logger2.warn(TAG, "Unable to a new group "
                                    + values +
                                    " to profile "
                                    + queryProfile);
        } else if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.d(TAG, "Inserted a new group: "
                      + resultUri
                      + " to profile "
                      + queryProfile);
        }
        return resultUri;
    }

    /**
     * Each part may be missing or equal to the local phone value. For example, (PHONE, null) and
     * (null, null) are local, while (PHONE, another account type) is not.
     */
    private static boolean isLocalAccount(final String accountName, final String accountType)
    {
        // A missing account name or type counts as the local phone account
        return (((accountName == null) || "PHONE".equals(accountName)) &&
                ((accountType == null) || "com.android.localphone".equals(accountType)));
    }

    /**
     * The checks run in this order so that longValue is never called on a missing DATA1. True only
     * for a membership row that targets a local group, meaning its DATA1 is a unified row id, and
     * that names a raw contact.
     */
    public static boolean isGroupMembership(final ContentValues contentValues) {
        return GroupMembership.CONTENT_ITEM_TYPE.equals
            (contentValues.getAsString(Data.MIMETYPE)) &&
            (contentValues.getAsLong(Data.DATA1) != null) &&
            UnifiedIdUtils.isUnifiedRowId(contentValues.getAsLong(Data.DATA1).longValue()) &&
            contentValues.containsKey(Data.RAW_CONTACT_ID);
    }

    // -> Pair(contactId, lookup) || null
    private static Pair<Long, String> lookupContact(final Context context,
                                                    final long localProfileId,
                                                    final String containingUri)
    {
        // The lookup key is appended to the contacts lookup URI, so a contact that was
        // re-aggregated under a new id can still be found in the given profile.
        final Cursor cursor = ProfileManager.queryProfileById
            (context,
             localProfileId,
             Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, containingUri),
             new String[] { Contacts._ID, Contacts.LOOKUP_KEY },
             null,
             null,
             null);
        Pair<Long, String> result = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is the contact id and column 1 the current lookup key, following
                    // the projection above; a null or empty cursor leaves the result null.
                    result = new Pair<Long, String>(cursor.getLong(0), cursor.getString(1));
                }
            }
            finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Maps a data projection onto contact columns: contact_id becomes _id and raw_contact_id
     * becomes name_raw_contact_id, and _id is appended when no id column was present. For example,
     * [contact_id, raw_contact_id, display_name] gives [_id, name_raw_contact_id, display_name],
     * and [display_name] gives [display_name, _id]. A null projection stays null.
     */
    private static String[] toContactColumns(final String[] projection)
    {
        String[] contactProjection = null;
        if (projection != null)
        {
            final List<String> contactProjectionList = new ArrayList<String>(Arrays.asList(projection));
            boolean hasId = false;
            for (int i = 0; i < contactProjectionList.size(); ++i)
            {
                final String column = contactProjectionList.get(i);
                if (column.equals(Data.CONTACT_ID))
                {
                    contactProjectionList.set(i, Contacts._ID);
                    hasId = true;
                }
                else if (column.equals(Data.RAW_CONTACT_ID))
                {
                    contactProjectionList.set(i, "name_raw_contact_id");
                }
                else if (column.equals(Contacts._ID))
                {
                    hasId = true;
                }
            }
            if (!hasId)
            {
                contactProjectionList.add(Contacts._ID);
            }
            contactProjection = contactProjectionList.toArray(new String[contactProjectionList.size()]);
        }
        return contactProjection;
    }

    /**
     * Collects the members of one local group across all profiles, as a map from each profile's
     * member cursor to that profile. For each profile it reads the member table, queries the
     * listed contacts, and when their count differs from the table rows, repairs the table and
     * tries again. Profiles without members add no entry. Returns null when no profile ids are
     * known.
     */
    private static Map<Cursor, Long> queryAllProfiles(final Context context,
                                                      final SQLiteDatabase database,
                                                      final Long groupId,
                                                      final Uri uri,
                                                      final String[] projection,
                                                      final String selection,
                                                      final String[] selectionArgs,
                                                      final String sortOrder,
                                                      final int sourceCompanyColIndex,
                                                      final String mimeTypeFilter)
    {
        final Long[] queryProfileIds = UnifiedContactUtils.getProfileIds(context);
        if (queryProfileIds == null) {
            return null;
        }
        Map<Cursor, Long> processedProfiles = new HashMap<Cursor, Long>(queryProfileIds.length);
        Uri fetchUri = null;
        String mutatedSelection = null;
        String[] mutatedSelectionArgs = null;
        String[] fetchedProjection = null;
        // These defaults apply with a mimetype filter: members are matched on the data rows'
        // contact_id column.
        String memberProjection = "contact_id";
        String unifiedMemberSelection = "group_id=? AND profile_id=?";
        // Without a filter, contacts are queried directly, so the projection is mapped to contact
        // columns and members are matched on the contact _id.
        if (mimeTypeFilter == null) {
            fetchUri = ContactsContract.Contacts.CONTENT_URI;
            fetchedProjection = toContactColumns(projection);
            memberProjection = ContactsContract.Contacts._ID;
            mutatedSelection = selection;
            mutatedSelectionArgs = selectionArgs;

        } else {
            // With a mimetype filter, the data rows of the members are queried
            fetchUri = ContactsContract.Data.CONTENT_URI;
            mutatedSelection = UnifiedIdUtils.appendMimetypeSelection(selection, true);
            mutatedSelectionArgs = UnifiedIdUtils.appendMimetypeArg(selectionArgs,
                                                                    mimeTypeFilter);
            fetchedProjection = projection;
        }
        for (Long localProfileId : queryProfileIds) {
            // Number of retries after the first attempt
            final int maxRetry = 3;
            // If clearGroupInfo is true, the local member table was fixed up and the members are
            // fetched again. If the problem remains after all retries, it gives up.
            boolean clearGroupInfo = false;
            int counter = 0;
            // The loop condition checks counter before incrementing it (0, 1, 2 pass and 3 fails),
            // so there is at most one first attempt plus three retries, four in all.
            do {
                // The stored group id is the plain row id, so the unified row id is converted
                // before querying the table.
                final Cursor groupCursor = database.query(
                    "local_group_members",
                    LocalMemberColumns.MEMBER_COLUMNS,
                    unifiedMemberSelection,
                    new String[] { Long.toString(UnifiedIdUtils.fromUnifiedRowId(groupId)),
                                   localProfileId.toString() },
                    null /* groupBy */,
                    null /* having */,
                    null /* orderBy */);
                // A break inside the try still runs the finally block, so the member table cursor
                // is always closed.
                if (groupCursor == null) {
                    break;
                }
                try {
                    StringBuilder selector = new StringBuilder();
                    while (groupCursor.moveToNext()) {
                        // Builds a list of the stored contact ids, such as _id IN(5,9) for rows
                        // with contact ids 5 and 9.
                        if (selector.length() == 0) {
                            selector.append(memberProjection).append(" IN(");
                        } else {
                            selector.append(",");
                        }
                        // Column 2 is the contact id
                        selector.append(groupCursor.getString(2));
                    }
                    // No stored members for this profile: the loop ends and this profile adds no
                    // cursor.
                    if (selector.length() <= 0) {
                        break;
                    }
                    selector.append(')');
                    Uri.Builder builder = fetchUri.buildUpon();
                    // Add the original query params to this query. There may be client query
                    // params in the original query.
                    builder.encodedQuery(uri.getQuery());
                    final Cursor memberCursor = queryMemberCursor
                        (context,
                         localProfileId,
                         groupId,
                         builder.build(),
                         fetchedProjection,
                         UnifiedContactUtils.appendSelection(selector.toString(),
                                                             mutatedSelection),
                         mutatedSelectionArgs,
                         sortOrder,
                         sourceCompanyColIndex);
                    if (memberCursor != null) {
                        // The number of contacts found should match the number of local
                        // members. If not, the local member table is updated.
                        if (mimeTypeFilter == null) {
                            // Only without a mimetype filter is each member one row, so only then
                            // can the counts be compared; with a filter, clearGroupInfo stays
                            // false and no repair or retry happens.
                            clearGroupInfo = memberCursor.getCount() != groupCursor.getCount();
                        }
                        if (clearGroupInfo) {
                            updateLocalGroupMembers(context,
                                                    database,
                                                    localProfileId,
                                                    groupId,
                                                    memberCursor,
                                                    groupCursor);
                            // The cursor used for the repair is closed here, and the next attempt
                            // queries the repaired table again.
                            memberCursor.close();
                        } else {
                            processedProfiles.put(memberCursor, localProfileId);
                        }
                    }
                } finally {
                    groupCursor.close();
                }
                // Done unless the local group members had to be updated.
                if (!clearGroupInfo) {
                    break;
                }
            } while (counter++ < maxRetry);
            // Still true only if the last allowed attempt also needed a repair.
            if (clearGroupInfo) {
                Logger2.error(TAG, "Encounter problems while updating local group members table of " +
                          uri);
            }
        }
        return processedProfiles;
    }

    /**
     * Queries groups of all profiles, or of the profile given in the uri, together with the
     * local groups.
     */
    public Cursor queryGroups(final Context context,
                              final Uri uriIn,
                              final boolean summary,
                              final String[] projection,
                              final String selection,
                              final String[] selectionArgs,
                              final String sortOrder,
                              final UnifiedIdCache idCache)
    {
        // The projection passed on is the caller's if given, else GROUP_PROJECTION;
        // ColumnProjection then derives the query columns from it.
        String[] updatedGroupStandardProjection = GROUP_PROJECTION;
        if (projection != null) {
            updatedGroupStandardProjection = projection;
        }
        // Determine non-null query columns:
        final ColumnProjection query = ColumnProjection.create
            (updatedGroupStandardProjection,
             null /* sortOrder */,
             false /* sortByCompany */,
             summary /* summaryQuery */,
             false /* isContactProvider */,
             null /* countColumn */);
        // A profile id in the URI limits the query to that profile; otherwise every known profile
        // is queried.
        Long queryProfileId = UnifiedContactsContract.getPid(uriIn);
        Long[] queryProfileIds = null;
        if (queryProfileId == null) {
            queryProfileIds = UnifiedContactUtils.getProfileIds(context);
        } else {
            queryProfileIds = new Long[] { queryProfileId };
        }
        // With no profile known, the request goes unchanged to the content resolver.
        if ((queryProfileIds == null) || (queryProfileIds.length == 0)) {
            return context.getContentResolver().query(uriIn,
                                                      updatedGroupStandardProjection,
                                                      selection,
                                                      selectionArgs,
                                                      sortOrder);
        }
        // Query the groups of each profile.
        final Map<Cursor, Long> processedProfiles = new HashMap<Cursor, Long>();
        // Each profile is queried separately, and a null result, such as a unified id owned by
        // another profile, leaves that profile out of the map.
        for (Long groupProfileId : queryProfileIds) {
            final Cursor cursor = queryGroup(context,
                                             groupProfileId,
                                             uriIn,
                                             summary,
                                             query.getColumnNames(),
                                             selection,
                                             selectionArgs,
                                             sortOrder);
            if (cursor != null) {
                processedProfiles.put(cursor, groupProfileId);
            }
        }
        if (processedProfiles.isEmpty()) {
            return null;
        } else {
            // Summary and details projections differ depending on what's being queried:
            if (summary) {
                // The summary cursor also receives this helper along with the per-profile cursors.
                return new UnifiedGroupSummaryCursor
                    (processedProfiles, query, context, this, idCache);
            } else {
                return new UnifiedGroupCursor(idCache, processedProfiles, query, context);
            }
        }
    }

    /**
     * Reads local groups from the table, optionally restricted to one group whose unified row id
     * is converted to the plain _id. Only a local account in the URI parameters, where both absent
     * also counts as local, gives a cursor; any other account, or no database helper, gives null.
     */
    public Cursor queryLocalGroups(final Uri uri,
                                   final Long groupId,
                                   final String[] projection,
                                   final String selection,
                                   final String[] selectionArgs,
                                   final String sortOrder)
    {
        if (databaseHelper == null) {
            return null;
        }
        String where = null;
        String[] args = null;
        if (groupId != null) {
            where = UnifiedContactUtils.appendSelection(selection,
                                                        "_id=?");
            args = UnifiedContactUtils.appendSelectionArgs(
                selectionArgs,
                new String[] { Long.toString(UnifiedIdUtils.fromUnifiedRowId(groupId)) });
        } else {
            where = selection;
            args = selectionArgs;
        }
        if (isLocalAccount(uri.getQueryParameter("account_name"),
                           uri.getQueryParameter("account_type"))) {
            return new LocalGroupCursor(databaseHelper.getReadableDatabase().query
                                        ("local_groups",
                                         projection,
                                         where,
                                         args,
                                         null,
                                         null,
                                         sortOrder));
        }
        return null;
    }

    /**
     * Queries the local group members table.
     */
    public Cursor queryLocalMembers(final String[] projection,
                                    final String selection,
                                    final String[] selectionArgs)
    {
        if (databaseHelper == null) {
            return null;
        }
        // The writable database is used even for this read, and the caller owns and closes the
        // returned cursor.
        return databaseHelper.getWritableDatabase().query(
            "local_group_members",
            projection,
            selection,
            selectionArgs,
            null,
            null,
            null);
    }

    /**
     * Updates a group and returns the row count. With no group id, the update goes to the profile
     * in the URI. A unified row id updates the local table, directly or forwarded to the helper's
     * profile. Any other id updates that group in the profile from the unified id or URI.
     */
    public int updateGroup(final Context context,
                            final Uri uri,
                            final ContentValues values,
                            final String selection,
                            final String[] selectionArgs)
    {
        final Pair<Long, Long> profileGroupId = resolveGroupAndProfile(context, uri);
        if (profileGroupId == null) {
            return ProfileManager.updateProfileData
                (context, resolveProfileId(context, uri), uri, values, selection, selectionArgs);
        }
        int count = 0;
        if (UnifiedIdUtils.isUnifiedRowId(profileGroupId.second)) {
            // Local group query
            if (databaseHelper == null) {
                    final Uri updateUri = Uri.withAppendedPath
                        (LOCAL_GROUPS_URI, Long.toString(profileGroupId.second));
                    count = ProfileManager.updateProfileData
                        (context, profileId, updateUri, values, selection, selectionArgs);
            } else {
                count = updateLocalGroup
                    (profileGroupId.second, values, selection, selectionArgs);
            }
        } else {
            // Group of the profile in the unified id.
            Uri proxyUri = Uri.withAppendedPath(uri, profileGroupId.second.toString());
            count = ProfileManager.updateProfileData
                (context, profileGroupId.first, proxyUri, values, selection, selectionArgs);
        }
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.d(TAG, "Updated a group: " + uri + ", rows updated: " + count);
        }
        return count;
    }

    /**
     * With a null id, the caller's selection chooses the rows. With an id, only that local group
     * is updated and the caller's selection and arguments are ignored. Returns 0 without a
     * database helper.
     */
    public int updateLocalGroup(final Long groupId,
                                 final ContentValues values,
                                 final String selection,
                                 final String[] selectionArgs)
    {
        if (databaseHelper == null) {
            return 0;
        }
        int count = 0;
        if (groupId == null) {
            count = databaseHelper.getWritableDatabase().update(
                "local_groups", values, selection, selectionArgs);
        }
        else {
            count = databaseHelper.getWritableDatabase().update(
                "local_groups",
                values,
                "_id=?",
                new String[] { Long.toString(UnifiedIdUtils.fromUnifiedRowId(groupId)) });
        }
        return count;
    }

    /**
     * Delete group members for the group in the uri.
     */
    public int deleteMembers(final Context context,
                             final Uri uri,
                             final String selection,
                             final String[] selectionArgs)
    {
        final Pair<Long, Long> profileGroupId = resolveGroupAndProfile(context, uri);
        if (profileGroupId == null) {
            return ProfileManager.deleteProfileData
                (context, resolveProfileId(context, uri), uri, selection, selectionArgs);
        }
        int count = 0;
        // A unified row id means a local group, whose members are in the member table. Otherwise
        // the membership data rows of the profile are deleted instead; then selectionArgs must
        // hold at least one element, the caller's selection text is not used, and both the
        // standard and the custom membership mimetypes are matched.
        if (UnifiedIdUtils.isUnifiedRowId(profileGroupId.second)) {
            // Local group member query
            if (databaseHelper == null) {
                final Uri deleteUri = Uri.withAppendedPath
                    (LOCAL_GROUP_MEMBERS_URI,
                     Long.toString(profileGroupId.second));
                count = ProfileManager.deleteProfileData
                    (context, profileId, deleteUri, selection, selectionArgs);
            } else {
                count = deleteLocalMembers
                    (profileGroupId.second, selection, selectionArgs);
            }
        } else {
            // Delete the group membership data rows of the raw contact in the first selection
            // argument.
            count = ProfileManager.deleteProfileData
                (context,
                 profileGroupId.first,
                 Data.CONTENT_URI,
                 Data.RAW_CONTACT_ID + "=? AND " +
                 "(" + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=? ) AND " +
                 Data.DATA1 + "=?",
                 new String[] { selectionArgs[0],
                                GroupMembership.CONTENT_ITEM_TYPE,
                                "vnd.blackberry.cursor.item/groupMember",
                                profileGroupId.second.toString() });
        }
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.d(TAG, "Deleted group members: " + uri + ", rows deleted: " + count);
        }
        return count;
    }

    /**
     * With a null id, the caller's selection is applied to all member rows of every group. With an
     * id, a group_id condition is ANDed to the selection. Returns 0 without a database helper.
     */
    public int deleteLocalMembers(final Long groupId,
                                  final String selection,
                                  final String[] selectionArgs)
    {
        if (databaseHelper == null) {
            return 0;
        }
        int count = 0;
        if (groupId == null) {
            count = databaseHelper.getWritableDatabase().delete(
                "local_group_members", selection, selectionArgs);
        }
        else {
            count = databaseHelper.getWritableDatabase().delete(
                "local_group_members",
                UnifiedContactUtils.appendSelection(
                    selection,
                    "group_id=?"),
                UnifiedContactUtils.appendSelectionArgs(
                    selectionArgs,
                    new String[] { Long.toString(UnifiedIdUtils.fromUnifiedRowId(groupId)) }));
        }
        return count;
    }

    /**
     * Deletes a group using the same dispatch as updateGroup. Without a helper, the forwarded
     * local delete passes no selection, so only the group in the path is targeted. With a helper,
     * deleteLocalGroups also ignores the selection when an id is given.
     */
    public int deleteGroup(final Context context,
                           final Uri uri,
                           final String selection,
                           final String[] selectionArgs)
    {
        final Pair<Long, Long> profileGroupId = resolveGroupAndProfile(context, uri);
        if (profileGroupId == null) {
            return ProfileManager.deleteProfileData
                (context, resolveProfileId(context, uri), uri, selection, selectionArgs);
        }
        int count = 0;
        if (UnifiedIdUtils.isUnifiedRowId(profileGroupId.second)) {
            if (databaseHelper == null) {
                final Uri deleteUri = Uri.withAppendedPath
                    (LOCAL_GROUPS_URI,
                     Long.toString(profileGroupId.second));
                count = ProfileManager.deleteProfileData
                    (context, profileId, deleteUri, null, null);
            } else {
                count = deleteLocalGroups
                    (profileGroupId.second, selection, selectionArgs);
            }
        } else {
            final Uri deleteUri = Uri.withAppendedPath
                (uri, profileGroupId.second.toString());
            count = ProfileManager.deleteProfileData
                (context, profileGroupId.first, deleteUri, selection, selectionArgs);
        }
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.d(TAG, "Deleted a group: " + uri + ", rows deleted: " + count);
        }
        return count;
    }

    /**
     * A null id deletes by the caller's selection; otherwise only the row whose _id is the
     * converted id is deleted and the selection is ignored.
     */
    public int deleteLocalGroups(final Long groupId,
                                 final String selection,
                                 final String[] selectionArgs)
    {
        if (databaseHelper == null) {
            // No local database: nothing is deleted.
            return 0;
        }
        int count = 0;
        if (groupId == null) {
            count = databaseHelper.getWritableDatabase().delete(
                "local_groups", selection, selectionArgs);
        } else {
            count = databaseHelper.getWritableDatabase().delete(
                "local_groups",
                "_id=?",
                new String[] { Long.toString(UnifiedIdUtils.fromUnifiedRowId(groupId)) });
        }
        return count;
    }

    /**
     * Adds a member to the group in the URI. Local groups go to the member table or are forwarded
     * to the helper's profile. A profile group gets a membership data row in that profile,
     * carrying the URI's query string. Change listeners on the URI are notified only after a
     * successful insert.
     */
    public Uri insertMember(final Context context, final Uri uri, final ContentValues values)
    {
        final Pair<Long, Long> profileGroupId = resolveGroupAndProfile(context, uri);
        if (profileGroupId == null) {
            return ProfileManager.insertProfileData(context, resolveProfileId(context, uri), uri, values);
        }
        Uri result = null;
        if (UnifiedIdUtils.isUnifiedRowId(profileGroupId.second)) {
            if (databaseHelper == null) {
                final Uri insertUri = Uri.withAppendedPath
                (LOCAL_GROUP_MEMBERS_URI,
                 Long.toString(profileGroupId.second));
                result = ProfileManager.insertProfileData
                (context, profileId, insertUri, values);
            }
            else {
                result = insertLocalMember(context, profileGroupId.second, values);
            }
        } else {
            // Insert a group membership data row into the profile of the unified id.
            Uri.Builder builder = Data.CONTENT_URI.buildUpon();
            String queryString = uri.getQuery();
            builder.query(queryString);
            result = ProfileManager.insertProfileData
                (context,
                 profileGroupId.first,
                 builder.build(),
                 toGroupMembership(values, profileGroupId.second));
        }
        if (result == null) {
            Logger2.warn(TAG, "Unable to insert a group member to: "
                                    + uri);
        } else {
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.d(TAG, "Inserted a group member: " + result);
            }
            context.getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    public Uri insertLocalMember(final Context context,
                                 final Long groupId,
                                 final ContentValues contentValues)
    {
        // Returns null without a group id or without local tables.
        if ((groupId == null) || (databaseHelper == null)) {
            return null;
        }
        final ContentValues apiValues = new ContentValues();
        apiValues.put("group_id", UnifiedIdUtils.fromUnifiedRowId(groupId));
        // A unified_id value takes precedence over a contact_id and lookup pair; having neither
        // throws IllegalArgumentException.
        if (contentValues.containsKey("unified_id")) {
            final UnifiedId unifiedId = new UnifiedId(
                contentValues.getAsString("unified_id"));
            apiValues.put("lookup", unifiedId.getLookupKey());
            apiValues.put("contact_id", unifiedId.getProfileId());
            apiValues.put("profile_id", unifiedId.getRawContactId());
        } else if (contentValues.containsKey("contact_id") &&
                   contentValues.containsKey("lookup")) {
            apiValues.put("lookup", contentValues.getAsString("lookup"));
            apiValues.put("contact_id", contentValues.getAsLong("contact_id"));
            // Default to the primary profile
            Long profileId = contentValues.getAsLong("profile_id");
            if (profileId == null) {
                profileId = UnifiedContactUtils.getPrimaryProfileId(context);
            }
            apiValues.put("profile_id", profileId);
        } else {
            throw new IllegalArgumentException("Inserting local group members require unified_id " +
                                               "or contact_id/lookup pair");
        }
        final long localGroupId = databaseHelper.getWritableDatabase().insert(
            "local_group_members", null, apiValues);
        Uri result = null;
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id yields a URI
        // under the members path.
        if (localGroupId > 0) {
            result = Uri.withAppendedPath(LOCAL_GROUP_MEMBERS_URI, Long.toString(localGroupId));
        }
        return result;
    }

    /**
     * The local profileId here shadows the field; it is the target profile of a non-local insert,
     * while local groups are still stored for the field's profile inside insertGroupForAccount.
     * With no profile in the URI and no primary profile, the request goes unchanged to the content
     * resolver.
     */
    public Uri insertGroup(final Context context, final Uri uri, final ContentValues values)
    {
        // The profile in the uri, else the primary profile
        Long profileId = UnifiedContactsContract.getPid(uri);
        if (profileId == null) {
            profileId = UnifiedContactUtils.getPrimaryProfileId(context);
        }
        if (profileId == null) {
            return context.getContentResolver().insert(uri, values);
        }
        Uri result = insertGroupForAccount
                (context, profileId, uri, values);
        if (result == null) {
            Logger2.warn
                (TAG, "Unable to insert a new group: "
                          + values);
        }
        else if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.d(TAG, "Inserted a new group: "
                      + result);
        }
        return result;
    }

    /**
     * Inserts into local_groups and returns a groups URI whose id joins this helper's profile with
     * the new row id in unified row form, which the other local methods turn back with
     * fromUnifiedRowId. A failed insert returns null without notifying listeners.
     */
    public Uri insertLocalGroup(final Context context,
                                final ContentValues contentValues)
    {
        if (databaseHelper == null) {
            return null;
        }
        final long localGroupId = databaseHelper.getWritableDatabase().insert(
            "local_groups", null, contentValues);
        if (localGroupId < 0) {
            return null;
        }
        context.getContentResolver().notifyChange(ContactsContract.Groups.CONTENT_URI, null);
        return UnifiedContactsContract.withAppendedSid
            (ContactsContract.Groups.CONTENT_URI,
             UnifiedIdUtils.formatUnifiedId(profileId, UnifiedIdUtils.toUnifiedRowId(localGroupId)));
    }

    /**
     * Queries the members of the group given in the uri, by its id or unified id.
     *
     * @param context       The application context.
     * @param uri           The query uri.
     * @param projection    The same as ContactsProvider2.query().
     * @param selection     The same as ContactsProvider2.query().
     * @param selectionArgs The same as ContactsProvider2.query().
     * @param sortOrder     The same as ContactsProvider2.query().
     * @param idCache       Cache of unified ids used by the returned cursor.
     */
    public Cursor queryContacts(final Context context,
                                final Uri uri,
                                final String[] projection,
                                final String selection,
                                final String[] selectionArgs,
                                final String sortOrder,
                                final UnifiedIdCache idCache)
    {
        // Determine the source of the query:
        final boolean sortByCompany = ContactsQueries.isCompanySort(uri, sortOrder);
        // A mimetype_filter parameter switches member queries from contact rows to data rows of
        // that mimetype.
        final String filterOn = uri.getQueryParameter("mimetype_filter");
        final ColumnProjection query = ColumnProjection.create
            (projection, sortOrder, sortByCompany, false, false, null);
        // Without a group id in the URI, the query passes unchanged to the profile in it.
        final Pair<Long, Long> profileGroupId = resolveGroupAndProfile(context, uri);
        if (profileGroupId == null) {
            return ProfileManager.queryProfileById
                (context,
                 resolveProfileId(context, uri),
                 uri,
                 projection,
                 selection,
                 selectionArgs,
                 sortOrder);
        } else {
            Map<Cursor, Long> processedProfiles = null;
            // A local group's members can live in any profile, so with a helper every profile is
            // queried through the member table; without one, the query is forwarded to the
            // helper's profile with the id removed from the URI.
            if (UnifiedIdUtils.isUnifiedRowId(profileGroupId.second)) {
                // No local database: query through the helper's own profile
                if (databaseHelper == null) {
                    final Uri noIdUri = UnifiedContactsContract.buildNoIdUri(uri);
                    return ProfileManager.queryProfileById
                        (context, profileId, noIdUri, projection, selection, selectionArgs, sortOrder);
                }
                processedProfiles = queryAllProfiles
                    (context,
                     databaseHelper.getWritableDatabase(),
                     profileGroupId.second,
                     uri,
                     query.getColumnNames(),
                     selection,
                     selectionArgs,
                     sortOrder,
                     query.resolveColumnIndex(query.companyColumn),
                     filterOn);
            } else {
                // A profile group is read from that profile's data rows, with the URI's query
                // string kept so member data and company sort flags still apply.
                Uri.Builder builder = ContactsContract.Data.CONTENT_URI.buildUpon();
                String queryString = uri.getQuery();
                builder.encodedQuery(queryString);
                String queryFragment = selection;
                String[] queryArgs = selectionArgs;
                // The false flag here differs from queryAllProfiles, which appends the same
                // mimetype clause with true.
                if (filterOn != null) {
                    queryFragment = UnifiedIdUtils.appendMimetypeSelection(selection, false);
                    queryArgs = UnifiedIdUtils.appendMimetypeArg(selectionArgs, filterOn);
                }
                final Cursor cursor = queryMemberCursor
                    (context,
                     profileGroupId.first,
                     profileGroupId.second,
                     builder.build(),
                     query.getColumnNames(),
                     queryFragment,
                     queryArgs,
                     sortOrder,
                     query.resolveColumnIndex(query.companyColumn));
                if (cursor != null) {
                    processedProfiles = new HashMap<Cursor, Long>(1);
                    processedProfiles.put(cursor, profileGroupId.first);
                }
            }

            // Null means no profile returned members, including a local group with no stored
            // members.
            if ((processedProfiles == null) || processedProfiles.isEmpty()) {
                return null;
            }
            else {
                // The per-profile cursors are combined into one unified cursor; when the company
                // column is requested but the rows are not sorted by it, its values are loaded
                // separately.
                final UnifiedContactCursor result = new UnifiedContactCursor
                    (idCache, processedProfiles, query, context);
                // The company column is requested without sorting by company
                if (!sortByCompany && (query.companyColumn >= 0)) {
                    result.loadCompanyColumn
                        (context, uri.getPath());
                }
                return result;
            }
        }
    }

    // Columns of the local group members table: group id, profile id, contact id, lookup key
    private interface LocalMemberColumns
    {
        /**
         * Other code reads these by position: group id at 0, contact id at 2 and lookup key at 3,
         * so the order of this array must not change.
         */
        String[] MEMBER_COLUMNS = new String[] {
            "group_id",
            "profile_id",
            "contact_id",
            "lookup" };
    }
}
