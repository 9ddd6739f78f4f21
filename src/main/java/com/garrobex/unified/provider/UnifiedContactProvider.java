/*
 * Answers contact requests by fanning them out to each device profile's contacts provider through
 * ProfileManager and merging what comes back, while keeping links between the same person's
 * contacts in different profiles. URI_MATCHER turns each request URI into a code, and every entry
 * point switches on that code. For reads, one cursor per profile is collected in a map from cursor
 * to profile id and then wrapped in a UnifiedContactCursor. Unified ids live in UnifiedIdCache
 * and, in the primary (lowest-serial) profile only, in a local SQLite table reached through
 * UnifiedContactDbHelper. onCreate must run first because it sets the primary profile id, the
 * helper, the cache and the group helper that the other methods use. call, delete, insert and
 * update throw SecurityException when the cached permission check fails, while query returns null
 * instead.
 */
package com.garrobex.unified.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.galsarel.provider.UnifiedContactsContract;
import app.common.Logger2;
import app.groups.ColumnProjection;
import app.groups.ContactSaveUtils;
import app.groups.ContactsQueries;
import app.groups.GroupMemberUtils;
import app.groups.GroupProviderHelper;
import app.groups.OrphanProfileCleaner;
import app.groups.UnifiedContactDbHelper;
import app.groups.UnifiedContactUtils;
import app.groups.UnifiedId;
import app.groups.UnifiedIdCache;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.unified.provider.contacts.ImsFilterCursorWrapper;
import com.garrobex.unified.provider.contacts.MergeCompanyCursor;
import com.garrobex.unified.provider.contacts.NoCompanyCursor;
import com.garrobex.unified.provider.contacts.SortCompanyCursor;
import com.garrobex.unified.provider.contacts.UnifiedContactCursor;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Content provider which aggregates contact data across multiple profiles.
 *
 * It uses URI matcher in order to map the incoming calls and delegate/aggregate
 * actions to multiple profiles.
 */
public class UnifiedContactProvider extends MultiProfileProvider {
    private static final String TAG = "UnifiedContactProvider";

    /**
     * Authority that every URI_MATCHER pattern is registered under and that getLocalAuthority
     * returns, so a URI carrying any other authority matches no pattern.
     */
    private static final String AUTHORITY = "com.garrobex.unified.contacts.provider";

    /**
     * Set only in onCreate when the current profile is the primary one and left null otherwise.
     * Each method that writes or reads the local contacts table checks it for null first, so a
     * secondary profile skips those steps or forwards them to the primary profile.
     */
    private UnifiedContactDbHelper mUnifiedDbHelper = null;
    /**
     * Maps a (profile id, source id) pair to its unified id string. Queries, joins, splits and
     * deletes all read or rewrite it, and it is built in onCreate with the db helper, which may be
     * null.
     */
    private UnifiedIdCache mUnifiedCache = null;
    /**
     * Handles groups, local groups and local group members for delete, insert, query and update.
     * It gets the same possibly null db helper and the primary profile id.
     */
    private GroupProviderHelper mUnifiedDao = null;
    /**
     * Created lazily by update the first time a join request arrives without an sid parameter, and
     * reused after that.
     */
    private JoinHelper mJoinHelper;

