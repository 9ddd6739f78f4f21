/*
 * Loads a secure message's body from one of two stores: for messages the provider reports as
 * local, the base body loader is used; otherwise the secure email body table is queried by message
 * id. When written back, the sync columns are dropped from the base content values, while
 * remote_id is left in.
 */
package com.garrobex.security.secureemail.client.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.security.secureemail.client.provider.SecureEmailContract;
import com.garrobex.security.secureemail.client.provider.helper.SecureEmailProvider;

public class SecureMessageBodyValue extends MessageBodyValue {

    public static MessageBodyValue getBody(Context context, long secureMessageId) {
        // Stays null when the query returns a null cursor, so callers must handle a missing body.
        MessageBodyValue retVal = null;
        //
        // Load the body through MessageBodyValue
        //
        if (SecureEmailProvider.isLocalMessage(context, secureMessageId)) {
            retVal = MessageBodyValue.getBodyForMessage(context, secureMessageId);
        } else {
            //
            // Get the body for the secure message
            //
            final Cursor bodyCursor = context.getContentResolver().query(SecureEmailContract.Body.CONTENT_URI,
                        SecureEmailContract.Body.DEFAULT_PROJECTION,
                        "message_id=?",
                        new String[]{Long.toString(secureMessageId)},
                        null);
            if (bodyCursor != null) {
                try {
                    retVal = MessageBodyValue.bodyFromCursor(bodyCursor);
                } finally {
                    bodyCursor.close();
                }
            }
        }
        return retVal;
    }

    @Override
    public ContentValues toContentValues(boolean bForBinds) {
        // Starts from all values the base class writes, so only the five sync keys are taken out.
        final ContentValues contentValues = super.toContentValues(bForBinds);
        contentValues.remove("sync1");
        contentValues.remove("sync2");
        contentValues.remove("sync3");
        contentValues.remove("sync4");
        contentValues.remove("sync5");

        return contentValues;
    }
}
