/*
 * Builds a hidden, read-only raw contact in the unified EWS account that gathers the group-member
 * rows found on a contact or raw contact. Both public entry points collect the ids of the groups
 * in that account and the custom groupMember data rows on the given raw contacts whose DATA1 is
 * one of those groups, and return quietly when either is empty. createHiddenContact then applies
 * one batch: the raw contact insert at index 0, a name row, deduplicated email and phone rows, and
 * per member a group membership row plus a copied groupMember row, all linked back to index 0.
 * Every write uses account-scoped URIs flagged as coming from a sync adapter.
 */
package app.groups;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.common.Logger2;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Utility class for creating a hidden raw contact in the unified EWS account that carries the group member
 * rows of a contact.
 */
public final class GroupMemberUtils {
    /**
     * This value is written to DATA15 of a membership row whose member has no display name.
     */
    private static final String CERT_ONLY_KEEP_MEMBERS = "Keep_Member";
    private static final String EX_ACCOUNT_TYPE = "com.garrobex.email.unified";
    private static final String EX_DATA_SET = "com.garrobex.ews";

    /**
     * The columns are looked up by name, so their order here does not matter.
     */
    private static final String[] dataProjection = new String[]{
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.DATA2
    };

    /**
     * The member's display name becomes an email address and its label a phone number, each of
     * type other. The sets are shared by all members of one batch, so a value is added only once,
     * and empty or null values add nothing.
     */
    private static void addEmailAndPhoneOperations(ArrayList<ContentProviderOperation> setOfOps, Uri data, GroupMember member,
            HashSet<String> emailAddresses, HashSet<String> phones) {
        if (!TextUtils.isEmpty(member.displayName) && !emailAddresses.contains(member.displayName)) {
            emailAddresses.add(member.displayName);
            ContentProviderOperation emailOp = ContentProviderOperation.newInsert(data)
                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, member.displayName)
                    .withValue(ContactsContract.Data.DATA4, member.displayName)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                    .build();
            setOfOps.add(emailOp);
        }