    /**
     * Serial number of the lowest-serial profile. It keeps its initial 0 when onCreate cannot find
     * that profile.
     */
    private long mPrimaryProfileId = 0L;
    /**
     * True when the current profile's serial equals mPrimaryProfileId. It decides whether the
     * local table exists here and whether splits and group-support calls are forwarded to the
     * primary profile.
     */
    private boolean mIsCurrentPrimary;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the provider. Only the
     * periodic orphan cleanup is posted to it.
     */
    private Handler mHandler = new Handler();
    /**
     * Registered on merged cursors whose rows come from more than one profile, and passed to
     * ImsFilterCursorWrapper. Its onChange only forwards to the superclass.
     */
    private ContentObserver mContactObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }
    };

    /**
     * URI matching constants.
     */
    private static final int UNIFIED_URI = 10;
    /**
     * These values serve only as labels in the switches of query, insert, update, delete, getType
     * and openTypedAssetFile. Several paths can share one label, such as both suggestion patterns.
     */
    private static final int UNIFIED_LOOKUP_URI = 20;
    private static final int UNIFIED_JOIN = 21;
    private static final int UNIFIED_SPLIT = 22;
    private static final int PROFILE_URI = 80;
    private static final int PROFILE_RAW_CONTACTS_URI = 81;
    private static final int PROFILE_DATA_URI = 82;
    private static final int PROFILE_ENTITY_URI = 130;
    private static final int CONTACTS_URI = 30;
    private static final int CONTACTS_AS_MULTI_VCARDS = 39;
    private static final int CONTACTS_LOOKUP_URI = 31;
    private static final int CONTACTS_LOOKUP_PROFILE_ID_URI = 32;
    private static final int CONTACTS_PROFILE_ID_URI = 33;
    private static final int CONTACTS_PROFILE_ID_ENTITY_BY_ID = 34;
    private static final int CONTACTS_PROFILE_ID_ENTITY_BY_LOOKUP_URI = 140;
    private static final int CONTACTS_ID = 37;
    private static final int CONTACTS_LOOKUP_URI_PROFILE_ID = 3017;
    private static final int CONTACTS_LOOKUP_PROFILE_ID_ENTITY_BY_LOOKUP = 3018;
    private static final int CONTACTS_STREQUENT = 35;
    private static final int CONTACTS_STREQUENT_FILTER = 45;
    private static final int CONTACTS_SUGGESTIONS = 36;
    private static final int CONTACTS_FILTER = 38;
    private static final int RAW_CONTACTS_URI = 40;
    private static final int RAW_CONTACTS_ID = 2003;
    private static final int DATA_URI = 50;
    private static final int DATA_ID_URI = 51;
    private static final int DATA_PHONES_URI = 83;
    private static final int DATA_PHONES_FILTER_URI = 84;
    private static final int DATA_POSTALS_URI = 85;
    private static final int DATA_EMAILS_URI = 86;
    private static final int DATA_EMAILS_LOOKUP_URI = 141;
    private static final int DATA_EMAILS_FILTER_URI = 87;
    private static final int AGGREGATION_EXCEPTIONS_URI = 60;
    private static final int GROUPS_SUMMARY_URI = 70;
    private static final int GROUPS_SUMMARY_BY_ACCOUNT = 71;
    private static final int GROUPS_URI = 90;
    private static final int GROUP_MEMBERS = 91;
    private static final int PHONES_TABLE = 110;
    private static final int PEOPLE_TABLE = 111;
    private static final int PERSON_BY_PROFILE_ID_URI = 113;
    private static final int PHONE_BY_PROFILE_ID_URI = 114;
    private static final int CONTACT_METHODS_TABLE = 112;
    private static final int CONTACT_METHOD_BY_PROFILE_ID_URI = 115;
    private static final int PROFILE_GROUPS_URI = 92;
    private static final int LOCAL_GROUP_ID_URI = 94;
    private static final int LOCAL_GROUP_MEMBERS_LOOKUP = 96;
    private static final int GROUP_MEMBERS_BY_PROFILE_ID = 95;
    private static final int RAW_CONTACT_ENTITIES = 120;
    private static final int COPY_ACCOUNT = 3019;
    private static final int CALLABLES_URI = 3011;
    private static final int CALLABLES_ID = 3012;
    private static final int CALLABLES_FILTER = 3013;
    private static final int CONTACTABLES_URI = 3014;
    private static final int CONTACTABLES_FILTER = 3015;
    private static final int FILTER_AS_VCARD = 3016;

    private static final int SHARED_SETTINGS = 100;

    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // The unified paths are served by the local table or by buildUidCursor. A lookup path
        // carries a unified id as its last segment, and deleteUnified splits that id into its
        // components.
        URI_MATCHER.addURI(AUTHORITY, "unified", UNIFIED_URI);
        URI_MATCHER.addURI(AUTHORITY, "unified/lookup/*",
                UNIFIED_LOOKUP_URI);

        // Only update handles join and split. They rewrite unified ids in the cache instead of
        // touching any contact rows.
        URI_MATCHER.addURI(AUTHORITY, "unified/join", UNIFIED_JOIN);
        URI_MATCHER.addURI(AUTHORITY, "unified/split", UNIFIED_SPLIT);

        // Match used when accessing contacts of another profile directly
        URI_MATCHER.addURI(AUTHORITY, "profile", PROFILE_URI);
        // Paths under profile/ are forwarded with the authority swapped. Insert, update and delete
        // read the target profile from the pid query parameter, or fall back to all profiles or to
        // the primary profile.
        URI_MATCHER.addURI(AUTHORITY, "profile/raw_contacts",
                PROFILE_RAW_CONTACTS_URI);
        URI_MATCHER.addURI(AUTHORITY, "profile/data",
                PROFILE_DATA_URI);
        URI_MATCHER.addURI(AUTHORITY, "profile/entities",
                PROFILE_ENTITY_URI);

        URI_MATCHER.addURI(AUTHORITY, "contacts", CONTACTS_URI);
        URI_MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        URI_MATCHER.addURI(AUTHORITY, "contacts/as_multi_vcard",
                CONTACTS_AS_MULTI_VCARDS);

        URI_MATCHER.addURI(AUTHORITY, "contacts/#/entities",
                CONTACTS_PROFILE_ID_ENTITY_BY_ID);
        URI_MATCHER.addURI(AUTHORITY, "contacts/lookup/profile/#",
                CONTACTS_LOOKUP_URI);
        URI_MATCHER.addURI(AUTHORITY, "contacts/lookup/profile",
                CONTACTS_LOOKUP_URI_PROFILE_ID);
        URI_MATCHER.addURI(AUTHORITY, "contacts/lookup/profile/entities",
                CONTACTS_LOOKUP_PROFILE_ID_ENTITY_BY_LOOKUP);
        URI_MATCHER.addURI(AUTHORITY,
                "contacts/lookup/profile/#/entities",
                CONTACTS_LOOKUP_PROFILE_ID_URI);
        // For this code, query reads the source id from the last segment, so
        // contacts/lookup/abc/42 asks for source id 42 with lookup key abc.
        URI_MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#",
                CONTACTS_PROFILE_ID_URI);
        URI_MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#/entities",
                CONTACTS_PROFILE_ID_ENTITY_BY_ID);
        URI_MATCHER.addURI(AUTHORITY, "contacts/lookup/*/entities",
                CONTACTS_PROFILE_ID_ENTITY_BY_LOOKUP_URI);
        URI_MATCHER.addURI(AUTHORITY, "contacts/strequent",
                CONTACTS_STREQUENT);
        URI_MATCHER.addURI(AUTHORITY, "contacts/strequent/filter/*",
                CONTACTS_STREQUENT_FILTER);
        URI_MATCHER.addURI(AUTHORITY, "contacts/#/suggestions",
                CONTACTS_SUGGESTIONS);
        URI_MATCHER.addURI(AUTHORITY, "contacts/#/suggestions/*",
                CONTACTS_SUGGESTIONS);
        URI_MATCHER.addURI(AUTHORITY, "contacts/filter/*",
                CONTACTS_FILTER);

        // raw_contacts/#/data maps to the same code as raw_contacts, so insert and update handle
        // both paths alike.
        URI_MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS_URI);
        URI_MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        URI_MATCHER.addURI(AUTHORITY,
                "raw_contacts/#/data", RAW_CONTACTS_URI);

        URI_MATCHER.addURI(AUTHORITY, "data", DATA_URI);
        URI_MATCHER.addURI(AUTHORITY, "aggregation_exceptions",
                AGGREGATION_EXCEPTIONS_URI);

        // The groups paths go to GroupProviderHelper's profile-group methods, while the
        // local_groups paths go to its local-group methods, which use the local database.
        URI_MATCHER.addURI(AUTHORITY, "groups_summary",
                GROUPS_SUMMARY_URI);
        URI_MATCHER.addURI(AUTHORITY, "groups", GROUPS_URI);
        URI_MATCHER.addURI(AUTHORITY, "groups/#", GROUPS_URI);
        URI_MATCHER.addURI(AUTHORITY, "group_members", GROUP_MEMBERS);

        URI_MATCHER.addURI(AUTHORITY, "local_groups_summary",
                GROUPS_SUMMARY_BY_ACCOUNT);
        URI_MATCHER.addURI(AUTHORITY, "local_groups", PROFILE_GROUPS_URI);
        URI_MATCHER.addURI(AUTHORITY, "local_groups/#", LOCAL_GROUP_ID_URI);

        // The trailing number of local_group_members/# is read as the local group id for
        // insertLocalMember and deleteLocalMembers.
        URI_MATCHER.addURI(AUTHORITY, "local_group_members/#",
                GROUP_MEMBERS_BY_PROFILE_ID);

        URI_MATCHER.addURI(AUTHORITY, "local_group_members",
                LOCAL_GROUP_MEMBERS_LOOKUP);

        // Settings requests need a pid query parameter. insertForProfile, queryForProfile and
        // updateForProfile throw IllegalArgumentException without one.
        URI_MATCHER.addURI(AUTHORITY, "settings", SHARED_SETTINGS);

        URI_MATCHER.addURI(AUTHORITY, "data/phones", DATA_PHONES_URI);
        URI_MATCHER.addURI(AUTHORITY, "data/phones/filter/*",
                DATA_PHONES_FILTER_URI);
        URI_MATCHER.addURI(AUTHORITY, "data/postals", DATA_POSTALS_URI);
        URI_MATCHER.addURI(AUTHORITY, "data/emails", DATA_EMAILS_URI);
        URI_MATCHER.addURI(AUTHORITY, "data/emails/lookup/*",
                DATA_EMAILS_LOOKUP_URI);
        URI_MATCHER.addURI(AUTHORITY, "data/emails/filter/*",
                DATA_EMAILS_FILTER_URI);

        // These paths set querySystemContacts in query, so buildProfileUri swaps the authority to
        // "contacts" instead of the platform contacts authority.
        URI_MATCHER.addURI(AUTHORITY, "phones", PHONES_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "people", PEOPLE_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "people/#", PERSON_BY_PROFILE_ID_URI);
        URI_MATCHER.addURI(AUTHORITY, "phones/#", PHONE_BY_PROFILE_ID_URI);
        URI_MATCHER.addURI(AUTHORITY,
                "contact_methods", CONTACT_METHODS_TABLE);
        URI_MATCHER.addURI(AUTHORITY, "contact_methods/#",
                CONTACT_METHOD_BY_PROFILE_ID_URI);

        URI_MATCHER.addURI(AUTHORITY,
                "raw_contact_entities", RAW_CONTACT_ENTITIES);

        URI_MATCHER.addURI(AUTHORITY, "data/callables/", CALLABLES_URI);
        URI_MATCHER.addURI(AUTHORITY, "data/callables/#", CALLABLES_ID);
        URI_MATCHER.addURI(AUTHORITY, "data/callables/filter",
                CALLABLES_FILTER);
        URI_MATCHER.addURI(AUTHORITY, "data/callables/filter/*",
                CALLABLES_FILTER);
        URI_MATCHER.addURI(AUTHORITY, "data/contactables/", CONTACTABLES_URI);
        URI_MATCHER.addURI(AUTHORITY, "data/contactables/filter",
                CONTACTABLES_FILTER);
        URI_MATCHER.addURI(AUTHORITY, "data/contactables/filter/*",
                CONTACTABLES_FILTER);
        URI_MATCHER.addURI(AUTHORITY, "data/#", DATA_ID_URI);
        URI_MATCHER.addURI(AUTHORITY, "contacts/as_vcard/*",
                FILTER_AS_VCARD);
        // Only insert handles copy_account. It hands the whole URI to ContactSaveUtils and always
        // returns null.
        URI_MATCHER.addURI(AUTHORITY,
                "copy_account", COPY_ACCOUNT);
    }

    /**
     * Utility to update the "Dirty" field of groups, used in conjunction
     * with group membership modifications.
     */
    private void markGroupsDirty(String requestType, Long[] profileIds) {
        // A single DIRTY=1 value is written. The empty selection means every row that the built
        // URI addresses is affected.
        ContentValues values = new ContentValues(1);
        values.put(ContactsContract.Groups.DIRTY, "1");
        // The request type becomes an extra path segment under Groups.CONTENT_URI, and the
        // sync-adapter flag is added. A request type of 7 gives
        // groups/7?caller_is_syncadapter=true under the platform authority.
        Uri contentUri = ContactsContract.Groups.CONTENT_URI.buildUpon()
                .appendPath(requestType)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        // Every profile in the list receives the same update, and the row counts returned are
        // ignored.
        for(Long id : profileIds) {
            ProfileManager.updateProfileData(getContext(), id, contentUri, values, null, null);
        }
    }
    /**
     *  <p>Queries, for each profile, the cursor used to sort contacts by company and wraps it
     *  in a {@link com.garrobex.unified.provider.contacts.SortCompanyCursor SortCompanyCursor}.</p>
     *
     *  <p>For filter URIs an additional cursor with the snippets is queried.</p>
     *
     *  @param profileIds profile IDs
     *  @param uri        original uri
     *  @param projection columns array
     *  @param selection  selection clause
     *  @param selectionArgs selection args
     *  @param sortOrder sort order
     *  @return cursor map
     */
    private Map<Long, Cursor> getCompanyCursors(Long[] profileIds, Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs, final String sortOrder) {
        // The data-table URI and columns are used for the company query, while the snippet query
        // below keeps the caller's original URI.
        Uri cleanUri = ContactsQueries.toCleanDataUri(uri);
        String[] dataProjection = ContactsQueries.mapToDataColumns(projection);

        // The position of the snippet column is passed to SortCompanyCursor, or -1 if the
        // projection has none. The projection must not be null, because its length is read.
        int snippetIndex = -1;
        for(int location = 0; location < projection.length; ++location) {
            String column = projection[location];
            switch(column) {
                case "snippet":
                    snippetIndex = location;
                    break;
            }
        }

        List<String> segments = uri.getPathSegments();
        // The filter text is taken only when the second path segment is "filter". For
        // contacts/filter/ann the segments are [contacts, filter, ann], so lookupId is "ann". For
        // data/phones/filter/x the second segment is "phones", so lookupId stays null and no
        // snippet cursor is queried.
        String lookupId = segments.size() > 2 && segments.get(1).equals("filter") ? segments.get(2) : null;

        // The caller's selection and sort order are extended to drive the company ordering, and
        // the same versions are used for every profile.
        String companySelection = ContactsQueries.addCompanySelection(selection);
        String companySortOrder = ContactsQueries.buildCompanySortOrder(sortOrder);

        Map<Long, Cursor> cursors = new HashMap<>(profileIds.length);
        for(final Long id : profileIds) {
            Cursor cursor = ProfileManager.queryProfileById(getContext(), id,
                    cleanUri, dataProjection, companySelection, selectionArgs,
                    companySortOrder);
            // A profile whose company query fails gets no map entry. addProfileCursors then passes
            // null for that profile to buildCompanySortSelection and, on merge, to
            // MergeCompanyCursor.
            if(cursor == null) {
                Logger2.warn(TAG, "Failed to get company cursor for pid %s", id);
                continue;
            }
            Cursor filterCursor;
            if(lookupId != null) {
                // The snippet cursor pairs each data _id with its search snippet, so
                // SortCompanyCursor can fill the snippet column for filter requests.
                filterCursor = ProfileManager.queryProfileById(getContext(), id, uri,
                        new String[] { ContactsContract.Data._ID,
                                ContactsContract.SearchSnippets.SNIPPET }, selection,
                        selectionArgs, null);
            } else {
                filterCursor = null;
            }
            cursors.put(id, new SortCompanyCursor(cursor, filterCursor, snippetIndex, uri));
        }
        return cursors;
    }

    /**
     * Queries unified contact database for contact information. The unified
     * contacts database is used by contact list and ID lookups.
     *
     *@param uri
     *            - Unified contacts URI.
     *@param projection
     *            - What data to retrieve from the unified database.
     *@param selection
     *            - Unified database selection clause.
     *@param selectionArgs
     *            - Selection arguments to selection clause.
     *@param sortOrder
     *            - DB sort order.
     *@return Cursor from the unified database, or one built from the profile providers.
     */
    private Cursor queryUnifiedDb(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if(Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debug(TAG, "queryUnified: " + uri + " | "
                    + UnifiedContactUtils.joinWithCommas(projection) + " | " + selection
                    + " | " + UnifiedContactUtils.joinWithCommas(selectionArgs) + " | "
                    + sortOrder);
        }
        Cursor cursor;
        // In the primary profile the local contacts table is read directly with the caller's
        // arguments.
        if (mUnifiedDbHelper != null) {
            SQLiteDatabase mUnifiedDb = mUnifiedDbHelper.getReadableDatabase();
            cursor = mUnifiedDb.query("contacts",
                    projection, selection, selectionArgs, null, null, sortOrder);
            // An empty answer with a bound selection falls back to buildUidCursor, which can
            // rebuild the row from the cache or from the profile provider. The empty cursor is
            // closed first so that it is not leaked.
            if ((cursor == null || cursor.getCount() == 0) && selection != null && selectionArgs != null) {
                if (cursor != null) cursor.close();
                Logger2.info(TAG, "Can't find record from unified DB, try query provider");
                cursor = buildUidCursor(projection, selection, selectionArgs);
            }
            if(cursor != null) {
                // Watching the caller's unified URI means that the notifyChange calls made by
                // joins, splits and deletes reach this cursor.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        } else if(selection != null && selectionArgs != null){
            // A secondary profile has no local table, so a bound selection is answered from the
            // cache through buildUidCursor.
            cursor = buildUidCursor(projection, selection, selectionArgs);
        } else if(!mIsCurrentPrimary) {
            // A secondary profile without a usable selection forwards the whole query to the
            // primary profile's instance of this provider.
            cursor = ProfileManager.queryProfileById(getContext(), mPrimaryProfileId, uri,
                    projection, selection, selectionArgs, sortOrder);
        } else {
            cursor = null;
        }
        return cursor;
    }

    private Uri insertForProfile(Uri uri, ContentValues values) {
        // The target profile comes only from the URI. There is no fallback to the primary profile
        // here, unlike the general insert path.
        Long id = UnifiedContactsContract.getPid(uri);
        if(id == null) {
            throw new IllegalArgumentException("Unknown URI missing profile id: " + uri);
        }
        Uri qualified = withAuthority(uri);
        return ProfileManager.insertProfileData(getContext(), id, qualified, values);
    }

    private Cursor queryForProfile(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Long id = UnifiedContactsContract.getPid(uri);
        if(id == null) {
            throw new IllegalArgumentException("Unknown URI missing profile id: " + uri);
        }
        Uri qualified = withAuthority(uri);
        return ProfileManager.queryProfileById(getContext(), id, qualified, projection,
                selection, selectionArgs, sortOrder);
    }

    private int updateForProfile(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        Long id = UnifiedContactsContract.getPid(uri);
        if(id == null) {
            throw new IllegalArgumentException("Unknown URI missing profile id: " + uri);
        }
        Uri qualified = withAuthority(uri);
        return ProfileManager.updateProfileData(getContext(), id, qualified, values, selection, selectionArgs);
    }

    private int splitUnified(Uri uri) {
        // The uid parameter holds a joined unified id, and each of its components is unlinked from
        // the cache separately.
        String uidString = uri.getQueryParameter("uid");
        if(uidString != null) {
            UnifiedId[] uidList = UnifiedId.splitUnifiedIds(uidString);
            // A unified id with fewer than two components has nothing to unlink, so the split
            // reports 0 without touching the cache.
            if(uidList.length < 2) {
                Logger2.warn(TAG, "Unified contact must be linked to multiple profiles to split.");
                return 0;
            } else {
                int updateCount = 0;
                for (UnifiedId target : uidList) {
                    Logger2.info(TAG, "Removing merged uid: " + target.getUnifiedId());
                    // The result is the sum of the cache's per-component removal counts, not a
                    // count of contact rows.
                    updateCount += mUnifiedCache.removeContact(target);
                }
                // Observers of the unified content URI, including cursors from queryUnifiedDb, are
                // told the links changed.
                getContext().getContentResolver().notifyChange(UnifiedContactsContract.contentUri,
                        null);
                return updateCount;
            }
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private int updateForProfiles(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // The profiles are resolved from the pid and pid2 parameters, then from the uid
        // components, then from all profiles; see getProfileIds.
        Long[] pids = getProfileIds(uri);
        int rowsUpdated = 0;
        if(pids != null) {
            Uri qualified = withAuthority(uri);
            // Writing any of SYNC1 to SYNC4 marks the request as coming from a sync adapter, so
            // the same flagged URI is sent to every profile.
            if (values.containsKey(ContactsContract.RawContacts.SYNC1)
                    || values.containsKey(ContactsContract.RawContacts.SYNC2)
                    || values.containsKey(ContactsContract.RawContacts.SYNC3)
                    || values.containsKey(ContactsContract.RawContacts.SYNC4)) {
                qualified = qualified.buildUpon().
                        appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build();
            }
            for(Long id : pids) {
                // The row counts from all profiles are summed, so the same selection matching in
                // two profiles counts twice.
                rowsUpdated += ProfileManager.updateProfileData(getContext(), id, qualified,
                        values, selection, selectionArgs);
            }
            // The groups are marked dirty only after a successful update, when there are more than
            // two selection arguments and the first one equals the group-member item type. The
            // second argument then becomes the request-type path segment in markGroupsDirty.
            if(rowsUpdated > 0 && selectionArgs != null && selectionArgs.length > 2 &&
                    "vnd.blackberry.cursor.item/groupMember".equals(selectionArgs[0])) {
                markGroupsDirty(selectionArgs[1], pids);
            }
        }
        return rowsUpdated;
    }

    private boolean containsColumn(String[] projection, String name) {
        // A null or empty projection counts as not containing the column.
        if(projection != null && projection.length > 0) {
            for(String column : projection) {
                if(column.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closes the company cursor of a profile whose main query was skipped, so it does not stay
     * open. A null map or a missing entry is ignored.
     */
    private static void closeCompanyCursor(Map<Long, Cursor> companyMap, Long id) {
        Cursor companyCursor = companyMap == null ? null : companyMap.get(id);
        if(companyCursor != null) {
            companyCursor.close();
        }
    }

    private int deleteForProfiles(Uri uri, String selection, String[] selectionArgs) {
        // The same delete goes to each resolved profile and the counts are summed. If no profile
        // ids are resolved, the result is 0.
        Long[] pids = getProfileIds(uri);
        int rowsDeleted = 0;
        if(pids != null) {
            Uri qualified = withAuthority(uri);
            for(Long id : pids) {
                rowsDeleted += ProfileManager.deleteProfileData(getContext(), id,
                        qualified, selection, selectionArgs);
            }
        }
        return rowsDeleted;
    }

    /**
     * Deletes a unified contact: its parts in the current profile are deleted here,
     * the parts in the other profile are passed on to that profile.
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return number of rows deleted
     */
    private int deleteUnified(Uri uri, String selection, String[] selectionArgs) {
        // The current profile's serial decides which components are deleted locally and which are
        // forwarded.
        long primaryPid = ProfileManager.getCurrentProfile(getContext()).serialNumber;
        long otherPid = -1L;
        int updateCount = 0;
        String lookupKeys;
        // The last path segment is taken as the joined unified id, for example X from
        // unified/lookup/X.
        lookupKeys = uri.getLastPathSegment();
        String otherUnifiedId = null;

        // do it for all UID comprising joined uid.
        for(UnifiedId uid : UnifiedId.splitUnifiedIds(lookupKeys)) {
            // For a component in the current profile, a hidden contact is created from the raw
            // contact id before the delete. The contact is then removed through the platform
            // contacts provider and unlinked from the cache.
            if ((long) uid.getProfileId() == primaryPid) {
                Long contactId = uid.getRawContactId();
                if (contactId != null) {
                    GroupMemberUtils.createHiddenContactForContact(getContext(), contactId);
                }
                updateCount += getContext().getContentResolver().delete(
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                uid.getRawContactId().toString()),
                        null, null);

                updateCount += mUnifiedCache.removeContact(uid);
            } else {
                // Components from other profiles are only collected. otherPid keeps the profile of
                // the first one, so the forward below reaches that one profile.
                if (otherUnifiedId == null) {
                    otherUnifiedId = uid.getUnifiedId();
                    otherPid = uid.getProfileId();
                } else {
                    otherUnifiedId = UnifiedId.joinIds(otherUnifiedId, uid.getUnifiedId());
                }
            }
        }
        if (otherUnifiedId != null) {
            // The other profile receives the whole lookup URI with every component, plus the
            // caller's selection.
            ProfileManager.deleteProfileData(getContext(), otherPid, Uri.withAppendedPath(
                            UnifiedContactsContract.lookupUri, lookupKeys),
                    selection, selectionArgs);
        }
        if (mUnifiedDbHelper != null) {
            // Only the primary keeps this table. A lookup URI without a selection removes only
            // its own row; otherwise a null selection removes every row.
            SQLiteDatabase db = mUnifiedDbHelper.getWritableDatabase();
            if (selection == null && URI_MATCHER.match(uri) == UNIFIED_LOOKUP_URI) {
                updateCount += db.delete("contacts", "unified_id=?", new String[] { lookupKeys });
            } else {
                updateCount += db.delete("contacts", selection, selectionArgs);
            }
        }
        // Notifying on the request URI lets open unified cursors requery after the delete.
        getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }

    private String lookupKeyFor(Long pid, Long rawContactId) {
        // Contacts/<id> is queried in the given profile, and the LOOKUP_KEY of the first row is
        // returned. A null cursor or no row gives null, and the cursor is always closed.
        Uri queryUri = ContentUris.appendId(
                ContactsContract.Contacts.CONTENT_URI.buildUpon(),
                rawContactId).build();
        Cursor uidCursor = ProfileManager.queryProfileById(getContext(), pid, queryUri,
                new String[] {ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
        if (uidCursor == null) {
            return null;
        } else {
            try {
                return uidCursor.moveToFirst() ? uidCursor.getString(0) : null;
            } finally {
                uidCursor.close();
            }
        }
    }

    /**
     * This methods returns cursor to conform to the unified database column
     * interface.
     *
     * @param projection
     * @param selection
     * @param selectionArgs
     * @return cursor containing columns retrieved from profile provider.
     */
    private Cursor buildUidCursor(String[] projection, String selection, String[] selectionArgs) {
        // Only two selection shapes are understood: one clause starting with unified_id, or two
        // clauses starting with profile_id and source_id in either order. Arguments are matched by
        // clause position, so "source_id=? AND profile_id=?" with ["42","10"] gives sid 42 and pid
        // 10. Any other shape leaves unifiedId null and returns an empty cursor.
        String[] selectionArray= selection.split(" AND ");
        String unifiedId = null;
        if(selectionArray.length == 1) {
            if (selectionArray[0].startsWith("unified_id")) {
                unifiedId = selectionArgs[0];
            }
        } else if (selectionArray.length == 2) {
            Long pid = null;
            Long sid = null;
            for (int i = 0; i < selectionArray.length; i++) {
                if (selectionArray[i].startsWith("profile_id")) {
                    pid = Long.valueOf(selectionArgs[i]);
                } else if (selectionArray[i].startsWith("source_id")) {
                    sid = Long.valueOf(selectionArgs[i]);
                }
            }
            if (pid != null && sid != null) {
                // Let's use cache for this.
                unifiedId = mUnifiedCache.getUnifiedId(pid, sid);
                if(unifiedId == null) {
                    // On a cache miss, the contact's lookup key is fetched from that profile, a
                    // single-component unified id is built, and it is stored in the cache so the
                    // next call hits.
                    Uri queryUri = ContentUris.appendId(
                            ContactsContract.Contacts.CONTENT_URI.buildUpon(), sid)
                            .build();
                    Cursor uidCursor = ProfileManager.queryProfileById(getContext(), pid, queryUri,
                            new String[] { ContactsContract.Contacts.LOOKUP_KEY },
                                    null, null, null);

                    if(uidCursor != null) {
                        try {
                            if(uidCursor.moveToFirst()) {
                                String lookupKey = uidCursor.getString(0);
                                UnifiedId created = new UnifiedId(pid, sid, lookupKey);
                                mUnifiedCache.updateContact(created);
                                unifiedId = created.getUnifiedId();
                                Logger2.verbose(TAG, "added new uid in cache: %s", unifiedId);
                            }
                        } finally {
                            uidCursor.close();
                        }
                    }
                }
            }
        }
        // One row is added per component of the unified id. profile_id, source_id and lookup_key
        // are filled from the component, and every other column, including _id and unified_id,
        // gets the whole joined id string.
        MatrixCursor cursor = new MatrixCursor(projection);
        if (unifiedId != null) {
            for(UnifiedId uid : UnifiedId.splitUnifiedIds(unifiedId)) {
                Object[] values = new Object [projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (projection[i].equals("profile_id")) {
                        values[i] = uid.getProfileId();
                    } else if (projection[i].equals("source_id")) {
                        values[i] = uid.getRawContactId();
                    } else if (projection[i].equals("lookup_key")) {
                        values[i] = uid.getLookupKey();
                    } else {
                        values[i] = uid.getUnifiedId();
                    }
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    // Queries the enterprise directory of the current profile for contact filter requests.
    private Cursor queryEnterpriseFilter(final Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, boolean galSearch, int match,
            final Long[] profileIds) {
        final ProfileValue currentProfile = ProfileManager.getCurrentProfile(getContext());
        // This picks the first listed profile that differs from the current one. If all ids equal
        // the current profile, it stays equal and no enterprise query is made.
        long otherProfileId = currentProfile.serialNumber;
        for(Long id : profileIds) {
            if(id != otherProfileId) {
                otherProfileId = id;
                break;
            }
        }
        Cursor cursor = null;
        // The enterprise directory is queried only for contacts/filter, for a non-GAL request,
        // when another profile is present, when cross-profile access is off and when the current
        // profile is not managed. In every other case the method returns null.
        if(match == CONTACTS_FILTER && !galSearch &&
                currentProfile.serialNumber != otherProfileId &&
                !ProfileManager.isCrossProfileEnabled(getContext()) &&
                !ProfileManager.isManagedProfile(getContext(), currentProfile)) {
            // The last path segment, which is the filter text, is encoded again and placed under
            // the enterprise filter URI, and the enterprise default directory is selected.
            Uri.Builder uriBuilder = Uri.withAppendedPath(
                            ContactsContract.Contacts.ENTERPRISE_CONTENT_FILTER_URI, Uri
                            .encode(uri.getLastPathSegment())).buildUpon();
            uriBuilder.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                            String.valueOf(ContactsContract.Directory.ENTERPRISE_DEFAULT));
            final Uri enterpriseFilterUri = uriBuilder.build();
            // When the account type is projected, SIM contacts are excluded. The new placeholder
            // is added at the end of the selection, so its argument is added at the end of the
            // argument array to keep the positions matched.
            if(containsColumn(projection, ContactsContract.RawContacts.ACCOUNT_TYPE)) {
                selection = (selection == null) ? String.format("%s != ?", ContactsContract.RawContacts.ACCOUNT_TYPE)
                        : String.format("%s AND %s != ?", selection, ContactsContract.RawContacts.ACCOUNT_TYPE);
                if(selectionArgs == null) {
                    selectionArgs = new String[] { "com.android.sim" };
                } else {
                    selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
                    selectionArgs[selectionArgs.length - 1] = "com.android.sim";
                }
            }
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debug(TAG, "enterpriseFilterUri " + enterpriseFilterUri + " selection " + selection
                                + " selectionArgs " + UnifiedContactUtils.joinWithCommas(selectionArgs) + " projection "
                                + UnifiedContactUtils.joinWithCommas(projection)
                );
            }
            // The query runs in the current profile only, with the company sort key removed
            // because these rows skip the company ordering.
            cursor = ProfileManager.queryProfileById(getContext(), currentProfile.serialNumber, enterpriseFilterUri,
                    projection,selection, selectionArgs, ContactsQueries.stripCompanySortKey(sortOrder));
        }
        return cursor;
    }

    /**
     * Builds a selection which excludes the hidden PDL contacts.
     * @return selection excluding hidden pdl contacts, or an empty string.
     */
    private String buildHiddenPdlSelection() {
        StringBuilder where = new StringBuilder();
        // This uses this process's own resolver, so only raw contacts of the current profile are
        // consulted, with the sync-adapter flag set.
        ContentResolver resolver = getContext().getContentResolver();
        String[] projection = {ContactsContract.RawContacts._ID};
        String selection = ContactsContract.RawContacts.SYNC2 + "=?" ;
        String[] selectionArgs = {
                "hide-pdl-contact"
        };

        Uri contentUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        try (Cursor cr = resolver.query(contentUri, projection, selection,
                selectionArgs, null, null)) {
            if (cr != null && cr.getCount() > 0) {
                where.append(ContactsContract.Data.NAME_RAW_CONTACT_ID).append(" NOT IN (");
                // The ids are joined with commas. Raw contacts 3 and 8 give "name_raw_contact_id
                // NOT IN (3, 8)". With no rows, the builder stays empty and the method returns an
                // empty string, which query treats as no restriction.
                for (int i = 0; cr.moveToNext(); i++) {
                    where.append(i==0 ? "" : ", ").append(cr.getInt(0));
                }
                where.append(")");
            }
        }
        return where.toString();
    }

    /**
     * Get the lookup key passed for the given profile.
     *
     * @param targetProfileId target profile ID
     * @param requestUri      request uri that contains lookup IDs
     * @return lookup params if exist otherwise null
     */
    private String getLookupParam(String targetProfileId, Uri requestUri){
        // A profile id equal to pid returns lookup, and one equal to pid2 returns lookup2. For
        // ?pid=10&lookup=a&pid2=11&lookup2=b, target "11" gives "b", and any other id gives null.
        if (targetProfileId.toString().equals(requestUri
                .getQueryParameter("pid"))) {
            return requestUri.getQueryParameter("lookup");
        } else if (targetProfileId.equals(requestUri
                .getQueryParameter("pid2"))) {
            return requestUri.getQueryParameter("lookup2");
        }
        return null;
    }

    private Map<Long, Uri> getLookupUriMap(Uri uri, final int match, Long requestProfileId,
                                           Long requestSourceId, boolean querySystemContacts) {
        String unifiedIds = uri.getQueryParameter("uid");
        // The requested profile keeps the caller's own path, with only its authority swapped,
        // while other profiles get platform lookup URIs built below.
        Uri profileUri = buildProfileUri(uri, querySystemContacts);
        // key is profile_id and value is profile provider URI for contacts lookup by source_id
        Map<Long, Uri> urlMap = new HashMap<>();
        if (unifiedIds == null) {
            // Let's use cache for this.
            unifiedIds = mUnifiedCache.getUnifiedId(requestProfileId, requestSourceId);
        }
        if (unifiedIds != null) {
            for (UnifiedId uid : UnifiedId.splitUnifiedIds(unifiedIds)) {
                Long profileIdFromUid = uid.getProfileId();
                Long sourceIdFromUid = uid.getRawContactId();
                // Skip UIDs without profile or source id
                if (profileIdFromUid != null && sourceIdFromUid != null) {
                    // The component matching the request is queried with the caller's path. Each
                    // other component gets a Contacts lookup URI built from its raw contact id and
                    // lookup key. Entries are keyed by profile, so a later component of the same
                    // profile replaces an earlier one.
                    if (profileIdFromUid.equals(requestProfileId) &&
                            sourceIdFromUid.equals(requestSourceId)) {
                        // URL map only for same profile
                        urlMap.put(requestProfileId, profileUri);
                    } else {
                        Uri lookupUri = ContactsContract.Contacts.getLookupUri(uid.getRawContactId(),
                                uid.getLookupKey());
                        if (lookupUri != null) {
                            // Entity requests need the entity sub-directory added to each derived
                            // lookup URI, to match the entity shape of the caller's URI.
                            if (match == CONTACTS_PROFILE_ID_ENTITY_BY_ID) {
                                lookupUri = Uri.withAppendedPath(lookupUri,
                                        ContactsContract.Contacts.Entity.
                                                CONTENT_DIRECTORY);
                            }
                            urlMap.put(uid.getProfileId(), lookupUri);
                        }
                    }
                } else {
                    Log.e(TAG, "getLookupUriMap bad UID - " + uid.toString());
                }
            }
        }
        if (urlMap.isEmpty()) { // no usable uid, fall back to the requested profile
            Logger2.warn(TAG, "Missing unified ID, just lookup in the current profile: " +
                    requestProfileId);
            urlMap.put(requestProfileId, profileUri);
        }
        return urlMap;
    }

    private void addProfileCursors(final Uri uri, String selection, String[] selectionArgs,
                                   String sortOrder, final ColumnProjection projections,
                                   final int match, final boolean querySystemContacts,
                                   final boolean sortByCompany,
                                   final Map<Cursor, Long> providerCursors, final boolean isGal) {
        // Without profile ids, the caller's map is left unchanged and query returns null.
        final Long[] profileIds = getProfileIds(uri);
        if(profileIds == null) {
            return;
        }
        Map<Long, Long> ignoreIds = new HashMap<>();
        // Leading selection clause to exclude specific contacts by unified_id match. If found pull
        // out the source IDs per profile and pass the rest of the selection on.
        if(selection != null && selection.startsWith("unified_id!=?")) {
            // Each component's source id is remembered per profile, to be excluded as that
            // profile's _id. For selection "unified_id!=? AND starred=?" with args ["U","1"], the
            // remaining selection is "starred=?" with args ["1"]. A bare "unified_id!=?" leaves
            // both null.
            for (UnifiedId uid : UnifiedId.splitUnifiedIds(selectionArgs[0])) {
                ignoreIds.put(uid.getProfileId(), uid.getRawContactId());
            }
            String prefix = "unified_id!=?" + " AND ";
            selection = selection.length() > prefix.length() ? selection.substring(prefix.length()) : null;
            selectionArgs = selectionArgs.length > 1
                    ? Arrays.copyOfRange(selectionArgs, 1, selectionArgs.length) : null;
        }
        Uri qualified = buildProfileUri(uri, querySystemContacts);

        String[] projection = projections.getColumnNames();
        Map<Long, Cursor> companyMap = null;
        // The company cursors are queried before the URI, projection and sort order are changed
        // for the main queries, so they still see the caller's request.
        if(sortByCompany) {
            companyMap = getCompanyCursors(profileIds, qualified,
                    projections.getColumnNames(), selection, selectionArgs,
                    sortOrder);
            qualified = ContactsQueries.cleanUri(qualified);
            projections.setColumnNames(ContactsQueries.mapSortColumns(projection));
            sortOrder = ContactsQueries.stripCompanySortKey(sortOrder);
        }
        for (final Long id : profileIds) {
            Cursor cursor = null;
            String profileSelection = selection;
            if(companyMap != null) {
                // Each profile's selection is narrowed using that profile's company cursor, which
                // may be null if its company query failed.
                profileSelection = ContactsQueries.buildCompanySortSelection(qualified,
                        selection, companyMap.get(id));
            }
            String lookupId = null;
            try {
                Uri queryUri = qualified;
                // For multi-vCard requests, a profile with its own lookup parameter queries the
                // platform multi-vCard URI for that key. A profile without one keeps the default
                // URI.
                if(match == CONTACTS_AS_MULTI_VCARDS &&
                        (lookupId = getLookupParam(id.toString(), uri)) != null) {
                    queryUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI,
                            lookupId);
                }
                String idSelection = profileSelection;
                String[] idSelectionArgs = selectionArgs;
                // The excluded source id is placed first. With source 42 and selection "starred=?"
                // args ["1"], this gives "_id!=? AND starred=?" with ["42","1"].
                if(ignoreIds.containsKey(id)) {
                    idSelection = "_id!=?";
                    if(profileSelection != null) {
                        idSelection = "_id!=? AND " + profileSelection;
                    }
                    idSelectionArgs = new String[]{ String.valueOf(ignoreIds.get(id)) };
                    if(selectionArgs != null) {
                        idSelectionArgs = Arrays.copyOf(idSelectionArgs, selectionArgs.length + 1);
                        System.arraycopy(selectionArgs, 0, idSelectionArgs, 1, selectionArgs.length);
                    }
                }
                // The helper returns the selection and URI that are actually used for this
                // profile's query.
                Pair<String, Uri> filterAndUri = GroupProviderHelper.extractQueryFilter(
                        queryUri, idSelection, id);
                idSelection = filterAndUri.first;
                queryUri = filterAndUri.second;
                cursor = ProfileManager.queryProfileById(getContext(), id, queryUri,
                        projections.getColumnNames(), idSelection, idSelectionArgs, sortOrder);
                if(cursor == null) {
                    closeCompanyCursor(companyMap, id);
                    continue;
                }
            } catch (SecurityException swallowed) {
                Logger2.error(TAG, "Missing READ_CONTACTS in query");
                closeCompanyCursor(companyMap, id);
                continue;
            }
            if(sortByCompany) {
                NoCompanyCursor noCsr = new NoCompanyCursor(cursor,
                        projections.resolveColumnIndex(projections.companyColumn));
                // A company-sorted profile merges its company rows with the rows that have no
                // company, under one cursor entry.
                cursor = new MergeCompanyCursor(companyMap.get(id), noCsr, uri);
                providerCursors.put(cursor, id);
            } else {
                providerCursors.put(cursor, id);
            }
        }
        // The enterprise cursor is only tried when at least one profile answered. It is keyed by
        // the enterprise directory id instead of a profile id.
        if (!providerCursors.isEmpty()) {
            Cursor enterpriseCursor = queryEnterpriseFilter(uri, projections.getColumnNames(),
                    selection, selectionArgs, sortOrder, isGal, match, profileIds);
            if (enterpriseCursor != null) providerCursors.put(enterpriseCursor,
                    ContactsContract.Directory.ENTERPRISE_DEFAULT);
        }

    }

    private Long[] getProfileIds(final Uri uri) {
        // With pid and pid2, both are returned in that order. With only pid, just that one is
        // returned. Non-numeric values throw NumberFormatException.
        String profileId = uri.getQueryParameter("pid");
        if(profileId != null) {
            String profileId2 = uri.getQueryParameter("pid2");
            if(profileId2 == null) {
                return new Long[]{ Long.valueOf(profileId) };
            } else {
                return new Long[]{ Long.valueOf(profileId),
                        Long.valueOf(profileId2) };
            }
        } else {
            String unifiedIds = uri.getQueryParameter("uid");
            if (unifiedIds != null) {
                // One entry is returned per uid component, so two components in the same profile
                // give that profile twice.
                UnifiedId[] ids = UnifiedId.splitUnifiedIds(unifiedIds);
                Long []pids = new Long[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    pids[i] = ids[i].getProfileId();
                }
                return pids;
            } else {
                // With neither parameter present, every profile known to UnifiedContactUtils is
                // returned.
                return UnifiedContactUtils.getProfileIds(getContext());
            }
        }
    }

    private static boolean hasNoSid(final Uri uri) {
        // Both an absent and an empty sid send a join to JoinHelper.
        return TextUtils.isEmpty(uri.getQueryParameter("sid"));
    }

    /**
     * Joins two contacts identified by their profile and source IDs.
     */
    private int joinUnified(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        Logger2.verbose(TAG, "joinUnified, uri:%s, values:%s, selection:%s, selectionArgs: %s",
                uri, values, selection, Arrays.toString(selectionArgs));
        String uidString1 = uri.getQueryParameter("uid");
        String uidString2 = uri.getQueryParameter("uid2");
        // All six parameters (uid, uid2, pid, pid2, sid, sid2) must be present and non-empty. The
        // first one missing logs its name and returns 0 before the cache is touched.
        if (TextUtils.isEmpty(uidString1) || TextUtils.isEmpty(uidString2)) {
            Logger2.error(TAG, "UnifiedJoin failed, missing uid1 or uid2.");
            return 0;
        }
        String pidString1 = uri.getQueryParameter("pid");
        String pidString2 = uri.getQueryParameter("pid2");
        if (TextUtils.isEmpty(pidString1) || TextUtils.isEmpty(pidString2)) {
            Logger2.error(TAG, "UnifiedJoin failed, missing pid1 or pid2.");
            return 0;
        }
        long pid1 = Long.valueOf(pidString1);
        long pid2 = Long.valueOf(pidString2);
        String sidString1 = uri.getQueryParameter("sid");
        String sidString2 = uri.getQueryParameter("sid2");
        if (TextUtils.isEmpty(sidString1) || TextUtils.isEmpty(sidString2)) {
            Logger2.error(TAG, "UnifiedJoin failed, missing sid1 or sid2.");
            return 0;
        }
        long sid1 = Long.valueOf(sidString1);
        long sid2 = Long.valueOf(sidString2);
        UnifiedId oldUid1 = new UnifiedId(uidString1);
        UnifiedId oldUid2 = new UnifiedId(uidString2);
        // Both old ids are dropped from the cache before any new link is written.
        mUnifiedCache.removeUnifiedContact(oldUid1);
        mUnifiedCache.removeUnifiedContact(oldUid2);
        int rowsUpdated = 0;
        // Joining a contact with itself stores it again as a single-component unified id with its
        // current lookup key.
        if (pid1 == pid2 && sid1 == sid2) {
            String lookupKey = lookupKeyFor(pid1, sid1);
            if (lookupKey == null) {
                Logger2.error(TAG, "UnifiedJoin failed, can't find lookup key for the joined contact");
                return 0;
            }
            UnifiedId newUid = new UnifiedId(pid1, sid1, lookupKey);
            rowsUpdated = mUnifiedCache.updateContact(newUid);
        } else if (pid1 != pid2) {
            String lookupKey1 = lookupKeyFor(pid1, sid1);
            String lookupKey2 = lookupKeyFor(pid2, sid2);
            if (lookupKey1 == null || lookupKey2 == null) {
                Logger2.error(TAG,
                        "UnifiedJoin failed, can't find lookup key for one of the joined contacts");
                return 0;
            }
            UnifiedId newUid1 = new UnifiedId(pid1, sid1, lookupKey1);
            UnifiedId newUid2 = new UnifiedId(pid2, sid2, lookupKey2);
            // The two single-profile ids are combined into one joined id, and both cache entries
            // point to it. Local group memberships of the old ids are merged in the primary
            // profile only.
            String mergedUid = UnifiedId.combineIds(newUid1, newUid2);
            Logger2.verbose(TAG, "UnifiedJoin, newUid1: %s, newUid2: %s, mergedUid: %s",
                    newUid1, newUid2, mergedUid);
            rowsUpdated = mUnifiedCache.updateUnifiedId(newUid1, mergedUid);
            rowsUpdated += mUnifiedCache.updateUnifiedId(newUid2, mergedUid);
            if (mUnifiedDbHelper != null) {
                GroupProviderHelper.mergeLocalGroupMembers(mUnifiedDbHelper.getWritableDatabase(),
                        oldUid1, oldUid2, newUid1);
            }
            // Pass the join on to the other profile once
            if (uri.getQueryParameter("joined_pid") == null) {
                // The added joined_pid marks the forwarded copy, so the receiving profile does not
                // forward it again. The target is whichever pid differs from the current profile,
                // or pid1 when the current profile matches neither.
                long currentPid = UnifiedContactUtils.getPrimaryProfileId(getContext());
                Uri propagateUri = uri.buildUpon()
                        .appendQueryParameter("joined_pid", String.valueOf(currentPid)).build();
                long targetPid = currentPid == pid1 ? pid2 : pid1;
                rowsUpdated = ProfileManager.updateProfileData(getContext(), targetPid, propagateUri,
                        values, selection, selectionArgs) + rowsUpdated;
            }
        }
        // Every path that reaches this point notifies the unified URI, including a same-contact
        // join.
        getContext().getContentResolver().notifyChange(UnifiedContactsContract.contentUri, null);
        Logger2.verbose(TAG, "-joinedUnified: rowsUpdated: %d", rowsUpdated);
        return rowsUpdated;
    }

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        // The check reads a cached result, starts a fresh asynchronous check, and rejects this
        // call.
        if(!ConciergeManager.getInstance().checkPermissionsCached(this.getContext()).getAllGranted()) {
            ConciergeManager.getInstance().checkPermissionsAsync(this.getContext());
            throw new SecurityException("BlackBerry Services missing essential permissions");
        }

        if("local_groups_supported".equals(method)) {
            Bundle result = null;
            // The primary profile answers true itself. Other profiles ask the lowest-serial
            // profile's groups provider, and a null answer becomes false.
            if(mIsCurrentPrimary) {
                result = new Bundle();
                result.putBoolean("local_groups_supported", true);
            } else {
                try {
                    ProfileValue primaryProfile = ProfileManager.getLowestSerialProfile(getContext());
                    result = ProfileManager.callProvider(getContext(), primaryProfile.serialNumber,
                            UnifiedContactsContract.GroupsContract.groupsUri, method, arg, extras);
                    if (result == null) {
                        result = new Bundle();
                        result.putBoolean("local_groups_supported", false);
                    }
                } catch (Exception e) {
                    // A failure while forwarding is logged and the method returns null, not a
                    // bundle.
                    Logger2.errorWithCause(TAG, e, "Failed calling method \"%s\"", method);
                }
            }
            return result;
        }

        return super.call(method, arg, extras);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if(!ConciergeManager.getInstance().checkPermissionsCached(this.getContext()).getAllGranted()) {
            ConciergeManager.getInstance().checkPermissionsAsync(this.getContext());
            throw new SecurityException("BlackBerry Services missing essential permissions");
        }

        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debug(TAG, "delete: " + uri + " | " + selection
                    + " | " + UnifiedContactUtils.joinWithCommas(selectionArgs));
        }
        final int whichURI = URI_MATCHER.match(uri);
        switch (whichURI) {
            case UNIFIED_URI:
            case UNIFIED_LOOKUP_URI:
                return deleteUnified(uri, selection, selectionArgs);
            case CONTACTS_PROFILE_ID_URI:
                // A lookup path needs both a selection and its arguments before it is handled like
                // the other profile deletes.
                if(selection == null || selectionArgs == null) {
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                // fall through
            case CONTACTS_LOOKUP_URI:
            case DATA_URI:
            case PROFILE_DATA_URI:
                return deleteForProfiles(uri, selection, selectionArgs);
            case GROUPS_URI:
                return mUnifiedDao.deleteGroup(getContext(), withAuthority(uri), selection, selectionArgs);
            case GROUP_MEMBERS:
                return mUnifiedDao.deleteMembers(getContext(), withAuthority(uri), selection, selectionArgs);
            case PROFILE_GROUPS_URI:
                return mUnifiedDao.deleteLocalGroups(null, selection, selectionArgs);
            case LOCAL_GROUP_ID_URI:
                // The trailing path number is the local group id, and it is parsed with
                // Long.valueOf.
                return mUnifiedDao.deleteLocalGroups(Long.valueOf(uri.getLastPathSegment()),
                        selection, selectionArgs);
            case GROUP_MEMBERS_BY_PROFILE_ID:
                return mUnifiedDao.deleteLocalMembers(Long.valueOf(uri.getLastPathSegment()),
                        selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        final Uri qualified = withAuthority(uri);
        final int whichURI = URI_MATCHER.match(uri);
        switch (whichURI) {
            case PROFILE_URI:
            case CONTACTS_ID:
            case CONTACTS_PROFILE_ID_URI:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS_ID:
                return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case CONTACTS_AS_MULTI_VCARDS:
                // For multi-vCard requests, the first profile with a lookup parameter decides the
                // type, read from the platform multi-vCard URI. With none, control falls through
                // to the default case.
                Long[] pids = getProfileIds(uri);
                if (pids != null) {
                    Uri contentUri = null;
                    for(Long pid : pids) {
                        String lookup = getLookupParam(pid.toString(), uri);
                        if(lookup != null) {
                            contentUri = Uri.withAppendedPath(
                                    ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI, lookup);
                            break;
                        }
                    }
                    if(contentUri != null) {
                        return getContext().getContentResolver().getType(contentUri);
                    }
                }
                // fall through
            default:
                // Any other URI reports the type that the platform provider gives for the URI with
                // its authority swapped.
                return getContext().getContentResolver().getType(qualified);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(!ConciergeManager.getInstance().checkPermissionsCached(this.getContext()).getAllGranted()) {
            ConciergeManager.getInstance().checkPermissionsAsync(this.getContext());
            throw new SecurityException("BlackBerry Services missing essential permissions");
        }

        if(Logger2.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "insert: " + uri);
        // A null ContentValues is answered with null before matching, so even an unknown URI does
        // not throw here.
        if(values == null) {
            return null;
        }
        final int whichURI = URI_MATCHER.match(uri);
        switch (whichURI) {
            case UNIFIED_URI:
                return null;
            case RAW_CONTACTS_URI:
            case RAW_CONTACTS_ID:
            case PROFILE_RAW_CONTACTS_URI:
            case PROFILE_DATA_URI:
            case DATA_URI:
                // A group-membership row on the data path becomes a local group member. The raw
                // contact id is mapped to contact_id and then to a lookup key in the target
                // profile, which is the pid parameter or the primary profile.
                if(whichURI == DATA_URI && GroupProviderHelper.isGroupMembership(values)) {
                    Uri baseUri;
                    String pid = uri.getQueryParameter("pid");
                    ProfileValue targetProfile = ProfileValue.fromSerialNumber(pid ==
                            null ? mPrimaryProfileId : Long.valueOf(pid));
                    baseUri = ContactsContract.RawContacts.CONTENT_URI;
                    Cursor cursor = ProfileManager.queryProfile(getContext(),
                            targetProfile, baseUri,
                            new String[]{ ContactsContract.RawContacts.CONTACT_ID },
                            ContactsContract.RawContacts._ID + "=?", new String[]{values.getAsString(
                                    ContactsContract.Data.RAW_CONTACT_ID)}, null);
                    if (cursor == null) return null;

                    try {
                        if (cursor.moveToNext()) {
                            // contact_id is put only when the raw contact row exists, and the
                            // check below depends on that.
                            values.put("contact_id", cursor.getLong(0));
                        }
                    } finally {
                        cursor.close();
                    }

                    if(values.containsKey("contact_id")) {
                        baseUri = ContactsContract.Contacts.CONTENT_URI;
                        cursor = ProfileManager.queryProfile(getContext(),
                                targetProfile, baseUri,
                                new String[]{ ContactsContract.Contacts.LOOKUP_KEY },
                                ContactsContract.Contacts._ID + "=?", new String[]{
                                        values.getAsString("contact_id") }, null);
                        if (cursor == null) return null;

                        try {
                            if (cursor.moveToNext()) {
                                values.put("lookup", cursor.getString(0));
                                values.put("profile_id", targetProfile.serialNumber);
                                // DATA1 supplies the local group id, the same id that
                                // local_group_members/# carries in its path.
                                return mUnifiedDao.insertLocalMember(getContext(),
                                        values.getAsLong(ContactsContract.Data.DATA1), values);
                            } else {
                                Logger2.error(TAG, "Failed to add contact to local group: no lookup key");
                            }
                            return null;
                        } finally {
                            cursor.close();
                        }
                    } else {
                        Logger2.error(TAG, "Failed to add contact to local group, no contact_id");
                        return null;
                    }
                } else {
                    // These columns are removed before forwarding, so the profile provider never
                    // receives them.
                    values.remove("unified_id");
                    values.remove("profile_id");

                    final Uri profileUri = withAuthority(uri);
                    Long profileId = UnifiedContactsContract.getPid(uri);

                    if (profileId == null) {
                        // Without a pid, the primary profile is used. If that is also unknown, the
                        // insert goes to this process's resolver.
                        profileId = UnifiedContactUtils.getPrimaryProfileId(getContext());
                    }
                    if (profileId == null) {
                        return getContext().getContentResolver().insert(
                                profileUri, values);
                    }
                    try {
                        return ProfileManager.insertProfileData(getContext(), profileId, profileUri, values);
                    } catch (SecurityException swallowed) {
                        Logger2.error(TAG, "Missing WRITE_CONTACTS permission in insert.");
                    }
                }
                return null;
            case GROUPS_URI:
                return mUnifiedDao.insertGroup(getContext(), withAuthority(uri), values);
            case GROUP_MEMBERS:
                return mUnifiedDao.insertMember(getContext(), withAuthority(uri), values);
            case GROUP_MEMBERS_BY_PROFILE_ID:
                return mUnifiedDao.insertLocalMember(getContext(),
                        Long.valueOf(uri.getLastPathSegment()), values);
            case SHARED_SETTINGS:
                return insertForProfile(uri, values);
            case COPY_ACCOUNT:
                ContactSaveUtils.copyContactsFromUri(uri, getContext());
                return null;
            case PROFILE_GROUPS_URI:
                return mUnifiedDao.insertLocalGroup(getContext(), values);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    protected Uri buildProfileUri(Uri uri, boolean querySystemContacts) {
        if(querySystemContacts) {
            return uri.buildUpon().authority("contacts").build();
        } else {
            return uri.buildUpon().authority(getProfileAuthority()).build();
        }
    }

    @Override
    public boolean onCreate() {
        // The superclass is set up first, before any profile lookups.
        boolean status = super.onCreate();
        // The primary profile is the lowest-serial one. If none is found, mPrimaryProfileId keeps
        // 0, and a missing current profile is treated as primary.
        ProfileValue profile = ProfileManager.getLowestSerialProfile(getContext());
        if(profile == null) {
            Logger2.warn(TAG, "Unable to get primary profile! "
                    + "Assuming primary profile id is %s.", mPrimaryProfileId);
        } else {
            mPrimaryProfileId = profile.serialNumber;
        }
        profile = ProfileManager.getCurrentProfile(getContext());
        long currentProfileId = mPrimaryProfileId;
        if(profile == null) {
            Logger2.warn(TAG, "Unable to get current profile! "
                    + "Assuming current profile id is %s.", currentProfileId);
        } else {
            currentProfileId = profile.serialNumber;
        }
        mIsCurrentPrimary = (currentProfileId == mPrimaryProfileId);

        UnifiedContactDbHelper helper = new UnifiedContactDbHelper(getContext(), mIsCurrentPrimary);
        // Opening the database once at startup runs SQLiteOpenHelper's create or upgrade step here
        // instead of on the first request.
        helper.getReadableDatabase().close();
        // The primary profile keeps the helper. Every other profile drops it and starts orphan
        // cleanup after one hour, after which the task reschedules itself daily.
        if(mIsCurrentPrimary) {
            mUnifiedDbHelper = helper;
        } else {
            mHandler.postDelayed(new PeriodicCleanupTask(), TimeUnit.HOURS.toMillis(1));
        }

        // These two are built after the helper decision, so in a secondary profile they receive
        // null and must work without the local table.
        mUnifiedDao = new GroupProviderHelper(mUnifiedDbHelper, mPrimaryProfileId);
        mUnifiedCache = new UnifiedIdCache(getContext(), mPrimaryProfileId, mUnifiedDbHelper);
        return status;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        // A pid naming a profile other than the primary one is refused with FileNotFoundException.
        // No pid at all is allowed.
        String pid = uri.getQueryParameter("pid");
        // Files can only be opened in the primary profile.
        if (pid != null && !Long.valueOf(Long.parseLong(pid))
                .equals(UnifiedContactUtils.getPrimaryProfileId(getContext()))) {
            Log.w(TAG, "Currently HA doesn't support opening file cross profile.");
            throw new FileNotFoundException("HA doesn't support opening file across profile.");
        }
        Uri qualified = withAuthority(uri);
        // The file is opened through this process's resolver on the URI with its authority
        // swapped.
        return getContext().getContentResolver().openAssetFileDescriptor(qualified, mode);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(final Uri uri, final String mimeType,
                                                  final Bundle opts) throws FileNotFoundException {
        Long[] profileIds = getProfileIds(uri);
        if(profileIds == null || profileIds.length == 0) {
            return null;
        }
        List<FileNotFoundException> e = new ArrayList<>();
        ParcelTransferThread fdThread = null;
        Uri profileUri = buildProfileUri(uri, false);
        final int lookupMatch = URI_MATCHER.match(uri);
        int totalLength = 0;
        for(Long profileId : profileIds) {
            Uri queryUri = profileUri;
            // For multi-vCard requests, each profile's lookup parameter selects its own
            // multi-vCard URI.
            if(lookupMatch == CONTACTS_AS_MULTI_VCARDS) {
                String lookupId = getLookupParam(profileId.toString(), uri);
                if(lookupId != null) {
                    queryUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI,
                            lookupId);
                }
                // When several profiles are involved, one pipe and transfer thread are created
                // once and reused for every later profile.
                if (profileIds.length > 1 && fdThread == null) {
                    try {
                        ParcelFileDescriptor[] pipeFD = ParcelFileDescriptor.createPipe();
                        fdThread = new ParcelTransferThread(pipeFD);
                    } catch (Exception err) {
                        Logger2.error(TAG, "openTypedAssetFile(): Error (CONTACTS_VCARDS): " +
                                err.getLocalizedMessage());
                    }
                }
            }
            try {
                AssetFileDescriptor afd = ProfileManager.openTypedAssetFileDescriptor(
                        getContext(),
                        profileId, queryUri, mimeType, opts);
                if (afd != null) {
                    // If only a single Profile # return right away otherwise
                    // we need to keep track of the descriptors
                    if (profileIds.length == 1 || fdThread == null) {
                        return afd;
                    } else {
                        // The lengths are summed so that the returned descriptor covers the
                        // streamed output of every profile.
                        totalLength += UnifiedContactsContract.getLength(afd);
                        fdThread.addDescriptor(afd);
                    }
                }
            } catch (FileNotFoundException err) {
                Logger2.error(TAG, "openTypedAssetFile(): Error (path: " +
                        queryUri.getPath() + "), adding e: " + err.getLocalizedMessage());
                e.add(err);
            }
        }
        // Any per-profile failure makes the first recorded exception the result, even if other
        // profiles opened.
        if (!e.isEmpty()) {
            throw e.get(0);
        } else if (fdThread != null) {
            fdThread.start();
            // The caller reads the pipe's read end from offset 0 for the summed length while the
            // thread writes each profile's data into it.
            return new AssetFileDescriptor(fdThread.getReadDescriptor(),
                            0,      // start offset
                            totalLength   // length
            );
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        // Only contacts list queries add the hidden PDL clause to this copy, while the caller's
        // selection stays unchanged for the other paths.
        String restrictedSelection = selection;
        if(!ConciergeManager.getInstance().checkPermissionsCached(this.getContext()).getAllGranted()) {
            ConciergeManager.getInstance().checkPermissionsAsync(this.getContext());
            Log.w(TAG, "BlackBerry Services missing essential permissions");
            return null;
        }
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "query: " + uri + " | " + UnifiedContactUtils.joinWithCommas(projection)
                    + " | " + selection + " | "
                    + UnifiedContactUtils.joinWithCommas(selectionArgs) + " | " + sortOrder);
        }
        // A URI whose authority is not accepted by matchesAuthority returns null instead of
        // throwing.
        if(!matchesAuthority(uri)) {
            return null;
        }
        int match = URI_MATCHER.match(uri);

        boolean querySystemContacts = false, requeryUnified = false;
        boolean forcePrimary = false;
        boolean includeEnterprise = false;
        Long sourceId = null;
        switch (match) {
            case UriMatcher.NO_MATCH:
                throw new IllegalArgumentException("Unknown URI: " + uri);
            case UNIFIED_URI:
            case UNIFIED_LOOKUP_URI:
                return queryUnifiedDb(uri, projection, selection, selectionArgs, sortOrder);
            case GROUPS_SUMMARY_URI:
            case GROUPS_URI: {
                Cursor cursor = mUnifiedDao.queryGroups(getContext(), withAuthority(uri),
                        match == GROUPS_SUMMARY_URI, projection, selection, selectionArgs,
                        sortOrder, mUnifiedCache);
                if(cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case GROUPS_SUMMARY_BY_ACCOUNT:
            case PROFILE_GROUPS_URI: {
                Cursor cursor = mUnifiedDao.queryLocalGroups(uri, null, projection, selection,
                        selectionArgs, sortOrder);
                if(cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case LOCAL_GROUP_ID_URI: {
                Cursor cursor = mUnifiedDao.queryLocalGroups(uri, Long.valueOf(uri.getLastPathSegment()),
                        projection, selection, selectionArgs, sortOrder);
                if(cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case LOCAL_GROUP_MEMBERS_LOOKUP: {
                Cursor cursor = mUnifiedDao.queryLocalMembers(projection, selection, selectionArgs);
                if(cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case GROUP_MEMBERS: {
                Cursor cursor = mUnifiedDao.queryContacts(getContext(), withAuthority(uri), projection,
                        selection, selectionArgs, sortOrder, mUnifiedCache);
                if(cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case SHARED_SETTINGS:
                return queryForProfile(uri, projection, selection, selectionArgs, sortOrder);
            case CONTACTS_PROFILE_ID_URI:
                sourceId = Long.valueOf(uri.getLastPathSegment());
                forcePrimary = true;
                break;
            case CONTACTS_PROFILE_ID_ENTITY_BY_ID: {
                List<String> segments = uri.getPathSegments();
                sourceId = Long.valueOf(segments.get(segments.size() - 2));
                forcePrimary = true;
                break;
            }
            case PHONES_TABLE:
            case PEOPLE_TABLE:
            case CONTACT_METHODS_TABLE:
            case PERSON_BY_PROFILE_ID_URI:
            case PHONE_BY_PROFILE_ID_URI:
            case CONTACT_METHOD_BY_PROFILE_ID_URI:
                querySystemContacts = true;
                break;
            case CONTACTS_URI: {
                // With hidden raw contacts 3 and a caller selection of "starred=1", the result is
                // "starred=1 AND name_raw_contact_id NOT IN (3)". With no caller selection, only
                // the clause is used.
                String hiddenPdl = buildHiddenPdlSelection();
                if (!TextUtils.isEmpty(hiddenPdl)) {
                    restrictedSelection = !TextUtils.isEmpty(selection)
                            ? selection + " AND " + hiddenPdl : hiddenPdl;
                }
                includeEnterprise = UnifiedContactUtils.hasImsCapability(uri);
                requeryUnified = true;
                break;
            }
            case CONTACTS_FILTER:
            case CONTACTS_AS_MULTI_VCARDS:
            case CONTACTS_STREQUENT:
            case CONTACTS_STREQUENT_FILTER:
            case CONTACTS_SUGGESTIONS:
            case DATA_ID_URI:
            case DATA_PHONES_FILTER_URI:
            case DATA_EMAILS_FILTER_URI:
            case CALLABLES_URI:
            case CALLABLES_FILTER:
            case CONTACTABLES_URI:
            case CONTACTABLES_FILTER:
                // These list and filter paths, and the contacts path above, may get the IMS
                // wrapper and a change observer when more than one profile answers. All other
                // matched paths use neither.
                includeEnterprise = UnifiedContactUtils.hasImsCapability(uri);
                requeryUnified = true;
                break;
            default:
                break;
        }

        boolean sortByCompany = ContactsQueries.isCompanySort(uri, sortOrder);
        boolean isGal = false;
        // A gal_search_status column anywhere in the projection marks the request as a GAL search,
        // which prevents the enterprise filter query.
        if(projection != null) {
            for(String col : projection) {
                if(col.equals("gal_search_status")) {
                    isGal = true;
                }
            }
        }
        ColumnProjection columnProjection = ColumnProjection.create(projection, sortOrder,
                sortByCompany, false, isGal, match);

        // Cursors are the keys, so two cursors that share a profile, or the enterprise cursor, are
        // all kept.
        Map<Cursor, Long> providerCursors = new HashMap<>(2);

        Long profileId = UnifiedContactsContract.getPid(uri);
        if(forcePrimary) {
            // A missing pid falls back to the primary profile. If that cannot be found, the query
            // returns null.
            if (profileId == null) {
                Logger2.warn(TAG, "Missing profile ID, use current");
                profileId = UnifiedContactUtils.getPrimaryProfileId(getContext());
                if (profileId == null) {
                    Logger2.error(TAG, "Missing profile ID, unable to find current profile");
                    return null;
                }
            }
            Map<Long, Uri> uriMap = getLookupUriMap(uri, match, profileId, sourceId, false);
            if (uriMap == null) {
                return null;
            } else {
                for (Long id : uriMap.keySet()) {
                    // Each linked profile is queried on its own URI from the map, and profiles
                    // that return null are left out.
                    Cursor cursor = ProfileManager.queryProfileById(getContext(), id, uriMap.get(id),
                            columnProjection.getColumnNames(), restrictedSelection, selectionArgs,
                            sortOrder);
                    if (cursor != null) {
                        providerCursors.put(cursor, id);
                    }
                }
            }
        } else {
            // Add cursors for all of our profiles
            addProfileCursors(uri, restrictedSelection, selectionArgs, sortOrder,
                    columnProjection, match, querySystemContacts, sortByCompany, providerCursors, isGal);
        }
        if(providerCursors.isEmpty()) {
            return null;
        }
        UnifiedContactCursor unifiedCursor = new UnifiedContactCursor(mUnifiedCache, providerCursors,
                columnProjection, getContext(), forcePrimary, profileId);

        // The company column is loaded separately when the rows are not already company-sorted,
        // the default directory is asked and a company column is projected.
        if(!sortByCompany && ContactsQueries.isDefaultDirectory(uri)
                && columnProjection.companyColumn >= 0) {
            unifiedCursor.loadCompanyColumn(getContext(), uri.getPath());
        }
        // The observer is registered only when rows come from several profiles on a path that sets
        // requeryUnified.
        if(requeryUnified && providerCursors.size() > 1) {
            // Results come from more than one profile
            unifiedCursor.registerContentObserver(mContactObserver);
        }

        if(includeEnterprise) {
            // The wrapped cursor is returned without setting a notification URI in this method.
            return new ImsFilterCursorWrapper(getContext(), unifiedCursor, mContactObserver);
        }
        unifiedCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return unifiedCursor;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if(!ConciergeManager.getInstance().checkPermissionsCached(this.getContext()).getAllGranted()) {
            ConciergeManager.getInstance().checkPermissionsAsync(this.getContext());
            throw new SecurityException("BlackBerry Services missing essential permissions");
        }

        Logger2.info(TAG, "update: %s, selection: %s", uri, selection);
        int updated = 0;
        final int whichURI = URI_MATCHER.match(uri);
        switch (whichURI) {
            case UNIFIED_JOIN:
                // A join without sid is resolved by JoinHelper from the uid lists. A join with sid
                // goes through joinUnified.
                if(hasNoSid(uri)) {
                    if(mJoinHelper == null) {
                        mJoinHelper = new JoinHelper();
                    }
                    updated = mJoinHelper.updateJoinedUids(uri, values, selection, selectionArgs);
                    break;
                }
                updated = joinUnified(uri, values, selection, selectionArgs);
                break;
            case UNIFIED_SPLIT:
                updated = splitUnified(uri);
                // A secondary profile also forwards the split to the primary profile, and the
                // primary profile's count replaces the local one.
                if (!mIsCurrentPrimary) {
                    updated = ProfileManager.updateProfileData(getContext(), mPrimaryProfileId,
                            uri, values, selection, selectionArgs);
                }
                break;
            case CONTACTS_PROFILE_ID_URI:
            case CONTACTS_LOOKUP_URI:
            case RAW_CONTACTS_URI:
            case PROFILE_DATA_URI:
            case DATA_URI:
            case DATA_ID_URI:
            case RAW_CONTACTS_ID:
            case PROFILE_RAW_CONTACTS_URI:
            case AGGREGATION_EXCEPTIONS_URI:
                updated = updateForProfiles(uri, values, selection, selectionArgs);
                break;
            case SHARED_SETTINGS:
                // Settings updates return directly, so no change notification is sent for them.
                return updateForProfile(uri, values, selection, selectionArgs);
            case GROUPS_URI:
                updated = mUnifiedDao.updateGroup(getContext(), withAuthority(uri), values,
                        selection, selectionArgs);
                break;
            case PROFILE_GROUPS_URI:
                updated = mUnifiedDao.updateLocalGroup(null, values, selection, selectionArgs);
                break;
            case LOCAL_GROUP_ID_URI:
                updated = mUnifiedDao.updateLocalGroup(Long.valueOf(uri.getLastPathSegment()),
                        values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // All other handled paths notify the request URI, even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return updated;
    }

    @Override
    protected String getProfileAuthority() {
        // Used by buildProfileUri to point forwarded requests at the platform contacts provider.
        return ContactsContract.AUTHORITY;
    }

    @Override
    protected String getLocalAuthority() {
        return AUTHORITY;
    }

    /**
     * Runs the orphan cleaner against the primary profile id and the cache, then posts itself
     * again one day later. It is scheduled only in a secondary profile.
     */
    private final class PeriodicCleanupTask implements Runnable {
        @Override
        public void run() {
            new OrphanProfileCleaner(mPrimaryProfileId, getContext(), mUnifiedCache).runCleanup();
            mHandler.postDelayed(this, TimeUnit.DAYS.toMillis(1));
        }
    }

    /**
     * Class to group method join / update join.
     */
    private final class JoinHelper {

        private UnifiedId getPrimaryUid(final Uri uri, List<UnifiedId> uidUpdateList,
                List<UnifiedId> uidRemoveList, Long pidPrimary, Long pidOther) {
            // The first list is picked with pid as its own profile, so its pid2 components go to
            // the removal list.
            String mergedList = uri.getQueryParameter("uid");
           return pickMergedUid(mergedList, uidUpdateList, uidRemoveList, pidPrimary, pidOther);
        }

        private UnifiedId getOtherUid(final Uri uri, List<UnifiedId> uidUpdateList,
                List<UnifiedId> uidRemoveList, Long pidPrimary, Long pidOther) {
            String mergedList = uri.getQueryParameter("uid2");
            // Without a second list, the other contact is built from the sid2 and lookup2
            // parameters in the other profile. Otherwise, the list is picked with the two
            // profiles' roles swapped.
            if (mergedList == null) {
                Long sid2 = Long.valueOf(uri.getQueryParameter("sid2"));
                String lookupKey2 = uri.getQueryParameter("lookup2");
                return new UnifiedId(pidOther, sid2, lookupKey2);
            } else {
                return pickMergedUid(mergedList, uidUpdateList, uidRemoveList, pidOther, pidPrimary);
            }
        }

        private int updateJoinedUids(final Uri uri, final ContentValues values,
                String selection, String[] selectionArgs) {

            Long pid1 = Long.valueOf(uri.getQueryParameter("pid"));
            Long pid2 = Long.valueOf(uri.getQueryParameter("pid2"));

            List<UnifiedId> uidRemoveList = new ArrayList<>();
            List<UnifiedId> uidUpdateList = new ArrayList<>();
            // A single-component uid is returned as it is and leaves both lists empty. An empty
            // uid returns null and ends the join with 0.
            UnifiedId uid1 = getPrimaryUid(uri, uidUpdateList, uidRemoveList, pid1, pid2);

            if (uid1 == null) {
                Logger2.error(TAG, "Missing UID 1 from URI");
                return 0;
            }

            UnifiedId uid2;
            // A join inside one profile unlinks both picked ids and then looks for a component
            // from another profile in the update list to anchor the new link.
            if(pid1.equals(pid2)) {
                uidRemoveList.add(uid1);
                String mergedList = uri.getQueryParameter("uid2");
                if(mergedList != null) {
                    // pidOther is null here, so no component counts as the other profile, and
                    // every component outside pid2 except the picked one goes to the update list.
                    uid2 = pickMergedUid(mergedList, uidUpdateList, uidRemoveList, pid2, null);
                    if(uid2 != null) {
                        uidRemoveList.add(uid2);
                    }
                }
                uid2 = null;
                for(UnifiedId uid : uidUpdateList) {
                    if(!uid.getProfileId().equals(pid1)) {
                        uid2 = uid;
                        break;
                    }
                }
                // With no component from another profile, nothing is linked across profiles, and
                // the count is the number of cache removals for the unlinked ids.
                if(uid2 == null) {
                    // This joins contacts in source profile
                    int updateCount = 0;
                    for(UnifiedId uid : uidRemoveList) {
                        Logger2.info(TAG, "Removing previously merged uid: " + uid.getUnifiedId());
                        updateCount += mUnifiedCache.removeContact(uid);
                    }
                    return updateCount;
                } else {
                    // The UID from the other profile takes the place of the first UID
                    uid1 = uid2;
                    Long sid2 = Long.valueOf(uri.getQueryParameter("sid2"));
                    String lookupKey2 = uri.getQueryParameter("lookup2");
                    uid2 = new UnifiedId(pid2, sid2, lookupKey2);
                }
            } else {
                uid2 = getOtherUid(uri, uidUpdateList, uidRemoveList, pid1, pid2);
            }
            // A null combination means at least one side could not be parsed, so the join ends
            // with 0.
            String mergedId = UnifiedId.combineIds(uid1, uid2);
            if(mergedId == null) {
                Logger2.error(TAG, "Failed to parse UID from uri");
                return 0;
            }

            List<UnifiedId> deleteList = new ArrayList<>(2);
            for(UnifiedId id : uidUpdateList) {
                // Any component that is neither of the two joined contacts is appended to the
                // merged id. Ones that match either contact are removed from the update list, so
                // they are not relinked twice.
                if (!id.isSameContact(uid1) && !id.isSameContact(uid2)) {
                    mergedId = UnifiedId.joinIds(mergedId, id.getUnifiedId());
                    continue;
                }
                deleteList.add(id);
            }
            uidUpdateList.removeAll(deleteList);

            // uid2 is linked first and decides success. If no row changes, none of the later steps
            // run and 0 is returned.
            int updateCount = mUnifiedCache.updateUnifiedId(uid2, mergedId);
            if (updateCount > 0) {
                for(UnifiedId id : uidUpdateList) {
                    Logger2.warn(TAG, "Updating another merged uid: " + id.getUnifiedId());
                    updateCount += mUnifiedCache.updateUnifiedId(id, mergedId);
                }
                for(UnifiedId id : uidRemoveList) {
                    Logger2.info(TAG, "Removing previously merged uid: " + id.getUnifiedId());
                    updateCount += mUnifiedCache.removeContact(id);
                }
                if(mUnifiedDbHelper != null) {
                    // Merge local group memberships for joined contacts
                    SQLiteDatabase localGroupsDb = mUnifiedDbHelper.getWritableDatabase();
                    // Local group memberships of the two contacts are merged only in the primary
                    // profile, where the local table exists.
                    GroupProviderHelper.mergeLocalGroupMembers(localGroupsDb, uid1, uid2, null);
                }
                // uid1 is relinked last, after the extra ids and removals, and its count is added
                // to the total.
                updateCount += mUnifiedCache.updateUnifiedId(uid1, mergedId);
                getContext().getContentResolver().notifyChange(UnifiedContactsContract.contentUri, null);
                Logger2.info(TAG, "Joined unified ID: " + mergedId);
            } else {
                Logger2.warn(TAG, "Expected 1 row updated but received 0");
            }
            return updateCount;
        }

        /**
         * Method picks one UID as being that provided in the join request. The
         * rest are added to a list so that they can be updated with merged id.
         *
         * This method will not add the picked UID to either list.
         *
         * @param uidString UID string to resolve
         * @param uidUpdateList List of UIDs which are subject to update
         * @param uidRemoveList List of UIDs found in the other profile
         * @param pidPrimary Primary PID
         * @param pidOther Other PID
         * @return The primary UID
         */
        private UnifiedId pickMergedUid(String uidString, List<UnifiedId> uidUpdateList,
                List<UnifiedId> uidRemoveList, Long pidPrimary, Long pidOther) {
            UnifiedId primaryUid = null;
            Logger2.verbose(TAG, "uidString: %s, pidPrimary:%d, pidOther:%d", uidString,
                        pidPrimary, pidOther);
            UnifiedId[] mergedList = UnifiedId.splitUnifiedIds(uidString);
            Logger2.verbose(TAG, "mergedList %s", mergedList.toString());
            // An empty list gives null, and a single component is returned without being checked
            // against pidPrimary.
            if(mergedList.length == 0) {
                return null;
            } else if(mergedList.length == 1) {
                return mergedList[0];
            }
            for(UnifiedId uid : mergedList) {
                // The first component in the primary profile is picked. Later ones in that profile
                // and any in a third profile go to the update list, while those in the other
                // profile go to the removal list. If no component is in pidPrimary, null is
                // returned.
                if(uid.getProfileId().equals(pidPrimary)) {
                    if(primaryUid == null) {
                        primaryUid = uid;
                    } else {
                        Logger2.warn(TAG, "Found multiple UIDs:" + primaryUid
                                + ", "+ uid + " in PID: " + pidPrimary);
                        uidUpdateList.add(uid);
                    }
                } else if(uid.getProfileId().equals(pidOther)) {
                    uidRemoveList.add(uid);
                    Logger2.verbose(TAG, "add %s in profile %s to uidRemoveList",
                            uid, pidOther);
                } else {
                    uidUpdateList.add(uid);
                    Logger2.verbose(TAG, "add %s in profile %s to uidUpdateList",
                            uid, pidOther);
                }
            }
            return primaryUid;
        }
    }

    public interface UnifiedProjection {
        /**
         * For this column set, buildUidCursor fills profile_id, source_id and lookup_key from each
         * component, and fills _id and unified_id with the whole joined id.
         */
        String[] PROJECTION = {"_id", "profile_id", "unified_id", "source_id", "lookup_key"};
    }
}
