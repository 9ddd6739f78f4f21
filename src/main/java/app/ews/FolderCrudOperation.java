/*
 * Sends the folder creates, deletes and renames made locally to the server, reading each list of
 * folders from the task arguments. Each step calls the server once per folder. On success it
 * queues the local row changes in the shared batch; on failure it reverts the local change right
 * away. perform runs all three steps, then commits the batch in one go. A failed commit returns a
 * database error; otherwise any failed folder gives a do-not-retry transient error.
 */
package app.ews;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import java.util.ArrayList;
import java.util.List;

import app.account.setup.FolderRecordReverter;
import app.account.setup.MessageStore;
import app.galsarel.provider.FolderContract;
import app.common.Logger2;
import app.job.TaskResult;
import crypto.BatchOperation;
import crypto.OperationBatch;
import exchange.ews.ErrorCode;
import exchange.ews.FieldChange;
import exchange.ews.Folder;
import exchange.ews.FolderId;
import exchange.ews.FolderId2;
import exchange.ews.FolderType;
import exchange.ews.PropertyDefinition2;
import exchange.ews.ServiceException;
import exchange.ews.ServiceResponse;
import ews.ContactSync;
import ews.FolderMapping;
import ews.PermissionFlags;
import folder.util.FolderUtils;

public class FolderCrudOperation extends ServiceCommand {

  private static final String TAG = "EWS";

  /**
   * Filled by the queue methods during the three steps and committed once in perform; it is never
   * cleared.
   */
  OperationBatch batch = new OperationBatch();

  public FolderCrudOperation(final Context context, final Account acct,
                             final Bundle extras) {
     super(context, acct, extras);
  }

