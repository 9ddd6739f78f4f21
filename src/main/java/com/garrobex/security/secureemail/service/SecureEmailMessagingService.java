package com.garrobex.security.secureemail.service;

import mail.message.MessageWriter;
import mail.message.SmimeOutput;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import app.audit.AuditLogger;
import app.common.ContentValueStore;
import app.common.CrlfOutputStream;
import app.common.Logger2;
import app.resources.EmailServiceInterface;
import app.renlefen.SecureEmailHelper;
import app.securesettings.SecureEmailSettings;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.service.EmailMessagingService;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.ServiceResult;
import com.garrobex.security.secureemail.client.message.service.SecureMessageEmailCertificateValue;
import com.garrobex.security.secureemail.client.message.service.SecureMessageResult;
import com.garrobex.security.secureemail.client.message.service.SecureMessageValue;
import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.constants.EncodingAction;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.constants.EntityIdentifierType;
import com.garrobex.security.secureemail.constants.HashAlgorithm;
import com.garrobex.security.secureemail.processors.KeyStoreProcessor;
import com.garrobex.security.secureemail.processors.SecureEmailProcessor;
import com.garrobex.security.secureemail.provider.EmailRestrictions;
import com.garrobex.security.secureemail.provider.certificate.SenderCertHandler;

import contract.EncodedInfoColumns;
import contract.SignatureType;

import store.BodyFileStore;

import renlefen.SecureMessagingServiceImpl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends or saves messages after optional S/MIME encoding. Per-message state lives in fields:
 * onPreprocess fills them, and encodeAndAddAttachment, onMessageStored and logSendOrSave read them
 * later, so the calls must run in that order.
 */
public class SecureEmailMessagingService extends EmailMessagingService {

    private EncodingAction encodingAction;
    private EncodingType encodingType;
    private int certificateFlags;
    private int cipherPreferences;
    private boolean signed;

    private String signingAlias;
    private String encryptionAlias;

    private URI attachmentUri;
    private String clearMimeUri;
    private HashAlgorithm hashAlgorithm = HashAlgorithm.UNKNOWN;

    private class ServiceBinder extends SecureMessagingServiceImpl
    {

        @Override
        public String signMessage(long protocol, SecureMessageValue message, ServiceResult result)
        {
            return sendOrSaveMessage(SecureEmailMessagingService.this, protocol, message, false);
        }

        @Override
        public String encryptMessage(long protocol, SecureMessageValue message, ServiceResult result)
        {
            return sendOrSaveMessage(SecureEmailMessagingService.this, protocol, message, true);
        }

        @Override
        public String verifyMessage(long protocol, String messageId, SecureMessageValue message, ServiceResult result)
        {
            return sendOrSaveMessage(SecureEmailMessagingService.this, protocol, message, true);
        }

        @Override
        public String decryptMessage(long protocol, String messageId, SecureMessageValue message, ServiceResult result)
        {
            return sendOrSaveMessage(SecureEmailMessagingService.this, protocol, message, true);
        }

        @Override
        public boolean checkSignature(long accountId, int smimeVersion, SecureMessageResult secureMessageResult,
                                      ServiceResult serviceResult) throws RemoteException {
            // validate sender certificate
            try {
                // Any failure during validation reaches the binder caller as a RemoteException.
                // The cause is only logged, not passed on.
                return new SenderCertHandler(SecureEmailMessagingService.this).validateAndRecord(accountId, smimeVersion, secureMessageResult);
            } catch (Exception e) {
                Logger2.warnWithCause("SecureEmail", e, "Failed to validate sender certs");
                throw new RemoteException("Can't validate sender certs");
            }
        }
    }

    /**
     * Builds a bit mask with one bit per cipher found in the restriction list: AES-256=1, 3DES=2,
     * AES-128=4, RC2-64=8, RC2-40=0x10. For example, AES-256 plus AES-128 gives 5, and an empty
     * list gives 0.
     */
    private int loadCipherFlags()
    {
        EmailRestrictions restrictions = new EmailRestrictions(SecureEmailMessagingService.this);
        int returnValue = 0;
        List<String> primaryEnabled = restrictions.getPrimaryServers();
        if (primaryEnabled.contains( getString(EmailServiceInterface.cipher_aes256))) {
            returnValue |= 1;
        }
        if (primaryEnabled.contains( getString(EmailServiceInterface.cipher_triple_des))) {
            returnValue |= 2;
        }
        if (primaryEnabled.contains( getString(EmailServiceInterface.cipher_aes128))) {
            returnValue |= 4;
        }
        if (primaryEnabled.contains( getString(EmailServiceInterface.cipher_rc2_64))) {
            returnValue |= 8;
        }
        if (primaryEnabled.contains( getString(EmailServiceInterface.cipher_rc2_40))) {
            returnValue |= 0x10;
        }
        return returnValue;
    }

