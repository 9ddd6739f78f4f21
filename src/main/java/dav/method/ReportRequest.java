package dav.method;

import app.draterix.DavPropertyResponse;

import dav.response.MultiStatusResponse;

import methods.DavMethod;

import org.w3c.dom.Node;

import xml.XmlElement;

/**
 * REPORT with a CalDAV query or multiget body; its responses carry etags and calendar data.
 */
public class ReportRequest extends DavMethod {
    public void setQuery(XmlElement query) {
        setRequestBody(query);
    }

    @Override
    protected DavPropertyResponse createResponse(Node node) {
        return new MultiStatusResponse(node);
    }

    @Override
    public String getName() {
        return "REPORT";
    }
}
