/*
 * Helpers that link Exchange contacts to the device contacts provider. deleteContactsInFolder
 * finds raw contacts whose folder data row points at a given folder id and removes them in one
 * batch. findSyncValue and queryRawContactIds look raw contacts up by source id or by sync1 value,
 * and reloadContact fetches a contact from the server again. The queries here close their own
 * cursors, except queryRawContactIds, which hands its cursor to the caller.
 */
package ews;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;


import app.account.setup.MessageStore;
import app.common.Logger2;
import app.torrarel.ContactsSync;
import crypto.BatchOperation;
import crypto.OperationBatch;
import folder.util.SyncUriBuilder;

import exchange.ews.Contact;
import exchange.ews.EwsClient;
import exchange.ews.ExtendedPropertyDefinition;
import exchange.ews.PropertySet;
import exchange.ews.PropertySet2;
import exchange.ews.PropertyType;
import exchange.ews.ServiceException;

public final class ContactSync {
    /**
     * String-typed extended property in the public-strings property set, named "ContactsSyncUid".
     */
    public static final ExtendedPropertyDefinition CONTACT_SYNC_UID =
            new ExtendedPropertyDefinition("ContactsSyncUid",
                    PropertySet2.PUBLIC_STRINGS,
                    PropertyType.STRING);

    public static void deleteContactsInFolder(final Context context,
                                              final long folderId) {
        Logger2.info(Logger2.DEFAULT_TAG, "EwsContactUtils.deleteContactsInFolder(): folderId=%d", folderId);

        OperationBatch operations = new OperationBatch();
        // Reads Data rows as a sync adapter and matches the custom folder MIME type whose DATA1
        // holds the folder id as text, so each raw contact filed in that folder yields one delete
        // operation.
        try (Cursor cursor = context.getContentResolver().query(
                SyncUriBuilder.withSyncAdapterFlag(ContactsContract.Data.CONTENT_URI, true),
                new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA1 + "=?",
                new String[]{"vnd.android.cursor.item/vnd.bb.contacts-folder", String.valueOf(folderId)},
                null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int contactId = cursor.getInt(0);
                    Logger2.info(Logger2.DEFAULT_TAG, "Found contact %d in deleted folder", contactId);
                    // Each operation deletes through the raw contact URI built from the id, not
                    // the Data row that matched.
                    operations.add(new BatchOperation(
                            ContentProviderOperation.newDelete(ContactsSync.getRawContactUriById(contactId))));
                }
            }
        }
        // Nothing is committed when no contacts were found. A failed commit is logged and leaves
        // the contacts in place.
        if (!operations.isEmpty()) {
            Logger2.info(Logger2.DEFAULT_TAG, "Deleting %d contacts from deleted folder", operations.size());
            // All deletes are committed as one batch against the contacts authority; when results
            // come back, each one is logged.
            ContentProviderResult[] results = MessageStore.commitOperations(
                    context, "com.android.contacts", operations);
            if (results == null) {
                Logger2.warn(Logger2.DEFAULT_TAG, "Exception deleting contacts from deleted folder: ");
            } else {
                for (ContentProviderResult result : results) {
                    Logger2.info(Logger2.DEFAULT_TAG, result.toString());
                }
            }
        }
    }

    /**
     * Returns the SYNC4 column of the first raw contact whose SOURCE_ID equals sourceId, or null
     * when no row matches or the query gives no cursor.
     */
    public static String findSyncValue(final Context context, final String sourceId) {
        try (Cursor cursor = context.getContentResolver().query(
                ContactsSync.getRawContactsUri(),
                new String[]{RawContacts.SYNC4},
                RawContacts.SOURCE_ID + "=?",
                new String[]{sourceId},
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(RawContacts.SYNC4));
            }
        }
        return null;
    }

    /**
     * Returns the _id of each raw contact of the given account whose sync1 equals syncValue,
     * queried through a sync-adapter URI scoped to the account type and name; the cursor may be
     * null, and the caller must close it.
     */
    public static Cursor queryRawContactIds(
            final Context context,
            final String syncValue,
            final String accountType,
            final String accountName) {
        Uri uri = ContactsSync.buildSyncAdapterAccountUri(RawContacts.CONTENT_URI, accountType, accountName);
        return context.getContentResolver().query(uri,
                new String[]{"_id"},
                "sync1=?",
                new String[]{syncValue},
                null);
    }

    /**
     * Fetches the contact again by its item id, using the property set from FolderSyncFactory; on
     * ServiceException it logs and returns the passed-in contact, so a failed reload yields the
     * stale input instead of null.
     */
    public static Contact reloadContact(final Contact contact, final EwsClient service) {
        Contact result = contact;
        try {
            PropertySet propertySet = FolderSyncFactory.getPropertySet(42, false);
            result = service.getContact(result.getItemId(), propertySet);
        } catch (ServiceException e) {
            Logger2.warnWithCause("EWS", e, "Failed to reload Contact");
        }
        return result;
    }
}
