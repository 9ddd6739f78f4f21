/*
 * Moves the given items to Deleted Items on the server, unless the inherited useFallback flag is
 * set; in that case each id is passed to store.applyOperation, no server call is made, and an
 * empty response list is returned.
 */
package exchange.sync;

import exchange.ews.DeleteMode;
import exchange.ews.EwsClient;
import exchange.ews.ItemId;
import exchange.ews.ServiceResponse;

import app.folder.ObjectDeleter;

import java.util.ArrayList;
import java.util.List;

import ews.sync2.EwsUpSyncParser;

public class MoveToDeletedSync extends ObjectDeleter {

    public MoveToDeletedSync(EwsClient service, EwsUpSyncParser store, boolean ignoreErr) {
            super(service, store, ignoreErr);
    }

    @Override
    public List<ServiceResponse> deleteObjects (List<ItemId> ids) {
        if (useFallback) {
            for (ItemId id : ids) {
                store.applyOperation(id);
            }
            return new ArrayList<>();
        } else {
            return  service.deleteItemsWith(ids, DeleteMode.MOVE_TO_DELETED_ITEMS);
        }

    }

}
