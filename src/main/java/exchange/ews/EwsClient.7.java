package exchange.ews;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Builds Exchange Web Services requests, sends them and reads their responses.
 */
public class EwsClient {
    private String configValue;
    private ClientOptions clientOptions;
    private DefaultHttpClient httpClient;
    /**
     * When this is null, each request method shuts down the httpClient's own connection manager
     * once it finishes.
     */
    private ClientConnectionManager connectionManager;
    private boolean initialized = false;
    private String serviceUrl;
    private String username;

    /**
     * Creates attachments on an existing item.
     *
     * @param attachments
     *            the attachments
     * @param parentItemId
     *            the parent item id
     * @return the response messages
     */
    private List<ResponseMessage> createAttachments(
            List<ServiceResponseBase> attachments, ItemId parentItemId){
        // Checked exceptions are passed on without being declared.
        try {
            InputStream ewsHttpWebResponse = null;
            StringBuilder xmlRequestDoc = null;
            try {
                xmlRequestDoc = beginSoapEnvelope();
                xmlRequestDoc.append("<CreateAttachment " +
                        "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
                        "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
                parentItemId.writeElement(xmlRequestDoc, "ParentItemId");
                xmlRequestDoc.append("<Attachments>");
                for (int i = 0; i < attachments.size(); ++i) {
                    attachments.get(i).appendXml(xmlRequestDoc);
                }
                xmlRequestDoc.append("</Attachments>");
                xmlRequestDoc.append("</CreateAttachment>");
                ewsHttpWebResponse = toRequestStream(xmlRequestDoc);
                logResponse(ewsHttpWebResponse);
                List<ResponseMessage> responses = parseCreateAttachmentResponses(ewsHttpWebResponse);
                // Only a lone response that is an error is turned into an exception. With two or
                // more responses, each error stays in the returned list for the caller to check.
                // An empty list is returned unchanged.
                if (responses.size() == 1 &&
                        responses.get(0).getResult() == ResponseClass.ERROR) {
                    throw new ServiceException(
                            EwsUtilities.errorCodeToString(responses.get(0).getErrorCode()),
                            responses.get(0).getErrorMessage(),
                            responses.get(0).getErrorDetail(),
                            xmlRequestDoc.toString(),
                            responses.get(0).getErrorProperties());
                }
                return responses;
            } catch(ServiceException e) {
                // A ServiceException built from a server error is passed on as it is. Without this
                // catch, the Exception catch below would wrap it a second time and hide its error
                // code.
                throw e;
            } catch (Exception e) {
                // xmlRequestDoc is null only when beginSoapEnvelope itself failed. In that case
                // the exception carries no request text.
                throw new ServiceException(
                        e.getMessage(), e, xmlRequestDoc != null ? xmlRequestDoc.toString() : null);
            } finally {
                // The stream is closed before the connection manager is shut down, so the response
                // is released while its connection still exists.
                if (ewsHttpWebResponse != null) {
                    try {
                        ewsHttpWebResponse.close();
                    } catch (IOException e) {
                        // An exception thrown here replaces whatever the try block was returning
                        // or throwing. xmlRequestDoc cannot be null at this point, because the
                        // stream is only assigned after the request was built.
                        throw new ServiceException(
                                e.getMessage(), e, xmlRequestDoc.toString());
                    }
                }
                // Runs after every call on this path, success or failure. When no
                // connectionManager has been set, the client's own manager is shut down here. If
                // closing the stream threw above, this step is skipped because that exception
                // leaves the finally block first.
                if (httpClient != null && connectionManager == null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Gets the streaming events for the specified subscriptionIds.
     * @param subscriptionIds Array of subscriptions to get events for.
     * @param timeout Connection timeout; values outside 1 to 30 are replaced by 30.
     * @return The stream containing get streaming events response.
     */
    private InputStream getStreamingEvents(List<String>subscriptionIds, int timeout){
        // Checked exceptions leave through rethrow, the same way as in createAttachments.
        try {
            // This check sits outside the inner try, so the exception reaches rethrow directly
            // instead of being wrapped in a ServiceException with the request text.
            if (subscriptionIds == null) {
                throw new IllegalArgumentException("subscriptionIds is null.");
            }

            // A value outside 1..30 becomes 30. For example, 0 becomes 30 and 45 becomes 30, while
            // 10 stays 10.
            if (timeout < 1 || timeout > 30) {
                timeout = 30;
            }
            StringBuilder xmlRequestDoc = null;
            try {
                xmlRequestDoc = beginSoapEnvelope();
                xmlRequestDoc.append("<GetStreamingEvents xmlns=\"" +
                        "http://schemas.microsoft.com/exchange/services/2006/messages" +
                        "\" xmlns:t=\"" +
                        "http://schemas.microsoft.com/exchange/services/2006/types\">");
                xmlRequestDoc.append("<SubscriptionIds>");
                // Each id is XML-escaped before it is inserted. An empty list still sends an empty
                // SubscriptionIds element.
                for (int i = 0; i < subscriptionIds.size(); i++) {
                    xmlRequestDoc.append("<t:SubscriptionId>").
                            append(DateTimeConverter.encodeXml(subscriptionIds.get(i))).
                            append("</t:SubscriptionId>");
                }
                xmlRequestDoc.append("</SubscriptionIds>");
                xmlRequestDoc.append("<ConnectionTimeout>").
                        append(timeout).
                        append("</ConnectionTimeout>");
                xmlRequestDoc.append("</GetStreamingEvents>");

                // This method has no finally, so nothing here closes the returned stream or shuts
                // down the connection manager. The caller owns the open stream and must close it.
                InputStream ewsHttpWebResponse = buildRequestStream(xmlRequestDoc, false);
                logResponse(ewsHttpWebResponse);
                return ewsHttpWebResponse;
            } catch(ServiceException e) {
                throw e;
            } catch(Exception e) {
                throw new ServiceException(
                        e.getMessage(), e, xmlRequestDoc != null ? xmlRequestDoc.toString() : null);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Updates the delegate user.
     *
     * @param mailbox          The mailbox to which delegates are updated.
     * @param delegateUsers    The users to add as delegates.
     * @param meetingRequestsDeliveryScope Indicates how meeting requests
     *                            should be delivered to delegate users.
     * @return Delegate Users response collection
     */
    private DelegateResponse updateDelegate(EmailAddress mailbox,
                               List<DelegateUser> delegateUsers,
                               MeetingRequestDelivery meetingRequestsDeliveryScope) {
        try {
            if (mailbox == null) {
                throw new IllegalArgumentException("mailbox is null");
            }
            if (delegateUsers == null) {
                throw new IllegalArgumentException("delegateUsers is null");
            }
            InputStream ewsHttpWebResponse = null;
            StringBuilder xmlRequestDoc = null;
            try {
                xmlRequestDoc = beginSoapEnvelope();
                xmlRequestDoc.append("<UpdateDelegate " +
                        "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
                        "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
                mailbox.appendElement(xmlRequestDoc, "Mailbox");
                xmlRequestDoc.append("<DelegateUsers>");
                for (int i = 0; i < delegateUsers.size(); i++) {
                    delegateUsers.get(i).writeXml(xmlRequestDoc);
                }
                xmlRequestDoc.append("</DelegateUsers>");
                // With NONE, the DeliverMeetingRequests element is left out of the request
                // entirely.
                if (meetingRequestsDeliveryScope != MeetingRequestDelivery.NONE) {
                    xmlRequestDoc.append("<DeliverMeetingRequests>");
                    xmlRequestDoc.append(EwsUtilities.
                            deliveryScopeToString(meetingRequestsDeliveryScope));
                    xmlRequestDoc.append("</DeliverMeetingRequests>");
                }
                xmlRequestDoc.append("</UpdateDelegate>");
                ewsHttpWebResponse = toRequestStream(xmlRequestDoc);
                logResponse(ewsHttpWebResponse);
                DelegateResponse response = new DelegateResponse(ewsHttpWebResponse,
                        "UpdateDelegateResponse");
                // An error on the whole response is checked before the per-user check below.
                if (response.getResult() == ResponseClass.ERROR) {
                    throw new ServiceException(
                            EwsUtilities.errorCodeToString(response.getErrorCode()),
                            response.getErrorMessage(),
                            response.getErrorDetail(),
                            xmlRequestDoc.toString(),
                            response.getErrorProperties());
                }
                // This is reached only when the overall result is not an error. A single delegate
                // entry that failed is then raised as an exception, while several entries are
                // returned with their own results.
                if (response.getResult() != ResponseClass.ERROR &&
                        response.getDelegateUserResponses().size() == 1 &&
                        ((DelegateUserResponse) response.getDelegateUserResponses().get(0)).getResult() ==
                                ResponseClass.ERROR) {
                    throw new ServiceException(
                            EwsUtilities.errorCodeToString(
                                    ((DelegateUserResponse) response.getDelegateUserResponses().get(0)).getErrorCode()),
                            ((DelegateUserResponse) response.getDelegateUserResponses().get(0)).getErrorMessage(),
                            ((DelegateUserResponse) response.getDelegateUserResponses().get(0)).getErrorDetail(),
                            xmlRequestDoc.toString(),
                            response.getErrorProperties());
                }
                return response;
            } catch(ServiceException e){
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e.getMessage(),
                        e, xmlRequestDoc != null ? xmlRequestDoc.toString() : null);
            } finally {
                if (ewsHttpWebResponse != null) {
                    try {
                        ewsHttpWebResponse.close();
                    } catch (IOException e) {
                        throw new ServiceException(e.getMessage(),
                                e, xmlRequestDoc.toString());
                    }
                }
                if (httpClient != null && connectionManager == null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Gets user availability information.
     *
     * @param mailboxData       User for which to get availability information.
     * @param timeWindow        Time window during which to retrieve availability information.
     * @param options        Options for retrieving the availability data
     * @return User availability information
     */
    private UserAvailabilityResponse getUserAvailability(
            List<MailboxData> mailboxData,
            TimeWindow timeWindow,
            AvailabilityOptions options,
            ServiceRequestObject requestObject)
    {
        try {
            InputStream ewsHttpWebResponse = null;
            StringBuilder xmlRequestDoc = null;
            try{
                xmlRequestDoc = beginSoapEnvelope();
                xmlRequestDoc.append("<GetUserAvailabilityRequest " +
                        "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
                        "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

                // timeWindow is optional; when it is null, no time window is written.
                if (timeWindow != null){
                    timeWindow.serialize(xmlRequestDoc);
                }

                xmlRequestDoc.append("<MailboxDataArray>");

                // A null mailboxData throws here inside the try, so it surfaces as a
                // ServiceException that carries the partly built request.
                for (int i = 0; i < mailboxData.size(); ++i) {
                    // Each entry's toString() output is inserted as-is, so it must already be the
                    // element's XML.
                    xmlRequestDoc.append(mailboxData.get(i).toString());
                }

                xmlRequestDoc.append("</MailboxDataArray>");

                // options is optional; when it is null, no options are written.
                if (options != null) {
                    options.appendTo(xmlRequestDoc);
                }
                xmlRequestDoc.append("</GetUserAvailabilityRequest>");

                ewsHttpWebResponse = toRequestStream(xmlRequestDoc);
                logResponse(ewsHttpWebResponse);

                UserAvailabilityResponse response =
                        new UserAvailabilityResponse(ewsHttpWebResponse);

                // A single response that is an error fails the whole request.
                if (response.getAttendeeResponses().size() == 1 &&
                        ((AttendeeAvailability) response.getAttendeeResponses().get(0)).getResult() ==
                        ResponseClass.ERROR) {
                    throw new ServiceException(
                            EwsUtilities.errorCodeToString(
                                    ((AttendeeAvailability) response.getAttendeeResponses().get(0)).getErrorCode()),
                            ((AttendeeAvailability) response.getAttendeeResponses().get(0)).getErrorMessage(),
                            ((AttendeeAvailability) response.getAttendeeResponses().get(0)).getErrorDetail(),
                            xmlRequestDoc.toString(),
                            ((AttendeeAvailability) response.getAttendeeResponses().get(0)).getErrorProperties());
                }
                // A suggestions error fails the call only when there are no attendee responses at
                // all. Otherwise the response is returned and the error stays inside it.
                if (response.getAttendeeResponses().size() == 0 &&
                        response.getSuggestionsResponse() != null &&
                        response.getSuggestionsResponse().getResult() == ResponseClass.ERROR) {
                    throw new ServiceException(
                            EwsUtilities.errorCodeToString(
                                    response.getSuggestionsResponse().getErrorCode()),
                            response.getSuggestionsResponse().getErrorMessage(),
                            response.getSuggestionsResponse().getErrorDetail(),
                            xmlRequestDoc.toString(),
                            response.getSuggestionsResponse().getErrorProperties());
                }
                return response;
            }catch(ServiceException e){
                throw e;
            }catch (Exception e) {
                throw new ServiceException(e.getMessage(), e,
                        xmlRequestDoc != null ? xmlRequestDoc.toString() : null);
            }finally {
                if (ewsHttpWebResponse != null) {
                    try {
                        ewsHttpWebResponse.close();
                    } catch (IOException e) {
                        throw new ServiceException(e.getMessage(),
                                e, xmlRequestDoc.toString());
                    }
                }
                if (httpClient != null && connectionManager == null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Internal method to create folders.
     *
     * @param folders  The folders.
     * @param parentFolderId The Id of the folder in which to create this folder.
     * @return Response to the action.
     */
    private  List<FolderUpdateResult> createFolder(List<Folder> folders, FolderId parentFolderId) {
        try {
            StringBuilder xmlRequestDoc = null;
            InputStream ewsHttpWebResponse = null;
            try{
                xmlRequestDoc = beginSoapEnvelope();
                xmlRequestDoc.append("<CreateFolder " +
                        "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
                        "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
                xmlRequestDoc.append("<ParentFolderId>");
                // A null parentFolderId fails here and is reported as a ServiceException that
                // holds the partial request.
                parentFolderId.appendXmlTo(xmlRequestDoc);
                xmlRequestDoc.append("</ParentFolderId>");
                writeFolders(xmlRequestDoc, folders);
                xmlRequestDoc.append("</CreateFolder>");
                ewsHttpWebResponse = toRequestStream(xmlRequestDoc);
                logResponse(ewsHttpWebResponse);
                // The element name tells the shared folder parser which response messages to read.
                List<FolderUpdateResult> response= parseGetFolderResponses(
                        ewsHttpWebResponse, "CreateFolderResponseMessage");
                if (response.size() == 1 &&
                        response.get(0).getResult() == ResponseClass.ERROR) {
                    throw new ServiceException(
                            EwsUtilities.errorCodeToString(
                                    response.get(0).getErrorCode()),
                            response.get(0).getErrorMessage(),
                            response.get(0).getErrorDetail(),
                            xmlRequestDoc.toString(),
                            response.get(0).getErrorProperties());
                }

                return response;
            }catch(ServiceException e){
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e.getMessage(), e,
                        xmlRequestDoc != null ? xmlRequestDoc.toString() : null);
            }finally {
                if (ewsHttpWebResponse != null) {
                    try {
                        ewsHttpWebResponse.close();
                    } catch (IOException e) {
                        throw new ServiceException(e.getMessage(),
                                e, xmlRequestDoc.toString());
                    }
                }
                if (httpClient != null && connectionManager == null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Creates multiple items.
     *
     * @param items          The items to create.
     * @param savedItemFolderId  The Id of the folder in which to save the item.
     * @return The create item responses.
     */
    public List<EmptyItemResponse> createItems(
            List<EwsContact> items,
            FolderId savedItemFolderId) {
        // Items are saved only and no invitations are sent.
        return createItemsWithOptions(items, savedItemFolderId,
                SaveMode.SAVE_ONLY,
                SendInvitationsMode.SEND_TO_NONE);
    }

    /**
     * Gets the category list of a folder.
     *
     * @return The Category list
     */
    public CategoryList getFolder(FolderId id) {
        // This returns the folder's category list, not the folder itself.
        CategoryList list = getCategories(id);
        return list;
    }

    public String getServerVersion() {
        return serviceUrl;
    }

    /**
     * Gets a folder id for a folder with a field change.
     *
     * @return The resulting folder id
     */
    public FolderId getFolderWith(FolderId id, FieldChange update) {
        // The id and the field change are combined into one FolderChange for the lookup.
        return getParentFolder(new FolderChange(id, update));
    }

    public List<EmptyItemResponse> createItemsWithOptions(
            List<EwsContact> items,
            FolderId savedItemFolderId,
            SaveMode messageDisposition,
            SendInvitationsMode sendInvitationsMode) {
        return sendCreateItemsRequest(items, savedItemFolderId, messageDisposition, sendInvitationsMode);
    }

    /**
     * Gets a user configuration.
     *
     * @param id             ID
     * @param userConfigurationProperties the user configuration properties
     * @return the user configuration response
     */
    public GetUserConfigurationResponse getServiceResponse(
            UserConfigurationName id,
            DataKind userConfigurationProperties){
        return getUserConfiguration(id, userConfigurationProperties);
    }

    /**
     * Creates an item.
     *
     * @param item The item to create.
     * @return The id of the created item.
     */
    public ItemId createItem(EwsContact item) {
        // The null folder id is passed on unchanged as the saved item folder.
        return createItemInFolder(item, null);
    }

    public Contact getItem(String id) {
        return getItemWithProperties(
                id,
                new PropertySet(ContactFields.defaultFields()));
    }

    public List<EmptyItemResponse> createItemsWithResolution(
            List<ItemChanges> items,
            ResolveMode conflictResolutionMode,
            SaveMode messageDispositionMode,
            MeetingSendMode sendInvitationsOrCancellationsMode,
            FolderId savedItemFolderId) {
        // Read receipts are never suppressed on this path.
        return createItemsInternal(items,
                conflictResolutionMode,
                messageDispositionMode,
                sendInvitationsOrCancellationsMode,
                savedItemFolderId,
                false);
    }

    public String getUserAgent() {
        return username;
    }

    /**
     * Internal method to create multiple items.
     *
     *
     * @param items                       The list of items to create.
     * @param conflictResolutionMode      The conflict resolution mode.
     * @param messageDispositionMode      The message disposition mode.
     * @param sendInvitationsOrCancellationsMode
     *            The send invitations or cancellations mode.
     * @param savedItemFolderId               The saved item folder id.
     * @param suppressReadReceipt         True is read receipt should be suppressed.
     * @return Creation response.
     */
    public List<EmptyItemResponse> createItemsInternal(
            List<ItemChanges> items,
            ResolveMode conflictResolutionMode,
            SaveMode messageDispositionMode,
            MeetingSendMode sendInvitationsOrCancellationsMode,
            FolderId savedItemFolderId,
            boolean suppressReadReceipt){
        return updateItems(
                items,
                conflictResolutionMode,
                messageDispositionMode,
                sendInvitationsOrCancellationsMode,
                savedItemFolderId,
                suppressReadReceipt);

    }

    /**
     * Creates an item.
     *
     * @param item             The item to create.
     * @param savedItemFolder  The Id of the folder in which to save this item.
     * @return The id of the created item.
     */
    public ItemId createItemInFolder(EwsContact item, FolderId savedItemFolder) {
        // The same defaults as createItems apply: save only, with no invitations.
        return createItemWithOptions(
                item,
                savedItemFolder,
                SaveMode.SAVE_ONLY,
                SendInvitationsMode.SEND_TO_NONE);
    }

    public Contact getItemWithProperties(String id, PropertySet propertySet) {
        return getContact(new ItemId(id), propertySet);
    }

    public ItemId createItemWithOptions(EwsContact item,
                                        FolderId savedItemFolderId,
                                        SaveMode messageDisposition,
                                        SendInvitationsMode sendInvitationsMode) {
        List<EwsContact> items = new ArrayList<>();
        items.add(item);
        // The single item is wrapped in a list, and the id comes from the first item of the first
        // response. An empty response or item list throws IndexOutOfBoundsException instead of
        // returning null.
        return ((EwsContact) createItemsWithOptions(items, savedItemFolderId,
                messageDisposition, sendInvitationsMode).get(0).getItems().get(0)).getId();
    }

    /**
     * Binds to an existing item of type Contact.
     *
     * @param id The Id of the contact to bind to.
     * @param propertySet The properties to load.
     * @return The contact
     */
    public Contact getContact(ItemId id, PropertySet propertySet) {
        // If the item found is not a Contact, this cast throws ClassCastException.
        return (Contact) getSingleItem(
                id,
                propertySet);
    }

    public List<EmptyItemResponse> createItemsWithSendMode(
            List<ItemChanges> items,
            MeetingSendMode messageDisposition)
    {
        // Conflicts are auto-resolved and items are saved only, with no saved item folder.
        return createItemsWithResolution(items, ResolveMode.AUTO_RESOLVE, SaveMode.SAVE_ONLY, messageDisposition, /*savedItemFolderId*/ null);
    }
}
