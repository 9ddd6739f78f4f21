/*
 * Reads an XML profile document of named item elements into a ProfileConfig of a server version
 * and three on/off flags. parse checks the root, then passes each item element to parseItem, which
 * picks a reader by the item's name attribute. Each reader steps one event into the item and takes
 * that element's text. Errors are logged and never thrown, so callers rely on hasAnyConfig.
 */
package eas.parser;

import android.text.TextUtils;

import app.common.Logger2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ProfileConfigParser {

    /**
     * Holds the settings that were found; flags not set stay false.
     */
    public static class ProfileConfig {
        public String serverVersion;
        public boolean encryptPassword;
        public boolean trashSyncEnabled;
        public boolean oooDateTimeEnabled;

        /**
         * True if any setting was found; an empty server version counts as absent.
         */
        public boolean hasAnyConfig() {
            return !TextUtils.isEmpty(serverVersion) || encryptPassword || trashSyncEnabled ||
                    oooDateTimeEnabled;
        }
    }

    public static void parse(InputStream in, ProfileConfig result) {
        try {
            XmlPullParserFactory factory = org.xmlpull.v1.XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, "UTF-8");

            if (xpp.getEventType() != XmlPullParser.START_DOCUMENT) {
                return;
            }

            if (xpp.next() != XmlPullParser.START_TAG) {
                return;
            }

            // PROFILE_DOCUMENT_TAG.equals tolerates a null element name.
            if (!PROFILE_DOCUMENT_TAG.equals(xpp.getName())) {
                return;
            }

            while (true) {
                int event = xpp.next();

                // Items are looked for at any depth, and the loop stops at the root's closing tag.
                if (event == XmlPullParser.END_TAG && PROFILE_DOCUMENT_TAG.equals(xpp.getName())) {
                    break;
                }
                else if (event == XmlPullParser.START_TAG && ITEM_TAG.equals(xpp.getName())) {
                    parseItem(xpp, result);
                }
            }
        } catch (XmlPullParserException ex) {
            Logger2.errorWithCause("EAS", ex, "XML parsing exception with AutoDiscover document");
        } catch (IOException ex) {
            Logger2.errorWithCause("EAS", ex, "IO Exception parsing AutoDiscover XML document");
        }
    }

    private static void parseItem(XmlPullParser xpp, ProfileConfig result)
            throws XmlPullParserException, IOException {
        // Items without a name attribute, or with an unknown name, are passed over.
        String attrValue = xpp.getAttributeValue(null, NAME_ATTR);
        if (!TextUtils.isEmpty(attrValue)) {
            switch (attrValue) {
                case TS_SERVER_VERSION:
                    parseServerVersion(xpp, result);
                    break;
                case TS_OOO:
                    parseOooDateTime(xpp, result);
                    break;
                case ENCRYPT_PASSWORD:
                    parseEncryptPw(xpp, result);
                    break;
                case TS_TRASH:
                    parseTrashSync(xpp, result);
                    break;
                default:
                    break;
            }
        }

    }

    private static void parseServerVersion(XmlPullParser xpp, ProfileConfig result)
            throws XmlPullParserException, IOException {
        // Steps past the item's start tag so that nextText reads the text of the element reached
        // there.
        xpp.next();
        result.serverVersion = xpp.nextText();

        Logger2.debug("EAS", "getConfig, server version: %s", result.serverVersion);
    }

    private static void parseOooDateTime(XmlPullParser xpp, ProfileConfig result)
            throws XmlPullParserException, IOException {
        xpp.next();
        // Only the exact text 1 turns the flag on. Any other value leaves it unchanged, so a
        // repeated item can never turn it off.
        if ("1".equals(xpp.nextText())) {
            result.oooDateTimeEnabled = true;
            Logger2.debug("EAS", "getConfig, tsOOODateTime is enabled");
        }
    }

    private static void parseEncryptPw(XmlPullParser xpp, ProfileConfig result)
            throws XmlPullParserException, IOException {
        xpp.next();
        if ("1".equals(xpp.nextText())) {
            result.encryptPassword = true;
            Logger2.debug("EAS", "getConfig, encryptpw is enabled");
        }
    }

    private static void parseTrashSync(XmlPullParser xpp, ProfileConfig result)
            throws XmlPullParserException, IOException {
        xpp.next();
        if ("1".equals(xpp.nextText())) {
            result.trashSyncEnabled = true;
            Logger2.debug("EAS", "getConfig, tsTrashSync is enabled");
        }
    }

    /**
     * Tag and attribute names are matched case-sensitively.
     */
    private static final String PROFILE_DOCUMENT_TAG = "profiledocument";
    private static final String ITEM_TAG = "item";
    private static final String NAME_ATTR = "name";
    private static final String TS_SERVER_VERSION = "tsServerVer";
    private static final String TS_OOO = "tsOOODateTime";
    private static final String TS_TRASH = "tsTrashSync";
    private static final String ENCRYPT_PASSWORD = "encryptpw";
}
