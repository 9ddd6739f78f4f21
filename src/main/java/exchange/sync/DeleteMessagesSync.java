/*
 * Deletes server items by first moving them to Deleted Items. Only when the server answers that it
 * cannot delete the object, and the inherited useFallback flag is set, does it retry as a soft
 * delete. If that retry also fails, each id goes to the store's applyOperation and an empty
 * response list is returned instead of an error.
 */
package exchange.sync;

import exchange.ews.DeleteMode;
import exchange.ews.ErrorCode;
import exchange.ews.EwsClient;
import exchange.ews.ItemId;
import exchange.ews.ServiceException;
import exchange.ews.ServiceResponse;

import ews.ErrorMapper;

import app.folder.ObjectDeleter;

import java.util.ArrayList;
import java.util.List;

import ews.sync2.EwsUpSyncParser;

public class DeleteMessagesSync extends ObjectDeleter {

    public DeleteMessagesSync(EwsClient service, EwsUpSyncParser store, boolean ignoreErr) {
            super(service, store, ignoreErr);
    }

    @Override
    public List<ServiceResponse> deleteObjects(List<ItemId> ids) {
        try {
            return deleteWith(ids, DeleteMode.MOVE_TO_DELETED_ITEMS);
        } catch (ServiceException ex) {
            // Any other error code, or a cleared fallback flag, hands the original exception to
            // the caller unchanged and unwrapped.
            if (ErrorMapper.getResponseError(ex) != ErrorCode.ERROR_CANNOT_DELETE_OBJECT || !useFallback) {
                throw rethrowUnchecked(ex);
            }
            try  {
                return deleteWith(ids, DeleteMode.SOFT_DELETE);
            } catch (ServiceException ex1) {
                for (ItemId id : ids) {
                    store.applyOperation(id);
                }
                // An empty list tells the caller there are no server responses to process for
                // these ids.
                return new ArrayList<>();
            }
        }
    }

    // The client may throw ServiceException without declaring it.
    private List<ServiceResponse> deleteWith(List<ItemId> ids, DeleteMode mode) throws ServiceException {
        return service.deleteItemsWith(ids, mode);
    }

    // Rethrows the given throwable as is, without declaring its checked type.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
