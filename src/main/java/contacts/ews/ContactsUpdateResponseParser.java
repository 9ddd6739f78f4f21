/*
 * Handles the server's replies after local contact changes were sent up, writing the results back
 * into the contacts provider through the inherited changeBuffer. For a contact reply it finds the
 * local raw contact, by source id or else by the sync uid extended property, uploads its current
 * photo as an attachment, and queues an update that clears dirty and stores the change key in
 * sync4. Group replies clear dirty and store the source id and the change key in sync1.
 * Server-side deletions remove the matching raw contact or group. prepareCommit calls the account
 * notifier's server error method.
 */
package contacts.ews;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.Logger2;

import app.torrarel.ContactsSync;

import app.notification4.AccountNotifier;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import crypto.BatchOperation;

import ews.ContactSync;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ews.sync2.EwsUpSyncParser;

import exchange.ews.ExtendedPropertyDefinition;
import exchange.ews.Contact;
import exchange.ews.EmptyItemResponse;
import exchange.ews.ErrorCode;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ExtendedProperty;
import exchange.ews.FileAttachment;
import exchange.ews.ItemId;
import exchange.ews.ResponseBase;
import exchange.ews.ServiceException;

public class ContactsUpdateResponseParser extends EwsUpSyncParser {

    public ContactsUpdateResponseParser(Context context, EwsClient connection,
            Account account, FolderValue folder, String currentSyncKey, Bundle results) {

        super(context, connection, account, folder, currentSyncKey, results);
    }

