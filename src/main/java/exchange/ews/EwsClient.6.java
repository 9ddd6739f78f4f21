package exchange.ews;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * http通讯客户端
 */
public class EwsClient {
    private String m_serverUrl;
    private DefaultHttpClient m_httpClient;
    /**
     * When this is null the client owns its connection manager and shuts it down after every
     * request.
     */
    private ClientConnectionManager m_connectionManager;
    private boolean m_isClosed = false;
    private BasicHttpParams m_httpParams = new BasicHttpParams();

    /**
     * Builds and sends a GetServerTimeZones request. The stream and, when the client owns it, the
     * connection manager are released exactly once: in finally when parsing failed, after the try
     * when it succeeded.
     */
    private ServerTimeZonesResponse getServerTimeZones(
            List<String> timeZoneIds, boolean fullTimeZoneData) throws ServiceException {
        InputStream responseStream = null;
        StringBuilder requestBuilder = null;
        ServerTimeZonesResponse serviceResponse;
        boolean responseRead = false;

        try {
            // The attribute is always sent, with either "true" or "false" as its value.
            String returnFullTimeZoneData = "ReturnFullTimeZoneData=\"";
            if (fullTimeZoneData) {
                returnFullTimeZoneData += "true\"";
            } else {
                returnFullTimeZoneData += "false\"";
            }

            requestBuilder = beginSoapEnvelope();
            requestBuilder
                    .append("<GetServerTimeZones xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ");
            requestBuilder.append(returnFullTimeZoneData);
            requestBuilder.append(" >");

            // A null or empty list leaves out Ids entirely, so an empty Ids element is never sent.
            if (timeZoneIds != null && timeZoneIds.size() > 0) {
                requestBuilder.append("<Ids>");
                for (int i = 0; i < timeZoneIds.size(); i++) {
                    requestBuilder.append("<t:Id>");
                    requestBuilder
                            .append(DateTimeConverter.escapeXml(timeZoneIds.get(i)));
                    requestBuilder.append("</t:Id>");
                }

                requestBuilder.append("</Ids>");
            }

            requestBuilder.append("</GetServerTimeZones>");

            responseStream = toRequestStream(requestBuilder);
            logResponse(responseStream);

            serviceResponse = new ServerTimeZonesResponse(
                    responseStream);
            responseRead = true;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            // requestBuilder is null here when beginSoapEnvelope itself failed.
            throw new ServiceException(e.getMessage(), e,
                    requestBuilder != null ? requestBuilder.toString() : null);
        } finally {
            // A failed request still releases the stream and the connection
            if (!responseRead) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        throw new ServiceException(e.getMessage(), e,
                                requestBuilder != null ? requestBuilder.toString() : null);
                    }
                }
                // Shuts down only a connection manager the client owns. A manager held in
                // m_connectionManager is shared and stays open.
                if (this.m_httpClient != null && m_connectionManager == null) {
                    this.m_httpClient.getConnectionManager().shutdown();
                }
            }
        }

        // Only reached after a complete parse, so the response already holds everything it needs
        // and the stream can be closed before the error check.
        if (responseStream != null) {

            try {
                responseStream.close();
            } catch (IOException e) {
                throw new ServiceException(e.getMessage(), e,
                        requestBuilder.toString());
            }
        }
        if (this.m_httpClient != null && m_connectionManager == null) {
            this.m_httpClient.getConnectionManager().shutdown();
        }

        // A parsed response with class ERROR is turned into an exception only after the connection
        // has been released.
        if (serviceResponse.getResponseClass() == ResponseClass2.ERROR) {
            throw new ServiceException(
                    EnumConverter.errorCodeToString(serviceResponse.getErrorCode()),
                    serviceResponse.getMessageText(),
                    serviceResponse.getErrorDetail(),
                    requestBuilder.toString(),
                    serviceResponse.getErrorInfo());
        } else {
            return serviceResponse;
        }
    }

    /**
     * Copies the items into a contact list and creates them without sending meeting requests. A
     * null list throws NullPointerException.
     */
    private List<EmptyItemResponse> sendFoldersNoReply(
            List<CancelCalendarItemResponse> items, SaveMode saveMode,
            FolderId savedItemFolderId) {
        List<EwsContact> createItems = new ArrayList<EwsContact>();
        for (int i = 0; i < items.size(); i++) {
            createItems.add(items.get(i));
        }
        // createItems takes the folder before the save mode, which is the reverse of this method's
        // parameter order.
        return createItems(createItems, savedItemFolderId, saveMode,
                MeetingRequestDelivery.SEND_TO_NONE);
    }

    /**
     * Builds a SyncFolderItems request. The child elements are written in a fixed order:
     * properties, SyncFolderId, SyncState, Ignore, MaxChangesReturned, SyncScope.
     */
    private SyncFolderItemsResponse syncFolderItems(FolderId syncFolderId,
                                                    PropertySet itemProperties, String syncState,
                                                    List<ItemId> ignoredItemIds, int maxChangesReturned,
                                                    ItemTraversal itemTraversal) throws ServiceException {
        if (syncFolderId == null) {
            throw new IllegalArgumentException("folderId is null.");
        }
        Object itemPropertiesObj = itemProperties;
        // A null property set means all properties.
        if (itemPropertiesObj == null) {
            BasePropertySet basePropertySet = BasePropertySet.ALL_PROPERTIES;
            itemPropertiesObj = new PropertySet(basePropertySet);
        }

        PropertySet itemPropertiesPropertySet = (PropertySet) itemPropertiesObj;

        InputStream responseStream = null;
        StringBuilder requestBuilder = null;
        SyncFolderItemsResponse serviceResponse;
        boolean responseRead = false;

        try {
            requestBuilder = beginSoapEnvelope();

            requestBuilder
                    .append("<SyncFolderItems xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

            // Must run before toString so that its changes reach the serialized property set.
            removeUnsupportedProperties(itemPropertiesPropertySet.getProperties());
            requestBuilder.append(itemPropertiesPropertySet.toString());

            requestBuilder.append("<SyncFolderId>");
            syncFolderId.writeToXml(requestBuilder);
            requestBuilder.append("</SyncFolderId>");

            // A null sync state leaves out SyncState. Any other value, including an empty string,
            // is escaped and sent.
            if (syncState != null) {
                requestBuilder.append("<SyncState>");

                requestBuilder.append(DateTimeConverter.escapeXml(syncState));

                requestBuilder.append("</SyncState>");
            }

            // A null or empty ignore list leaves out the Ignore element.
            if (ignoredItemIds != null && ignoredItemIds.size() > 0) {
                requestBuilder.append("<Ignore>");
                for (int i = 0; i < ignoredItemIds.size(); i++) {

                    ignoredItemIds.get(i).writeToXml(requestBuilder);

                }
                requestBuilder.append("</Ignore>");
            }

            // Values outside 1..512 fall back to 512
            maxChangesReturned = maxChangesReturned < 1
                    || maxChangesReturned > 512 ? 512 : maxChangesReturned;

            // For example, 0 and 600 are sent as 512, while 100 is sent unchanged.
            requestBuilder.append("<MaxChangesReturned>");
            requestBuilder.append(maxChangesReturned);
            requestBuilder.append("</MaxChangesReturned>");

            // NONE leaves out SyncScope entirely.
            if (itemTraversal != ItemTraversal.NONE) {
                requestBuilder.append("<SyncScope>");

                requestBuilder.append(EnumConverter.itemTraversalToString(itemTraversal));

                requestBuilder.append("</SyncScope>");
            }

            requestBuilder.append("</SyncFolderItems>");

            responseStream = toRequestStream(requestBuilder);
            logResponse(responseStream);

            serviceResponse = new SyncFolderItemsResponse(
                    responseStream);
            responseRead = true;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e,
                    requestBuilder != null ? requestBuilder.toString() : null);
        } finally {
            // A failed request still releases the stream and the connection
            if (!responseRead) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        throw new ServiceException(e.getMessage(), e,
                                requestBuilder != null ? requestBuilder.toString() : null);
                    }
                }
                if (this.m_httpClient != null && m_connectionManager == null) {
                    this.m_httpClient.getConnectionManager().shutdown();
                }
            }
        }

        if (responseStream != null) {

            try {
                responseStream.close();
            } catch (IOException e) {
                throw new ServiceException(e.getMessage(), e,
                        requestBuilder.toString());
            }
        }
        if (this.m_httpClient != null && m_connectionManager == null) {
            this.m_httpClient.getConnectionManager().shutdown();
        }

        // The error check runs after the connection has been released, so the exception carries
        // the request text but no open stream.
        if (serviceResponse.getResponseClass() == ResponseClass2.ERROR) {
            throw new ServiceException(
                    EnumConverter.errorCodeToString(serviceResponse.getErrorCode()),
                    serviceResponse.getMessageText(),
                    serviceResponse.getErrorDetail(),
                    requestBuilder.toString(),
                    serviceResponse.getErrorInfo());
        } else {
            return serviceResponse;
        }
    }

    /**
     * Builds a ConvertId request. An empty sourceIds list still sends an empty SourceIds element.
     */
    private List<ConvertIdResponse> convertIds(List<ItemIdBase> sourceIds,
                                               ItemIdFormat destinationFormat) throws ServiceException {
        if (sourceIds == null) {
            throw new IllegalArgumentException("sourceIds is null.");
        }

        InputStream responseStream = null;
        StringBuilder requestBuilder = null;
        List<ConvertIdResponse> serviceResponse;
        boolean responseRead = false;

        try {
            String destinationFormatStr = "DestinationFormat=\"";
            destinationFormatStr += EnumConverter.itemIdFormatToString(destinationFormat);
            destinationFormatStr += "\"";

            requestBuilder = beginSoapEnvelope();

            // The DestinationFormat attribute comes before the namespace declarations on the same
            // start tag.
            requestBuilder
                    .append("<ConvertId " + destinationFormatStr
                            + " xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

            requestBuilder.append("<SourceIds>");
            for (int i = 0; i < sourceIds.size(); i++) {
                sourceIds.get(i).writeToXml(requestBuilder);
            }
            requestBuilder.append("</SourceIds>");

            requestBuilder.append("</ConvertId>");

            responseStream = toRequestStream(requestBuilder);
            logResponse(responseStream);

            serviceResponse = parseConvertIdResponses(responseStream);
            responseRead = true;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e,
                    requestBuilder != null ? requestBuilder.toString() : null);
        } finally {
            // A failed request still releases the stream and the connection
            if (!responseRead) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        throw new ServiceException(e.getMessage(), e,
                                requestBuilder != null ? requestBuilder.toString() : null);
                    }
                }
                if (this.m_httpClient != null && m_connectionManager == null) {
                    this.m_httpClient.getConnectionManager().shutdown();
                }
            }
        }

        if (responseStream != null) {

            try {
                responseStream.close();
            } catch (IOException e) {
                throw new ServiceException(e.getMessage(), e,
                        requestBuilder.toString());
            }
        }
        if (this.m_httpClient != null && m_connectionManager == null) {
            this.m_httpClient.getConnectionManager().shutdown();
        }

        // An exception is thrown only when there is exactly one response and it is an error. With
        // several responses, per-id errors are returned in the list for the caller to inspect.
        if (serviceResponse.size() == 1
                && serviceResponse.get(0).getResponseClass() == ResponseClass2.ERROR) {
            throw new ServiceException(
                    EnumConverter.errorCodeToString(serviceResponse.get(0).getErrorCode()),
                    serviceResponse.get(0).getMessageText(),
                    serviceResponse.get(0).getErrorDetail(),
                    requestBuilder.toString(),
                    serviceResponse.get(0).getErrorInfo());
        } else {
            return serviceResponse;
        }
    }

    /**
     * Builds a GetServiceConfiguration request. ActingAs is written before RequestedConfiguration.
     */
    private ServiceConfigurationParser getServiceConfiguration(
            EmailAddress actingAs,
            List<ConfigurationType> requestedConfiguration) throws ServiceException {
        InputStream responseStream = null;
        StringBuilder requestBuilder = null;
        ServiceConfigurationParser serviceResponse;
        boolean responseRead = false;

        try {
            requestBuilder = beginSoapEnvelope();

            requestBuilder
                    .append("<GetServiceConfiguration xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

            if (actingAs != null) {
                actingAs.writeToXml(requestBuilder, "ActingAs");
            }

            // A null or empty list leaves out RequestedConfiguration.
            if (requestedConfiguration != null
                    && requestedConfiguration.size() > 0) {
                requestBuilder.append("<RequestedConfiguration>");
                for (int i = 0; i < requestedConfiguration.size(); i++) {
                    requestBuilder.append("<ConfigurationName>");

                    requestBuilder.append(EnumConverter
                            .configurationTypeToString(requestedConfiguration
                                    .get(i)));

                    requestBuilder.append("</ConfigurationName>");
                }
                requestBuilder.append("</RequestedConfiguration>");
            }

            requestBuilder.append("</GetServiceConfiguration>");

            responseStream = toRequestStream(requestBuilder);
            logResponse(responseStream);

            serviceResponse = new ServiceConfigurationParser(
                    responseStream);
            responseRead = true;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e,
                    requestBuilder != null ? requestBuilder.toString() : null);
        } finally {
            // A failed request still releases the stream and the connection
            if (!responseRead) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        throw new ServiceException(e.getMessage(), e,
                                requestBuilder != null ? requestBuilder.toString() : null);
                    }
                }
                if (this.m_httpClient != null && m_connectionManager == null) {
                    this.m_httpClient.getConnectionManager().shutdown();
                }
            }
        }

        if (responseStream != null) {

            try {
                responseStream.close();
            } catch (IOException e) {
                throw new ServiceException(e.getMessage(), e,
                        requestBuilder.toString());
            }
        }
        if (this.m_httpClient != null && m_connectionManager == null) {
            this.m_httpClient.getConnectionManager().shutdown();
        }

        if (serviceResponse.getResponseClass() == ResponseClass2.ERROR) {
            throw new ServiceException(
                    EnumConverter.errorCodeToString(serviceResponse.getErrorCode()),
                    serviceResponse.getMessageText(),
                    serviceResponse.getErrorDetail(),
                    requestBuilder.toString(),
                    serviceResponse.getErrorInfo());
        } else {
            return serviceResponse;
        }
    }

    /**
     * Same as sendFoldersNoReply: copies the items and creates them without sending meeting
     * requests. A null list throws NullPointerException.
     */
    private List<EmptyItemResponse> sendItemsNoReply(
            List<TentativelyAcceptItem> items, SaveMode saveMode,
            FolderId savedItemFolderId) {
        List<EwsContact> createItems = new ArrayList<EwsContact>();
        for (int i = 0; i < items.size(); i++) {
            createItems.add(items.get(i));
        }
        return createItems(createItems, savedItemFolderId, saveMode,
                MeetingRequestDelivery.SEND_TO_NONE);
    }

    /**
     * Builds a GetAttachment request. A null id list is rejected. An empty one sends an empty
     * AttachmentIds element.
     */
    private List<ServiceResponseBase> getAttachments2(
            List<String> attachmentIds, ServerHeaders additionalProperties) throws ServiceException {
        if (attachmentIds == null) {
            throw new IllegalArgumentException("attachmentIds is null.");
        }

        InputStream responseStream = null;
        StringBuilder requestBuilder = null;
        GetAttachmentResponse serviceResponse;
        boolean responseRead = false;

        try {
            requestBuilder = beginSoapEnvelope();

            requestBuilder
                    .append("<GetAttachment xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

            // Additional properties, when given, are serialized ahead of AttachmentIds.
            if (additionalProperties != null) {
                requestBuilder.append(additionalProperties.toString());
            }

            requestBuilder.append("<AttachmentIds>");
            for (int i = 0; i < attachmentIds.size(); i++) {
                requestBuilder.append("<t:AttachmentId Id=\"");
                // Each id is escaped because it is placed inside a double-quoted attribute value.
                requestBuilder.append(DateTimeConverter
                        .escapeXml(attachmentIds
                                .get(i)));
                requestBuilder.append("\"/>");
            }
            requestBuilder.append("</AttachmentIds>");

            requestBuilder.append("</GetAttachment>");

            responseStream = toRequestStream(requestBuilder);
            logResponse(responseStream);

            serviceResponse = new GetAttachmentResponse(
                    responseStream);
            responseRead = true;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e,
                    requestBuilder != null ? requestBuilder.toString() : null);
        } finally {
            // A failed request still releases the stream and the connection
            if (!responseRead) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        throw new ServiceException(e.getMessage(), e,
                                requestBuilder != null ? requestBuilder.toString() : null);
                    }
                }
                if (this.m_httpClient != null && m_connectionManager == null) {
                    this.m_httpClient.getConnectionManager().shutdown();
                }
            }
        }

        if (responseStream != null) {

            try {
                responseStream.close();
            } catch (IOException e) {
                throw new ServiceException(e.getMessage(), e,
                        requestBuilder.toString());
            }
        }
        if (this.m_httpClient != null && m_connectionManager == null) {
            this.m_httpClient.getConnectionManager().shutdown();
        }

        if (serviceResponse.getResponseClass() == ResponseClass2.ERROR) {
            throw new ServiceException(
                    EnumConverter.errorCodeToString(serviceResponse.getErrorCode()),
                    serviceResponse.getMessageText(),
                    serviceResponse.getErrorDetail(),
                    requestBuilder.toString(),
                    serviceResponse.getErrorInfo());
        } else {
            // Returns only the attachment list, not the response wrapper.
            return serviceResponse.getAttachments();
        }
    }
}
