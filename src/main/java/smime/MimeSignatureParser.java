package smime;

import codec.Base64DecodingStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import logging.AppLogger;

import mimeparser.BodyDescriptor;
import mimeparser.MimeContentHandler;
import mimeparser.MimeStreamParser;

import app.torriza.BaseSecureDecoder;

/**
 * MimeSignatureParser is used by {@link OpaqueSmimeDecoder} and {@link ClearSignedDecoder} classes
 * for parsing mime streams and extracting the signed message and signature.
 */
public class MimeSignatureParser implements MimeContentHandler  {

    private MimeStreamParser mimeParser;
    private ByteArrayInputStream messageStream;
    private ByteArrayInputStream signatureStream;
    /**
     * Holds the input's available() count at the start of parsing. It sizes the buffer for the
     * signed content.
     */
    private int estimatedLength;

    /** {@inheritDoc} */
    @Override
    public void onMessageStart() { }

    /** {@inheritDoc} */
    @Override
    public void onMessageEnd() {}

    /** {@inheritDoc} */
    @Override
    public void onPartStart() {}

    /** {@inheritDoc} */
    @Override
    public void onMultipartStart(BodyDescriptor body) {
        // Only clear-signed messages are parsed further
        if ("multipart/signed; protocol=\"application/x-pkcs7-signature\"; micalg=SHA1;".startsWith(body.getMimeType().toLowerCase())) {
            // The lowercased type must be a prefix of this literal, so "multipart/signed" passes.
            // Raw mode hands the signed part to onRawStream unaltered, which signature checking
            // needs. onRawStream switches raw mode off so the signature arrives through onBody.
            mimeParser.setRawMode(true);
        }
        else {
            AppLogger.error("SecureEmail", "Unexpected mime type for clear-signed message: " + body.getMimeType());
             mimeParser.stop();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onBody(BodyDescriptor part, InputStream stream) {
        AppLogger.debug("SecureEmail", "Signature body received with mime type %s", part.getMimeType());
        // The signature is base64-decoded before buffering, so signatureStream holds the decoded
        // bytes.
        if(part.isBase64Encoded()) {
            AppLogger.debug("SecureEmail", "Base64 decoding signature stream");
            stream = new Base64DecodingStream(stream);
        }

        // If several bodies arrive, only the last one is kept.
        signatureStream = BaseSecureDecoder.bufferStream(stream);
        AppLogger.debug("SecureEmail", "Signature stream has %d bytes", signatureStream.available());
    }

    /** {@inheritDoc} */
    @Override
    public void onPartEnd() {}

    /** {@inheritDoc} */
    @Override
    public void onHeaderStart() {}

    /** {@inheritDoc} */
    @Override
    public void onPreamble(InputStream stream) {}

    /** {@inheritDoc} */
    @Override
    public void onEpilogue(InputStream stream) {}

    /** {@inheritDoc} */
    @Override
    public void onHeaderEnd() {}

    /** {@inheritDoc} */
    @Override
    public void onField(String line) {}

    /** {@inheritDoc} */
    @Override
    public void onRawStream(InputStream inputStream) {
        // The mime stream is approximately the same size as when it was downloaded
        // Using the same number is a good starting point to allocate space for the stream
        AppLogger.debug("SecureEmail", "Message raw stream received, estimate is %d bytes", estimatedLength);

        // available() is only an estimate, so the starting size may be smaller than the stream.
        messageStream = BaseSecureDecoder.bufferStreamWithSize(inputStream, estimatedLength);
        AppLogger.debug("SecureEmail", "Message stream has %d bytes", messageStream.available());

        mimeParser.setRawMode(false);
    }

    @Override
    public void onMultipartEnd() {}

    public ByteArrayInputStream getMessageStream() {
        return messageStream;
    }

    /**
     * Returns false before any parse has run.
     */
    public boolean isMimeIncomplete() {
        return mimeParser != null && mimeParser.isIncomplete();
    }

    public ByteArrayInputStream getSignatureStream() {
        return signatureStream;
    }

    /**
     * Parse a raw mime stream
     * @param inputStream The stream to parse
     * @return true if successful, false otherwise
     */
    protected  boolean parse(InputStream inputStream)
    {
        // Clearing both streams stops a reused parser from returning results of an earlier parse.
        // Success requires both parts to be captured. An IOException returns false.
        try {
            estimatedLength = inputStream.available();

            // Parse raw with mime parser
            mimeParser = new MimeStreamParser();
            mimeParser.setContentHandler(this);

            messageStream = null;
            signatureStream = null;

            mimeParser.setRawMode(false);
            mimeParser.parse(inputStream);

            return (messageStream != null && signatureStream != null);
        }
        catch (IOException e) {
            AppLogger.exception("SecureEmail", e, "Exception during mime parsing");
        }

        return false;
    }
}
