/*
 * Turns the content at a URI, an .eml or .msg attachment, into a MessageValue and stores it when
 * an account is known. convertUriRequest and convertContent both call buildMessageValue. That
 * method reads the bytes and refines the mime type in getMimeInfo, assigns the attachments folder
 * and parses by type in validateMimeAttachment, and writes an HTML body to a temp file for
 * messages without an account. convertUriRequest then builds and commits an operation batch when
 * the account id is positive, or returns the unsaved value in the bundle. Failures are reported
 * through the ServiceResult code and message, and one static timer is shared by all calls.
 */
package app.account.setup;

import android.content.ContentProviderResult;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import app.calllog.AttachmentUtilities;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import app.device2.BuildFlags;
import app.torrarel.MessageUtils;
import app.torrarel.MimeParser;
import app.renlefen.SecureEmailHelper;
import app.renlefen.SecureMessageProcessor;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.ServiceResult;
import crypto.OperationBatch;
import folder.util.FolderUtils;
import io.util.IOUtils;
import mail.message.MimePart;
import parse.ContentSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Converts an attached message (.eml or .msg) into a MessageValue.
 */
public final class MimeMessageImporter {

    private static final String TAG = "EmlUtils";

    /**
     * Signature of a compound (OLE) file, as used by .msg files.
     */
    private static final byte[] compoundFileSignature = {-48, -49, 17, -32, -95, -79, 26, -31};

    /**
     * Holds the attachment bytes twice: as a String for MimeParser and MessageUtils, and as a
     * stream for MimePart or ContentSource.
     */
    private static class ParsedMimeInfo {

        final long accountId;
        final String mimeType;
        final String content;
        final InputStream stream;

        ParsedMimeInfo(long accountId, String mimeType, final String content,
                       final InputStream stream) {
            this.accountId = accountId;
            this.mimeType = mimeType;
            this.content = content;
            this.stream = stream;
        }
    }

    /**
     * Logs elapsed times: markStart sets the base for logTotal and markStep the base for logStep,
     * so each logStep must follow its own markStep.
     */
    private static class PerfTimer {

        private long startTime;
        private long stepStart;

        void logTotal() {
            Logger2.info(TAG, "PERF convertContentToMessageValue TOTAL: %d ms", System
                    .currentTimeMillis
                            () - startTime);
        }

        void logStep(String step) {
            Logger2.info(TAG, "PERF convertContentToMessageValue %s took: %d ms", step, System
                    .currentTimeMillis() - stepStart);
        }

        void markStep() {
            stepStart = System.currentTimeMillis();
        }

