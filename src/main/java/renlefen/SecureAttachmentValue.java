package renlefen;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import app.galsarel.provider.MessageContract;
import app.secure.SecureMessageUtils;
import folder.util.SyncUriBuilder;
import contract.AttachmentColumns;

import java.util.Collections;
import java.util.List;

/**
 * Secure email attachment.
 */
@SuppressLint("ParcelCreator")
public class SecureAttachmentValue extends MessageAttachmentValue {

    /**
     * For clear-signed messages, returns all attachments except the first .p7s or PGP signature.
     * Otherwise returns the stored attachments and updates the message's state flags when any are
     * found. The result is empty when there are none.
     */
    public static List<MessageAttachmentValue> getForMessage (Context context, long id) {
        List<MessageAttachmentValue> list = Collections.emptyList();
        // Do not show the signature attachments for Clear Signed Messages, only the mime part
        if (SecureMessageUtils.isClearSigned(context, id)) {
            list = MessageAttachmentValue.getForMessage(context, id);

            for (MessageAttachmentValue attachment : list ) {

                // .P7S file attached to the message is the Signature to the clear-signed message
                // .ASC file attached to the message is the Signature to the clear-signed message
                if (SecureMessageUtils.isP7sFile(attachment.name)
                        || SecureMessageUtils.isPgpSignatureAttachment(attachment)) {
                    // Remove the first signature file found and stop searching
                    list.remove(attachment);
                    // Returning right after remove() avoids continuing the iteration over a
                    // modified list.
                    return list;
                }
            }
        } else {
            // Check for attachments in the database
            Cursor cursor = context.getContentResolver().query(
                    AttachmentColumns.CONTENT_URI,
                    AttachmentColumns.DEFAULT_PROJECTION,
                    "message_id=?",
                    new String[]{Long.toString(id)}, null);

            if (cursor != null) {
                try {
                    list = MessageAttachmentValue.fromCursor(cursor);
                    if (!list.isEmpty()) {
                        // Runs only when the query found at least one attachment row.
                        deleteAttachments(context, id);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return list;
    }

    private static void deleteAttachments(final Context context, final long messageId) {
        // Passes 65536 and 0 as the flag arguments for the single message row with this _id,
        // through a URI carrying the sync-adapter flag.
        MessageValue.updateStateFlagsWhere(context, SyncUriBuilder.withSyncAdapterFlag(MessageContract.Message.CONTENT_URI, true),
                65536L, 0L, "_id = "
                        + Long.toString(messageId), null);
    }

    @Override
    public ContentValues toContentValues(boolean includeId) {
        final ContentValues cv = super.toContentValues(includeId);
        // Drop non-writable columns and other columns without required defaults:
        cv.remove("remote_id");
        cv.remove("sync1");
        cv.remove("sync3");
        cv.remove("sync4");
        cv.remove("sync5");
        return cv;
    }
}
