package app.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.galsarel.provider.AttachmentContract;
import app.common.AppLogger;
import app.device2.BuildFlags;
import app.message.Attachment;

import io.util.FileNameUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Attachments are stored under a per-account "<accountId>.db_att" path (raw and thumbnail URIs) or
 * as temporary files under the cache directory.
 */
public class AttachmentUtilities {

    /**
     * Match codes are 3 for raw URIs, 4 for thumbnail URIs and 2 for a single-segment temporary
     * name. getAttachmentFile switches on these values.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // <accountId>/<name>/RAW -> raw attachment file
        // <accountId>/<name>/THUMBNAIL/#/# -> thumbnail of attachment file
        // <name> -> temporary file
        uriMatcher.addURI("com.garrobex.attachment.provider",
                "#/*/RAW", 3); // DataUri
        uriMatcher.addURI("com.garrobex.attachment.provider",
                "#/*/THUMBNAIL/#/#", 4); // DataUri
        uriMatcher.addURI("com.garrobex.attachment.provider",
                "*", 2); // temporary file
    }

    @SneakyThrows
    public static long copyStream(InputStream in, OutputStream out) {
        long startTime = SystemClock.elapsedRealtime();
        byte[] buffer = new byte[65536];
        int len;
        long bytesCopied = 0;
        try {
            while ((len = in.read(buffer)) > 0) {
                bytesCopied += len;
                out.write(buffer, 0, len);
                // The elapsed time is checked only between chunks, so one blocking read is never
                // cut short. The limit is 60 * 60 * 1000 = 3,600,000 ms, one hour.
                if (SystemClock.elapsedRealtime() - startTime > 60 * 60 * 1000) {
                    AppLogger.error(BuildFlags.TAG,
                            "Timed out reading attachment data");
                    return -1L;
                }
            }
            return bytesCopied;
        } finally {
            // The nested finally blocks make sure the output is still flushed and closed if
            // closing the input throws, and closed if flushing throws.
            try {
                in.close();
            } finally {
                try {
                    out.flush();
                } finally {
                    out.close();
                }
            }
        }
    }

    /**
     * Return the account ID for the attachment referenced by the given URI.
     *
     * @param contentUri the content URI for an attachment
     * @return the account ID for the attachment referenced by the URI
     * @throws IllegalArgumentException if the account ID could not be parsed
     */
    public static long getAccountIdFromUri(Uri contentUri) {

        final List<String> segments = contentUri.getPathSegments();

        if (segments.size() >= 2) {
            // The account ID is the first path segment when the URI has at least two segments.
            return parseAccountId(segments, contentUri);
        }

        final String fileName = contentUri.getLastPathSegment();
        if (fileName == null) {
            throw new IllegalArgumentException(
                    "Failed to parse account ID from URI: " + contentUri);
        }

        // Otherwise parse the account ID out of the file name, which has four parts separated by underscores.
        final String[] parts = fileName.split("_", 4);
        // The name must have four underscore parts, as in "TMP_-81_7_a.pdf", which gives
        // account 7. An attachment name that itself contains an underscore stays in the fourth part.
        if (parts.length != 4) {
            throw new IllegalArgumentException(
                    "Less than 4 parts of filename for URI:" + contentUri);
        }
        // Parsing the third part as the account ID.
        try {
            return Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Failed to parse account ID from URI: " + contentUri);
        }
    }

    public static Uri buildRawAttachmentUri(long mAccountId, String mAttachmentFileName) {
        return AttachmentContract.attachmentUri.buildUpon()
                .appendPath(Long.toString(mAccountId))
                .appendPath(makeSafeName(mAttachmentFileName))
                .appendPath("RAW").build();
    }

    public static Uri buildTempUri(String att) {
        return AttachmentContract.attachmentUri.buildUpon()
                .appendPath("TMP_" + makeSafeName(att))
                .build();
    }

    /**
     * Gives "TMP_<random>_<id>_<att>" with att left as it is. The random int may be negative.
     */
    public static Uri buildUniqueTempUri(String att, long id) {
        return AttachmentContract.attachmentUri.buildUpon().appendPath(
                "TMP_" + random.nextInt() + "_"
                        + id + "_" + att).build();
    }

    public static File getAttachmentDbFile(Context context, long accountId) {
        return context.getDatabasePath(accountId + ".db_att");
    }

    /**
     * Returns null when the URI matches no pattern or its name segment resolves outside the base
     * directory.
     */
    public static File getAttachmentFile(Context context, Uri uri) {

        List<String> segments = uri.getPathSegments();
        int match = uriMatcher.match(uri);
        switch (match) {

            case 3: // DataUri
            case 4: // DataUri
                long accountId = parseAccountId(segments, uri);
                // Thumbnail URIs resolve to the same file as the raw one, because only segment 1
                // is used.
                return childFile(getAttachmentDbFile(context, accountId), segments.get(1));

            case 2: // Temp
                return childFile(getTempDirectory(context), segments.get(0));
        }
        return null;

    }

    private static File childFile(File base, String name) {
        File file = new File(base, name);
        try {
            String basePath = base.getCanonicalPath();
            // The separator is appended so that a sibling such as "base2" does not count as inside
            // "base". Canonical paths resolve "..", so a name that climbs out is rejected.
            if (file.getCanonicalPath().startsWith(basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            AppLogger.error(BuildFlags.TAG, "Unable to resolve attachment path");
        }
        return null;
    }

    /**
     * Get the MIME type of the content at {@link Uri} using {@link android.content.ContentResolver}.
     *
     * @param uri content uri
     * @return the type reported by the content resolver, or null
     */
    public static String getMimeType(Context context, Uri uri) {
        return context.getContentResolver().getType(uri);
    }

    /**
     * Converts an attachment content URI to its canonical (raw) form.
     *
     * @param uri An attachment content URI.
     * @return A new uri in canonical (raw) format.
     */
    public static Uri toRawUri(Uri uri) {
        // For "5/doc_12/THUMBNAIL/64/64" this gives "5/doc_12/RAW". Everything after the second
        // segment is dropped.
        final List<String> segments = uri.getPathSegments();
        final long accountId = parseAccountId(segments, uri);
        final String destination = segments.get(1);
        return AttachmentContract.attachmentUri.buildUpon().appendPath(
                Long.toString(accountId)).appendPath(destination).appendPath(
                "RAW").build();
    }

    private static final Random random = new Random();

    private static final Map<String, String> mimeByExtension = new HashMap<>();
    private static final Map<String, String> extensionByMime = new HashMap<>();

    static {
        mimeByExtension.put("msg", "application/msg");
        mimeByExtension.put("eml", "message/rfc822");
        mimeByExtension.put("csv", "text/csv");
        mimeByExtension.put("docm", "application/vnd.ms-word.document.macroenabled.12");
        mimeByExtension.put("dotm", "application/vnd.ms-word.template.macroenabled.12");
        mimeByExtension.put("xlsm", "application/vnd.ms-excel.sheet.macroenabled.12");
        mimeByExtension.put("xltm", "application/vnd.ms-excel.template.macroenabled.12");
        mimeByExtension.put("xlam", "application/vnd.ms-excel.addin.macroenabled.12");
        mimeByExtension.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroenabled.12");
        mimeByExtension.put("pptm", "application/vnd.ms-powerpoint.presentation.macroenabled.12");
        mimeByExtension.put("potm", "application/vnd.ms-powerpoint.template.macroenabled.12");
        mimeByExtension.put("ppam", "application/vnd.ms-powerpoint.addin.macroenabled.12");
        mimeByExtension.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroenabled.12");
        mimeByExtension.put("stf", "application/octet-stream");
        mimeByExtension.put("kdbx", "application/x-kdbx");
        mimeByExtension.put("kdb", "application/x-kdb");

        extensionByMime.put("application/msg", "msg");
        extensionByMime.put("message/rfc822", "eml");
        extensionByMime.put("text/csv", "csv");
        extensionByMime.put("application/vnd.ms-word.document.macroenabled.12", "docm");
        extensionByMime.put("application/vnd.ms-word.template.macroenabled.12", "dotm");
        extensionByMime.put("application/vnd.ms-excel.sheet.macroenabled.12", "xlsm");
        extensionByMime.put("application/vnd.ms-excel.template.macroenabled.12", "xltm");
        extensionByMime.put("application/vnd.ms-excel.addin.macroenabled.12", "xlam");
        extensionByMime.put("application/vnd.ms-excel.sheet.binary.macroenabled.12", "xlsb");
        extensionByMime.put("application/vnd.ms-powerpoint.presentation.macroenabled.12", "pptm");
        extensionByMime.put("application/vnd.ms-powerpoint.template.macroenabled.12", "potm");
        extensionByMime.put("application/vnd.ms-powerpoint.addin.macroenabled.12", "ppam");
        extensionByMime.put("application/vnd.ms-powerpoint.slideshow.macroenabled.12", "ppsm");
        extensionByMime.put("application/x-kdbx", "kdbx");
        extensionByMime.put("application/x-kdb", "kdb");
    }

    /**
     * Appends the known extension for the content type to the display name,
     * unless the name already ends with it.
     */
    public static String appendExtension(String displayName, String contentType) {
        // Lookup is an exact, case-sensitive key match. ("report", "text/csv") gives "report.csv",
        // and "report.csv" stays unchanged. A null displayName throws when the type is known.
        String extension = extensionByMime.get(contentType);
        if (extension != null) {
            extension = "." + extension;
            if (!displayName.endsWith(extension)) {
                displayName += extension;
            }
        }
        return displayName;
    }

    public static File getTempDirectory(Context context) {
        return new File(context.getCacheDir(), "tempAttachments");
    }

    /**
     * The order is: the local table, then MimeTypeMap, then hintType, then "application/" plus the
     * key. The lookups use the lower-cased name from FileNameUtils.getName. The result is always
     * lower case, and it is never empty.
     */
    public static String resolveMimeType(final String filename, final String hintType) {

        final String name = FileNameUtils.getName(filename);
        String mimeType = hintType;

        if (!TextUtils.isEmpty(name)) {

            final String ext = name.toLowerCase(Locale.US);

            // try known mime first
            mimeType = mimeByExtension.get(ext);

            if (mimeType == null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                // An empty hint or "application/octet-stream" adds nothing, so a made-up
                // "application/<key>" type is used instead.
                if (mimeType == null) {
                    if (TextUtils.isEmpty(hintType) || "application/octet-stream"
                            .equalsIgnoreCase(hintType)) {
                        mimeType = "application/" + ext;
                    } else {
                        mimeType = hintType;
                    }
                }
            }
        }

        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }

        return mimeType.toLowerCase(Locale.US);

    }

    public static boolean isEmailMimeType(String mime) {
        return "message/rfc822".equals(mime) || "application/msg".equals(mime);
    }

    public static boolean matchesWildcard(final String value, final String wildcardTarget) {
        return Pattern
                .compile(wildcardTarget.replaceAll("\\*", "\\.\\*"), Pattern.CASE_INSENSITIVE)
                .matcher(value).matches();
    }

    /**
     * The first segment must be a decimal long. Fewer than two segments, or a non-numeric first
     * segment, throws IllegalArgumentException.
     */
    private static long parseAccountId(final List<String> segments, final Uri uri) {

        if (segments.size() < 2) {
            throw new IllegalArgumentException("Less than 2 segments in URI: " + uri);
        }

        try {
            return Long.parseLong(segments.get(0));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Failed to parse account ID from URI: " + uri);
        }

    }

    /**
     * "my file.pdf" becomes "myfilepdf_<random int>". A null name, or one with no letters or
     * digits, becomes "ATT_<random int>". Each call gives a new suffix.
     */
    private static String makeSafeName(String pName) {

        // only letters and digits are kept in the file name
        String fname = pName != null ? pName.replaceAll("[^a-zA-Z0-9]+", "") : null;
        if (TextUtils.isEmpty(fname)) {
            fname = "ATT";
        }
        return fname + "_" + random.nextInt();

    }

    /**
     * Write an Attachment to the file system
     *
     * @param context    {@link Context}
     * @param attachment {@link Attachment} to write
     * @param inStream   the attachment data
     * @return the data uri written to
     */
    @SneakyThrows
    public static String writeAttachment(Context context, Attachment attachment,
            InputStream inStream) {

        // An id of -1 means the attachment has no id yet, so its name is used instead.
        String attIdStr =
                attachment.id == -1 ? attachment.name : String.valueOf(attachment.id);

        AppLogger.verbose(BuildFlags.TAG,
                "writeAttachment - att.mId : %d  attIdStr : %s  att.mDataUri : %s",
                attachment.id, attIdStr, attachment.uri);

        if (attachment.uri != null && !attachment.uri.equals("")) {
            AppLogger.verbose(BuildFlags.TAG,
                    "writeAttachment - ***WARNING*** - mDataUri isn't null, so we may be orphaning : %s",
                    attachment.uri);
        }

        Uri unifiedUri;
        final long accountId = attachment.accountId;
        ContentResolver resolver = context.getContentResolver();
        int tries = 0;

        // Each pass builds a new URI, and every builder adds a fresh random int, so a name
        // collision is retried under a different name. This allows at most 10 attempts.
        while (tries < 10) {
            if (attachment.reserved == 2) {
                // write to a temporary file
                if (attachment.name != null) {
                    unifiedUri = buildUniqueTempUri(attachment.name, attachment.accountId);
                } else {
                    unifiedUri = buildTempUri(attIdStr);
                }
            } else {
                unifiedUri = buildRawAttachmentUri(accountId, attIdStr);
            }
            // openOutputStream is evaluated before copyStream starts, so a collision fails before
            // any input is read and the same stream can be reused on the next try. If the copy
            // times out, an IOException is thrown.
            try {
                AppLogger.verbose(BuildFlags.TAG,
                        "writeAttachment - att.mId : %d  writing a new file to : %s",
                        attachment.id, unifiedUri.toString());

                // throws FNFE if file already exists
                attachment.size = AttachmentUtilities
                        .copyStream(inStream,
                                resolver.openOutputStream(unifiedUri));
                if (attachment.size == -1) {
                    throw new IOException("Attachment copy did not complete");
                }
                return unifiedUri.toString();
            } catch (FileNotFoundException fnfe) {
                // Only a FileNotFoundException whose message is exactly "File already exists" is
                // retried. Any other one is rethrown at once.
                if (tries++ < 10) {
                    String fname = fnfe.getMessage();
                    // We have a problem here if it's another error
                    if (fname != null && fname.equals("File already exists")) {
                        continue;
                    }
                }
                // Bail out
                throw fnfe;
            }
        }

        throw new IOException(
                "Can't save attachment - exceeded 10 attempts to generate unique name");

    }

}
