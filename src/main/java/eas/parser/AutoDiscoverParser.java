/*
 * Reads an Autodiscover XML reply and writes a redirect URL or server host into a caller-supplied
 * result, and builds the matching request body. parse checks the root element, then hands each
 * Response element down a chain of recursive-descent helpers (response, then action, then
 * settings, then server). Each helper loops on parser events until it meets its own closing tag,
 * so the caller resumes right after that element. The only shared state is the AutoDiscoverResult
 * passed through every call. buildRequest is independent of parsing and writes the request
 * document that pairs with this reply format.
 */
package eas.parser;

import android.net.Uri;
import android.util.Xml;

import app.common.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public final class AutoDiscoverParser {

    /**
     * Filled in place by parse; a field stays null when the reply does not supply it.
     */
    public static class AutoDiscoverResult {

        public String serverHost;
        public String redirectUrl;

        /**
         * True when either value was found, so a reply carrying only a Redirect still counts as a
         * result.
         */
        public boolean hasResult() {
            return redirectUrl != null || serverHost != null;
        }

    }

    /**
     * Parse errors and I/O errors are logged, not thrown, so the caller must check
     * result.hasResult(); anything set before a failure stays in result.
     */
    public static void parse(InputStream in, AutoDiscoverResult result) {
        try {
            XmlPullParserFactory factory = org.xmlpull.v1.XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, "UTF-8");

            // Each early return leaves result untouched when the document does not open with an
            // Autodiscover root element.
            if (xpp.getEventType() != XmlPullParser.START_DOCUMENT) {
                return;
            }

            if (xpp.next() != XmlPullParser.START_TAG) {
                return;
            }

            if (!xpp.getName().equals(AUTODISCOVER_TAG)) {
                return;
            }

            while (true) {
                // nextTag skips whitespace between elements. parseResponse consumes input through
                // the closing Response tag, so this loop sees only root-level tags and stops at
                // the root's closing tag.
                int event = xpp.nextTag();

                if (event == XmlPullParser.END_TAG) {
                    if (xpp.getName().equals(AUTODISCOVER_TAG)) {
                        break;
                    }
                } else if (event == XmlPullParser.START_TAG) {
                    if (xpp.getName().equals(RESPONSE_TAG)) {
                        parseResponse(xpp, result);
                    }
                }
            }
        } catch (XmlPullParserException ex) {
            Logger2.errorWithCause("EAS", ex, "XML parsing exception with AutoDiscover document");
        } catch (IOException ex) {
            Logger2.errorWithCause("EAS", ex, "IO Exception parsing AutoDiscover XML document");
        }
    }

    /**
     * Walks the children of an Action element until its closing tag, writing into result only for
     * Redirect and, through parseSettings, for Server data.
     */
    private static void parseAction(XmlPullParser xpp, AutoDiscoverResult result)
            throws XmlPullParserException, IOException {
        Logger2.debug("EAS", "AutoDiscover - parseAction");
        while (true) {
            int event = xpp.next();

            if (event == XmlPullParser.END_TAG) {
                String name = xpp.getName();
                if (name.equals(ACTION_TAG)) {
                    break;
                }
            } else if (event == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                switch (name) {
                    case ERROR_TAG:
                        // An Error element is only logged: result is not marked, and the loop
                        // keeps reading past the element's children.
                        Logger2.error("EAS", "The AutoDiscover document contained an Error node");
                        break;
                    case REDIRECT_TAG:
                        // nextText leaves the parser on the Redirect closing tag, so the loop
                        // continues cleanly; a later Redirect overwrites an earlier one.
                        result.redirectUrl = xpp.nextText();
                        Logger2.debug("EAS", "Redirect: " + result.redirectUrl);
                        break;
                    case SETTINGS_TAG:
                        parseSettings(xpp, result);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches the children of one Response element; other tags are passed over event by event
     * rather than skipped as whole subtrees.
     */
    private static void parseResponse(XmlPullParser xpp, AutoDiscoverResult result)
            throws XmlPullParserException, IOException {
        Logger2.debug("EAS", "AutoDiscover - parseResponse");
        while (true) {
            int event = xpp.next();

            if (event == XmlPullParser.END_TAG) {
                if (xpp.getName().equals(RESPONSE_TAG)) {
                    break;
                }
            } else if (event == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals(USER_TAG)) {
                    // User data is only logged and never stored in result.
                    parseUser(xpp);
                } else if (name.equals(ACTION_TAG)) {
                    parseAction(xpp, result);
                }
            }
        }
    }

    /**
     * Takes a host from a Server element only after that same element has declared the sync type.
     */
    private static void parseServer(XmlPullParser xpp, AutoDiscoverResult result)
            throws XmlPullParserException, IOException {
        Logger2.debug("EAS", "AutoDiscover - parseServer");
        // Reset for each Server element. It becomes true only when a Type text equals MobileSync
        // exactly. A Url that appears before its Type is ignored.
        boolean validSyncType = false;
        while (true) {
            int event = xpp.next();

            if (event == XmlPullParser.END_TAG) {
                if (xpp.getName().equals(SERVER_TAG)) {
                    break;
                }
            } else if (event == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals(TYPE_TAG)) {
                    final String text = xpp.nextText();
                    if (text.equals(MOBILE_SYNC_TAG)) {
                        validSyncType = true;
                    }
                } else if (validSyncType && name.equals(URL_TAG)) {
                    final String urlValue = xpp.nextText();
                    if (urlValue != null) {
                        Logger2.debug("EAS", "Autodiscover URL: %s", urlValue);
                        // Only the host is kept. Scheme, port and path are dropped, and a later
                        // qualifying Url overwrites an earlier host.
                        Uri url = Uri.parse(urlValue);
                        result.serverHost = url.getHost();
                    }
                }
            }
        }
    }

    /**
     * Passes each Server child of Settings to parseServer, which returns on that Server's closing
     * tag.
     */
    private static void parseSettings(XmlPullParser xpp, AutoDiscoverResult result)
            throws XmlPullParserException, IOException {
        Logger2.debug("EAS", "AutoDiscover - parseSettings");
        while (true) {
            int event = xpp.next();

            if (event == XmlPullParser.END_TAG) {
                if (xpp.getName().equals(SETTINGS_TAG)) {
                    break;
                }
            } else if (event == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals(SERVER_TAG)) {
                    parseServer(xpp, result);
                }
            }
        }
    }

    /**
     * Consumes a User element so its children are not mistaken for Action content. Email and
     * display name are only logged.
     */
    private static void parseUser(XmlPullParser xpp) throws XmlPullParserException, IOException {
        Logger2.debug("EAS", "AutoDiscover - parseUser");
        while (true) {
            int event = xpp.next();

            if (event == XmlPullParser.END_TAG) {
                if (xpp.getName().equals(USER_TAG)) {
                    break;
                }
            } else if (event == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals(EMAIL_ADDRESS_TAG)) {
                    final String text = xpp.nextText();
                    Logger2.debug("EAS", "Autodiscover, email: %s", text);
                } else if (name.equals(DISPLAY_NAME_TAG)) {
                    final String text = xpp.nextText();
                    Logger2.debug("EAS", "Autodiscover, user: %s", text);
                }
            }
        }
    }

    /**
     * Builds the request body with the given address and the acceptable response schema. Returns
     * null when serialization fails, so callers must handle a null entity.
     */
    public static StringEntity buildRequest(String name) {
        StringEntity result = null;
        try {
            XmlSerializer s = Xml.newSerializer();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            s.setOutput(baos, "UTF-8");
            s.startDocument("UTF-8", false);
            s.startTag(null, AUTODISCOVER_TAG);
            {
                // The namespace is written as an ordinary xmlns attribute, with a null namespace
                // on every tag, so the elements serialize unprefixed.
                s.attribute(null, "xmlns", REQUEST_SCHEMA);
                s.startTag(null, REQUEST_TAG);
                {
                    s.startTag(null, EMAIL_ADDRESS_TAG).text(name).endTag(null, EMAIL_ADDRESS_TAG);
                    s.startTag(null, ACCEPTABLE_RESPONSE_SCHEMA_TAG);
                    s.text(RESPONSE_SCHEMA);
                    s.endTag(null, ACCEPTABLE_RESPONSE_SCHEMA_TAG);
                }
                s.endTag(null, REQUEST_TAG);
            }
            s.endTag(null, AUTODISCOVER_TAG);
            s.endDocument();
            // The buffered bytes were written as UTF-8, so they are decoded the same way before
            // being wrapped with a UTF-8 charset.
            result = new StringEntity(baos.toString("UTF-8"), "UTF-8");
        } catch (IOException ioe) {
            Logger2.error("EAS", "IOExceptionn build the AutoDiscover request");
        } catch (IllegalArgumentException e) {
            Logger2.error("EAS", "IllegalArgumentException build the AutoDiscover request");
        } catch (IllegalStateException e) {
            Logger2.error("EAS", "IllegalStateException build the AutoDiscover request");
        }
        return result;
    }

    /**
     * Element names are matched with case-sensitive equals, so the casing here must match the
     * documents exactly.
     */
    private static final String ACCEPTABLE_RESPONSE_SCHEMA_TAG = "AcceptableResponseSchema";
    private static final String ACTION_TAG = "Action";
    private static final String AUTODISCOVER_TAG = "Autodiscover";
    private static final String DISPLAY_NAME_TAG = "DisplayName";
    private static final String EMAIL_ADDRESS_TAG = "EMailAddress";
    private static final String ERROR_TAG = "Error";
    private static final String MOBILE_SYNC_TAG = "MobileSync";
    private static final String SERVER_TAG = "Server";
    private static final String SETTINGS_TAG = "Settings";
    private static final String REDIRECT_TAG = "Redirect";
    private static final String REQUEST_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006";
    private static final String REQUEST_TAG = "Request";
    private static final String RESPONSE_TAG = "Response";
    private static final String RESPONSE_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";
    private static final String TYPE_TAG = "Type";
    private static final String URL_TAG = "Url";
    private static final String USER_TAG = "User";
}
