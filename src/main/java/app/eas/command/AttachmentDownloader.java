package app.eas.command;

import android.content.Context;
import android.os.Bundle;

import app.account.setup.AttachmentUtils;
import app.common.Logger2;
import app.message.Attachment;

import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceCallback;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import io.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * Static helpers that queue attachment downloads and report their status. Every early return in
 * downloadAttachment first sends status 17 with progress 0 to the callback.
 */
public final class AttachmentDownloader {

  /**
   * Determines the priority of an attachment download given whether it runs in the foreground or background, and if in the background whether background mobile download is allowed.
   */
  private static DownloadPriority selectPriority(final boolean isBackgroundDownload, final int flags) {
    DownloadPriority priority;
    if (isBackgroundDownload) {
      // Bit 0x20 of the attachment flags allows mobile data for background downloads. Foreground
      // downloads ignore the flags.
      if ((flags & 0x20) != 0) {
        priority = DownloadPriority.BACKGROUND_MOBILE_OK;
      } else {
        priority = DownloadPriority.BACKGROUND;
      }
    } else {
      priority = DownloadPriority.FOREGROUND;
    }
    return priority;
  }

  /**
   * Priorities of an attachment download.
   */
  public enum DownloadPriority {
    FOREGROUND,
    BACKGROUND,
    BACKGROUND_MOBILE_OK,
  }

  /**
   * Besides what the base encoder keeps, '_', ':', '/' and '.' pass through unescaped, so path
   * separators survive escaping.
   */
  private static class UrlPathEncoder extends PercentEncoder {

    @Override
    protected boolean isSafeChar(final char c) {
      switch (c) {
        case '_':
        case ':':
        case '/':
        case '.':
          return true;
        default:
          return false;
      }
    }
  }

  /**
   * URL escapes the given string.
   *
   * @param in String
   * @return The escaped string
   */
  public static String escape(final String in) {
    final PercentEncoder encoder = new UrlPathEncoder();
    // in must not be null. The extra 16 characters leave room for a few escapes before the builder
    // grows.
    final StringBuilder sb = new StringBuilder(in.length() + 16);
    encoder.encode(sb, in);
    return sb.toString();
  }

  /**
   * Downloads an attachment.
   */
  public static void downloadAttachment(final Context context, final EmailServiceCallback callback,
      final long attachmentId, final boolean isBackgroundDownload, final int type) {
    final Attachment attachment = Attachment.loadAttachment(type, context, attachmentId);
    if (attachment == null) {
      // If we can't get the attachment, nothing can really be done
      Logger2.error("EAS", "Could not load attachment %d", attachmentId);
      // No attachment was loaded, so -1 is sent as the message id.
      notifyAttachmentStatus(attachmentId, -1, callback, 17, 0,
          type);
      return;
    }

    // messageId stays -1 unless the type is 1. Only type 1 is cast to MessageAttachmentValue, and
    // that cast fails for any other class.
    long messageId = -1;
    if (type == 1) {
      messageId = ((MessageAttachmentValue) attachment).messageId;
    }

    // Without a remote location the attachment cannot be fetched.
    if (AttachmentUtils.getContentType(attachment) == null) {
      Logger2.error("EAS", "Attachment %d lacks a remote location", attachmentId);
      notifyAttachmentStatus(attachmentId, messageId, callback, 17, 0,
          type);
      return;
    }

    // The account supplies the email address that identifies the platform account in
    // enqueueDownload.
    final Account account = Account.restoreAccount(context, attachment.accountId);
    if (account == null) {
      Logger2.error("EAS", "Attachment %d has bad account key %d", attachment.id,
          attachment.accountId);
      notifyAttachmentStatus(attachmentId, messageId, callback,
          17, 0, type);
      return;
    }
    // Only type 1 attachments are checked against a stored message. Other types skip this check.
    if (type == 1 && MessageValue.loadById(context, messageId,
        true) == null) {
      Logger2.error("EAS", "Attachment %d has bad message key %d", attachment.id, messageId);
      notifyAttachmentStatus(attachmentId, messageId, callback,
          17, 0, type);
      return;
    }

    final DownloadPriority priority = selectPriority(isBackgroundDownload, attachment.flags);

    // Place into the queue!
    enqueueDownload(context, callback, priority, attachment.id, account.emailAddress, type);
  }

