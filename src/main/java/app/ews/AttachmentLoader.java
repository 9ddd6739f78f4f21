/*
 * Downloads one attachment's content from the account's server and writes it into local storage,
 * reporting progress through the callback as it goes. loadAttachment looks up the local record,
 * and fetchAttachmentData gets the account's client and requests the content by the record's
 * remote id. For a plain file, or for an attached message of type ItemBase2, the bytes are wrapped
 * in a stream and handed to streamToProvider. Progress goes 0, 25, 50, 75 under status 1, then 100
 * under status 0. Failures after the record is found are reported with status 32; a missing record
 * or an outer failure gets status 17 and message id -1.
 */
package app.ews;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.garrobex.email.service.EmailServiceCallback;
import com.garrobex.message.service.MessageAttachmentValue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import app.account.setup.AttachmentUtils;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import app.message.Attachment;
import ews.ServiceFactory;
import exchange.ews.EwsClient;
import exchange.ews.FileAttachment;
import exchange.ews.ItemAttachment;
import exchange.ews.ItemBase2;
import exchange.ews.ServerHeaders;
import exchange.ews.ServiceResponseBase;

/**
 * Retrieves an attachment from the EWS server and saves it
 * to the local account.
 */
public final class AttachmentLoader {

   /**
    * Log tag for every message from this class; it is also passed to the callback helper.
    */
   private static final String TAG = "EWS";

   /**
    * loadAttachment
    *
    * Handles the complete loading of an attachment from the EWS service to local storage
    *
    * @param context                   action context
    * @param emailServiceCallback      call points for attachment loading
    * @param localDatabaseId           the matching local attachment id
    * @param localBaseUri              local type identifier of the attachment
    * @param showCompleteAttachment   true to add this download to the user's attachment
    *                                 false to leave it as temporary storage
    */
   public static void loadAttachment(
      final Context context,
      final EmailServiceCallback emailServiceCallback,
      final long localDatabaseId,
      final int localBaseUri,
      final boolean showCompleteAttachment) {

      // Stays null when no record matches; the lookup result is assigned inside the condition
      // below.
      Attachment attachment = null;
      try {

         // Looks up the local record by base type and id. A null result takes the else branch,
         // which reports status 17 with message id -1, since there is no record to read a message
         // id from.
         if ((attachment =
              Attachment.loadAttachment(localBaseUri, context, localDatabaseId)) != null) {

            try {

               Logger2.info(TAG, "Get attachment id:%d account:%d type:%d",
                  attachment.id,
                  attachment.accountId,
                  localBaseUri);

               // Sent before the client is looked up, so the caller gets status 1 at 0 percent
               // even when the download fails later.
               reportProgress(emailServiceCallback, localBaseUri, attachment, 1, 0);

               // Any throwable from the fetch, including one thrown by the callback itself, lands
               // in the catch below and becomes status 32 for this record.
               fetchAttachmentData(context, attachment, emailServiceCallback, localBaseUri, showCompleteAttachment);

            } catch (Throwable e) {

               Logger2.errorWithCause(TAG, e, "Error getting attachment");
               // Status 32 is the same code fetchAttachmentData sends when there is no client or
               // no usable response, so the caller sees one failure code for all of these cases.
               reportProgress(emailServiceCallback, localBaseUri, attachment, 32, 0);
            }

         } else {

            Logger2.info(TAG, "Unable to find attachment:%d type:%d", localDatabaseId, localBaseUri);
            AttachmentUtils.notifyAttachmentCallback(TAG, emailServiceCallback, -1, localDatabaseId,
               17, 0, localBaseUri);
         }

      } catch (Throwable t) {

         // Reached when the lookup itself throws, or when the status-32 report in the inner catch
         // throws.
         Logger2.errorWithCause(TAG, t, "Error loading attachment:%d type:%d",
            localDatabaseId,
            localBaseUri);

         // The failure report is wrapped again because the callback can throw. A second failure is
         // only logged, so no throwable escapes loadAttachment.
         try {

            AttachmentUtils.notifyAttachmentCallback(TAG, emailServiceCallback, -1, localDatabaseId,
               17, 0, localBaseUri);

         } catch (Throwable b) {

            Logger2.errorWithCause(TAG, b, "Error handling error");
         }
      }
   }

