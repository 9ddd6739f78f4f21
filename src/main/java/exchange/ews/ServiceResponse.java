package exchange.ews;

import java.io.InputStream;

import parser.XmlStreamReaderFactory;
import xml.XmlReader;

/**
 * One response message: its class, code, text and the server version read before it.
 */
public class ServiceResponse {
    static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";

    protected ResponseClass2 responseClass = ResponseClass2.SUCCESS;
    protected ErrorCode errorCode = ErrorCode.NO_ERROR;
    protected String messageText;
    protected String messageXml;
    protected String descriptiveLinkKey;
    protected ServerVersionInfo serverVersionInfo;

    ServiceResponse() {
    }

    /**
     * Reads from the reader's current element (its ResponseClass attribute) to the end tag named
     * endElementName in the messages namespace.
     */
    ServiceResponse(XmlReader reader, String endElementName) {
        readMessage(reader, endElementName);
    }

    /**
     * Reads a whole response: the ServerVersionInfo header, then the first message named
     * messageName in the messages namespace.
     */
    final void readResponse(InputStream stream, String messageName) {
        XmlReader reader = new XmlStreamReaderFactory().createReader(stream);
        while (reader.hasNext() && reader.next() > 0) {
            if (reader.isStartElement() && "ServerVersionInfo".equals(reader.getLocalName())) {
                serverVersionInfo = new ServerVersionInfo(reader);
            } else if (reader.isStartElement() && messageName.equals(reader.getLocalName())
                    && MESSAGES.equals(reader.getNamespaceURI())) {
                readMessage(reader, messageName);
                break;
            }
        }
    }

    final void readMessage(XmlReader reader, String endElementName) {
        String value = reader.getAttributeValue(null, "ResponseClass");
        if (value != null && value.length() > 0) {
            responseClass = EnumConverter.parseResponseClass(value);
        }
        reader.next();
        while (reader.hasNext()) {
            if (reader.isStartElement() && MESSAGES.equals(reader.getNamespaceURI())) {
                String name = reader.getLocalName();
                if ("ResponseMessage".equals(name)) {
                    value = reader.getAttributeValue(null, "ResponseClass");
                    if (value != null && value.length() > 0) {
                        responseClass = EnumConverter.parseResponseClass(value);
                    }
                } else if ("MessageText".equals(name)) {
                    messageText = reader.getElementText();
                } else if ("ResponseCode".equals(name)) {
                    errorCode = EnumConverter.parseErrorCode(reader.getElementText());
                } else if ("DescriptiveLinkKey".equals(name)) {
                    descriptiveLinkKey = reader.getElementText();
                } else if ("MessageXml".equals(name)) {
                    messageXml = readMessageXml(reader);
                } else {
                    readElement(reader);
                }
            } else if (reader.isStartElement()) {
                readElement(reader);
            }
            if (reader.isEndElement() && endElementName.equals(reader.getLocalName())
                    && MESSAGES.equals(reader.getNamespaceURI())) {
                break;
            }
            reader.next();
        }
    }

    static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    /**
     * Called for each other start element inside the message; subclasses read their own parts and
     * leave the reader on the end of what they read.
     */
    void readElement(XmlReader reader) {
    }

    static String readMessageXml(XmlReader reader) {
        StringBuilder builder = new StringBuilder();
        while (reader.nextTag() > 0) {
            if (reader.isStartElement()) {
                builder.append("<").append(reader.getLocalName()).append(" xmlns=\"")
                        .append(reader.getNamespaceURI()).append("\">")
                        .append(XmlUtils.escapeXml(reader.getElementText()))
                        .append("</").append(reader.getLocalName()).append(">");
            }
            if (reader.isEndElement() && "MessageXml".equals(reader.getLocalName())) {
                break;
            }
        }
        return builder.toString();
    }

    public ResponseClass2 getResponseClass() {
        return responseClass;
    }

    public boolean isSuccess() {
        return responseClass == ResponseClass2.SUCCESS;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getMessageXml() {
        return messageXml;
    }

    public String getDescriptiveLinkKey() {
        return descriptiveLinkKey;
    }

    public ServerVersionInfo getServerVersionInfo() {
        return serverVersionInfo;
    }

    void setServerVersionInfo(ServerVersionInfo serverVersionInfo) {
        this.serverVersionInfo = serverVersionInfo;
    }
}
