/*
 * Deletes an attachment's stored data and its file once no attachment record for the message URI
 * remains in the database; if a record still exists, nothing is removed. Always reports SUCCESS.
 */
package app.message.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.calllog.AttachmentUtilities;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;
import messaging.store.AttachmentFiles;

public class DeleteUnusedAttachment extends Action {
    private Uri messageUri;
    private Uri attachmentUri;

    protected DeleteUnusedAttachment(MessageProvider2 provider, Uri msgUri, Uri attachUri) {
        super(provider);
        messageUri = msgUri;
        attachmentUri = attachUri;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        if (!AttachmentFiles.hasAttachmentRecord(db, messageUri)) {
            // Delete the attachment
            if (attachmentUri != null) {
                // The attachment id is the URI's last path segment, so an attachment URI ending in
                // /17 yields "17".
                String attachmentId = attachmentUri.getLastPathSegment();
                AttachmentFiles.deleteAttachment(context, attachmentId);
            }

            // Delete the file attachment
            if (messageUri != null) {
                // Each of the two deletions is skipped on its own when its URI is null.
                AttachmentUtilities.getAttachmentFile(context, messageUri).delete();
            }
        }

        return ActionResult.SUCCESS;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
