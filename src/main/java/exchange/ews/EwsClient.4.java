package exchange.ews;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import codec.ByteArrayEntity2;
import codec.ExposedByteArrayOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends EWS SOAP requests over a lazily created HttpClient, with optional OAuth, NTLM or Basic
 * credentials, a proxy, and gzip. Each operation builds its envelope, posts it, parses the reply,
 * and throws ServiceException on error responses.
 */
public class EwsClient {
    private String impersonatedUser;
    private AccessTokenProvider tokenProvider;
    private DefaultHttpClient httpClient;
    private HttpPost currentRequest;
    private Credentials proxyCredentials;
    private HttpHost proxyHost;
    private ClientConnectionManager connectionManager;
    /**
     * This default decides which folder properties removeUnsupportedProperties keeps when no
     * version is set.
     */
    private ExchangeVersion exchangeVersion = ExchangeVersion.EXCHANGE_2010_SP1;
    private ConnectingIdType impersonationType = ConnectingIdType.NONE;
    private boolean acceptGzip = false;
    private HttpContext httpContext = new BasicHttpContext();
    private BasicHttpParams httpParams = new BasicHttpParams();
    private String serviceUrl;
    private String username;
    private String password;
    private String domain;
    private SocketFactory socketFactory;

    /**
     * Posts the entity to serviceUrl and returns the response body, gunzipped if needed. The loop
     * repeats only to follow redirects; it ends on any non-3xx status or on a 3xx without a
     * Location header.
     */
    private InputStream postRequest(AbstractHttpEntity entity, boolean sanitize, String requestText) {
        try {
            boolean retry = true;
            HttpResponse response = null;
            while (retry) {
                URI uri = new URI(serviceUrl);
                HttpPost post = new HttpPost(uri);
                post.setHeader("User-Agent", ProductInfo.productName);
                post.setEntity(entity);
                // Gzip is offered only when acceptGzip is set.
                if (this.acceptGzip) {
                    post.setHeader("Accept-Encoding", "gzip");
                }
                // Bearer authentication is added only when the provider currently returns a
                // non-null token.
                AccessTokenProvider tokenProvider = this.tokenProvider;
                if (tokenProvider != null && tokenProvider.getAccessToken() != null) {
                    Log.d("JWEB-EWS", "Trying OAuth authentication");
                    post.setHeader("Authorization", "Bearer " + this.tokenProvider.getAccessToken());
                }
                setRequest(post);
                // The client is created lazily on the first request and reused afterwards
                if (httpClient == null) {
                    // Scheme registration, NTLM, credentials and proxy are set up only when the
                    // client is created. Changing those fields after the first request has no
                    // effect on this client.
                    httpClient = new DefaultHttpClient(connectionManager, httpParams);
                    httpClient.getConnectionManager().getSchemeRegistry()
                            .register(new Scheme("https", socketFactory, 443));
                    httpClient.getConnectionManager().getSchemeRegistry()
                            .register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    httpClient.getAuthSchemes().register("ntlm", new NtlmSchemeFactory());
                    CredentialsProvider credentialsProvider = httpClient.getCredentialsProvider();
                    if (username != null && password != null) {
                        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
                        // Connection setup is applied only when both username and password are
                        // present.
                        new ConnectionSetup().apply(httpClient);
                        credentialsProvider.setCredentials(new AuthScope(uri.getHost(), uri.getPort(),
                                AuthScope.ANY_REALM), credentials);
                        String domain = this.domain;
                        // This uses the same AuthScope as the call above, so this NTCredentials
                        // entry is the one the provider keeps for the host. A null domain is sent
                        // as an empty string, and the server host is passed as the workstation.
                        credentialsProvider.setCredentials(new AuthScope(uri.getHost(), uri.getPort(),
                                AuthScope.ANY_REALM),
                                new NTCredentials(username, password, uri.getHost(), domain == null ? "" : domain));
                    }
                    if (proxyHost != null) {
                        httpClient.getParams().setParameter("http.route.default-proxy", proxyHost);
                    }
                    // Proxy credentials are scoped to the proxy's own host and port, separate from
                    // the server's.
                    if (proxyHost != null && proxyCredentials != null) {
                        credentialsProvider.setCredentials(new AuthScope(proxyHost.getHostName(), proxyHost.getPort(),
                                AuthScope.ANY_REALM), proxyCredentials);
                    }
                }
                // httpContext is shared by every request, so authentication state from earlier
                // exchanges carries over to later calls.
                response = httpClient.execute(post, httpContext);
                StatusLine statusLine = response.getStatusLine();
                // A 3xx without a Location header is not followed; it drops through and its body
                // is returned as the final response.
                if (statusLine.getStatusCode() >= 300 && statusLine.getStatusCode() < 400) {
                    // Follow the redirect by retrying against the Location URL
                    Header[] headers = response.getHeaders("Location");
                    if (headers.length > 0) {
                        URI target = uri.resolve(headers[0].getValue());
                        // A redirect may not move an https endpoint to any other scheme, so
                        // credentials never leave TLS through a Location header; the Location
                        // value is resolved against the current URL first, so relative targets are
                        // checked too.
                        if ("https".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(target.getScheme())) {
                            throw new ServiceException(Integer.toString(statusLine.getStatusCode()),
                                    statusLine.getReasonPhrase(), null, requestText, null);
                        }
                        // The redirect target replaces serviceUrl for good, so every later request
                        // goes straight to it. The client and its credentials are not rebuilt, so
                        // credentials stay bound to the host and port seen on the very first
                        // request.
                        serviceUrl = target.toString();
                        continue;
                    }
                } else if (statusLine.getStatusCode() == 500) {
                    // A SOAP fault comes back as XML with status 500
                    Header[] headers = response.getHeaders("Content-Type");
                    if (headers != null && headers.length > 0) {
                        String contentType = headers[0].getValue();
                        if (contentType != null && contentType.indexOf("text/xml") > -1) {
                            InputStream content = response.getEntity().getContent();
                            Header[] encodingHeaders = response.getHeaders("Content-Encoding");
                            if (encodingHeaders != null && encodingHeaders.length > 0) {
                                String encoding = encodingHeaders[0].getValue();
                                if (encoding != null && encoding.equals("gzip")) {
                                    content = new GZIPInputStream(new BufferedInputStream(content));
                                }
                            }
                            // The exception takes the still-open (possibly gunzipped) fault body.
                            // Status 500 counts as a fault only when Content-Type contains
                            // "text/xml".
                            throw new ServiceException(requestText, content);
                        }
                    }
                } else if (statusLine.getStatusCode() >= 400) {
                    throw new ServiceException(Integer.toString(statusLine.getStatusCode()),
                            statusLine.getReasonPhrase(), null, requestText, null);
                }
                retry = false;
            }
            InputStream content = response.getEntity().getContent();
            Header[] headers = response.getHeaders("Content-Encoding");
            // Decoding follows the response's Content-Encoding header, not acceptGzip. The match
            // is exact and case-sensitive on "gzip"; any other encoding is returned undecoded.
            if (headers != null && headers.length > 0) {
                String encoding = headers[0].getValue();
                if (encoding != null && encoding.equals("gzip")) {
                    content = new GZIPInputStream(new BufferedInputStream(content));
                }
            }
            // setRequest(null) runs only on the sanitizing path. Unsanitized callers leave the
            // current request registered.
            if (sanitize) {
                content = sanitizeXmlStream(content);
                setRequest(null);
            }
            return content;
        } catch (Throwable thrown) {
            // Written as a throw so the compiler treats this as the method's exit; every Throwable
            // leaves through rethrowUnchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The ids are copied into a List<Item> because a List<AcceptItem> cannot be passed where
     * List<Item> is expected. SEND_TO_NONE means no meeting messages go out.
     */
    private List<EmptyItemResponse> sendItemsWithoutNotify(List<AcceptItem> list, SaveMode saveMode, FolderId folderId) {
        List<Item> arrayList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            arrayList.add(list.get(i));
        }
        return createItems(arrayList, folderId, saveMode, SendMeetingMode.SEND_TO_NONE);
    }

    /**
     * SOAP posts always request sanitized response streams.
     */
    private InputStream postSoapRequest(ExposedByteArrayOutputStream exposedByteArrayOutputStream) {
        return postEnvelope(exposedByteArrayOutputStream, true);
    }

    private List<ServiceResponse> deleteItems(List<ItemId> list, DeleteMode deleteMode, SendMeetingMode sendMeetingMode, OccurrenceScope occurrenceScope) {
        try {
            InputStream inputStream = null;
            StringBuilder beginSoapEnvelope = null;
            List<ServiceResponse> parseResponseMessageList;
            try {
                try {
                    String attributes = " DeleteType=\"" + EnumConverter.deleteModeToString(deleteMode) + "\""
                            + " SendMeetingCancellations=\"" + EnumConverter.sendMeetingModeToString(sendMeetingMode) + "\""
                            + " AffectedTaskOccurrences=\"" + EnumConverter.occurrenceScopeToString(occurrenceScope) + "\"";
                    beginSoapEnvelope = beginSoapEnvelope();
                    beginSoapEnvelope.append("<DeleteItem xmlns=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/messages");
                    beginSoapEnvelope.append("\" xmlns:t=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/types");
                    beginSoapEnvelope.append("\"");
                    beginSoapEnvelope.append(attributes);
                    beginSoapEnvelope.append(">");
                    beginSoapEnvelope.append("<ItemIds>");
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).writeTo(beginSoapEnvelope);
                    }
                    beginSoapEnvelope.append("</ItemIds>");
                    beginSoapEnvelope.append("</DeleteItem>");
                    inputStream = sendSoapRequest(beginSoapEnvelope);
                    logResponse(inputStream);
                    parseResponseMessageList = parseResponseMessageList(inputStream, "DeleteItemResponseMessage");
                } catch (ServiceException e) {
                    throw e;
                } catch (Exception e2) {
                    String message = e2.getMessage();
                    throw new ServiceException(message, e2, beginSoapEnvelope != null ? beginSoapEnvelope.toString() : null);
                }
            } finally {
                // An IOException thrown while closing replaces any exception already leaving the
                // try block, following Java finally semantics.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e4) {
                        throw new ServiceException(e4.getMessage(), e4, beginSoapEnvelope != null ? beginSoapEnvelope.toString() : null);
                    }
                }
                // The pool is shut down only when the client built its own manager
                // (connectionManager was null). A manager supplied from outside is left to whoever
                // owns it.
                if (this.httpClient != null && this.connectionManager == null) {
                    this.httpClient.getConnectionManager().shutdown();
                }
            }
            // Only a lone ERROR response is turned into an exception. With several item ids,
            // per-item errors stay in the returned list for the caller to inspect.
            if (parseResponseMessageList.size() != 1 || parseResponseMessageList.get(0).getResponseClass() != ResponseClass2.ERROR) {
                return parseResponseMessageList;
            }
            // beginSoapEnvelope is non-null here because a response was parsed from it.
            throw new ServiceException(EnumConverter.responseCodeToString(parseResponseMessageList.get(0).getResponseCode()), parseResponseMessageList.get(0).getMessageText(), parseResponseMessageList.get(0).getErrorDetails(), beginSoapEnvelope.toString(), parseResponseMessageList.get(0).getMessageXml());
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private InputStream postEnvelope(ExposedByteArrayOutputStream exposedByteArrayOutputStream, boolean sanitize) {
        try {
            // This closes the envelope, so the buffer must already hold an opened envelope and
            // body. Calling it twice on one buffer would append the closing tags twice.
            exposedByteArrayOutputStream.write("</soap:Body></soap:Envelope>".getBytes(StandardCharsets.UTF_8));
            // Level 2 is Log.VERBOSE. Only the first 3072 bytes are logged; a 10000-byte request
            // logs 3072 bytes plus a size line.
            if (Log.isLoggable("JWEB-EWS", 2)) {
                int size = exposedByteArrayOutputStream.size();
                Log.v("JWEB-EWS", "REQUEST:" + new String(exposedByteArrayOutputStream.getBuffer(), 0, Math.min(3072, size)));
                if (size > 3072) {
                    Log.v("JWEB-EWS", "REQUEST is " + size + " bytes");
                }
            }
            try (ByteArrayEntity2 byteArrayEntity2 = new ByteArrayEntity2(exposedByteArrayOutputStream.getBuffer(), exposedByteArrayOutputStream.size())) {
                byteArrayEntity2.setContentType("text/xml; charset=utf-8");
                // The request text passed along for error reports is capped at 3072 bytes,
                // matching the log.
                return postRequest(byteArrayEntity2, sanitize, new String(exposedByteArrayOutputStream.getBuffer(), 0, Math.min(3072, exposedByteArrayOutputStream.size())));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private DelegateResponse addDelegates(EmailAddress emailAddress, List<DelegateUser> list, MeetingRequestDelivery meetingRequestDelivery) {
        try {
            // These checks fail before any request is built. They sit inside the try, so they
            // leave through rethrowUnchecked.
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
                    emailAddress.writeTo(beginSoapEnvelope, "Mailbox");
                    beginSoapEnvelope.append("<DelegateUsers>");
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).writeTo(beginSoapEnvelope);
                    }
                    beginSoapEnvelope.append("</DelegateUsers>");
                    // With NONE the DeliverMeetingRequests element is omitted entirely rather than
                    // sent empty.
                    if (meetingRequestDelivery != MeetingRequestDelivery.NONE) {
                        beginSoapEnvelope.append("<DeliverMeetingRequests>");
                        beginSoapEnvelope.append(EnumConverter.meetingRequestDeliveryToString(meetingRequestDelivery));
                        beginSoapEnvelope.append("</DeliverMeetingRequests>");
                    }
                    beginSoapEnvelope.append("</AddDelegate>");
                    inputStream = sendSoapRequest(beginSoapEnvelope);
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
            if (delegateResponse.getResponseClass() != ResponseClass2.ERROR) {
                // Errors are checked at two levels. A top-level ERROR throws with the overall code
                // below. Otherwise a single delegate message with ERROR throws with that message's
                // code and text.
                if (delegateResponse.getResponseMessages().size() != 1 || ((DelegateUserResponseMessage) delegateResponse.getResponseMessages().get(0)).getResponseClass() != ResponseClass2.ERROR) {
                    return delegateResponse;
                }
                throw new ServiceException(EnumConverter.responseCodeToString(((DelegateUserResponseMessage) delegateResponse.getResponseMessages().get(0)).getResponseCode()), ((DelegateUserResponseMessage) delegateResponse.getResponseMessages().get(0)).getMessageText(), ((DelegateUserResponseMessage) delegateResponse.getResponseMessages().get(0)).getErrorDetails(), beginSoapEnvelope.toString(), delegateResponse.getMessageXml());
            }
            throw new ServiceException(EnumConverter.responseCodeToString(delegateResponse.getResponseCode()), delegateResponse.getMessageText(), delegateResponse.getErrorDetails(), beginSoapEnvelope.toString(), delegateResponse.getMessageXml());
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private List<EmptyFolderResponse> emptyFolders(List<FolderId> list, DeleteMode deleteMode, boolean deleteSubFolders) {
        try {
            InputStream inputStream = null;
            StringBuilder beginSoapEnvelope = null;
            List<EmptyFolderResponse> parseGetFolderResponses;
            try {
                try {
                    // DeleteSubFolders is always written explicitly, as "true" or "false".
                    String attributes = " DeleteType=\"" + EnumConverter.deleteModeToString(deleteMode) + "\"" + (deleteSubFolders ? " DeleteSubFolders=\"true\"" : " DeleteSubFolders=\"false\"");
                    beginSoapEnvelope = beginSoapEnvelope();
                    beginSoapEnvelope.append("<EmptyFolder xmlns=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/messages");
                    beginSoapEnvelope.append("\" xmlns:t=\"");
                    beginSoapEnvelope.append("http://schemas.microsoft.com/exchange/services/2006/types");
                    beginSoapEnvelope.append("\"");
                    beginSoapEnvelope.append(attributes);
                    beginSoapEnvelope.append(">");
                    appendFolderIds(beginSoapEnvelope, list);
                    beginSoapEnvelope.append("</EmptyFolder>");
                    inputStream = sendSoapRequest(beginSoapEnvelope);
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
            throw new ServiceException(EnumConverter.responseCodeToString(parseGetFolderResponses.get(0).getResponseCode()), parseGetFolderResponses.get(0).getMessageText(), parseGetFolderResponses.get(0).getErrorDetails(), beginSoapEnvelope.toString(), parseGetFolderResponses.get(0).getMessageXml());
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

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
                    // A null oofUser fails here with a NullPointerException, which the catch below
                    // turns into a ServiceException.
                    oofUser.writeTo(beginSoapEnvelope, "Mailbox");
                    beginSoapEnvelope.append("</GetUserOofSettingsRequest>");
                    inputStream = sendSoapRequest(beginSoapEnvelope);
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
            throw new ServiceException(EnumConverter.responseCodeToString(getUserOofSettingsResponse.getResponseCode()), getUserOofSettingsResponse.getMessageText(), getUserOofSettingsResponse.getErrorDetails(), beginSoapEnvelope.toString(), getUserOofSettingsResponse.getMessageXml());
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * An empty list still writes an empty FolderIds element.
     */
    private static void appendFolderIds(StringBuilder sb, List<FolderId> list) {
        sb.append("<FolderIds>");
        for (int i = 0; i < list.size(); i++) {
            list.get(i).writeTo(sb);
        }
        sb.append("</FolderIds>");
    }

    // Drops the folder properties that the configured server version does not know
    private void removeUnsupportedProperties(FolderShape folderShape) {
        if (this.exchangeVersion == ExchangeVersion.EXCHANGE_2007) {
            folderShape.getAdditionalProperties().remove(PropertyDefinition2.newIn2010);
        }
        ExchangeVersion exchangeVersion2 = this.exchangeVersion;
        // Only 2013, 2013 SP1 and 2016 keep the 2013 properties; every other version loses them.
        if (!(exchangeVersion2 == ExchangeVersion.EXCHANGE_2013 || exchangeVersion2 == ExchangeVersion.EXCHANGE_2013_SP1 || exchangeVersion2 == ExchangeVersion.EXCHANGE_2016)) {
            folderShape.getAdditionalProperties().remove(PropertyDefinition2.firstNewIn2013);
            folderShape.getAdditionalProperties().remove(PropertyDefinition2.secondNewIn2013);
            folderShape.getAdditionalProperties().remove(PropertyDefinition2.thirdNewIn2013);
        }
    }
}
