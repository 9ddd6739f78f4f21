/*
 * Hands email message rows to SecureMessageProcessor, either when the interceptor base class
 * delivers an intercepted message or when a caller asks for one by id. Both paths converge on
 * processMessage, which drops rows without a message class or marked deleted.
 */
package com.garrobex.security.secureemail.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import app.galsarel.provider.MessageContract;
import common.AppLogger;
import app.intercept.InterceptorReceiver;
import app.renlefen.SecureMessageProcessor;

public class SecureMessageInterceptorReceiver extends InterceptorReceiver {

    /**
     * A missing row or null cursor does nothing; with no receiver on this path, null is passed on
     * as the receiver.
     */
    public static void processMessageById(Context context, long messageId) {
        ContentValues contentValues = null;

        Uri uri = ContentUris.withAppendedId(MessageContract.MessageTable.contentUri, messageId);
        // The cursor is closed before processing starts, because the row is copied out first.
        try (Cursor c = context.getContentResolver().query(uri, MessageContract.MessageTable.projection, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                contentValues = new ContentValues(c.getColumnCount());
                DatabaseUtils.cursorRowToContentValues(c, contentValues);
            }
        }

        if (contentValues != null) {
            processMessage(null, context, contentValues);
        }
    }

    private static void processMessage(InterceptorReceiver interceptorReceiver, Context context, ContentValues messageValues) {
        if (messageValues == null) {
            AppLogger.warning("SecureEmail", "Unable to parse message due to null messageValues");
            return;
        }

        Integer messageCls = messageValues.getAsInteger("message_class");
        if (messageCls == null) {
            AppLogger.warning("SecureEmail", "Unable to parse message due to null message class");
            return;
        }

        Integer isMessageDeleted = messageValues.getAsInteger("deleted");
        // Only an explicit 1 counts as deleted; null or any other value continues.
        if (isMessageDeleted != null && isMessageDeleted == 1) {
            AppLogger.debug("SecureEmail", "Message has been marked deleted, stop parsing.");
            return;
        }

        SecureMessageProcessor.processMessageWithState(interceptorReceiver, context, messageValues, messageCls);
    }

    @Override
    public void onIntercept(Context context, Intent intent) {
        processMessage(this, context, getMessageValues());
    }
}
