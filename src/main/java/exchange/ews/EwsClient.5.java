package exchange.ews;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

public class EwsClient {
    private String url;
    private ServiceSettings settings;
    private DefaultHttpClient httpClient;
    private ClientConnectionManager connectionManager;
    /**
     * The target server version decides which properties removeUnsupportedProperties strips.
     * Requests assume 2010 SP1 unless this field is changed.
     */
    private ExchangeVersion exchangeVersion = ExchangeVersion.EXCHANGE_2010_SP1;
    private boolean enabled = false;

    /**
     * Serialized folders into server request format and appends them to xml parameter.
     *
     * @param xml     The xml.
     * @param folders The folders.
     */
    private static void writeFolders(StringBuilder xml, List<Folder> folders) {
        // An empty list still writes an empty Folders element.
        xml.append("<Folders>");
        for (int i = 0; i < folders.size(); i++) {
            xml.append(folders.get(i).toXml());
        }
        xml.append("</Folders>");
    }

    /**
     * Removes the properties which are not supported for this request operation.
     *
     * @param shape Folder shape.
     */
    private void removeExcludedProperties(FolderShape shape) {
        // Only the shape's additional properties are filtered. The base property set chosen for
        // the shape is left as is.
        shape.getAdditionalProperties().remove(PropertyDefinition2.g);
        shape.getAdditionalProperties().remove(PropertyDefinition2.e);
    }

