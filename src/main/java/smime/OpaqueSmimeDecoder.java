/*
 * Decodes an opaque S/MIME message whose content is carried in a .p7m attachment, then stores the
 * decoded body and attachments. decodeContent first rejects receipts, then fetches the full MIME,
 * picks the .p7m attachment and makes sure it is downloaded. The processor decodes its bytes, and
 * storeDecodedMessage parses the output as MIME. When the decoded MIME carries a .p7s attachment,
 * verifyEmbeddedSignature reparses the whole output as clear-signed. When the decode ends with
 * NO_PRIVATE_KEY, buildCertificateInfo turns the processor's recipient info into JSON that is
 * saved with the error.
 */
package smime;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import app.audit.AuditLogger;

import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.Part;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.constants.SignatureStatus;

import contract.MessageBodyColumns;
import contract.SignatureType;

import app.renlefen.SecureEmailHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.AppLogger;

import mail.message.MessageWriter;
import mail.message.MimePart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.secure.SecureMessageUtils;

import app.torriza.BaseSecureDecoder;

import renlefen.SecureEmailResultCode;

import store.BodyFileStore;

import app.account.setup.MessageStore;
import app.account.setup.ParsedMime;

public class OpaqueSmimeDecoder extends BaseSecureDecoder {

    public OpaqueSmimeDecoder(MessageValue message, Context context, SignatureType messageType) {
        super(message, context, EncodingType.SMIME, messageType);
    }

    /**
     * Verify embedded p7s as clear-signed.
     * @param mimeStream the mime stream from the decoded smime, assumed that all necessary parts are downloaded
     * @return true on success, false on failure
     */
    private boolean verifyEmbeddedSignature(final byte[] mimeStream) {
        int result;
        ByteArrayInputStream contentStream = new ByteArrayInputStream(mimeStream);;

        // The full decoded MIME, not the .p7s attachment alone, is parsed, because
        // MimeSignatureParser needs the multipart/signed wrapper to find both the content and the
        // signature.
        MimeSignatureParser parser = new MimeSignatureParser();
        if (!parser.parse(contentStream)) {
            AppLogger.error("SecureEmail", "Embedded p7s failed in parsing mime message.");
            // Only this branch records a result code here; after a successful parse,
            // decodeClearSigned and the later saveDecodedInfoWithError carry the outcome.
            saveDecodedInfo(SecureEmailResultCode.GENERAL_FAILURE.getCode());
            return false;
        }

        result = decodeClearSigned(parser.getMessageStream(), parser.getSignatureStream());
        if (result != SecureEmailResultCode.SUCCESS.getCode()) {
            AppLogger.error("SecureEmail", "Embedded p7s decode failed; result: " + result);
        }
        else if (decodedInfo.signatureStatus != SignatureStatus.VERIFY_SUCCESS.value()) {
            AppLogger.info("SecureEmail", "Embedded p7s signature verification failed; status: " + decodedInfo.signatureStatus);
        }

        // True means the parse succeeded, even if the decode or the signature check failed; the
        // caller uses it only to decide whether to drop the .p7s attachment.
        return true;
    }

    private Pair<Integer, byte[]> decodeAttachment(MessageAttachmentValue attachment)
    {
        // Starts empty so the caller can read length even when opening or reading the attachment
        // throws.
        byte[] result = {};
        int decodeOperationResult;
        try (
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final InputStream contentStream = context.getContentResolver().openInputStream(Uri.parse(attachment.uri))
        ) {
            // Buffers the whole attachment, using available() as the initial size, before handing
            // it to the processor.
            final ByteArrayInputStream messageStream = bufferStreamWithSize(contentStream, contentStream.available());

            decodeOperationResult = processor.decodeMessage(messageStream, out);
            // A nonzero result counts as a failure; it is written to the audit log only while
            // SecureEmailHelper.isNiapEnabled is true.
            if (decodeOperationResult != 0 && SecureEmailHelper.isNiapEnabled()) {
                AuditLogger.writeAuditEvent(AuditLogger.Outcome.FAILURE, AuditLogger.Severity.WARNING,
                        "smime", "decode",
                        processor.errorCodeToString(decodeOperationResult));
            }
            AppLogger.debug("SecureEmail", "Decode message result: %d", decodeOperationResult);

            // Whatever the processor wrote is kept even when it returned an error code;
            // decodeContent decides what a non-empty output means.
            result = out.toByteArray();
        }
        catch (IOException e) {
            AppLogger.exception("SecureEmail", e, "Exception while reading file:");
            decodeOperationResult = SecureEmailResultCode.GENERAL_FAILURE.getCode();
        }

        return new Pair<>(decodeOperationResult, result);
    }

