/*
 * Finds and queries the DAV collections of one account, with subclasses supplying the
 * protocol-specific property names, well-known path and response parsing. KnownDomains maps a
 * server host or account name to a fixed entrypoint for a few large providers.
 * discoverResourceHome picks a start uri and calls initialize to store credentials and build the
 * client. It then calls resolveResourceHome, which chains PROPFIND lookups (well-known path,
 * current-user-principal, home-set, depth-1 listing) through findPropertyUri, findResourceHome and
 * findResources. All requests go through the shared client and currentUri that initHttpClient
 * maintains; propFind sends only a path, so a request reaches whichever host the client was last
 * pointed at.
 */
package dav.source;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.caldav.CalDavCalendarSource;
import app.draterix.DavPropertyResponse;
import common.AppLogger;
import app.errors.CodedException;
import app.ical.ExportItem;

import constants.DavProperties;

import dav.error.DavException;

import methods.DavRequestFactory;
import methods.DeleteMethod;
import methods.PropFindMethod;
import methods.PutMethod;

import property.DavProperty;

import factory.DavPropertyFactory;


import xml.XmlElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Node;

import sync.util.DavClient;
import sync.util.HttpStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses fix the protocol details through the abstract hooks: the home-set and extra property
 * names, the well-known path, and how a PROPFIND response becomes an ExportItem. T is the element
 * type parseResources yields, and the DavResource type variable is the item type that toPair and
 * getResourcePath accept.
 */
public abstract class DavSource<T extends DavPropertyResponse, DavResource extends ExportItem> {
    /**
     * Replaced by initHttpClient whenever scheme, host or port changes; every request method sends
     * through whichever client is current.
     */
    protected DavClient client;
    /**
     * Static, so one factory is shared by every instance.
     */
    protected static DavRequestFactory requestFactory = new DavRequestFactory();
    protected String password;
    /**
     * Last non-null uri passed to initHttpClient; it decides whether a new client is needed, and
     * its path is the collection listResponses lists.
     */
    protected Uri currentUri;
    private Account account;
    protected String username;
    private Context context;
    /**
     * Stays null until findResourceHome sees a DAV response header; then true only if that header
     * text mentions calendar-auto-schedule.
     */
    protected Boolean supportsAutoSchedule = null;
    /**
     * Set by initialize from the server host; these flags are only ever set to true.
     */
    protected boolean googleHost = false;
    protected boolean yahooHost = false;
    /**
     * Written only by findResourceHome, through setResourceHomeUri.
     */
    private Uri resourceHomeUri;

