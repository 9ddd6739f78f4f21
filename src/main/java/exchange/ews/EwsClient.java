/*
 * Sends SOAP requests for item, folder, calendar, delegate, attachment and configuration
 * operations to the service at serviceUrl, and turns the XML replies into response objects. Each
 * operation opens an envelope with beginSoapEnvelope and appends its own body element. It then
 * hands the builder to toRequestStream, which closes the envelope, logs it and calls postRequest.
 * postRequest lazily builds one shared DefaultHttpClient, signs in with a bearer token or
 * Basic/NTLM credentials, follows redirects itself, and returns the reply body, gunzipped when so
 * encoded and, for most calls, buffered and sanitized. The caller lets logResponse dump and rewind
 * that body, parses it, closes it in a finally block, and throws a ServiceException when the
 * server reports an ERROR response class. State shared across calls includes exchangeVersion
 * (which shapes each header and the property pruning), the HTTP client and context, serviceUrl as
 * rewritten by redirects, and lastPost for abortRequest.
 */
package exchange.ews;

import android.util.Log;
import codec.ByteArrayEntity2;
import codec.ChunkedByteArrayOutputStream;
import codec.ExposedByteArrayOutputStream;
import parser.XmlStreamReaderFactory;
import xml.XmlReader;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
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
    /**
     * The POST most recently sent, which abortRequest aborts. postRequest clears it once a reply
     * has been sanitized into memory, so it stays set after an unsanitized reply such as the
     * streaming-events stream, or after a request that failed before that point.
     */
    private HttpPost lastPost = null;
    /**
     * Pool built by initConnection and passed to DefaultHttpClient. The cleanup blocks shut the
     * client's connection manager down only when this is null, so a pool held here survives each
     * request and its connections can be reused.
     */
    private ClientConnectionManager connectionManager;
    /**
     * Created in the constructor and then filled by initConnection with protocol, pool, timeout
     * and auth-preference settings. postRequest builds the client from it on the first request.
     */
    private BasicHttpParams httpParams;
    /**
     * Read only when postRequest first builds httpClient; a value set after that does not reach
     * the existing client.
     */
    private HttpHost proxyHost;
    /**
     * One context passed to every execute call, so whatever state HttpClient stores in it carries
     * over from one request to the next.
     */
    private HttpContext httpContext;
    /**
     * When non-null, beginSoapEnvelope writes this value, XML-escaped, as the MailboxCulture
     * element of every request header.
     */
    private String serverUrl;
    /**
     * Null until the first postRequest, which creates it; every later request reuses the same
     * client and its credentials and scheme registrations.
     */
    private DefaultHttpClient httpClient;
    private NonExpiringValue authenticator;
    private Credentials credentials;
    /**
     * A DateTimePrecision value. Anything but NONE adds a DateTimePrecision element to each
     * header. The constructor starts it at NONE.
     */
    private DateTimePrecision authType;
    /**
     * When non-null, each header carries it as a TimeZoneContext holding a TimeZoneDefinition.
     */
    private TimeZoneContext responseHandler;
    /**
     * Endpoint each POST targets. postRequest overwrites it with the resolved Location of a
     * followed redirect, so later requests go straight to the new address.
     */
    private String serviceUrl;
    /**
     * Written as RequestServerVersion in every header, and consulted by the property-pruning and
     * shape code. The constructor sets EXCHANGE_2010_SP1.
     */
    private ExchangeVersion exchangeVersion;
    /**
     * Opens https connections on port 443; initConnection replaces a null value with the factory
     * from SslSocketFactories.
     */
    private SocketFactory socketFactory;
    
    private boolean closed = false;

    private static final String LOG_TAG = "JWEB-EWS";

	/**
	 * Requests longer than this many chars are logged only up to this length. The same prefix
	 * becomes the request text that postRequest attaches to its errors.
	 */
	private static final int LOG_REQUEST_TRUNCATE_LENGTH = 3072;

    /**
     * When set and holding a token, each POST carries that token as a bearer Authorization header.
     * A redirect to another host is also refused while it is set.
     */
    private AccessTokenProvider tokenProvider;
    /**
     * Registered for the proxy's host and port, and only when proxyHost is also non-null at the
     * moment the client is created.
     */
    private Credentials proxyCredentials;
    /**
     * When true, requests send Accept-Encoding: gzip. A reply with a gzip Content-Encoding is
     * unzipped whether or not this flag is set.
     */
    private boolean acceptGzip = false;
    /**
     * Static, so enabling it through any instance logs the traffic of every instance. When it is
     * false, logging depends on Log.isLoggable for the JWEB-EWS tag at VERBOSE.
     */
    private static boolean traceEnabled = false;
    
    public EwsClient()
    {
        // All-null arguments: no service URL, no account credentials, and the default SSL socket
        // factory chosen in initConnection.
        this(null, null, null, null, null);
    }

    /**
     * A client for the service at serviceUrl that signs in with the given account (Basic or NTLM
     * with the domain) and opens https connections through socketFactory; a null factory uses the
     * platform's.
     */
    public EwsClient(String serviceUrl, String username, String password, String domain, SocketFactory socketFactory)
    {
        this.serviceUrl = serviceUrl;
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.socketFactory = socketFactory;
    	// Requests name EXCHANGE_2010_SP1 until setExchangeVersion changes it; this also decides
    	// which properties the pruning methods drop.
    	this.exchangeVersion = ExchangeVersion.EXCHANGE_2010_SP1;
        this.authType = DateTimePrecision.NONE;
        this.closed = false;
        // The context and params must exist before initConnection runs, because initConnection
        // writes the connection settings into httpParams.
        this.httpContext = new BasicHttpContext();
        this.httpParams = new BasicHttpParams();
        this.initConnection();
    }
    
    /**
     * Reads the CategoryList user configuration of a folder as XML data and parses it. Returns
     * null when the configuration or its XML data is absent or empty, or when no categories
     * element in the CategoryList.xsd namespace is found. An ERROR reply has already been thrown
     * by getUserConfiguration before this parsing starts.
     */
    private CategoryList getCategories(FolderId folderId) throws ServiceException
    {
        UserConfigurationName configName = new UserConfigurationName("CategoryList", folderId);
        // Goes through getServiceResponse, which calls getUserConfiguration, so the request and
        // the HTTP cleanup happen there; only local parsing is left here.
        GetUserConfigurationResponse response = this.getServiceResponse(configName, DataKind.XML_DATA);
        CategoryList result;
        try
        {
            result = null;
            // Each condition guards the next call: a null configuration or null XML data would
            // otherwise fail, and an empty string has nothing to parse.
            if (response.getUserConfiguration() != null && response.getUserConfiguration().getXmlData() != null && response.getUserConfiguration().getXmlData().length() > 0)
            {
                byte[] xmlData = XmlUtils.toBytes(response.getUserConfiguration().getXmlData());
                if (xmlData != null)
                {
                    ByteArrayInputStream is = new ByteArrayInputStream(xmlData);
                    XmlReader xmlReader = new XmlStreamReaderFactory().createReader(is);
                    // Scans the whole document. If several matching categories elements occur,
                    // each builds a new CategoryList and the last one is kept.
                    while (xmlReader.hasNext() && xmlReader.next() > 0)
                    {
                        if ((xmlReader.isStartElement()) && xmlReader.getLocalName() != null && xmlReader.getNamespaceURI() != null && (xmlReader.getLocalName().equals("categories")) && (xmlReader.getNamespaceURI().equals("CategoryList.xsd")))
                        {
                            result = new CategoryList(xmlReader);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Parse failures are wrapped with the configuration name as the request text, since no
            // SOAP request text is at hand here.
            throw new ServiceException(e.getMessage(), e, configName.getName());
        }
        return result;
    }
    
    /**
     * Sends one UpdateFolder request for all changes, each serialized by its own toString, and
     * parses every UpdateFolderResponseMessage into a FolderUpdateResult.
     */
    private List<FolderUpdateResult> updateFolders(List<FolderChange> folderChanges) throws ServiceException
    {
        List<FolderUpdateResult> result;
        InputStream xmlStream = null;
        StringBuilder xml = null;
        try
        {
            xml = beginSoapEnvelope();
            xml.append("<UpdateFolder xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            // An empty list sends UpdateFolder with no FolderChanges element at all; the server's
            // reply decides what comes back.
            if (folderChanges.size() > 0)
            {
                xml.append("<FolderChanges>");
                for (int i = 0; i < folderChanges.size(); i++)
                    xml.append((folderChanges.get(i)).toString());
                xml.append("</FolderChanges>");
            }
            xml.append("</UpdateFolder>");
            // toRequestStream appends the closing envelope tags to xml, so the request text kept
            // for any later error includes them.
            xmlStream = toRequestStream(xml);
            // The stream is a rewindable in-memory copy, so logging it first does not consume what
            // the parser reads next.
            logResponse(xmlStream);
            result  = parseGetFolderResponses(xmlStream, "UpdateFolderResponseMessage");
        }
        catch (ServiceException e) {
            // A ServiceException is rethrown as is, so a server or HTTP error is not wrapped a
            // second time by the generic catch below.
            throw e;
        }
        catch (Exception e)
        {
            throw new ServiceException(e.getMessage(), e, xml != null ? xml.toString() : null);
        }
        finally
        {
            // An IOException on close is thrown from the finally block, so it replaces whatever
            // exception or pending result was on its way out.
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
            // Shuts down the client's connection manager only when connectionManager is null; a
            // pool held in connectionManager stays open for the next request.
            if ((this.httpClient != null) && this.connectionManager == null)
                this.httpClient.getConnectionManager().shutdown();
        }
        
        // Only a lone ERROR response is thrown. With two or more results, each keeps its own
        // response class, so a batch with one failed folder is returned, not thrown. An empty list
        // is returned as is.
        if (result.size() == 1 && result.get(0).getResponseClass() == ResponseClass2.ERROR)
        {
            throw new ServiceException(EnumConverter.errorCodeToString(result.get(0).getErrorCode()), result.get(0).getMessageText(), result.get(0).getMessageXml(), xml != null ? xml.toString() : null, result.get(0).getServerVersionInfo());
        }
        return result;
    }        
    
    /**
     * Fetches one named user configuration. The name element is written only when given, and
     * dataKind picks which parts of the configuration the server returns.
     */
    private GetUserConfigurationResponse getUserConfiguration(UserConfigurationName userConfigurationName, DataKind dataKind) throws ServiceException
    {
        InputStream xmlStream = null;
        StringBuilder xml = null;
        try
        {
            xml = beginSoapEnvelope();
            xml.append("<GetUserConfiguration xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            if (userConfigurationName != null)
            {
                userConfigurationName.writeToXml(xml, "UserConfigurationName");
            }
            xml.append("<UserConfigurationProperties>");
            xml.append(EnumConverter.toXmlValue(dataKind));
            xml.append("</UserConfigurationProperties>");
            xml.append("</GetUserConfiguration>");
            xmlStream = toRequestStream(xml);
            logResponse(xmlStream);
            GetUserConfigurationResponse response = new GetUserConfigurationResponse(xmlStream);
            // The whole reply carries one response class, so any ERROR is thrown here, inside the
            // try; the catch below rethrows it unchanged.
            if (response.getResponseClass() == ResponseClass2.ERROR)
            {
                throw new ServiceException(EnumConverter.errorCodeToString(response.getErrorCode()), response.getMessageText(), response.getMessageXml(), xml != null ? xml.toString() : null, response.getServerVersionInfo());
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
     * Fills httpParams and builds the pooled connection manager. Any exception is printed and
     * swallowed; if it happens before the manager is assigned, connectionManager stays null and
     * the cleanup blocks shut down the client's own manager after each request.
     */
    private void initConnection()
    {
        try
        {
            // set up connection info
            HttpClientParams.setRedirecting(httpParams, false);
            // HTTP/1.1 lets pooled connections stay open between requests.
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            // No Expect: 100-continue handshake, so the request body follows the headers in one
            // send.
            HttpProtocolParams.setUseExpectContinue(httpParams, false);
            // A caller-supplied factory wins; only a null one is replaced by the default from
            // SslSocketFactories.
            if (socketFactory == null)
                socketFactory = SslSocketFactories.getSslSocketFactory();
            SchemeRegistry smScheme = new SchemeRegistry();
            // https on port 443 uses the chosen SSL factory; plain http on port 80 uses the
            // platform socket factory.
            Scheme scheme = new Scheme("https", socketFactory, 443);
            smScheme.register(scheme);
            smScheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
             // Allows up to 1000 connections per route and 1000 in total, so concurrent requests
             // to the one service host are not queued behind each other by the pool.
             ConnPerRouteBean connPerRoute = new ConnPerRouteBean(1000);
            httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, connPerRoute);
            httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1000);
            // 30 s to open a connection, then up to 300 s of socket silence before a read fails.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30*1000);
            HttpConnectionParams.setSoTimeout(httpParams, 300*1000);
            // Built from the same params, so the pool limits above apply to it.
            connectionManager =new ThreadSafeClientConnManager(httpParams, smScheme);

            // Basic is tried before NTLM when the server offers both; the ntlm name matches the
            // scheme factory postRequest registers.
            List<String> authPref = Arrays.asList("basic", "ntlm");
            httpParams.setParameter(AuthPNames.TARGET_AUTH_PREF, authPref);
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }
    }
    
    /**
     * Opens the envelope and leaves the builder inside soap:Body. The caller appends one operation
     * element, and toRequestStream or postEnvelope adds the closing tags. Every call makes a new
     * builder, so requests share no text.
     */
    private StringBuilder beginSoapEnvelope()
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"  xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><soap:Header>");
        xml.append("<t:RequestServerVersion Version=\"");
        // Follows exchangeVersion, so setExchangeVersion changes the header of every later
        // request.
        xml.append(EnumConverter.exchangeVersionToString(this.exchangeVersion));
        xml.append("\"/>");
        // Optional headers are written only when their fields are set, in the order
        // MailboxCulture, TimeZoneContext, DateTimePrecision.
        if (this.serverUrl != null)
        {
            xml.append("<t:MailboxCulture>").append(XmlUtils.escapeXml(this.serverUrl));
            xml.append("</t:MailboxCulture>");
        }
        if (this.responseHandler != null)
        {
            xml.append("<t:TimeZoneContext>");
            this.responseHandler.writeToXml(xml, "TimeZoneDefinition");
            xml.append("</t:TimeZoneContext>");
        }
        if (this.authType != DateTimePrecision.NONE)
        {
            xml.append("<t:DateTimePrecision>");
            xml.append(EnumConverter.toXmlValue(this.authType));
            xml.append("</t:DateTimePrecision>");
        }
        xml.append("</soap:Header><soap:Body>");

        return xml;
    }
    
    /**
     * Dumps a response body to the log and rewinds it for the parser. Does nothing unless
     * traceEnabled is set or the JWEB-EWS tag is loggable at VERBOSE, so in normal use the stream
     * is not touched.
     */
    private static void logResponse(InputStream is)
    {
        if (!traceEnabled && !Log.isLoggable("JWEB-EWS", Log.VERBOSE))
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
                        // Reads 1024 bytes at a time and logs each chunk as its own line. new
                        // String uses the platform charset, and a character split across two
                        // chunks is decoded in two halves; the stream bytes themselves stay
                        // unchanged.
                        bytesRead = is.read(buff);
                        if (bytesRead != -1)
                        {
                            Log.v("JWEB-EWS", "RESPONSE:" + new String(buff, 0, bytesRead));
                        }
                    } while (bytesRead != -1);
                    // A sanitized reply is a ByteArrayInputStream. With no mark set, reset returns
                    // to position 0, so the parser then starts from the first byte.
                    is.reset();
                }
                catch (IOException e)
                {
                    // An IOException costs only the log. No reset happens then, so the stream may
                    // be left part-read, and parsing continues from wherever reading stopped.
                    e.printStackTrace();
                }
        } else {
            // An unmarkable stream, such as an unsanitized one, is not read at all; only this note
            // is logged.
            Log.v("JWEB-EWS","Stream is not debuggable");
        }
    }
    

	/**
	 * Lists the delegates of a mailbox, optionally with their permissions. With null or empty
	 * userIds, the request names no users.
	 */
	private DelegateResponse getDelegates(EmailAddress mailbox, boolean includePermissions, List<DelegateUserId> userIds) throws ServiceException
	{
	    InputStream xmlStream = null;
	    StringBuilder xml = null;
	    // Checked before the try, so a null mailbox surfaces as an IllegalArgumentException rather
	    // than a wrapped ServiceException.
	    if (mailbox == null)
	    {
	        throw new IllegalArgumentException("mailbox is null");
	    }
	    try
	    {	    	     
	    	String query = "";
	    	// The IncludePermissions attribute is written in both cases, as true or false.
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
	        mailbox.writeToXml(xml, "Mailbox");
	        if (userIds != null && userIds.size() > 0)
	        {
	        	xml.append("<UserIds>");
	            for (int i = 0; i < userIds.size(); i++)
	            {
	                 userIds.get(i).writeToXml(xml);
	                
	            }
	            xml.append("</UserIds>");
	        }
	        xml.append("</GetDelegate>");
	        xmlStream = toRequestStream(xml);
	        logResponse(xmlStream);
	        DelegateResponse response = new DelegateResponse(xmlStream, "GetDelegateResponse");
	        // An ERROR on the envelope is thrown with the envelope's own error code and text.
	        if (response.getResponseClass() == ResponseClass2.ERROR)
	        {
	            throw new ServiceException(EnumConverter.errorCodeToString(response.getErrorCode()), response.getMessageText(), response.getMessageXml(), xml != null ? xml.toString() : null, response.getServerVersionInfo());
	        }
	        // A per-delegate error is raised only when exactly one delegate response came back.
	        // With several, each DelegateUserResponseMessage keeps its own response class.
	        if (response.getResponseClass() != ResponseClass2.ERROR && response.getResponseMessages().size() == 1 && response.getResponseMessages().get(0).getResponseClass() == ResponseClass2.ERROR)
	        {
	            throw new ServiceException(EnumConverter.errorCodeToString(response.getResponseMessages().get(0).getErrorCode()), response.getResponseMessages().get(0).getMessageText(), response.getResponseMessages().get(0).getMessageXml(), xml != null ? xml.toString() : null, response.getServerVersionInfo());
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
    
    /**
     * Moves every given item into one destination folder with a single MoveItem request; each
     * MoveItemResponseMessage becomes one EmptyItemResponse.
     */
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
            destinationFolderId.writeToXml(xml);
            xml.append("</ToFolderId>");
            xml.append("<ItemIds>");
            // An empty list sends an empty ItemIds element; a null list or a null destination
            // throws NullPointerException, which the generic catch wraps.
            for (int i = 0;i<itemIds.size();i++)
               itemIds.get(i).writeToXml(xml);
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
        
        // Only a lone ERROR response is thrown; in a batch, each item's response class is left for
        // the caller to check.
        if (result.size() == 1 && result.get(0).getResponseClass() == ResponseClass2.ERROR)
        {
            throw new ServiceException(EnumConverter.errorCodeToString(result.get(0).getErrorCode()), result.get(0).getMessageText(), result.get(0).getMessageXml(), xml != null ? xml.toString() : null, result.get(0).getServerVersionInfo());
        }
        return result;
    }
    
    /**
     * Streams through the reply once. The latest ServerVersionInfo seen is stamped on each
     * ConvertIdResponseMessage that follows it, and messages read before any version info get
     * null.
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
                // continue skips the message test, since an element that matched ServerVersionInfo
                // cannot also be a response message.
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


	/**
	 * Builds and sends an UpdateItem request. The header and attributes are built as text, then
	 * copied into a byte stream, because each ItemChanges writes itself into that stream. Only a
	 * lone ERROR response is thrown.
	 */
	private List<EmptyItemResponse> updateItems(List<ItemChanges> changes, ResolveMode conflict, SaveMode save, MeetingSendMode send, FolderId saveFolder, boolean suppressUnreadReceipts) throws ServiceException
    {
        InputStream response = null;
        StringBuilder soapRequest = null;
        
        try {
            
            // Conflict resolution, message disposition and meeting-notice mode are always sent,
            // each as its XML enum value.
            String conflictAttr = " ConflictResolution=\"" + EnumConverter.toXmlValue(conflict) + "\"";
            conflictAttr += " MessageDisposition=\"" + EnumConverter.toXmlValue(save) + "\"";
            conflictAttr += " SendMeetingInvitationsOrCancellations=\"" + EnumConverter.toXmlValue(send) + "\"";
            
            // Relies on ExchangeVersion's declaration order: only versions declared after
            // EXCHANGE_2013 get SuppressReadReceipts, so EXCHANGE_2013 itself does not.
            if ((suppressUnreadReceipts) && (exchangeVersion.ordinal() > ExchangeVersion.EXCHANGE_2013.ordinal()))
            {
                conflictAttr += " SuppressReadReceipts=\"true\"";
            }
            
            soapRequest = this.beginSoapEnvelope();
            soapRequest.append("<UpdateItem" + conflictAttr + " xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
           
            // SavedItemFolderId must precede ItemChanges, so it goes into the text header before
            // the switch to bytes.
            if (saveFolder != null)
            {
                soapRequest.append("<SavedItemFolderId>");
                saveFolder.writeToXml(soapRequest);
                soapRequest.append("</SavedItemFolderId>");
            }
           
            ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
            // The header is encoded as UTF-8 to match the declaration written by
            // beginSoapEnvelope.
            stream.write(soapRequest.toString().getBytes(StandardCharsets.UTF_8));
          
            // The header now lives in the byte stream, so the builder is emptied; from here on,
            // soapRequest holds no request text.
            soapRequest.setLength(0);
            // An empty list sends UpdateItem with no ItemChanges element.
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
           

            // postSoapRequest appends the closing envelope tags to the byte stream and posts it
            // with sanitizing on.
            response = postSoapRequest(stream);
                       
            logResponse(response);
                     
            List<EmptyItemResponse> responseItems = parseResponseMessages(response, "UpdateItemResponseMessage");

            // Only a lone ERROR is thrown; with several changes, each response keeps its own
            // class.
            if ((responseItems.size() == 1) && (responseItems.get(0).getResponseClass() == ResponseClass2.ERROR))
            {
                throw new ServiceException(EnumConverter.errorCodeToString(responseItems.get(0).getErrorCode()), responseItems.get(0).getMessageText(), responseItems.get(0).getMessageXml(), soapRequest.toString(), responseItems.get(0).getServerVersionInfo());
            }
                    
            return responseItems;
            
        } catch (ServiceException e) {
            throw e;

        }catch(Exception ex)
        {
        	throw new ServiceException(ex.getMessage(), ex, soapRequest != null ? soapRequest.toString() : null);
        }
        finally
        {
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

            // Connections are released here whether the call returned or threw; a pool held in
            // connectionManager is left open.
            if ((httpClient != null) && (connectionManager == null))
            {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
	
	/**
	 * Collects every CreateAttachmentResponseMessage, each stamped with the latest
	 * ServerVersionInfo read before it, or null if none came first.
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
	 * Collects every FindItemResponseMessage as a FindResults, one per parent folder in the
	 * request, each stamped with the latest ServerVersionInfo read before it.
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
	 * Parses folder-operation replies. expectedRootElementName, such as GetFolderResponseMessage
	 * or EmptyFolderResponseMessage, picks which message elements are collected and is passed on
	 * to FolderUpdateResult.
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
	            // The element name goes to the constructor as well, presumably so it can find the
	            // matching end element; only elements in the messages namespace reach this line.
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

	private List<EmptyItemResponse> updateItemsNoSend(List<DeclineItemResponse> responses, SaveMode saveMode, FolderId savedItemsFolderId) throws ServiceException
    {
        // Copies into a List<EwsContact> because a List<DeclineItemResponse> cannot be passed
        // where a List<EwsContact> is expected, even though each element can; the items are then
        // created with SEND_TO_NONE.
        List<EwsContact> contacts = new ArrayList<EwsContact>();
		for (int i = 0; i < responses.size(); i++)
		{
			contacts.add(responses.get(i));
		}
		return createItemsWithOptions(contacts, savedItemsFolderId, saveMode,
		MeetingSendMode.SEND_TO_NONE);
    }
	
	/**
	 * Parses item-operation replies such as CreateItem, GetItem, MoveItem and UpdateItem. Every
	 * element named expectedRootElementName in the messages namespace becomes one
	 * EmptyItemResponse, in document order, so results line up with the request's items.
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
	 * Same scan as parseResponseMessages, but each message becomes a plain ServiceResponse. It
	 * serves delete and settings replies whose messages carry only a status.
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
	            // The field is set directly here, while the item and folder parsers use
	            // setServerVersionInfo.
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
	    // Checked before the try, so it surfaces unwrapped.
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
	            // Each id is escaped because it sits inside an attribute value; an id containing a
	            // quote or an ampersand would otherwise break the request XML.
	            requestStr.append(XmlUtils.escapeXml(attachmentIds.get(i)));
	            requestStr.append("\"/>");
	        }
	        requestStr.append("</AttachmentIds>");
	        requestStr.append("</DeleteAttachment>");

	        responseStream = this.toRequestStream(requestStr);

	        logResponse(responseStream);

	        DeleteAttachmentResponseParser items = new DeleteAttachmentResponseParser(responseStream);

	        // The parser reports one response class for the whole reply, so any ERROR fails the
	        // call. On success it answers the id of the item that held the attachments.
	        if (items.getResponseClass() != ResponseClass2.ERROR)
	        {
	            return items.getRootItemId();
	        }
	        else
	        {
	            throw new ServiceException(EnumConverter.errorCodeToString(items.getErrorCode()), items.getMessageText(), items.getMessageXml(), requestStr.toString(), items.getServerVersionInfo());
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
	
	/// <summary>
    /// Remove delegates for a mailbox
    /// </summary>
    /// <param name="mailbox">Primary mailbox</param>
    /// <param name="userIds">Users to remove</param>
    /// <returns>Delegate response object</returns>

	private DelegateResponse removeDelegates(EmailAddress mailbox, List<DelegateUserId> userIds) throws ServiceException
	{
	    // Both arguments are checked before the try, so either null surfaces as an
	    // IllegalArgumentException.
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
	        // An empty list still sends an empty UserIds element.
	        for (int i=0; i<userIds.size(); i++)
	        {
	            userIds.get(i).writeToXml(requestStr);
	        }
	        requestStr.append("</UserIds>");
	        requestStr.append("</RemoveDelegate>");

	        responseStream = this.toRequestStream(requestStr);

	        logResponse(responseStream);

	        DelegateResponse delegateResponse = new DelegateResponse(responseStream, "RemoveDelegateResponse");

	        // Two levels are checked: an ERROR on the envelope, or on the one message when exactly
	        // one came back. With several messages, each keeps its own class.
	        if (delegateResponse.getResponseClass() != ResponseClass2.ERROR)
	        {
	            if (delegateResponse.getResponseMessages().size() == 1 && delegateResponse.getResponseMessages().get(0).getResponseClass() == ResponseClass2.ERROR)
	            {
	                throw new ServiceException(EnumConverter.errorCodeToString(delegateResponse.getResponseMessages().get(0).getErrorCode()), delegateResponse.getResponseMessages().get(0).getMessageText(), delegateResponse.getResponseMessages().get(0).getMessageXml(), requestStr.toString(), delegateResponse.getServerVersionInfo());
	            }
	            else
	            {
	                return delegateResponse;
	            }
	        }
	        else
	        {
	            throw new ServiceException(EnumConverter.errorCodeToString(delegateResponse.getErrorCode()), delegateResponse.getMessageText(), delegateResponse.getMessageXml(), requestStr.toString(), delegateResponse.getServerVersionInfo());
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
	
	/**
	 * Reads folders with a given shape in one GetFolder request. A null or empty list is rejected
	 * before any request is built; a null shape becomes one with the default properties.
	 */
	private List<FolderUpdateResult> getFolders(List<FolderId> folders, FolderShape folderShape) throws ServiceException
	{
	    if (folders == null)
	    {
	        throw new IllegalArgumentException("folders is null.");
	    }

	    if (folders.size() == 0)
	    {
	        throw new IllegalArgumentException("folderId is not specified.");
	    }

	    if (folderShape == null)
		{
			folderShape = new FolderShape(PropertyDefinition.getDefaultProperties());
		}

	    InputStream response = null;
	    StringBuilder soapRequest = null;

	    
	    try {
	    	soapRequest = this.beginSoapEnvelope();
	        soapRequest.append("<GetFolder xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	        // Prunes the shape for the configured version before it is serialized, so the request
	        // names only properties that version supports.
	        this.removeUnsupportedProperties(folderShape);
	        soapRequest.append(folderShape.toString());
	        // FolderIds follows the shape element, in the order the request body expects.
	        appendFolderIds(soapRequest, folders);
	        soapRequest.append("</GetFolder>");

	        response = this.toRequestStream(soapRequest);

	        logResponse(response);

	        List<FolderUpdateResult> responseItems = parseGetFolderResponses(response, "GetFolderResponseMessage");

	        // Only a lone ERROR is thrown; each folder of a batch keeps its own class.
	        if ((responseItems.size() == 1) && (responseItems.get(0).getResponseClass() == ResponseClass2.ERROR))
	        {
	            throw new ServiceException(EnumConverter.errorCodeToString(responseItems.get(0).getErrorCode()), responseItems.get(0).getMessageText(), responseItems.get(0).getMessageXml(), soapRequest.toString(), responseItems.get(0).getServerVersionInfo());
	        }

	        return responseItems;

	    } catch (ServiceException e) {
			throw e;
	    } catch (Exception ex) {
	    	throw new ServiceException(ex.getMessage(), ex, soapRequest != null ? soapRequest.toString() : null);
	    } finally {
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

	/**
	 * Delete folders
	 * @param folderIds folderIds
	 * @param deleteMode deleteMode
	 * @return a list of singleResponse
	 */
	private List<ServiceResponse> deleteFolders2(List<FolderId> folderIds, DeleteMode deleteMode) throws ServiceException {
		// Deletes folders in one DeleteFolder request; deleteMode becomes the DeleteType attribute
		// on the operation element.
		InputStream responseStream = null;
		List<ServiceResponse> responses = null;
		StringBuilder xml = null;

		try {
			//delete mode
			String deleteType = " DeleteType=\"" + EnumConverter.toXmlValue(deleteMode) + "\"";

			//beginSoapEnvelope
			xml = beginSoapEnvelope();

			xml.append("<DeleteFolder xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"");
			xml.append(deleteType);
			xml.append(">");

			// An empty list is not rejected here; it sends an empty FolderIds element.
			appendFolderIds(xml,folderIds);

			xml.append("</DeleteFolder>");

			responseStream = toRequestStream(xml);

			logResponse(responseStream);
			responses = parseResponseMessageList(responseStream, "DeleteFolderResponseMessage");


		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			String requestText = null;
			if (xml != null){
				requestText = xml.toString();
			}
			throw new ServiceException(
					e.getMessage(),
					e,
					requestText);
		} finally{
			if (responseStream != null){
				try {
					responseStream.close();
				} catch (IOException e) {
					// xml is non-null here, because responseStream is assigned only after xml was
					// built.
					throw new ServiceException(e.getMessage(),e,xml.toString());
				}
			}
			if ((httpClient != null) && (connectionManager == null)){
				// Shut down the client's connections when no connection manager was supplied
				httpClient.getConnectionManager().shutdown();
			}
		}
		// responses is non-null here: every path that fails to assign it throws before reaching
		// this line.
		if ((responses.size() == 1) && (responses.get(0).getResponseClass() == ResponseClass2.ERROR)){
			String detailedMessage = EnumConverter.errorCodeToString(responses.get(0).getErrorCode());
			String messageText = responses.get(0).getMessageText();
			String detailText = responses.get(0).getMessageXml();
			ServerVersionInfo version = responses.get(0).getServerVersionInfo();
			throw new ServiceException(detailedMessage,
					messageText,
					detailText,
					xml.toString(),
					version);
		}
		return responses;
	}

	/**
	 * Sanitize SOAP response.
	 *
	 * @param responseStream Response stream
	 * @return Sanitized response stream
	 */
	private static InputStream sanitizeXmlStream(InputStream responseStream) throws IOException {
		InputStream bytesToSanitize = responseStream;
		// Reads the whole body into memory, 2048 bytes at a time, so the returned stream no longer
		// depends on the HTTP connection and can be rewound.
		BufferedInputStream reader = new BufferedInputStream(bytesToSanitize);
		ChunkedByteArrayOutputStream writer = new ChunkedByteArrayOutputStream(2048);
		byte[] buffer = new byte[2048];
		byte[] responseBytes;
		try {
			int read = reader.read(buffer);
			while (read != -1) {
				writer.write(buffer, 0, read);
				read = reader.read(buffer);
			}
			responseBytes = writer.toByteArray();
		} finally{
			// Closing the buffered reader closes the response stream under it as well, in every
			// case, including a failed read.
			reader.close();
			writer.close();
		}

		// Sanitize stream of bytes
		for (int i = 0; i < responseBytes.length; i++) {
			// Byte 0x19 is overwritten with a space, which keeps the length and every later offset
			// unchanged.
			if (responseBytes[i] == 0x19) {
				responseBytes[i] = 0x20;
			} else if (responseBytes[i] == '&') {
				// If we're not at the last possible position in the response
				// stream, read ahead to see if we have an invalid entity
				// reference of the form &#x00;
				if (i < responseBytes.length - 3) {
					// Only "&#x" followed by uppercase 9, A or D is kept. Any other next byte
					// blanks the ampersand, so "&#x1F;" becomes " #x1F;" and is parsed as plain
					// text instead of as a character reference.
					if ((responseBytes[i + 1] == '#') && (responseBytes[i + 2] == 'x')) {
						// &#x9; == horizontal tab
						// &#xA; == line feed
						// &#xD; == carriage return
						switch (responseBytes[i + 3]) {
						// Only the single byte after x is examined: "&#xA0;" is kept because that
						// byte is A, and "&#65;" or "&#X1F;" are never looked at because the byte
						// after # is not a lowercase x.
						case '9':
						case 'A':
						case 'D':
							// An ampersand within the last three bytes is never checked; the bound
							// keeps i + 3 inside the array, so for a 10-byte body the check covers
							// positions up to 6.
							break;

						default:
							// Invalid character entity reference
							responseBytes[i] = 0x20;
							break;
						}
					}
				}
			}
		}

		// A ByteArrayInputStream supports mark and reset, which logResponse needs to rewind after
		// logging.
		return new ByteArrayInputStream(responseBytes);
	}

	/**
	 * Resolve name
	 * @param nameToResolve Name to resolve
	 * @param parentFolderId Parent folder id
	 * @param returnFullContactData Return full contact data
	 * @param searchScope Search scope
	 * @param contactDataShape Contact data shape
	 * @return A collection of resolved names
	 */
	private ResolveNamesResponse resolveNames(
			String nameToResolve,
			FolderId parentFolderId,
			boolean returnFullContactData,
			ContactSearchScope searchScope,
			BasePropertySet2 contactDataShape) throws ServiceException {
		InputStream responseStream = null;
		ResolveNamesResponse response=null;
		StringBuilder xml = null;

		try {
			// ReturnFullContactData is always written; SearchScope and ContactDataShape are added
			// only when not NONE.
			String fullContact = returnFullContactData ? " ReturnFullContactData=\"true\"" : " ReturnFullContactData=\"false\"";
			if (searchScope != ContactSearchScope.NONE) {
				fullContact += " SearchScope=\"" + EnumConverter.toXmlValue(searchScope) + "\"";
			}

			if (contactDataShape != BasePropertySet2.NONE) {
				fullContact += " ContactDataShape=\"" + EnumConverter.toXmlValue(contactDataShape) + "\"";
			}

			// set envelope
			xml = beginSoapEnvelope();

			//  <ResolveNames ReturnFullContactData="boolean" SearchScope="SearchScopeType" ContactDataShape="BasePropertySet">
			xml.append("<ResolveNames");

			// ReturnFullContactData attribute, SearchScope attribute, ContactDataShape attribute
			xml.append(fullContact);

			xml.append(" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

			//  <ParentFolderIds>ArrayOfFolderIdType</ParentFolderIds> (optional)
			if (parentFolderId != null) {
				xml.append("<ParentFolderIds>");
				// The parent folder is written as a t:FolderId element inside ParentFolderIds.
				parentFolderId.writeToXml(xml, "t:FolderId");
				xml.append("</ParentFolderIds>");
			}

			//  <UnresolvedEntry>string</UnresolvedEntry>
			xml.append("<UnresolvedEntry>");
			// The name is element text, so it is escaped; a name such as "A & B" would otherwise
			// break the XML.
			xml.append(XmlUtils.escapeXml(nameToResolve));
			xml.append("</UnresolvedEntry>");

			//  </ResolveNames>
			xml.append("</ResolveNames>");

			//toRequestStream
			responseStream = toRequestStream(xml);

			logResponse(responseStream);

			// The reply has one response class, which is checked after the cleanup below.
			response=new ResolveNamesResponse(responseStream);

		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			String requestText = null;
			if (xml != null){
				requestText = xml.toString();
			}
			throw new ServiceException(
					e.getMessage(),
					e,
					requestText);
		} finally{
			if (responseStream != null){
				try {
					responseStream.close();
				} catch (IOException e) {
					// xml is non-null here, because responseStream is set only after xml was
					// built.
					throw new ServiceException(e.getMessage(),e,xml.toString());
				}
			}
			if ((httpClient != null) && (connectionManager == null)){
				// Shut down the client's connections when no connection manager was supplied
				httpClient.getConnectionManager().shutdown();
			}
		}

		// response is non-null here: every path that fails to assign it throws first. An ERROR
		// fails the call with the server's error code and text.
		if (response.getResponseClass() == ResponseClass2.ERROR){
			String detailedMessage = EnumConverter.errorCodeToString(response.getErrorCode());
			String messageText = response.getMessageText();
			String detailText = response.getMessageXml();
			ServerVersionInfo version = response.getServerVersionInfo();
			throw new ServiceException(detailedMessage,
					messageText,
					detailText,
					xml.toString(),
					version);
		}

		return response;
	}

	private List<EmptyItemResponse> getItems(List<ItemId> itemIds, PropertySet itemShape) throws ServiceException {
		List<EmptyItemResponse> responses = null;
		StringBuilder xml = null;
		InputStream responseStream = null;

		//arg check
		if (itemIds == null){
			throw new IllegalArgumentException("items is null.");
		}

		if (itemIds.size() == 0){
			throw new IllegalArgumentException("itemId is not specified.");
		}

		if (itemShape == null){
			// A null shape asks for all properties.
			itemShape=new PropertySet(BasePropertySet.ALL_PROPERTIES);
		}

		// Versions up to EXCHANGE_2010_SP2 in declaration order get shape 0. setShape acts on the
		// caller's own PropertySet object, so the caller's shape is changed too.
		if (this.exchangeVersion.ordinal() <= ExchangeVersion.EXCHANGE_2010_SP2.ordinal()){
			itemShape.setShape(0);
		}

		try {
			// Prunes the shape's property list for the configured version before it is serialized.
			this.removeUnsupportedProperties(itemShape.getProperties());


			// set envelope
			xml = beginSoapEnvelope();


			xml.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

			xml.append(itemShape.toString());

			//append item id list
			xml.append("<ItemIds>");
			for(int i=0; i<itemIds.size(); i++){
				itemIds.get(i).writeToXml(xml);
			}
			xml.append("</ItemIds>");

			xml.append("</GetItem>");

			//toRequestStream
			responseStream = toRequestStream(xml);

			logResponse(responseStream);

			// Each GetItemResponseMessage becomes one EmptyItemResponse, in the order of the ids
			// sent.
			responses=parseResponseMessages(responseStream,"GetItemResponseMessage");

		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			String requestText = null;
			if (xml != null){
				requestText = xml.toString();
			}
			throw new ServiceException(
					e.getMessage(),
					e,
					requestText);
		} finally{
			if (responseStream != null){
				try {
					responseStream.close();
				} catch (IOException e) {
					throw new ServiceException(e.getMessage(),e,xml.toString());
				}
			}
			if ((httpClient != null) && (connectionManager == null)){
				// Shut down the client's connections when no connection manager was supplied
				httpClient.getConnectionManager().shutdown();
			}
		}
		// Only a lone ERROR is thrown; each item of a batch keeps its own class.
		if ((responses.size() == 1) && (responses.get(0).getResponseClass() == ResponseClass2.ERROR)){
			String detailedMessage = EnumConverter.errorCodeToString(responses.get(0).getErrorCode());
			String messageText = responses.get(0).getMessageText();
			String detailText = responses.get(0).getMessageXml();
			ServerVersionInfo version = responses.get(0).getServerVersionInfo();
			throw new ServiceException(detailedMessage,
					messageText,
					detailText,
					xml.toString(),
					version);
		}
		return responses;
	}

	/**
	 * Sends the items only. All items within a list should be in the same folder
	 * @param items A list of items to send
	 * @param messageDisposition message disposition
	 * @param savedCopyDestinationFolderId saved copy destination folder id
	 * @return A collection of empty service responses
	 */
	public List<EmptyItemResponse> sendItemsOnly(
			List<EwsCalendarItem> items,
			MeetingSendMode messageDisposition,
			FolderId savedCopyDestinationFolderId) throws ServiceException {
		// Copies into a List<EwsContact>, because a List<EwsCalendarItem> cannot be passed where a
		// List<EwsContact> is expected.
		List<EwsContact> itemsb=new ArrayList<EwsContact>();
		for(int i=0; i<items.size(); i++){
			itemsb.add(items.get(i));
		}
		// SEND_ONLY is the item disposition; the messageDisposition argument becomes the meeting
		// send mode.
		return createItemsWithOptions(itemsb, savedCopyDestinationFolderId, SaveMode.SEND_ONLY,messageDisposition);
	}

	///////////////////////////////////

	private InputStream toRequestStream(StringBuilder xml) throws IOException, ServiceException {
		// Usual request path: closes the envelope, posts it, and asks for a buffered, sanitized
		// reply.
		return buildRequestStream(xml, true);
	}
	/**
	 * Closes the envelope, logs it when tracing, and posts it as UTF-8 text. logRequest is passed
	 * to postRequest as its sanitize flag: true yields a buffered, cleaned copy, while
	 * getStreamingEvents passes false to get the live stream.
	 */
	private InputStream buildRequestStream(StringBuilder xml, boolean logRequest) throws IOException, ServiceException {

		// Appends the closing tags to the caller's builder, so request text a caller later puts
		// into a ServiceException includes them.
		xml.append("</soap:Body></soap:Envelope>");

		// Log request?
		if (traceEnabled || Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			int requestLength = xml.length();
			// A 5000-char request logs its first 3072 chars and then a line giving 5000; that
			// number is xml.length(), a count of chars.
			Log.v(LOG_TAG, "REQUEST:" + ((requestLength > LOG_REQUEST_TRUNCATE_LENGTH) ?
										 xml.substring(0,LOG_REQUEST_TRUNCATE_LENGTH) :
										 xml));
			if (requestLength > LOG_REQUEST_TRUNCATE_LENGTH) {
				Log.v(LOG_TAG, "REQUEST is " + requestLength + " bytes");
			}
		}

		// StringEntity encodes the text as UTF-8, matching both the XML declaration and the
		// content type set next.
		StringEntity requestEntity = new StringEntity(xml.toString(),"UTF-8");

		requestEntity.setContentType("text/xml; charset=utf-8");

		// Errors from postRequest carry at most this 3072-char prefix rather than the whole
		// request.
		String bodyStart = xml.substring(0,Math.min(LOG_REQUEST_TRUNCATE_LENGTH,xml.length()));

		//post request
		return this.postRequest(requestEntity,logRequest,bodyStart);
	}



    /**
     * POSTs the entity to serviceUrl and returns the reply body. The loop repeats only after a
     * followed redirect. Any status of 400 or more becomes a ServiceException, and a text/xml 500
     * carries its fault body into that exception. With sanitize set, the body is read fully into
     * memory and cleaned by sanitizeXmlStream; otherwise the live stream is returned and lastPost
     * still refers to this POST.
     */
    private InputStream postRequest(AbstractHttpEntity entity, boolean sanitize, String requestText) throws ServiceException {
        try {
            boolean retry = true;
            HttpResponse response = null;
            while (retry) {
                // A new URI on each pass, so after a redirect the POST goes to the updated
                // serviceUrl.
                URI uri = new URI(serviceUrl);
                HttpPost post = new HttpPost(uri);
                post.setHeader("User-Agent", ProductInfo.productName);
                // A followed redirect resends this same entity object in the new POST.
                post.setEntity(entity);
                if (this.acceptGzip) {
                    post.setHeader("Accept-Encoding", "gzip");
                }
                AccessTokenProvider tokenProvider = this.tokenProvider;
                // The token is fetched on every pass, so a redirected retry asks the provider
                // again.
                if (tokenProvider != null && tokenProvider.getAccessToken() != null) {
                    Log.d("JWEB-EWS", "Trying OAuth authentication");
                    post.setHeader("Authorization", "Bearer " + this.tokenProvider.getAccessToken());
                }
                // Recorded before execute so abortRequest can interrupt a request that is still in
                // progress.
                this.lastPost = post;
                // The client is created lazily on the first request and reused afterwards
                if (httpClient == null) {
                    // Built once, from connectionManager and httpParams. The scheme registrations
                    // repeat those made in initConnection; when connectionManager is null, they go
                    // into the manager DefaultHttpClient creates for itself.
                    httpClient = new DefaultHttpClient(connectionManager, httpParams);
                    httpClient.getConnectionManager().getSchemeRegistry()
                            .register(new Scheme("https", socketFactory, 443));
                    httpClient.getConnectionManager().getSchemeRegistry()
                            .register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    // Registers NtlmSchemeFactory under the ntlm name that the auth preference
                    // list refers to.
                    httpClient.getAuthSchemes().register("ntlm", new NtlmSchemeFactory());
                    CredentialsProvider credentialsProvider = httpClient.getCredentialsProvider();
                    // Credentials are set only when both username and password are non-null;
                    // otherwise only a bearer token, if present, authenticates.
                    if (username != null && password != null) {
                        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
                        new ConnectionSetup().apply(httpClient);
                        // uri.getPort() is -1 when the URL names no port, and AuthScope treats -1
                        // as any port. The scope uses the host of the first request, so it is
                        // fixed when the client is built.
                        credentialsProvider.setCredentials(new AuthScope(uri.getHost(), uri.getPort(),
                                AuthScope.ANY_REALM), credentials);
                        String domain = this.domain;
                        // Same AuthScope as above, so the default credentials provider keeps only
                        // these NTCredentials for that scope. The host name is passed as the
                        // workstation, and a null domain becomes an empty string.
                        credentialsProvider.setCredentials(new AuthScope(uri.getHost(), uri.getPort(),
                                AuthScope.ANY_REALM),
                                new NTCredentials(username, password, uri.getHost(), domain == null ? "" : domain));
                    }
                    if (proxyHost != null) {
                        // This parameter name is the default-proxy route parameter, so every
                        // request is routed through proxyHost.
                        httpClient.getParams().setParameter("http.route.default-proxy", proxyHost);
                    }
                    if (proxyHost != null && proxyCredentials != null) {
                        credentialsProvider.setCredentials(new AuthScope(proxyHost.getHostName(), proxyHost.getPort(),
                                AuthScope.ANY_REALM), proxyCredentials);
                    }
                }
                // Uses the shared context, so authentication state stored there by earlier
                // requests is reused.
                response = httpClient.execute(post, httpContext);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() >= 300 && statusLine.getStatusCode() < 400) {
                    // Follow the redirect by retrying against the Location URL
                    Header[] headers = response.getHeaders("Location");
                    // A 3xx with no Location header falls through; being below 400, it ends the
                    // loop and its body is returned as the reply.
                    if (headers.length > 0) {
                        if (response.getEntity() != null) {
                            // Consuming the body frees the pooled connection before the retry.
                            response.getEntity().consumeContent();
                        }
                        // A relative Location such as /ews/svc resolves against the current URI
                        // and keeps its scheme and host.
                        URI target = uri.resolve(headers[0].getValue());
                        // A redirect from https to any other scheme is refused, so the request and
                        // credentials are never resent over plain http.
                        if ("https".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(target.getScheme())) {
                            throw new ServiceException(Integer.toString(statusLine.getStatusCode()),
                                    statusLine.getReasonPhrase(), null, requestText, null);
                        }
                        // A bearer token is never carried to a different host by a redirect.
                        if (tokenProvider != null && !uri.getHost().equalsIgnoreCase(target.getHost())) {
                            throw new ServiceException(Integer.toString(statusLine.getStatusCode()),
                                    statusLine.getReasonPhrase(), null, requestText, null);
                        }
                        // Stored in the field, so later requests also go to the new address, not
                        // only this retry.
                        serviceUrl = target.toString();
                        continue;
                    }
                } else if (statusLine.getStatusCode() == 500) {
                    // A SOAP fault comes back as XML with status 500
                    Header[] headers = response.getHeaders("Content-Type");
                    if (headers != null && headers.length > 0) {
                        String contentType = headers[0].getValue();
                        // indexOf accepts values such as "text/xml; charset=utf-8".
                        if (contentType != null && contentType.indexOf("text/xml") > -1) {
                            InputStream content = response.getEntity().getContent();
                            Header[] encodingHeaders = response.getHeaders("Content-Encoding");
                            if (encodingHeaders != null && encodingHeaders.length > 0) {
                                String encoding = encodingHeaders[0].getValue();
                                if (encoding != null && encoding.equals("gzip")) {
                                    // A gzip fault body is unzipped before it reaches the
                                    // exception.
                                    content = new GZIPInputStream(new BufferedInputStream(content));
                                }
                            }
                            // The exception takes the still-open (possibly gunzipped) fault body.
                            // Status 500 carries a SOAP fault only when Content-Type contains
                            // "text/xml"; any other 500 is thrown as a status error below.
                            throw new ServiceException(requestText, content);
                        }
                    }
                }
                if (statusLine.getStatusCode() >= 400) {
                    if (response.getEntity() != null) {
                        // The body is consumed so the connection returns to the pool before the
                        // status error is thrown.
                        response.getEntity().consumeContent();
                    }
                    throw new ServiceException(Integer.toString(statusLine.getStatusCode()),
                            statusLine.getReasonPhrase(), null, requestText, null);
                }
                retry = false;
            }
            // response is non-null here: the loop ran at least once, and every pass either
            // continues, throws or sets it.
            InputStream content = response.getEntity().getContent();
            Header[] headers = response.getHeaders("Content-Encoding");
            if (headers != null && headers.length > 0) {
                String encoding = headers[0].getValue();
                // Only an exact gzip value is unzipped; any other Content-Encoding is passed
                // through unchanged.
                if (encoding != null && encoding.equals("gzip")) {
                    content = new GZIPInputStream(new BufferedInputStream(content));
                }
            }
            if (sanitize) {
                content = sanitizeXmlStream(content);
                // Cleared only once the body is in memory, so at that point abortRequest has
                // nothing left to interrupt.
                this.lastPost = null;
            }
            return content;
        } catch (Throwable thrown) {
            // Every throwable leaves unchanged through rethrowUnchecked. For example, a
            // URISyntaxException from a malformed serviceUrl escapes as a checked exception this
            // method does not declare.
            throw rethrowUnchecked(thrown);
        }
    }

    private List<EmptyItemResponse> sendItemsWithoutNotify(List<AcceptItem> list, SaveMode saveMode, FolderId folderId) throws ServiceException {
        // Copies into a List<EwsContact> so the accept items fit createItemsWithOptions; they are
        // sent with SEND_TO_NONE.
        List<EwsContact> arrayList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            arrayList.add(list.get(i));
        }
        return createItemsWithOptions(arrayList, folderId, saveMode, MeetingSendMode.SEND_TO_NONE);
    }

    private InputStream postSoapRequest(ExposedByteArrayOutputStream exposedByteArrayOutputStream) throws ServiceException {
        // Byte-stream counterpart of toRequestStream: closes the envelope, posts it and asks for a
        // sanitized reply.
        return postEnvelope(exposedByteArrayOutputStream, true);
    }

    /**
     * Deletes items in one DeleteItem request. The three modes become attributes on the operation
     * element. The method is not declared to throw, so ServiceException leaves it through
     * rethrowUnchecked.
     */
    private List<ServiceResponse> deleteItems(List<ItemId> list, DeleteMode deleteMode, MeetingSendMode sendMeetingMode, OccurrenceScope occurrenceScope) {
        try {
            InputStream inputStream = null;
            StringBuilder beginSoapEnvelope = null;
            List<ServiceResponse> parseResponseMessageList;
            try {
                try {
                    String attributes = " DeleteType=\"" + EnumConverter.toXmlValue(deleteMode) + "\""
                            + " SendMeetingCancellations=\"" + EnumConverter.toXmlValue(sendMeetingMode) + "\""
                            + " AffectedTaskOccurrences=\"" + EnumConverter.toXmlValue(occurrenceScope) + "\"";
                    beginSoapEnvelope = beginSoapEnvelope();
                    beginSoapEnvelope.append("<DeleteItem xmlns=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/messages");
                    beginSoapEnvelope.append("\" xmlns:t=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/types");
                    beginSoapEnvelope.append("\"");
                    beginSoapEnvelope.append(attributes);
                    beginSoapEnvelope.append(">");
                    beginSoapEnvelope.append("<ItemIds>");
                    // An empty list sends an empty ItemIds element.
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).writeToXml(beginSoapEnvelope);
                    }
                    beginSoapEnvelope.append("</ItemIds>");
                    beginSoapEnvelope.append("</DeleteItem>");
                    inputStream = toRequestStream(beginSoapEnvelope);
                    logResponse(inputStream);
                    parseResponseMessageList = parseResponseMessageList(inputStream, "DeleteItemResponseMessage");
                } catch (ServiceException e) {
                    throw e;
                } catch (Exception e2) {
                    String message = e2.getMessage();
                    throw new ServiceException(message, e2, beginSoapEnvelope != null ? beginSoapEnvelope.toString() : null);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e4) {
                        throw new ServiceException(e4.getMessage(), e4, beginSoapEnvelope != null ? beginSoapEnvelope.toString() : null);
                    }
                }
                if (this.httpClient != null && this.connectionManager == null) {
                    this.httpClient.getConnectionManager().shutdown();
                }
            }
            // The inverse of the single-error rule: anything but a lone ERROR is returned,
            // including an empty list.
            if (parseResponseMessageList.size() != 1 || parseResponseMessageList.get(0).getResponseClass() != ResponseClass2.ERROR) {
                return parseResponseMessageList;
            }
            // beginSoapEnvelope is non-null here: the reply was parsed, so the builder was made
            // first.
            throw new ServiceException(EnumConverter.errorCodeToString(parseResponseMessageList.get(0).getErrorCode()), parseResponseMessageList.get(0).getMessageText(), parseResponseMessageList.get(0).getMessageXml(), beginSoapEnvelope.toString(), parseResponseMessageList.get(0).getServerVersionInfo());
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Closes the envelope in the byte stream, logs it when loggable, and posts it as one byte
     * entity.
     */
    private InputStream postEnvelope(ExposedByteArrayOutputStream exposedByteArrayOutputStream, boolean sanitize) throws ServiceException {
        try {
            exposedByteArrayOutputStream.write("</soap:Body></soap:Envelope>".getBytes(StandardCharsets.UTF_8));
            // Level 2 is Log.VERBOSE. Only Log.isLoggable gates this log; traceEnabled is not
            // consulted here.
            if (Log.isLoggable("JWEB-EWS", 2)) {
                int size = exposedByteArrayOutputStream.size();
                // getBuffer exposes the backing array, so only its first size bytes belong to the
                // request; the log shows at most 3072 of them, decoded with the platform charset.
                Log.v("JWEB-EWS", "REQUEST:" + new String(exposedByteArrayOutputStream.getBuffer(), 0, Math.min(3072, size)));
                if (size > 3072) {
                    Log.v("JWEB-EWS", "REQUEST is " + size + " bytes");
                }
            }
            // The entity covers the first size bytes of the buffer. try-with-resources closes it
            // once postRequest has returned, after the body was sent.
            try (ByteArrayEntity2 byteArrayEntity2 = new ByteArrayEntity2(exposedByteArrayOutputStream.getBuffer(), exposedByteArrayOutputStream.size())) {
                byteArrayEntity2.setContentType("text/xml; charset=utf-8");
                // The error text is the first 3072 bytes decoded, so errors from this path carry a
                // prefix just as those from buildRequestStream do.
                return postRequest(byteArrayEntity2, sanitize, new String(exposedByteArrayOutputStream.getBuffer(), 0, Math.min(3072, exposedByteArrayOutputStream.size())));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private DelegateResponse addDelegates(EmailAddress emailAddress, List<DelegateUser> list, MeetingRequestDelivery meetingRequestDelivery) {
        try {
            // These checks are inside the try, but rethrowUnchecked passes the
            // IllegalArgumentException on unwrapped.
            if (emailAddress == null) {
                throw new IllegalArgumentException("mailbox is null");
            }
            if (list == null) {
                throw new IllegalArgumentException("delegateUsers is null");
            }
            InputStream inputStream = null;
            StringBuilder beginSoapEnvelope = null;
            DelegateResponse delegateResponse;
            try {
                try {
                    beginSoapEnvelope = beginSoapEnvelope();
                    beginSoapEnvelope.append("<AddDelegate xmlns=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/messages");
                    beginSoapEnvelope.append("\" xmlns:t=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/types");
                    beginSoapEnvelope.append("\">");
                    emailAddress.writeToXml(beginSoapEnvelope, "Mailbox");
                    beginSoapEnvelope.append("<DelegateUsers>");
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).writeToXml(beginSoapEnvelope);
                    }
                    beginSoapEnvelope.append("</DelegateUsers>");
                    // NONE leaves out DeliverMeetingRequests, so the server's current setting is
                    // not sent.
                    if (meetingRequestDelivery != MeetingRequestDelivery.NONE) {
                        beginSoapEnvelope.append("<DeliverMeetingRequests>");
                        beginSoapEnvelope.append(EnumConverter.toXmlValue(meetingRequestDelivery));
                        beginSoapEnvelope.append("</DeliverMeetingRequests>");
                    }
                    beginSoapEnvelope.append("</AddDelegate>");
                    inputStream = toRequestStream(beginSoapEnvelope);
                    logResponse(inputStream);
                    delegateResponse = new DelegateResponse(inputStream, "AddDelegateResponse");
                } catch (ServiceException e2) {
                    throw e2;
                } catch (Exception e3) {
                    String message = e3.getMessage();
                    throw new ServiceException(message, e3, beginSoapEnvelope != null ? beginSoapEnvelope.toString() : null);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e4) {
                        throw new ServiceException(e4.getMessage(), e4, beginSoapEnvelope != null ? beginSoapEnvelope.toString() : null);
                    }
                }
                if (this.httpClient != null && this.connectionManager == null) {
                    this.httpClient.getConnectionManager().shutdown();
                }
            }
            // An ERROR on the envelope is thrown with the envelope's codes. A lone message ERROR
            // is thrown with that message's codes but the envelope's server version; several
            // messages are returned as they are.
            if (delegateResponse.getResponseClass() != ResponseClass2.ERROR) {
                if (delegateResponse.getResponseMessages().size() != 1 || delegateResponse.getResponseMessages().get(0).getResponseClass() != ResponseClass2.ERROR) {
                    return delegateResponse;
                }
                throw new ServiceException(EnumConverter.errorCodeToString(delegateResponse.getResponseMessages().get(0).getErrorCode()), delegateResponse.getResponseMessages().get(0).getMessageText(), delegateResponse.getResponseMessages().get(0).getMessageXml(), beginSoapEnvelope.toString(), delegateResponse.getServerVersionInfo());
            }
            throw new ServiceException(EnumConverter.errorCodeToString(delegateResponse.getErrorCode()), delegateResponse.getMessageText(), delegateResponse.getMessageXml(), beginSoapEnvelope.toString(), delegateResponse.getServerVersionInfo());
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Empties folders in one EmptyFolder request. The delete type and DeleteSubFolders go in as
     * attributes; for example, false sends DeleteSubFolders="false".
     */
    private List<FolderUpdateResult> emptyFolders(List<FolderId> list, DeleteMode deleteMode, boolean deleteSubFolders) {
        try {
            InputStream inputStream = null;
            StringBuilder beginSoapEnvelope = null;
            List<FolderUpdateResult> parseGetFolderResponses;
            try {
                try {
                    String attributes = " DeleteType=\"" + EnumConverter.toXmlValue(deleteMode) + "\"" + (deleteSubFolders ? " DeleteSubFolders=\"true\"" : " DeleteSubFolders=\"false\"");
                    beginSoapEnvelope = beginSoapEnvelope();
                    beginSoapEnvelope.append("<EmptyFolder xmlns=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/messages");
                    beginSoapEnvelope.append("\" xmlns:t=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/types");
                    beginSoapEnvelope.append("\"");
                    beginSoapEnvelope.append(attributes);
                    beginSoapEnvelope.append(">");
                    // An empty list sends an empty FolderIds element; nothing here rejects it.
                    appendFolderIds(beginSoapEnvelope, list);
                    beginSoapEnvelope.append("</EmptyFolder>");
                    inputStream = toRequestStream(beginSoapEnvelope);
                    logResponse(inputStream);
                    parseGetFolderResponses = parseGetFolderResponses(inputStream, "EmptyFolderResponseMessage");
                } catch (ServiceException e) {
                    throw e;
                } catch (Exception e2) {
                    String message = e2.getMessage();
                    throw new ServiceException(message, e2, beginSoapEnvelope != null ? beginSoapEnvelope.toString() : null);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e4) {
                        throw new ServiceException(e4.getMessage(), e4, beginSoapEnvelope != null ? beginSoapEnvelope.toString() : null);
                    }
                }
                if (this.httpClient != null && this.connectionManager == null) {
                    this.httpClient.getConnectionManager().shutdown();
                }
            }
            if (parseGetFolderResponses.size() != 1 || parseGetFolderResponses.get(0).getResponseClass() != ResponseClass2.ERROR) {
                return parseGetFolderResponses;
            }
            throw new ServiceException(EnumConverter.errorCodeToString(parseGetFolderResponses.get(0).getErrorCode()), parseGetFolderResponses.get(0).getMessageText(), parseGetFolderResponses.get(0).getMessageXml(), beginSoapEnvelope.toString(), parseGetFolderResponses.get(0).getServerVersionInfo());
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Reads one user's out-of-office settings. The reply has one response class, and any ERROR
     * fails the call.
     */
    private GetUserOofSettingsResponse getOofSettings(OofUser oofUser) {
        try {
            InputStream inputStream = null;
            StringBuilder beginSoapEnvelope = null;
            GetUserOofSettingsResponse getUserOofSettingsResponse;
            try {
                try {
                    beginSoapEnvelope = beginSoapEnvelope();
                    beginSoapEnvelope.append("<GetUserOofSettingsRequest xmlns=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/messages");
                    beginSoapEnvelope.append("\" xmlns:t=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/types");
                    beginSoapEnvelope.append("\">");
                    // The user goes in as a Mailbox element, the only child of the request.
                    oofUser.writeToXml(beginSoapEnvelope, "Mailbox");
                    beginSoapEnvelope.append("</GetUserOofSettingsRequest>");
                    inputStream = toRequestStream(beginSoapEnvelope);
                    logResponse(inputStream);
                    getUserOofSettingsResponse = new GetUserOofSettingsResponse(inputStream);
                } catch (ServiceException e) {
                    throw e;
                } catch (Exception e2) {
                    String message = e2.getMessage();
                    throw new ServiceException(message, e2, beginSoapEnvelope != null ? beginSoapEnvelope.toString() : null);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e4) {
                        throw new ServiceException(e4.getMessage(), e4, beginSoapEnvelope != null ? beginSoapEnvelope.toString() : null);
                    }
                }
                if (this.httpClient != null && this.connectionManager == null) {
                    this.httpClient.getConnectionManager().shutdown();
                }
            }
            if (getUserOofSettingsResponse.getResponseClass() != ResponseClass2.ERROR) {
                return getUserOofSettingsResponse;
            }
            throw new ServiceException(EnumConverter.errorCodeToString(getUserOofSettingsResponse.getErrorCode()), getUserOofSettingsResponse.getMessageText(), getUserOofSettingsResponse.getMessageXml(), beginSoapEnvelope.toString(), getUserOofSettingsResponse.getServerVersionInfo());
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * An empty list writes an empty FolderIds element; a null list throws NullPointerException.
     * Callers that need at least one id must check for it themselves.
     */
    private static void appendFolderIds(StringBuilder sb, List<FolderId> list) {
        sb.append("<FolderIds>");
        for (int i = 0; i < list.size(); i++) {
            list.get(i).writeToXml(sb);
        }
        sb.append("</FolderIds>");
    }

    // Drops the folder properties that the configured server version does not know
    private void removeUnsupportedProperties(FolderShape folderShape) {
        // Only EXCHANGE_2007 loses the property added in 2010; every other version keeps it.
        if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007) {
            folderShape.getAdditionalProperties().remove(PropertyDefinition2.newIn2010);
        }
        ExchangeVersion exchangeVersion2 = this.exchangeVersion;
        // Every version other than the three listed loses the three 2013 properties, including any
        // version declared in the enum but not named here.
        if (!(exchangeVersion2 == ExchangeVersion.EXCHANGE_2013 || exchangeVersion2 == ExchangeVersion.EXCHANGE_2013_SP1 || exchangeVersion2 == ExchangeVersion.EXCHANGE_2016)) {
            folderShape.getAdditionalProperties().remove(PropertyDefinition2.firstNewIn2013);
            folderShape.getAdditionalProperties().remove(PropertyDefinition2.secondNewIn2013);
            folderShape.getAdditionalProperties().remove(PropertyDefinition2.thirdNewIn2013);
        }
    }


    /**
     * Serialized folders into server request format and appends them to xml parameter.
     *
     * @param xml     The xml.
     * @param folders The folders.
     */
    private static void writeFolders(StringBuilder xml, List<Folder> folders) {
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
        shape.getAdditionalProperties().remove(PropertyDefinition2.permissionSet);
        shape.getAdditionalProperties().remove(PropertyDefinition2.effectiveRights);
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
            oofUser.writeToXml(xml, "Mailbox");
            userOofSettings.writeToXml(xml);
            xml.append("</SetUserOofSettingsRequest>");
            request = toRequestStream(xml);
            EwsClient.logResponse(request);
            // If no matching element is found, get(0) throws IndexOutOfBoundsException, which the
            // generic catch wraps in a ServiceException with the request text.
            ServiceResponse response = EwsClient.parseResponseMessageList(request, "SetUserOofSettingsResponse").get(0);
            if (response.getResponseClass() == ResponseClass2.ERROR) {
                throw new ServiceException(EnumConverter.errorCodeToString(response.getErrorCode()), response.getMessageText(), response.getMessageXml(), xml.toString(), response.getServerVersionInfo());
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

    /**
     * Serialized FolderId list into server request format and appends them to xml parameter.
     *
     * @param xml       The xml.
     * @param folderIds The folderIds list.
     */
    private static void writeParentFolderIds(StringBuilder xml, List<FolderId> folderIds) {
        xml.append("<ParentFolderIds>");
        for (int i = 0; i < folderIds.size(); i++) {
            folderIds.get(i).writeToXml(xml);
        }
        xml.append("</ParentFolderIds>");
    }

    /**
     * Removes the properties which are not supported in this version of Exchange server.
     *
     * @param properties Base request properties list.
     */
    private void removeUnsupportedProperties(List<BaseRequestElement> properties) {
        // Remove properties not supported by the exchange version
        if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007){
            // 2007 RTM alone loses effective rights and the 2007 SP1 property.
            properties.remove(ItemProperties.effectiveRights);
            properties.remove(ItemSchema.exchange2007Sp1Property);
            properties.remove(ItemSchema.exchange2007Sp1Property);
            properties.remove(ItemSchema.exchange2007Sp1Property);
        }

        // Both 2007 versions lose the properties added in 2010.
        if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007 || this.exchangeVersion == ExchangeVersion.EXCHANGE_2007_SP1){
            properties.remove(ItemProperties.isAssociated);
            properties.remove(ItemProperties.webClientEditFormQueryString);
            properties.remove(ItemProperties.webClientReadFormQueryString);
            properties.remove(ItemProperties.conversationId);
            properties.remove(ItemProperties.uniqueBody);
            properties.remove(ItemSchema.exchange2010Property1);
            properties.remove(ItemSchema.exchange2010Property2);
            properties.remove(ContactSchema.exchange2010Property1);
            properties.remove(ContactSchema.exchange2010Property2);
        }

        if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007
                || this.exchangeVersion == ExchangeVersion.EXCHANGE_2007_SP1
                || this.exchangeVersion == ExchangeVersion.EXCHANGE_2010
                || this.exchangeVersion == ExchangeVersion.EXCHANGE_2010_SP1
                || this.exchangeVersion == ExchangeVersion.EXCHANGE_2010_SP2){
            // Every version through EXCHANGE_2010_SP2 loses storeEntryId and the eleven 2013
            // ContactFields.
            properties.remove(ItemProperties.storeEntryId);
            properties.remove(ContactFields.exchange2013Property1);
            properties.remove(ContactFields.exchange2013Property2);
            properties.remove(ContactFields.exchange2013Property3);
            properties.remove(ContactFields.exchange2013Property4);
            properties.remove(ContactFields.exchange2013Property5);
            properties.remove(ContactFields.exchange2013Property6);
            properties.remove(ContactFields.exchange2013Property7);
            properties.remove(ContactFields.exchange2013Property8);
            properties.remove(ContactFields.exchange2013Property9);
            properties.remove(ContactFields.exchange2013Property10);
            properties.remove(ContactFields.exchange2013Property11);
        }

        if ((this.exchangeVersion != ExchangeVersion.EXCHANGE_2013) &&
                this.exchangeVersion != ExchangeVersion.EXCHANGE_2013_SP1 &&
                this.exchangeVersion != ExchangeVersion.EXCHANGE_2016) {
            // Any version that is not 2013, 2013 SP1 or 2016 loses these 2013 properties; this
            // overlaps the group above for versions through 2010 SP2.
            properties.remove(ItemProperties.flag);
            properties.remove(ItemProperties.instanceKey);
            properties.remove(ItemProperties.policyTag);
            properties.remove(ItemProperties.archiveTag);
            properties.remove(ItemProperties.retentionDate);
            properties.remove(ItemProperties.preview);
            properties.remove(ItemProperties.blockStatus);
            properties.remove(ItemProperties.hasBlockedImages);
            properties.remove(ItemProperties.iconIndex);
            properties.remove(ItemProperties.iconIndex2);
            properties.remove(ItemSchema.exchange2013Property1);
            properties.remove(ItemSchema.exchange2013Property2);
            properties.remove(ItemSchema.exchange2013Property3);
            properties.remove(ItemSchema.exchange2013Property4);
            properties.remove(ItemSchema.exchange2013Property5);
            properties.remove(ItemSchema.exchange2013Property6);
            properties.remove(ContactSchema.exchange2013Property1);
            properties.remove(ContactSchema.exchange2013Property2);
            properties.remove(ContactSchema.exchange2013Property3);
            properties.remove(ContactSchema.exchange2013Property4);
            properties.remove(ContactSchema.exchange2013Property5);
            properties.remove(ContactSchema.exchange2013Property6);
            properties.remove(ContactSchema.exchange2013Property7);
        }

        if (this.exchangeVersion != ExchangeVersion.EXCHANGE_2007 && this.exchangeVersion != ExchangeVersion.EXCHANGE_2007_SP1) {
            // The reverse case: 2007-only properties are dropped for every newer version.
            properties.remove(ItemSchema.exchange2007OnlyProperty);
            properties.remove(ContactSchema.exchange2007OnlyProperty);
        }

        // Removed whatever the version, so these two are never requested.
        properties.remove(ItemProperties.nextPredictedAction);
        properties.remove(ItemProperties.groupingAction);
    }

    /**
     * Gets the OWA user options.
     *
     * @param mailboxFolderId Shared mailbox folder id
     * @return User options.
     */
    private UserOptions getUserOptions(FolderId mailboxFolderId) throws ServiceException {
        GetUserConfigurationResponse response =
                this.getServiceResponse(new UserConfigurationName("OWA.UserOptions", mailboxFolderId), DataKind.DICTIONARY);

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
        // Both checks run before the try, so they surface as IllegalArgumentException.
        if (parentFolders == null) {
            throw new IllegalArgumentException("parentFolders is null.");
        }
        if (parentFolders.size() == 0) {
            throw new IllegalArgumentException("ParentFolders is not specified.");
        }
        if (propertySet == null) {
            // A null property set asks for all properties.
            propertySet = new PropertySet(BasePropertySet.ALL_PROPERTIES);
        }
        InputStream request = null;
        StringBuilder xml = null;
        try {
            xml = this.beginSoapEnvelope();
            xml.append("<FindItem Traversal=\"");
            xml.append(EnumConverter.toXmlValue(traversalType));
            xml.append("\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            this.removeUnsupportedProperties(propertySet.getProperties());
            xml.append(propertySet.toString());
            // Only an IndexedPageView is written, under the name IndexedPageItemView; a view of
            // any other type is left out of the request.
            if (view != null && view instanceof IndexedPageView) {
                view.writeXml(xml, "IndexedPageItemView");
            }
            if (pagingOptions != null) {
                xml.append(pagingOptions.toString());
            }
            // An empty ordering list is treated like null: no SortOrder element is sent.
            if (orderBy != null && orderBy.size() > 0) {
                xml.append("<SortOrder>");
                for (int i = 0; i < orderBy.size(); i++) {
                    xml.append(orderBy.get(i).toString());
                }
                xml.append("</SortOrder>");
            }
            // The request order is shape, view, paging, sort, parent folders, then the optional
            // query string.
            EwsClient.writeParentFolderIds(xml, parentFolders);
            if (queryStringQuery != null) {
                queryStringQuery.writeToXml(xml);
            }
            xml.append("</FindItem>");
            request = toRequestStream(xml);
            EwsClient.logResponse(request);
            List<FindResults> findResults = EwsClient.parseFindItemResponses(request);
            // Only a lone ERROR is thrown; each folder's results keep their own class.
            if (findResults.size() == 1 && findResults.get(0).getResponseClass() == ResponseClass2.ERROR) {
                throw new ServiceException(EnumConverter.errorCodeToString(findResults.get(0).getErrorCode()), findResults.get(0).getMessageText(), findResults.get(0).getMessageXml(), xml.toString(), findResults.get(0).getServerVersionInfo());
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
    public SubscribeResponse subscribe(SubscriptionRequest request) throws ServiceException {
        // Sends one Subscribe request whose body the SubscriptionRequest writes. An ERROR class on
        // the reply is thrown.
        InputStream ewsResponse = null;
        StringBuilder xml = null;
        try {
            xml = this.beginSoapEnvelope();
            xml.append("<Subscribe xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            request.writeToXml(xml);
            xml.append("</Subscribe>");
            ewsResponse = toRequestStream(xml);
            EwsClient.logResponse(ewsResponse);
            SubscribeResponse response = new SubscribeResponse(ewsResponse);
            if (response.getResponseClass() == ResponseClass2.ERROR) {
                throw new ServiceException(EnumConverter.errorCodeToString(response.getErrorCode()), response.getMessageText(), response.getMessageXml(), xml.toString(), response.getServerVersionInfo());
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
    public FolderHierarchyResponse syncFolderHierarchy(FolderId syncFolderId, FolderShape folderShape, String syncState) throws ServiceException {
        // A null shape asks for all properties.
        if (folderShape == null) {
            folderShape = new FolderShape(BasePropertySet.ALL_PROPERTIES);
        }
        InputStream request = null;
        StringBuilder xml = null;
        try {
            xml = this.beginSoapEnvelope();
            xml.append("<SyncFolderHierarchy xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
            // Version pruning runs first, then the properties this operation excludes are removed,
            // before the shape is written.
            this.removeUnsupportedProperties(folderShape);
            this.removeExcludedProperties(folderShape);
            xml.append(folderShape.toString());
            if (syncFolderId != null) {
                xml.append("<SyncFolderId>");
                syncFolderId.writeToXml(xml);
                xml.append("</SyncFolderId>");
            }
            // Without syncState, the request carries no SyncState element.
            if (syncState != null) {
                xml.append("<SyncState>");
                xml.append(XmlUtils.escapeXml(syncState));
                xml.append("</SyncState>");
            }
            xml.append("</SyncFolderHierarchy>");
            request = toRequestStream(xml);
            EwsClient.logResponse(request);
            FolderHierarchyResponse response = new FolderHierarchyResponse(request);
            if (response.getResponseClass() == ResponseClass2.ERROR) {
                throw new ServiceException(EnumConverter.errorCodeToString(response.getErrorCode()), response.getMessageText(), response.getMessageXml(), xml.toString(), response.getServerVersionInfo());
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


    /**
     * The server's definition of one time zone.
     */
    public ServerTimeZonesResponse getServerTimeZones(String timeZoneId) throws ServiceException {
        // Asks for the full definition of the one id (ReturnFullTimeZoneData true).
        return getServerTimeZones(Arrays.asList(timeZoneId), true);
    }

    private ServerTimeZonesResponse getServerTimeZones(
            List<String> timeZoneIds, boolean fullTimeZoneData) throws ServiceException {
        InputStream responseStream = null;
        StringBuilder requestBuilder = null;
        ServerTimeZonesResponse serviceResponse;
        // Set only after the reply is parsed. The finally block cleans up only when it is false,
        // so on success the cleanup after the block runs instead, and never both.
        boolean responseRead = false;

        try {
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

            // With null or empty ids, no Ids element is sent.
            if (timeZoneIds != null && timeZoneIds.size() > 0) {
                requestBuilder.append("<Ids>");
                for (int i = 0; i < timeZoneIds.size(); i++) {
                    requestBuilder.append("<t:Id>");
                    requestBuilder
                            .append(XmlUtils.escapeXml(timeZoneIds.get(i)));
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
                // connectionManager is shared and stays open.
                if (this.httpClient != null && connectionManager == null) {
                    this.httpClient.getConnectionManager().shutdown();
                }
            }
        }

        // Success path: the finally block skipped cleanup because responseRead was true, so the
        // stream is closed and connections released here.
        if (responseStream != null) {

            try {
                responseStream.close();
            } catch (IOException e) {
                throw new ServiceException(e.getMessage(), e,
                        requestBuilder.toString());
            }
        }
        if (this.httpClient != null && connectionManager == null) {
            this.httpClient.getConnectionManager().shutdown();
        }

        // The reply carries one response class; any ERROR fails the call.
        if (serviceResponse.getResponseClass() == ResponseClass2.ERROR) {
            throw new ServiceException(EnumConverter.errorCodeToString(serviceResponse.getErrorCode()), serviceResponse.getMessageText(), serviceResponse.getMessageXml(), requestBuilder.toString(), serviceResponse.getServerVersionInfo());
        } else {
            return serviceResponse;
        }
    }

    private List<EmptyItemResponse> sendFoldersNoReply(
            List<CancelCalendarItemResponse> items, SaveMode saveMode,
            FolderId savedItemFolderId) throws ServiceException {
        // Copies into a List<EwsContact> so the cancellations fit createItemsWithOptions; they are
        // sent with SEND_TO_NONE.
        List<EwsContact> createItems = new ArrayList<EwsContact>();
        for (int i = 0; i < items.size(); i++) {
            createItems.add(items.get(i));
        }
        return createItemsWithOptions(createItems, savedItemFolderId, saveMode,
                MeetingSendMode.SEND_TO_NONE);
    }

    /**
     * Reads one page of changes to a folder's items since syncState. The stream and connection
     * cleanup follows the same two-step pattern as getServerTimeZones.
     */
    public SyncFolderItemsResponse syncFolderItems(FolderId syncFolderId,
                                                    PropertySet itemProperties, String syncState,
                                                    List<ItemId> ignoredItemIds, int maxChangesReturned,
                                                    ItemTraversal itemTraversal) throws ServiceException {
        // Checked before the try, so it surfaces as IllegalArgumentException.
        if (syncFolderId == null) {
            throw new IllegalArgumentException("folderId is null.");
        }
        Object itemPropertiesObj = itemProperties;
        // A null property set asks for all properties.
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

            removeUnsupportedProperties(itemPropertiesPropertySet.getProperties());
            requestBuilder.append(itemPropertiesPropertySet.toString());

            requestBuilder.append("<SyncFolderId>");
            syncFolderId.writeToXml(requestBuilder);
            requestBuilder.append("</SyncFolderId>");

            if (syncState != null) {
                requestBuilder.append("<SyncState>");

                requestBuilder.append(XmlUtils.escapeXml(syncState));

                requestBuilder.append("</SyncState>");
            }

            // Null or empty ignore lists send no Ignore element.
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

            // For example, 0 or 1000 is sent as 512, while 100 goes out unchanged.
            requestBuilder.append("<MaxChangesReturned>");
            requestBuilder.append(maxChangesReturned);
            requestBuilder.append("</MaxChangesReturned>");

            // NONE leaves SyncScope out of the request.
            if (itemTraversal != ItemTraversal.NONE) {
                requestBuilder.append("<SyncScope>");

                requestBuilder.append(EnumConverter.toXmlValue(itemTraversal));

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
                if (this.httpClient != null && connectionManager == null) {
                    this.httpClient.getConnectionManager().shutdown();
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
        if (this.httpClient != null && connectionManager == null) {
            this.httpClient.getConnectionManager().shutdown();
        }

        // One response class for the whole reply; any ERROR fails the call.
        if (serviceResponse.getResponseClass() == ResponseClass2.ERROR) {
            throw new ServiceException(EnumConverter.errorCodeToString(serviceResponse.getErrorCode()), serviceResponse.getMessageText(), serviceResponse.getMessageXml(), requestBuilder.toString(), serviceResponse.getServerVersionInfo());
        } else {
            return serviceResponse;
        }
    }

    private List<ConvertIdResponse> convertIds(List<ItemIdBase> sourceIds,
                                               ItemIdFormat destinationFormat) throws ServiceException {
        // Checked before the try, so it surfaces as IllegalArgumentException.
        if (sourceIds == null) {
            throw new IllegalArgumentException("sourceIds is null.");
        }

        InputStream responseStream = null;
        StringBuilder requestBuilder = null;
        List<ConvertIdResponse> serviceResponse;
        boolean responseRead = false;

        try {
            // The destination format is always written as an attribute on ConvertId.
            String destinationFormatStr = "DestinationFormat=\"";
            destinationFormatStr += EnumConverter.toXmlValue(destinationFormat);
            destinationFormatStr += "\"";

            requestBuilder = beginSoapEnvelope();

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
                if (this.httpClient != null && connectionManager == null) {
                    this.httpClient.getConnectionManager().shutdown();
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
        if (this.httpClient != null && connectionManager == null) {
            this.httpClient.getConnectionManager().shutdown();
        }

        // Only a lone ERROR is thrown; in a batch, each id's conversion keeps its own class.
        if (serviceResponse.size() == 1
                && serviceResponse.get(0).getResponseClass() == ResponseClass2.ERROR) {
            throw new ServiceException(EnumConverter.errorCodeToString(serviceResponse.get(0).getErrorCode()), serviceResponse.get(0).getMessageText(), serviceResponse.get(0).getMessageXml(), requestBuilder.toString(), serviceResponse.get(0).getServerVersionInfo());
        } else {
            return serviceResponse;
        }
    }

    /**
     * Reads the named service configuration sections. actingAs and the section list are each
     * optional; without a list, no RequestedConfiguration element is sent.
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

            if (requestedConfiguration != null
                    && requestedConfiguration.size() > 0) {
                requestBuilder.append("<RequestedConfiguration>");
                for (int i = 0; i < requestedConfiguration.size(); i++) {
                    requestBuilder.append("<ConfigurationName>");

                    // Each requested type goes in as its own ConfigurationName element, in list
                    // order.
                    requestBuilder.append(EnumConverter.toXmlValue(requestedConfiguration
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
                if (this.httpClient != null && connectionManager == null) {
                    this.httpClient.getConnectionManager().shutdown();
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
        if (this.httpClient != null && connectionManager == null) {
            this.httpClient.getConnectionManager().shutdown();
        }

        // One response class for the whole reply; any ERROR fails the call.
        if (serviceResponse.getResponseClass() == ResponseClass2.ERROR) {
            throw new ServiceException(EnumConverter.errorCodeToString(serviceResponse.getErrorCode()), serviceResponse.getMessageText(), serviceResponse.getMessageXml(), requestBuilder.toString(), serviceResponse.getServerVersionInfo());
        } else {
            return serviceResponse;
        }
    }

    private List<EmptyItemResponse> sendItemsNoReply(
            List<TentativelyAcceptItem> items, SaveMode saveMode,
            FolderId savedItemFolderId) throws ServiceException {
        // Copies into a List<EwsContact> so the tentative accepts fit createItemsWithOptions; they
        // are sent with SEND_TO_NONE.
        List<EwsContact> createItems = new ArrayList<EwsContact>();
        for (int i = 0; i < items.size(); i++) {
            createItems.add(items.get(i));
        }
        return createItemsWithOptions(createItems, savedItemFolderId, saveMode,
                MeetingSendMode.SEND_TO_NONE);
    }

    /**
     * Sends one message (CreateItem with the given disposition), saving the sent copy in the given
     * folder, or in Sent Items when it is null; answers the item's response.
     */
    public ServiceResponse sendItem(ItemBase2 item, SaveMode saveMode, FolderId savedItemFolderId) throws ServiceException {
        List<EwsContact> items = new ArrayList<EwsContact>();
        items.add(item);
        // get(0) is the single item's response; an ERROR there has already been thrown by
        // sendCreateItemsRequest.
        return createItemsWithOptions(items, savedItemFolderId, saveMode, MeetingSendMode.SEND_TO_NONE).get(0);
    }

    /**
     * The content of an attachment an item lists: a FileAttachment or an ItemAttachment.
     */
    public ServiceResponseBase getAttachmentFromInfo(ResponseBase attachment) throws ServiceException {
        // A null shape sends no additional-properties element with the request.
        return getAttachmentContent(attachment.getId(), null);
    }

    /**
     * Adds a file to an existing item; the server's error is thrown.
     */
    public void addAttachment(FileAttachment attachment, ItemId parentItemId) throws ServiceException {
        // The explicit type argument makes singletonList a List<ServiceResponseBase>, the type
        // createAttachments takes.
        createAttachments(Collections.<ServiceResponseBase>singletonList(attachment), parentItemId);
    }

    public void deleteAttachment(String attachmentId) throws ServiceException {
        // Deletes one attachment and discards the root item id the reply returns.
        deleteAttachments(Collections.singletonList(attachmentId));
    }

    /**
     * A distribution list with all its properties and members.
     */
    public DistributionList fetchFolder(ItemId id) throws ServiceException {
        // Cast to DistributionList; a ClassCastException is thrown if the id names another kind of
        // item.
        return (DistributionList) getSingleItem(id, new PropertySet(BasePropertySet.ALL_PROPERTIES));
    }

    /**
     * Fetches one attachment, a FileAttachment or an ItemAttachment; null when the server returns
     * none.
     */
    public ServiceResponseBase getAttachmentContent(String attachmentId, ServerHeaders shape) throws ServiceException {
        // Empty when the server returned no attachment; the first entry otherwise.
        List<ServiceResponseBase> attachments = getAttachments2(Collections.singletonList(attachmentId), shape);
        return attachments.isEmpty() ? null : attachments.get(0);
    }

    private List<ServiceResponseBase> getAttachments2(
            List<String> attachmentIds, ServerHeaders additionalProperties) throws ServiceException {
        // Checked before the try, so it surfaces as IllegalArgumentException.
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

            // The optional properties element, written by its toString, precedes AttachmentIds.
            if (additionalProperties != null) {
                requestBuilder.append(additionalProperties.toString());
            }

            requestBuilder.append("<AttachmentIds>");
            for (int i = 0; i < attachmentIds.size(); i++) {
                requestBuilder.append("<t:AttachmentId Id=\"");
                // Each id is escaped, since it sits inside an attribute value.
                requestBuilder.append(XmlUtils.escapeXml(attachmentIds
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
                if (this.httpClient != null && connectionManager == null) {
                    this.httpClient.getConnectionManager().shutdown();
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
        if (this.httpClient != null && connectionManager == null) {
            this.httpClient.getConnectionManager().shutdown();
        }

        // One response class for the whole reply; any ERROR fails the call, otherwise the parsed
        // attachments are returned.
        if (serviceResponse.getResponseClass() == ResponseClass2.ERROR) {
            throw new ServiceException(EnumConverter.errorCodeToString(serviceResponse.getErrorCode()), serviceResponse.getMessageText(), serviceResponse.getMessageXml(), requestBuilder.toString(), serviceResponse.getServerVersionInfo());
        } else {
            return serviceResponse.getAttachments();
        }
    }


    /**
     * Creates attachments on an existing item.
     *
     * @param attachments
     *            the attachments
     * @param parentItemId
     *            the parent item id
     * @return the response messages
     */
    private List<CreateAttachmentResponse> createAttachments(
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
                // The parent item goes in as ParentItemId, ahead of the Attachments list.
                parentItemId.writeToXml(xmlRequestDoc, "ParentItemId");
                xmlRequestDoc.append("<Attachments>");
                for (int i = 0; i < attachments.size(); ++i) {
                    // Each attachment writes its own XML, in list order.
                    attachments.get(i).appendXml(xmlRequestDoc);
                }
                xmlRequestDoc.append("</Attachments>");
                xmlRequestDoc.append("</CreateAttachment>");
                ewsHttpWebResponse = toRequestStream(xmlRequestDoc);
                logResponse(ewsHttpWebResponse);
                List<CreateAttachmentResponse> responses = parseCreateAttachmentResponses(ewsHttpWebResponse);
                // Only a lone ERROR is thrown; each attachment of a batch keeps its own class.
                if (responses.size() == 1 &&
                        responses.get(0).getResponseClass() == ResponseClass2.ERROR) {
                    throw new ServiceException(EnumConverter.errorCodeToString(responses.get(0).getErrorCode()), responses.get(0).getMessageText(), responses.get(0).getMessageXml(), xmlRequestDoc.toString(), responses.get(0).getServerVersionInfo());
                }
                return responses;
            } catch(ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(
                        e.getMessage(), e, xmlRequestDoc != null ? xmlRequestDoc.toString() : null);
            } finally {
                if (ewsHttpWebResponse != null) {
                    try {
                        ewsHttpWebResponse.close();
                    } catch (IOException e) {
                        throw new ServiceException(
                                e.getMessage(), e, xmlRequestDoc.toString());
                    }
                }
                if (httpClient != null && connectionManager == null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Gets the streaming events for the specified subscriptionIds.
     * @param subscriptionIds Array of subscriptions to get events for.
     * @param timeout Connection timeout; values outside 1 to 30 are replaced by 30.
     * @return The stream containing get streaming events response.
     */
    private InputStream getStreamingEvents(List<String>subscriptionIds, int timeout){
        try {
            if (subscriptionIds == null) {
                throw new IllegalArgumentException("subscriptionIds is null.");
            }

            // For example, 0 and 45 both become 30, while 10 is sent unchanged.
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
                for (int i = 0; i < subscriptionIds.size(); i++) {
                    xmlRequestDoc.append("<t:SubscriptionId>").
                            append(XmlUtils.escapeXml(subscriptionIds.get(i))).
                            append("</t:SubscriptionId>");
                }
                xmlRequestDoc.append("</SubscriptionIds>");
                xmlRequestDoc.append("<ConnectionTimeout>").
                        append(timeout).
                        append("</ConnectionTimeout>");
                xmlRequestDoc.append("</GetStreamingEvents>");

                // false skips sanitizing, so the reply is the live, unbuffered stream, and
                // lastPost keeps this POST so abortRequest can cut it off.
                InputStream ewsHttpWebResponse = buildRequestStream(xmlRequestDoc, false);
                logResponse(ewsHttpWebResponse);
                // The caller owns the returned stream; nothing here closes it or shuts down
                // connections, unlike every other operation.
                return ewsHttpWebResponse;
            } catch(ServiceException e) {
                throw e;
            } catch(Exception e) {
                throw new ServiceException(
                        e.getMessage(), e, xmlRequestDoc != null ? xmlRequestDoc.toString() : null);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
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
        // Replaces the settings of existing delegates; arguments are checked as in addDelegates.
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
                mailbox.writeToXml(xmlRequestDoc, "Mailbox");
                xmlRequestDoc.append("<DelegateUsers>");
                for (int i = 0; i < delegateUsers.size(); i++) {
                    delegateUsers.get(i).writeToXml(xmlRequestDoc);
                }
                xmlRequestDoc.append("</DelegateUsers>");
                // NONE leaves out DeliverMeetingRequests.
                if (meetingRequestsDeliveryScope != MeetingRequestDelivery.NONE) {
                    xmlRequestDoc.append("<DeliverMeetingRequests>");
                    xmlRequestDoc.append(EnumConverter.toXmlValue(meetingRequestsDeliveryScope));
                    xmlRequestDoc.append("</DeliverMeetingRequests>");
                }
                xmlRequestDoc.append("</UpdateDelegate>");
                ewsHttpWebResponse = toRequestStream(xmlRequestDoc);
                logResponse(ewsHttpWebResponse);
                DelegateResponse response = new DelegateResponse(ewsHttpWebResponse,
                        "UpdateDelegateResponse");
                // An envelope ERROR is thrown first; otherwise a lone message ERROR is thrown with
                // that message's codes.
                if (response.getResponseClass() == ResponseClass2.ERROR) {
                    throw new ServiceException(EnumConverter.errorCodeToString(response.getErrorCode()), response.getMessageText(), response.getMessageXml(), xmlRequestDoc.toString(), response.getServerVersionInfo());
                }
                if (response.getResponseClass() != ResponseClass2.ERROR &&
                        response.getResponseMessages().size() == 1 &&
                        response.getResponseMessages().get(0).getResponseClass() ==
                                ResponseClass2.ERROR) {
                    throw new ServiceException(EnumConverter.errorCodeToString(response.getResponseMessages().get(0).getErrorCode()), response.getResponseMessages().get(0).getMessageText(), response.getResponseMessages().get(0).getMessageXml(), xmlRequestDoc.toString(), response.getServerVersionInfo());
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
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * One mailbox's availability, its times read in the given time zone.
     */
    public UserAvailabilityResponse requestAvailability(MailboxData mailbox, FreeBusyTimeZone timeZone,
            AvailabilityOptions options) {
        // No time window is written for this request; the time zone and options are written when
        // non-null.
        return getUserAvailability(Collections.singletonList(mailbox), null, options, timeZone);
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
            FreeBusyTimeZone timeZone)
    {
        try {
            InputStream ewsHttpWebResponse = null;
            StringBuilder xmlRequestDoc = null;
            try{
                xmlRequestDoc = beginSoapEnvelope();
                xmlRequestDoc.append("<GetUserAvailabilityRequest " +
                        "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
                        "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

                // The time zone goes first; timeWindow is optional; when it is null, no time
                // window is written.
                if (timeZone != null) {
                    timeZone.writeToXml(xmlRequestDoc);
                }
                if (timeWindow != null){
                    timeWindow.writeToXml(xmlRequestDoc);
                }

                xmlRequestDoc.append("<MailboxDataArray>");

                for (int i = 0; i < mailboxData.size(); ++i) {
                    // Each mailbox entry writes itself through toString, in list order.
                    xmlRequestDoc.append(mailboxData.get(i).toString());
                }

                xmlRequestDoc.append("</MailboxDataArray>");

                if (options != null) {
                    options.writeToXml(xmlRequestDoc);
                }
                xmlRequestDoc.append("</GetUserAvailabilityRequest>");

                ewsHttpWebResponse = toRequestStream(xmlRequestDoc);
                logResponse(ewsHttpWebResponse);

                UserAvailabilityResponse response =
                        new UserAvailabilityResponse(ewsHttpWebResponse);

                // A single response that is an error fails the whole request.
                if (response.getAttendeeResponses().size() == 1 &&
                        response.getAttendeeResponses().get(0).getResponseClass() ==
                        ResponseClass2.ERROR) {
                    throw new ServiceException(EnumConverter.errorCodeToString(response.getAttendeeResponses().get(0).getErrorCode()), response.getAttendeeResponses().get(0).getMessageText(), response.getAttendeeResponses().get(0).getMessageXml(), xmlRequestDoc.toString(), response.getAttendeeResponses().get(0).getServerVersionInfo());
                }
                // With no attendee responses, an ERROR on the suggestions response fails the call
                // instead.
                if (response.getAttendeeResponses().size() == 0 &&
                        response.getSuggestionsResponse() != null &&
                        response.getSuggestionsResponse().getResponseClass() == ResponseClass2.ERROR) {
                    throw new ServiceException(EnumConverter.errorCodeToString(response.getSuggestionsResponse().getErrorCode()), response.getSuggestionsResponse().getMessageText(), response.getSuggestionsResponse().getMessageXml(), xmlRequestDoc.toString(), response.getSuggestionsResponse().getServerVersionInfo());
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
            throw rethrowUnchecked(thrown);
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
        // Creates folders under one parent in a single CreateFolder request; each reply message
        // becomes a FolderUpdateResult.
        try {
            StringBuilder xmlRequestDoc = null;
            InputStream ewsHttpWebResponse = null;
            try{
                xmlRequestDoc = beginSoapEnvelope();
                xmlRequestDoc.append("<CreateFolder " +
                        "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
                        "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
                xmlRequestDoc.append("<ParentFolderId>");
                // A null parent throws NullPointerException, which the generic catch wraps with
                // the request text.
                parentFolderId.writeToXml(xmlRequestDoc);
                xmlRequestDoc.append("</ParentFolderId>");
                writeFolders(xmlRequestDoc, folders);
                xmlRequestDoc.append("</CreateFolder>");
                ewsHttpWebResponse = toRequestStream(xmlRequestDoc);
                logResponse(ewsHttpWebResponse);
                List<FolderUpdateResult> response= parseGetFolderResponses(
                        ewsHttpWebResponse, "CreateFolderResponseMessage");
                // Only a lone ERROR is thrown; each folder of a batch keeps its own class.
                if (response.size() == 1 &&
                        response.get(0).getResponseClass() == ResponseClass2.ERROR) {
                    throw new ServiceException(EnumConverter.errorCodeToString(response.get(0).getErrorCode()), response.get(0).getMessageText(), response.get(0).getMessageXml(), xmlRequestDoc.toString(), response.get(0).getServerVersionInfo());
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
            throw rethrowUnchecked(thrown);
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
            FolderId savedItemFolderId) throws ServiceException {
        // Saves the items without sending them and without meeting notices.
        return createItemsWithOptions(items, savedItemFolderId,
                SaveMode.SAVE_ONLY,
                MeetingSendMode.SEND_TO_NONE);
    }

    /**
     * Gets the category list of a folder.
     *
     * @return The Category list
     */
    public CategoryList getFolderCategories(FolderId id) throws ServiceException {
        return getCategories(id);
    }

    /**
     * Aborts the request in flight, such as an open event stream, so a reader blocked on it
     * returns.
     */
    public void abortRequest() {
        // Reads the field once, so a request finishing and clearing lastPost between the check and
        // the call cannot cause a NullPointerException.
        HttpPost post = lastPost;
        if (post != null) {
            post.abort();
        }
    }

    /** The user name the client signs in with. */
    public String getUsername() {
        return username;
    }

    /** One id in the requested format. */
    public ConvertIdResponse convertId(AlternateId sourceId, ItemIdFormat destinationFormat) throws ServiceException {
        // The one id's conversion; a lone ERROR has already been thrown by convertIds.
        return convertIds(Collections.<ItemIdBase>singletonList(sourceId), destinationFormat).get(0);
    }

    public String getServerVersion() {
        // Answers serviceUrl as it now stands, including any redirect target postRequest has
        // stored.
        return serviceUrl;
    }

    /**
     * Gets a folder id for a folder with a field change.
     *
     * @return The resulting folder id
     */
    public FolderId getFolderWith(FolderId id, FieldChange update) throws ServiceException {
        // Sends the change with updateFolders and returns the id of the changed folder.
        return getParentFolder(new FolderChange(id, update));
    }

    public List<EmptyItemResponse> createItemsWithOptions(
            List<EwsContact> items,
            FolderId savedItemFolderId,
            SaveMode messageDisposition,
            MeetingSendMode sendInvitationsMode) throws ServiceException {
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
            DataKind userConfigurationProperties) throws ServiceException {
        // Throws on an ERROR reply, so a returned response always holds a non-error class.
        return getUserConfiguration(id, userConfigurationProperties);
    }

    /**
     * Creates an item.
     *
     * @param item The item to create.
     * @return The id of the created item.
     */
    public ItemId createItem(EwsContact item) throws ServiceException {
        return createItemInFolder(item, null);
    }

    public Contact getItem(String id) throws ServiceException {
        // Loads the contact with the default contact field set.
        return getItemWithProperties(
                id,
                new PropertySet(ContactFields.defaultFields()));
    }

    public List<EmptyItemResponse> createItemsWithResolution(
            List<ItemChanges> items,
            ResolveMode conflictResolutionMode,
            SaveMode messageDispositionMode,
            MeetingSendMode sendInvitationsOrCancellationsMode,
            FolderId savedItemFolderId) throws ServiceException {
        // Sends an UpdateItem request through createItemsInternal with read receipts not
        // suppressed.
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
            boolean suppressReadReceipt) throws ServiceException {
        // Delegates to updateItems; suppressReadReceipt takes effect only on versions declared
        // after EXCHANGE_2013.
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
    public ItemId createItemInFolder(EwsContact item, FolderId savedItemFolder) throws ServiceException {
        // Saves the item in the given folder, or where the server chooses when the folder is null.
        return createItemWithOptions(
                item,
                savedItemFolder,
                SaveMode.SAVE_ONLY,
                MeetingSendMode.SEND_TO_NONE);
    }

    /** Any item, with the properties of the given base set. */
    public EwsContact getItemWithProperties(ItemId id, BasePropertySet shape) throws ServiceException {
        // Wraps the base set in a PropertySet and reads the single item.
        return getSingleItem(id, new PropertySet(shape));
    }

    public Contact getItemWithProperties(String id, PropertySet propertySet) throws ServiceException {
        return getContact(new ItemId(id), propertySet);
    }

    public ItemId createItemWithOptions(EwsContact item,
                                        FolderId savedItemFolderId,
                                        SaveMode messageDisposition,
                                        MeetingSendMode sendInvitationsMode) throws ServiceException {
        List<EwsContact> items = new ArrayList<>();
        items.add(item);
        // First response, first item, its id. A lone ERROR was thrown earlier; a non-error reply
        // with no items throws IndexOutOfBoundsException.
        return createItemsWithOptions(items, savedItemFolderId,
                messageDisposition, sendInvitationsMode).get(0).getItems().get(0).getId();
    }

    /**
     * Binds to an existing item of type Contact.
     *
     * @param id The Id of the contact to bind to.
     * @param propertySet The properties to load.
     * @return The contact
     */
    public Contact getContact(ItemId id, PropertySet propertySet) throws ServiceException {
        // ClassCastException if the item is not a Contact.
        return (Contact) getSingleItem(
                id,
                propertySet);
    }

    public List<EmptyItemResponse> createItemsWithSendMode(
            List<ItemChanges> items,
            MeetingSendMode messageDisposition) throws ServiceException
    {
        // Auto-resolves conflicts, saves only, and uses no saved-item folder.
        return createItemsWithResolution(items, ResolveMode.AUTO_RESOLVE, SaveMode.SAVE_ONLY, messageDisposition, /*savedItemFolderId*/ null);
    }

    public void setExchangeVersion(ExchangeVersion exchangeVersion) {
        // Takes effect on the next request: the header version and the property pruning both read
        // this field.
        this.exchangeVersion = exchangeVersion;
    }

    /**
     * Turns on logging of each request and response under the JWEB-EWS tag.
     */
    public void setTraceEnabled(boolean traceEnabled) {
        // Sets the static flag, so tracing switches on or off for every instance at once.
        EwsClient.traceEnabled = traceEnabled;
    }

    /**
     * The OAuth token source; its token goes out as a bearer token on each request.
     */
    public void setListener(AccessTokenProvider tokenProvider) {
        // Read on each request, so a new provider applies from the next POST.
        this.tokenProvider = tokenProvider;
    }

    /**
     * Deletes messages with the given delete type; no meeting cancellations go out.
     */
    public List<ServiceResponse> deleteItemsWith(List<ItemId> itemIds, DeleteMode deleteMode) throws ServiceException {
        // Deletes every occurrence and sends no meeting cancellations.
        return deleteItems(itemIds, deleteMode, MeetingSendMode.SEND_TO_NONE, OccurrenceScope.ALL_OCCURRENCES);
    }

    /**
     * Deletes items for good, past the Deleted Items folder.
     */
    public List<ServiceResponse> hardDeleteItems(List<ItemId> itemIds) throws ServiceException {
        // Hard delete, all occurrences, no cancellations.
        return deleteItems(itemIds, DeleteMode.HARD_DELETE, MeetingSendMode.SEND_TO_NONE, OccurrenceScope.ALL_OCCURRENCES);
    }

    /**
     * Deletes tasks into Deleted Items; the scope says whether a recurring task loses one
     * occurrence or all of them.
     */
    public List<ServiceResponse> deleteItems(List<ItemId> itemIds, OccurrenceScope occurrenceScope) throws ServiceException {
        // Moves the items to Deleted Items and sends no cancellations.
        return deleteItems(itemIds, DeleteMode.MOVE_TO_DELETED_ITEMS, MeetingSendMode.SEND_TO_NONE, occurrenceScope);
    }

    public ServiceResponse deleteItemWithMode(ItemId itemId, OccurrenceScope occurrenceScope) throws ServiceException {
        List<ItemId> itemIds = new ArrayList<ItemId>();
        itemIds.add(itemId);
        // The one item's response; a lone ERROR was already thrown by deleteItems.
        return deleteItems(itemIds, occurrenceScope).get(0);
    }

    public GetUserOofSettingsResponse getUserOofSettings(String emailAddress) throws ServiceException {
        // Wraps the address in an OofUser, which is written as the Mailbox element.
        return getOofSettings(new OofUser(emailAddress));
    }

    public ServiceResponse setOofSettings(OofSettings oofSettings, String emailAddress) throws ServiceException {
        try {
            // The try lets a checked exception leave through rethrowUnchecked unwrapped.
            return setUserOofSettings(oofSettings, new OofUser(emailAddress));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Single-request forms the sync commands call.

    public ExchangeVersion getExchangeVersion() {
        return exchangeVersion;
    }

    public ItemId createItem(EwsContact item, FolderId savedItemFolder) throws ServiceException {
        // Same result as createItemInFolder.
        return createItemInFolder(item, savedItemFolder);
    }

    public ItemId resolveContactId(EwsContact item, FolderId savedItemFolder) throws ServiceException {
        // Creates the item in the given folder and returns its new id.
        return createItemInFolder(item, savedItemFolder);
    }

    public List<EmptyItemResponse> createAddRequests(List<EwsContact> items, FolderId savedItemFolderId) throws ServiceException {
        // Saves the items without sending them.
        return createItems(items, savedItemFolderId);
    }

    /**
     * Updates one item and returns its id with the new change key.
     */
    public ItemId fetchItem(ItemChanges changes) throws ServiceException {
        // Updates one item with auto-resolve, save-only and no meeting notices, then returns the
        // first item id in the first response.
        return createItemsWithSendMode(Arrays.asList(changes), MeetingSendMode.SEND_TO_NONE).get(0).getItems().get(0).getId();
    }

    public ItemId extractItemId(ItemChanges changes) throws ServiceException {
        // Same as fetchItem.
        return fetchItem(changes);
    }

    /**
     * Updates items; read receipts go out only when sendReadReceipts is set.
     */
    public List<EmptyItemResponse> upsertItems(List<ItemChanges> changes, boolean sendReadReceipts) throws ServiceException {
        // For example, sendReadReceipts false means suppress true, which is sent only on versions
        // declared after EXCHANGE_2013.
        return updateItems(changes, ResolveMode.AUTO_RESOLVE, SaveMode.SAVE_ONLY, MeetingSendMode.SEND_TO_NONE, null, !sendReadReceipts);
    }

    public List<EmptyItemResponse> getItemList(List<ItemId> itemIds, PropertySet itemShape) throws ServiceException {
        // A null shape asks for all properties, and the shape is pruned for the version.
        return getItems(itemIds, itemShape);
    }

    public EmptyItemResponse getItemResponse(ItemId itemId, FolderId destinationFolderId) throws ServiceException {
        // The one item's move response.
        return moveItems(Arrays.asList(itemId), destinationFolderId).get(0);
    }

    public ServiceResponse deleteItem(ItemId itemId) throws ServiceException {
        // Moves the item to Deleted Items, all occurrences, with no cancellations, and returns its
        // response.
        return deleteItems(Arrays.asList(itemId), DeleteMode.MOVE_TO_DELETED_ITEMS, MeetingSendMode.SEND_TO_NONE, OccurrenceScope.ALL_OCCURRENCES).get(0);
    }

    public ServiceResponse sendEvent(CancelCalendarItemResponse cancel) throws ServiceException {
        // Sends the cancellation and keeps a copy, in the default folder since the folder is null.
        return sendFoldersNoReply(Arrays.asList(cancel), SaveMode.SEND_AND_SAVE_COPY, null).get(0);
    }

    public ServiceResponse sendAndSaveCopy(DeclineItemResponse decline) throws ServiceException {
        // Sends the decline, keeps a copy, and sends no meeting notice.
        return updateItemsNoSend(Arrays.asList(decline), SaveMode.SEND_AND_SAVE_COPY, null).get(0);
    }

    public ServiceResponse acceptItem(AcceptItem accept, SaveMode saveMode, FolderId savedItemsFolderId) throws ServiceException {
        // Sends the accept with the given disposition; the meeting send mode is SEND_TO_NONE.
        return sendItemsWithoutNotify(Arrays.asList(accept), saveMode, savedItemsFolderId).get(0);
    }

    public ServiceResponse declineItem(DeclineItemResponse decline, SaveMode saveMode, FolderId savedItemsFolderId) throws ServiceException {
        // Declines with the given disposition and folder.
        return updateItemsNoSend(Arrays.asList(decline), saveMode, savedItemsFolderId).get(0);
    }

    public ServiceResponse tentativelyAcceptItem(TentativelyAcceptItem tentative, SaveMode saveMode, FolderId savedItemsFolderId) throws ServiceException {
        // Tentatively accepts with the given disposition and folder.
        return sendItemsNoReply(Arrays.asList(tentative), saveMode, savedItemsFolderId).get(0);
    }

    public List<FindResults> findItems(List<FolderId> parentFolders, PropertySet propertySet, SearchFilter searchFilter, PagingOptions pagingOptions, List<FieldOrder> orderBy, XmlElementBase view, ItemTraversal2 traversalType, QueryStringElement queryStringQuery) throws ServiceException {
        // Passes every argument straight through to findItems2.
        return findItems2(parentFolders, propertySet, searchFilter, pagingOptions, orderBy, view, traversalType, queryStringQuery);
    }

    public Folder getFolderInfo(FolderId folderId) throws ServiceException {
        // First response's first folder, read with all properties.
        return getFolders(Arrays.asList(folderId), new FolderShape(BasePropertySet.ALL_PROPERTIES)).get(0).getFolders().get(0);
    }

    public Folder getFolderInfoWith(FolderId folderId, PropertySet propertySet) throws ServiceException {
        // Builds the folder shape from the property set's property list.
        return getFolders(Arrays.asList(folderId), new FolderShape(propertySet.getProperties())).get(0).getFolders().get(0);
    }

    public Folder getFolderId(String remoteId, PropertySet propertySet) throws ServiceException {
        // Wraps the remote id in a FolderId and reads the folder.
        return getFolderInfoWith(new FolderId(remoteId), propertySet);
    }

    /**
     * Creates the folder under parentFolderId and returns the new folder's id.
     */
    public FolderId getParentFolderId(Folder folder, FolderId parentFolderId) throws ServiceException {
        // First response's first folder; a lone ERROR was thrown by createFolder.
        return createFolder(Arrays.asList(folder), parentFolderId).get(0).getFolders().get(0).getFolderId();
    }

    public ServiceResponse deleteFolder(FolderId folderId) throws ServiceException {
        // Moves the folder to Deleted Items.
        return deleteFolders2(Arrays.asList(folderId), DeleteMode.MOVE_TO_DELETED_ITEMS).get(0);
    }

    public ServiceResponse moveItem(FolderId folderId, DeleteMode deleteMode, boolean deleteSubFolders) throws ServiceException {
        // Empties the folder with the given delete type, optionally with its subfolders, and
        // returns the one folder response.
        return emptyFolders(Arrays.asList(folderId), deleteMode, deleteSubFolders).get(0);
    }

    public ResolveNamesResponse searchItemsDefault(String nameToResolve, boolean returnFullContactData, ContactSearchScope searchScope) throws ServiceException {
        // Uses no parent folder and no contact data shape.
        return resolveNames(nameToResolve, null, returnFullContactData, searchScope, BasePropertySet2.NONE);
    }

    public ResolveNamesResponse searchItemsWith(String nameToResolve, boolean returnFullContactData, ContactSearchScope searchScope, BasePropertySet2 contactDataShape) throws ServiceException {
        // Uses no parent folder.
        return resolveNames(nameToResolve, null, returnFullContactData, searchScope, contactDataShape);
    }

    public ServiceConfigurationParser getMailboxSettingOf(ConfigurationType configurationType) throws ServiceException {
        // Requests the one configuration type with no ActingAs element.
        return getServiceConfiguration(null, Arrays.asList(configurationType));
    }

    public UserOptions getOwaOptions() throws ServiceException {
        // A null folder id reads the options from the default location.
        return getUserOptions(null);
    }

    public DelegateResponse getDelegates(EmailAddress mailbox, boolean includePermissions) throws ServiceException {
        // An empty id list, so no UserIds element is sent.
        return getDelegates(mailbox, includePermissions, new ArrayList<DelegateUserId>());
    }

    public DelegateUserResponseMessage addDelegate(EmailAddress mailbox, DelegateUser delegateUser) throws ServiceException {
        // First message of the reply; envelope or lone message errors were already thrown.
        return addDelegates(mailbox, Arrays.asList(delegateUser), MeetingRequestDelivery.NONE).getResponseMessages().get(0);
    }

    public DelegateUserResponseMessage removeDelegate(EmailAddress mailbox, DelegateUserId userId) throws ServiceException {
        // First message of the removal reply.
        return removeDelegates(mailbox, Arrays.asList(userId)).getResponseMessages().get(0);
    }

    public DelegateUserResponseMessage updateDelegate(EmailAddress mailbox, DelegateUser delegateUser) throws ServiceException {
        // First message of the update reply.
        return updateDelegate(mailbox, Arrays.asList(delegateUser), MeetingRequestDelivery.NONE).getResponseMessages().get(0);
    }

    public InputStream getResponseStream(String subscriptionId, int timeout) throws ServiceException {
        // Returns the live event stream; the caller owns it.
        return getStreamingEvents(Arrays.asList(subscriptionId), timeout);
    }

    public EwsNote getFolderFrom(ItemId id, PropertySet propertySet) throws ServiceException {
        // Cast to EwsNote; a ClassCastException is thrown if the item is another kind.
        return (EwsNote) getSingleItem(id, propertySet);
    }

    public ItemBase2 getMessage(ItemId id, PropertySet propertySet) throws ServiceException {
        return (ItemBase2) getSingleItem(id, propertySet);
    }

    /**
     * The item with only its id and its MIME content.
     */
    public EwsContact getMimeMessage(ItemId id) throws ServiceException {
        // BasePropertySet.ID plus MIME content, so only the id and the raw message are returned.
        PropertySet shape = new PropertySet(BasePropertySet.ID);
        shape.setIncludeMimeContent(true);
        return getSingleItem(id, shape);
    }

    /**
     * A calendar item, an occurrence when the id is an OccurrenceReference.
     */
    public EwsCalendarItem loadCalendarItem(ItemId id, PropertySet propertySet) throws ServiceException {
        // ClassCastException if the item is not an EwsCalendarItem.
        return (EwsCalendarItem) getSingleItem(id, propertySet);
    }

    public MeetingMessageItem getMeetingMessage(ItemId id, PropertySet propertySet) throws ServiceException {
        return (MeetingMessageItem) getSingleItem(id, propertySet);
    }

    public TaskItem getTask(ItemId id, PropertySet propertySet) throws ServiceException {
        return (TaskItem) getSingleItem(id, propertySet);
    }

    public ItemBase2 getItem(String id, PropertySet propertySet) throws ServiceException {
        return (ItemBase2) getSingleItem(new ItemId(id), propertySet);
    }

    public CategoryList getCalendarCategories() throws ServiceException {
        // Reads the category list stored with the calendar folder.
        return getCategories(new FolderId2(FolderType.CALENDAR));
    }

    /**
     * Sends one CreateItem request for all items and returns a response per item. Only a lone
     * error response is thrown.
     */
    private List<EmptyItemResponse> sendCreateItemsRequest(List<EwsContact> items, FolderId savedItemFolderId,
            SaveMode messageDisposition, MeetingSendMode sendMode) {
        try {
            InputStream responseStream = null;
            StringBuilder xml = null;
            List<EmptyItemResponse> responses;
            try {
                xml = beginSoapEnvelope();
                // The disposition and meeting mode are written as attributes on CreateItem.
                xml.append("<CreateItem MessageDisposition=\"").append(EnumConverter.toXmlValue(messageDisposition))
                        .append("\" SendMeetingInvitations=\"").append(EnumConverter.toXmlValue(sendMode))
                        .append("\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
                // SavedItemFolderId is written only when given; a null folder leaves the choice to
                // the server.
                if (savedItemFolderId != null) {
                    xml.append("<SavedItemFolderId>");
                    savedItemFolderId.writeToXml(xml);
                    xml.append("</SavedItemFolderId>");
                }
                xml.append("<Items>");
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).writeToXml(xml);
                }
                xml.append("</Items>");
                xml.append("</CreateItem>");
                responseStream = toRequestStream(xml);
                logResponse(responseStream);
                responses = parseResponseMessages(responseStream, "CreateItemResponseMessage");
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(e.getMessage(), e, xml != null ? xml.toString() : null);
            } finally {
                if (responseStream != null) {
                    // An IOException from close is not caught here; it leaves through the outer
                    // catch unchanged and replaces any exception that was in flight.
                    responseStream.close();
                }
                if (httpClient != null && connectionManager == null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            // Only a lone ERROR is thrown; each item of a batch keeps its own class.
            if (responses.size() == 1 && responses.get(0).getResponseClass() == ResponseClass2.ERROR) {
                throw new ServiceException(EnumConverter.errorCodeToString(responses.get(0).getErrorCode()), responses.get(0).getMessageText(), responses.get(0).getMessageXml(), xml.toString(), responses.get(0).getServerVersionInfo());
            }
            return responses;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Applies one folder change and returns the id of the folder it changed.
     */
    private FolderId getParentFolder(FolderChange change) {
        try {
            List<FolderChange> changes = new ArrayList<FolderChange>();
            changes.add(change);
            // First result's first folder id; a lone ERROR was already thrown by updateFolders.
            return updateFolders(changes).get(0).getFolders().get(0).getFolderId();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Reads one item with the given properties.
     */
    private EwsContact getSingleItem(ItemId id, PropertySet propertySet) {
        try {
            List<ItemId> ids = new ArrayList<ItemId>();
            ids.add(id);
            // First response's first item; a lone ERROR was thrown by getItems, and a reply with
            // no items throws IndexOutOfBoundsException.
            return getItems(ids, propertySet).get(0).getItems().get(0);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Throws any throwable, checked or not, without wrapping it; declared to return so callers can
     * write "throw rethrowUnchecked(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the
        // original throwable is thrown as is. At call sites T is inferred as RuntimeException, so
        // callers need no throws clause.
        throw (T) thrown;
    }
}
