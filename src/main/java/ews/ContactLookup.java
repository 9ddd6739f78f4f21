package ews;

import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Pair;

import com.garrobex.email.provider.contract.Account;

import java.util.Collection;
import java.util.HashSet;

import app.common.Logger2;
import app.torrarel.ContactsSync;
import app.galsarel.provider.UnifiedContactsContract;

/** Helper class to assist operations on suggested contacts. */
public final class ContactLookup {

    /** Build the in part of a where clause from the collection of values.*/
    public static String buildInClause(Collection<Integer> vals) {
        // Values are appended as plain integers, so no quoting is needed. For example, {3, 7}
        // gives " IN (3, 7)". An empty collection gives " IN ()". Order follows the collection's
        // iteration order.
        final StringBuilder whereClause = new StringBuilder();
        whereClause.append(" IN (");
        boolean first = true;
        for (int val : vals) {
            if (!first) {
                whereClause.append(", ");
            } else {
                first = false;
            }
            whereClause.append(val);
        }
        whereClause.append(")");
        return whereClause.toString();
    }

    /**
     * Attempt to find a contact in the people database corresponding to the specified email
     * address. Returns the id of the equivalent raw contact if found or -1.
     */
    public static int findContactByEmail(Context context, String acctEmail, String email) {
        final Uri.Builder uriBuilder =
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                        Uri.encode(email)).buildUpon();
        // These parameters limit the filter to raw contacts of this account, account type and data
        // set.
        uriBuilder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, acctEmail);
        uriBuilder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
                "com.garrobex.email.unified");
        uriBuilder.appendQueryParameter(ContactsContract.RawContacts.DATA_SET,
                "com.garrobex.ews");
        final Uri filterUri = uriBuilder.build();
        try (Cursor cursor = context.getContentResolver().query(filterUri, null, "account_name=?",
                new String[] { acctEmail }, null)) {
            // The filter URI can match more loosely than the exact address, so each row is
            // compared case-insensitively before use.
            while ((cursor != null) && (cursor.moveToNext())) {
                /* There may be multiple matches, return on first equality match. */
                final String curEmail = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                if (email.equalsIgnoreCase(curEmail)) {
                    /* Lookup the raw contact id using the returned contact id. */
                    final int contactId = cursor.getInt(
                                      cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    // The row gives an aggregate contact id. The second lookup picks out the raw
                    // contact that actually holds this address.
                    return findRawContactIdByEmail(context, email, contactId);
                }
            }
        } catch (Exception e) {
            // Any failure, including in the raw contact lookup, is logged and reported as -1, the
            // same as no match.
            Logger2.warn("EWS", e, "Exception searching for contact in PDL");
        }
        return -1;
    }

    /**
     * Lookup the set of (rawContactId, email) pairs of the hidden suggested contacts in the
     * group with the requested id.
     */
    public static HashSet<Pair<Integer, String>> getGroupEmails(Context context, Account acct,
                                                                int syncId) {
        final HashSet<Pair<Integer, String>> emails = new HashSet<>();
        final HashSet<Integer> groupIds = new HashSet<>();
        // Only members of the group that are also hidden for this account are kept.
        final HashSet<Integer> fixedList = getHiddenPdlContactIds(context, acct);
        for (int person : getGroupMemberIds(context, syncId)) {
            if (fixedList.contains(person)) groupIds.add(person);
        }
        // A raw contact with several email rows adds one pair per address. Query exceptions are
        // not caught here and reach the caller.
        try (Cursor cursor = context.getContentResolver().query(ContactsSync.getDataContentUri(),
                new String[] { ContactsContract.Data.RAW_CONTACT_ID,
                                    ContactsContract.CommonDataKinds.Email.DATA },
                ContactsContract.Data.RAW_CONTACT_ID + buildInClause(groupIds) + " AND mimetype=?",
                new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE }, null)) {
            while ((cursor != null) && (cursor.moveToNext())) {
                emails.add(Pair.create(cursor.getInt(0), cursor.getString(1)));
            }
        }
        return emails;
    }

    /**
     * Build an entity containing all the data for the specified raw contact id.
     **/
    public static Entity getRawContactEntity(Context context, int rcId) {
        // Appending "entity" to the raw contact URI returns its rows with all data attached.
        final Uri uri = Uri.withAppendedPath(ContactsSync.getRawContactUriById(rcId), "entity");
        Entity entity = null;
        final EntityIterator iterator = ContactsContract.RawContacts.newEntityIterator(
                context.getContentResolver().query(uri, null, null, null, null));
        // Only the first entity is returned. The result is null when the query yields none.
        if (iterator.hasNext()) {
            entity =  iterator.next();
        }
        // Closing the iterator also closes the cursor it wraps.
        iterator.close();
        return entity;
    }

    /**
     * Attempt to find the raw contact entry for the specified suggested contact email address.
     * Returns the suggested contact raw contact id if found or -1.
     */
    private static int findRawContactIdByEmail(Context context, String email, int contactId) {
        try (Cursor cursor = context.getContentResolver().query(UnifiedContactsContract.dataUri,
                new String[]{ ContactsContract.CommonDataKinds.Email.ADDRESS,
                                    ContactsContract.Data.RAW_CONTACT_ID }, "contact_id=? AND " +
                    "mimetype=?", new String[] { Integer.toString(contactId),
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE }, null)) {
            // Several email rows may belong to one contact, so the address is matched
            // case-insensitively before the raw contact id is taken.
            while ((cursor != null) && (cursor.moveToNext())) {
                /* There may be multiple matches, return on first equality match. */
                final String curEmail = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                if (email.equalsIgnoreCase(curEmail)) {
                    return cursor.getInt(cursor.getColumnIndex(
                            ContactsContract.Data.RAW_CONTACT_ID));
                }
            }
        } catch (Exception e) {
            Logger2.warn("EWS", e, "Exception searching for raw contact in PDL");
        }
        return -1;
    }

    /** Retrieve the set of raw contacts corresponding to the specified group id. */
    public static HashSet<Integer> getGroupMemberIds(Context context, int syncId) {
        final HashSet<Integer> rawContacts = new HashSet<>();

        try (Cursor cursor = context.getContentResolver().query(ContactsSync.getDataContentUri(),
                new String[]{ ContactsContract.Data.RAW_CONTACT_ID },
                "mimetype=? AND data1=?",
                new String[]{ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                        Integer.toString(syncId) }, null, null)) {
            while ((cursor != null) && (cursor.moveToNext())) {
                rawContacts.add(cursor.getInt(0 /* RAW_CONTACT_ID */));
            }
        }
        return rawContacts;
    }

    /** Retrieve the set of raw contacts in the specified group whose data15 column is set. */
    public static HashSet<Integer> getGroupMemberIdsFlagged(Context context, int syncId) {
        final HashSet<Integer> rawContacts = new HashSet<>();

        try (Cursor cursor = context.getContentResolver().query(ContactsSync.getDataContentUri(),
                new String[] { ContactsContract.Data.RAW_CONTACT_ID },
                "mimetype=? AND data1=? AND data15 IS NOT NULL",
                new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                        Integer.toString(syncId) }, null, null)) {
            while ((cursor != null) && (cursor.moveToNext())) {
                rawContacts.add(cursor.getInt(0 /* RAW_CONTACT_ID */));
            }
        }
        return rawContacts;
    }

    /** Return the list of suggested contact ids marked as invisible in the account scope. */
    public static HashSet<Integer> getHiddenPdlContactIds(Context context, Account acct) {
        final HashSet<Integer> rawContacts = new HashSet<>();

        try (Cursor cursor = context.getContentResolver().query(ContactsSync.getRawContactsUri(),
                new String[] { BaseColumns._ID },
                ContactsContract.RawContacts.SYNC2 + "=? AND "
                        + ContactsContract.RawContacts.ACCOUNT_NAME + "=?",
                new String[] { "hide-pdl-contact", acct.emailAddress }, null, null)) {
            while ((cursor != null) && (cursor.moveToNext())) {
                rawContacts.add(cursor.getInt(0 /* _ID */));
            }
        }
        return rawContacts;
    }
}
