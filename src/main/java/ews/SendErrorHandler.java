/*
 * Marks a message as failed to send and raises a user notification chosen from the Exchange error
 * code. markSendFailed updates the message's stored state first and then calls handleSendError,
 * all inside one catch that logs and swallows any exception.
 */
package ews;

import android.content.Context;

import app.common.ContentValueStore;
import app.common.Logger2;
import app.notification4.AccountNotifier;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.service.MessageValue;

import exchange.ews.ErrorCode;

public class SendErrorHandler {

    public static void markSendFailed(final MessageValue msg,
                                      final ErrorCode error,
                                      final Account account,
                                      final Context context,
                                      boolean bypassSent) {
        Logger2.error("EWS", "Error sending message:%d account:%d code:%s", msg.id, account.id, error.name());
        try {
            // Starts from the message's existing sync3 key-value text, so other keys are kept; the
            // retry time is cleared and the error count is set to 6.
            ContentValueStore.Builder cvv = new ContentValueStore.Builder(msg.sync3);
            cvv.put("__NEXT_RETRY_TIME__", null);
            cvv.put("__ERROR_COUNT__", Long.toString(6L));
            msg.setDeliveryState(32L);
            // Without bypassSent, the remote id is set to "1"; with it, the message is instead
            // marked not dirty and the remote id is left untouched.
            if (!bypassSent) {
                msg.setRemoteId("1");
            } else {
                msg.setDirty(false);
            }
            msg.setSync3(cvv.toString());
            int update = msg.saveUpdate(context, true);
            if (update > 0) {
                Logger2.info("EWS", "Updated message:%d account:%d status to 'error'", msg.id, account.id);
            } else {
                Logger2.info("EWS", "Error updating message:%d account:%d back 'error' status", msg.id, account.id);
            }
            // Runs even when saveUpdate changed no rows, so the user is notified even though the
            // stored state may not show the error.
            handleSendError(msg, error, account, context);
        } catch (Exception e) {
            Logger2.errorWithCause("EWS", e, "Error updating message:%d to failed status", msg.id);
        }
    }

    private static void handleSendError(final MessageValue message,
                                        final ErrorCode error,
                                        final Account account,
                                        final Context context) {
        // Based on the error type, create and publish a notification for the user.
        switch (error) {
            case ERROR_NOT_ENOUGH_MEMORY:
            case ERROR_MESSAGE_SIZE_EXCEEDED:
            case ERROR_DATA_SIZE_LIMIT_EXCEEDED:
                AccountNotifier.getInstance(context).notifyMessageTooLarge(message);
                break;

            case ERROR_SUBMISSION_QUOTA_EXCEEDED:
            case ERROR_QUOTA_EXCEEDED:
                AccountNotifier.getInstance(context).notifyAccountSyncFailure(account);
                break;

            case ERROR_SEND_AS_DENIED:
                AccountNotifier.getInstance(context).notifyAccountNameError(account);
                break;

            // Any code not listed above is reported as a credentials error on the account.
            default:
                AccountNotifier.getInstance(context).notifyAccountCredentialsError(account);
                break;
        }
    }
}
