/*
 * Adapts the shared processor to attachment rows. Boolean query parameters can narrow reads to
 * attachments still waiting for download. Reads that project any of five message-derived columns
 * switch to Attachment_View, and inserts and updates strip those same five columns first. Inserts
 * and updates also post a change notification when a notification URI exists, and match code 12290
 * makes deletes a CACHE delete.
 */
package com.garrobex.message.provider.processor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.galsarel.provider.MessageContract;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;
import messaging.store.AttachmentFiles;

public class AttachmentProcessor extends MessageProcessor {

    public AttachmentProcessor(MessageProvider2 provider, ProviderEntry tableInfo, Uri uri, int matchCode, String defaultSelection, String[] projection) {
        super(provider, tableInfo, uri, matchCode, defaultSelection, projection);
    }

    @Override
    public String[] getDefaultProjection() {
        return MessageContract.AttachmentTable.projection;
    }

    @Override
    public String getSelection() {
        String selection = super.getSelection();
        // A flag counts only when Boolean.valueOf parses its value as true, which ignores case:
        // "TRUE" enables it, while "1" or an absent parameter does not.
        String next_downloads = uri.getQueryParameter("next_downloads");
        String exclude_failed = uri.getQueryParameter("exclude_failed");
        String must_be_mobile_ok = uri.getQueryParameter("must_be_mobile_ok");
        // The other two flags are read only inside this branch, so exclude_failed or
        // must_be_mobile_ok on their own leave the selection unchanged.
        if (next_downloads != null && Boolean.valueOf(next_downloads)) {

            // Keeps rows that have no uri yet and no flag bits outside the 2080 mask, whose
            // message sits in a type 1 folder and has a body_preview.
            String sorted = " AND uri isnull AND flags &~ 2080 = 0 AND message_id IN (SELECT _id FROM "
                + "Message" + " WHERE folder_id IN (SELECT _id FROM Folder WHERE type = 1) AND "
                + "body_preview" + " IS NOT NULL)";
            if (selection != null) {
                selection += sorted;
            } else {
                // With no base selection, the leading " AND " is cut off so the clause starts at
                // "uri isnull".
                selection = sorted.substring(" AND ".length());
            }

            if (exclude_failed != null && Boolean.valueOf(exclude_failed)) {
                selection += " AND state != 1";
            }

            if (must_be_mobile_ok != null && Boolean.valueOf(must_be_mobile_ok)) {
                // Combined with the mask test above, this leaves only rows whose flags equal
                // exactly 2080.
                selection += " AND flags & 2080 = 2080";
            }

        }

        return selection;
    }

    /**
     * Mutates and returns the same object; keys that are not present are simply ignored.
     */
    public static ContentValues removeDenormalizedFields(ContentValues values) {
        values.remove("message_state");
        values.remove("message_timestamp");
        values.remove("sender");
        values.remove("sender_address");
        values.remove("message_subject");
        return values;
    }

    @Override
    public int deleteCache() {
        // The last path segment is passed as the attachment key, and the result is reported as a
        // deleted count of 1 or 0.
        boolean deleted = AttachmentFiles.deleteAttachment(provider.getContext(), uri.getLastPathSegment());
        return (deleted ? 1 : 0);
    }

    @Override
    public void onInserted(SQLiteDatabase db, Uri newUri, ContentValues baseValues, ContentValues legacyValues) {

        Uri notify = getNotificationUri();

        if (notify != null) {
            String id = newUri.getLastPathSegment();
            provider.notifyChange(notify, "insert", id, false);
        }
    }

    @Override
    public void prepareValues(SQLiteDatabase db, ContentValues updateValues) {
        // Only posts an "update" notification and leaves updateValues untouched; when uri is null
        // the id sent is the empty string.
        Uri notify = getNotificationUri();
        if (notify != null) {
            String id = "";
            if (uri != null) {
                id = uri.getLastPathSegment();
            }
            provider.notifyChange(notify, "update", id, false);
        }
    }

    @Override
    public DeleteType getDeleteType(SQLiteDatabase db) {
        // Only match code 12290 is a CACHE delete; every other code keeps the base behaviour.
        if (match == 12290) {
            return DeleteType.CACHE;
        } else {
            return super.getDeleteType(db);
        }
    }

    @Override
    public ContentValues prepareInsert(SQLiteDatabase db, ContentValues values) {
        return removeDenormalizedFields(values);
    }

    @Override
    public void setProjection(SQLiteDatabase db, String[] inputProjection) {
        super.setProjection(db, inputProjection);
        boolean messageInfoIncluded = false;

        if (this.projection == null || this.projection.length <= 0) {
            return;
        }

        for (int i = 0; i < this.projection.length; i++) {
            // Matching is by substring, so a qualified or aliased expression containing one of
            // these names also switches the table.
            if (this.projection[i].contains("sender")
                || this.projection[i].contains("message_timestamp")
                || this.projection[i].contains("message_state")
                || this.projection[i].contains("sender_address")
                || this.projection[i].contains("message_subject")) {
                messageInfoIncluded = true;
                break;
            }
        }
        if (messageInfoIncluded) {
            setTableName("Attachment_View");
        }
    }

    @Override
    public ContentValues prepareUpdate(SQLiteDatabase db, ContentValues values) {
        return removeDenormalizedFields(values);
    }
}
