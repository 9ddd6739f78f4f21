/*
 * Manages the unified contacts SQLite database and moves related data held by the Android contacts
 * provider. onCreate builds the contacts, local_groups and local_group_members tables with their
 * indexes. Each upgradeToVersion method moves the schema or data forward one version, and the
 * enabled flag decides whether the local tables are touched. The version 17 step runs
 * getGroupMemberIds, queryContactDetails, insertGroupMembers and queueGroupMember for each group,
 * collects every operation in one batch and applies it once at the end. The version 15 step
 * instead reads unified accounts and updates raw contact rows directly through the content
 * resolver.
 */
package app.groups;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.UnifiedAccountContract;
import app.calllog.AccountUtilities;
import app.common.Logger2;
import com.garrobex.pimbase.database.PimDatabaseHelper;
import crypto.BatchExecutor;
import crypto.BatchOperation;
import crypto.OperationBatch;

import java.io.IOException;

/**
 * Class for creating the unified contacts database.
 */
public class UnifiedContactDbHelper extends PimDatabaseHelper {

    /**
     * The highest upgrade step in this class, upgradeToVersion17, matches this value.
     */
    private static final int DATABASE_VERSION = 17;
    private static final String LOG_TAG = "UnifiedContactDBHelper";

    /**
     * When false, onCreate, onDatabaseReset and the version 14 and 16 steps do nothing, and
     * version 15 skips only its table rebuild. Version 17 runs either way because it writes only
     * through the contacts provider.
     */
    private boolean enabled;

    /**
     * Constructor for UnifiedContactDbHelper
     * @param context the context of calling object.
     * @param enable whether the database tables are managed by this helper.
     */
    public UnifiedContactDbHelper(final Context context, final boolean enable) {
        super(context, "UnifiedContactProvider.db", null, DATABASE_VERSION);
        this.enabled = enable;
    }

    /**
     * Queue group members based on contact details query.
     * @param ops The batch of ops to add the new members to.
     * @param cursor The cursor to query
     * @param groupId The group the members belong to.
     */
    private void insertGroupMembers(final OperationBatch ops, final Cursor cursor, final int groupId) {
        // Column indexes are looked up once; the cursor comes from queryContactDetails, whose
        // projection holds exactly these three columns.
        final int cursorDataIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
        final int cursorContactIdIndex = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
        final int cursorMimetypeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);

        // The cursor is sorted by raw contact id, so each contact's rows are contiguous. These
        // variables hold the contact being gathered and the first email and phone seen for it.
        Long groupMemberId = null;
        String email = null;
        String phone = null;

        while (cursor.moveToNext()) {
            final long contactId = cursor.getLong(cursorContactIdIndex);
            // A change of id flushes the finished contact before starting the next. Example: rows
            // (5, email a), (5, phone p), (5, email b), (7, phone q) queue (5, a, p) when id 7
            // appears, and (7, null, q) after the loop.
            if (groupMemberId == null) {
                groupMemberId = contactId;
            } else if (!groupMemberId.equals(contactId)) {
                queueGroupMember(ops, groupMemberId, email, phone, groupId);
                groupMemberId = contactId;
                email = null;
                phone = null;
            }

            final String currentMimetype = cursor.getString(cursorMimetypeIndex);
            switch (currentMimetype) {
            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                // Only the first email per contact is kept, so later ones such as b above are
                // ignored; phones follow the same rule below.
                if (email == null) {
                    email = cursor.getString(cursorDataIndex);
                }
                break;
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                if (phone == null) {
                    phone = cursor.getString(cursorDataIndex);
                }
                break;
            // queryContactDetails selects only email and phone rows, so any other mimetype is
            // logged and skipped.
            default:
                Logger2.warn(LOG_TAG, "Encountered unexpected mimetype %s during upgrade", currentMimetype);
            }
        }
        // The loop never flushes the last contact, so it is queued here. An empty cursor leaves
        // groupMemberId null and queues nothing.
        if (groupMemberId != null) {
            queueGroupMember(ops, groupMemberId, email, phone, groupId);
        }

