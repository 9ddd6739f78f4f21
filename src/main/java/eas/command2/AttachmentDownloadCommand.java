/*
 * Downloads one attachment with a GetAttachment request that has no body. The attachment's content
 * type is appended to the command name as the AttachmentName parameter. writeBody then copies the
 * response bytes straight to the output stream. If no attachment is set, getCommandName throws. An
 * HTTP 400 reply is reported to progress and treated as handled here, instead of going through the
 * base status handling.
 */
package eas.command2;

import android.content.Context;

import app.account.setup.AttachmentUtils;
import app.common.Logger2;
import app.eas.command.AttachmentDownloader;
import app.message.Attachment;
import app.progress.ProgressCallback;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.service.EmailServiceCallback;
import eas.ServerResponse;
import eas.parser.ItemDataParser;
import org.apache.http.HttpEntity;
import sync.result.SyncResult2;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Command to download attachments using the GetAttachment command
 */
public class AttachmentDownloadCommand extends AttachmentDownloadTask {

    @Override
    protected void writeBody(SyncResult2 result, OutputStream os, InputStream is, int rawLength, ProgressCallback progressCallback) {
        // With a length of 0 nothing is copied and result.statusCode keeps whatever value the
        // caller set. For example, rawLength -1 with an attachment size of 2048 copies 2048 bytes.
        if (rawLength != 0) {
            // A negative length means the attachment's own size is used
            ItemDataParser.copyStream(is, os, rawLength < 0 ? this.attachment.size : rawLength, progressCallback);

            result.statusCode = SyncResult2.CODE_OK;
        }
    }

    public AttachmentDownloadCommand(Context context, Account account, Policy policy, EmailServiceCallback callback,
                                     Attachment attachment, boolean background) {
        super(context, account, policy, callback, attachment, background);
    }

    @Override
    public String getCommandName() {
        if (this.attachment == null) {
            throw new IllegalStateException("Attachment to download is not defined");
        }

        String command = "GetAttachment" + "&AttachmentName=";
        String contentType = AttachmentUtils.getContentType(this.attachment);

        // Protocol versions at or above 3072 get the content type as it is; lower versions get it
        // passed through AttachmentDownloader.escape first.
        if (getProtocolVersion() >= 3072) {
            command += contentType;
        } else {
            command += AttachmentDownloader.escape(contentType);
        }

        return command;
    }

    @Override
    protected HttpEntity createRequestEntity() {
        // Returning null sends the request with no body, since everything the server needs is
        // carried in the command name.
        return null;
    }

    @Override
    protected boolean handleStatusCode(ServerResponse response, SyncResult2 result) {
        // Returning true tells the caller the status was handled here, with updateProgress(17, 0)
        // called and the result forced to CODE_OK; any other response falls through to the base
        // class.
        if (response.isBadRequest()) {
            Logger2.warn("EAS", "GetAttachment: HTTP 400, account:%d, msg:%d attach:%d", this.accountId, this.messageId,
                    this.attachment.id);
            updateProgress(17, 0);
            result.statusCode = SyncResult2.CODE_OK;
            return true;
        }

        return super.handleStatusCode(response, result);
    }
}
