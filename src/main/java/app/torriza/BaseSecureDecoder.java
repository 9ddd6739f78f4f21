/*
 * Decodes S/MIME-protected messages into a DecodedInfo record that is stored through a content
 * provider. create picks a concrete decoder from the message row and its stored type code. The
 * constructor prepares key-store state and loads or defaults the DecodedInfo. Callers then invoke
 * getDecodedInfoUri, which runs the subclass's decodeContent and always closes the shared
 * processor afterwards. Subclasses use decodeClearSigned and updateSignatureInfo to copy
 * signature, cipher, encoding and certificate details from the processor, then saveDecodedInfo to
 * insert or update the row; helpers block on attachment or full-MIME downloads with timeouts.
 */
package app.torriza;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import folder.util.AttachmentDownloadObserver;

import app.audit.AuditLogger;

import app.certificate.CertificateStatus;

import app.common.Logger2;

import com.garrobex.email.service.AttachmentDownloadService;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.security.secureemail.constants.ContentCipher;
import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.constants.EncodingAction;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.constants.HashAlgorithm;
import com.garrobex.security.secureemail.constants.KeyExchangeAlgorithm;
import com.garrobex.security.secureemail.constants.SignatureAlgorithm;
import com.garrobex.security.secureemail.constants.SignatureStatus;
import com.garrobex.security.secureemail.processors.KeyStoreProcessor;
import com.garrobex.security.secureemail.processors.SecureEmailProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import app.renlefen.SecureEmailHelper;

import app.galsarel.provider.MessageContract;

import app.secure.SecureMessageUtils;

import renlefen.DecodedInfo;
import renlefen.SecureEmailResultCode;
import renlefen.SecureMessageBody;

import contract.DecodedInfoColumns;
import contract.SignatureType;

import smime.ClearSignedDecoder;
import smime.OpaqueSmimeDecoder;

import store.BodyFileStore;

public abstract class BaseSecureDecoder
{
    protected final Context context;
    protected final MessageValue message;
    protected final SecureEmailProcessor processor;
    protected final SignatureType messageType;
    protected Uri decodedUri;
    /**
     * Mutable record filled by the decode steps and written by saveDecodedInfoWithError; its id is
     * -1 until the first insert succeeds.
     */
    protected DecodedInfo decodedInfo;
    /**
     * Set up in initDecodedInfo with this message's account and message ids and state 0.
     */
    protected SecureMessageBody body;

    /**
     * Order matters: the processor must exist before subclasses decode, and initDecodedInfo runs
     * last because it reads message.id and message.accountId.
     */
    public BaseSecureDecoder(MessageValue msg, Context context, EncodingType smime, SignatureType pbMessageType)
    {
        this.context = context;
        message = msg;
        processor = new SecureEmailProcessor(smime, context);
        messageType = pbMessageType;
        // The KeyStoreProcessor is closed as soon as certificateManagerInit returns; only the init
        // step is needed here.
        try (KeyStoreProcessor kp = new KeyStoreProcessor(smime, context))
        {
            kp.certificateManagerInit();
        }
        initDecodedInfo();
    }

