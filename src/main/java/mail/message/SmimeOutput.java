package mail.message;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import app.account.setup.AttachmentUtils;
import app.common.Logger2;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import contract.EncodedInfoColumns;
import contract.SignatureType;
import io.util.IOUtils;
import mime.HeaderEncoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes S/MIME messages to an OutputStream.
 */
public final class SmimeOutput {

    private static final String TAG = "SEmail#SmimeOutput";

    /**
     * Writer for smime.p7s attachment based multipart.
     */
    private static void writeMultipart(Context context, OutputStream os, Writer writer,
            boolean opaque, String contentType, String mimeUri, List<MessageAttachmentValue> attachments)
            throws IOException, MessagingException {

        // Clear-signed output wraps the stored MIME and the smime.p7s part in a new multipart;
        // opaque output is a single part whose body carries the signed content.
        if (!opaque) {
            String boundary = MimeWriter.createBoundary();
            // The boundary parameter is appended with no separator, so a stored clear-signed
            // content type must already end with one, such as "; ".
            MimeWriter.writeHeader(writer, "Content-Type", contentType + "boundary=" + boundary);
            writer.write("\r\n");
            MimeWriter.writeBoundary(writer, boundary, false);
            // Write whole message
            writer.flush();
            // writeMime writes to os directly, bypassing the writer; the flush above keeps the
            // header bytes ahead of the raw MIME.
            writeMime(context, os, mimeUri);
            writer.write("\r\n");
            // Find the clear-signed attachment
            boolean found = false;
            int index;
            // Searches from the end, so with duplicate smime.p7s names the last one is used; the
            // match is case-sensitive, and an attachment with a null name throws
            // NullPointerException.
            for (index = attachments.size() - 1; index >= 0; index--) {
                if (attachments.get(index).name.equals("smime.p7s")) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new MessagingException("ClearSigned attachment not found");
            }
            MimeWriter.writeBoundary(writer, boundary, false);
            // Write signed attachment
            writeAttachment(context, writer, os, attachments.get(index), opaque);
            MimeWriter.writeBoundary(writer, boundary, true);

        } else {
            // Write content type, no content transfer encoding for opaque messages
            MimeWriter.writeHeader(writer, "Content-Type", contentType);

            // Exactly one attachment is accepted; zero or several both throw.
            if (attachments.size() == 1) { // Opaque message should have only one attachment
                writeAttachment(context, writer, os, attachments.get(0), opaque);
            } else {
                throw new MessagingException("Opaque attachment not found");
            }
        }
    }

    /**
     * Writes the MIME representation of an attachment.
     */
    private static void writeAttachment(Context context, Writer writer, OutputStream os,
            MessageAttachmentValue attachment, boolean opaque) throws IOException, MessagingException {
        // Encoded once and reused for both the name and filename parameters.
        String encodeName = HeaderEncoder.encodeValue(attachment.name,
                HeaderEncoder.TokenType.TEXT_TOKEN, 0);

        // Write attachment content type
        if (!opaque) {
            // Opaque output skips the part Content-Type because the caller has already written the
            // message Content-Type.
            MimeWriter.writeHeaderLine(writer, "Content-Type", attachment.mimeType
                    + ";\r\n name=\"" + encodeName + "\"");
        }

        // Write attachment content transfer encoding
        MimeWriter.writeHeaderLine(writer, "Content-Transfer-Encoding", "base64");

        // Write content disposition
        String contentId = AttachmentUtils.getContentId(attachment);
        // An attachment with a content id is marked inline; all others are plain attachments.
        String type = contentId != null ? "inline" : "attachment";
        MimeWriter.writeHeaderLine(writer, "Content-Disposition", type + ";\r\n filename=\""
                + encodeName + "\";");
        writer.append("\r\n");
        // The payload is copied byte for byte, not encoded here, so the cached file must already
        // hold base64 text to match the header above.
        writeAttachmentPayload(context, writer, os, attachment);
    }

    /**
     * Writes the attachment payload (body part) for the smime.p7s attachment based multipart.
     *
     * @param writer Writes to the writable stream.
     * @param attachment Attachment.
     */
    private static void writeAttachmentPayload(Context context, Writer writer, OutputStream os,
            MessageAttachmentValue attachment) throws MessagingException {
        InputStream attachmentStream = null;
        try {
            String cachedFileString = attachment.cachedFile;
            // A null or empty cachedFile aborts the message rather than writing an empty part.
            if (TextUtils.isEmpty(cachedFileString)) {
                throw new MessagingException("Empty CachedFileUri");
            }
            Uri cachedFileUri = Uri.parse(cachedFileString);

            // Write attachment content.
            ContentResolver resolver = context.getContentResolver();
            attachmentStream = resolver.openInputStream(cachedFileUri);
            // The writer shares the output stream, flush it first to maintain order.
            writer.flush();
            // Copy attachment body from input stream to output stream.
            IOUtils.copyBytesCount(attachmentStream, os);
            os.write('\r');
            os.write('\n');
            os.flush();
        } catch (FileNotFoundException e) {
            Logger2.error(TAG, e, "writeAttachmentPayload(), FileNotFoundException");
            throw new MessagingException("Invalid encoded attachment", e);
        } catch (IOException e) {
            Logger2.error(TAG, e, "writeAttachmentPayload(), IOException");
            throw new MessagingException("Invalid encoded attachment", e);
        } finally {
            IOUtils.closeQuietly(attachmentStream);
        }
    }