    private String buildCertificateInfo() {
        ArrayList issuerNameList = new ArrayList<>();
        ArrayList serialNumberList = new ArrayList<>();
        ArrayList certificateList = new ArrayList<>();
        // The processor fills the three lists in place; only the issuer and serial number lists
        // are used below.
        processor.getRecipientInfo(issuerNameList, serialNumberList, certificateList);

        Map<String, String> serialIssuerMap = null;
        // The map is built only when there is at least one serial number and the two lists line up
        // one to one; otherwise null is returned. A repeated serial number replaces the earlier
        // issuer, so each serial appears once.
        if (!serialNumberList.isEmpty() && issuerNameList.size() == serialNumberList.size()) {
            serialIssuerMap = new HashMap<>(serialNumberList.size());
            final int count = serialNumberList.size();
            for(int i=0; i < count; i++) {
                String serialNumber = formatSerialNumber((byte[]) serialNumberList.get(i));
                // Decodes the issuer bytes with the platform default charset.
                String issuerName = new String((byte[])issuerNameList.get(i));
                serialIssuerMap.put(serialNumber, issuerName);
            }
        }

        return serialIssuerMap != null ? toJson(serialIssuerMap) : null;
    }

    private static String formatSerialNumber(byte[] serialNumber){
        // Formats the whole array from offset 0, with a single space as the separator.
        return BodyFileStore.formatBytes(serialNumber, 0, serialNumber.length, " ");
    }

    private void storeDecodedMessage(final byte[] content) {
        if (content != null) {
            try {
                // Failures while parsing or saving are only logged, and then decodedUri is not
                // assigned by this method.
                MimePart mimePart = new MimePart(new ByteArrayInputStream(content));

                ArrayList<Part> textParts = new ArrayList<>();
                ArrayList<Part> attachments = new ArrayList<>();
                MessageWriter.splitParts(mimePart, textParts, attachments);
                final ParsedMime.Bodies bodyResult = ParsedMime.build(textParts);
                // Plain text is preferred over HTML; the body type stored is 0 for text and 1 for
                // HTML, and the body URI is left unchanged if neither exists.
                if (bodyResult.text != null) {
                    updateCertificateUri(bodyResult.text, 0);
                }
                else if (bodyResult.html != null) {
                    updateCertificateUri(bodyResult.html, 1);
                }

                //If the decoded message contains an attacment which is a p7s file and the
                //content should be a clear signed message, verify.
                for (int i = attachments.size() - 1; i >= 0; --i) {
                    final String fileName = MessageWriter.getAttachmentName(attachments.get(i));
                    if (SecureMessageUtils.isP7sFile(fileName)) {
                        if (verifyEmbeddedSignature(content)) {
                            attachments.remove(i);
                            break;
                        }
                    }
                }

                // Saves the attachments left after the .p7s removal, so a verified signature file
                // is not stored as a user attachment.
                BodyFileStore.saveAttachmentParts(context, message, attachments);

                // The body row is inserted only after updateCertificateUri has pointed it at the
                // stored text or HTML.
                decodedUri = context.getContentResolver().insert(MessageBodyColumns.CONTENT_URI, body.toContentValues(true));

            } catch (IOException | MessagingException e) {
                AppLogger.exception("SecureEmail", e, "Exception while reading file:");
            }
        }
    }

    /**
     * Writes the given path into the per-message file URI and points the body at that
     * URI.
     */
    private void updateCertificateUri(String path, int bodyType) {
        // The file URI is built from account id, message id and body type, so text and HTML of one
        // message go to different files.
        Uri certificateUri = MessageStore.buildFileUri(Long.toString(body.accountId), body.messageId, bodyType);

        body.messageBodyUri = certificateUri.toString();
        body.type = bodyType;

        // Writes the body string into that file; the caller inserts the body row afterwards.
        MessageStore.writeStringToUri(context, certificateUri, path);
    }