        // Added once per call, after this group's inserts, so the batch holds one such entry for
        // each group whose details were queried.
        ops.addDeleteUriNoCheck(ContactsContract.Data.CONTENT_URI);
    }

    /**
     * Add a new GroupMembership to the provided OperationBatch.
     * @param ops The batch of ops to add the new member to.
     * @param groupMemberId The contact id of the new group member.
     * @param email The preferred email of the new group member.
     * @param phone The preferred phone of the new group member
     * @param groupId The group the member belongs to.
     */
    private void queueGroupMember(final OperationBatch ops, final Long groupMemberId, final String email, final String phone,
            final int groupId) {
        // preferred email/phone will be packed into the group membership entries
        ops.add(new BatchOperation(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, groupMemberId)
                .withValue(ContactsContract.Data.MIMETYPE, "vnd.blackberry.cursor.item/groupMember")
                .withValue("data3", email)
                .withValue("data2", phone)
                .withValue(GroupMembership.GROUP_ROW_ID, groupId)
                .build()));
    }

    /**
     * Selects the email and phone rows of the given raw contacts. contactIds is spliced into the
     * IN clause as a comma list such as "3,8,12", while the two mimetypes are bound as arguments.
     * insertGroupMembers relies on the ascending raw contact id order to group rows.
     */
    private Cursor queryContactDetails(String contactIds) {
        final String allMimeTypesSelection =
                "(" + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?)"
                + " AND " + Data.RAW_CONTACT_ID + " IN (" + contactIds + ")";

        final String[] allMimeTypesSelectionArgs = new String[]{
            Email.CONTENT_ITEM_TYPE,
            Phone.CONTENT_ITEM_TYPE
        };

        return mContext.getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI,
                        new String[] {
                                Data.MIMETYPE,
                                Data.RAW_CONTACT_ID,
                                Data.DATA1
                        },
                        allMimeTypesSelection,
                        allMimeTypesSelectionArgs,
                        Data.RAW_CONTACT_ID + " ASC");
    }

    /**
     * Collects the raw contact ids whose group-membership row names groupId in data1 and joins
     * them with commas, for example "3,8,12". Returns an empty string when the group has no
     * members, and null only when the query gives no cursor.
     */
    private String getGroupMemberIds(int groupId) {
        StringBuilder rawids = new StringBuilder();
        boolean isFirst = true;

        Cursor groupMembersCursor = mContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA1 + "=?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, Integer.toString(groupId)},
                null);

        if (groupMembersCursor == null) {
            return null;
        }

        try {
            while (groupMembersCursor.moveToNext()) {
                long id = groupMembersCursor.getLong(
                        groupMembersCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                // The flag stops a comma from leading the list.
                if (isFirst) {
                    isFirst = false;
                } else {
                    rawids.append(",");
                }
                rawids.append(id);
            }
        } finally {
            groupMembersCursor.close();
        }
        return rawids.toString();
    }


    /**
     * Nothing is created when the helper is disabled. contacts and its three indexes are created
     * without IF NOT EXISTS, so they must not already exist when this runs.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        if (!enabled) {
            return;
        }

        db.execSQL("create table contacts("
                + "_id integer primary key autoincrement"
                + ", unified_id text"
                + ", profile_id integer not null"
                + ", source_id integer not null"
                + ", lookup_key text"
                + ");");
        // Flag columns default to 0, so inserts that omit them store 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS local_groups("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_name TEXT, "
                + "account_type TEXT, "
                + "data_set TEXT, "
                + "title TEXT, "
                + "res_package TEXT, "
                + "title_res INTEGER, "
                + "sourceid TEXT, "
                + "notes TEXT, "
                + "system_id TEXT, "
                + "group_visible INTEGER NOT NULL DEFAULT 0, "
                + "deleted INTEGER NOT NULL DEFAULT 0, "
                + "should_sync INTEGER NOT NULL DEFAULT 0, "
                + "auto_add INTEGER NOT NULL DEFAULT 0, "
                + "favorites INTEGER NOT NULL DEFAULT 0, "
                + "group_is_read_only INTEGER NOT NULL DEFAULT 0, "
                + "summ_count INTEGER, "
                + "summ_phones INTEGER);");

        // Each row ties a local group to a contact in a profile. Deleting a local_groups row is
        // declared to cascade to its member rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS local_group_members("
                + "group_id INTEGER NOT NULL, "
                + "profile_id INTEGER NOT NULL, "
                + "contact_id INTEGER NOT NULL, "
                + "lookup TEXT NOT NULL, "
                + "FOREIGN KEY(group_id) "
                + "REFERENCES local_groups(_id)"
                + " ON DELETE CASCADE);");

        db.execSQL("CREATE INDEX unified_id_index ON contacts (unified_id);");
        db.execSQL("CREATE INDEX source_id_index ON contacts (source_id);");
        db.execSQL("CREATE INDEX lookup_key_index ON contacts (lookup_key);");

        db.execSQL("CREATE INDEX IF NOT EXISTS local_groups_index"
                + " ON local_groups ("
                + "account_type,account_name,"
                + "data_set,title);");

        // The unique index rejects a second membership row with the same group, profile and
        // contact.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS local_group_members_index"
                + " ON local_group_members ("
                + "group_id,profile_id,contact_id);");
    }

    /**
     * Logs the version that failed and rebuilds through reCreateDatabase. A disabled helper leaves
     * the database as it is.
     */
    @Override
    protected void onDatabaseReset(final SQLiteDatabase db, final int dbVersion) {
        if (!enabled) {
            return;
        }

        Logger2.error(LOG_TAG, "Failed to upgrade to version %s. Resetting DB.", dbVersion);
        reCreateDatabase(db);
    }

    /**
     * Upgrade to version 14.
     * In the case of an upgrade, drop all the tables in the database and recreate.
     * @param db The database to be upgraded.
     */
    public void upgradeToVersion14(SQLiteDatabase db) {
        if (!enabled) {
            return;
        }
        Logger2.info(LOG_TAG, "Upgrading to Version 14, drop and recreate DB ...");
        reCreateDatabase(db);
    }

    /**
     * Upgrade to version 15.
     * In the case of an upgrade, drop all the tables in the database and recreate. Then, update the
     * raw contacts of each unified account with accountName, accountType, and dataSet columns.
     * @param db The database to be upgraded.
     */
    public void upgradeToVersion15(SQLiteDatabase db) {
        // Only the rebuild depends on enabled; the raw contact update below runs in both cases.
        if (enabled) {
            Logger2.info(LOG_TAG, "Upgrading to Version 15, drop and recreate DB ...");
            reCreateDatabase(db);
        }

        Logger2.info(LOG_TAG, "Upgrading contact's database with subtype information ...");

        // Reads the unified accounts of one type through the unified account uri. A null cursor
        // ends the step with nothing updated.
        Cursor unifiedAccounts =
                mContext.getContentResolver().query(
                        UnifiedAccountContract.toUnifiedAccountUri(AccountsContract.CONTENT_URI),
                        new String[] {
                                "_id",
                                "name",
                                "type",
                                "capabilities",
                                "status"
                        },
                        "type=?",
                        new String[] {
                                "com.garrobex.email.unified",
                        },
                        null);

        if (unifiedAccounts == null) {
            return;
        }

        try {
            final int columnId = unifiedAccounts.getColumnIndex("_id");
            final int columnName = unifiedAccounts.getColumnIndex("name");
            final int columnType = unifiedAccounts.getColumnIndex("type");
            final int columnCapabilities = unifiedAccounts.getColumnIndex("capabilities");
            final int columnStatus = unifiedAccounts.getColumnIndex("status");
            while(unifiedAccounts.moveToNext()) {
                int accCapabilities = unifiedAccounts.getInt(columnCapabilities);
                int accStatus = unifiedAccounts.getInt(columnStatus);
                String accType = unifiedAccounts.getString(columnType);
                // An account is used only if bit 2 of its capabilities is set and bits 1 and 8 of
                // its status are clear. Example: capabilities 6 with status 0 passes, while status
                // 8 gives 8 & 9 = 8 and the account is skipped.
                if ((accCapabilities & 2L) != 0L && (accStatus & 9) == 0) {
                    String accName = unifiedAccounts.getString(columnName);
                    long accId = unifiedAccounts.getLong(columnId);
                    String subtype = AccountUtilities.getAccountSubType(mContext, accId);

                    // Matches only this account's raw contacts that have no data set, so rows that
                    // already carry one keep it, and running the step again touches only rows
                    // still lacking one.
                    String where =
                            RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?"
                                    + " AND " + RawContacts.DATA_SET + " IS NULL";

                    // Name and type are written back unchanged; only the data set takes the
                    // subtype from AccountUtilities.
                    ContentValues values = new ContentValues();
                    values.put(RawContacts.ACCOUNT_NAME, accName);
                    values.put(RawContacts.ACCOUNT_TYPE, accType);
                    values.put(RawContacts.DATA_SET, subtype);

                    int rowsUpdated =
                            mContext.getContentResolver().update(
                                    RawContacts.CONTENT_URI, values, where, new String[] {
                                            accName, accType
                                    });

                    Logger2.info(LOG_TAG, "Updated " + rowsUpdated + " rows with new account name: " + accName
                            + ", type: " + accType + ", dataset: " + subtype);
                }
            }
        } finally {
            unifiedAccounts.close();
        }
    }

    /**
     * Upgrade to version 16.
     * In this version, remove all the records in the contacts table, but keep the database
     * tables and their columns the same.
     * @param db The database to be upgraded.
     */
    public void upgradeToVersion16(SQLiteDatabase db) {
        if (!enabled) {
            return;
        }
        Logger2.info(LOG_TAG, "Upgrading to Version 16, delete records..");
        // Removes every contacts row but keeps the schema and indexes.
        db.delete("contacts", null, null);
    }

    /**
     * Upgrade to version 17.
     * All existing contact group members will be matched to the up to date preferred
     * emails/phones.
     * @param db The database to be upgraded.
     */
    public void upgradeToVersion17(SQLiteDatabase db) {
        // Not gated by enabled, since it writes only through the contacts provider. Operations
        // from all groups go into one batch that is applied after the loop.
        Logger2.info(LOG_TAG, "Upgrading contact group members with preferred email/phone");

        final OperationBatch ops = new OperationBatch();
        // Reads every group id from the contacts provider. A null cursor returns before anything
        // is applied.
        Cursor c = mContext.getContentResolver().query(Groups.CONTENT_URI, new String[] {
            Groups._ID,
        }, null, null, null);
        if (c == null) {
            return;
        }

        try {
            while (c.moveToNext()) {
                int groupId = c.getInt(c.getColumnIndex(Groups._ID));
                String ids = getGroupMemberIds(groupId);
                // A group whose member query or details query gives no cursor is skipped, and the
                // remaining groups are still processed.
                if (ids == null) {
                    continue;
                }
                Cursor cursor = queryContactDetails(ids);
                if (cursor == null) {
                    continue;
                }
                // The details cursor is closed even if queuing throws.
                try {
                    insertGroupMembers(ops, cursor, groupId);
                } finally {
                    cursor.close();
                }
            }
        } finally {
            c.close();
        }

        // A failed batch is logged and not rethrown, so this step returns normally either way.
        try {
            final ContentProviderResult[] batchResult = BatchExecutor.applyBatch(mContext.getContentResolver(), ContactsContract.AUTHORITY,
                    ops);
            Logger2.info(LOG_TAG, "Added %d preferred group contact detail rows", batchResult.length);
        } catch (final IOException ex) {
            Logger2.errorWithCause(LOG_TAG, ex, "Error adding preferred group contact detail rows");
        }

    }
}
