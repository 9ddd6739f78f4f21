package exchange.ews;

import android.util.Log;
import exchange.parser.XmlStreamReaderFactory;
import exchange.xml.XmlReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContextConfigurer;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class EwsClient
{
   
    private String domain;
    private String password;
    private String username;
    private HttpPost lastPost = null;
    private ClientConnectionManager connectionManager;
    private BasicHttpParams httpParams;
    private HttpHost proxyHost;
    private HttpContext httpContext;
    private String serverUrl;
    private DefaultHttpClient httpClient;
    private NonExpiringValue authenticator;
    private Credentials credentials;
    private DateTimePrecision authType;
    private TimeZoneContext responseHandler;
    private String serviceUrl;
    private ExchangeVersion exchangeVersion;
    private SocketFactory socketFactory;
    
    private boolean closed = false;
    
    /**
     * httpContext and httpParams must exist before initConnection, which writes the auth
     * preference and connection settings into them.
     */
    public EwsClient()
    {
    	this.exchangeVersion = ExchangeVersion.EXCHANGE_2010_SP1;
        this.authType = DateTimePrecision.NONE;
        this.closed = false;
        this.httpContext = new BasicHttpContext();
        this.httpParams = new BasicHttpParams();
        this.initConnection();
    }
    
    /**
     * Returns null when the configuration has no XML data or it decodes to null. If several
     * categories elements appear, the last one wins.
     */
    private CategoryList getCategories(FolderId folderId) throws ServiceException
    {
        UserConfigurationName configName = new UserConfigurationName("CategoryList", folderId);
        GetUserConfigurationResponse response = this.getServiceResponse(configName, DataKind.XML_DATA);
        CategoryList result;
        try
        {
            result = null;
            if (response.getUserConfiguration() != null && response.getUserConfiguration().getXmlData() != null && response.getUserConfiguration().getXmlData().length() > 0)
            {
                byte[] xmlData = DateTimeConverter.toBytes(response.getUserConfiguration().getXmlData());
                if (xmlData != null)
                {
                    ByteArrayInputStream is = new ByteArrayInputStream(xmlData);
                    XmlReader xmlReader = new XmlStreamReaderFactory().createReader(is);
                    while (xmlReader.hasNext() && xmlReader.next() > 0)
                    {
                        if ((xmlReader.isStartElement()) && xmlReader.getLocalName() != null && xmlReader.getNamespaceURI() != null && (xmlReader.getLocalName().equals("categories")) && (xmlReader.getNamespaceURI().equals("CategoryList.xsd")))
                        {
                            // CategoryList is built from the reader while it is positioned on the
                            // categories start element.
                            result = new CategoryList(xmlReader);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while decoding or parsing is reported under the configuration name
            // "CategoryList".
            throw new ServiceException(e.getMessage(), e, configName.getName());
        }
        return result;
    }
    
    private List<FolderUpdateResult> updateFolders(List<FolderChange> folderChanges) throws ServiceException
    {
        List<FolderUpdateResult> result;
        InputStream xmlStream = null;
        StringBuilder xml = null;
        try
        {
            xml = beginSoapEnvelope();
            xml.append("<UpdateFolder xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            // With an empty change list, an UpdateFolder element with no FolderChanges child is
            // still sent.
            if (folderChanges.size() > 0)
            {
                xml.append("<FolderChanges>");
                for (int i = 0; i < folderChanges.size(); i++)
                    xml.append((folderChanges.get(i)).toString());
                xml.append("</FolderChanges>");
            }
            xml.append("</UpdateFolder>");
            xmlStream = toRequestStream(xml);
            // Consumes the stream only when verbose logging is on, then rewinds it. The parser on
            // the next line must therefore get the stream back at the start of the body.
            logResponse(xmlStream);
            result  = parseGetFolderResponses(xmlStream, "UpdateFolderResponseMessage");
        }
        catch (ServiceException e) {
            // ServiceException is rethrown unchanged so it is not wrapped a second time by the
            // generic catch below.
            throw e;
        }
        catch (Exception e)
        {
            // The request XML is attached for diagnosis. It is null if building the envelope
            // itself failed.
            throw new ServiceException(e.getMessage(), e, xml != null ? xml.toString() : null);
        }
        finally
        {
            if (xmlStream != null)
            {
                try
                {
                    xmlStream.close();
                }
                catch (IOException ioex)
                {
                    // A failing close throws from finally, which replaces any exception already
                    // leaving the try block.
                    throw new ServiceException(ioex.getMessage(), ioex, xml != null ? xml.toString() : null);
                }
            }
            // Only a client running without the pooled manager from initConnection shuts its
            // connection manager down after each call. When the pooled manager is held, its
            // connections stay open for later requests.
            if ((this.httpClient != null) && this.connectionManager == null)
                this.httpClient.getConnectionManager().shutdown();
        }
        
        // A lone ERROR result is raised as an exception. With two or more results, errors stay in
        // the list for the caller to inspect per folder.
        if (result.size() == 1 && ((FolderUpdateResult)result.get(0)).getResponseClass() == ResponseClass2.ERROR)
        {
            throw new ServiceException(EnumConverter.responseCodeToString(result.get(0).getResponseCode()), result.get(0).getMessageText(), result.get(0).getMessageXml(),xml != null ? xml.toString() : null, result.get(0).getServerVersionInfo());
        }
        return result;
    }        
    
    private GetUserConfigurationResponse getUserConfiguration(UserConfigurationName userConfigurationName, DataKind dataKind) throws ServiceException
    {
        InputStream xmlStream = null;
        StringBuilder xml = null;
        try
        {
            xml = beginSoapEnvelope();
            xml.append("<GetUserConfiguration xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            // A null name leaves out the UserConfigurationName element.
            if (userConfigurationName != null)
            {
                userConfigurationName.appendXml(xml, "UserConfigurationName");
            }
            xml.append("<UserConfigurationProperties>");
            xml.append(EnumConverter.dataKindToString(dataKind));
            xml.append("</UserConfigurationProperties>");
            xml.append("</GetUserConfiguration>");
            xmlStream = toRequestStream(xml);
            logResponse(xmlStream);
            GetUserConfigurationResponse response = new GetUserConfigurationResponse(xmlStream);
            // A top-level ERROR is raised here with the request XML. It then passes unchanged
            // through the ServiceException catch.
            if (response.getResponseClass() == ResponseClass2.ERROR)
            {
                throw new ServiceException(EnumConverter.responseCodeToString(response.getResponseCode()), response.getMessageText(), response.getMessageXml(),xml != null ? xml.toString() : null, response.getServerVersionInfo());
            }
            return response;
        }
        catch (ServiceException e) {            
            throw e;
        }
        catch (Exception e)
        {
            throw new ServiceException(e.getMessage(), e, xml != null ? xml.toString() : null);
        }
        finally
        {
            if (xmlStream != null)
            {
                try
                {
                    xmlStream.close();
                }
                catch (IOException ioex)
                {
                    throw new ServiceException(ioex.getMessage(), ioex, xml != null ? xml.toString() : null);
                }
            }
            if ((this.httpClient != null) && this.connectionManager == null)
                this.httpClient.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Any failure is only printed. connectionManager then stays null, and every call shuts its
     * client's connection manager down afterwards.
     */
    private void initConnection()
    {
        try
        {
            // set up connection info
            HttpClientParams.setRedirecting(httpParams, false);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            // Expect: 100-continue is off, so the request body is sent with the headers without
            // waiting for an interim reply.
            HttpProtocolParams.setUseExpectContinue(httpParams, false);
            // A socket factory set before this call is kept; otherwise the SSL factory is used for
            // https on port 443.
            if (socketFactory == null)
                socketFactory = SslSocketFactories.getSslSocketFactory();
            SchemeRegistry smScheme = new SchemeRegistry();
            Scheme scheme = new Scheme("https", socketFactory, 443);
            smScheme.register(scheme);
            smScheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
             // Both the per-route and total limits are 1000, so the pool rarely makes a request
             // wait for a connection.
             ConnPerRouteBean connPerRoute = new ConnPerRouteBean(1000);
            httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, connPerRoute);
            httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1000);
            // 30 s to connect, then up to 300 s without data on the socket before a read fails.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30*1000);
            HttpConnectionParams.setSoTimeout(httpParams, 300*1000);
            connectionManager =new ThreadSafeClientConnManager(httpParams, smScheme);

            // Basic is tried before NTLM when the server offers both.
            List<String> authPref = Arrays.asList("basic", "ntlm");
            new ClientContextConfigurer(httpContext).setAuthSchemePref(authPref);
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }
    }
    
    /**
     * Returns an envelope left open after soap:Body. Each caller appends its operation element to
     * it.
     */
    private StringBuilder beginSoapEnvelope()
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"  xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><soap:Header>");
        xml.append("<t:RequestServerVersion Version=\"");
        xml.append(EnumConverter.exchangeVersionToString(this.exchangeVersion));
        xml.append("\"/>");
        if (this.serverUrl != null)
        {
            // serverUrl is escaped because it is written as text content of the MailboxCulture
            // header.
            xml.append("<t:MailboxCulture>").append(DateTimeConverter.escapeXml(this.serverUrl));
            xml.append("</t:MailboxCulture>");
        }
        if (this.responseHandler != null)
        {
            xml.append("<t:TimeZoneContext>");
            this.responseHandler.appendXml(xml, "TimeZoneDefinition");
            xml.append("</t:TimeZoneContext>");
        }
        // With NONE, the DateTimePrecision header is left out.
        if (this.authType != DateTimePrecision.NONE)
        {
            xml.append("<t:DateTimePrecision>");
            xml.append(EnumConverter.dateTimePrecisionToString(this.authType));
            xml.append("</t:DateTimePrecision>");
        }
        xml.append("</soap:Header><soap:Body>");

        return xml;
    }
    
    /**
     * Does nothing unless tag JWEB-EWS is loggable at VERBOSE, so the stream is untouched in
     * normal runs.
     */
    private static void logResponse(InputStream is)
    {
        if (!Log.isLoggable("JWEB-EWS", Log.VERBOSE))
            return;
        
        // The whole stream is read for logging and then reset, so that
        // the XML parser can read it again from the start.
        
        if (is.markSupported())
        {
            //
            // read an array of bytes into the buffer
            //

            byte[] buff = new byte[1 * 1024];
            int bytesRead = 0;
    
                try
                {
                    do
                    {
                        bytesRead = is.read(buff);
                        if (bytesRead != -1)
                        {
                            // Each chunk of up to 1 KiB becomes its own log line, decoded with the
                            // platform default charset.
                            Log.v("JWEB-EWS", "RESPONSE:" + new String(buff, 0, bytesRead));
                        }
                    } while (bytesRead != -1);
                    // reset() returns to the last mark. This relies on that mark sitting at the
                    // start of the body and its read limit covering the whole body.
                    is.reset();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        } else {
            Log.v("JWEB-EWS","Stream is not debuggable");
        }
    }
    

	private DelegateResponse getDelegates(EmailAddress mailbox, boolean includePermissions, List<DelegateUserId> userIds) throws ServiceException
	{
	    InputStream xmlStream = null;
	    StringBuilder xml = null;
	    // Checked before the try so the IllegalArgumentException reaches the caller unwrapped.
	    if (mailbox == null)
	    {
	        throw new IllegalArgumentException("mailbox is null");
	    }
	    try
	    {	    	     
	    	// The attribute is always written, true or false, never omitted.
	    	String query = "";
	    	if (includePermissions)
	        {
	            query = "IncludePermissions=\"true\"";
	        }
	        else
	        {
	        	query = "IncludePermissions=\"false\"";
	        }
	        xml = beginSoapEnvelope();
	        xml.append("<GetDelegate ").append(query);
	        xml.append(" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	        mailbox.appendXml(xml, "Mailbox");
	        // With a null or empty list the UserIds element is left out entirely.
	        if (userIds != null && userIds.size() > 0)
	        {
	        	xml.append("<UserIds>");
	            for (int i = 0; i < userIds.size(); i++)
	            {
	                 userIds.get(i).appendXml(xml);
	                
	            }
	            xml.append("</UserIds>");
	        }
	        xml.append("</GetDelegate>");
	        xmlStream = toRequestStream(xml);
	        logResponse(xmlStream);
	        DelegateResponse response = new DelegateResponse(xmlStream, "GetDelegateResponse");
	        if (response.getResponseClass() == ResponseClass2.ERROR)
	        {
	            throw new ServiceException(EnumConverter.responseCodeToString(response.getResponseCode()), response.getMessageText(), response.getMessageXml(),xml != null ? xml.toString() : null, response.getServerVersionInfo());
	        }
	        // A per-delegate error is raised only when exactly one delegate response came back.
	        // With several, each DelegateUserResponse keeps its own response class.
	        if (response.getResponseClass() != ResponseClass2.ERROR && response.getDelegateUserResponses().size() == 1 && ((DelegateUserResponse) response.getDelegateUserResponses().get(0)).getResponseClass() == ResponseClass2.ERROR)
	        {
	            throw new ServiceException(EnumConverter.responseCodeToString(((DelegateUserResponse) response.getDelegateUserResponses().get(0)).getResponseCode()), ((DelegateUserResponse) response.getDelegateUserResponses().get(0)).getMessageText(), ((DelegateUserResponse) response.getDelegateUserResponses().get(0)).getMessageXml(),xml != null ? xml.toString() : null, response.getServerVersionInfo());
	        }
	        return response;
	    }
	    catch (ServiceException e) {
	    	throw e;
	    }
	    catch (Exception e)
	    {
	        throw new ServiceException(e.getMessage(), e,xml != null ? xml.toString() : null);
	    }
	    finally
	    {
	        if (xmlStream != null)
	        {
	            try
	            {
	                xmlStream.close();
	            }
	            catch (IOException ioex)
	            {
	                throw new ServiceException(ioex.getMessage(), ioex, xml != null ? xml.toString() : null);
	            }
	        }
	        if ((this.httpClient != null) && this.connectionManager == null)
                this.httpClient.getConnectionManager().shutdown();
	    }
	}
    
    private List<EmptyItemResponse> moveItems(List<ItemId> itemIds, FolderId destinationFolderId) throws ServiceException
    {
        List<EmptyItemResponse> result;
        InputStream xmlStream = null;
        StringBuilder xml = null;
        try
        {
            xml = beginSoapEnvelope();
            xml.append("<MoveItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            xml.append("<ToFolderId>");
            destinationFolderId.appendXml(xml);
            xml.append("</ToFolderId>");
            xml.append("<ItemIds>");
            // A null item list or destination fails with NullPointerException, which the generic
            // catch wraps in ServiceException.
            for (int i = 0;i<itemIds.size();i++)
               itemIds.get(i).appendXml(xml);
            xml.append("</ItemIds>");
            xml.append("</MoveItem>");
            xmlStream = toRequestStream(xml);
            logResponse(xmlStream);
            result = parseResponseMessages(xmlStream, "MoveItemResponseMessage");
        }
        catch (ServiceException e) {
            throw e;
        }
        catch (Exception e)
        {
            throw new ServiceException(e.getMessage(), e, xml != null ? xml.toString() : null);
        }
        finally
        {
            if (xmlStream != null)
            {
                try
                {
                    xmlStream.close();
                }
                catch (IOException ioex)
                {
                    throw new ServiceException(ioex.getMessage(), ioex, xml != null ? xml.toString() : null);
                }
            }
            if ((this.httpClient != null) && this.connectionManager == null)
                this.httpClient.getConnectionManager().shutdown();
        }
        
        // As in updateFolders, only a single ERROR result becomes an exception. Mixed results
        // across several items are returned as they are.
        if (result.size() == 1 && result.get(0).getResponseClass() == ResponseClass2.ERROR)
        {
            throw new ServiceException(EnumConverter.responseCodeToString(result.get(0).getResponseCode()), result.get(0).getMessageText(), result.get(0).getMessageXml(),xml != null ? xml.toString() : null, result.get(0).getServerVersionInfo());
        }
        return result;
    }
    
    /**
     * Each ConvertIdResponseMessage gets the ServerVersionInfo most recently read before it.
     * Messages that precede any version info get null.
     */
    private static List<ConvertIdResponse> parseConvertIdResponses(InputStream xmlStream) 
    {
        ArrayList<ConvertIdResponse> responses = new ArrayList<ConvertIdResponse>();
        XmlReader xmlReader = new XmlStreamReaderFactory().createReader(xmlStream);

        ServerVersionInfo versionInfo = null;
        while (xmlReader.hasNext() && xmlReader.next() > 0)
        {
            if ((xmlReader.isStartElement()) && xmlReader.getLocalName() != null && xmlReader.getNamespaceURI() != null && (xmlReader.getLocalName().equals("ServerVersionInfo")) && (xmlReader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types")))
            {
                versionInfo = new ServerVersionInfo(xmlReader);
                // A ServerVersionInfo element is never also a response message, so the second test
                // is skipped.
                continue;
            }
            if ((xmlReader.isStartElement()) && xmlReader.getLocalName() != null && xmlReader.getNamespaceURI() != null && (xmlReader.getLocalName().equals("ConvertIdResponseMessage")) && (xmlReader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")))
            {
            	ConvertIdResponse newResponse = new ConvertIdResponse(xmlReader);
            	newResponse.serverVersionInfo = versionInfo;
                responses.add(newResponse);
            }
        }
        return responses;
    }
}