  /**
   * Queue the attachment of a message for download.
   *
   * @param attachmentId the id of the attachment
   */
  public static void queueDownload(final Context context, final EmailServiceCallback callback,
      final DownloadPriority priority, final long attachmentId, final String emailAddress) {

    // Kick the (service-specific) job
    enqueueDownload(context, callback, priority, attachmentId, emailAddress,
        1);
  }

  /**
   * Creates a bundle to hold information about an attachment being downloaded and passes this
   * information onto the sync manager for processing.
   */
  public static void enqueueDownload(final Context context, final EmailServiceCallback callback,
      final DownloadPriority priority, final long attachmentId, final String emailAddress,
      final int type) {
    // Both BACKGROUND and BACKGROUND_MOBILE_OK count as background.
    final boolean isBackgroundDownload = priority != DownloadPriority.FOREGROUND;
    Logger2
        .info("EAS", "Queuing %s%s download of attachment id:%d", isBackgroundDownload ?
                "background" : "foreground",
            priority == DownloadPriority.BACKGROUND_MOBILE_OK ? " (mobile ok)" : "", attachmentId);

    final Bundle bundle = new Bundle();
    bundle.putLong("__ATTACHMENT_ID__", attachmentId);
    bundle.putBoolean("__ATTACHMENT_BACKGROUND__", isBackgroundDownload);
    // Mobile download is allowed for every priority except BACKGROUND.
    bundle.putBoolean("__ATTACHMENT_DOWNLOAD_MOBILE_OK__",
        priority != DownloadPriority.BACKGROUND);
    bundle.putInt("__ATTACHMENT_TYPE__", type);
    // The sync request targets the platform account built from the email address and the
    // "com.garrobex.email.unified" type.
    final android.accounts.Account account =
        new android.accounts.Account(emailAddress, "com.garrobex.email.unified");

    // Kick the sync manager!
    EmailSyncAdapterService.getSyncManager().startOrQueueSync(context, account, bundle, callback);
  }

  /**
   * Saves the downloaded file of the given attachment and notifies the callback of the result.
   *
   * @param context Context
   * @param callback Callback
   * @param attachment Attachment
   * @param tmpFile File
   * @param isProfilePicture Whether this is a profile picture.
   */
  public static void saveAttachmentFile(final Context context, final EmailServiceCallback callback,
      final Attachment attachment, final File tmpFile, final boolean isProfilePicture) {
    Logger2.verbose("EAS", "Download complete saving attachment (%d) to final location",
        attachment.id);

    // in starts as null so that closeQuietly receives it in finally on every path, including when
    // opening the file failed.
    FileInputStream in = null;
    long messageId = -1;
    if (attachment.getType() == 1) {
      messageId = ((MessageAttachmentValue) attachment).messageId;
    }
    try {
      in = new FileInputStream(tmpFile);

      AttachmentUtils.saveUserAttachment(context, in, attachment, !isProfilePicture);
    } catch (Exception e) {
      Logger2.errorWithCause("EAS", e, "Could not save attachment");

      // Status 32 reports a failed save. The success path below reports status 0 with progress
      // 100.
      notifyAttachmentStatus(attachment.id, messageId, callback,
          32, 0, attachment.getType());
      return;
    } finally {
      IOUtils.closeQuietly(in);
    }

    Logger2.verbose("EAS", "Save complete for attachment (%d) notify UI", attachment.id);

    // Note, download complete!
    notifyAttachmentStatus(attachment.id, messageId, callback, 0, 100,
        attachment.getType());
  }

  /**
   * All status reports go through here, so messageId is -1 for attachments that are not type 1.
   */
  static void notifyAttachmentStatus(final long attachmentId, final long messageId,
      final EmailServiceCallback cb, final int status, final int progress, final int type) {
    // Update the progress in an attachment's callback
    AttachmentUtils.notifyAttachmentCallback("EAS", cb, messageId, attachmentId, status,
        progress, type);
  }

  public static void notifyAttachmentProgress(final Attachment attachment,
      final EmailServiceCallback cb, final int status, final int progress) {
    long messageId = -1;
    if (attachment.getType() == 1) {
      messageId = ((MessageAttachmentValue) attachment).messageId;
    }
    notifyAttachmentStatus(attachment.id, messageId, cb, status, progress, attachment.getType());
  }
}
