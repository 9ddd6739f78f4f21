/*
 * Hard-deletes a batch of EWS items in one call. When fallback is enabled and the service reports
 * it cannot delete the object, either in the first response or as a thrown error, each id goes
 * through the store instead. @SneakyThrows lets rethrown exceptions pass without being declared.
 */
package app.folder;

import ews.ErrorMapper;

import java.util.ArrayList;
import java.util.List;

import ews.sync2.EwsUpSyncParser;

import exchange.ews.EwsClient;
import exchange.ews.ErrorCode;
import exchange.ews.ItemId;
import exchange.ews.ServiceException;
import exchange.ews.ServiceResponse;

import lombok.SneakyThrows;

public class ObjectDeleter
{
  protected final EwsClient service;
  protected final EwsUpSyncParser store;
  protected final boolean useFallback;

  public ObjectDeleter(EwsClient service, EwsUpSyncParser store, boolean useFallback)
  {
    this.service = service;
    this.store = store;
    this.useFallback = useFallback;
  }


  @SneakyThrows
  public List<ServiceResponse> deleteObjects(List<ItemId> objects)
  {
    List<ServiceResponse> responses;
    try
    {
      responses = service.hardDeleteItems(objects);
      if (useFallback)
      {
        // Only the first response is checked, so an error on a later item does not trigger the
        // fallback.
        if (responses.size() > 0)
        {
          final ServiceResponse sr = responses.get(0);
          if (sr.getErrorCode() == ErrorCode.ERROR_CANNOT_DELETE_OBJECT)
          {
            responses = deleteIndividually(objects);
          }
        }
      }
    }
    catch (ServiceException e)
    {
      // With fallback off or any other error code, the exception is rethrown unchanged.
      if (useFallback && ErrorMapper.getResponseError(e) == ErrorCode.ERROR_CANNOT_DELETE_OBJECT)
      {
        responses = deleteIndividually(objects);
      }
      else
        throw e;
    }

    return responses;

  }


  /**
   * Passes each id to store.applyOperation in list order, then returns a new empty list, so after
   * a fallback the caller gets no per-item responses.
   */
  protected List<ServiceResponse> deleteIndividually(List<ItemId> objects)
  {
    for (ItemId id : objects)
    {
      store.applyOperation(id);
    }
    return new ArrayList<ServiceResponse>();
  }
}
