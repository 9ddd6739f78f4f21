/*
 * Runs one ActiveSync attachment download and reports each outcome as a progress state to the
 * service callback. perform first skips attachments whose content is already local, then checks
 * that a content location exists and that the size is within the policy limit, and only then runs
 * the request. onResponse writes the reply into a temporary cache file through the subclass's
 * writeBody and hands a successful file to AttachmentDownloader for saving. Subclasses supply
 * writeBody; failures become progress states 17, 25 or 32, depending on the cause.
 */
package eas.command2;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.service.EmailServiceCallback;
import com.garrobex.message.service.MessageAttachmentValue;

import app.account.setup.AttachmentUtils;
import app.common.Logger2;
import app.eas.command.AttachmentDownloader;
import app.message.Attachment;
import app.progress.ProgressCallback;
import eas.ServerResponse;
import sync.result.SyncResult2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

abstract class AttachmentDownloadTask extends EasCommand {
    final Attachment attachment;
    private final boolean background;
    /**
     * Stays -1 when the attachment is null or its type is not 1; otherwise it is read from the
     * MessageAttachmentValue. In this class it appears only in log lines.
     */
    protected final long messageId;
    protected final Policy policy;
    /**
     * Receives every progress notification and is passed on when the finished file is saved.
     */
    private final EmailServiceCallback service;

    /**
     * Copies the response body from inputStream into outputStream, reporting through
     * progressCallback. Failure is signalled by setting syncResult's status or by throwing;
     * onDownloadComplete reads that status to decide whether the file is saved.
     */
    protected abstract void writeBody(SyncResult2 syncResult2, OutputStream outputStream, InputStream inputStream, int contentLength, ProgressCallback progressCallback);

    AttachmentDownloadTask(Context context, Account acc, Policy policy, EmailServiceCallback serviceCb, Attachment attachment, boolean isBackgroundCall) {
        super(context, acc);
        this.policy = policy;
        this.attachment = attachment;
        // The cast below runs only when the type is 1, so other attachment kinds never reach the
        // MessageAttachmentValue cast.
        if (this.attachment == null || this.attachment.getType() != 1) {
            this.messageId = -1;
        } else {
            this.messageId = ((MessageAttachmentValue) this.attachment).messageId;
        }
        this.service = serviceCb;
        this.background = isBackgroundCall;
    }

    private void closeStreams(InputStream in, OutputStream out, File tempFile) {
        try {
            closeQuietly(in);
            closeQuietly(out);
            // The temp file is deleted on every path out of onResponse, so it must be saved inside
            // onDownloadComplete, before this runs.
            if (!tempFile.delete()) {
                Logger2.verbose("EAS", "Temp file was not cleaned up");
            }
        } catch (Exception e) {
            Logger2.error("EAS", e, "Error cleaning up resources");
        }
    }

    /**
     * Reports the failure through the progress callback, then resets statusCode to 0. The caller
     * of perform therefore sees success once the error has been reported this way.
     */
    private void applyErrorStatus(SyncResult2 syncResult) {
        // Codes 110, 130 and 8000 map to state 25, the same state as a policy size rejection. Code
        // 8001 maps to 17, the same state as a missing location. Every other code maps to 32.
        switch (syncResult.statusCode) {
            case 110:
            case 130:
            case 8000:
                updateProgress(25, 0);
                break;
            case 8001:
                updateProgress(17, 0);
                break;
            default:
                updateProgress(32, 0);
                break;
        }
        syncResult.statusCode = SyncResult2.CODE_OK;
    }

    private boolean validateAttachment() {
        String contentType = AttachmentUtils.getContentType(this.attachment);
        // A null content type counts as having no remote location. The method reports state 17,
        // and perform then marks the result CODE_IGNORED.
        if (contentType == null) {
            Logger2.warn("EAS", "Unable to find remote location for attachment %d, skipping", Long.valueOf(this.attachment.id));
            updateProgress(17, 0);
            return false;
        }
        int maxDownloadSize = Policy.getMaxAttachmentDownloadSize(this.policy);
        // The limit is inclusive: a size of 5000000 against a limit of 5000000 passes, while
        // 5000001 reports state 25 and returns false.
        if (this.attachment.size <= maxDownloadSize) {
            return true;
        }
        Logger2.warn("EAS", "Attachment %d size:%d exceeds the maximum allowed by policy:%d", Long.valueOf(this.attachment.id), Long.valueOf(this.attachment.size), Integer.valueOf(maxDownloadSize));
        updateProgress(25, 0);
        return false;
    }

