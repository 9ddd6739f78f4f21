/*
 * Loads a secure message's attachments from one of two stores: for messages the provider reports
 * as local, the base attachment loader is used; otherwise the secure email attachment table is
 * queried by message id. When written back, the remote id and the five sync columns are dropped
 * from the base content values.
 */
package com.garrobex.security.secureemail.client.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.security.secureemail.client.provider.SecureEmailContract;
import com.garrobex.security.secureemail.client.provider.helper.SecureEmailProvider;

import java.util.Collections;
import java.util.List;

public class SecureMessageAttachmentValue extends MessageAttachmentValue {

    public static List<MessageAttachmentValue> getAttachments(Context context, long secureMessageId) {
        // Stays the immutable empty list when the query returns a null cursor, so callers get an
        // empty list rather than null.
        List<MessageAttachmentValue> retVal = Collections.emptyList();
        //
        // Load the attachments through MessageAttachmentValue and
        // remove the special smime.p7s attachment
        //
        if (SecureEmailProvider.isLocalMessage(context, secureMessageId)) {
            retVal = MessageAttachmentValue.getAttachmentsForMessage(context, secureMessageId);
            // Only the first attachment named smime.p7s, compared ignoring case, is removed; the
            // break ends the loop right after removal, since continuing a for-each after removing
            // from the list would typically throw ConcurrentModificationException.
            for (MessageAttachmentValue messageAttachmentValue : retVal) {
                if ("smime.p7s".equalsIgnoreCase(messageAttachmentValue.name)) {
                    retVal.remove(messageAttachmentValue);
                    break;
                }
            }
        } else {
            //
            // Get the attachments for the secure message
            //
            final Cursor attachmentsCursor = context.getContentResolver().query(SecureEmailContract.Attachment.CONTENT_URI,
                        SecureEmailContract.Attachment.DEFAULT_PROJECTION,
                        "message_id=?",
                        new String[]{Long.toString(secureMessageId)},
                        null);
            if (attachmentsCursor != null) {
                try {
                    retVal = MessageAttachmentValue.attachmentsFromCursor(attachmentsCursor);
                } finally {
                    attachmentsCursor.close();
                }
            }
        }
        return retVal;
    }

    @Override
    public ContentValues toContentValues(boolean bForBinds) {
        final ContentValues contentValues = super.toContentValues(bForBinds);
        contentValues.remove("remote_id");
        contentValues.remove("sync1");
        contentValues.remove("sync2");
        contentValues.remove("sync3");
        contentValues.remove("sync4");
        contentValues.remove("sync5");

        return contentValues;
    }
}
