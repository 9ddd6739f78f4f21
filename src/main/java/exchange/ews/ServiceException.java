package exchange.ews;

import java.io.InputStream;

import parser.XmlStreamReaderFactory;
import xml.XmlReader;

/**
 * A failed EWS call: the response code, its text and details, and the request that was sent.
 */
public class ServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private String errorCodeText;
    private String messageXml;
    private String request;
    private ServerVersionInfo serverVersionInfo;

    public ServiceException(String message, Throwable cause, String request) {
        super(message, cause);
        this.request = request;
    }

    public ServiceException(String errorCodeText, String messageText, String messageXml, String request,
            ServerVersionInfo serverVersionInfo) {
        super(messageText != null ? messageText : errorCodeText);
        this.errorCodeText = errorCodeText;
        this.messageXml = messageXml;
        this.request = request;
        this.serverVersionInfo = serverVersionInfo;
    }

    /**
     * Reads a SOAP fault body: faultstring gives the message, ResponseCode the code.
     */
    public ServiceException(String request, InputStream fault) {
        this(parseFault(fault), request);
    }

    private ServiceException(String[] fault, String request) {
        super(fault[1] != null ? fault[1] : fault[0]);
        this.errorCodeText = fault[0];
        this.request = request;
    }

    private static String[] parseFault(InputStream fault) {
        String[] result = new String[2];
        try {
            XmlReader reader = new XmlStreamReaderFactory().createReader(fault);
            while (reader.hasNext() && reader.next() > 0) {
                if (reader.isStartElement()) {
                    if ("ResponseCode".equals(reader.getLocalName())) {
                        result[0] = reader.getElementText();
                    } else if ("faultstring".equals(reader.getLocalName())) {
                        result[1] = reader.getElementText();
                    }
                }
            }
        } catch (RuntimeException e) {
            if (result[1] == null) {
                result[1] = e.getMessage();
            }
        }
        return result;
    }

    public ErrorCode getErrorCode() {
        return EnumConverter.parseErrorCode(errorCodeText);
    }

    public String getErrorCodeText() {
        return errorCodeText;
    }

    public String getMessageXml() {
        return messageXml;
    }

    public String getRequest() {
        return request;
    }

    public ServerVersionInfo getServerVersionInfo() {
        return serverVersionInfo;
    }
}
