/*
 * Obtains OAuth access tokens for an account through MSAL, and discovers the ActiveSync endpoint
 * and authorization URI needed to set one up. A single process-wide MSAL multiple-account object
 * is built from a configuration file, which is written from a bundled raw resource with a broker
 * flag filled in. When the broker's redirect URI validation fails, the static brokerEnabled flag
 * is cleared and creation is retried against the file without broker support. Interactive sign-in
 * goes through TokenAcquisitionListener, which creates its own MSAL object asynchronously and then
 * requests tokens; silent sign-in reads the stored provider settings, finds the MSAL account by
 * its saved id and keeps the access token in memory. Endpoint discovery sends an Autodiscover GET,
 * reads the JSON Url, then sends a Bearer OPTIONS challenge and parses authorization_uri from
 * WWW-Authenticate.
 */
package app.oauth;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.JsonReader;

import app.account.setup.AccountSetupUtils;
import app.common.Logger2;
import app.device2.DeviceInfo;
import app.exchange.ExchangeConfig;
import app.resources2.ResourceIdsI;
import io.util.IOUtils;

import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class OAuthHelper {
    private static final String TAG = "OAuth";
    /**
     * MSAL configuration files, one written with broker support and one without, each created
     * on first use.
     */
    static File nonBrokerConfigFile, brokerConfigFile;

    /**
     * Turned off when the broker redirect URI validation fails, so that later MSAL objects are
     * created from the configuration file without broker support.
     */
    static boolean brokerEnabled = true;

    /**
     * Identify whose stored settings loadOAuthConfig reads, and under which provider and address
     * saveAuthResult stores the MSAL user id.
     */
    private String address, provider;
    /**
     * Shared by every instance. It stays null until a creation succeeds, so a failed
     * getMultipleAccountApp call is attempted again on the next call.
     */
    private static IMultipleAccountPublicClientApplication multipleAccountApp = null;

    // Note at the moment we don't persist accessToken anywhere.
    private String accessToken = null;

    /**
     * Package-private; OAuthHelperCache creates instances, one per address and provider pair.
     */
    OAuthHelper(String emailAddress, String providerId) {
        this.address = emailAddress;
        this.provider = providerId;
    }

    /**
     * Get the shared MSAL object if one exists, otherwise create one.
     *
     * @param context Anything goes here
     * @param userEmailAddress Not used
     * @return null if the object couldn't be created
     */
    public static synchronized IMultipleAccountPublicClientApplication getMultipleAccountApp(Context context, String userEmailAddress) {
        if (multipleAccountApp != null) return multipleAccountApp;
        // The shared object outlives any caller, so it is built from the application context
        // rather than the context passed in, which may be an activity.
        Context applicationContext = context.getApplicationContext();
        IMultipleAccountPublicClientApplication application = null;
        try {
            Logger2.verbose(TAG, "Fetching new MultipleClientApplication");
            // Retry as long as the failure is the broker redirect URI error, which disables the broker
            while (true) {
                try {
                    // This is the blocking overload. brokerEnabled is read again on each pass, so
                    // after handleRedirectUriError clears it the retry builds from
                    // msal_no_broker.json.
                    application = PublicClientApplication.
                            createMultipleAccountPublicClientApplication(applicationContext,
                                    getConfigFile(context, brokerEnabled));
                    break;
                } catch (MsalException ex) {
                    // Any other MSAL error leaves the loop and reaches the outer catch, which logs
                    // it and leaves the result null.
                    if (!handleRedirectUriError(ex))
                        throw ex;
                }
            }
        } catch (MsalException | InterruptedException ex) {
            // The interrupt flag is restored so that acquireTokenSilently, on seeing the null
            // result, can tell an interruption from a real failure.
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            Logger2.errorWithCause(TAG,ex,"Couldn't get MultipleClientApplication");
        } catch (IOException e) {
            Logger2.errorWithCause(TAG,e,"Couldn't build MSAL configuration file");
        }
        // A null result is stored too, which keeps the fast path above from returning it.
        multipleAccountApp = application;
        return application;
    }

    /**
     * Each file is written at most once per process and then reused. For example, the first call
     * with useBroker true writes msal_broker.json, and later calls return the same File without
     * touching storage.
     */
    private static synchronized File getConfigFile(Context context, boolean useBroker) throws IOException {
        String fileName = useBroker ? "msal_broker.json" : "msal_no_broker.json";
        if (useBroker) {
            if (brokerConfigFile == null) {
                brokerConfigFile = writeMsalConfig(context, fileName, useBroker);
            }
            return brokerConfigFile;
        } else {
            if (nonBrokerConfigFile == null) {
                nonBrokerConfigFile = writeMsalConfig(context, fileName, useBroker);
            }
            return nonBrokerConfigFile;
        }
    }

    /**
     * Writes the bundled MSAL configuration, with the broker flag filled in, to internal storage.
     *
     * @param context
     * @param filename
     * @return the written file
     */
    private static File writeMsalConfig(Context context, String filename, boolean useBroker) throws IOException{
        String msalBrokerConfig = "";
        // The raw resource is a template that carries a "<broker>" placeholder.
        InputStream in = context.getResources().openRawResource(ResourceIdsI.irefs_msal_config);
        try (in) {
            msalBrokerConfig = IOUtils.readToString(in);
        }
        // String.replace substitutes every occurrence of the placeholder, not just the first.
        msalBrokerConfig = msalBrokerConfig.replace("<broker>", useBroker ? "true" : "false");
        Logger2.info(TAG, "Wrote MSAL config; with broker: %b", useBroker);
        String fileData = msalBrokerConfig;
        try {
            // MODE_PRIVATE overwrites any earlier file of the same name. The returned File is
            // built from getFilesDir, the directory openFileOutput writes to.
            try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                fos.write(fileData.getBytes());
            }
        } catch (IOException ex) {
            throw ex;
        }
        return new File(context.getFilesDir(), filename);
    }

    /**
     * Starts an interactive login: the OAuth provider takes over to handle authentication.
     *
     * @param activity
     * @param scopes Scope strings
     * @param callback
     */
    public static void acquireTokenInteractive(
            Activity activity,
            ArrayList<String> scopes,
            String loginHint,
            AuthenticationCallback callback
    ) {
        Logger2.verbose(TAG, "acquireTokenForUI");
        // It takes an activity to show the OAuth UI
        TokenAcquisitionListener taa = new TokenAcquisitionListener(activity, loginHint, scopes, callback);
        // Returns at once. The outcome reaches the callback later, through the listener's
        // onCreated or onError.
        taa.createAppAndAcquire();
    }

    /**
     * Holds one interactive request until MSAL has created an application object. It creates its
     * own object and does not use or fill the shared multipleAccountApp.
     */
    static class TokenAcquisitionListener implements IPublicClientApplication.IMultipleAccountApplicationCreatedListener {

        private Activity activity;
        private String loginHint;
        private AuthenticationCallback callback;
        private ArrayList<String> scopes;

        public TokenAcquisitionListener(
                Activity activity,
                String loginHint,
                ArrayList<String> scopes,
                AuthenticationCallback callback
        ) {
            this.activity = activity;
            this.loginHint = loginHint;
            this.callback = callback;
            this.scopes = scopes;
        }

        // Creates the MSAL object asynchronously; onCreated then requests the tokens
        public void createAppAndAcquire() {
            File configFile;
            try {
                // brokerEnabled is read on every call, so a retry from onError after the broker is
                // disabled uses the file without broker support.
                configFile = getConfigFile(activity, brokerEnabled);
            } catch (IOException e) {
                Logger2.errorWithCause(TAG, e,"Couldn't build MSAL configuration file");
                // If the file can't be written, the method returns after logging, and the callback
                // receives nothing.
                return;
            }

            // This is the asynchronous overload with this object as listener. MSAL calls onCreated
            // or onError when creation finishes.
            PublicClientApplication.createMultipleAccountPublicClientApplication(
                    activity.getApplicationContext(),
                    configFile,
                    this
            );
        }

        @Override
        public void onCreated(IMultipleAccountPublicClientApplication iMultipleAccountPublicClientApplication) {
            Logger2.verbose(TAG, "MultipleClientApplication created.  Acquiring tokens...");
            Logger2.verbose(TAG, "Requesting scopes"+scopes);
            // WHEN_REQUIRED shows the sign-in UI only when MSAL needs it. The login hint fills in
            // the account, and the result goes straight to the caller's callback.
            iMultipleAccountPublicClientApplication.acquireToken(
                    new AcquireTokenParameters.Builder()
                            .startAuthorizationFromActivity(activity)
                            .withScopes(scopes)
                            .withCallback(callback)
                            .withLoginHint(loginHint)
                            .withPrompt(Prompt.WHEN_REQUIRED)
                            .build()
            );
        }

        @Override
        public void onError(MsalException exception) {
            // A redirect URI failure has already cleared brokerEnabled, so the retry builds a new
            // object without the broker.
            if (handleRedirectUriError(exception)) {
                createAppAndAcquire();
            } else {
                Logger2.errorWithCause(TAG, exception, "Couldn't acquire token: "+exception.getErrorCode());
                // Every other creation error reaches the caller's callback, so an interactive
                // request that reaches MSAL is always answered.
                callback.onError(exception);
            }
        }
    }

    /**
     * Disables the broker when its redirect URI validation failed.
     *
     * @param exception
     * @return true if the error was handled and the request can be retried
     */
    private static boolean handleRedirectUriError(MsalException exception) {
        // The literal is compared against the code, so a null error code counts as not handled.
        if ("redirect_uri_validation_error".equals(exception.getErrorCode())) {
            Logger2.error(TAG, "Broker redirect URI validation failed.  Disabling broker integration");
            // The flag is static and affects every later MSAL object in the process. Nothing in
            // this class sets it back to true.
            brokerEnabled = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the EAS endpoint of the address through Autodiscover, then the authorization URI
     * from the endpoint's Bearer challenge, and stores both for the azure provider.
     *
     * @return the authorization URI, or null if it couldn't be discovered
     */
    public static String discoverEasEndpoint(Context context, String emailAddress) {
        String easResourceUri = fetchEasEndpoint(context, emailAddress);
        if (easResourceUri != null) {
            try {
                URL endpoint = new URL(easResourceUri);
                String easResource = endpoint.getProtocol()+"://"+endpoint.getAuthority();
                // The challenge goes to the full endpoint URL, not to the trimmed resource.
                String authorizationUri = discoverAuthorizationUri(endpoint);
                if (authorizationUri != null) {
                    // Both values are saved only when the authorization URI was found, and always
                    // under the "azure" provider.
                    AccountSetupUtils.savePreferenceString(context, "azure", emailAddress, "adal_eas_resource", easResource);
                    AccountSetupUtils.savePreferenceForKey(context, "azure", emailAddress, ExchangeConfig.AzureAppInfo.AttributeNames.ATTR_AUTH_ENDPOINT, authorizationUri);
                    return authorizationUri;
                }
            } catch (MalformedURLException e) {
                Logger2.errorWithCause(TAG,e,"Exception converting address \"%s\" to URL",easResourceUri);
            }
        } else {
            Logger2.info(TAG, "EAS Endpoint discovery failed for address %s", emailAddress);
        }
        return null;
    }

    /**
     * Used for both the connect and the read timeout: 30 × 1000 = 30000 ms.
     */
    private static final int CONNECTION_TIMEOUT = (int) (30*DateUtils.SECOND_IN_MILLIS);

    // Sends a Bearer challenge and reads authorization_uri from the WWW-Authenticate header
    private static String discoverAuthorizationUri(URL registeredDomainUrl) {
        String authorizationUri = null;
        Map<String, String> headers = new ArrayMap<>(1);
        // A Bearer scheme with no token is sent so that the server answers with its authentication
        // challenge.
        headers.put("Authorization","Bearer");
        try {
            HttpResponse response = sendRequest("OPTIONS", registeredDomainUrl, headers);
            // The status code is only logged. A 401 response is parsed like any other, since the
            // challenge header is what matters here.
            if (response == null || response.headers == null) { return null; }
            Logger2.info(TAG,"Bearer challenge RESPONSE: %d",response.statusCode);
            if (response.headers != null) {
                List<String> itemsToCheck = response.headers.get("WWW-Authenticate");
                if (itemsToCheck != null) {
                    for (String item : itemsToCheck) {
                        // Only the first item that mentions authorization_uri is parsed. If
                        // parsing fails, null is returned without trying later items.
                        if (item.contains("authorization_uri=")) {
                            authorizationUri = parseAuthorizationUri(item);
                            Logger2.info(TAG, "Found authorization_uri %s", authorizationUri);
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger2.warnWithCause(TAG,e, "IOException retrieving authorization URI");
        }
        return authorizationUri;
    }

    /**
     * Asks Autodiscover for the ActiveSync URL of the address.
     *
     * @return the URL, or null if it couldn't be found
     */
    private static String fetchEasEndpoint(Context context, String emailAddress) {
        HttpResponse response;
        String email = emailAddress;
        Map<String, String> headers = new ArrayMap<>(3);
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        headers.put("User-Agent", deviceInfo.userAgent);
        headers.put("Accept", "application/json");
        // A fresh random id is used for each Autodiscover request.
        headers.put("client-request-id", UUID.randomUUID().toString());
        try {
            response = sendRequest("GET", buildAutodiscoverUrl(email), headers);
            // readResponse fills the body only for a 200 response, so any other status ends here
            // with null.
            if (response == null || response.body == null) { return null; }
            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                Logger2.verbose(TAG, "EAS endpoint discovery RESPONSE: %d, \"%s\"", response.statusCode, response.body);
                // Malformed JSON makes parseEasUrl throw IOException, which the catch below logs
                // as a warning.
                String endpoint = parseEasUrl(response.body);
                if (endpoint != null) {
                    Logger2.info(TAG, "EAS Endpoint found %s", endpoint);
                    return endpoint;
                }
                Logger2.warn(TAG, "Failed to parse endpoint");
            }
        } catch (MalformedURLException e) {
            Logger2.errorWithCause(TAG,e,"Error constructing URL");
        } catch (IOException e) {
            Logger2.warnWithCause(TAG,e,"IOException retrieving EAS Endpoint");
        }
        return null;
    }

    private static URL buildAutodiscoverUrl(String emailAddress) throws MalformedURLException {
        // The address goes into the path as is. For example, "a@b" gives
        // ".../v1.0/a@b?Protocol=ActiveSync".
        return new URL("https://outlook.office365.com/autodiscover/autodiscover.json/v1.0/"+emailAddress+"?Protocol=ActiveSync");
    }

    // Returns null if the stored configuration lacks any of the values the token request needs
    private ExchangeConfig.AzureAppInfo loadOAuthConfig(Context context){
        // Reads the settings stored for this instance's provider and address.
        ExchangeConfig.AzureAppInfo azureAppInfo =
                AccountSetupUtils.getProviderSettings(context, provider, address);

        if (azureAppInfo == null){
            Logger2.warn(TAG,"Null OAuth configuration");
            return null;
        }
        if (azureAppInfo.authEndpoint == null){
            Logger2.warn(TAG,"OAuth configuration is missing authEndpoint");
            return null;
        }
        if (azureAppInfo.clientId == null){
            Logger2.warn(TAG,"OAuth configuration is missing clientId");
            return null;
        }
        // These are the keys written by saveAuthResult and discoverEasEndpoint. All four checks
        // must pass for isConfigured to return true.
        String msalUserId = azureAppInfo.properties.get("msal_user_id");
        String easResource = azureAppInfo.properties.get("adal_eas_resource");
        if (msalUserId == null){
            Logger2.warn(TAG,"OAuth configuration is missing userId");
            return null;
        }
        if (easResource == null){
            Logger2.warn(TAG,"OAuth configuration is missing easResource");
            return null;
        }
        return azureAppInfo;
    }

    /**
     * Fails with configNotFound when the settings are incomplete. It fails with accountNotFound
     * when no application object or no account exists, and with a retryable exception on
     * interruption; MSAL errors are classified by their error code. Success leaves the new token
     * in accessToken.
     */
    public void acquireTokenSilently(Context context) throws OAuthException{
        Logger2.debug(TAG,"Confirming OAuth");
        ExchangeConfig.AzureAppInfo config = loadOAuthConfig(context);
        if (config == null){
            Logger2.error(TAG,"Couldn't find oauth config");
            throw OAuthException.configNotFound();
        } else {
            String userId = config.properties.get("msal_user_id");
            ArrayList<String> scopes = new ArrayList<String>();
            // The token request asks for a single scope, the one stored in the settings.
            scopes.add(config.scope);
            Logger2.verbose(TAG, "Configuration passed");
            Logger2.verbose(TAG, "Data: endpoint: %s userId: %s scope: %s providerId: %s",
                    config.authEndpoint, userId, config.scope, provider);
            try {
                // The second argument is ignored by getMultipleAccountApp.
                IMultipleAccountPublicClientApplication mApplication = getMultipleAccountApp(context, config.emailAddress);
                if (mApplication == null) {
                    // getMultipleAccountApp returns null after restoring the interrupt flag.
                    // Checking the flag here turns an interruption into a retryable OAuthException
                    // rather than a non-retryable accountNotFound.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    Logger2.error(TAG,"Couldn't create the application object");
                    throw OAuthException.accountNotFound();
                }
                // userId is the account id that saveAuthResult stored after an interactive
                // sign-in.
                IAccount account = mApplication.getAccount(userId);
                if (account == null) {
                    Logger2.error(TAG,"Couldn't find the account");
                    throw OAuthException.accountNotFound();
                } else {
                    Logger2.verbose(TAG,"Found the account: id:%s authority:%s",account.getId(), account.getAuthority());
                    // The token is requested from the authority the account was signed in with.
                    AcquireTokenSilentParameters parameters = new AcquireTokenSilentParameters.Builder()
                            .forAccount(account)
                            .fromAuthority(account.getAuthority())
                            .withScopes(scopes)
                            .build();
                    // This is the blocking call; MSAL failures surface as MsalException and are
                    // wrapped below.
                    IAuthenticationResult authResult = mApplication.acquireTokenSilent(parameters);
                    Logger2.info(TAG, "Authentication token obtained (expiry: %s)", authResult.getExpiresOn());
                    Logger2.verbose(TAG, "Scopes: %s", Arrays.toString(authResult.getScope()));
                    // The token is kept in memory only, so a new instance starts without one.
                    accessToken = authResult.getAccessToken();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new OAuthException(e);
            } catch (MsalException e) {
                throw new OAuthException(e);
            }
        }
    }

    /**
     * Null until acquireTokenSilently succeeds or saveAuthResult receives a result.
     */
    public String getAccessToken(){
        return accessToken;
    }

    /**
     * The stored account id is what acquireTokenSilently later passes to getAccount. A null result
     * changes nothing.
     */
    public void saveAuthResult(Context context, IAuthenticationResult result){
        if (result != null) {
            this.accessToken = result.getAccessToken();
            AccountSetupUtils.savePreferenceString(context, this.provider, this.address, "msal_user_id", result.getAccount().getId());
        }
    }

    /**
     * The ADAL sign-in screens hand their result in here; ADAL keeps the refresh token in its own
     * cache, so only the access token is kept.
     */
    public void saveAuthResult(Context context, com.microsoft.aad.adal.AuthenticationResult result){
        if (result != null) {
            this.accessToken = result.getAccessToken();
        }
    }

    public boolean isConfigured(Context context){
        return this.loadOAuthConfig(context) != null;
    }

    /**
     * Carries an error code, message, retry hint and HTTP status for a failed token request. The
     * error code is what the retry decision rests on.
     */
    public static class OAuthException extends Exception{

        private String errorCode, errorMessage;
        private boolean retryable;
        private int httpStatusCode;

        /**
         * An interruption is treated as temporary, so callers may try again.
         */
        protected OAuthException(InterruptedException ex){
           super(ex);
           this.httpStatusCode = 0;
           this.errorCode = "Interrupted";
           this.errorMessage = ex.getMessage();
           this.retryable = true;
        }

        /**
         * Logs when constructed, so every wrapped MSAL error is recorded even if the caller
         * ignores it.
         */
        protected OAuthException(MsalException ex){
            super(ex);
            Logger2.errorWithCause(TAG,ex,"MSALException");
            errorCode = ex.getErrorCode();
            errorMessage = ex.getMessage();
            // Some MSAL exceptions carry no code, so the class name stands in as the code; it
            // matches none of the retryable cases.
            if( errorCode == null ){
                errorCode = ex.getClass().getName();
            }
            if (ex instanceof MsalUiRequiredException){
                Logger2.error(TAG,"UI Interaction required");
            }
            if (ex instanceof MsalServiceException){
                // Only service exceptions carry an HTTP status; for the others it stays 0.
                httpStatusCode = ((MsalServiceException) ex).getHttpStatusCode();
            }
            // Network and service availability errors may go away on a retry
            switch (errorCode){
                case "device_network_not_available_doze_mode":
                case "service_not_available":
                case "request_timeout":
                case "io_error":
                case "device_network_not_available":
                case "unknown_error":
                    retryable = true;
                    break;
                default:
                    retryable = false;
                    break;
            }
        }

        protected static OAuthException accountNotFound(){
            OAuthException ex = new OAuthException();
            ex.errorCode = "MSAL Account not Found";
            ex.errorMessage = "MSAL Account object not found. Login required";
            ex.retryable = false;
            return ex;
        }

        protected static OAuthException configNotFound(){
            OAuthException ex = new OAuthException();
            ex.errorCode = "MSAL Oauth Config Not Found";
            ex.errorMessage = "MSAL OAuth Config object not found. Login required.";
            ex.retryable = false;
            return ex;
        }

        /**
         * A placeholder cause is set so that getCause in toDisplayString and logError is never
         * null for the factory-made exceptions. Those exceptions keep httpStatusCode at 0.
         */
        private OAuthException(){
            super(new RuntimeException());
        }

        public String toDisplayString(){
            // For example, accountNotFound gives "java.lang.RuntimeException: MSAL Account not
            // Found".
            return this.getCause().toString()+": "+this.errorCode;
        }

        public boolean isRetryable(){
            return this.retryable;
        }

        public void logError(){
            Logger2.warnWithCause(TAG,this.getCause(),"MSAL Error: %s: %s",this.errorCode,this.errorMessage);
            // Logs 0 when the failure didn't come from an MSAL service exception.
            Logger2.warn(TAG,"MSAL ServiceCode: %s",httpStatusCode);
        }

    }

    /**
     * A status of -1 means no response was read. The body stays null unless the status was 200.
     */
    private static class HttpResponse {
        Map<String, List<String>> headers = null;
        int statusCode = -1;
        String body = null;
    }

    /**
     * Splits the header on commas and accepts the first part whose value is quoted. For example,
     * `Bearer authorization_uri="abc", error="x"` yields "Bearer authorization_uri=\"abc\"", which
     * splits on '=' into two pieces; the quotes are then removed, giving abc.
     */
    private static String parseAuthorizationUri(String authorizationUriString) {
        for( String candidateString : authorizationUriString.split(",") ) {
            if (candidateString.contains("authorization_uri=")) {
                // There is more than one thing in this string!
                candidateString = candidateString.trim();
                String[] pair = candidateString.split("=");
                // Accepts the pair only when it has exactly one '=' and a value with at least one
                // character between the quotes; otherwise the next comma part is tried.
                if (pair.length == 2 && pair[1].matches("\".+\"")) {
                    String uri = pair[1];
                    return uri.substring(1, uri.length() - 1);
                }
            }
        }
        Logger2.error(TAG,"Failed to parse authorization_uri from string %s",authorizationUriString);
        return null;
    }

    // Reads the "Url" property of the Autodiscover JSON response
    private static String parseEasUrl(String jsonString) throws IOException {
        // Reads only top-level names. For example, {"Protocol":"x","Url":"u"} skips Protocol and
        // returns "u"; when there is no Url key, the result is null.
        String easObject = jsonString.trim();
        try(JsonReader parser = new JsonReader(new StringReader(easObject))) {
            parser.beginObject();
            while (parser.hasNext()) {
                if (parser.nextName().equals("Url")) {
                    return parser.nextString();
                } else {
                    parser.skipValue();
                }
            }
            return null;
        }
    }

    private static HttpResponse sendRequest(String requestMethod, URL url, Map<String, String> headers) throws IOException {
        // The connection is disconnected in the finally block, even when reading the response
        // throws.
        HttpURLConnection connection = createConnection(requestMethod, url);
        try {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode sends the request, so all headers must be set before this call.
            int responseCode = connection.getResponseCode();
            return readResponse(connection,responseCode);
        } finally{
            connection.disconnect();
        }

    }

    private static HttpURLConnection createConnection(String requestMethod, URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(requestMethod);
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(CONNECTION_TIMEOUT);
        // HttpURLConnection follows redirects only within the same protocol.
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    private static HttpResponse readResponse(HttpURLConnection connection, int responseCode) throws IOException {
        HttpResponse response = new HttpResponse();
        // Headers are captured for every status code, so callers can read the WWW-Authenticate
        // challenge from error responses.
        response.headers = connection.getHeaderFields();
        response.statusCode = responseCode;
        // Only a 200 body is read; for error statuses getInputStream throws.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try(
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while (null != (line = reader.readLine())) {
                    // Every line, including the last, ends with '\n', so the original line endings
                    // are replaced.
                    sb.append(line).append('\n');
                }
                response.body = sb.toString();
            }
        }
        return response;
    }

}
