package exchange.ews;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * One response of an open GetStreamingEvents stream: the server sends one SOAP envelope after
 * another on the same stream, so one envelope is read off it at a time. Its notifications, and
 * whether the server keeps the connection open; the end of the stream counts as closed.
 */
public class StreamingEventsResponse extends ServiceResponse {
    private final List<Notification2> notifications = new ArrayList<>();
    private ConnectionState connectionStatus = ConnectionState.OPEN;

    public StreamingEventsResponse(InputStream stream) {
        byte[] envelope = readEnvelope(stream);
        if (envelope == null) {
            connectionStatus = ConnectionState.CLOSED;
        } else {
            readResponse(new ByteArrayInputStream(envelope), "GetStreamingEventsResponseMessage");
        }
    }

    /** The bytes up to the next closing Envelope tag; null when the stream ends first. */
    private static byte[] readEnvelope(InputStream stream) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = stream.read()) >= 0) {
                bytes.write(b);
                if (b == '>') {
                    String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                    int close = text.lastIndexOf("</");
                    if (close >= 0 && text.substring(close).matches("</([\\w.-]+:)?Envelope>")) {
                        return bytes.toByteArray();
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    @Override
    void readElement(XmlReader reader) {
        String name = reader.getLocalName();
        if ("ConnectionStatus".equals(name)) {
            connectionStatus = "Closed".equalsIgnoreCase(reader.getElementText().trim())
                    ? ConnectionState.CLOSED : ConnectionState.OPEN;
        } else if ("Notification".equals(name)) {
            notifications.add(new Notification2(reader));
        }
    }

    public ConnectionState getConnectionStatus() {
        return connectionStatus;
    }

    public List<Notification2> getNotifications() {
        return notifications;
    }

    public String getErrorMessage() {
        return getMessageText();
    }
}