    private void onDownloadComplete(SyncResult2 syncResult, File tempFile) {
        if (syncResult.isSuccess()) {
            Logger2.info("EAS", "Downloaded attachment %d on message %d (background=%b)", Long.valueOf(this.attachment.id), Long.valueOf(this.messageId), Boolean.valueOf(this.background));
            AttachmentDownloader.saveAttachmentFile(this.context, this.service, this.attachment, tempFile, this.background);
        } else if (syncResult.statusCode == SyncResult2.CODE_GETITEMESTIMATE_EMPTY_FILE) {
            Logger2.info("EAS", "Empty file attachment %d on message %d (background=%b)", Long.valueOf(this.attachment.id), Long.valueOf(this.messageId), Boolean.valueOf(this.background));
            AttachmentDownloader.saveAttachmentFile(this.context, this.service, this.attachment, tempFile, this.background);
            syncResult.statusCode = SyncResult2.CODE_OK;
        } else {
            Logger2.info("EAS", "Download of attachment %d on message %d had status:%s (background=%b)", Long.valueOf(this.attachment.id), Long.valueOf(this.messageId), syncResult.getStatusMessage(), Boolean.valueOf(this.background));
        }
    }

    void updateProgress(int state, int progress) {
        AttachmentDownloader.notifyAttachmentProgress(this.attachment, this.service, state, progress);
    }

    @Override
    public void perform(SyncResult2 syncResult) {
        try {
            // Content that is already local ends the task at once with state 0 and progress 100;
            // no request is sent.
            if (AttachmentUtils.hasDataUri(this.attachment) || AttachmentUtils.isContentLoaded(this.attachment)) {
                Logger2.info("EAS", "Attachment %d is already downloaded", Long.valueOf(this.attachment.id));
                updateProgress(0, 100);
                syncResult.statusCode = SyncResult2.CODE_OK;
            } else if (!validateAttachment()) {
                // validateAttachment has already sent the matching progress state, so only the
                // result code is set here.
                syncResult.statusCode = SyncResult2.CODE_IGNORED;
            } else {
                updateProgress(1, 0);
                executeRequest(syncResult);
                // applyErrorStatus reports the failure and then clears the status, so the caller
                // sees CODE_OK after the warning is logged.
                if (!syncResult.isSuccess()) {
                    Logger2.warn("EAS", "Downloading attachment %d failed with status '%s'", Long.valueOf(this.attachment.id), syncResult.getStatusMessage());
                    applyErrorStatus(syncResult);
                }
            }
        } catch (Exception e) {
            Logger2.warnWithCause("EAS", e, "Exception downloading attachment %d", Long.valueOf(this.attachment.id));
            // An unexpected exception reports state 32 first and is then rethrown unchanged to the
            // caller.
            updateProgress(32, 0);
            throw e;
        }
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 syncResult) {
        // An empty reply reports state 17 and leaves syncResult's status as it was; no temp file
        // is created.
        if (response.isEmpty()) {
            updateProgress(17, 0);
            return;
        }
        File tempFile;
        FileOutputStream out = null;
        InputStream in = null;
        try {
            // The temp file goes in the app's cache directory. If it cannot be created, the method
            // returns before any stream is opened, so closeStreams is not reached.
            tempFile = File.createTempFile("eas_", "tmp", this.context.getCacheDir());
        } catch (Exception ex2) {
            Logger2.error("EAS", ex2, "Could not open temp file");
            syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
            updateProgress(32, 0);
            return;
        }
        try {
            out = new FileOutputStream(tempFile);
            in = response.getInputStream();
            // The response's content length is passed to writeBody together with a fresh
            // ProgressCallback for this attachment.
            writeBody(syncResult, out, in, response.getContentLength(), new ProgressCallback(this.service, this.attachment));
            onDownloadComplete(syncResult, tempFile);
        } catch (Exception ex) {
            // Any exception while writing or saving sets CODE_UNKNOWN_ERROR and state 32. The
            // finally block still closes both streams and deletes the file.
            Logger2.error("EAS", ex, "Error reading attachment (background=%b)", Boolean.valueOf(this.background));
            syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
            updateProgress(32, 0);
        } finally {
            closeStreams(in, out, tempFile);
        }
    }
}
