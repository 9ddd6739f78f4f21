package app.draterix.request;

import app.draterix.AddressDataPropertyWrapper;
import app.draterix.DavPropertyResponse;

import dav.method.ReportRequest;

import factory.DavPropertyFactory;

import org.w3c.dom.Node;

import xml.XmlElement;

/**
 * REPORT with a CardDAV addressbook-multiget body; its responses carry etags and address data.
 */
public class AddressReportRequest extends ReportRequest {

    /** The addressbook-multiget body. */
    public static class Multiget extends AbstractMultigetRequest<XmlElement> {
        public Multiget() {
            super(DavPropertyFactory.CARDDAV, "addressbook-multiget");
        }
    }

    @Override
    protected DavPropertyResponse createResponse(Node node) {
        return new AddressDataPropertyWrapper(node);
    }
}
