package dav.response;

import app.draterix.DavPropertyResponse;

import davmodel.DavProperty;

import davxml.AccountSettingsRegistry;

import org.w3c.dom.Node;

/**
 * One response of a CalDAV REPORT: a calendar object's href, etag and calendar data.
 */
public class MultiStatusResponse extends DavPropertyResponse {
    public MultiStatusResponse(Node node) {
        super(node);
    }

    public String getEtag() {
        DavProperty etag = getProperty(new AccountSettingsRegistry("DAV:", "getetag"));
        return (etag != null) ? etag.getValue() : null;
    }
}
