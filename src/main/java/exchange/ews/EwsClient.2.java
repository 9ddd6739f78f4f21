package exchange.ews;

import codec.ExposedByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import parsing.XmlStreamReaderFactory;
import xml.XmlReader;

/**
 * Client class for communicating with an Exchange service.
 *
 */
public class EwsClient {
	private String serverUrl;

	private DefaultHttpClient httpClient;
	private ClientConnectionManager connectionManager;

	private ExchangeVersion exchangeVersion = ExchangeVersion.EXCHANGE_2010_SP1;
	private boolean closed = false;

	/**
	 * Builds and posts one UpdateItem request for all changes. Null or empty changes still send an
	 * UpdateItem, with no ItemChanges element when the list is empty. Only a lone error response
	 * is thrown; with several responses each item's result, errors included, goes back to the
	 * caller.
	 */
	private List<EmptyItemResponse> updateItems(List<ItemChanges> changes, ConflictResolutionMode conflict, SaveMode save, SendInvitationsOrCancellationsMode send, FolderId saveFolder, boolean suppressUnreadReceipts) throws ServiceException
    {
        InputStream response = null;
        StringBuilder soapRequest = null;
        
        try {
            
            String conflictAttr = " ConflictResolution=\"" + EnumConverter.toConflictResolutionString(conflict) + "\"";
            conflictAttr += " MessageDisposition=\"" + EnumConverter.toSaveModeString(save) + "\"";
            conflictAttr += " SendMeetingInvitationsOrCancellations=\"" + EnumConverter.toSendMeetingInvitationsString(send) + "\"";
            
            // The test uses enum declaration order and is strict, so EXCHANGE_2013 itself and the
            // default EXCHANGE_2010_SP1 never send SuppressReadReceipts.
            if ((suppressUnreadReceipts) && (exchangeVersion.ordinal() > ExchangeVersion.EXCHANGE_2013.ordinal()))
            {
                conflictAttr += " SuppressReadReceipts=\"true\"";
            }
            
            soapRequest = this.beginSoapEnvelope();
            soapRequest.append("<UpdateItem" + conflictAttr + " xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
           
            if (saveFolder != null)
            {
                soapRequest.append("<SavedItemFolderId>");
                saveFolder.writeToXml(soapRequest);
                soapRequest.append("</SavedItemFolderId>");
            }
           
            // The item changes write themselves to a byte stream, so the header built so far is
            // moved there first, encoded as UTF-8, to keep the elements in order.
            ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
            stream.write(soapRequest.toString().getBytes(StandardCharsets.UTF_8));
          
            // From here the request exists only in the stream, so the request text passed to the
            // exceptions below is empty.
            soapRequest.setLength(0);
            if (changes.size() > 0)
            {
                stream.write("<ItemChanges>".getBytes(StandardCharsets.UTF_8));
                for (int i = 0; i < changes.size(); i++)
                {
                    changes.get(i).writeToXml(stream);
                }
              
                stream.write("</ItemChanges>".getBytes(StandardCharsets.UTF_8));
           
            }
            stream.write("</UpdateItem>".getBytes(StandardCharsets.UTF_8));
           

            response = postSoapRequest(stream);
                       
            logResponse(response);
                     
            List<EmptyItemResponse> responseItems = parseResponseMessages(response, "UpdateItemResponseMessage");

            // Exactly one response in error is taken as a failure of the whole call.
            if ((responseItems.size() == 1) && (responseItems.get(0).getResponseClass() == ResponseClass.ERROR))
            {
                throw new ServiceException(
                    EnumConverter.toErrorCodeString(responseItems.get(0).getErrorCode()),
                    responseItems.get(0).getMessageText(),
                    responseItems.get(0).getErrorDetails(),
                    soapRequest.toString(),
                    responseItems.get(0).getErrorInfo());
            }
                    
            return responseItems;
            
        } catch (ServiceException e) {
            // Rethrown as is so the generic catch below does not wrap it a second time.
            throw e;

        }catch(Exception ex)
        {
        	throw new ServiceException(ex.getMessage(), ex, soapRequest != null ? soapRequest.toString() : null);
        }
        finally
        {
            // An IOException thrown here replaces any exception already leaving the try block and
            // skips the shutdown below.
            if (response != null)
            {
                try
                {
                	response.close();
                }
                catch(IOException ex)
                {
                	throw new ServiceException(ex.getMessage(), ex, soapRequest != null ? soapRequest.toString() : null);
                }
            }

            // Without a separate connection manager, the connections opened for this call are shut
            // down once it ends.
            if ((httpClient != null) && (connectionManager == null))
            {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
	
	/**
	 * Streams the response once. Each response message gets the ServerVersionInfo read last before
	 * it, or null if none came first. A response with no matching element yields an empty list,
	 * not an error.
	 */
	private static List<CreateAttachmentResponse> parseCreateAttachmentResponses(InputStream inputStream)
	{
	    ServerVersionInfo serverVersion = null;
	    List<CreateAttachmentResponse> responses = new ArrayList<CreateAttachmentResponse>();

	    XmlReader reader = new XmlStreamReaderFactory().createReader(inputStream);
	    
	    while(reader.hasNext() && reader.next() >0)
	    {
	        // Read the ServerVersionInfo node here so that we have it to pass to CreateAttachmentResponse.
	        if (reader.isStartElement() &&
	            reader.getLocalName() != null &&
	            reader.getNamespaceURI() != null &&
	            reader.getLocalName().equals("ServerVersionInfo") &&
	            reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            serverVersion = new ServerVersionInfo(reader);
	            // Skips the message check for this element, which lies in the types namespace.
	            continue;
	        }

	        if (reader.isStartElement() &&
	            reader.getLocalName() != null &&
	            reader.getNamespaceURI() != null &&
	            reader.getLocalName().equals("CreateAttachmentResponseMessage")
	            && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))
	        {
	            CreateAttachmentResponse ni = new CreateAttachmentResponse(reader);
	            ni.serverVersionInfo = serverVersion;

	            responses.add(ni);
	        }
	    }
	  
	    return responses;
	}
	
	/**
	 * Same scan as parseCreateAttachmentResponses, matching FindItemResponseMessage elements.
	 */
	private static List<FindResults> parseFindItemResponses(InputStream inputStream)
	{
	    ServerVersionInfo serverVersion = null;
	    List<FindResults> responses = new ArrayList<FindResults>();

	    XmlReader reader = new XmlStreamReaderFactory().createReader(inputStream);
	    
	    
	    while(reader.hasNext() && reader.next() >0)
	    {	
	        // Read the ServerVersionInfo node here so that we have it to pass to FindResults.
	        if (reader.isStartElement() &&
	            reader.getLocalName() != null &&
	            reader.getNamespaceURI() != null &&
	            reader.getLocalName().equals("ServerVersionInfo") &&
	            reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            serverVersion = new ServerVersionInfo(reader);
	            continue;
	        }

	        if (reader.isStartElement() &&
	            reader.getLocalName() != null &&
	            reader.getNamespaceURI() != null &&
	            reader.getLocalName().equals("FindItemResponseMessage")
	            && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))
	        {
	            FindResults ni = new FindResults(reader);
	            ni.serverVersionInfo = serverVersion;

	            responses.add(ni);
	        }
	    }
	  
	    return responses;
	}
	
	/**
	 * Same scan, matching the given element name in the messages namespace and passing that name
	 * on to each FolderUpdateResult.
	 */
	private static List<FolderUpdateResult> parseGetFolderResponses(InputStream inputStream, String expectedRootElementName)
	{
	    ServerVersionInfo serverVersion = null;
	    List<FolderUpdateResult> responses = new ArrayList<FolderUpdateResult>();

	    XmlReader reader = new XmlStreamReaderFactory().createReader(inputStream);
	    
	    while(reader.hasNext() && reader.next() >0)
	    {
	        // Read the ServerVersionInfo node here so that we have it to pass to FolderUpdateResult.
	        if (reader.isStartElement() &&
	            reader.getLocalName() != null &&
	            reader.getNamespaceURI() != null &&
	            reader.getLocalName().equals("ServerVersionInfo") &&
	            reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            serverVersion = new ServerVersionInfo(reader);
	            continue;
	        }

	        if (reader.isStartElement() &&
	            reader.getLocalName() != null &&
	            reader.getNamespaceURI() != null &&
	            reader.getLocalName().equals(expectedRootElementName)
	            && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))
	        {
	            FolderUpdateResult ni = new FolderUpdateResult(reader, expectedRootElementName);
	            ni.setServerVersionInfo(serverVersion);

	            responses.add(ni);
	        }
	    }
	   
	    return responses;
	}
	
	  /// <summary>
    /// Creates the given response items without sending meeting messages
    /// </summary>
    /// <param name="responses">List of DeclineItemResponse objects to create.</param>
    /// <param name="saveMode">Item disposition</param>
    /// <param name="savedItemsFolderId">Folder for processed items</param>
    /// <returns>A list of EmptyItemResponse objects representing the result.</returns>

	private List<EmptyItemResponse> updateItemsNoSend(List<DeclineItemResponse> responses, SaveMode saveMode, FolderId savedItemsFolderId)
    {
        // The elements are copied into a new list because a List<DeclineItemResponse> cannot be
        // passed where a List<EwsContact> is expected.
        List<EwsContact> contacts = new ArrayList<EwsContact>();
		for (int i = 0; i < responses.size(); i++)
		{
			contacts.add(responses.get(i));
		}
		// SEND_TO_NONE is the reason this differs from a plain create call.
		return createItems(contacts,
		savedItemsFolderId,
		saveMode,
		MeetingSendMode.SEND_TO_NONE);
    }
	
	/**
	 * Same scan as parseGetFolderResponses, building an EmptyItemResponse for each match.
	 */
	private static List<EmptyItemResponse> parseResponseMessages(InputStream inputStream, String expectedRootElementName)
	{
	    ServerVersionInfo serverVersion = null;
	    List<EmptyItemResponse> responses = new ArrayList<EmptyItemResponse>();

	    XmlReader reader = new XmlStreamReaderFactory().createReader(inputStream);
	    
	    while(reader.hasNext() && reader.next() >0)
	    {
	        // Read the ServerVersionInfo node here so that we have it to pass to EmptyItemResponse.
	        if (reader.isStartElement() &&
	            reader.getLocalName() != null &&
	            reader.getNamespaceURI() != null &&
	            reader.getLocalName().equals("ServerVersionInfo") &&
	            reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            serverVersion = new ServerVersionInfo(reader);
	            continue;
	        }

	        if (reader.isStartElement() &&
	            reader.getLocalName() != null &&
	            reader.getNamespaceURI() != null &&
	            reader.getLocalName().equals(expectedRootElementName)
	            && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))
	        {
	            EmptyItemResponse ni = new EmptyItemResponse(reader, expectedRootElementName);
	            ni.setServerVersionInfo(serverVersion);

	            responses.add(ni);
	        }
	    }
	   
	    return responses;
	}
	