    /**
     * Sets a user's Out of Office (OOF) settings.
     *
     * @param userOofSettings The user Oof settings.
     * @param oofUser         The oofUser.
     * @return Service response.
     */
    private ServiceResponse setUserOofSettings(OofSettings userOofSettings, OofUser oofUser) throws ServiceException {
        InputStream request = null;
        StringBuilder xml = null;
        try {
            xml = this.beginSoapEnvelope();
            xml.append("<SetUserOofSettingsRequest xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            // The mailbox element is written before the settings, so the user comes first in the
            // request body.
            oofUser.writeXml(xml, "Mailbox");
            userOofSettings.writeXml(xml);
            xml.append("</SetUserOofSettingsRequest>");
            request = toRequestStream(xml);
            EwsClient.logResponse(request);
            // Only the first response message is used. An empty list throws
            // IndexOutOfBoundsException, which the generic handler turns into a ServiceException.
            ServiceResponse response = EwsClient.parseResponseMessageList(request, "SetUserOofSettingsResponse").get(0);
            if (response.getResponseClass() == ResponseClass2.ERROR) {
                // The request XML is attached to the exception alongside the server's code,
                // message, description and error details.
                throw new ServiceException(EnumConverter.errorCodeToString(response.getResponseCode()), response.getMessage(), response.getDescription(), xml.toString(), response.getErrorDetails());
            }
            return response;
        } catch (ServiceException ex) {
            // Rethrown unchanged so the generic handler below does not wrap an already-built
            // ServiceException a second time.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, including parse errors, becomes a ServiceException. The request
            // XML is attached only if the envelope was started, so it is null if beginSoapEnvelope
            // itself failed.
            throw new ServiceException(ex.getMessage(), ex, (xml != null ? xml.toString() : null));
        } finally {
            if (request != null) {
                try {
                    request.close();
                } catch (IOException ex) {
                    // An exception thrown from finally replaces any exception or return value
                    // already in flight, so a failed close hides the original result.
                    throw new ServiceException(ex.getMessage(), ex, (xml != null ? xml.toString() : null));
                }
            }
            // The shared connection manager belongs to the caller and stays open. Without one,
            // this call shuts down the client's own manager after every request, whether it
            // succeeded or failed.
            if (this.httpClient != null && this.connectionManager == null) {
                this.httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Serialized FolderId list into server request format and appends them to xml parameter.
     *
     * @param xml       The xml.
     * @param folderIds The folderIds list.
     */
    private static void writeParentFolderIds(StringBuilder xml, List<FolderId> folderIds) {
        // An empty list would write an empty ParentFolderIds element. findItems2 rejects an empty
        // list before it gets here.
        xml.append("<ParentFolderIds>");
        for (int i = 0; i < folderIds.size(); i++) {
            folderIds.get(i).writeXml(xml);
        }
        xml.append("</ParentFolderIds>");
    }

    /**
     * Removes the properties which are not supported in this version of Exchange server.
     *
     * @param properties Base request properties list.
     */
    private void removeUnsupportedProperties(List<BaseRequestElement> properties) {
        if (this.exchangeVersion != ExchangeVersion.EXCHANGE_2007 || this.exchangeVersion != ExchangeVersion.EXCHANGE_2007_SP1) {
            properties.remove(ItemSchema.G0);
            properties.remove(ContactSchema.E1);
        }
        // This block applies to the original 2007 release only, not to 2007 SP1.
        if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007) {
            properties.remove(ItemProperties.o);
            FieldUri f;
            f = ItemSchema.X;
            properties.remove(f);
            properties.remove(f);
            properties.remove(f);
        }
        // Exchange 2007 and 2007 SP1
        if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007 ||
                this.exchangeVersion == ExchangeVersion.EXCHANGE_2007_SP1) {
            properties.remove(ItemProperties.x);
            properties.remove(ItemProperties.z);
            properties.remove(ItemProperties.y);
            properties.remove(ItemProperties.A);
            properties.remove(ItemProperties.B);
            properties.remove(ItemSchema.H0);
            properties.remove(ItemSchema.I0);
            properties.remove(ContactSchema.F1);
            properties.remove(ContactSchema.G1);
        }
        // Exchange 2007 up to 2010 SP2
        if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007 ||
                this.exchangeVersion == ExchangeVersion.EXCHANGE_2007_SP1 ||
                this.exchangeVersion == ExchangeVersion.EXCHANGE_2010 ||
                this.exchangeVersion == ExchangeVersion.EXCHANGE_2010_SP1 ||
                this.exchangeVersion == ExchangeVersion.EXCHANGE_2010_SP2) {
            properties.remove(ItemProperties.C);
            properties.remove(ContactFields.g1);
            properties.remove(ContactFields.h1);
            properties.remove(ContactFields.i1);
            properties.remove(ContactFields.j1);
            properties.remove(ContactFields.k1);
            properties.remove(ContactFields.l1);
            properties.remove(ContactFields.m1);
            properties.remove(ContactFields.n1);
            properties.remove(ContactFields.o1);
            properties.remove(ContactFields.p1);
            properties.remove(ContactFields.q1);
        }
        // Any version other than Exchange 2013, 2013 SP1 and 2016
        if (this.exchangeVersion != ExchangeVersion.EXCHANGE_2013 &&
                this.exchangeVersion != ExchangeVersion.EXCHANGE_2013_SP1 &&
                this.exchangeVersion != ExchangeVersion.EXCHANGE_2016) {
            properties.remove(ItemProperties.H);
            properties.remove(ItemProperties.I);
            properties.remove(ItemProperties.J);
            properties.remove(ItemProperties.K);
            properties.remove(ItemProperties.L);
            properties.remove(ItemProperties.M);
            properties.remove(ItemProperties.S);
            properties.remove(ItemSchema.U);
            properties.remove(ItemSchema.V);
            properties.remove(ItemSchema.W);
            properties.remove(ItemSchema.O0);
            properties.remove(ItemSchema.P0);
            properties.remove(ItemSchema.Q0);
            properties.remove(ContactSchema.W0);
            properties.remove(ContactSchema.X0);
            properties.remove(ContactSchema.Y0);
            properties.remove(ContactSchema.M1);
            properties.remove(ContactSchema.N1);
            properties.remove(ContactSchema.O1);
            properties.remove(ContactSchema.V0);
        }
        // Removed for every version
        properties.remove(ItemProperties.g);
        properties.remove(ItemProperties.h);
        properties.remove(ItemProperties.e);
        properties.remove(ItemProperties.B);
        properties.remove(ItemProperties.P);
        properties.remove(ItemProperties.Q);
        properties.remove(ItemProperties.R);
        properties.remove(ItemProperties.N);
        properties.remove(ItemProperties.O);
        properties.remove(ItemSchema.c0);
        properties.remove(ItemSchema.i0);
        properties.remove(ItemSchema.p0);
        properties.remove(ItemSchema.q0);
        properties.remove(ItemSchema.r0);
        properties.remove(ItemSchema.s0);
        properties.remove(ItemSchema.t0);
        properties.remove(ItemSchema.u0);
        properties.remove(ItemSchema.v0);
        properties.remove(ItemSchema.B0);
        properties.remove(ItemSchema.C0);
        properties.remove(ItemSchema.D0);
        properties.remove(ItemSchema.E0);
        properties.remove(ItemSchema.F0);
        properties.remove(ItemSchema.G0);
        properties.remove(MessageSchema.b0);
        properties.remove(MessageSchema.d0);
        properties.remove(MessageSchema.h0);
        properties.remove(MessageSchema.i0);
        properties.remove(MessageSchema.j0);
        properties.remove(MessageSchema.t0);
        properties.remove(ConversationSchema.h0);
        properties.remove(AppointmentSchema.L0);
        properties.remove(AppointmentSchema.M0);
        properties.remove(AppointmentSchema.N0);
        properties.remove(ContactSchema.b1);
        properties.remove(ContactSchema.h1);
        properties.remove(ContactSchema.n1);
        properties.remove(ContactSchema.o1);
        properties.remove(ContactSchema.p1);
        properties.remove(ContactSchema.q1);
        properties.remove(ContactSchema.r1);
        properties.remove(ContactSchema.s1);
        properties.remove(ContactSchema.t1);
        properties.remove(ContactSchema.z1);
        properties.remove(ContactSchema.A1);
        properties.remove(ContactSchema.B1);
        properties.remove(ContactSchema.C1);
        properties.remove(ContactSchema.D1);
        properties.remove(ContactSchema.E1);
        properties.remove(ContactSchema.U0);
        properties.remove(MessageSchema.K0);
    }

    /**
     * Gets the OWA user options.
     *
     * @param mailboxFolderId Shared mailbox folder id
     * @return User options.
     */
    private UserOptions getUserOptions(FolderId mailboxFolderId) {
        // The options are read from the dictionary stored under "OWA.UserOptions" for the given
        // mailbox folder.
        GetUserConfigurationResponse response =
                this.getServiceResponse(new UserConfigurationName("OWA.UserOptions", mailboxFolderId), DataKind.DICTIONARY);

        // Returns null rather than throwing when the response carries no user configuration.
        return response.getUserConfiguration() != null ? new UserOptions(response.getUserConfiguration()) : null;
    }

    /**
     * Finds items in folders.
     *
     * @param parentFolders    The parent folders.
     * @param propertySet      Properties to return in the result items.
     * @param searchFilter     Search filter.
     * @param pagingOptions    Paging options for the request.
     * @param orderBy          Optional ordering information.
     * @param view             View controlling the number and properties of returned objects.
     * @param traversalType    The traversal type.
     * @param queryStringQuery QueryStringQuery object.
     * @return List of find results.
     */
    private List<FindResults> findItems2(List<FolderId> parentFolders, PropertySet propertySet, SearchFilter searchFilter, PagingOptions pagingOptions, List<FieldOrder> orderBy, XmlElementBase view, ItemTraversal2 traversalType, QueryStringElement queryStringQuery) throws ServiceException {
        // These checks run before the try block, so callers get IllegalArgumentException directly
        // rather than a wrapped ServiceException.
        if (parentFolders == null) {
            throw new IllegalArgumentException("parentFolders is null.");
        }
        if (parentFolders.size() == 0) {
            throw new IllegalArgumentException("ParentFolders is not specified.");
        }
        if (propertySet == null) {
            // With no property set given, all properties are requested, and they are still
            // filtered by server version below.
            propertySet = new PropertySet(BasePropertySet.ALL_PROPERTIES);
        }
        InputStream request = null;
        StringBuilder xml = null;
        try {
            xml = this.beginSoapEnvelope();
            xml.append("<FindItem Traversal=\"");
            xml.append(EnumConverter.traversalToString(traversalType));
            xml.append("\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            // Filtering edits the list returned by getProperties. It must run before
            // propertySet.toString(), or properties the target version rejects would be
            // serialized.
            this.removeUnsupportedProperties(propertySet.getProperties());
            xml.append(propertySet.toString());
            // Only an IndexedPageView is written. Any other view type is silently left out of the
            // request.
            if (view != null && view instanceof IndexedPageView) {
                view.writeXml(xml, "IndexedPageItemView");
            }
            if (pagingOptions != null) {
                xml.append(pagingOptions.toString());
            }
            // A null or empty orderBy produces no SortOrder element at all.
            if (orderBy != null && orderBy.size() > 0) {
                xml.append("<SortOrder>");
                for (int i = 0; i < orderBy.size(); i++) {
                    xml.append(orderBy.get(i).toString());
                }
                xml.append("</SortOrder>");
            }
            // Elements go into the request in the order they are appended: shape, view, paging,
            // sort order, parent folders, then the query string.
            EwsClient.writeParentFolderIds(xml, parentFolders);
            if (queryStringQuery != null) {
                queryStringQuery.appendTo(xml);
            }
            xml.append("</FindItem>");
            request = toRequestStream(xml);
            EwsClient.logResponse(request);
            List<FindResults> findResults = EwsClient.parseFindItemResponses(request);
            // Throws only when there is exactly one result and it is an error. With several parent
            // folders, per-folder errors are returned in the list, and the caller must check each
            // response class.
            if (findResults.size() == 1 && findResults.get(0).getResponseClass() == ResponseClass2.ERROR) {
                throw new ServiceException(EnumConverter.errorCodeToString(findResults.get(0).getResponseCode()), findResults.get(0).getMessage(), findResults.get(0).getDescription(), xml.toString(), findResults.get(0).getErrorDetails());
            }
            return findResults;
        } catch (ServiceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServiceException(ex.getMessage(), ex, (xml != null ? xml.toString() : null));
        } finally {
            if (request != null) {
                try {
                    request.close();
                } catch (IOException ex) {
                    throw new ServiceException(ex.getMessage(), ex, (xml != null ? xml.toString() : null));
                }
            }
            if (this.httpClient != null && this.connectionManager == null) {
                this.httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Subscribes to notifications.
     *
     * @param request Request details.
     * @return Subscribe response.
     */
    private SubscribeResponse subscribe(SubscriptionRequest request) throws ServiceException {
        InputStream ewsResponse = null;
        StringBuilder xml = null;
        try {
            xml = this.beginSoapEnvelope();
            xml.append("<Subscribe xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            request.writeXml(xml);
            xml.append("</Subscribe>");
            ewsResponse = toRequestStream(xml);
            EwsClient.logResponse(ewsResponse);
            SubscribeResponse response = new SubscribeResponse(ewsResponse);
            // An error response class becomes a ServiceException. Any other class is returned to
            // the caller.
            if (response.getResponseClass() == ResponseClass2.ERROR) {
                throw new ServiceException(EnumConverter.errorCodeToString(response.getResponseCode()), response.getMessage(), response.getDescription(), xml.toString(), response.getErrorDetails());
            }
            return response;
        } catch (ServiceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServiceException(ex.getMessage(), ex, (xml != null ? xml.toString() : null));
        } finally {
            if (ewsResponse != null) {
                try {
                    ewsResponse.close();
                } catch (IOException ex) {
                    throw new ServiceException(ex.getMessage(), ex, (xml != null ? xml.toString() : null));
                }
            }
            if (this.httpClient != null && this.connectionManager == null) {
                this.httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Synchronizes changes in a folder hierarchy.
     *
     * @param syncFolderId The sync folder id.
     * @param folderShape  Shape of the folder.
     * @param syncState    Sync state.
     * @return Synchronize folder hierarchy response.
     */
    private SyncFolderHierarchyResponse syncFolderHierarchy(FolderId syncFolderId, FolderShape folderShape, String syncState) throws ServiceException {
        if (folderShape == null) {
            // A null shape defaults to all properties.
            folderShape = new FolderShape(BasePropertySet.ALL_PROPERTIES);
        }
        InputStream request = null;
        StringBuilder xml = null;
        try {
            xml = this.beginSoapEnvelope();
            xml.append("<SyncFolderHierarchy xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            // Both filters must run before folderShape.toString(), because the shape is serialized
            // exactly as it stands.
            this.removeUnsupportedFolderProperties(folderShape);
            this.removeExcludedProperties(folderShape);
            xml.append(folderShape.toString());
            // A null folder id or sync state omits that element from the request entirely.
            if (syncFolderId != null) {
                xml.append("<SyncFolderId>");
                syncFolderId.writeXml(xml);
                xml.append("</SyncFolderId>");
            }
            if (syncState != null) {
                xml.append("<SyncState>");
                // The sync state is escaped because it is inserted as XML text content.
                xml.append(DateTimeConverter.escapeXml(syncState));
                xml.append("</SyncState>");
            }
            xml.append("</SyncFolderHierarchy>");
            request = toRequestStream(xml);
            EwsClient.logResponse(request);
            SyncFolderHierarchyResponse response = new SyncFolderHierarchyResponse(request);
            if (response.getResponseClass() == ResponseClass2.ERROR) {
                throw new ServiceException(EnumConverter.errorCodeToString(response.getResponseCode()), response.getMessage(), response.getDescription(), xml.toString(), response.getErrorDetails());
            }
            return response;
        } catch (ServiceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServiceException(ex.getMessage(), ex, (xml != null ? xml.toString() : null));
        } finally {
            if (request != null) {
                try {
                    request.close();
                } catch (IOException ex) {
                    throw new ServiceException(ex.getMessage(), ex, (xml != null ? xml.toString() : null));
                }
            }
            if (this.httpClient != null && this.connectionManager == null) {
                this.httpClient.getConnectionManager().shutdown();
            }
        }
    }
}
