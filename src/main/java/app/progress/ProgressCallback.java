/*
 * Reports download progress for one attachment to a remote callback service. The constructor works
 * out the owning id once, and each onProgress call sends it with the attachment's id, type and the
 * given percentage.
 */
package app.progress;

import android.os.RemoteException;

import app.common.Logger2;

import app.eas.command.WbxmlUtils;

import app.message.Attachment;

import com.garrobex.email.service.EmailServiceCallback;
import com.garrobex.message.service.MessageAttachmentValue;

public class ProgressCallback {
    private final EmailServiceCallback service;
    private final Attachment attachment;
    private final long attachmentId;

    public ProgressCallback(final EmailServiceCallback service, final Attachment attachment) {
        this.service = service;
        this.attachment = attachment;

        // Type 1 attachments are treated as MessageAttachmentValue and report their message id;
        // all other types report -1.
        attachmentId = attachment.getType() == 1 ? ((MessageAttachmentValue) attachment).messageId : -1;
    }

    public void onProgress(final int percent) {
        // A null service turns every progress report into a no-op.
        if (service != null) {
            try {
                service.onSyncComplete(attachmentId, attachment.id, 1, percent, attachment.getType());
            } catch (RemoteException e) {
                Logger2.error("EAS", "RemoteException in ProgressCallback: %s",
                        WbxmlUtils.getErrorMessage(e));
            }
        }
    }
}