    @Override
    protected void logSendOrSave(boolean sending, String action) {
        super.logSendOrSave(sending, action);
        // The encoding detail is logged only when onPreprocess chose an encoding for this message.
        if (encodingType != EncodingType.NONE) {
            Logger2.info("SecureEmail", "%s %s %s",
                    sending ? "sending" : "saving",
                    encodingType,
                    BodyFileStore.describeEncoding(encodingAction, signed));
        }
    }

    /**
     * Inserts a new row in the encodedInfo table for the message that was saved by EmailMessagingService.
     *
     * @param accountId account of the message saved
     * @param messageId message that was saved
     */

    @Override
    protected void onMessageStored(long accountId, long messageId) {

        // A value of -1 in either id is treated as missing, and the store is rejected before
        // anything is written.
        if ((messageId == -1)||(accountId == -1)){
            throw new IllegalArgumentException("Invalid MessageID");
        }

        // only insert rows into encodedInfo provider if caller asked for encoding
        if (encodingType != EncodingType.NONE) {

            // will insert new row into encodedInfoColumns provider

            // clean up temp files we were given
            if (attachmentUri != null) {
                // This is the encoded attachment file written by saveEncodedAttachmentFile. Its
                // URI comes from Uri.fromFile, so it has the file scheme that File(URI) requires.
                new File(attachmentUri).delete();
            }
            ContentValues values = new ContentValues();

            // account_id and messageId identify the message composed
            values.put("account_id", accountId);
            values.put("message_id", messageId);
            // A clear-signed message keeps its readable body. The row therefore points at the
            // clear MIME file and at the multipart/signed type, whose micalg comes from
            // hashAlgorithm. Every other case is an opaque smime.p7m.
            if (encodingAction == EncodingAction.SIGN && signed) {
                values.put("message_type", SignatureType.SMIME_CLEAR_SIGNED.getValue());
                values.put("content_type", getSignedContentType());
                values.put("mime_uri", clearMimeUri);
            } else {
                values.put("message_type",
                        encodingAction == EncodingAction.SIGN ?
                                SignatureType.SMIME_OPAQUE_SIGNED.getValue() : SignatureType.SMIME_ENCRYPTED.getValue());
                values.put("content_type",
                        encodingAction == EncodingAction.SIGN ?
                                "application/x-pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\";\"" :
                                "application/x-pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\";\"");
            }
            getContentResolver().insert(EncodedInfoColumns.CONTENT_URI, values);
        } // encodingType != none
   }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPreprocess(MessageValue message) {

        String secureEmail = "SecureEmail";

        if (!(message instanceof SecureMessageValue)) {
            throw new IllegalArgumentException("MessageValue is not instance of SecureMessageValue");
        }
        SecureMessageValue securevalue = (SecureMessageValue) message;
        Logger2.debug(secureEmail, "preprocess encoding: " + securevalue.encoding + ", folderId:" + message.getFolderId());

        Encoding newEncoding;
        try (Cursor query = BodyFileStore.queryAccount(this, securevalue.accountId)) {
            SecureEmailSettings securePrefs = new SecureEmailSettings(query, this);
            signed = securePrefs.getSmime().sendClearSigned;
            signingAlias = securePrefs.getSmime().selectedSigningId;
            encryptionAlias = securePrefs.getSmime().selectedEncryptionId;

            // cipherPreferences and certificateFlags are filled from the sender certificate
            // statuses. configureRecipients later tests certificateFlags for bit 4.
            newEncoding = Encoding.valueOf(securevalue.encoding);
            cipherPreferences = securevalue.getSenderSignCertStatus();
            certificateFlags = securevalue.getSenderEncryptCertStatus();

            // override encoding if saving draft
            if (((message.getState() & 4L) != 4L) &&
                    ((message.getState() == 0) || securevalue.isDraft())) {
                newEncoding = Encoding.PLAIN;
            }

            // Both fields must be set before encodeAndAddAttachment runs, because it reads them
            // instead of taking them as arguments.
            encodingAction = newEncoding.getEncodingAction();
            encodingType = newEncoding.getEncodingType();

            if (encodingType != EncodingType.NONE) {

                // The hash algorithm is stored in a field because getSignedContentType reads it
                // for micalg, both here and in onMessageStored.
                hashAlgorithm = securePrefs.chosenHashAlgorithm;

                String uri = null;
                try {
                   uri = encodeAndAddAttachment(securevalue, hashAlgorithm,true,
                           securevalue.certificates, loadCipherFlags());
                } catch (Throwable t) {
                   // mark attachment as error
                    Logger2.errorWithCause("SecureEmail", t, "preProcess encodeAndAddAttachment exception");
                    // Resetting the type to NONE stops onMessageStored from recording an
                    // encodedInfo row for a message that failed to encode. The message is then
                    // flagged and saved, and the failure is rethrown.
                    encodingType = EncodingType.NONE;
                    // mark unencoded
                    securevalue.markStateSet(33L);
                    securevalue.clearStateFlags(68L);
                    // disable future retries
                    ContentValueStore.Builder builder = new ContentValueStore.Builder(securevalue.sync3);
                    // An error count of 6 with no next retry time stops any further retries of
                    // this message.
                    builder.put("__ERROR_COUNT__", Long.toString(6L));
                    builder.put("__NEXT_RETRY_TIME__", null);
                    securevalue.sync3 = builder.toString();
                    // update message
                    securevalue.saveUpdate(getApplicationContext(),false);

                    throw new IllegalArgumentException("Invalid Secure E-mail State", t);
                }

                // Only a non-empty path replaces clearMimeUri. The method returns a path only for
                // clear-signed SIGN.
                if (uri != null && !uri.isEmpty()) {
                    clearMimeUri = uri;
                }
                // State flags are applied only after encoding succeeded. The failure path above
                // throws before reaching this line.
                applyEncodingFlags(securevalue);
            }

        }
    }