    public DavSource(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    /**
     * Maps host names or whole account names of a few well-known providers to fixed entrypoint
     * urls.
     */
    public static class KnownDomains {
		public final static String[] icloudDomains = new String[] { "me.com", "icloud.com" };
	    public final static String[] yahooDomains = new String[] { "yahoo", "ymail", "rogers" };
        public final static String[] aolDomains = new String[] { "aol.com" };
        public final static String[] googleDomains = new String[] { "gmail.com", "google.com", "googleusercontent.com" };

        // Matches the host (or the part after an '.' or '@') against any of the listed domains.
        private static boolean matchesDomain(String host, String[] pattern, boolean allowSubdomains) {
            if (pattern == null) {
                AppLogger.warn("DavSource", "accountMatchesDomain: null lookup list!");
                return false;
            }

            if (pattern.length < 1) {
                AppLogger.warn("DavSource", "accountMatchesDomain: empty lookup list!");
                return false;
            }

            if (host == null) {
                AppLogger.warn("DavSource", "accountMatchesDomain: null host!");
                return false;
            }

            String matchRegex = "^(.*[\\.@])?("+ pattern[0];

            for (int i=1; i<pattern.length; i++) {
            	matchRegex = matchRegex + "|" + pattern[i]; 
            }

            matchRegex += ")";

            if (allowSubdomains) {
                matchRegex += "\\..*";
            }

            AppLogger.verbose("DavSource", "accountMatchesDomain: using regex [%s]", matchRegex);

            Pattern p = Pattern.compile(matchRegex);
            Matcher m = p.matcher(host);

            // matches() requires the whole host to fit, so icloud.com.example.org fails for the
            // iCloud list, which allows no trailing part.
            return m.matches();
        }

        /**
         * Account-specific lookup: for a Google match, the given text is placed into the CalDAV
         * path.
         */
        public static String getKnownEntrypoint(String userHost, boolean caldav) {
            return resolveKnownEntrypoint(userHost, caldav, true);
        }

        private static String resolveKnownEntrypoint(String host, boolean caldav, boolean accountSpecific) {
            if (matchesDomain(host, googleDomains, false)) {
                if (accountSpecific) {
                    return caldav ? String.format(Locale.ROOT, "https://apidata.googleusercontent.com/caldav/v2/%s/events",
						host) : "https://www.google.com";
				} else {
                    return caldav ? "https://www.google.com/calendar/dav" : "https://www.google.com";
                }
            }

            if (matchesDomain(host, yahooDomains, true)) {
                return (caldav ?
                        "https://caldav.calendar.yahoo.com" :
                        "https://draterix.address.yahoo.com");
            }

            if (matchesDomain(host, icloudDomains, false)) {
                return (caldav ?
                        "https://caldav.icloud.com" :
                        "https://contacts.icloud.com");
            }

            if (matchesDomain(host, aolDomains, false)) {
                return (caldav ?
                        "https://caldav.aol.com" :
                        "https://draterix.aol.com");
            }

            return null;
        }

        public static Uri getKnownEntrypointUri(Uri serverUri, boolean caldav) {
            if (serverUri == null) {
                AppLogger.warn("DavSource", "getKnownDAVEntrypointUri: null uri obj");
                return null;
            }

			String host = resolveKnownEntrypoint(serverUri.getHost(), caldav, false);
			if (host != null) {
				return Uri.parse(host);
			}

            return null;
        }

        public static Uri getKnownEntrypointUriForAccount(String accountName, boolean caldav) {
            final String host = resolveKnownEntrypoint(accountName, caldav, true);
            if (host != null) {
                return Uri.parse(host);
            }

            return null;
        }

        /**
         * True for null, empty or slash-only paths such as ///, which mark a bare server uri that
         * gets the well-known attempt.
         */
        private static boolean isEmptyPath(String path) {
            if(path == null)
                return true;
            // Allow multiple slashes and do not throw NPE
            return StringUtils.isEmpty(path.replace("/",""));
        }
    }

    /**
     * Walks from a server uri to the collection holding the resources. Each lookup that returns
     * null leaves the previous uri in place, so discovery can still succeed when a server answers
     * only the later queries. The result is the uri that was listed, or null when findResources
     * yields no resource there.
     */
    private Uri resolveResourceHome(Uri serverUri) throws IOException, CodedException {
    	Uri resourceHome = null;
        // This local shadows the field of the same name; the field is moved separately by
        // initHttpClient inside each lookup.
        Uri currentUri = serverUri;

        // Only a bare host gets the well-known attempt; an IOException there is logged, and
        // discovery continues from serverUri itself.
        if (KnownDomains.isEmptyPath(serverUri.getPath())) {
            try {
                resourceHome = findPropertyUri(serverUri.buildUpon().path(getWellKnownPath()).build(), "current-user-principal");

				if (resourceHome != null) {
					currentUri = resourceHome;

					if (!serverUri.getHost().equalsIgnoreCase(resourceHome.getHost())) {
						// Hosts are logged only as hash codes.
						AppLogger.info("DavSource", "resolveResourceHome: /.well-known redirects to new host (%d -> %d).", serverUri.getHost().hashCode(), resourceHome.getHost().hashCode());
					}
				}
			} catch (IOException e) {
				AppLogger.warnWithThrowable("DavSource", e, "resolveResourceHome: Failed to query well-known path: %s", getWellKnownPath());
			}
        }
        
        // Runs on the well-known result when there was one, otherwise on serverUri; an IOException
        // here is not caught and ends discovery.
        resourceHome = findPropertyUri(currentUri, "current-user-principal");

        if (resourceHome != null) {
            currentUri = resourceHome;
        } else {
			AppLogger.info("DavSource", "resolveResourceHome: Failed to query for the current user principal collection.");
		}

        // Try to find resource-home, the location of the resource collections
        resourceHome = findResourceHome(currentUri);

        if (resourceHome != null) {
			currentUri = resourceHome;
		} else {
			AppLogger.info("DavSource", "resolveResourceHome: Failed to query for the resource-home.");
		}

        // Get Resources from the resource-home.
        List<ExportItem> resources = findResources(currentUri);

        // findResources returns null rather than an empty list, so a non-null list means at least
        // one resource was created.
        if (resources != null) {
            return currentUri;
        }

        AppLogger.error("DavSource", "resolveResourceHome: Failed to get a resource list from resource-home");

        return null;
    }

    /**
     * Stores and returns the uri, so findResourceHome can record and return its result in one
     * step.
     */
    private Uri setResourceHomeUri(Uri uri) {
    	this.resourceHomeUri = uri;
    	return uri;
    }

    /**
     * The logged write flag is simply the inverse of isCollection.
     */
    public ExportItem createResource(String name, String location, boolean isCollection) {
        AppLogger.verbose("DavSource", "Creating resource [name=%s,href=%s,write=%b]", name, location, !isCollection);
        ExportItem resource = new ExportItem(location, isCollection);
        resource.setName(name);

        return resource;
    }

    /**
     * href is a path resolved against the current client's host; any status that HttpStatus does
     * not report as success becomes a DavException carrying the code.
     */
    public void deleteResource(String href) throws IOException, DavException {
		DeleteMethod deleteMethod = new DeleteMethod(href);

		client.executeMethod(deleteMethod);

		if (!HttpStatus.isSuccess(deleteMethod.getStatusCode())) {
			throw new DavException("Unexpected Status returned from Server: " + deleteMethod.getStatusCode());
		}
	}

    public Uri discoverResourceHome(Uri uri, String username, String password) throws CodedException {
		Uri discoveryUri = uri;

		if (uri != null) {
			// Prefer the known entrypoint of a well-known provider over the given uri.
			Uri knownDAVUri = KnownDomains.getKnownEntrypointUri(uri, (this instanceof CalDavCalendarSource));

			if (knownDAVUri != null) {
				AppLogger.info("DavSource", "discoverResourceHome: overriding given uri with %s", knownDAVUri.toString());
				discoveryUri = knownDAVUri;
			}
		} else if (!StringUtils.isEmpty(username)) {
			AppLogger.info("DavSource", "discoverResourceHome: no uri given, checking username for known uri");
			discoveryUri = KnownDomains.getKnownEntrypointUriForAccount(username, (this instanceof CalDavCalendarSource));
		}

		if (discoveryUri == null) {
			AppLogger.error("DavSource", "discoverResourceHome: no valid uri.");
			throw new CodedException(0, "no valid uri to begin discovery");
		}

        try {
            initialize(discoveryUri, username, password);

            Uri resourceHome = resolveResourceHome(discoveryUri);

            // Retries with the caller's uri only when the known entrypoint replaced it and found
            // nothing; initialize builds a new client if the host differs.
            if ((resourceHome == null) && (null != uri) && !discoveryUri.equals(uri)) {
                // The known address found nothing, so try again with the given address.
                AppLogger.warn("DavSource", "discoverResourceHome: failed to locate resource-home with updated known address. Trying given address");
                initialize(uri, username, password);
                resourceHome = resolveResourceHome(uri);
            }

            // Null here means no home was found on either address; it is returned, not thrown.
            return resourceHome;
        } catch (IOException e) {
            AppLogger.errorWithThrowable("DavSource", e, "discoverResourceHome: IOException discovering resource home.");
            throw new CodedException(1, "Failed to discover resource home.", e);
        } catch (CodedException ce) {
            AppLogger.errorWithThrowable("DavSource", ce, "discoverResourceHome: DAVException discovering resource home.");
            throw ce;
        } catch (Exception e) {
            AppLogger.errorWithThrowable("DavSource", e, "discoverResourceHome: general exception discovering resource home");
            throw new CodedException(0, e);
        }
    }

    /**
     * Looks up a single property on the given uri (depth 0) and resolves its text as a uri.
     * A 301 response with a Location header is followed.
     *
     * @param uri          The uri to query.
     * @param propertyName The name of the property to find in the response.
     * @return The property value as a uri.  Returns null if not found.
     */
    protected Uri findPropertyUri(Uri uri, String propertyName) throws IOException, CodedException {
        // Points the client at uri's host first, since propFind sends only the path.
        initHttpClient(uri);

		DavProperty[] props = new DavProperty[] {
			DavPropertyFactory.create(propertyName)
		};

		PropFindMethod method = propFind(uri.getPath(), props, 0);

		// Only status 301 is followed. Each 301 with a non-empty Location recurses, and every
		// other status falls through to response parsing.
		if (method.getStatusCode() == 301) {
			// try to deal with a host redirect.
			Header locationHeader = method.getResponseHeader("Location");

			if (locationHeader != null) {
				String newLocation = locationHeader.getValue();

				if (!TextUtils.isEmpty(newLocation)) {
					Uri newUri = null;

					if (newLocation.contains("://")) {
						// assume it's a full URI and not a path
						newUri = Uri.parse(newLocation);

						AppLogger.info("DavSource", "findPath: propFind suggests a host redirect.");

						// The new client built here carries the stored credentials, but preemptive
						// sending is then switched off. The recursive call's initHttpClient sees
						// the same scheme, host and port and keeps this client.
						if (!uri.getHost().equalsIgnoreCase(newUri.getHost())) {
							// Another host gets the credentials only when it asks for them.
							initHttpClient(newUri);
							this.client.getParams().setAuthenticationPreemptive(false);
						}
					} else {
						// just a path, so use the existing host.
						newUri = uri.buildUpon().path(newLocation).build();
					}

					// try again with the new uri.
					return findPropertyUri(newUri, propertyName);
				}
			}
		}

        // Considers only responses with status 200 and returns the first property whose name
        // equals propertyName exactly and that has an element.
        for (Enumeration<DavPropertyResponse> responseEnum = method.getResponses(); responseEnum.hasMoreElements(); ) {
            DavPropertyResponse response = responseEnum.nextElement();

            if (response.getStatusCode() != 200) {
                continue;
            }

            for (Enumeration<?> propertyEnum = response.getProperties(); propertyEnum.hasMoreElements(); ) {
                davmodel.DavProperty property = (davmodel.DavProperty) propertyEnum.nextElement();

                if (property.getName().equals(propertyName)) {
                    Node top = property.getElement();

                    if (top == null) {
                        continue;
                    }

                    String text = top.getTextContent().trim();

                    Uri homeUri;

                    // An absolute value is used as it stands; a path such as /principals/u1/ keeps
                    // uri's scheme, host and port and replaces only the path.
                    if (text.contains("://")) {
                        homeUri = Uri.parse(text);
                    } else {
                        homeUri = uri.buildUpon().path(text).build();
                    }

                    return homeUri;
                }
            }
        }

        // Null when no 200 response held the property.
        return null;
    }

    /**
     * Uses the same 301 handling as findPropertyUri, but asks for the subclass's home-set property
     * and also records the DAV header and the result.
     */
    protected Uri findResourceHome(Uri uri) throws IOException, CodedException {
        initHttpClient(uri);
		DavProperty[] props = new DavProperty[] {
			DavPropertyFactory.create(getHomeSetProperty())
		};

		PropFindMethod method = propFind(uri.getPath(), props, 0);

		if (method.getStatusCode() == 301) {
			// try to deal with a host redirect.
			Header locationHeader = method.getResponseHeader("Location");

			if (locationHeader != null) {
				String newLocation = locationHeader.getValue();

				if (!TextUtils.isEmpty(newLocation)) {
					Uri newUri = null;

					if (newLocation.contains("://")) {
						// assume it's a full URI and not a path
						newUri = Uri.parse(newLocation);

						AppLogger.info("DavSource", "findResourceHome: propFind suggests a host redirect.");

						if (!uri.getHost().equalsIgnoreCase(newUri.getHost())) {
							// Another host gets the credentials only when it asks for them.
							initHttpClient(newUri);
							this.client.getParams().setAuthenticationPreemptive(false);
						}
					} else {
						// just a path, so use the existing host.
						newUri = uri.buildUpon().path(newLocation).build();
					}

					// try again with the new uri.
					return findResourceHome(newUri);
				}
			}
		}

        {
            // Read from the final, non-redirected response; without the header,
            // supportsAutoSchedule keeps its previous value.
            Header complianceHeader = method.getResponseHeader("DAV");

            if ((complianceHeader != null) && (complianceHeader.toString() != null)) {
                supportsAutoSchedule = complianceHeader.toString().contains("calendar-auto-schedule");
            }
        }
        Enumeration<?> responseEnum = method.getResponses();

        for (; responseEnum.hasMoreElements(); ) {
            DavPropertyResponse response = (DavPropertyResponse) responseEnum.nextElement();
            String href = response.getHref();

            // An empty href in any response ends the search with null, even if later responses
            // hold the property.
            if (StringUtils.isEmpty(href)) {
                return null;
            }

            for (Enumeration<?> propertyEnum = response.getProperties(); propertyEnum.hasMoreElements(); ) {
                davmodel.DavProperty property = (davmodel.DavProperty) propertyEnum.nextElement();

                // Here status is checked per property rather than per response, and names match by
                // prefix, so any name starting with the home-set property counts.
                if (property.getStatus() == 200) {
					String prop = property.getName();

                    if (prop.startsWith(getHomeSetProperty())) {
                        String text = property.getElement().getTextContent().trim();
                        Uri homeUri;

                        // An empty value moves on to the next property instead of failing.
                        if (!StringUtils.isEmpty(text)) {
							if (text.contains("://")) {
								homeUri = Uri.parse(text);
							} else {
								// this is likely a path, so use it on the existing host
								homeUri = uri.buildUpon().path(text).build();
							}

							// The first non-empty match is stored in resourceHomeUri and returned.
							return setResourceHomeUri(homeUri);
						} else {
                        	continue;
						}
                    }
                }
            }
        }

        return null;
    }

    /**
     * Lists resourceHome at depth 1 and lets the subclass turn each response into an ExportItem,
     * skipping responses for which it returns null. The list is created lazily, so the result is
     * null both for a null uri and when no response yields an item.
     */
    public List<ExportItem> findResources(Uri resourceHome) throws IOException, CodedException {
        List<ExportItem> resources = null;

        if (resourceHome == null) {
            AppLogger.error("DavSource", "findResources: null URI.");
            return null;
        }

		DavProperty[] props = new DavProperty[] {
			DavPropertyFactory.create("resourcetype"),
			DavPropertyFactory.create("displayname"),
			DavPropertyFactory.create(getExtraProperty()),
			DavPropertyFactory.create("current-user-privilege-set")
		};

        initHttpClient(resourceHome); // Initializes the connection so the module has a connection to use.

        PropFindMethod propFindMethod = propFind(resourceHome.getPath(), props, 1);
        for (Enumeration<?> responseEnum = propFindMethod.getResponses(); responseEnum.hasMoreElements(); ) {
            DavPropertyResponse response = (DavPropertyResponse) responseEnum.nextElement();

            ExportItem resource = createResourceFromResponse(response);

            if (resource != null) {
                if (resources == null) {
                    resources = new ArrayList<>();
                }

                resources.add(resource);
            }
        }

        return resources;
    }

    public abstract List<T> parseResources(String[] resources);

    public abstract Pair<String, String> toPair(DavResource resource) throws CodedException;

    /**
     * Property name requested by findResourceHome, where it is matched by prefix.
     */
    protected abstract String getHomeSetProperty();

    public abstract String getResourcePath(DavResource resource) throws CodedException;

    /**
     * Requested by findResources alongside the three fixed properties.
     */
    protected abstract String getExtraProperty();

    /**
     * Path put onto a bare server uri for the first discovery step.
     */
    protected abstract String getWellKnownPath();

    /**
     * Sends a depth-0 PROPFIND for the collection tag to href on the current client's host,
     * without calling initHttpClient. Returns the tag of the first response with status 200.
     */
    public String getCtag(String href) throws IOException, CodedException {
		DavProperty[] props = new DavProperty[] {
			DavProperties.CTAG
		};
		PropFindMethod method = propFind(href, props, 0);

        for (Enumeration<DavPropertyResponse> responseEnum = method.getResponses(); responseEnum.hasMoreElements(); ) {
            DavPropertyResponse response = responseEnum.nextElement();

            if (response.getStatusCode() == 200) {
                return response.getCtagText();
            }
        }

        // The href text is logged only when debug logging is on; otherwise only its hash code is
        // logged.
        if (AppLogger.isLoggable("DavSource", Log.DEBUG)) {
            AppLogger.warn("DavSource", "getCtag href=%s didn't find any OK responses", href);
        } else {
            AppLogger.warn("DavSource", "getCtag href=%d didn't find any OK responses", href.hashCode());
        }

        return null;
    }

    /**
     * Lists the collection at currentUri's path at depth 1 and maps each member href to its ETag
     * text; a non-success status yields null.
     */
    public Map<String, String> listResponses() throws IOException, CodedException {
		DavProperty[] props = new DavProperty[] { DavProperties.ETAG };
		String path = currentUri.getPath();
		PropFindMethod propFindMethod = propFind(path, props, 1);

        if (!HttpStatus.isSuccess(propFindMethod.getStatusCode())) {
            return null;
        }

		Enumeration<DavPropertyResponse> responseEnum = propFindMethod.getResponses();

        if (!responseEnum.hasMoreElements()) {
            // A successful response without response elements is rejected
            // when it reports a content length above 0.
            Header lengthHeader = propFindMethod.getResponseHeader("Content-Length");
            String lengthValue = (null == lengthHeader) ? null : lengthHeader.getValue();

            AppLogger.warn("DavSource", "Got empty body response with Content-Length: %s", lengthValue);

            // For example, Content-Length 512 with no responses returns null, while 0, a missing
            // header or a non-numeric value falls through to an empty map.
            if (null != lengthValue) {
                try {
                    if (Integer.parseInt(lengthValue) > 0) {
                        return null;
                    }
                } catch (NumberFormatException e) {
				}
            }

        }

		Map<String, String> responses = new HashMap<>();

		while (responseEnum.hasMoreElements()) {
			DavPropertyResponse response = responseEnum.nextElement();

			// The entry for the collection itself is skipped by exact string comparison with the
			// requested path; a repeated href keeps the last ETag.
			if (response.getHref().equals(path)) {
				continue;
			}

			responses.put(response.getHref(), response.getEtagText());
		}

		AppLogger.info("DavSource", "Found %d responses.", responses.size());

		return responses;
    }

    public DavClient getClient() {
        return this.client;
    }

    public Uri getResourceHomeUri() {
        return this.resourceHomeUri;
    }

    /**
     * Returning null makes findResources skip that response.
     */
    protected abstract ExportItem createResourceFromResponse(DavPropertyResponse response);

    /**
     * Defaults to false; subclasses may override it.
     */
    public boolean supportsBatchUpdates() throws CodedException {
        return false;
    }

    protected void initHttpClient(Uri uri) throws CodedException {
        if (uri == null) {
            return;
        }

        if ((this.currentUri == null) || !uri.getHost().equalsIgnoreCase(this.currentUri.getHost())
                || (uri.getPort() != this.currentUri.getPort()) || !TextUtils.equals(uri.getScheme(), this.currentUri.getScheme())) {
            org.apache.commons.httpclient.URI commonsUri;

            try {
                commonsUri = new org.apache.commons.httpclient.URI(uri.toString(), false);
            } catch (URIException e) {
                // The parse failure becomes a CodedException with code 0, without the URIException
                // attached as cause.
                throw new CodedException(0, "initHttpClient: Failed to generate org.apache.commons.httpclient.URI from android.net.Uri");
            }

            this.client = new DavClient(this.context, this.account, this.password);

            HostConfiguration hostConfig = new HostConfiguration();

            hostConfig.setHost(commonsUri);

            this.client.setHostConfiguration(hostConfig);

            // Basic auth is only set up when a username is given
            if (!StringUtils.isBlank(this.username)) {
                // Set up the DavClient for future requests.
                UsernamePasswordCredentials upc = new UsernamePasswordCredentials(this.username, this.password);
                // This AuthScope matches any host, port, realm and scheme, and preemptive mode
                // sends the credentials with the first request instead of waiting for a challenge.
                this.client.getState().setCredentials(new AuthScope(null, -1, null, AuthScope.ANY_SCHEME), upc);

                this.client.getParams().setAuthenticationPreemptive(true);
            }
        }

        this.currentUri = uri;
    }


    /**
     * Credentials are stored before initHttpClient because it reads them when building a client.
     * If scheme, host and port match the current uri, no client is built, so new credentials are
     * not applied to the existing client.
     */
    public void initialize(Uri serverUri, String username, String password) throws CodedException {
        if (serverUri != null) {
            AppLogger.info("DavSource", "initialize mSource uri: %d", serverUri.hashCode());
        } else {
            AppLogger.warn("DavSource", "initialize mSource uri is null");
        }

        this.username = username;
        this.password = password;

        initHttpClient(serverUri);

        // Google is checked first; a later call never clears either flag.
        if (serverUri != null) {
            if (KnownDomains.matchesDomain(serverUri.getHost(), KnownDomains.googleDomains, false)) {
            	this.googleHost = true;
            } else if (KnownDomains.matchesDomain(serverUri.getHost(), KnownDomains.yahooDomains, true)) {
            	this.yahooHost = true;
            }
        }
    }

	/**
	 * Returns false only when username or password is empty and there is also no client, or the
	 * client reports no authentication; with both fields set, it always returns true.
	 */
	public boolean hasCredentials() {
        if ((TextUtils.isEmpty(this.username) || (TextUtils.isEmpty(this.password)))) {
        	if ((this.client == null) || !this.client.isAuthenticated()) {
        		return false;
        	}
        }

        return true;
    }

    public boolean isGoogleHost() {
        return this.googleHost;
    }

    public boolean isYahooHost() {
        return this.yahooHost;
    }

    /**
     * Builds a propfind body with one prop element holding the given properties; null or empty
     * props give an empty prop element. Only the path is set, so the request goes to the host the
     * current client was configured for. The executed method is returned so the caller can read
     * its status, headers and responses.
     */
    protected PropFindMethod propFind(String path, DavProperty[] props, int depth) throws IOException, CodedException {
        XmlElement propFindEl = DavPropertyFactory.create("propfind");
        XmlElement propEl = DavPropertyFactory.create("prop");

        if ((props != null) && (props.length > 0)) {
            for (DavProperty property : props) {
                propEl.addChild(property);
            }
        }

        propFindEl.addChild(propEl);

        PropFindMethod m = requestFactory.createPropFind();

        m.setPath(path);
        m.setDepth(depth);
        m.setRequestBody(propFindEl);

        this.client.execute(m, 1);

        return m;
    }

    /**
     * A new card is sent with create and If-None-Match; an update with a non-empty etag uses
     * If-Match on that etag; an update without one is sent unconditionally.
     */
    public String putVCard(String resourcePath, String etag, String vcardString, boolean isNew) throws IOException {
        PutMethod putVCardMethod = new PutMethod();

        putVCardMethod.setPath(resourcePath);

        if (isNew) {
            putVCardMethod.setCreate(true);
            putVCardMethod.setIfNoneMatch(true);
        } else if (StringUtils.isNotEmpty(etag)) {
            putVCardMethod.setEtag(etag);
            putVCardMethod.setIfMatch(true);
        }

        // The charset argument is null, leaving the choice to the library.
        StringRequestEntity srq = new StringRequestEntity(vcardString, "text/vcard", null);
		putVCardMethod.setRequestEntity(srq);

        int status = this.client.executeMethod(putVCardMethod);

        // On success, returns the ETag header value, or the literal UNKNOWN when the server sent
        // none; any other status returns null.
        if (HttpStatus.isSuccess(status)) {
            // get the etag of the created or updated contact.
            Header h = putVCardMethod.getResponseHeader("ETag");

            if(h != null) {
                return h.getValue();
            } else {
                AppLogger.warn("DavSource", "Contact created/updated but didn't get an ETag back, need to reconcile later.");
                return "UNKNOWN";
            }
        }

        return null;
    }
}
