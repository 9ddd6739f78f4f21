package parser;

import javax.xml.stream.Location;

/** Unchecked failure while reading XML. */
public class XmlParseException extends RuntimeException {
    public XmlParseException(String message) {
        super(message);
    }

    public XmlParseException(String message, Location location) {
        super(location == null ? message
                : message + " at line " + location.getLineNumber() + ", column " + location.getColumnNumber());
    }

    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