    private static String toJson(Map<String, String> values) {
        JSONObject j = new JSONObject();
        boolean success = true;;

        JSONArray serialNumberList = new JSONArray();
        JSONArray issuerNameList = new JSONArray();
        Set<Map.Entry<String, String>> entrySet = values.entrySet();
        // Both arrays are filled from the same entry in each step, so position i in serial_numbers
        // matches position i in issuers. The order follows the HashMap. For example, serials A and
        // B with issuers X and Y give either [A,B] with [X,Y] or [B,A] with [Y,X].
        for ( Map.Entry<String, String> en : entrySet ) {
            serialNumberList.put(en.getKey());
            issuerNameList.put(en.getValue());
        }

        try {
            j.put("serial_numbers", serialNumberList);
            j.put("issuers", issuerNameList);
        }
        catch (JSONException e) {
            success = false;
        }

        // Null is returned if either put fails, so callers get either both arrays or nothing.
        return success ? j.toString() : null;
    }

    @Override
    protected Uri decodeContent()
    {
        int result;

        // Receipts are rejected before any download, so no network work is done for them.
        if (messageType == SignatureType.SMIME_RECEIPT) {
            // Receipts are not supported
            AppLogger.error("SecureEmail", "Cannot decode smime receipt.");
            result = SecureEmailResultCode.RECEIPT_NOT_SUPPORTED.getCode();
            return saveDecodedInfo(result);
        }

        downloadFullMime();

        List<MessageAttachmentValue> attachments = MessageAttachmentValue.getForMessage(context, message.id);
        if (attachments.size() < 1) {
            result = SecureEmailResultCode.SECURE_EMAIL_ATTACHMENT_NOT_FOUND.getCode();
            Uri decodedUri = saveDecodedInfo(result);
            AppLogger.error("SecureEmail", "Secure email attachment not found.");
            return decodedUri;
        }

        MessageAttachmentValue p7mAttachment = null;
        // Searches from the end, so when several .p7m attachments exist the last one is used.
        for (int i = attachments.size() - 1; i >= 0; --i) {
            final String fileName = attachments.get(i).name;
            if (SecureMessageUtils.isP7mFile(fileName)) {
                p7mAttachment = attachments.get(i);
                break;
                }
            }

        if (p7mAttachment != null) {
            //If the attachment is not downloaded, attempt to download it
            if (p7mAttachment.state != 3) {
                if (!downloadAttachment(p7mAttachment)) {
                    result = SecureEmailResultCode.UNABLE_TO_DOWNLOAD_ATTACHMENT.getCode();
                    Uri decodedUri = saveDecodedInfo(result);
                    AppLogger.error("SecureEmail", "Secure email attachment not downloaded.");
                    return decodedUri;
                }
            }

            byte[] decodedMessage;
            Pair<Integer, byte[]> decodeResult = decodeAttachment(p7mAttachment);
            result = decodeResult.first;
            decodedMessage = decodeResult.second;
            // Signature info is updated right after decoding, whatever the result code.
            updateSignatureInfo();

            AppLogger.info("SecureEmail", "Message Decode result: " + result + " Decoded message size: " + decodedMessage.length);
            // Any non-empty output is stored and turned into SUCCESS, even if decodeMessage
            // returned an error code. For example, an output of 0 bytes with NO_PRIVATE_KEY keeps
            // that code, while 500 bytes with the same code become SUCCESS.
            if (decodedMessage.length > 0) {
                storeDecodedMessage(decodedMessage);
                result = SecureEmailResultCode.SUCCESS.getCode();
            }

            // Certificate info is gathered only for NO_PRIVATE_KEY, which can survive here only
            // when the decoded output was empty.
            final String issuerName = (result == SecureEmailResultCode.NO_PRIVATE_KEY.getCode() ? buildCertificateInfo() : null);

            return saveDecodedInfoWithError(result, issuerName);
        }
        else {
            result = SecureEmailResultCode.SECURE_EMAIL_ATTACHMENT_NOT_FOUND.getCode();
            Uri decodedUri = saveDecodedInfo(result);
            AppLogger.error("SecureEmail", "Secure email attachment not found.");
            return decodedUri;
        }
    }
}
