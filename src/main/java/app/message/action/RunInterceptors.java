/*
 * Offers a message to interceptor receivers registered for its state and MIME type, then applies
 * what they return. run picks an intent from the state flags and feeds the message values, extras
 * and any attachment URIs to InterceptorExecutor. On result code 1000 it writes returned message
 * values back to the Message row and caches returned extras in the provider, and code 1001 ends
 * processing with STOP. Any other code, or no matching receiver, leaves the message as it is and
 * reports SUCCESS.
 */
package app.message.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.common.Logger2;
import app.intercept.InterceptorExecutor;
import app.intercept.InterceptorIntents;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.DbQueryUtils;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.service.MessageAttachmentValue;

public class RunInterceptors extends Action {
    private String uri;
    private ContentValues messageValues;
    private ContentValues extras;

    protected RunInterceptors(MessageProvider2 provider, String uri, ContentValues messageValues, ContentValues extras) {
        super(provider);
        this.uri = uri;
        this.messageValues = messageValues;
        this.extras = extras;
    }

    /**
     * Replaces the extras field with the interceptors' extras and caches them under the key
     * extras:Message for this row; the result is always true.
     */
    private boolean storeExtras(ContentValues values, long entityId, SQLiteDatabase mDatabase) {
        extras = values;
        provider.putCachedValues("extras:" + "Message",
                entityId,
                extras);
        return true;
    }

    /**
     * Writes the interceptors' values to the Message row inside a transaction, then caches them.
     * The sender, sender_address, conversation_entity_uri and address keys are taken out for the
     * update and put back afterwards, so the database row omits them while the cached copy keeps
     * them. Any exception is logged and returns false, and the finally block ends the transaction.
     */
    private boolean commitMessageValues(ContentValues values, long entityId, SQLiteDatabase mDatabase) {
        messageValues = values;

        try {
            String sender = messageValues.getAsString("sender");
            String senderAddress = messageValues.getAsString("sender_address");
            String conversationEntiryUri = messageValues.getAsString("conversation_entity_uri");
            String address = messageValues.getAsString("address");

            messageValues.remove("sender");
            messageValues.remove("sender_address");
            messageValues.remove("conversation_entity_uri");
            messageValues.remove("address");

            MessageProvider2.beginTransactionCompat(mDatabase);
            mDatabase.update("Message",
                    messageValues,
                    DbQueryUtils.buildSelectionClause(entityId + "", null),
                    null);
            mDatabase.setTransactionSuccessful();

            // The four keys are put back even when they were absent before, in which case they are
            // stored as null values.
            messageValues.put("sender", sender);
            messageValues.put("sender_address", senderAddress);
            messageValues.put("conversation_entity_uri", conversationEntiryUri);
            messageValues.put("address", address);

            // cache message values
            provider.putCachedValues("Message", entityId, messageValues);
        } catch (Exception e) {
            Logger2.errorWithThrowable("MessageProvider", e, "commitMessageValues: Exception - ");
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        ActionResult ret = ActionResult.SUCCESS;

        final Uri messageUri = Uri.parse(uri);
        // messageValues must also hold account_id and attachment_count, because both are unboxed
        // further down once an interceptor exists.
        final String mimeType = messageValues.getAsString("mime_type");
        final String intent = InterceptorIntents.actionForFlags(messageValues.getAsLong("state"));
        boolean hasInterceptor = InterceptorIntents.hasInterceptReceiver(context, intent, messageUri, mimeType);

        // Both a non-null intent and a matching receiver are needed; otherwise the action succeeds
        // without running anything.
        if (null != intent && hasInterceptor) {
            Logger2.info("MessageProvider",
                    "RunInterceptors: Running interceptors for msg - %s",
                    uri);

            long accountId = messageValues.getAsLong("account_id");
            long rowId = change.getRowId();
            final Uri[] attachments;

            // Attachment URIs are loaded by the changed row id only when the count is positive;
            // otherwise the executor receives null.
            if (messageValues.getAsInteger("attachment_count") > 0) {
                // we have attachments, lets feed them to interceptor
                attachments = MessageAttachmentValue.getUrisForMessage(context, rowId);
            } else {
                attachments = null;
            }

            InterceptorExecutor.InterceptorResult result = new InterceptorExecutor(
                    context, // context
                    accountId, // account id
                    messageUri, // message uri
                    mimeType, // mime type
                    messageValues, // interface map
                    extras, // extras
                    intent, // activity type
                    null,
                    attachments // array of attachment files
            ).execute(); // execute the interceptors

            int resultCode = result.getResultCode();
            if (resultCode == 1000) {
                // A failed commit is only logged; the result stays SUCCESS and the extras are
                // still stored.
                if (null != result.getMessageValues() && !commitMessageValues(result.getMessageValues(), rowId, db)) {
                    Logger2.info("MessageProvider", "Interceptor values were not commited");
                }

                // Lets store the extras generated by interceptors.
                if (null != result.getMessageExtras()) {
                    storeExtras(result.getMessageExtras(), rowId, db);
                }
            } else if (resultCode == 1001) {
                ret = ActionResult.STOP;
            }
        }

        return ret;
    }

    @Override
    public boolean isRetryable() {
        // Returns true, unlike the other message actions, which all return false.
        return true;
    }
}
