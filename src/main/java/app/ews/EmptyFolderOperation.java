/*
 * Empties the server folder matching one local folder, with value holding the local folder id. It
 * looks up the folder, sends one request on its remote id with a delete mode chosen from the
 * folder type, and returns success or the server's error code. A folder that is missing locally
 * gives a folder-not-found result without any request.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import app.common.Logger2;
import app.job.TaskResult;
import exchange.ews.DeleteMode;
import exchange.ews.EnumConverter;
import exchange.ews.ErrorCode;
import exchange.ews.FolderId;
import exchange.ews.ServiceResponse;
import folder.util.FolderUtils;

public class EmptyFolderOperation extends ValueCommand<Long> {

  private static final String TAG = "EWS";

  public EmptyFolderOperation(final Context context, final Account acct, final Bundle extras,
                              final long localFolderId) {
     super(context, acct, extras, localFolderId);
  }

  /**
   * Type 5 is hard deleted; every other type moves its items to deleted items, so type 3, for
   * example, gives MOVE_TO_DELETED_ITEMS.
   */
  static DeleteMode getDeleteMode(final int type) {
    return type == 5 ?
      DeleteMode.HARD_DELETE :
      DeleteMode.MOVE_TO_DELETED_ITEMS;
  }

  @Override
  public TaskResult perform() {

     FolderValue folderMap = FolderValue.findById(context, value, true);
     if (folderMap == null) {

       Logger2.warn(TAG, "Unable to find folder id:%d to empty", value);
       return new TaskResult(ErrorCode.ERROR_FOLDER_NOT_FOUND);
     }

     Logger2.info(TAG, "Empty folder:%s id:%d",
        FolderUtils.getFolderTypeName(folderMap.type), value);

    final FolderId folderId = new FolderId(folderMap.remoteId);
    final ServiceResponse response =
       service
          .moveItem(
              folderId,
              getDeleteMode(folderMap.type),
              true);

     if (response.isSuccess()) {

       Logger2.info(TAG, "Successfully emptied folder:%s id:%d",
          FolderUtils.getFolderTypeName(folderMap.type), value);

       return new TaskResult();

     } else {

       Logger2.warn(TAG, "Error %s emptying folder:%s id:%d",
          EnumConverter.errorCodeToString(response.getErrorCode()),
          FolderUtils.getFolderTypeName(folderMap.type),
          value);
       // The server's error code is passed through unchanged as the task result.
       return new TaskResult(response.getErrorCode());
    }

  }

  @Override
  public String getName() { return "Empty Folder"; }

}