	/**
	 * Same scan, building a generic ServiceResponse for each match.
	 */
	private static List<ServiceResponse> parseResponseMessageList(InputStream inputStream, String expectedRootElementName)
	{
	    ServerVersionInfo serverVersion = null;
	    List<ServiceResponse> responses = new ArrayList<ServiceResponse>();

	    XmlReader reader = new XmlStreamReaderFactory().createReader(inputStream);
	    while(reader.hasNext() && reader.next() >0)
	    {	
	        // Read the ServerVersionInfo node here so that we have it to pass to ServiceResponse.
	        if (reader.isStartElement() &&
	            reader.getLocalName() != null &&
	            reader.getNamespaceURI() != null &&
	            reader.getLocalName().equals("ServerVersionInfo") &&
	            reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            serverVersion = new ServerVersionInfo(reader);
	            continue;
	        }

	        if (reader.isStartElement() &&
	            reader.getLocalName() != null &&
	            reader.getNamespaceURI() != null &&
	            reader.getLocalName().equals(expectedRootElementName)
	            && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))
	        {
	            ServiceResponse ni = new ServiceResponse(reader, expectedRootElementName);
	            ni.serverVersionInfo = serverVersion;

	            responses.add(ni);
	        }
	    }
	   
	    return responses;
	}
	
	 /// <summary>
    /// Delete attachments
    /// </summary>
    /// <param name="attachmentIds">Ids of the attachments to delete</param>
    /// <returns>Id of the root item</returns>

	private ItemId deleteAttachments(List<String> attachmentIds) throws ServiceException
	{
	    // An empty list is not rejected and sends an empty AttachmentIds element.
	    if (attachmentIds == null)
	    {
	        throw new IllegalArgumentException("attachmentIds is null.");
	    }

	    InputStream responseStream = null;
	    StringBuilder requestStr = null;

	    try
	    {
	        requestStr = this.beginSoapEnvelope();
	        requestStr.append("<DeleteAttachment xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	        requestStr.append("<AttachmentIds>");
	        for (int i=0; i<attachmentIds.size(); i++)
	        {
	            requestStr.append("<t:AttachmentId Id=\"");
	            // Each id is encoded because it is written inside a quoted XML attribute.
	            requestStr.append(DateTimeConverter.encodeAttributeValue(attachmentIds.get(i)));
	            requestStr.append("\"/>");
	        }
	        requestStr.append("</AttachmentIds>");
	        requestStr.append("</DeleteAttachment>");

	        responseStream = this.toRequestStream(requestStr);

	        logResponse(responseStream);

	        DeleteAttachmentResponseParser items = new DeleteAttachmentResponseParser(responseStream);

	        // Only the top-level response class is checked; on success only the root item id is
	        // returned.
	        if (items.getResponseClass() != ResponseClass.ERROR)
	        {
	            return items.getRootItemId();
	        }
	        else
	        {
	            throw new ServiceException(
	                EnumConverter.toErrorCodeString(items.getErrorCode()),
	                items.getMessageText(),
	                items.getErrorDetails(),
	                requestStr.toString(),
	                items.getErrorInfo());
	        }
	    }
	    catch (ServiceException ex)
	    {
	        throw ex;
	    }
	    catch (Exception ex)
	    {
	        throw new ServiceException(
	            ex.getMessage(),
	            ex,
	            requestStr != null ? requestStr.toString() : null);
	    }
	    finally
	    {
	        if (responseStream != null)
	        {
	        	try
		        {
		        	responseStream.close();
		        }
		        catch(IOException ex)
		        {
		        	throw new ServiceException(ex.getMessage(), ex, requestStr != null ? requestStr.toString() : null);
		        }
	        }

	        // Shuts down per-call connections only when no connection manager is held, as in
	        // updateItems.
	        if (httpClient != null && connectionManager == null)
	        {
	            httpClient.getConnectionManager().shutdown();
	        }
	    }
	}
	
	/// <summary>
    /// Remove delegates for a mailbox
    /// </summary>
    /// <param name="mailbox">Primary mailbox</param>
    /// <param name="userIds">Users to remove</param>
    /// <returns>Delegate response object</returns>

	private DelegateResponse removeDelegates(EmailAddress mailbox, List<DelegateUserId> userIds) throws ServiceException
	{
	    // Null arguments fail before anything is sent; an empty userIds list still sends an empty
	    // UserIds element.
	    if (mailbox == null)
	    {
	        throw new IllegalArgumentException("mailbox is null");
	    }
	    if (userIds == null)
	    {
	        throw new IllegalArgumentException("users is null");
	    }

	    InputStream responseStream = null;
	    StringBuilder requestStr = null;

	    try
	    {
	        requestStr = this.beginSoapEnvelope();
	        requestStr.append("<RemoveDelegate xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	        mailbox.writeToXml(requestStr, "Mailbox");
	        requestStr.append("<UserIds>");
	        for (int i=0; i<userIds.size(); i++)
	        {
	            userIds.get(i).writeToXml(requestStr);
	        }
	        requestStr.append("</UserIds>");
	        requestStr.append("</RemoveDelegate>");

	        responseStream = this.toRequestStream(requestStr);

	        logResponse(responseStream);

	        DelegateResponse delegateResponse = new DelegateResponse(responseStream, "RemoveDelegateResponse");

	        // Errors are checked at two levels: the whole response, then a lone per-user response.
	        // With several user responses, errors stay inside the returned object.
	        if (delegateResponse.getResponseClass() != ResponseClass.ERROR)
	        {
	            if (delegateResponse.getDelegateUserResponses().size() == 1 && ((DelegateUserResponse) delegateResponse.getDelegateUserResponses().get(0)).getResponseClass() == ResponseClass.ERROR)
	            {
	                // The error info comes from the top-level response, while the code, message
	                // and details come from the single user response.
	                throw new ServiceException(
	                    EnumConverter.toErrorCodeString(((DelegateUserResponse) delegateResponse.getDelegateUserResponses().get(0)).getErrorCode()),
	                    ((DelegateUserResponse) delegateResponse.getDelegateUserResponses().get(0)).getMessageText(),
	                    ((DelegateUserResponse) delegateResponse.getDelegateUserResponses().get(0)).getErrorDetails(),
	                    requestStr.toString(),
	                    delegateResponse.getErrorInfo());
	            }
	            else
	            {
	                return delegateResponse;
	            }
	        }
	        else
	        {
	            throw new ServiceException(
	                EnumConverter.toErrorCodeString(delegateResponse.getErrorCode()),
		            delegateResponse.getMessageText(),
		            delegateResponse.getErrorDetails(),
		            requestStr.toString(),
		            delegateResponse.getErrorInfo());
	        }
	    }
	    catch (ServiceException ex)
	    {
	        throw ex;
	    }
	    catch (Exception ex)
	    {
	        throw new ServiceException(
	            ex.getMessage(),
	            ex,
	            requestStr != null ? requestStr.toString() : null);
	    }
	    finally
	    {
	        if (responseStream != null)
	        {
	        	try
		        {
		        	responseStream.close();
		        }
		        catch(IOException ex)
		        {
		        	throw new ServiceException(ex.getMessage(), ex, requestStr != null ? requestStr.toString() : null);
		        }
	        }

	        if (httpClient != null && connectionManager == null)
	        {
	            httpClient.getConnectionManager().shutdown();
	        }
	    }
	}
	
	private List<FolderUpdateResult> getFolders(List<FolderId> folders, FolderShape folderShape) throws ServiceException
	{
	    if (folders == null)
	    {
	        throw new IllegalArgumentException("folders is null.");
	    }

	    // An empty list fails here, before any request is built.
	    if (folders.size() == 0)
	    {
	        throw new IllegalArgumentException("folderId is not specified.");
	    }

	    // A null shape requests the default folder properties.
	    if (folderShape == null)
		{
			folderShape = new FolderShape(PropertyDefinition.getDefaultProperties());
		}

	    InputStream response = null;
	    StringBuilder soapRequest = null;

	    
	    try {
	    	soapRequest = this.beginSoapEnvelope();
	        soapRequest.append("<GetFolder xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	        // This runs before the shape is written so the request never names properties it has
	        // removed.
	        this.removeUnsupportedProperties(folderShape);
	        soapRequest.append(folderShape.toString());
	        // In GetFolder the shape goes before the folder ids.
	        appendFolderIds(soapRequest, folders);
	        soapRequest.append("</GetFolder>");

	        response = this.toRequestStream(soapRequest);

	        logResponse(response);

	        List<FolderUpdateResult> responseItems = parseGetFolderResponses(response, "GetFolderResponseMessage");

	        // As in updateItems, only a single error response is thrown; mixed results are
	        // returned.
	        if ((responseItems.size() == 1) && (responseItems.get(0).getResponseClass() == ResponseClass.ERROR))
	        {
	            throw new ServiceException(
	                EnumConverter.toErrorCodeString(responseItems.get(0).getErrorCode()),
	                responseItems.get(0).getMessageText(),
	                responseItems.get(0).getErrorDetails(),
	                soapRequest.toString(),
	                responseItems.get(0).getErrorInfo());
	        }

	        return responseItems;

	    } catch (ServiceException e) {
			throw e;
	    } catch (Exception ex) {
	    	throw new ServiceException(ex.getMessage(), ex, soapRequest != null ? soapRequest.toString() : null);
	    } finally {
			// Same cleanup as updateItems: a close failure replaces any pending exception and
			// skips the shutdown.
			if (response != null) {
				try {
					response.close();
				} catch (IOException ex) {
					throw new ServiceException(ex.getMessage(), ex, soapRequest != null ? soapRequest.toString() : null);
				}		    		
			}

			if ((httpClient != null) && (connectionManager == null)) {
				httpClient.getConnectionManager().shutdown();
			}		
		}
	}
}
