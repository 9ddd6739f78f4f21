package xml;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import parser.XmlParseException;

/**
 * Pull reader over a StAX stream: event codes are those of XMLStreamConstants. Parse errors come
 * out as XmlParseException.
 */
public class XmlReader {
    private final XMLStreamReader reader;

    public XmlReader(XMLStreamReader reader) {
        this.reader = reader;
    }

    public boolean hasNext() {
        try {
            return reader.hasNext();
        } catch (XMLStreamException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }

    public int next() {
        try {
            return reader.next();
        } catch (XMLStreamException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }

    /** Skips white space, comments and processing instructions up to the next start or end tag. */
    public int nextTag() {
        try {
            return reader.nextTag();
        } catch (XMLStreamException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }

    public int getEventType() {
        return reader.getEventType();
    }

    public boolean isStartElement() {
        return reader.isStartElement();
    }

    public boolean isStartTag() {
        return isStartElement();
    }

    public boolean isEndElement() {
        return reader.isEndElement();
    }

    public boolean isEndTag() {
        return isEndElement();
    }

    /** Null unless the reader sits on a start or end tag. */
    public String getLocalName() {
        int event = reader.getEventType();
        return event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT
                ? reader.getLocalName() : null;
    }

    public String getNamespaceURI() {
        int event = reader.getEventType();
        return event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT
                ? reader.getNamespaceURI() : null;
    }

    public String getAttributeValue(String namespaceURI, String localName) {
        return reader.getAttributeValue(namespaceURI, localName);
    }

    public String getText() {
        return reader.getText();
    }

    /** Reads the text of the current start tag and leaves the reader on its end tag. */
    public String getElementText() {
        try {
            return reader.getElementText();
        } catch (XMLStreamException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }

    public String readText() {
        return getElementText();
    }

    public Location getLocation() {
        return reader.getLocation();
    }

    public void close() {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }
}
