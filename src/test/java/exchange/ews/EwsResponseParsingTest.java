package exchange.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import parser.XmlStreamReaderFactory;
import xml.XmlReader;

/**
 * The push subscription and item reads rest on parsing EWS SOAP responses.
 */
public class EwsResponseParsingTest {
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
            + "<h:ServerVersionInfo MajorVersion=\"15\" MinorVersion=\"1\" MajorBuildNumber=\"2507\""
            + " MinorBuildNumber=\"6\" xmlns:h=\"http://schemas.microsoft.com/exchange/services/2006/types\"/>"
            + "</s:Header><s:Body><m:SubscribeResponse"
            + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><m:ResponseMessages>";
    private static final String TAIL = "</m:ResponseMessages></m:SubscribeResponse></s:Body></s:Envelope>";

    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void subscribeResponseGivesSubscriptionAndServerVersion() {
        SubscribeResponse response = new SubscribeResponse(stream(HEAD
                + "<m:SubscribeResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                + "<m:SubscriptionId>sub-1</m:SubscriptionId><m:Watermark>AQAAAA==</m:Watermark>"
                + "</m:SubscribeResponseMessage>" + TAIL));

        assertEquals(ResponseClass2.SUCCESS, response.getResponseClass());
        assertEquals(ErrorCode.NO_ERROR, response.getErrorCode());
        assertEquals("sub-1", response.getSubscriptionId());
        assertEquals(15, response.getServerVersionInfo().getMajorVersion());
    }

    @Test
    public void errorResponseKeepsCodeAndText() {
        SubscribeResponse response = new SubscribeResponse(stream(HEAD
                + "<m:SubscribeResponseMessage ResponseClass=\"Error\">"
                + "<m:MessageText>Access is denied.</m:MessageText>"
                + "<m:ResponseCode>ErrorAccessDenied</m:ResponseCode>"
                + "</m:SubscribeResponseMessage>" + TAIL));

        assertEquals(ResponseClass2.ERROR, response.getResponseClass());
        assertEquals(ErrorCode.ERROR_ACCESS_DENIED, response.getErrorCode());
        assertEquals("Access is denied.", response.getMessageText());
        assertNull(response.getSubscriptionId());
    }

    @Test
    public void mimeContentIsDecodedFromBase64() {
        XmlReader reader = new XmlStreamReaderFactory().createReader(stream(
                "<t:MimeContent xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
                        + " CharacterSet=\"UTF-8\">U3ViamVjdDogaGkNCg0KYm9keQ==</t:MimeContent>"));
        reader.nextTag();

        MimeContent content = new MimeContent(reader);

        byte[] bytes = new byte[content.getContent().remaining()];
        content.getContent().get(bytes);
        assertEquals("Subject: hi\r\n\r\nbody", new String(bytes, StandardCharsets.UTF_8));
    }
}