        if (!TextUtils.isEmpty(member.label) && !phones.contains(member.label)) {
            phones.add(member.label);
            ContentProviderOperation phoneOp = ContentProviderOperation.newInsert(data)
                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.DATA, member.label)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                    .build();
            setOfOps.add(phoneOp);
        }
    }

    /**
     * contactId holds DATA1 of a groupMember row, which the query limits to unified group ids.
     * displayName holds DATA3 and label holds DATA2.
     */
    private static class GroupMember {
        GroupMember(long contactId, String displayName, String companyName) {
            this.contactId = contactId;
            this.displayName = displayName;
            this.label = companyName;
        }

        long contactId;
        String displayName;
        String label;
    }

    /**
     * Example: rows with ids 3, 7 and 9 give "3,7,9", and a null or empty cursor gives "". Column
     * 0 must be a numeric id.
     */
    private static String joinIds(Cursor cursor) {
        StringBuilder ids = new StringBuilder(32);
        if (cursor != null && cursor.moveToNext()) {
            ids.append(cursor.getLong(0));
            while (cursor.moveToNext()) {
                ids.append(",").append(cursor.getLong(0));
            }
        }
        return ids.toString();
    }

    /**
     * The member rows are written in the layout that queryGroupMembers reads back: the id in
     * DATA1, the display name in DATA3 and the label in DATA2. Both rows point at the raw contact
     * inserted at index 0.
     */
    private static void addGroupMembershipOperations(ArrayList<ContentProviderOperation> setOfOps, Uri data, GroupMember member) {
        ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(data)
                .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.Contacts.Data.DATA1, member.contactId);
        if (TextUtils.isEmpty(member.displayName)) {
            opBuilder = opBuilder.withValue(ContactsContract.Contacts.Data.DATA15, CERT_ONLY_KEEP_MEMBERS);
        }
        setOfOps.add(opBuilder.build());
        // Groupmember operation
        ContentProviderOperation groupMemberOp = ContentProviderOperation.newInsert(data)
                .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Contacts.Data.MIMETYPE, "vnd.blackberry.cursor.item/groupMember")
                .withValue(ContactsContract.Data.DATA1, member.contactId)
                .withValue(ContactsContract.Data.DATA3, member.displayName)
                .withValue(ContactsContract.Data.DATA2, member.label)
                .build();
        setOfOps.add(groupMemberOp);
    }

    private static void createHiddenContact(Context context, String contactName, ArrayList<GroupMember> groupMembers) {
        // Hash of the first non-null member display name
        int hash = -1;
        // queryGroupMembers turns empty names into null, so this finds the first nonempty name. If
        // every name is null, the hash stays -1 and the source id becomes "-1_-1".
        for (GroupMember member : groupMembers) {
            if (member.displayName != null) {
                hash = member.displayName.hashCode();
                break;
            }
        }
        // Account name of the first member's group
        String accountName = getGroupAccountName(context, groupMembers.get(0).contactId);

        ArrayList<ContentProviderOperation> setOfOps = new ArrayList<>();
        // Operations is a list: first item should be raw contact build insert
        ContentProviderOperation op = buildHiddenRawContact(accountName, contactName, hash);
        setOfOps.add(op);
        // Get URI that has the right account name
        Uri data = buildAccountUri(ContactsContract.Data.CONTENT_URI, accountName);
        // Every data insert in this batch uses back reference 0, so the raw contact insert must
        // stay first.
        ContentProviderOperation givenNameOp = ContentProviderOperation.newInsert(data)
                .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                .build();
        setOfOps.add(givenNameOp);
        // Add email, phone and group member rows for each member
        HashSet<String> email = new HashSet<>();
        // Phone numbers come from the member labels, which is why this set holds label values.
        HashSet<String> company = new HashSet<>();
        for (GroupMember member : groupMembers) {
            addEmailAndPhoneOperations(setOfOps, data, member, email, company);
            addGroupMembershipOperations(setOfOps, data, member);
        }
        // Execute entire set
        try {
            // Both checked exceptions are logged and swallowed, so callers get no signal that the
            // hidden contact was not created.
            ContentProviderResult[] result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, setOfOps);
            Logger2.info("GroupMemberUtils", "Created hidden copy of contact. %d operations performed", result.length);
        } catch (OperationApplicationException | RemoteException e) {
            Logger2.error("GroupMemberUtils", e, "Error creating email only hidden contact");

        }
    }

    /**
     * Despite the parameter name, the value is matched against the group _ID. The method returns
     * that group's account name, or null if no such group exists.
     */
    private static String getGroupAccountName(Context context, long contactId) {
        String accountName = null;
        Uri uri = ContactsContract.Groups.CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Groups.ACCOUNT_NAME},
                ContactsContract.Groups._ID + "=?", new String[]{Long.toString(contactId)}, null)) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    accountName = cursor.getString(0);
                }
            }
        }
        return accountName;
    }

    /**
     * Returns "" when the contact is not found.
     */
    private static String getContactDisplayName(Context context, long contactId) {
        String name = "";
        final Uri contactCard = ContactsContract.Contacts.CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(contactCard, new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts._ID + "=?", new String[]{Long.toString(contactId)}, null)) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    name = cursor.getString(0);
                }
            }
        }
        return name;
    }

    // Comma-separated ids of the groups in the unified EWS account.
    private static String getUnifiedGroupIds(Context context) {
        final Uri groupsUri = ContactsContract.Groups.CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(groupsUri, new String[]{ContactsContract.Groups._ID},
                ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.DATA_SET + "=?",
                new String[]{EX_ACCOUNT_TYPE, EX_DATA_SET}, null)) {

            return joinIds(cursor);
        }
    }

    private static ArrayList<GroupMember> queryGroupMembers(Context context, String filteredRawContacts, String groupIds) {
        ArrayList<GroupMember> listOfMembers = new ArrayList<>();
        // The id lists are spliced straight into the selection text; they come from joinIds, so
        // they hold only comma-separated numbers. Example: raw contacts "12,15" and groups "3,7"
        // match groupMember rows on raw contact 12 or 15 whose DATA1 is 3 or 7.
        if (filteredRawContacts == null || filteredRawContacts.length() == 0) return listOfMembers;
        if (groupIds != null && groupIds.length() != 0) {
            Cursor rawContactsInAnAccount = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    dataProjection,
                    ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.RAW_CONTACT_ID + " IN (" + filteredRawContacts + ") AND " +
                            ContactsContract.Data.DATA1 + " IN (" + groupIds + ")", new String[]{"vnd.blackberry.cursor.item/groupMember"}, null);
            if (rawContactsInAnAccount != null) {
                try {
                    int contactId = rawContactsInAnAccount.getColumnIndex(ContactsContract.Data.DATA1);
                    int displayName = rawContactsInAnAccount.getColumnIndex(ContactsContract.Data.DATA3);
                    int companyName = rawContactsInAnAccount.getColumnIndex(ContactsContract.Data.DATA2);
                    while (rawContactsInAnAccount.moveToNext()) {
                        long id = rawContactsInAnAccount.getLong(contactId);
                        String name = rawContactsInAnAccount.getString(displayName);
                        String company = rawContactsInAnAccount.getString(companyName);
                        // Empty strings become null and other values pass through unchanged.
                        // Example: "" becomes null, while "Acme" stays "Acme".
                        listOfMembers.add(new GroupMember(id, name == null || name.length() != 0 ? name : null, company == null || company.length() != 0 ? company : null));
                    }
                } finally {
                    rawContactsInAnAccount.close();
                }
            }
        }
        return listOfMembers;
    }

    /**
     * Finds the contact whose name comes from this raw contact. If another raw contact supplies
     * the name, nothing matches and "" is returned.
     */
    private static String getRawContactDisplayName(Context context, long rawContactId) {
        String name = "";
        final Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts.NAME_RAW_CONTACT_ID + "=?", new String[]{Long.toString(rawContactId)}, null)) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    name = cursor.getString(0);
                }
            }
        }
        return name;
    }

    private static String getRawContactIds(Context context, long contactId) {
        final Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
        try (Cursor rawcontactId = context.getContentResolver().query(rawContactUri, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{Long.toString(contactId)}, null)) {
            return joinIds(rawcontactId);
        }
    }

    /**
     * Each step returns quietly when it finds nothing: no unified groups or no matching member
     * rows. With no raw contacts, queryGroupMembers gets "" and returns an empty list.
     */
    public static void createHiddenContactForContact(Context context, long contactId) {
        String simpleAccounts = getUnifiedGroupIds(context);
        if (TextUtils.isEmpty(simpleAccounts)) return;
        String simpleRawContactIds = getRawContactIds(context, contactId);
        ArrayList<GroupMember> listOfMembers = queryGroupMembers(context, simpleRawContactIds, simpleAccounts);
        if (listOfMembers.size() <= 0) return;
        String displayName = getContactDisplayName(context, contactId);
        createHiddenContact(context, displayName, listOfMembers);
    }

    /**
     * Works like the contact path but for one raw contact id, and takes the display name from
     * getRawContactDisplayName.
     */
    public static void createHiddenContactForRawContact(Context context, long rawContactId) {
        String unifiedGroupIds = getUnifiedGroupIds(context);
        if (TextUtils.isEmpty(unifiedGroupIds)) return;
        ArrayList<GroupMember> listOfMembers = queryGroupMembers(context, Long.toString(rawContactId), unifiedGroupIds);
        if (listOfMembers.size() <= 0) return;
        final String displayName = getRawContactDisplayName(context, rawContactId);
        createHiddenContact(context, displayName, listOfMembers);
    }

    /**
     * Example: hash 12345 gives the source id "-1_12345". The raw contact is read-only,
     * aggregation is disabled so the provider does not join it with other raw contacts, and SYNC2
     * carries the hide-pdl-contact marker.
     */
    private static ContentProviderOperation buildHiddenRawContact(String accountName, String name, int hash) {
        ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(
                buildAccountUri(ContactsContract.RawContacts.CONTENT_URI, accountName));
        ContentValues rawContactValues = new ContentValues();
        rawContactValues.put(ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY, 1);
        rawContactValues.put(ContactsContract.RawContacts.SOURCE_ID, "-1" + "_" + hash);
        rawContactValues.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
        rawContactValues.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, name);
        rawContactValues.put(ContactsContract.RawContacts.SYNC2, "hide-pdl-contact");
        opBuilder.withValues(rawContactValues);
        return opBuilder.build();
    }

    /**
     * Scopes the URI to the unified EWS account and data set and sets caller_is_syncadapter, which
     * tells the contacts provider not to mark the inserted rows dirty.
     */
    private static Uri buildAccountUri(Uri uri, String accountName) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, EX_ACCOUNT_TYPE)
                .appendQueryParameter(ContactsContract.RawContacts.DATA_SET, EX_DATA_SET)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }

}
