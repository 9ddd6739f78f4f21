package methods;

import app.draterix.DavPropertyResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xml.XmlElement;

/**
 * A WebDAV request with an XML body whose 207 multistatus answer is read into one response object
 * per DAV:response element.
 */
public abstract class DavMethod extends EntityEnclosingMethod {
    private Vector<DavPropertyResponse> responses;

    protected DavMethod() {
        super();
    }

    public void setRequestBody(XmlElement body) {
        try {
            setRequestEntity(new StringRequestEntity(body.toXml(), "text/xml", "utf-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setRequestPath(String path) {
        setPath(path);
    }

    protected DavPropertyResponse createResponse(Node node) {
        return new DavPropertyResponse(node);
    }

    /** The responses of the multistatus body; none when the body is empty or no multistatus. */
    @SuppressWarnings("unchecked")
    public <T extends DavPropertyResponse> Enumeration<T> getResponses() {
        if (responses == null) {
            responses = new Vector<>();
            try {
                byte[] body = getResponseBody();
                if (body != null && body.length > 0 && getStatusCode() == 207) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
                    disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
                    disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
                    factory.setExpandEntityReferences(false);
                    Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
                    NodeList nodes = document.getElementsByTagNameNS("DAV:", "response");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        responses.add(createResponse(nodes.item(i)));
                    }
                }
            } catch (IOException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
                responses.clear();
            }
        }
        return (Enumeration<T>) responses.elements();
    }

    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // feature not supported by this parser
        }
    }
}