    private static Cursor queryMessage(final long messageId, final Context context)
    {
        return context.getContentResolver().query(ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, messageId),
                MessageContract.MessageTable.PROJECTION, null, null, null);
    }

    /**
     * Returns null when the message row is missing, the stored type code is rejected, or the type
     * has no case below. On a non-ARM device every message gets a NullDecoder, whatever its type.
     */
    public static BaseSecureDecoder create(final long messageId, final Context context)
    {
        BaseSecureDecoder rc;

        final Cursor cursor = queryMessage(messageId, context);

        // A null cursor and an empty cursor are handled alike; the cursor is still closed when it
        // is non-null but empty.
        if (cursor == null || !cursor.moveToFirst())
        {
            if (cursor != null)
            {
                cursor.close();
            }
            Logger2.warn("SecureEmail", "Failed to create secure decoder: No secure message data for message id " + messageId);
            return null;
        }

        // The MessageValue is built from the current row before the cursor is closed.
        final MessageValue message = new MessageValue(cursor);
        cursor.close();

        SignatureType messageType;
        try
        {
            // An IllegalArgumentException from either the lookup or fromCode aborts creation with
            // null instead of propagating.
            final int pbMessageType = SecureMessageUtils.getMessageType(context, messageId);
            messageType = SignatureType.fromCode(pbMessageType);
        }
        catch(IllegalArgumentException iae)
        {
            Logger2.warn("SecureEmail", "Failed to create secure decoder: " + iae.getMessage());
            return null;
        }

        if(!SecureEmailHelper.isArmDevice())
        {
            Logger2.info("SecureEmail", "created NullDecoder - secure email not supported on processor");
            return new NullDecoder(message, context, messageType);
        }

        // Encrypted, opaque-signed and receipt messages share OpaqueSmimeDecoder; PGP clear-signed
        // falls back to NullDecoder, which records a not-supported result.
        switch(messageType)
        {
            case SMIME_CLEAR_SIGNED:
                Logger2.info("SecureEmail", "created SmimeClearSignedDecoder.");
                rc = new ClearSignedDecoder(message, context, messageType);
                break;
            case SMIME_ENCRYPTED:
            case SMIME_OPAQUE_SIGNED:
            case SMIME_RECEIPT:
                Logger2.info("SecureEmail", "created SmimeDecoder.");
                rc = new OpaqueSmimeDecoder(message, context, messageType);
                break;
            case PGP_CLEAR_SIGNED:
                Logger2.info("SecureEmail", "created NullDecoder - PGP clear signed not supported.");
                rc = new NullDecoder(message, context, messageType);
                break;
            default:
                Logger2.warn("SecureEmail", "Can't create decoder for messageType %d", messageType.getValue());
                rc = null;
                break;
        }
        return rc;
    }

    /**
     * Reads the whole stream into memory with the default 16 KB starting buffer.
     */
    public static ByteArrayInputStream bufferStream(final InputStream stream)
    {
        return bufferStreamWithSize(stream, -1);
    }

    @SneakyThrows
    public static ByteArrayInputStream bufferStreamWithSize(final InputStream stream, final int size)
    {
        final byte[] buffer = new byte[16384];
        // Initial capacity is the larger of size and 16384: size -1 gives 16384, while size 100000
        // gives 100000. Reads still happen in 16 KB chunks.
        final int buffsize = Math.max(size, buffer.length);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(buffsize);
        int len;
        while ((len = stream.read(buffer)) != -1)
        {
            baos.write(buffer, 0, len);
        }
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Returns true only when the bytes parse as an X.509 certificate whose key usage includes key
     * encipherment. Null, empty or unparsable data gives false.
     */
    private boolean isEncryptionCertificate(byte[] data)
    {
        Logger2.debug("SecureEmail", "isEncryptionCertificateData %d tytes", data == null ? -1 : data.length);

        boolean rc = false;
        if (data != null && data.length != 0)
        {
            try
            {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate)cf
                        .generateCertificate(new ByteArrayInputStream(data));
                boolean[] keyUsage = cert.getKeyUsage();

                Logger2.debug("SecureEmail",
                        "Certificate(%s) Expire: %s\n",
                        cert.getSerialNumber().toString(16),
                        cert.getNotAfter().toString());

                // Index 2 of the X.509 key-usage array is keyEncipherment. getKeyUsage returns
                // null when the certificate has no key-usage extension, which counts as not usable
                // for encryption.
                if (keyUsage != null && keyUsage.length > 2 && keyUsage[2])
                {
                    rc = true;
                }
            }
            catch (CertificateException e)
            {
                Logger2.error("SecureEmail", e, "Exception in isEncryptionCertificateData");
            }
        }
        return rc;
    }

    /**
     * Two certificates are treated as the same only if their encodings have equal length and their
     * serial numbers match. A parse failure, or a null argument, gives false.
     */
    private boolean isSameCertificate(byte[] one, byte[] two)
    {
        boolean rc = false;

        if (one != null && two != null && one.length == two.length)
        {
            try
            {
                CertificateFactory fact = CertificateFactory.getInstance("X.509");

                X509Certificate first = (X509Certificate)fact.generateCertificate(new ByteArrayInputStream(one));
                X509Certificate second = (X509Certificate)fact.generateCertificate(new ByteArrayInputStream(two));

                if (first.getSerialNumber().equals(second.getSerialNumber()))
                {
                    rc = true;
                }
            }
            catch (CertificateException exc)
            {
                Logger2.error("SecureEmail", exc, "Exception in isEncryptionCertificateData");
            }
        }
        return rc;
    }

    /**
     * Picks the certificate to store for encrypting replies. The first CMS certificate that is not
     * the signer and allows key encipherment wins; otherwise the signer itself is used if it
     * allows encipherment, else the result is null.
     */
    private byte[] findEncryptionCertificate(byte[] signer)
    {
        ArrayList<byte []> certificates = new ArrayList<>();

        byte[] rc = null;
        // The processor appends the certificates carried in the signed message to the list.
        processor.getSignerCmsCertificate(certificates);

        if (certificates.size() > 0)
        {
            Logger2.debug("SecureEmail", "Checking " + certificates.size() + " certificates");
           for (byte[] entry : certificates)
            {
                if (!isSameCertificate(entry, signer))
                {
                    if (isEncryptionCertificate(entry))
                    {
                        rc = entry;
                        break;
                    }
                }
            }
        }
        // Reached both when no certificates were found and when none of them qualified.
        if (rc == null)
        {
            if (isEncryptionCertificate(signer))
            {
                Logger2.debug("SecureEmail", "Signing cert can be used to encrypt");
                rc = signer;
            }
        }

        return rc;
    }

    /**
     * Returns an empty array if the processor writes nothing; isEncryptionCertificate treats that
     * as false.
     */
    private byte[] getSignerCertificate()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        processor.getSignerCertificate(baos);

        return baos.toByteArray();
    }

    /**
     * Blocks the calling thread until the attachment reaches state 3, fails or goes missing, or
     * two minutes pass. Returns true only for a completed wait with state 3.
     */
    protected boolean downloadAttachment(final MessageAttachmentValue attachment)
    {
        final boolean success;
        final AttachmentDownloadWaiter waiter = new AttachmentDownloadWaiter(context, attachment, null);
        // Observation starts before the download is triggered, so a fast state change cannot be
        // missed.
        if (waiter.startObserving())
        {
            AttachmentDownloadService.attachmentChanged(context, attachment.id, 2);
            try
            {
                // 2 * 60 * 1000 = 120000 ms. False means the latch was not released before the
                // timeout.
                success = waiter.waitForDownload(2 * 60 * 1000);
                // A missing attachment or state 1 also releases the latch, but only state 3 counts
                // as success.
                if (success && (waiter.getDownloadStatus() == 3))
                {
                    return true;
                }
            }
            catch (final InterruptedException e)
            {
                Logger2.error("SecureEmail", e, "Download attachment failed");
            }
            finally
            {
                // Runs on every path through the try block, including success and interruption.
                waiter.stopObserving();
            }
        }
        else
        {
            Logger2.warn("SecureEmail", "Unable to observe attachment");
        }
        return false;
    }

    /**
     * Waits up to 5000 ms for the service connection and 120000 ms for the MIME download. The
     * resulting URI is discarded; callers rely on the side effect of the message row being
     * updated.
     */
    protected void downloadFullMime()
    {
        MimeDownloader downloader = new MimeDownloader(message, context);
        downloader.fetchFullMime(5000, 120000);
    }

    private void initDecodedInfo()
    {
        body = new SecureMessageBody();
        body.accountId = message.accountId;
        body.messageId = message.id;
        body.state = 0;

        try(Cursor c = context.getContentResolver().query(
                DecodedInfoColumns.CONTENT_URI,
                DecodedInfoColumns.PROJECTION,
                "message_id=?",
                new String[]{Long.toString(message.id)},
                null))
        {
            // No stored row yet: all algorithm and status fields start as UNKNOWN, encoding as
            // NONE/NONE, certificate status as pending, and id -1 so the first save inserts.
            if (c == null || !c.moveToFirst())
            {
                Logger2.debug("SecureEmail", "Intitializing decoder with default DecodedInfo values");
                decodedInfo = new DecodedInfo();
                decodedInfo.id = -1;
                decodedInfo.accountId = message.accountId;
                decodedInfo.messageId = message.id;
                decodedInfo.signatureStatus = SignatureStatus.UNKNOWN.value();
                decodedInfo.signatureAlg = SignatureAlgorithm.UNKNOWN.value();
                decodedInfo.hashAlg = HashAlgorithm.UNKNOWN.value();
                decodedInfo.contentCipher = ContentCipher.UNKNOWN.value();
                decodedInfo.keyExchangeAlg = KeyExchangeAlgorithm.UNKNOWN.value();
                decodedInfo.encoding = new Encoding(EncodingType.NONE, EncodingAction.NONE).value();
                decodedInfo.certificateStatus = CertificateStatus.CERTIFICATE_STATUS_PENDING.getCode();
            }
            else
            {
                Logger2.debug("SecureEmail", "Intitializing decoder with existing DecodedInfo");
                // An existing row carries its id, so a later save updates that row instead of
                // adding a second one.
                decodedInfo = new DecodedInfo(c);
            }
        }
    }

    public DecodedInfo getDecodedInfo()
    {
        return decodedInfo;
    }

    protected Uri saveDecodedInfo(final int resultCode)
    {
        return saveDecodedInfoWithError(resultCode, null);
    }

    /**
     * Stores the result code and text, then updates the existing row or inserts a new one. For
     * example, a first save with id -1 inserts, and the id parsed from the returned URI (say 42)
     * makes the next save update .../42.
     */
    protected Uri saveDecodedInfoWithError(final int resultCode, final String resultText)
    {
        Uri rc = null;
        decodedInfo.decodeError = resultCode;
        decodedInfo.decodeErrorDescription = resultText;
        // If we are re-saving decoded info, perform update instead of insert.
        if (decodedInfo.id >= 0)
        {
            final Uri uri = ContentUris.withAppendedId(DecodedInfoColumns.CONTENT_URI, decodedInfo.id);
            // Success requires at least one affected row.
            if (context.getContentResolver().update(uri, decodedInfo.toContentValues(true), null, null) >= 1)
            {
                Logger2.debug("SecureEmail", "Updated DecodedInfo for message " + decodedInfo.messageId);
                rc = uri;
            }
            else
            {
                Logger2.warn("SecureEmail", "Faled up update DecodedInfo for message: " + decodedInfo.messageId);
            }
        }
        // Also reached when an update touched no rows, for example if the stored row was deleted,
        // so the record is re-created rather than lost.
        if (rc == null)
        {
            Logger2.debug("SecureEmail", "Creating DecodedInfo for message " + decodedInfo.messageId);
            rc = context.getContentResolver().insert(DecodedInfoColumns.CONTENT_URI, decodedInfo.toContentValues(true));
            if (rc != null)
            {
                // A null insert result leaves id unchanged, so a later save tries to insert again.
                decodedInfo.id = ContentUris.parseId(rc);
            }
            Logger2.info("SecureEmail", "decodedinfo smime %d %s", decodedInfo.decodeError, BodyFileStore.describeEncoding(
                    processor.getEncoding(), messageType == SignatureType.SMIME_CLEAR_SIGNED));
        }
        return rc;
    }

    /**
     * Any Throwable from decodeContent is logged and rethrown unchanged; a null result is only
     * logged and returned.
     */
    public Uri getDecodedInfoUri()
    {
        Uri rc;
        try
        {
            Logger2.info("SecureEmail", "decode smime %d %s", message.id, messageTypeCode(messageType));
            rc = decodeContent();

            if (rc == null)
            {
                Logger2.warn("SecureEmail", "failed to get uri from decode()");
            }
            return rc;
        }
        catch (final Throwable t)
        {
            Logger2.error("SecureEmail", t, "SMIME Decoding failed.");
            throw t;
        }
        finally
        {
            // The processor is closed after every call, whether decoding returns or throws.
            processor.close();
        }
    }

    /**
     * Maps the message type to a short tag used only in the decode log line.
     */
    private static String messageTypeCode(final SignatureType pbMessageType)
    {
        String messageTypeCode;
        switch(pbMessageType)
        {
            case SMIME_CLEAR_SIGNED:
                messageTypeCode = "CS";
                break;
            case SMIME_ENCRYPTED:
                messageTypeCode = "*E";
                break;
            case SMIME_OPAQUE_SIGNED:
                messageTypeCode = "OS";
                break;
            case SMIME_RECEIPT:
                messageTypeCode = "R";
                break;
            case PGP_CLEAR_SIGNED:
                messageTypeCode = "PGP";
                break;
            default:
                messageTypeCode = "unknown";
                break;
        }
        return messageTypeCode;
    }

    protected abstract Uri decodeContent();

    /**
     * Verifies a clear-signed message against the given certificate stream and returns the
     * processor's result code, or GENERAL_FAILURE when verification produced output.
     */
    protected int decodeClearSigned(final ByteArrayInputStream certificate,
                                  final ByteArrayInputStream content)
    {
        processor.setClearSigned(true, certificate);

        final ByteArrayOutputStream contentBos = new ByteArrayOutputStream();
        int smimeDecodeResultCode = processor.decodeMessage(content, contentBos);

        // Only nonzero results are audited as failures, and only when isNiapEnabled reports true.
        if (smimeDecodeResultCode != 0 && SecureEmailHelper.isNiapEnabled())
        {
            AuditLogger.writeAuditEvent(AuditLogger.Outcome.FAILURE, AuditLogger.Severity.WARNING, "smime",
                     "decode",
                     processor.errorCodeToString(smimeDecodeResultCode));
        }

        // Signature details are copied even when decoding failed, so the stored record reflects
        // whatever the processor found.
        updateSignatureInfo();

        // Any output produced while verifying a clear-signed message is treated as a verification failure.
        if (contentBos.size() != 0)
        {
            smimeDecodeResultCode = SecureEmailResultCode.GENERAL_FAILURE.getCode();
            decodedInfo.signatureStatus = SignatureStatus.VERIFY_FAILURE.value();
        }
        return smimeDecodeResultCode;
    }

    /**
     * Copies signer, algorithms and encoding from the processor into decodedInfo and stores the
     * signer and encryption certificates. Using SHA1 as the hash adds an audit warning when
     * isNiapEnabled reports true.
     */
    protected void updateSignatureInfo()
    {
        decodedInfo.signedBy = processor.getSignerEmailAddress();
        decodedInfo.signatureStatus = processor.getSignatureStatus().value();
        decodedInfo.signatureAlg = processor.getSignatureAlgorithmType().value();
        decodedInfo.hashAlg = processor.getHashType().value();
        if ((decodedInfo.hashAlg == HashAlgorithm.SHA1.value()) && SecureEmailHelper.isNiapEnabled())
        {
            AuditLogger.writeAuditEvent(AuditLogger.Outcome.FAILURE, AuditLogger.Severity.WARNING, "smime",
                    "decode",
                    "weak hash algorithm: SHA1");
        }
        decodedInfo.contentCipher = processor.getContentCipher().value();
        decodedInfo.keyExchangeAlg = processor.getKeyExchangeAlgorithm().value();

        final EncodingAction action = processor.getEncoding();
        final int actionValue = action.value();
        // With action NONE the previously stored encoding is kept as is.
        if (actionValue != EncodingAction.NONE.value())
        {
            EncodingAction overallAction = action;
            // Combines layers decoded in separate passes: if the stored encoding is S/MIME encrypt
            // and this pass reports SIGN, the result becomes SIGN_ENCRYPT; the next branch handles
            // the reverse order. Any other action replaces the stored encoding with S/MIME plus
            // that action.
            if (decodedInfo.encoding == Encoding.SMIME_ENCRYPT.value() && actionValue == EncodingAction.SIGN.value())
            {
                overallAction = EncodingAction.SIGN_ENCRYPT;
            }
            else if (decodedInfo.encoding == Encoding.SMIME_SIGN.value() && actionValue == EncodingAction.ENCRYPT.value())
            {
                overallAction = EncodingAction.SIGN_ENCRYPT;
            }
            decodedInfo.encoding = Encoding.valueOf(EncodingType.SMIME, overallAction).value();
        }
        // The signer certificate is fetched first because findEncryptionCertificate excludes it
        // when searching and uses it as the fallback.
        byte[] rawSigner =  getSignerCertificate();
        byte[] rawEncryption = findEncryptionCertificate(rawSigner);
        decodedInfo.setRawCertificates(rawSigner, rawEncryption);
    }

    /**
     * Turns attachment observer callbacks into a one-shot latch that downloadAttachment can wait
     * on.
     */
    private static final class AttachmentDownloadWaiter extends AttachmentDownloadObserver
    {
        /**
         * Count 1: the first terminal callback releases the waiter, and later callbacks have no
         * further effect.
         */
        private final CountDownLatch latch = new CountDownLatch(1);

        /**
         * Create a new observer for the given attachment.
         *
         * @param context    the context to use for queries
         * @param attachment the attachment to observe
         * @param handler    the handler on which the observer should run. Can be null.
         */
        AttachmentDownloadWaiter(final Context context, final MessageAttachmentValue attachment,
                                 final Handler handler)
        {
            super(context, attachment, handler, null);
        }

        @Override
        public void onAttachmentMissing()
        {
            latch.countDown();
        }

        @Override
        public void onFlagsChanged(final int oldFlags, final int newFlags)
        {
            // Not Needed
        }

        @Override
        public void onStateChanged(final int oldState, final int newState)
        {
            // State 3 and state 1 both end the wait; downloadAttachment then tells them apart
            // through getDownloadStatus.
            switch (newState)
            {
                case 3:
                    latch.countDown();
                    break;
                case 1:
                    Logger2.warn("SecureEmail", "Failed to download attachment: " + attachment.id);
                    latch.countDown();

                    break;
                default:
                    // No action for other states
                    break;
            }
        }

        @Override
        public void onPathChanged(final String oldPath, final String newPath)
        {
            // Not needed
        }

        @Override
        public void onSizeChanged(final long size, final long downloaded, final long total)
        {
            // Not needed
        }

        /**
         * Returns the attachment's state at the time of the call.
         */
        public int getDownloadStatus()
        {
            return attachment.state;
        }

        /**
         * Returns false if the timeout elapses before any terminal callback.
         */
        public boolean waitForDownload(final long timeoutMillis)
                throws InterruptedException
        {
            Logger2.debug("SecureEmail", "waitForResult: " + attachment.id);
            return latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }
}
