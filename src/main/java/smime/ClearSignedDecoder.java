/*
 * Decodes a clear-signed S/MIME message by splitting its raw MIME into the signed content and the
 * detached signature, then passing both to decodeClearSigned. decodeContent calls parseMimeStream,
 * which first reads the stored MIME URI. Only when the parser reports the stream as incomplete
 * does it ask MimeDownloader for the full MIME and retry once. The parser field keeps the result
 * of the latest load, and decodeContent reads its two streams after a successful parse.
 */
package smime;

import android.content.Context;
import android.net.Uri;

import com.garrobex.message.service.MessageValue;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.constants.SignatureStatus;

import contract.SignatureType;

import java.io.IOException;
import java.io.InputStream;

import logging.AppLogger;

import app.torriza.BaseSecureDecoder;
import app.torriza.MimeDownloader;

import renlefen.SecureEmailResultCode;

public class ClearSignedDecoder extends BaseSecureDecoder {
    /**
     * Replaced on every loadMimeStream call, so it always reflects the most recently read stream;
     * null until the first load.
     */
    private MimeSignatureParser parser;

    public ClearSignedDecoder(MessageValue message, Context context, SignatureType messageType) {
        super(message, context, EncodingType.SMIME, messageType);
    }

    private boolean parseMimeStream() {
        if (loadMimeStream(message.messageMimeUri)) {
            return true;
        }
        else if (parser != null && parser.isMimeIncomplete()) {
            AppLogger.debug("SecureEmail", "Parsing failed due to incomplete mime stream - triggering download");

            final MimeDownloader downloader = new MimeDownloader(message, context);
            // A null URI means the download did not yield a full stream, and parsing is abandoned
            // without a retry.
            String mimeUri = downloader.requestMimeDownload(5000, 120000);
            if (mimeUri == null) {
                // The full mime stream is not available at the moment
                return false;
            }

            // The full mime stream is available, try again
            if (loadMimeStream(mimeUri)) {
                return true;
            }
            else if (parser.isMimeIncomplete()) {
                AppLogger.error("SecureEmail", "Mime stream still incomplete after requesting full mime.");
                return false;
            }
        }

        AppLogger.error("SecureEmail", "Failed to parse mime stream.");
        return false;
    }

    private boolean loadMimeStream(String mimeUri) {
        try {
            // Load raw mime stream
            try (InputStream rawStream = context.getContentResolver().openInputStream(Uri.parse(mimeUri))) {
                AppLogger.debug("SecureEmail", "Loading stream for message mime uri: " + mimeUri);
                // A fresh parser per load keeps isMimeIncomplete from reporting the state of an
                // earlier, shorter stream.
                parser = new MimeSignatureParser();
                return parser.parse(rawStream);
            }

        } catch (IOException e) {
            AppLogger.exception("SecureEmail", e, "Exception during mime parsing");
        }

        // Reached only when the stream could not be opened or read; a parse that fails without an
        // exception returns from inside the try block.
        return false;
    }

    @Override
    protected Uri decodeContent()
    {
        if (!parseMimeStream()) {
            // Parsing failed, clear signed messages do not require any further processing, return error
            AppLogger.error("SecureEmail", "Signature verification failed in parsing mime message.");
            // Every parse failure is recorded with this result code, whether or not a download was
            // involved.
            return saveDecodedInfo(SecureEmailResultCode.UNABLE_TO_DOWNLOAD_ATTACHMENT.getCode());
        }

        int result = decodeClearSigned(parser.getMessageStream(), parser.getSignatureStream());

        SecureEmailResultCode resultCode = SecureEmailResultCode.SUCCESS;
        // The success code is saved before the checks below, so the value returned by
        // decodeClearSigned and the signature status affect only the log lines, not the code
        // passed to saveDecodedInfo.
        Uri decodedUri = saveDecodedInfo(resultCode.getCode());
        if (result != resultCode.getCode()) {
            AppLogger.error("SecureEmail", "Clear-signed message decode failed; result: " + result);
        }
        else if (decodedInfo.signatureStatus != SignatureStatus.VERIFY_SUCCESS.value()) {
            AppLogger.info("SecureEmail", "Signature verification failed; status: " + decodedInfo.signatureStatus);
        }

        return decodedUri;
    }
}
