/*
 * Extends the generic upward sync for a contacts folder so that contact groups are sent to the
 * server after the ordinary items. Each override first runs the parent step and returns its result
 * when that result is non-null. Only a null result goes on to handle the groups the adapter
 * reports as added, changed or deleted; the adapter must be an EwsContactSyncAdapter. For each
 * group, the server id is committed through the parser, and the first failed commit ends the step.
 * An access-denied service error becomes a result, while other service errors are thrown. A null
 * return means the step finished and the sync may go on.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import java.util.ArrayList;
import java.util.List;

import app.common.Logger2;
import app.job.TaskResult;
import contacts.ews2.EwsContactSyncAdapter;
import ews.ErrorMapper;
import ews.FolderSyncFactory;
import exchange.ews.EwsContact;
import exchange.ews.ErrorCode;
import exchange.ews.FolderId;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.ServiceException;
import ews.sync2.EwsUpSyncParser;
import app.folder.FolderListBuilder;

public class ContactsUpdateOperation extends UpdateSync {

   public ContactsUpdateOperation(final Context context, final Account acct,
                                final Bundle extras, final long folderId) {
    super(context, acct, extras, folderId);
   }

   @Override
   protected TaskResult sendAdds(final FolderListBuilder folderListAdapter,
                                 final EwsUpSyncParser response,
                                 FolderValue f,
                                 FolderId remoteFolder,
                                 final String remoteFolderId) {
      // A non-null parent result stops here, so groups are never sent after the item step returned
      // a result.
      TaskResult result = super.sendAdds(folderListAdapter, response, f, remoteFolder, remoteFolderId);
      if (result != null)
         return result;

      // The cast throws ClassCastException if the adapter is not a contacts adapter.
      final List<EwsContact> localNewGroups = ((EwsContactSyncAdapter)folderListAdapter).getLocalNewGroups();
      if (localNewGroups.size() > 0) {

         Logger2.debug("EWS", "Send %d group adds to server for folder:%s", localNewGroups.size(), remoteFolderId);
         for (final EwsContact adBook : localNewGroups) {

            try {

               // The id returned by createItem is set on the local group before commit, so the
               // committed group carries its server id.
               adBook.setItemId(service.createItem(adBook, remoteFolder));
               TaskResult taskResult = response.commit(adBook);

                  if (!taskResult.isSuccess())
                     return taskResult;

            } catch (ServiceException serviceException) {

              // Only access denied is turned into a result. Groups earlier in the loop have
              // already been committed and stay that way.
              if (ErrorMapper.getResponseError(serviceException) == ErrorCode.ERROR_ACCESS_DENIED)
                return new TaskResult(ErrorCode.ERROR_ACCESS_DENIED);
              else
                throw serviceException;
            }

         }
      }

      return null;
   }

   @Override
   protected TaskResult sendUpdates(final FolderListBuilder folderListAdapter,
                                    final EwsUpSyncParser response,
                                    FolderValue f,
                                    final String remoteFolderId) {

      // A non-null generic result ends the step without sending group changes. Null means continue.
      TaskResult result = super.sendUpdates(folderListAdapter, response, f, remoteFolderId);
      if (result != null)
         return result;

      // Copies the adapter's changed-group list into a new list, which the loop then walks.
      final List<ItemChanges> locallyChangedGroups = new ArrayList<ItemChanges>(
         ((EwsContactSyncAdapter)folderListAdapter).getLocalChangedGroups());

      if  (locallyChangedGroups.size() > 0) {

         Logger2.debug("EWS", "Send %d group changes to server", locallyChangedGroups.size());

         for (final ItemChanges group : locallyChangedGroups) {

            try {
               // A fresh group object carries only the id fetched for this change, and that object
               // is what the parser commits.
               EwsContact adBook = new EwsContact();
               adBook.setItemId(service.fetchItem(group));
               final TaskResult r = response.commit(adBook);
               if (!r.isSuccess())
                  return r;

            } catch (ServiceException serviceException) {
              if (ErrorMapper.getResponseError(serviceException) == ErrorCode.ERROR_ACCESS_DENIED)
                return new TaskResult(ErrorCode.ERROR_ACCESS_DENIED);
              else
                throw serviceException;
            }

         }
      }

      return null;
   }

   @Override
   protected TaskResult sendDeletes(final FolderListBuilder folderListAdapter,
                                    final EwsUpSyncParser response, FolderValue f,
                                    final String remoteFolderId,
                                    final int folderType) {

      TaskResult taskResult = super.sendDeletes(folderListAdapter, response, f, remoteFolderId, folderType);
      if (taskResult != null)
         return taskResult;

      final List<ItemId> localDeletedGroups = ((EwsContactSyncAdapter)folderListAdapter).getLocalDeletedGroups();

      if (localDeletedGroups.size() > 0) {
        Logger2.debug("EWS", "Send %d group deletes to server for folder:%s", localDeletedGroups.size(), remoteFolderId);
        // All deletes go out in one call through a folder syncer built for this folder type and
        // delegation state. processResponses then matches the replies against the deleted group
        // ids.
        taskResult = response.processResponses(localDeletedGroups,
           FolderSyncFactory.createFolderSyncer(service, folderType, response, account.isDelegated())
              .deleteObjects(localDeletedGroups));
        // A failed result ends the step; success falls through to null.
        if (!taskResult.isSuccess())
          return taskResult;

      }
      return null;
   }

   @Override public String getName() { return "ContactsUpdate"; }

}
