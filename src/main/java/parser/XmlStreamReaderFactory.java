package parser;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import xml.XmlReader;

/** Makes namespace-aware readers that resolve no external entities. */
public class XmlStreamReaderFactory {
    private static final XMLInputFactory FACTORY = newFactory();

    private static XMLInputFactory newFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        return factory;
    }

    public XmlReader createReader(InputStream inputStream) {
        try {
            return new XmlReader(FACTORY.createXMLStreamReader(inputStream));
        } catch (XMLStreamException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }
}
