/*
 * Removes the on-disk content file of a deleted message or body part. The change event given at
 * construction selects which content URI, built from the part id, is mapped to a file path under
 * the message id; any other event leaves nothing to delete.
 */
package app.message.action;

import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageFileUtils;
import com.garrobex.message.provider.MessageProvider2;

import java.io.File;

public class DeleteMessageFiles extends Action {
    /**
     * Only MESSAGE_DELETE and BODY_DELETE have an effect, and partId must be non-null for them,
     * since withAppendedId unboxes it.
     */
    ChangeInfo.ChangeEvent deleteType;
    Long messageId;
    Long partId;

    protected DeleteMessageFiles(MessageProvider2 provider, ChangeInfo.ChangeEvent deleteType, Long messageId, Long partId) {
        super(provider);
        this.deleteType = deleteType;
        this.messageId = messageId;
        this.partId = partId;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change) {
        File deleteFile = null;

        if (deleteType == ChangeInfo.ChangeEvent.MESSAGE_DELETE) {
            Uri fileUri = ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, partId);
            deleteFile = MessageFileUtils.getContentPath(provider.getContext(), messageId, fileUri);
        } else if (deleteType == ChangeInfo.ChangeEvent.BODY_DELETE) {
            Uri fileUri = ContentUris.withAppendedId(MessageContract.BodyTable.CONTENT_URI, partId);
            deleteFile = MessageFileUtils.getContentPath(provider.getContext(), messageId, fileUri);
        }

        if (deleteFile != null) {
            Logger2.verbose("MessageProvider",
                    "Need to delete file: %s",
                    deleteFile.getAbsolutePath());

            // A failed delete is only logged; the action still reports SUCCESS, so file cleanup
            // never fails the change.
            if (!deleteFile.delete()) {
                Logger2.error("MessageProvider",
                        "Failed to delete file: %s",
                        deleteFile.getAbsolutePath());
            }
        }

        return ActionResult.SUCCESS;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
