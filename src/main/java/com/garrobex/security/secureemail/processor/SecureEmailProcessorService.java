/*
 * Handles provider-change intents whose data URI carries an operation query parameter. For a
 * delete, the intent action decides whether the last path segment is a message id or an account
 * id, and that id goes to a content provider call on DecodedInfoColumns.CONTENT_URI. For an update
 * of a message, the message is handed to SecureMessageInterceptorReceiver to be processed again.
 * Intents with no URI or with any other operation are ignored.
 */
package com.garrobex.security.secureemail.processor;

import android.content.Intent;
import android.net.Uri;

import app.common.Logger2;

import com.garrobex.pimbase.service.PimIntentServiceBase;
import com.garrobex.security.secureemail.provider.SecureMessageInterceptorReceiver;

import contract.DecodedInfoColumns;

/**
 * Intent Service to handle Actions that have occurred within the provider.
 */
public class SecureEmailProcessorService extends PimIntentServiceBase {

    private static final String TAG = "SecureEmail";

    public SecureEmailProcessorService() {
        super(SecureEmailProcessorService.class);
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String operation = uri.getQueryParameter("operation");
            if ("delete".equals(operation)) {
                handleDelete(intent, uri);
            } else if ("update".equals(operation)) {
                handleUpdate(intent, uri);
            }
        }
    }

    /**
     * The id must parse as a long. A URI ending in /42 sends the string "42" as the call argument,
     * while a null or non-numeric last segment is skipped without logging.
     */
    private void handleDelete(Intent intent, Uri uri) {
        if ("com.garrobex.intent.action.PIM_PROVIDER_CHANGED".equals(intent.getAction())) {
            String messageId = uri.getLastPathSegment();
            if (isNumericId(messageId)) {
                getContentResolver().call(DecodedInfoColumns.CONTENT_URI,
                        "smcp_message_deleted", messageId, null);
            }
        } else if ("com.garrobex.intent.action.PIM_ACCOUNT_PROVIDER_CHANGED".equals(intent.getAction())) {
            String accountId = uri.getLastPathSegment();
            if (isNumericId(accountId)) {
                getContentResolver().call(DecodedInfoColumns.CONTENT_URI,
                        "smcp_account_deleted", accountId, null);
            }
        }

    }

    /**
     * Only message changes are processed again; account updates do nothing here. A bad id is
     * logged instead of leaving the handler as an exception.
     */
    private void handleUpdate(Intent intent, Uri uri) {
        if ("com.garrobex.intent.action.PIM_PROVIDER_CHANGED".equals(intent.getAction())) {
            String messageId = uri.getLastPathSegment();
            try {
                SecureMessageInterceptorReceiver.processMessageById(this, Long.parseLong(messageId));
            } catch (NumberFormatException nfe) {
                Logger2.error(TAG, nfe, "Invalid message Id");
            }
        }
    }

    /**
     * Accepts whatever Long.parseLong accepts, so "-5" passes, while null and empty strings return
     * false.
     */
    private boolean isNumericId(final String str) {
        try {
            Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