  /**
   * Stores the server id and change key on the local row. A parent of "-1", the same placeholder
   * processCreates maps to the mailbox root, is rewritten to "0".
   */
  private void queueUpdate(FolderValue f, FolderId remoteValue) {
    ContentProviderOperation.Builder op =
      ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
        FolderContract.FolderColumns.folderNotifyUri, f.id));
    ContentValues cv = new ContentValues();
    // we set the remote ID
    cv.put("remote_id", remoteValue.getUniqueId());

    if ("-1".equals(f.parentRemoteId))
      cv.put("parent_remote_id", "0");
    // Capabilities are written back because processCreates may have changed them for a delegated
    // account.
    cv.put("capabilities", f.capabilities);
    cv.put("sync1", remoteValue.getChangeKey());
    op.withValues(cv);
    batch.add(new BatchOperation(op.build()));
  }

  private void queueDelete(FolderValue f) {
    ContentProviderOperation.Builder op =
      ContentProviderOperation.newDelete(ContentUris.withAppendedId(
        FolderContract.FolderColumns.folderNotifyUri, f.id));
    batch.add(new BatchOperation(op.build()));
  }

  /**
   * After a rename, clears the dirty flag and stores the new change key.
   */
  private void queueSyncStateUpdate(FolderValue f, FolderId remoteValue) {
    final ContentValues values = new ContentValues(2);
    values.put("dirty", 0);
    values.put("sync1", remoteValue.getChangeKey());
    ContentProviderOperation.Builder op =
      ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
        FolderContract.FolderColumns.folderNotifyUri, f.id));
    op.withValues(values);
    batch.add(new BatchOperation(op.build()));
  }

  /**
   * A missing key gives an empty list, so a step with nothing to do just logs a count of zero and
   * succeeds.
   */
  private ArrayList<FolderValue> getFolderList(final String key) {
    final ArrayList<FolderValue> folders =
        arguments.getParcelableArrayList(key);
    return folders == null ? new ArrayList<FolderValue>() : folders;
  }

  private boolean processCreates() {
    boolean success = true;
    final List<FolderValue> folders = getFolderList("creates");

    Logger2.info(TAG, "Performing %d Folder creates for account:%d",
       folders.size(), account.id);

    for (final FolderValue f : folders) {

      try {

        // Create new folders in root folder if no parent remote id, or the root placeholder, is supplied.
        FolderId parentRemoteId = (f.parentRemoteId != null && !"-1".equals(f.parentRemoteId))?
           new FolderId(f.parentRemoteId):
           new FolderId2(FolderType.MAILBOX_ROOT);

        Folder in = new Folder(f.name);
        in.setFolderClass(FolderMapping.getItemClass(f.type));
        // The new folder's server id comes back from this call. A null id, or one without a unique
        // id, counts as failure.
        FolderId remoteValue = service.getParentFolderId(in, parentRemoteId);

        if (remoteValue != null && remoteValue.getUniqueId() != null) {

          // set permissions from the server
          if (account.isDelegated()) {

            Folder fi = service.getFolderInfo(remoteValue);
            // For delegated accounts, the folder's effective rights on the server adjust the local
            // capability flags before the row is queued.
            f.capabilities = PermissionFlags.applyFolderFlags(f.capabilities, fi.getEffectiveRights());
          }

          queueUpdate(f, remoteValue);
          // continue skips the revert below. That revert runs for every folder that did not
          // succeed, whether by exception or by an empty reply.
          continue;
        }

      } catch (ServiceException serviceException) {

        Logger2.errorWithCause(TAG, serviceException,
           "Unable to create folder:%s",
           FolderUtils.getFolderTypeName(f.type));
      }

      // The revert is applied at once, not through the batch, so it takes effect even if the batch
      // commit later fails.
      FolderRecordReverter.revertFolderCreate(
              context, account.id, f.id, f.name);

      // something bad happened
      success = false;
    }

    return success;

  }

  private boolean processDeletes() {
    boolean success = true;
    final List<FolderValue> folders = getFolderList("deletes");

    Logger2.info(TAG, "Performing %d Folder deletes for account:%d",
       folders.size(), account.id);

    for (final FolderValue f : folders) {
      try {
        FolderId folderId = new FolderId(f.remoteId);
        ServiceResponse r = service.deleteFolder(folderId);
        if (r.isSuccess()) {
          int type = f.type;
          // For folder types 42 and 51, the local contacts are removed at once, before the row
          // delete is committed with the batch.
          if (type == 42 || type == 51)
            ContactSync.deleteContactsInFolder(context, f.id);

          queueDelete(f);
          continue;
        }

      } catch (ServiceException serviceException) {

        Logger2.warnWithCause(TAG, serviceException,
           "unable to delete folder: %s",
           FolderUtils.getFolderTypeName(f.type));
      }

      // revert the local delete
      FolderRecordReverter.revertDeletedRecord(
              context, account.id, f.id);

      // something bad happened
      success = false;
    }
    return success;
  }

  private boolean processUpdates() {
    boolean success = true;
    final List<FolderValue> folders = getFolderList("updates");

    Logger2.info(TAG, "Performing %d Folder updates for account:%d",
       folders.size(), account.id);
    for (final FolderValue f : folders) {
      try {

        // The stored change key is sent with the remote id, together with the new display name.
        FolderId result = service.getFolderWith(
            new FolderId(f.remoteId, f.sync1),
            new FieldChange(PropertyDefinition2.DISPLAY_NAME, f.name));

      // Null result means the name change failed on the server
      if ((result != null) && (result.getUniqueId() != null)) {
         queueSyncStateUpdate(f, result);
         continue;
      }

      } catch (ServiceException serviceException) {

        Logger2.errorWithCause(TAG, serviceException,
           "Unable to update folder:%s",
           FolderUtils.getFolderTypeName(f.type));
      }

      // A failed rename restores the old local name at once and marks this step as failed.
      FolderRecordReverter.revertNameChange(
              context, account.id, f.id);
      success = false;
    }
    return success;
  }

  @Override
  public TaskResult perform() {

    // The non-short-circuit & makes all three steps run even when an earlier one fails, so every
    // folder is tried and reverted as needed.
    final boolean success = processCreates() &
       processDeletes() & processUpdates();

     // Queued rows are written only here. A commit failure (no results) returns a database error
     // whatever the steps returned.
     if (MessageStore.commitOperations(context, FolderContract.authority, batch.getOperations()) == null) {

       return new TaskResult(ErrorCode.ERROR_DB_ERROR);
     }

    // Once the commit succeeds, a single failed create with everything else successful still
    // returns ERROR_TRANSIENT_DO_NOT_RETRY, and the successful rows stay committed.
    return success ?
      new TaskResult() :
      new TaskResult(ErrorCode.ERROR_TRANSIENT_DO_NOT_RETRY);

  }

  @Override public String getName() { return "Folder CRUD"; }


}