   /**
    * Throws on client, network or stream errors, which loadAttachment catches. Returns early after
    * reporting status 32 when the account has no client.
    */
   private static void fetchAttachmentData(
      final Context context,
      final Attachment attachment,
      final EmailServiceCallback emailServiceCallback,
      final int localBaseUri,
      final boolean showCompleteAttachment) throws Exception {

      EwsClient service = ServiceFactory.getServiceForAccountId(context, attachment.accountId);
      if (service == null) {

         reportProgress(emailServiceCallback, localBaseUri, attachment, 32, 0);
         return;
      }

      // 25 percent means a client exists and the content request is about to be sent.
      reportProgress(emailServiceCallback, localBaseUri, attachment, 1, 25);

      // The type of the response decides which branch below handles the bytes.
      ServiceResponseBase attachmentResponse =
         service
            .getAttachmentContent(
               attachment.remoteId,
               new ServerHeaders(true));

      if (attachmentResponse instanceof FileAttachment) {

         Logger2.info(TAG, "Got attachment id:%d account:%d type:%d",
            attachment.id,
            attachment.accountId,
            localBaseUri);

         final FileAttachment fileAttachment = (FileAttachment) attachmentResponse;
         // The whole content is already in memory as a byte array, and the stream only adapts it
         // for the save. try-with-resources closes the stream even if saving throws.
         try (ByteArrayInputStream in = new ByteArrayInputStream(fileAttachment.getContent())) {
          streamToProvider(context, attachment, emailServiceCallback, localBaseUri, showCompleteAttachment, in);
        }

      } else if (attachmentResponse instanceof ItemAttachment) {

         final ItemAttachment itemAttachment = (ItemAttachment) attachmentResponse;
         // An attached item is saved only when it is an ItemBase2, using its MIME content.
         if (itemAttachment.getItem() instanceof ItemBase2) {

           Logger2.info(TAG, "Got Message attachment id:%d account:%d type:%d",
                     attachment.id,
                     attachment.accountId,
                     localBaseUri);

           final ItemBase2 msg = (ItemBase2)itemAttachment.getItem();

           // An attached message stored with the generic binary type is retyped before saving. A
           // failed retype is only logged, so saving still goes ahead.
           if ("application/octet-stream".equals(attachment.mimeType))
              fixMimeType(context, attachment);

           // Takes the MIME content buffer's backing array and streams it the same way as a file
           // attachment.
           try (ByteArrayInputStream in = new ByteArrayInputStream(msg.getMimeContent().getBuffer().array())) {
            streamToProvider(context, attachment, emailServiceCallback, localBaseUri, showCompleteAttachment, in);
          }

         }


      } else {

        // Any other response type is treated as a failure and reported with status 32.
        reportProgress(emailServiceCallback, localBaseUri, attachment, 32, 0);
      }

   }

   /**
    * The record is cast to MessageAttachmentValue to read its message id only when the base type
    * is 1; every other type sends -1. Callers must therefore pass a record of that class whenever
    * the type is 1.
    */
   private static void reportProgress(EmailServiceCallback emailServiceCallback, int localBaseUri, Attachment attachment, int status, int progress) {
    AttachmentUtils.notifyAttachmentCallback(TAG, emailServiceCallback,
       localBaseUri == 1 ? ((MessageAttachmentValue) attachment).messageId : -1L, attachment.id, status, progress,
       localBaseUri);
   }

   private static void fixMimeType(final Context context, final Attachment attachment) {
       // Marks an attached message, which arrived with mime type application/octet-stream, as message/rfc822.
       ArrayList<ContentProviderOperation> ops = new ArrayList<>();
       // Builds a one-row update; the row is found by appending the record id to the record's own
       // base URI.
       ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(attachment.getBaseUri(), Long.toString(attachment.id))).withValue("mime_type", "message/rfc822").build());

       try {
           // applyBatch can throw for provider or operation errors. These are logged as a warning,
           // and the download continues with the old type.
           context.getContentResolver().applyBatch(MessageContract.authority, ops);
       } catch (final Exception e) {

           Logger2.warnWithCause(TAG, e, "Unable to reassign mime type to attached message");
       }
   }

   /**
    * Reports 50 percent before the save and 75 after it. The caller's try-with-resources closes
    * the stream.
    */
   private static void streamToProvider(
           final Context context, final Attachment attachment, final EmailServiceCallback emailServiceCallback,
           final int localBaseUri, final boolean showCompleteAttachment, ByteArrayInputStream in) {

     reportProgress(emailServiceCallback, localBaseUri, attachment, 1, 50);

    AttachmentUtils.saveUserAttachment(context, in, attachment,
       showCompleteAttachment);

    reportProgress(emailServiceCallback, localBaseUri, attachment, 1, 75);

    // The 100 percent report goes out right after the 75 one. Only this last report carries status
    // 0, and it is reached only after the save returned without throwing.
    reportProgress(emailServiceCallback, localBaseUri, attachment, 0, 100);

  }
}
