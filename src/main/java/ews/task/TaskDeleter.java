/*
 * Deletes task items on the server, choosing an occurrence scope by whether the items are
 * recurring. When fallback is enabled and the server answers ERROR_CANNOT_DELETE_OBJECT, it
 * switches to the inherited deleteIndividually. The one-argument deleteObjects always throws, so
 * callers must use deleteItems.
 */
package ews.task;

import ews.ErrorMapper;
import ews.sync2.EwsUpSyncParser;

import app.folder.ObjectDeleter;

import exchange.ews.ErrorCode;
import exchange.ews.EwsClient;
import exchange.ews.ItemId;
import exchange.ews.OccurrenceScope;
import exchange.ews.ServiceException;
import exchange.ews.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class TaskDeleter extends ObjectDeleter {

    public TaskDeleter(EwsClient client, EwsUpSyncParser callbacks, boolean fallback) {
        super(client, callbacks, fallback);
    }


    /**
     * Rejects the one-argument form because the occurrence scope needs the recurring flag that
     * deleteItems takes.
     */
    @Override
    public List<ServiceResponse> deleteObjects(List<ItemId> itemIds) {
        throw new UnsupportedOperationException(
                "performDeletes(List<ItemId>) not supported, call performDeletes(List<ItemId>, boolean) instead\");");
    }

    public List<ServiceResponse> deleteItems(List<ItemId> itemIds, boolean recurring) throws ServiceException {
        try {
            List<ServiceResponse> responses;
            if (recurring) {
                // Delete all occurrences including individual occurrences
                responses = service.deleteItems(itemIds, OccurrenceScope.ALL_OCCURRENCES);
                // Only the first response's error code is checked; when it matches, the whole
                // batch is deleted again item by item.
                if (useFallback && responses.size() > 0 &&
                            responses.get(0).getErrorCode() == ErrorCode.ERROR_CANNOT_DELETE_OBJECT) {
                    responses = deleteIndividually(itemIds);
                }
            } else {
                responses = deleteOneByOne(itemIds);
            }
            return responses;
        } catch (ServiceException e) {
            ErrorCode error = ErrorMapper.getResponseError(e);
            if (useFallback && error == ErrorCode.ERROR_CANNOT_DELETE_OBJECT) {
                return deleteIndividually(itemIds);
            }
            throw e;
        }
    }

    /**
     * Each item is first deleted as a single occurrence. ERROR_CANNOT_DELETE_TASK_OCCURRENCE
     * retries it with all occurrences, a fallback-eligible error deletes just that item
     * individually, and any other error is rethrown, leaving the remaining items undeleted.
     */
    private List<ServiceResponse> deleteOneByOne(List<ItemId> itemIds) throws ServiceException {
        List<ServiceResponse> responses = new ArrayList<>();
        for (ItemId itemId : itemIds) {
            try {
                responses.add(service.deleteItemWithMode(itemId, OccurrenceScope.SPECIFIED_OCCURRENCE_ONLY));
            } catch (ServiceException e) {
                ErrorCode error = ErrorMapper.getResponseError(e);
                if (error == ErrorCode.ERROR_CANNOT_DELETE_TASK_OCCURRENCE) {
                    responses.add(service.deleteItemWithMode(itemId, OccurrenceScope.ALL_OCCURRENCES));
                    continue;
                } else if(useFallback && error == ErrorCode.ERROR_CANNOT_DELETE_OBJECT) {
                    List<ItemId> removals = new ArrayList<>();
                    removals.add(itemId);
                    deleteIndividually(removals);
                } else {
                    throw e;
                }
            }
        }
        return responses;
    }
}