    /**
     * E-mail application is bound to this service
     * @param intent    originating intent
     * @return binder
     */

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.debug("SecureEmail", "MessagingService onBind start");
        ConciergeManager conciergeManager = ConciergeManager.getInstance();

        // When permissions are missing the binder is null, so the caller gets no interface. A
        // missing account_id, by contrast, throws.
        if (!conciergeManager.checkPermissionsAsync(this.getApplicationContext()).isGranted()) {
            Log.w("SecureEmail", "missing BBCI essential permissions, returning null");
            return null;
        }

        // check account ID
        long accountId = intent.getLongExtra("account_id", -1L);
        if (accountId == -1L) {
            throw new IllegalArgumentException("Missing account ID");
        }
        return new ServiceBinder();
    }

    @Override
    public void onCreate() {
        Logger2.info("SecureEmail", "Creating " + "SecureEmailMessagingService");
        super.onCreate();

        // EmailContent is initialised after super.onCreate, so it receives a fully created service
        // context.
        EmailContent.init(this);
    }

    @Override
    public void onDestroy() {
        Logger2.info("SecureEmail", "Destroying " + "SecureEmailMessagingService");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger2.info("SecureEmail", "MessagingService onUnbind ");
        return super.onUnbind(intent);
    }

    static class EncodingException extends Exception {

        public EncodingException(String msg) {
            super(msg);
        }

        public EncodingException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Encodes the message and add as an attachment.
     *
     * @param message
     *            the message to encode
     * @param useHashAlg
     *            the hashing algorithm to use
     * @param includeCertificate
     *            true to include the certificate in the encoded object
     * @param certificates
     *            a list of recipient certificates
     * @param cipherPrefs
     *            which cipher suites to enable for the encoding
     * @return String path to plain text MIME on disk, if successful, else null
     */
    private String encodeAndAddAttachment(SecureMessageValue message, HashAlgorithm useHashAlg,
                                          boolean includeCertificate, ArrayList<SecureMessageEmailCertificateValue> certificates,
                                          int cipherPrefs) throws EncodingException, IOException {
        // Prepare the data for writing

        byte[] mimeBytes = generateBasicMime(message);

        // An empty MIME result counts as failure, so nothing is signed or encrypted.
        if (mimeBytes.length == 0) {
            Logger2.error("SecureEmail", "Mime could not be generated from the message.");
            throw new EncodingException("Mime could not be generated from the message.");
        }

        EncodingAction actualEncodeAction = encodingAction;
        Logger2.verbose("SecureEmail", "encodeAndAddAttachment: %s:%s", encodingType.name(), actualEncodeAction.name());
        // Perform the actual encoding
        // Perform a sign/encrypt if the user chose SMIME and "Signed and Encrypted".
        if (encodingType == EncodingType.SMIME && actualEncodeAction == EncodingAction.SIGN_ENCRYPT) {
            // Sign.
            byte[] objectData = encodeToBytes(mimeBytes, useHashAlg, includeCertificate,
                    certificates, cipherPrefs, EncodingAction.SIGN, true);
            if (objectData == null || objectData.length == 0) {
                Logger2.error("SecureEmail", "Couldn't get detached signature from SMIME library");
                throw new EncodingException("Couldn't get detached signature from SMIME library");
            }
            // This is the capacity estimate for the base64 signature plus 4096 bytes of header
            // room. For example, a 5700-byte signature gives 7800 + 4096 = 11896, plus the MIME
            // length. The stream still grows if the estimate is too small.
            int bufferSize = calculateEncodedSize(objectData.length, 4096);
            // Include the header space.
            try (ByteArrayOutputStream signOutStream = new ByteArrayOutputStream(bufferSize
                    + mimeBytes.length)) {
                OutputStreamWriter writer = new OutputStreamWriter(
                        new CrlfOutputStream(signOutStream, "SecureEmail"));
                SmimeOutput.writeSignature(signOutStream,
                        writer,
                        getSignedContentType(),
                        mimeBytes,
                        objectData);
                mimeBytes = signOutStream.toByteArray();
            }

            // From here on the signed wrapper is the plaintext. The second pass only encrypts it.
            actualEncodeAction = EncodingAction.ENCRYPT;
        }

        // encode plain attachment
        byte[] objectData = encodeToBytes(mimeBytes , useHashAlg, includeCertificate,
                certificates, cipherPrefs, actualEncodeAction, signed);

        if (objectData == null || objectData.length == 0) {
            Logger2.error("SecureEmail", "Couldn't get SMIME object from SMIME library");
            throw new EncodingException("Couldn't get SMIME object from SMIME library");
        }
        String clearMimeUri = null;

        try {
            // This tests the original encodingAction, not actualEncodeAction, so the clear MIME
            // file is written only for clear-signed SIGN. In that case mimeBytes is still the
            // unwrapped MIME that was signed.
            if ((encodingAction == EncodingAction.SIGN) && signed) {
                clearMimeUri = writeClearMimeToFile(mimeBytes);
            }

            // Sent messages carry the object as base64 with CRLF line ends. Drafts keep the raw
            // bytes.
            if (!message.isDraft()) {
                // convert to b64
                objectData = Base64.encode(objectData, Base64.CRLF);
            }

            addEncodedAttachment(encodingAction, message, objectData );

            return clearMimeUri;

       } catch (Throwable t) {
            if (clearMimeUri != null) {
                BodyFileStore.deleteByUri(clearMimeUri);
            }
            throw t;
        }
    }

    /**
     * Configures the encoder for recipients.
     *
     * @param encoder the encoder.
     * @param cipherPrefs (preferred cipher suites for message encryption)
     * @param recipientcerts a list of recipient certificates.
     */
    private void configureRecipients(SecureEmailProcessor encoder, int cipherPrefs,
                                     ArrayList<SecureMessageEmailCertificateValue> recipientcerts) {
        // Unless certificateFlags has bit 4, the sender's own encryption alias is added as a
        // recipient alongside the given certificates. With an empty certificate list, that alias
        // is the only recipient.
        encoder.setCipherPreferences(cipherPrefs);
        if (encryptionAlias != null && !encryptionAlias.isEmpty() &&
                    !SecureMessageResult.hasFlag(certificateFlags, 4)) {
            ByteArrayInputStream bs = new ByteArrayInputStream(encryptionAlias.getBytes());
            encoder.addRecipientEntry(EntityIdentifierType.ALIAS, bs, "");
       }

        if (recipientcerts.size() > 0) {
            addRecipientEntries(encoder, recipientcerts);
        }
    }

    /**
     * Configures the encoder for the sender.
     * @param encoder the encoder.
     * @param useHashAlg the hashing algorithm to use.
     * @param includeCertificate true to include the certificate in the encoded
     *            object.
     * @param clearSign true to produce a clear-signed (detached) signature.
     * @return true if a signing identity was set.
     */

    private boolean configureSender(SecureEmailProcessor encoder, HashAlgorithm useHashAlg,
                                    boolean includeCertificate, EncodingAction action, boolean clearSign) {

        // The result is true only when a signing alias is set. An encryption alias alone does not
        // make the sender able to sign.
        boolean ok = false;
        encoder.setHashAlgorithm(useHashAlg);
        encoder.setIncludeCertificates(includeCertificate);

        // Sets the sending identity.
        if (signingAlias != null && !signingAlias.isEmpty()) {
            ByteArrayInputStream bs = new ByteArrayInputStream(signingAlias.getBytes());
            encoder.setSenderSigningEntry(EntityIdentifierType.ALIAS, bs);
            ok = true;
        }

        if (encryptionAlias != null && !encryptionAlias.isEmpty()) {
            ByteArrayInputStream as = new ByteArrayInputStream(encryptionAlias.getBytes());
            encoder.setSenderEncryptionEntry(EntityIdentifierType.ALIAS, as);
        }
        // Set clear sign if necessary.
        if (action == EncodingAction.SIGN && clearSign) {
            // Passing an empty content stream requests a detached signature. The signed content
            // travels separately as the first MIME part.
            encoder.setClearSigned(true, new ByteArrayInputStream(new byte[0]));
        }

        return ok;
    }

    /**
     * Adds recipient entries to the encoder.
     *
     * @param encoder the encoder.
     * @param recipientcerts a list of recipient certificates.
     */

    private void addRecipientEntries(SecureEmailProcessor encoder,
                                     ArrayList<SecureMessageEmailCertificateValue> recipientcerts) {

        // Each recipient's certificates field is a JSON array of objects with "identifier" (base64
        // certificate bytes) and "idType". A JSON error drops that recipient's remaining entries,
        // but entries already added stay. A null field is only logged.
        for (SecureMessageEmailCertificateValue certs : recipientcerts) {

            try {
                if(certs.certificates != null) {

                    JSONArray jsonArray = new JSONArray(certs.certificates);

                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        // Create an input stream from the binary certificate data.
                        ByteArrayInputStream bs = new ByteArrayInputStream(Base64.decode(
                                obj.getString("identifier"),
                                Base64.DEFAULT));

                        // Add the recipient entry with the binary certificate
                        // data.
                        encoder.addRecipientEntry(
                                EntityIdentifierType.valueOf(
                                        obj.getInt("idType")),
                                bs, certs.email);
                    }
                } else {
                    Logger2.error("SecureEmail", "Invalid JSON Object");
                }
            } catch (JSONException e) {
                Logger2.errorWithCause("SecureEmail", e, "encodeData() - Error converting Certificate JSON String");
            }
        }
    }

    /**
     * Runs the encoder.
     *
     * @param inputStream the stream that contains the plaintext data.
     * @param outputStream the stream to receive the encoded data.
     * @param recipientCerts the recipient certificates.
     * @param hashAlgo the hashing algorithm to use.
     * @param includeCert true to include the certificate in the encoded
     *            object.
     * @param cipherPrefs preferred cipher suites for encryption.
     * @param action the encoding action (Sign or Encrypt).
     * @param clearSign true to produce a clear-signed signature.
     * @return the encoder result code, 0 on success.
     */

    private int runEncoder(ByteArrayInputStream inputStream,
                           ByteArrayOutputStream outputStream,
                           ArrayList<SecureMessageEmailCertificateValue> recipientCerts,
                           HashAlgorithm hashAlgo,
                           boolean includeCert,
                           int cipherPrefs,
                           EncodingAction action,
                           boolean clearSign) {

        // Open a SecureEmailProcessor with the given encoder.
        try (SecureEmailProcessor encoder = new SecureEmailProcessor(encodingType, this)) {
            // The encoder and key store are both closed on every return path. The certificate
            // manager is initialised before any entry is configured.
            try (KeyStoreProcessor ks = new KeyStoreProcessor(encodingType, this)) {
                ks.certificateManagerInit();

                encoder.setEncoding(action);
                // Configure the sender for signing actions
                if (action == EncodingAction.SIGN || action == EncodingAction.SIGN_ENCRYPT) {
                    boolean senderhaskeypair = configureSender(encoder, hashAlgo, includeCert, action, clearSign);
                    if (!senderhaskeypair){
                        //Audit logging in place
                        if (SecureEmailHelper.isNiapEnabled()) {
                            AuditLogger.writeAuditEvent(AuditLogger.Outcome.FAILURE, AuditLogger.Severity.WARNING,
                                    "smime", "encode",
                                    encoder.errorCodeToString(13));
                        }
                        // no signing identity
                        return 13;
                    }
                }
                // For SIGN_ENCRYPT both sender and recipients are configured. Within this file,
                // though, this method is only called with SIGN or ENCRYPT, because the two passes
                // are split above.
                if (action == EncodingAction.ENCRYPT || action == EncodingAction.SIGN_ENCRYPT) {
                    configureRecipients(encoder, cipherPrefs, recipientCerts);
                }

                int rc = encoder.encodeMessage(inputStream, outputStream);
                if (rc != 0) {
                    //Audit logging in place
                    if (SecureEmailHelper.isNiapEnabled()) {
                        AuditLogger.writeAuditEvent(AuditLogger.Outcome.FAILURE, AuditLogger.Severity.WARNING,
                                "smime", "encode",
                                encoder.errorCodeToString(rc));
                    }
                }
                return rc;
            }
        }
    }

    /**
     * Encodes the plaintext.
     *
     * @param plainText the plaintext.
     * @param hashAlg the hashing algorithm to use.
     * @param includeCert true to include the certificate in the encoded object.
     * @param recipientCerts the recipient certificates.
     * @param cipherPrefs preferred cipher suites for encryption.
     * @param action the encoding action (Sign or Encrypt).
     * @param clearSign true to produce a clear-signed signature.
     * @return the encoded bytes, or null if encoding failed.
     */

    private byte[] encodeToBytes(byte[] plainText, HashAlgorithm hashAlg, boolean includeCert,
                                 ArrayList<SecureMessageEmailCertificateValue> recipientCerts,
                                 int cipherPrefs, EncodingAction action, boolean clearSign) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(plainText);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int rc = runEncoder(inputStream, outputStream, recipientCerts, hashAlg, includeCert, cipherPrefs, action, clearSign);
        // Any non-zero code becomes null. Callers treat null and empty output alike as failure.
        if (rc != 0) {
            Logger2.error("SecureEmail", "Encode Failure RC = " + rc);
            return null;
        }

        return outputStream.toByteArray();
    }

    /**
     * Generates the plaintext MIME of the message.
     *
     * @param message
     *            the message to write.
     * @return  the generated MIME bytes.
     */
    private byte[] generateBasicMime(SecureMessageValue message) throws EncodingException {

        ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(
                        new CrlfOutputStream(contentStream, "SecureEmail"));

        // Write the MIME data to the output stream.
        try {
            // The writer wraps the same contentStream in CRLF conversion, so both routes end up in
            // one buffer. Any exception is rethrown as an EncodingException.
            MessageWriter.writeMessage(this, message, contentStream, false, false, message.getAttachments(), false);
        } catch (Exception e) {
            Logger2.error("SecureEmail", "Error retrieving BodyAndAttachment from SmimeOutput");
            throw new EncodingException("Error generating basic MIME for SMIME message", e);
        }
        return contentStream.toByteArray();
    }


    /**
     * Adds an encoded attachment to the message and nullifies any extra attachments if needed.
     *
     * @param action
     *            the encoding action.
     * @param message
     *            the message to which the attachment should be added.
     * @param objectData
     *            the byte[] representation of the object.
     */
    private void addEncodedAttachment(EncodingAction action, MessageValue message,
                                       byte[] objectData) {
        // Clear signing keeps the existing bodies and attachments and adds smime.p7s beside them.
        // Every other case replaces everything with the single smime.p7m, so encoding again does
        // not stack copies.
        if ((action != EncodingAction.SIGN) || !signed) {
            // Clear the body and attachments in case this isn't the first time
            // we're encoding the object. Otherwise, we'll keep adding the same
            // encoded object multiple times.
            message.clearBodies();
            message.clearAttachments();
        }

        String fileUri = saveEncodedAttachmentFile(objectData);

        // Create the attachment.
        MessageAttachmentValue attachment = new MessageAttachmentValue();
        attachment.name =
                ((action == EncodingAction.SIGN) && signed) ? "smime.p7s"
                        : "smime.p7m";
        attachment.mimeType =
                ((action == EncodingAction.SIGN) && signed) ? "application/pkcs7-signature"
                        : "application/x-pkcs7-mime";
        attachment.messageId = message.id;
        attachment.uri = fileUri;
        // keep reference for later
        try {
            // The URI is kept so onMessageStored can delete the file after the message is stored.
            // If parsing fails, the field keeps its earlier value.
            attachmentUri = new URI(fileUri);
        } catch (URISyntaxException e) {
            Logger2.errorWithCause("SecureEmail", e, "addEncodedAttachment(), URISyntaxException");
        }

        ArrayList<MessageAttachmentValue> attachments2 = new ArrayList<>();
        attachments2.add(attachment);
        message.addAttachments(attachments2);
    }

    /**
     * Saves the encoded object to a temporary file.
     *
     * @param encodedObjectAsBytes
     *            the byte array representation of the encoded object.
     * @return the URI of the saved file.
     */
    private String saveEncodedAttachmentFile(byte[] encodedObjectAsBytes) {

        // Each file gets a random UUID name in the app-private files directory, so repeated
        // encodings never overwrite each other.
        File tmpFile =
                new File(getFilesDir(), "encodedAttachment_" + UUID.randomUUID().toString());

        try (BufferedOutputStream byteStream = new BufferedOutputStream(new FileOutputStream(tmpFile))){
            byteStream.write(encodedObjectAsBytes);
            byteStream.flush();
        } catch (FileNotFoundException e) {
            Logger2.errorWithCause("SecureEmail", e, "saveEncodedAttachmentFile(), FileNotFoundException");
            tmpFile.delete();
            throw new IllegalStateException("Could not write encoded attachment file", e);
        } catch (IOException e) {
            // error occurred while appending or creating the file.
            Logger2.errorWithCause("SecureEmail", e, "saveEncodedAttachmentFile(), IOException");
            tmpFile.delete();
            throw new IllegalStateException("Could not write encoded attachment file", e);
        }

        // The URI is returned only when writing succeeded.
        Uri tempUri = Uri.fromFile(tmpFile);
        return tempUri.toString();
    }

    private String writeClearMimeToFile(byte[] mimeBytes) {
        // save to disk

        File tempFile = new File(getFilesDir(),"clearMIME_" + UUID.randomUUID().toString());

        try (BufferedOutputStream fout = new BufferedOutputStream(
                new FileOutputStream(tempFile))) {
            fout.write(mimeBytes);
            fout.flush();

            Logger2.debug("SecureEmail","writeMIMEtoFile(), %d bytes to %s",
                    mimeBytes.length,
                    tempFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            Logger2.errorWithCause("SecureEmail", e, "writeMIMEtoFile(), FileNotFoundException");
            tempFile.delete();
            throw new IllegalStateException("Could not write clear MIME file", e);
        } catch (IOException e) {
            // error occurred while appending or creating the file.
            Logger2.errorWithCause("SecureEmail", e, "writeMIMEtoFile(), IOException");
            tempFile.delete();
            throw new IllegalStateException("Could not write clear MIME file", e);
        }

        // As with the attachment file, a write error is thrown and no path is returned.
        return Uri.fromFile(tempFile).toString();
    }

    private void applyEncodingFlags(SecureMessageValue message) {

        // Only S/MIME sets state flags. SIGN sets 0x400000, while ENCRYPT and SIGN_ENCRYPT both
        // set 0x800000.
        if (encodingType == EncodingType.SMIME) {
            switch(encodingAction) {
                case SIGN:
                    message.markStateSet(4194304L);
                    break;
                case ENCRYPT:
                case SIGN_ENCRYPT:
                    message.markStateSet(8388608L);
                    break;
                default:
                    break;
            }
        }
    }

    private String getSignedContentType() {
        // micalg is the hash enum's name as set in onPreprocess. Before that, it is the default
        // UNKNOWN.
        return "multipart/signed; protocol=\"application/x-pkcs7-signature\"; micalg=" + hashAlgorithm.name() + ";";
    }

    private int calculateEncodedSize(int len, int additionalSpace) {
        // Base64 turns each 57 raw bytes into a 76-character line plus CRLF, which is 78 bytes.
        // For example, 1140 bytes gives 1560 + additionalSpace. The long multiply keeps len * 78
        // from overflowing int.
        return (int) ((len * 78L) / 57L) + additionalSpace;
    }
}