        void markStart() {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Static, so every conversion in the process reads and resets the same start times.
     */
    private static final PerfTimer timer = new PerfTimer();

    /**
     * Looks at the first bytes of the content to refine the given mime type.
     *
     * @return our own interpretation of the mime type from the file contents.
     */
    private static String detectMimeType(final Context context, final Uri uri,
                                         final String mimeType)
    {
        // try-with-resources closes the stream; a null stream or any exception falls through to
        // returning mimeType unchanged.
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {

            if (null != is) {
                // check against the compound stream for office documents
                final byte[] signature = new byte[8];
                // If fewer than eight bytes arrive, the unread slots stay zero and the content
                // counts as binary below.
                is.read(signature);

                // A matching compound signature also falls through and keeps the given type.
                if (!Arrays.equals(compoundFileSignature, signature)) {

                    // now check to see if all the characters in the first 8 bytes are printable
                    // if not.. it's binary.
                    boolean allText = true;
                    for (byte signatureByte : signature) {
                        // Java bytes are signed, so any byte with the high bit set is negative
                        // and, like zero, marks the content as binary.
                        if (signatureByte > 127 || signatureByte <= 0) {
                            allText = false;
                            break;
                        }
                    }

                    // Eight text bytes are treated as a plain .eml; anything else is treated as
                    // opaque binary, which validateMimeAttachment rejects as an invalid type.
                    if (allText) {
                        return "message/rfc822";
                    }

                    return "application/octet-stream";
                }
            }
        } catch (Exception ex) {
            Logger2.warnThrowable(TAG, ex, "exception caught while " + "opening input stream");
        }

        // default is to use the mime type.
        return mimeType;
    }

    private static void cleanTempFiles(final Context context) {

        try {
            final File tempDir = AttachmentUtilities.getTempDirectory(context);
            if (null == tempDir) {
                Logger2.error(BuildFlags.TAG, "null tempDir!");
                return;
            }

            // listFiles returns null when the directory cannot be listed, which skips the loop.
            final File[] tempFileList = tempDir.listFiles();
            if (null != tempFileList) {
                for (File file : tempFileList) {
                    final String mimeType = AttachmentUtilities
                            .resolveMimeType(file.getName(), "");
                    // Only files whose name resolves to an email mime type are removed; other temp
                    // files stay.
                    if (AttachmentUtilities.isEmailMimeType(mimeType)) {
                        file.delete();
                    }
                }
            }

        } catch (Exception ex) {
            Logger2.errorThrowable(TAG, ex, "Temp file is not cleaned up");
        }
    }

    /**
     * Delete all folder records of type 24.
     */
    private static void deleteSecureAttachmentRecords(final Context context) {
        context.getContentResolver().delete(FolderContract.FolderColumns.folderNotifyUri,
                "type=?", new String[]{Integer.toString(24)});
    }

    /**
     * Delete the type 24 folder records and the temporary email files.
     */
    public static void purgeStaleData(final Context context) {
        // deleteSecureAttachmentRecords runs first and is not wrapped, so an exception there
        // leaves the temp files in place; failures inside cleanTempFiles are only logged.
        deleteSecureAttachmentRecords(context);
        cleanTempFiles(context);
    }

    private static boolean validateMimeAttachment(final Context context,
                                                  final ServiceResult result,
                                                  final ParsedMimeInfo mimeInfo,
                                                  final MessageValue value)
    {

        // Returns true when the attachment cannot be used, after filling the result; false means
        // value is ready.
        timer.markStep();

        value.setAccountId(mimeInfo.accountId);

        final long attachmentFolderId = FolderUtils
                .getOrCreateAttachmentsFolder(context, mimeInfo.accountId);

        // Uses the same 24 that deleteSecureAttachmentRecords matches when purging.
        value.setFolderId(attachmentFolderId, 24L);

        // Only message/rfc822 and application/msg are accepted; application/octet-stream from
        // detectMimeType and any other type give code 1.
        if ("message/rfc822".equals(mimeInfo.mimeType)) {
            final boolean secureEmailSuccessful = parseSecureEmail(context, mimeInfo, value);

            // parseSecureEmail fails only for a secure message without an account id; the class is
            // then cleared and code 2 is set.
            if (!secureEmailSuccessful) {
                value.messageClass = null;
                setResult(result, 2, "Secure .eml attachment not associated " +
                        "" + "to an account... not supported.");
                return true;
            }

        }
        else if ("application/msg".equals(mimeInfo.mimeType)) {
            MessageStore.fillMessageFromParsed(context, value, new ContentSource(mimeInfo.stream));

            // .msg content is parsed first and refused afterwards if its class is S/MIME.
            if (MessageClassUtil.isSmimeType(value.messageClass)) {
                value.messageClass = null;
                setResult(result, 2, "Secure msg Attachments not yet " +
                        "supported.");
                return true;
            }
        }
        else {
            setResult(result, 1, "Invalid mime type.");
            return true;
        }

        timer.logStep("COLLECTING");
        return false;
    }

    private static int persistOperations(final Context context, final OperationBatch operations) {

        try {
            final ContentProviderResult[] batchResults = MessageStore
                    .commitOperations(context, MessageContract.authority, operations.getOperations
                            ());

            // The new id is the last path segment of the first result's URI; an empty result
            // array, a non-numeric segment or a commit error all give -1.
            if (batchResults.length > 0) {
                final Uri receivedMessageUri = batchResults[0].uri;
                final String lastSegment = receivedMessageUri.getLastPathSegment();
                return Integer.parseInt(lastSegment);
            }
        }
        catch (Exception error) {
            Logger2.warnThrowable(TAG, error, "Exception commiting operations");
        }

        return -1;
    }

    /**
     * Given mime content convert it to a message and persist it when an account is known. Sets
     * the result code on success and an error on the ServiceResult on failure.
     *
     * @param parameters request parameters
     * @param result     the result to fill in case of errors
     */
    public static Bundle convertUriRequest(final Context context, final Bundle parameters,
                                           final ServiceResult result)
    {
        // Resets the shared timer's total; later markStep calls reset only the step time.
        timer.markStart();

        final Bundle bundle = new Bundle();
        final MessageValue value = buildMessageValue(context, parameters, result);

        // null means buildMessageValue already filled result with the error.
        if (value == null) {
            return null;
        }

        // Only a positive account id persists; an id of 0 or below returns the value itself under
        // the converted-message key.
        if (value.accountId > 0L) {
            timer.markStep();

            // we have an account id, persist the message
            final OperationBatch operations = buildOperations(context, value);

            final int messageId = persistOperations(context, operations);
            // A negative id gives code 2, and the bundle comes back without message_id.
            if (messageId < 0) {
                // Error
                setResult(result, 2,
                        "Failed to persist mime message");
            }
            else {
                // The stored id is copied into value before SecureMessageProcessor sees it.
                value.id = messageId;
                SecureMessageProcessor.processMessage(context, value);
                result.setResultCode(0);
                bundle.putInt("message_id", messageId);
            }

            timer.logStep("PERSISTING");
        }
        else {
            // No account... return the converted message instance.
            bundle.putParcelable("com.garrobex.bundle.extra.PIM_EXTRA_CONVERTED_MESSAGE", value);
        }

        timer.logTotal();
        return bundle;
    }

    private static boolean parseSecureEmail(final Context context, final ParsedMimeInfo mimeInfo,
                                            final MessageValue value)
    {
        // MimePart reads mimeInfo.stream; the String form of the same bytes feeds MimeParser
        // below.
        final MimePart attachmentMP = new MimePart(mimeInfo.stream, false);
        final String[] smimeHeaders = attachmentMP.getHeader("Content-Type");
        MessageStore.saveSentMessage(context, value, attachmentMP);
        final Integer messageClass = SecureEmailHelper.getSecurityType(smimeHeaders);
        value.setMessageClass(messageClass);

        // A null class skips the secure parsing and goes straight to the empty body.
        if (messageClass != null) {

            // A secure message needs an account id; 0 passes this check, and only negative ids
            // fail.
            if (value.accountId < 0L) {
                Logger2.warn(TAG, "Secure message parsing requires an accountId to persist.");
                return false;
            }

            value.setRemoteId("no-remote-id");

            // Attachments are cleared before the full MIME content is parsed again.
            value.clearAttachments();
            MimeParser.parseMessageMime(context, value, mimeInfo.content);

            MessageUtils.storeMimeString(context, value, mimeInfo.content, value.accountId,
                    false);
        }

        // Attach an empty body to the message
        final MessageBodyValue body = new MessageBodyValue();

        // An empty body of type 0 is added on every successful path, secure or not.
        body.type = 0;
        value.addBody(body);

        timer.logStep("COLLECTING");
        return true;
    }

    private static MessageValue buildMessageValue(final Context context, final Bundle parameters,
                                                  final ServiceResult result)
    {
        final Uri contentUri = Uri.parse(parameters.getString("uri"));
        // -1 means no account was passed, which triggers inference from the URI.
        long accountId = parameters.getLong("account_id", -1L);

        if (accountId < 0L) {
            Logger2.warn(TAG, "AccountId not provided attempting to infer the account from the uri");
            accountId = AttachmentUtilities.getAccountIdFromUri(contentUri);

            if (accountId < 0L) {
                Logger2.warn(TAG, "Unable to determine accountId from URI... Message won't be " + "persisted");
            }
        }

        // Runs outside the try below, so the exception getMimeInfo raises for an unreadable URI
        // reaches the caller instead of becoming a code 2 result.
        final ParsedMimeInfo mimeInfo = getMimeInfo(context, contentUri, accountId);
        final MessageValue value = new MessageValue();

        try {
            final boolean failed = validateMimeAttachment(context, result, mimeInfo, value);

            if (failed) {
                return null;
            }

            // Set only after validation succeeded.
            value.setLoadedState(281474976710656L);

            // Messages without an account are not stored, so their body is written to a temp file
            // that the returned value points to.
            if (value.accountId < 0L) {
                saveBodyToFile(context, contentUri, value);
            }
        }
        catch (Throwable error) {
            // Any parse error, including one from saveBodyToFile, becomes code 2 and a null
            // return.
            Logger2.warnThrowable(TAG, error, "Failed to parse mime message");
            setResult(result, 2, "Failed to parse mime message");
            return null;
        }

        return value;
    }

    private static ParsedMimeInfo getMimeInfo(final Context context, final Uri contentUri,
                                              long accountId)
    {
        timer.markStep();

        final String typeByUri = AttachmentUtilities.getMimeType(context, contentUri);
        String mimeType;

        try {
            byte[] bytes;

            // Only content the provider labels application/msg is sniffed; other types are used as
            // reported.
            if ("application/msg".equals(typeByUri)) {
                mimeType = detectMimeType(context, contentUri, typeByUri);
            }
            else {
                mimeType = typeByUri;
            }

            try (InputStream in = context.getContentResolver().openInputStream(contentUri)) {
                bytes = IOUtils.toByteArray(in);
            }
            // Decodes with the platform default charset; the same bytes back both the String and
            // the stream.
            String content = new String(bytes);
            final InputStream stream = new ByteArrayInputStream(bytes);
            timer.logStep("getMimeInfo");
            return new ParsedMimeInfo(accountId, mimeType, content, stream);
        }
        catch (IOException error) {
            Logger2.warnThrowable(TAG, error, "Failed to open email attachment");
            // sneakyThrow raises the checked RemoteException without a throws clause; the throw
            // keyword only satisfies the compiler, since the call never returns.
            throw sneakyThrow(new RemoteException("Failed to open email attachment"));
        }
    }

    private static OperationBatch buildOperations(final Context context, final MessageValue value) {
        timer.markStep();

        final OperationBatch operations = new OperationBatch();

        // Imported messages are marked read before their operations are built.
        value.setRead(true);
        MessageStore.buildMessageOperations(context, value, operations, true);
        operations.addDeleteUriNoCheck(MessageContract.MessageTable.contentUri);

        timer.logStep("getOperationsForMessage");
        return operations;
    }

    /**
     * @param uri     the uri to convert to a message
     * @param result  return result
     */
    public static MessageValue convertContent(final Context context, final String uri,
                                              final ServiceResult result) {

        timer.markStart();

        // Uses the same key convertUriRequest reads but no account id, so the account is inferred
        // from the URI; nothing is persisted here.
        final Bundle parameters = new Bundle();
        parameters.putString("uri", uri);
        final MessageValue value = buildMessageValue(context, parameters, result);
        timer.logTotal();
        return value;
    }

    private static void saveBodyToFile(final Context context, final Uri uri, final MessageValue
            val) throws IOException
    {
        timer.markStep();
        MessageBodyValue body;

        // An existing first body is updated in place; otherwise a new one is added at the end.
        if (val.getBodies().size() > 0) {
            body = val.getBodies().get(0);
        }
        else {
            body = new MessageBodyValue();
        }

        // tempText is taken as ready HTML; otherwise transientText, or an empty string, is
        // converted with Html.toHtml.
        String html = val.tempText;

        if (html == null) {
            // If we have some transient text then get the HTML from it
            if (val.transientText != null) {
                Spanned spanned = new SpannedString(val.transientText);
                html = Html.toHtml(spanned);
            }
            else {
                Spanned spanned = new SpannedString("");
                html = Html.toHtml(spanned);
            }
        }

        // Save this HTML to a file
        final Uri bodyContentUri = AttachmentUtilities
                .buildTempUri("body_" + uri.hashCode());

        // The file name comes from the source URI's hash code, so converting the same URI again
        // rewrites the same file.
        try (OutputStream os = context.getContentResolver()
                .openOutputStream(bodyContentUri);)
        {
            IOUtils.writeString(html, os);
        }

        // Fill in uri to body in MessageBodyValue
        body.messageBodyUri = bodyContentUri.toString();
        body.type = 0;

        if (val.getBodies().size() == 0) {
            val.addBody(body);
        }

        timer.logStep("SAVE_BODY_FOR_MESSAGE");
    }

    /**
     * Store the result and error message in the service result.
     *
     * @param result To hold the result and error message.
     * @param code   Error code.
     * @param msg    Error message.
     */
    private static void setResult(final ServiceResult result, final int code, final String msg) {
        result.setResultCode(code);
        result.setMessage(msg);
    }

    /**
     * Throws the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
            throws T {
        // Erasure makes the cast unchecked, so T is inferred as RuntimeException at the call site
        // and the checked exception escapes undeclared.
        throw (T) thrown;
    }

}
