/*
 * Parses raw MIME into text and HTML bodies plus attachments and copies them onto a MessageValue.
 * The two public entry points, one for a String and one for a byte range, both end in
 * parseMimeBytes, which wraps the bytes in a stream, splits the MIME tree into parts and builds
 * the bodies; applyParsedMime then stores them. Every failure, including a MessagingException
 * rethrown as IOException, is caught and logged, so callers never see an exception and the message
 * can be left partly updated.
 */
package app.torrarel;

import android.content.Context;
import android.text.TextUtils;

import app.account.setup.MessageStore;
import app.account.setup.ParsedMime;
import app.common.Logger2;

import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.Part;
import com.garrobex.message.service.MessageValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import mail.message.MessageWriter;
import mail.message.MimePart;

public final class MimeParser {
    private static ParsedMime.Bodies parseMimeString(String fullMimeString, ArrayList<Part> attachments) throws IOException {
        // Default-charset bytes, and the full length is parsed.
        byte[] fullMimeBytes = fullMimeString.getBytes();
        return parseMimeBytes(fullMimeBytes, fullMimeBytes.length, attachments);
    }

    private static ParsedMime.Bodies parseMimeBytes(byte[] fullMimeBytes, int numFullMimeBytesToStore, ArrayList<Part> attachments) throws IOException {
        try {
            // Only the first numFullMimeBytesToStore bytes of the array are read, so a caller can
            // parse a prefix of a larger buffer.
            final ByteArrayInputStream chunkedMemStream = new ByteArrayInputStream(fullMimeBytes, 0, numFullMimeBytesToStore);
            final MimePart inputPart = new MimePart(chunkedMemStream);
            ArrayList<Part> outputParts = new ArrayList<>();
            // splitParts fills both lists passed in; outputParts feeds ParsedMime.build, and the
            // caller's attachments list is later handed to MessageStore.addAttachments.
            MessageWriter.splitParts(inputPart, outputParts, attachments);
            return ParsedMime.build(outputParts);
        } catch (MessagingException ex) {
            // Wrapped so the private parsers declare a single checked exception type.
            throw new IOException(ex);
        }
    }

    public static void parseMessageMime(Context context, MessageValue messageValue, String fullMimeString) {
        try {
            ArrayList<Part> attachments = new ArrayList<>();
            ParsedMime.Bodies bodies = parseMimeString(fullMimeString, attachments);
            applyParsedMime(context, messageValue, attachments, bodies);
        } catch (Throwable t) {
            Logger2.logException("EWS-EAS", t, "Exception parsing mime message");
        }
    }

    public static void parseMessageMimeBytes(Context context, MessageValue messageValue, byte[] fullMimeBytes, int numFullMimeBytesToStore) {
        try {
            ArrayList<Part> attachments = new ArrayList<>();
            ParsedMime.Bodies bodies = parseMimeBytes(fullMimeBytes, numFullMimeBytesToStore, attachments);
            applyParsedMime(context, messageValue, attachments, bodies);
        } catch (Throwable t) {
            Logger2.logException("EWS-EAS", t, "Exception parsing mime message");
        }
    }

    private static void applyParsedMime(Context context, MessageValue messageValue, ArrayList<Part> attachments, ParsedMime.Bodies bodies)
            throws IOException, MessagingException {
        // An empty body never overwrites a value already on the message; plain text goes to
        // tempText and HTML to transientText.
        if (!TextUtils.isEmpty(bodies.text)) {
            messageValue.tempText = bodies.text;
        }
        if (!TextUtils.isEmpty(bodies.html)) {
            messageValue.transientText = bodies.html;
        }
        MessageStore.addAttachments(context, messageValue, attachments, false, false);
    }
}
