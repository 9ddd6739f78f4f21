/*
 * Sends locally created and changed drafts to the server, replacing the generic add and update
 * steps of the upward sync; deletes still come from the parent. The adapter must be a DraftsSync,
 * which loads the drafts and builds each server request. The id returned by the server goes on an
 * EwsContact that the parser commits, and the first failed commit ends the step. A
 * request-too-large error or running out of memory marks that draft's send as failed and the loop
 * moves on. Other service errors are thrown, and other exceptions are only logged.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import java.util.List;

import app.common.Logger2;
import app.folder.FolderListBuilder;
import app.job.TaskResult;
import ews.ErrorMapper;
import ews.SendErrorHandler;
import ews.sync2.EwsUpSyncParser;
import exchange.ews.ErrorCode;
import exchange.ews.EwsContact;
import exchange.ews.FolderId;
import exchange.ews.ItemChanges;
import exchange.ews.ServiceException;
import exchange.sync.DraftsSync;
import exchange.sync.MessageChangeRequest;

public class DraftUpdateOperation extends UpdateSync {

   private static final String TAG = "EWS";

   public DraftUpdateOperation(final Context context, final Account acct,
                               final Bundle extras, final long localFolderId) {
      super(context, acct, extras, localFolderId);
   }

   @Override
   protected TaskResult sendAdds(final FolderListBuilder folderListAdapter,
                                 final EwsUpSyncParser response, FolderValue f,
                                 FolderId remoteFolder,
                                 final String remoteFolderId) {

      // Loads the drafts that are new in this folder; an empty list goes straight to the null
      // return.
      final List<MessageValue> localCreates = ((DraftsSync)folderListAdapter).loadNewMessages(context, f);

      if  (!localCreates.isEmpty()) {

         Logger2.debug("EWS", "Send %d new drafts to server", localCreates.size());
         for (final MessageValue cv : localCreates) {

            try {

               final EwsContact draft =
                  ((DraftsSync)folderListAdapter).buildDraftAdd(context, cv);
               // The id returned by createItem is set on the built draft so the commit carries it.
               draft.setItemId(service.createItem(draft));
               final TaskResult result = response.commit(draft);
               if (!result.isSuccess())
                  return result;

            } catch (final ServiceException serviceException) {

               final ErrorCode errorType =
                  ErrorMapper.getResponseError(
                     serviceException);

               // find and handle Error 413 (request entity too large)
               if (errorType == ErrorCode.ERROR_DATA_SIZE_LIMIT_EXCEEDED) {
                  Logger2.warn(TAG, "Error 413 (request entity too large) while adding draft");
                  // The draft is marked as failed instead of the error being rethrown, so one
                  // oversized draft does not stop the rest.
                  SendErrorHandler.markSendFailed(cv, errorType, account, context, true);
               } else {
                  Logger2.warn(TAG, "Error adding draft: %s", serviceException.getMessage());
                  // Any other service error leaves the loop and propagates to the caller.
                  throw serviceException;
               }

            } catch (final Exception e) {

              // Other exceptions are logged and the loop continues with the next draft, with no
              // result recorded for this one.
              Logger2.errorWithCause(TAG, e, "executeAdds(): other error");
            } catch (final OutOfMemoryError e) {

              Logger2.errorWithCause(TAG, e, "executeAdds(): OOM");
               // OutOfMemoryError is not an Exception, so it needs this separate catch, which
               // marks the draft failed with a memory error.
               SendErrorHandler.markSendFailed(cv, ErrorCode.ERROR_NOT_ENOUGH_MEMORY, account, context, true);
            }

         }

      }

      return null;
   }

   @Override
   protected TaskResult sendUpdates(final FolderListBuilder folderListAdapter,
                                    final EwsUpSyncParser response, FolderValue f,
                                    final String remoteFolderId) {

      final List<MessageValue> localChanges =
         ((DraftsSync)folderListAdapter).loadChangedMessages(context, f);

      if  (!localChanges.isEmpty()) {

         Logger2.debug("EWS", "Send %d draft changes to server", localChanges.size());
         for (final MessageValue m : localChanges) {

            // Declared outside the try so the catch can test what kind of change was built. It
            // stays null if building threw.
            ItemChanges change = null;

            try {

               change = ((DraftsSync)folderListAdapter).buildDraftChange(context, m);
               final EwsContact draft = new EwsContact();
               // The id that fetchItem returns for the change is set on a new EwsContact, which
               // the parser then commits.
               draft.setItemId(service.fetchItem(change));
               final TaskResult result = response.commit(draft);
               if (!result.isSuccess())
                  return result;

            } catch (final ServiceException serviceException) {

               final ErrorCode errorType =
                  ErrorMapper.getResponseError(
                     serviceException);

               // find and handle Error 413 (request entity too large)
               if (errorType == ErrorCode.ERROR_DATA_SIZE_LIMIT_EXCEEDED && change instanceof MessageChangeRequest) {
                  Logger2.warn(TAG, "Error 413 (request entity too large) while updating draft");
                  SendErrorHandler.markSendFailed(m, errorType, account, context, true);
               } else {
                  Logger2.warn(TAG, "Error updating draft: %s", serviceException.getMessage());
                  throw serviceException;
               }

            } catch (final Exception e) {

              Logger2.errorWithCause(TAG, e, "executeChanges(): other error");
            } catch (final OutOfMemoryError e) {

              Logger2.errorWithCause(TAG, e, "executeChanges(): OOM");
               // As with adds, the draft is marked failed with a memory error and the loop goes
               // on.
               SendErrorHandler.markSendFailed(m, ErrorCode.ERROR_NOT_ENOUGH_MEMORY, account, context, true);
            }

         }

      }

      return null;

   }

   @Override public String getName() { return "DraftUpdate"; }

}