    /**
     * Writes the entire message including headers as it is.
     */
    private static void writeMime(Context context, OutputStream os, String mimeUri) throws MessagingException {
        if (TextUtils.isEmpty(mimeUri)) {
            throw new MessagingException("Empty mimeURI");
        }

        Uri parsedMimeUri = Uri.parse(mimeUri);

        // As with the attachment payload, a missing MIME file here aborts the message.
        try (InputStream mimeStream = context.getContentResolver().openInputStream(parsedMimeUri)) {
            // Copy whole MIME file from input stream to output stream.
            IOUtils.copyBytesCount(mimeStream, os);
        } catch (FileNotFoundException e) {
            Logger2.error(TAG, e, "writeMIME(), FileNotFoundException");
            throw new MessagingException("Invalid MIME attachment", e);
        } catch (IOException e) {
            Logger2.error(TAG, e, "writeMIME(), IOException");
            throw new MessagingException("Invalid MIME attachment", e);
        }
    }

    /**
     * Writes a signed multipart made of the signed content and its detached signature.
     *
     * @param signedContent The original message.
     * @param signature The PKCS#7 detached signature.
     */
    public static void writeSignature(OutputStream os, Writer writer, String contentType,
            byte[] signedContent, byte[] signature) throws IOException {
        String boundary = MimeWriter.createBoundary();
        // Here a space separates the boundary parameter, so contentType must end with ";" in this
        // path.
        MimeWriter.writeHeader(writer, "Content-Type", contentType + " boundary=" + boundary);
        writer.write("\r\n");
        MimeWriter.writeBoundary(writer, boundary, false);
        writer.flush(); // Flush output as we write to the OutputStream directly.
        // Written unchanged, because any change to these bytes, line endings included, would fail
        // verification against the detached signature.
        os.write(signedContent);
        writer.write("\r\n");
        MimeWriter.writeBoundary(writer, boundary, false);

        // Write content type for the attachment.
        MimeWriter.writeHeaderLine(writer, "Content-Type", "application/pkcs7-signature;\r\n name=\"smime.p7s\"");

        // Write content transfer encoding for the attachment.
        MimeWriter.writeHeaderLine(writer, "Content-Transfer-Encoding", "base64");

        // Write content disposition for the attachment.
        MimeWriter.writeHeaderLine(writer, "Content-Disposition", "attachment;\r\n filename=\"smime.p7s\";");
        // Write an empty line to separate the headers from the attachment body.
        writer.append("\r\n");

        // Base64OutputStream writes to os below the writer, so the writer's headers must reach os
        // first.
        writer.flush();

        // NO_CLOSE leaves os open when base64Out closes. CRLF makes the encoded lines end in CRLF,
        // as MIME requires. Closing base64Out also flushes the final partial group and padding
        // before the trailing CRLF is written.
        try (Base64OutputStream base64Out = new Base64OutputStream(os, Base64.NO_CLOSE | Base64.CRLF)) {
            InputStream signatureIn = new ByteArrayInputStream(signature);
            // Write attachment body
            IOUtils.copyBytesCount(signatureIn, base64Out);
        }

        writer.append("\r\n");
        MimeWriter.writeBoundary(writer, boundary, true);
        writer.flush(); // Flush everything still buffered.
    }

    /**
     * Writes the headers and the S/MIME body of a message.
     */
    public static void write(Context context, MessageValue message, OutputStream os, boolean justHeaders,
            List<MessageAttachmentValue> attachments, boolean includeBcc) throws IOException, MessagingException {

        if (message == null) {
            throw new MessagingException("Message is null");
        }

        // Get the corresponding encoded info row from EncodedInfo table
        Cursor cursor = null;

        // Retrieve message_type, content_type and mime_uri for this message
        String[] projection = {"message_type", "content_type", "mime_uri"};
        String selection = "message_id = ?";

        // These stay at their defaults when no EncodedInfo row exists; the null contentType then
        // fails the check below.
        boolean opaque = false;
        String contentType = null;
        String mimeUri = null;
        String[] selectionArguments = {Long.toString(message.id)};
        boolean cursorCreated = false;

        try {
            cursor = context.getContentResolver().query(EncodedInfoColumns.CONTENT_URI, projection, selection,
                    selectionArguments, null);
            // Set only after query returns, so a query that returned null is logged, but one that
            // threw is not.
            cursorCreated = true;

            if (cursor != null && cursor.moveToFirst()) {
                int encodedType = cursor.getInt(0);
                // Every encoded type other than clear-signed is written as opaque.
                opaque = encodedType != SignatureType.SMIME_CLEAR_SIGNED.getValue();
                contentType = cursor.getString(1);
                mimeUri = cursor.getString(2);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            } else if (cursorCreated) {
                Logger2.warning(TAG, "%s - null database cursor", Logger2.currentMethod());
            }
        }

        if (TextUtils.isEmpty(contentType)) {
            throw new MessagingException("Corresponding EncodedInfo not found for the message");
        }

        // Headers go through the writer and bodies go to bufferedOs directly; writeMultipart
        // flushes the writer before each raw write to keep them in order. The buffer is 10 * 1024
        // = 10240 bytes.
        BufferedOutputStream bufferedOs = new BufferedOutputStream(os, 10 * 1024); // 10k buffer
        OutputStreamWriter writer = new OutputStreamWriter(bufferedOs);
        MimeWriter.writeMessageHeaders(message, writer, justHeaders, includeBcc);
        writeMultipart(context, bufferedOs, writer, opaque, contentType, mimeUri, attachments);
        // Flushes the writer and bufferedOs into os; os itself is left open for the caller.
        writer.flush(); // Flush everything still in memory
    }
}