    /**
     * Reads the whole photo into memory in 2048-byte chunks; the asset descriptor is closed in the
     * finally block even when a read throws.
     */
    private byte[] readPhotoBytes(Uri photoUri) throws IOException {
        byte[] fileData = new byte[2048];
        AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
        InputStream photoDataStream = new BufferedInputStream(fd.createInputStream());

        int nread;
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            while ((nread = photoDataStream.read(fileData)) != -1) {
                buffer.write(fileData, 0, nread);
            }
            return buffer.toByteArray();
        } finally {
            fd.close();
        }
    }

    /*
     * Recompresses the photo when it is wider than 648 pixels.
     */
    byte[] scalePhoto(Uri photoUri) throws IOException {
        byte[] currentFile = readPhotoBytes(photoUri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the dimensions are read into options and no bitmap is
        // built. Example: a 1024-pixel-wide photo is recompressed at quality 95, while a
        // 600-pixel-wide one is returned exactly as read.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(currentFile, 0, currentFile.length, options);
        if (options.outWidth > 648) {
            ByteArrayOutputStream outStream = ContactsSync.compressPhoto(currentFile, 95);
            return outStream.toByteArray();
        }
        return currentFile;
    }

    /**
     * Returns false if reading the photo throws IOException or the upload throws ServiceException.
     * It stays true when there is no data row or photo_uri is empty, and whenever it is true every
     * attachment listed on the contact object passed in, which this method does not reload, is
     * deleted.
     */
    boolean attachPhoto(Contact contact, int rawContactId) {
        boolean success = true;

        try {
            ContentResolver cr = context.getContentResolver();

            try (Cursor cursor = cr.query(ContactsSync.getDataContentUri(),
                    new String[]{"photo_uri"},
                    "raw_contact_id=?",
                    new String[]{String.valueOf(rawContactId)}, null)) {

                // Only the first data row returned for the raw contact is read.
                if (cursor != null && cursor.moveToFirst()) {
                    //photo_uri can be null
                    String photoUriAsString = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    if (!TextUtils.isEmpty(photoUriAsString)) {
                        Uri photoUri = Uri.parse(photoUriAsString);
                        String mimeType = context.getContentResolver().getType(photoUri);
                        FileAttachment photo = new FileAttachment(scalePhoto(photoUri));
                        photo.setContactPhoto(true);
                        photo.setContentType(mimeType);
                        photo.setName("contact");
                        try {
                            connection.addAttachment(photo, contact.getId());
                        } catch (ServiceException e) {
                            Logger2.error("EWS", e, "Error attaching photo");
                            success = false;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger2.error("EWS", e, "Error getting photo");
            success = false;
        }
        if (success) {
            //delete old photo.
            List<ResponseBase> results = contact.getAttachments();
            deletePhotos(results);
        }
        return success;
    }

    /**
     * A failed delete is logged and the loop goes on with the next attachment.
     */
    private void deletePhotos(List<ResponseBase> results) {
        for (ResponseBase item : results) {
            try {
                connection.deleteAttachment(item.getId());
            } catch (ServiceException e) {
                Logger2.error("EWS", e, "Error deleting photo");
            }
        }
    }

    @Override
    protected Uri buildItemUri(Long itemId) {
        // The local id is narrowed to int to build the raw contact URI.
        return ContactsSync.getRawContactUriById(itemId.intValue());
    }

    /**
     * Returns null when the contact has no extended property matching the definition.
     */
    private String getPropertyValue(Contact contact, ExtendedPropertyDefinition property) {
        String value = null;
        ExtendedProperty syncUid = contact.getExtendedProperties().find(property);
        if (syncUid != null) {
            value = syncUid.getValue();
        }
        return value;
    }

    @Override
    public void applyOperation(ItemId sourceId) {
        // A raw contact is looked up first and a group only when none matches; -1 from either
        // lookup means no local row, and an id matching neither queues nothing.
        int rawContactId = ContactsSync.getRawContactIdBySourceId(context, sourceId.getUniqueId());
        if (rawContactId != -1) {
            changeBuffer.add(new BatchOperation(ContentProviderOperation.newDelete(
                    ContactsSync.getRawContactsUri()).withSelection("_id = ?",
                    new String[]{String.valueOf(rawContactId)}).build()));
        } else {
            int groupId = ContactsSync.getGroupIdBySourceId(context, sourceId.getUniqueId());
            if(groupId != -1) {
                changeBuffer.add(new BatchOperation(ContentProviderOperation.newDelete(
                        ContactsSync.getGroupsUri()).withSelection("_id = ?",
                        new String[]{String.valueOf(groupId)}).build()));
            }
        }
    }

    @Override
    protected void handleEmptyResponse(EmptyItemResponse response) {
        Logger2.debug("EWS", "ContactsUpdateResponseParser.parseEmptyItemResponse not implemented");
    }

    @Override
    protected void handleItemResponse(EwsContact newEwsItem, ErrorCode code) {
        ContentValues cv = new ContentValues();
        String sourceId = newEwsItem.getId().getUniqueId();
        int rawContactId = ContactsSync.getRawContactIdBySourceId(context, sourceId);
        // Reloaded before the photo step, so the sync uid lookup and attachPhoto both work on the
        // server's copy.
        Contact contact = ContactSync.reloadContact((Contact) newEwsItem, connection);
        // A negative id means no raw contact holds this server id yet. The row is then found by
        // the sync uid property, and its sourceid is set so later lookups by server id find it.
        if (rawContactId < 0) {

            String syncUid = getPropertyValue(contact, ContactSync.CONTACT_SYNC_UID);

            try (Cursor cursor = ContactSync.queryRawContactIds(context, syncUid,
                    account.getEmailAddress(), "com.garrobex.ews")) {
                if (cursor != null && cursor.moveToFirst()) {
                    rawContactId = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            }

            cv.put("sourceid", sourceId);
        }

        // The update below is queued whatever attachPhoto returns.
        attachPhoto(contact, rawContactId);

        cv.put("dirty", 0);
        // Raw contacts keep their change key in sync4, while groups keep theirs in sync1, as
        // parseResponse writes.
        cv.put("sync4", newEwsItem.getId().getChangeKey());
        changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(
                ContactsSync.getRawContactUriById(rawContactId)).withValues(cv).build()));
    }

    @Override
    public ErrorCode parseResponse(EwsContact item) {
        ContentValues cv = new ContentValues();
        ItemId itemId = item.getId();
        // A local id of 0 falls back to a lookup by server id; if that returns -1,
        // ERROR_ITEM_NOT_FOUND is returned and nothing is queued.
        int groupId = (int) item.getLocalId();
        if(groupId == 0) {
            groupId = ContactsSync.getGroupIdBySourceId(context, itemId.getUniqueId());
            if (groupId == -1) {
                return ErrorCode.ERROR_ITEM_NOT_FOUND;
            }
        }
        cv.put("dirty", 0);
        cv.put("sourceid", itemId.getUniqueId());
        cv.put("sync1", itemId.getChangeKey());
        changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(ContactsSync.getGroupUriById(groupId)).withValues(cv).build()));
        return ErrorCode.NO_ERROR;
    }

    @Override
    protected void prepareCommit() {
        // Runs unconditionally, without looking at any reply.
        AccountNotifier.getInstance(context).notifyAccountServerError(account);
    }

    @Override
    protected String getFlagColumn() {
        return "dirty";
    }

}
