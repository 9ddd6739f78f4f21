package mail.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The RFC 822 text SendMail sends: addresses by field, Bcc only on request, body and attachments. */
@RunWith(RobolectricTestRunner.class)
public class MessageWriterTest {

    private static MessageContactValue contact(String address, int fieldType) {
        MessageContactValue contact = new MessageContactValue();
        contact.address = address;
        contact.fieldType = fieldType;
        return contact;
    }

    private static MessageValue message() {
        MessageValue message = new MessageValue();
        message.subject = "Réunion";
        message.addContact(contact("me@example.com", 1));
        message.addContact(contact("ann@example.com", 0));
        message.addContact(contact("bob@example.com", 2));
        message.addContact(contact("hidden@example.com", 3));
        MessageBodyValue body = new MessageBodyValue();
        body.type = 0;
        body.data = "Hello".getBytes(StandardCharsets.UTF_8);
        message.addBody(body);
        return message;
    }

    @Test
    public void writesHeadersAndBodyAndBccOnlyWhenAsked() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageWriter.writeMessage(RuntimeEnvironment.getApplication(), message(), out, false, false,
                Collections.<MessageAttachmentValue>emptyList(), false);
        String text = out.toString("UTF-8");
        assertTrue(text.contains("From: me@example.com\r\n"));
        assertTrue(text.contains("To: ann@example.com\r\n"));
        assertTrue(text.contains("Cc: bob@example.com\r\n"));
        assertFalse(text.contains("hidden@example.com"));
        assertTrue(text.contains("Subject: =?UTF-8?B?" + Base64.encodeToString("Réunion".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "?="));
        assertTrue(text.contains("Content-Type: text/plain; charset=utf-8\r\n"));
        String encoded = text.substring(text.indexOf("\r\n\r\n") + 4).trim();
        assertEquals("Hello", new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));

        out.reset();
        MessageWriter.writeMessage(RuntimeEnvironment.getApplication(), message(), out, false, true, null, false);
        assertTrue(out.toString("UTF-8").contains("Bcc: hidden@example.com\r\n"));
    }

    @Test
    public void attachmentsMakeAMultipartWithTheirContent() throws Exception {
        MessageAttachmentValue invite = new MessageAttachmentValue();
        invite.name = "invite.ics";
        invite.mimeType = "text/calendar";
        invite.sync3 = "BEGIN:VCALENDAR";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageWriter.writeMessage(RuntimeEnvironment.getApplication(), message(), out, false, false,
                Collections.singletonList(invite), false);
        String text = out.toString("UTF-8");
        assertTrue(text.contains("Content-Type: multipart/mixed; boundary="));
        assertTrue(text.contains("Content-Type: text/calendar; name=\"invite.ics\"\r\n"));
        assertTrue(text.contains("Content-Disposition: attachment; filename=\"invite.ics\"\r\n"));
        assertTrue(text.contains(Base64.encodeToString("BEGIN:VCALENDAR".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        assertTrue(text.trim().endsWith("--"));
    }
}
