/*
 * Copies contacts from one account to others, driven by query parameters on a URI. Destination
 * accounts whose id matches the current profile's serial number are copied here. The rest are
 * packed into an equivalent copy_account URI and inserted into another profile through
 * ProfileManager. A local copy queries the source account's data rows whose contact has no raw
 * contact in the destination, groups them by raw contact, and applies them in batches: each
 * raw-contact insert is followed by its data inserts, linked by back references. Afterwards the
 * source account's raw contacts can be deleted if the URI asks for it.
 */
package app.groups;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import app.galsarel.provider.UnifiedContactsContract;

import app.common.Logger2;

import com.garrobex.profile.ProfileManager;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ContactSaveUtils {
    private static final String TAG = "ContactSaveUtils";

    private static final String cannotCopy = "Cannot copy null or empty accounts";
    private static final String noNewContactsToCopy = "No new contact from %s to copy to %s";
    private static final String copyingContacts = "Copying %s contacts from %s to %s";

    /**
     * These are the columns copied from each data row. The raw contact id is queried separately
     * for grouping and removed before insert.
     */
    private static final HashSet<String> dataColumns = Sets.newHashSet(
            "mimetype",
            "is_primary",
            "data1",
            "data2",
            "data3",
            "data4",
            "data5",
            "data6",
            "data7",
            "data8",
            "data9",
            "data10",
            "data11",
            "data12",
            "data13",
            "data14",
            "data15");

    /**
     * A null or empty list is skipped. Failures are logged and rethrown, so later batches do not
     * run. Each applied batch blocks the caller for a further 500 ms.
     */
    private static void applyOperations(Context context,
            ArrayList<ContentProviderOperation> operations) {
        if (null != operations && operations.size() > 0) {
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                Thread.sleep(500);
            } catch (Exception e) {
                Log.e(TAG, "Error createRawContact " + e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }

    public static void copyContacts(Context context, AccountInfo sourceObj,
            AccountInfo[] destObjList) {
        // A null source or an empty destination array ends the whole copy with only a log message.
        if (null == sourceObj || null == destObjList || destObjList.length == 0) {
            Log.e(TAG, cannotCopy);
            return;
        }

        for (AccountInfo destObj : destObjList) {
            // A destination with the same account name and type as the source is skipped, even if
            // its data set differs.
            if (sourceObj.accountName.equals(destObj.accountName)
                    && sourceObj.accountType.equals(destObj.accountType)) {
                continue;
            }
            Map<Long, List<ContentValues>> sortedValues =
                    queryContactsToCopy(sourceObj, destObj, context);
            if (sortedValues.isEmpty()) {
                Logger2.debug(TAG, noNewContactsToCopy, sourceObj, destObj);
                continue;
            }
            Logger2.debug(TAG, copyingContacts, sortedValues.size(), sourceObj, destObj);
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (List<ContentValues> valuesList : sortedValues.values()) {
                // The batch is flushed before adding a contact whose raw-contact insert plus data
                // rows would bring it to 400 operations. Example: with 390 operations queued, a
                // contact with 9 data rows needs 10 more; 390+9+1 = 400, so the 390 are applied
                // first. A contact's operations are never split across batches, which keeps its
                // back reference inside its own batch. A single contact with 399 or more rows
                // still forms a batch of its own.
                if (operations.size() + valuesList.size() + 1 >= 400) {
                    applyOperations(context, operations);
                    // applyOperations leaves the list intact, so it is cleared here. The next
                    // contact's back reference then starts again at index 0.
                    operations.clear();
                }
                addContactOperations(operations, valuesList, destObj);
            }
            // The remainder is applied here. A failure in any batch throws and stops all later
            // destinations.
            applyOperations(context, operations);
        }
    }

    /**
     * The copy runs on the calling thread; the Runnable is not handed to any thread or executor.
     */
    public static final void copyContactsFromUri(Uri contactUri, Context context) {
        CopyContactsRunnable runnable = new CopyContactsRunnable(contactUri, context);
        runnable.run();
    }

    private static class CopyContactsRunnable implements Runnable {
        private Uri uri;
        Context context;

        public CopyContactsRunnable(Uri uri, Context context) {
            this.uri = uri;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                List<AccountInfo> destAccountsInfo = new ArrayList<>();
                List<AccountInfo> otherProfileAccountsInfo = new ArrayList<>();
                AccountInfo destObj = null;
                AccountInfo toAccount = null;
                // The from_account parameters describe the copy source, which is stored in
                // destObj.
                final String accountName = uri.getQueryParameter("from_account_name");
                final String accountType = uri.getQueryParameter("from_account_type");
                final String accountId = uri.getQueryParameter("from_account_id");
                final String dataSet = uri.getQueryParameter("from_account_dataset");
                final String deleteContacts = uri.getQueryParameter("delete_contacts");
                // If any source parameter is missing, destObj stays null and the problem is only
                // logged here.
                if (accountName != null && accountType != null && accountId != null) {
                    destObj = new AccountInfo(Long.valueOf(accountId), accountName, accountType,
                            dataSet);
                } else {
                    Log.e(TAG, "Empty from account");
                }
                // Reads the to_account_* parameters with suffixes 0, 1, 2 and so on, and stops at
                // the first index that lacks a name, type or id; the data set is optional.
                // Example: if entries 0 and 1 are complete and entry 2 has no id, there are two
                // destinations and any entry 3 is ignored.
                for (int i = 0; ; i++) {
                    final String count = String.valueOf(i);
                    final String toAccountName = uri.getQueryParameter("to_account_name" + count);
                    final String toAccountType = uri.getQueryParameter("to_account_type" + count);
                    final String toAccountId = uri.getQueryParameter("to_account_id" + count);
                    final String toDataSet = uri.getQueryParameter("to_account_dataset" + count);
                    if (toAccountName != null && toAccountType != null && toAccountId != null) {
                        // An id equal to the current profile's serial number places the target in
                        // this profile. Any other id goes to the cross-profile list.
                        if (ProfileManager.getCurrentProfile(context).serialNumber != Long.valueOf(toAccountId)) {
                            toAccount = new AccountInfo(Long.valueOf(toAccountId), toAccountName,
                                    toAccountType, toDataSet);
                            otherProfileAccountsInfo.add(toAccount);
                        } else {
                            toAccount = new AccountInfo(Long.valueOf(toAccountId), toAccountName,
                                    toAccountType, toDataSet);
                            destAccountsInfo.add(toAccount);
                        }
                    } else {
                        break;
                    }
                }
                if (destAccountsInfo.isEmpty() && otherProfileAccountsInfo.isEmpty()) {
                    Log.e(TAG, "Empty destination accounts");
                    return;
                }

                // Cross-profile targets are forwarded before any local copy is made.
                if (!otherProfileAccountsInfo.isEmpty()) {
                    callCopyAccount(destObj, otherProfileAccountsInfo.toArray(new AccountInfo[otherProfileAccountsInfo.size()]), context);
                }

                if (!destAccountsInfo.isEmpty()) {
                    copyContacts(context, destObj,
                        destAccountsInfo.toArray(new AccountInfo[destAccountsInfo.size()]));
                }

                // The source account's raw contacts are deleted only when delete_contacts parses
                // as true ("true" in any letter case) and no earlier step threw, since any
                // exception jumps to the catch below.
                if (deleteContacts != null && Boolean.parseBoolean(deleteContacts)) {
                    deleteContactsFromAccount(context, destObj);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing copyContacts URI: " + e.getMessage());
            }
        }
    }

    /**
     * Encodes the same parameter layout that CopyContactsRunnable.run reads, with targets numbered
     * from 0 and no gaps. The whole request is inserted into the profile given by the first
     * target's account id.
     */
    private static void callCopyAccount(AccountInfo sAccounts, AccountInfo[] tAccounts, Context context) {
        Uri.Builder profileUri = UnifiedContactsContract.contentUri.buildUpon()
                .appendPath("copy_account").build().buildUpon();
        profileUri.appendQueryParameter("from_account_name", sAccounts.accountName);
        profileUri.appendQueryParameter("from_account_type", sAccounts.accountType);
        profileUri.appendQueryParameter("from_account_id", String.valueOf(sAccounts.accountId));
        if (sAccounts.dataSet != null) {
            profileUri.appendQueryParameter("from_account_dataset", sAccounts.dataSet);
        }
        int i = 0;
        for (AccountInfo accountInfo : tAccounts) {
            String count = String.valueOf(i);
            profileUri.appendQueryParameter("to_account_name" + count, accountInfo.accountName);
            profileUri.appendQueryParameter("to_account_type" + count, accountInfo.accountType);
            profileUri.appendQueryParameter("to_account_id" + count, String.valueOf(accountInfo.accountId));
            if (accountInfo.dataSet != null) {
                profileUri.appendQueryParameter("to_account_dataset" + count, accountInfo.dataSet);
            }
            i++;
        }
        ProfileManager.insertProfileData(context, tAccounts[0].accountId, profileUri.build(),
                new ContentValues());
    }

    /**
     * Copies every column of the current row. Blobs are stored as byte arrays and all other types
     * through getString, so numbers arrive as strings and SQL nulls as null.
     */
    public static void copyCursorToValues(Cursor cursor, ContentValues values) {
        final String[] columnNames = cursor.getColumnNames();
        final int size = columnNames.length;
        for (int i = 0; i < size; i++) {
            if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                values.put(columnNames[i], cursor.getBlob(i));
            } else {
                values.put(columnNames[i], cursor.getString(i));
            }
        }
    }

    /**
     * Works in the profile given by the account id and deletes its raw contacts that match the
     * account type and name. Without a data set the filter ignores data_set, so raw contacts of
     * every data set in that account match. Errors are logged, not rethrown.
     */
    public static void deleteContactsFromAccount(Context context, AccountInfo destObj) {
        try {
            String where = "";
            String[] argsValue;
            if (destObj.dataSet != null) {
                where = "account_type=? AND account_name=? AND data_set=?";
                argsValue = new String[]{destObj.accountType, destObj.accountName, destObj.dataSet};
            } else {
                where = "account_type=? AND account_name=?";
                argsValue = new String[]{destObj.accountType, destObj.accountName};
            }
            ProfileManager.deleteProfileData(context, destObj.accountId, ContactsContract.RawContacts.CONTENT_URI, where, argsValue);
        } catch (Exception e) {
           Log.e(TAG, "deleteContactsFromAccount: " + e.getMessage());
        }
    }

    /**
     * Used to store relevant info about an account for contact copies
     */
    private static class AccountInfo {
        private long accountId;
        private String accountName;
        private String accountType;
        private String dataSet;

        public AccountInfo(long accountId, String accountName, String accountType, String dataSet) {
            this.accountId = accountId;
            this.accountName = accountName;
            this.accountType = accountType;
            this.dataSet = dataSet;
        }

        /**
         * The data set is left out of this text, which appears in the debug logs of copyContacts.
         */
        @Override
        public String toString() {
            return String.format("Account[%s %s %s],",
                    accountId, accountType, accountName);
        }
    }

    /**
     * Adds operations to insert a raw contact into the destination account, followed by its data rows,
     * which refer to the new raw contact through a back reference.
     *
     * @param operations List of operations we are adding to.
     * @param dataList   data rows of one source raw contact.
     */
    private static void addContactOperations(ArrayList<ContentProviderOperation> operations,
            List<ContentValues> dataList, AccountInfo destination) {

        // index of the raw contact insert, used as back reference by the data rows
        final int rawBackRef = operations.size();

        // Create a raw_contact
        if (destination.dataSet != null) {
            // The data_set column is set only when the destination has one.
            operations.add(
                    ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, destination.accountName)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, destination.accountType)
                            .withValue(ContactsContract.RawContacts.DATA_SET, destination.dataSet)
                            .build()
            );
        } else {
            operations.add(
                    ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, destination.accountName)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, destination.accountType)
                            .build()
            );
        }
        // Insert data rows using the back reference to the raw contact
        final int size = dataList.size();
        // Example: with 5 operations already queued, the raw contact insert sits at index 5, and
        // every data row below takes its raw_contact_id from the result of operation 5. Each data
        // row carries the source mimetype, is_primary and data1 to data15 unchanged.
        for (int i = 0; i < size; i++) {
            ContentValues values = dataList.get(i);
            operations.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawBackRef)
                            .withValues(values)
                            .build()
            );
        }
    }

    /**
     * Queries the data rows of the source account's raw contacts whose contact has no raw contact
     * in the destination account.
     *
     * @return the data rows grouped by raw contact id.
     */
    private static Map<Long, List<ContentValues>> queryContactsToCopy(AccountInfo source,
            AccountInfo destination, Context context) {
        List<String> columns = new ArrayList<>();
        columns.addAll(dataColumns);
        columns.add(ContactsContract.Data._ID);
        // The subquery excludes every source row whose aggregated contact already has a raw
        // contact in the destination account, so contacts already present there are not copied
        // again. Rows of deleted raw contacts are skipped as well.
        final String select = String.format(
                "%s = 0 AND %s = ? AND %s = ? AND %s NOT IN "
                        + "(SELECT %s FROM view_raw_contacts "
                        + "WHERE %s IS NOT NULL AND %s = ? AND %s = ?)",
                ContactsContract.Data.DELETED,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME);
        // The arguments follow the order of the placeholders: source type and name for the outer
        // filter, then destination type and name for the subquery.
        final String[] selectArgs = new String[]{
                source.accountType,
                source.accountName,
                destination.accountType,
                destination.accountName
        };

        final Map<Long, List<ContentValues>> sortedValues = new HashMap<>();

        // The query runs in the profile named by the source account id.
        Cursor cursor = ProfileManager.queryProfileById(context, source.accountId,
            ContactsContract.RawContactsEntity.CONTENT_URI,
            columns.toArray(new String[columns.size()]),
            select, selectArgs, null);

        try {
            while (cursor.moveToNext()) {
                final ContentValues values = new ContentValues();
                copyCursorToValues(cursor, values);
                final String mimeType = (String) values.get(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE);
                if (mimeType == null || "vnd.blackberry.cursor.item/groupMember".equals(mimeType) ||
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // rows without a mimetype, group member and group membership rows are not copied
                    continue;
                }
                // On the raw-contacts entity URI, _ID is the raw contact id. It arrives as a
                // string from copyCursorToValues and is removed so it is not written into the new
                // data row. Rows of one raw contact collect in one list, and because this is a
                // HashMap, contacts are copied in no set order.
                final long contactId = Long.valueOf((String) values.get(ContactsContract.RawContactsEntity._ID));
                values.remove(ContactsContract.RawContactsEntity._ID);
                List<ContentValues> contactValues = sortedValues.get(contactId);
                if (null == contactValues) {
                    contactValues = new ArrayList<>();
                }
                contactValues.add(values);
                sortedValues.put(contactId, contactValues);
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return sortedValues;

    }
}
