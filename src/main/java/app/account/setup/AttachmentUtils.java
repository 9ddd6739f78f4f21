package app.account.setup;

import android.app.DownloadManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceCallback;
import com.garrobex.email.utils.Utility;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import app.galsarel.provider.MessageContract;
import app.calllog.AttachmentUtilities;
import app.common.Logger2;
import app.common.MailIntentService;
import app.device2.BuildFlags;
import app.message.Attachment;
import crypto.BatchOperation;
import folder.util.SyncUriBuilder;
import io.util.IOUtils;
import mail.message.MessageWriter;
import net.ixrino.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** MODIFIES: Content of Attachment Provider */
public class AttachmentUtils {

    // Constants used when selecting attachments
    public static final String[] wildcardMimeTypes = new String[] {
            "*/*"
        };
    public static final String[] imageVideoMimeTypes = new String[] {
            "image/*", "video/*"
        };

    // MIME types checked when deciding whether an attachment can be viewed
    public static final String[] acceptedMimeTypes = new String[] {
            "*/*"
        };
    public static final String[] noMimeTypes = new String[0];
    public static final String[] supportedMimeTypes = new String[] {
            "*/*"
        };
    public static final String[] unsupportedMimeTypes = new String[0];

    private static final Random random = new Random();

    private static final String LOG_TAG = MailIntentService.getTag();

    /** If attachment has no data, returns null else returns data as byte array */
    public static byte[] getContentBytes(final Attachment att) {
        String contentBytesStr = att.sync3;

        byte[] contentBytes = null;
        if (contentBytesStr != null) {
            contentBytes = contentBytesStr.getBytes();
        }
        return contentBytes;
    }

    public static String getContentId(final Attachment att) {
        return att.sync2;
    }

    /** Returns the attachment's content location */
    public static String getContentLocation(final Attachment att) {
        return att.sync1;
    }

    /**
     * Matched against the lowercased result of getFileExtension, so entries must stay lowercase.
     */
    public static final String[] blockedExtensions = new String[] {
            "ade", "adp", "bat", "chm", "cmd", "com", "cpl", "dll", "exe", "hta", "ins", "isp",
            "jse", "lib", "mde", "msc", "msp", "mst", "pif", "scr", "sct", "shb", "sys", "vb", "vbe",
            "vbs", "vxd", "wsc", "wsf", "wsh", "zip", "gz", "z", "tar", "tgz", "bz2"
    };

    public static final String[] packageExtensions = new String[] {
            "apk"
    };

    /**
     * Extract and return filename extension from the given attachment name.
     *
     * @param filename
     * @return extension
     */
    public static String getFileExtension(final String filename) {
        if (!TextUtils.isEmpty(filename)) {
            final int index = filename.lastIndexOf('.');
            if (index > 0 && index < filename.length() - 1) {
                return filename.substring(index + 1).toLowerCase();
            }
        }
        return null;
    }

    public static String getContentType(final Attachment att) {
        return att.remoteId;
    }

    /**
     * @return true if the message has an unloaded attachment that cannot be sent, false otherwise.
     */
    public static boolean hasUnloadableAttachments(final Context context, long messageId) {
        final MessageValue msg = MessageValue.loadById(context, messageId, false);
        if (msg == null) {
            return false;
        }

        final List<MessageAttachmentValue> atts = MessageAttachmentValue.getForMessage(context, messageId);
        for (MessageAttachmentValue att : atts) {
            if (attachmentExists(context, att)) {
                continue;
            }

            // Not marked for download
            if ((att.flags & 6) == 0) {
                Logger2.debug(BuildFlags.TAG, "Unloaded attachment isn't marked for download: " + att.name + ", #" + att.id);
                Account account = Account.restoreAccount(context, msg.accountId);
                // A missing account ends the scan at once, so later attachments are neither
                // checked nor cleaned up.
                if (account == null) {
                    return true;
                }

                // Keep the attachment of a forwarded message when the account supports it
                if (((msg.getState() & 0x40000000L) != 0)
                        && account.hasCapability(context, 2048L)) {
                    continue;
                }

                // Deleting the row lets the message go out without this attachment. The loop goes
                // on with the next one.
                final Uri uri = SyncUriBuilder.buildIdUri(MessageContract.AttachmentTable.CONTENT_URI, att.id, true);
                context.getContentResolver().delete(uri, null, null);
                continue;
            }

            // Clear the uri column for this attachment
            if (att.uri != null) {
                final ContentValues cv = new ContentValues();
                cv.putNull("uri");
                final Uri attUri = SyncUriBuilder.buildIdUri(MessageContract.AttachmentTable.CONTENT_URI, att.id, true);
                context.getContentResolver().update(attUri, cv, null, null);
                return true;
            }
            return true;
        }
        return false;
    }

    public static boolean hasDataUri(final Attachment att) {
        return (att != null) && (!TextUtils.isEmpty(att.cachedFile) || !TextUtils.isEmpty(att.uri));
    }

    /**
     * Checks in order: inline bytes, then the cached file, then the data uri. The first source
     * that opens wins. A stream is opened only to probe for the file and is closed at once.
     */
    public static boolean attachmentExists(final Context context, final Attachment att) {
        if (att == null) {
            return false;
        }
        final byte[] data = AttachmentUtils.getContentBytes(att);
        if (data != null) {
            return true;
        }
        // Check if the cached copy exists
        String cachedUriString = att.cachedFile;
        if (!TextUtils.isEmpty(cachedUriString)) {
            final Uri cachedUri = Uri.parse(cachedUriString);
            final InputStream in;
            try {
                in = context.getContentResolver().openInputStream(cachedUri);
                IOUtils.closeQuietly(in);
                return true;
            } catch (final FileNotFoundException cachedE) {
                Logger2.warnWithCause(BuildFlags.TAG, cachedE, "not able to open cached file");
            }
        }
        String dataUri = att.uri;
        if (TextUtils.isEmpty(dataUri)) {
            return false;
        }
        try {
            final Uri dataFileUri = Uri.parse(dataUri);
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(dataFileUri);
                IOUtils.closeQuietly(in);
                return true;
            } catch (FileNotFoundException e) {
                return false;
            }
        } catch (RuntimeException e) {
            Logger2.warn(BuildFlags.TAG, "attachmentExists RuntimeException=%s", e);
            return false;
        }
    }

    public static long getFileLastModified(final Context context, final Uri uri) {
        return AttachmentUtilities.getAttachmentFile( context, uri).lastModified();
    }

    /**
     * Loaded means flag 1 is set and sync3 is non-empty. The flag alone is not enough.
     */
    public static boolean isContentLoaded(final Attachment att) {
        return (att != null) && att.hasFlag(1)
                && !TextUtils.isEmpty(att.sync3);
    }

    // See if the PackageManager is able to handle this attachment.
    public static boolean canViewAttachment(Context context, Attachment attachment) {
        // Check the type is supported
        String contentType = AttachmentUtilities.resolveMimeType( attachment.name, attachment.mimeType);
        // noMimeTypes is empty, so only acceptedMimeTypes can reject a type here.
        if (!MessageWriter.matchesMimeType(contentType, acceptedMimeTypes) ||
                MessageWriter.matchesMimeType(contentType, noMimeTypes)) {
            return false;
        }

        // Check blocked list
        String extension = getFileExtension(attachment.name);
        if (!TextUtils.isEmpty(extension) && Utility.arrayContains(blockedExtensions, extension)) {
            return false;
        }

        if ((attachment.flags & 0x200) != 0) {
            return false;
        }

        extension = getFileExtension(attachment.name);
        if (!TextUtils.isEmpty(extension) && Utility.arrayContains(packageExtensions, extension)) {
            return false;
        }

        // Large attachments are only viewed over Wi-Fi
        if (attachment.size > 5242880L && NetworkUtils.getActiveTransport(context)
                != ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        // The raw attachment uri is what a viewer would receive, so the read-uri grant is added to
        // the query intent as well.
        final Uri uri = AttachmentUtilities.buildRawAttachmentUri( attachment.accountId, String.valueOf(attachment.id));
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, contentType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        final List<ResolveInfo> resInfoList =
                context.getPackageManager().queryIntentActivities(intent, 0);
        return !resInfoList.isEmpty();
    }

    /**
     * The random suffix keeps separate cache entries for the same name apart. It can be negative,
     * e.g. "doc.pdf_-1843", and uniqueness is not checked.
     */
    public static Uri generateCacheUri(final Attachment att) {
        final Uri baseUri = att.getItemUri();
        return Uri.withAppendedPath(baseUri, att.name + "_" + random.nextInt());
    }

    public static void saveUserAttachment(final Context context, final InputStream stream,
            final Attachment att, final boolean update) {
        // The update flag travels as the "user_action" query parameter with the value "true" or
        // "false".
        saveMessageAttachment(context, stream, att, att.getBaseUri().buildUpon()
                .appendQueryParameter("user_action", String.valueOf(update))
                .build());
    }

    /**
     * Always writes the row. On success it sets state 3 with the new size and uri. On an
     * IOException it sets only state 1, leaving the stored size and uri as they were.
     */
    public static void saveMessageAttachment(final Context context, final InputStream stream,
            final Attachment att, final Uri uri) {

        Logger2.verbose( BuildFlags.TAG, "saveMessageAttachment -  mDataUri : %s  att Id : %d" , att.uri ,att.id );

        if (isPackageArchive(att)) {
            att.reserved = 1;
        }

        final Uri attachmentUri = ContentUris.withAppendedId(uri, att.id);
        final ContentResolver contentResolver = context.getContentResolver();
        final ContentValues values = new ContentValues(3);
        try {
            // Reserved values 0 and 2 go to the app cache. Any other value goes to the public
            // Downloads directory, which needs mounted external storage.
            if (att.reserved == 0 || att.reserved == 2) {
                Logger2.debug( BuildFlags.TAG, "saveMessageAttachment - to CACHE or TEMP");
                // Save it to the cache.
                att.uri = AttachmentUtilities.writeAttachment( context, att, stream);
            } else {
                if (!Utility.isExternalStorageMounted()) {
                    Logger2.warn(BuildFlags.TAG, "Trying to save an attachment without external storage?");
                    throw new IOException();
                }
                Logger2.debug( BuildFlags.TAG, "saveMessageAttachment - to External Storage");
                // Save it to downloads.
                att.uri = saveToDownloads( context, att, stream);
            }

            values.put( "size", att.size);
            values.put( "uri", att.uri);
            values.put("state", 3);
        } catch (final IOException e) {
            values.put("state", 1);
        }
        contentResolver.update(attachmentUri, values, null, null);
    }

    // Whether the attachment handling requires us to download the attachment
    // prior to sending the message
    public static boolean needsDownloadBeforeSend(Context context, long messageId) {
        // Every attachment is checked even after a match, so each one needing a download gets
        // logged.
        boolean needs = false;

        final List<MessageAttachmentValue> atts = MessageAttachmentValue.getForMessage(context, messageId);
        for (final MessageAttachmentValue att : atts) {
            if (!hasDataUri(att) && !isContentLoaded(att)) {
                // Requires us to download the attachment
                Logger2.info(BuildFlags.TAG, "Prior to sending message id:%s we need to download attachment id:%s",
                        messageId, att.id);
                needs = true;
            }
        }

        return needs;
    }

    /**
     * A null name is rejected because the file name in Downloads comes from it. createUniqueFile
     * keeps an existing download from being overwritten. The stored size becomes the number of
     * bytes copied.
     */
    private static String saveToDownloads(final Context context, final Attachment att,
            final InputStream in) throws IOException {
        if (att.name == null) {
            Logger2.warn(BuildFlags.TAG, "Trying to save an attachment with no name");
            throw new IOException("Can't save an attachment with no name");
        }
        final File downloads =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        final File file = Utility.createUniqueFile(downloads, att.name);
        final long copied = AttachmentUtilities.copyStream(in, new FileOutputStream(file));
        if (copied == -1) {
            throw new IOException("Attachment copy did not complete");
        }
        att.size = copied;
        final String absolutePath = file.getAbsolutePath();
        // Run the saved file through the media scanner
        MediaScannerConnection.scanFile(context, new String[] {
                absolutePath
        }, null, null);

        final DownloadManager dm =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        final long id = dm.addCompletedDownload(att.name, att.name, false /* do not use media scanner */,
                att.mimeType, absolutePath, att.size, true /* show notification */);
        "application/vnd.android.package-archive".equals(att.mimeType);
        // Returns the DownloadManager uri for the file, not its filesystem path.
        return dm.getUriForDownloadedFile(id).toString();
    }

    /**
     * Does nothing when there is neither a uri nor a file descriptor. An open descriptor is
     * preferred over the uri. A missing source is logged and not thrown.
     */
    public static void loadAndSaveAttachment(final Context context, final MessageValue msg,
            Attachment att) {
        if ((att == null) || (att.uri == null && att.getFile() == null)) {
            return;
        }
        InputStream in = null;
        try {
            final ParcelFileDescriptor fd = att.getFile();
            if (fd != null) {
                in = new FileInputStream(fd.getFileDescriptor());
            } else {
                final Uri attachmentUri = Uri.parse(att.uri);
                // The provider is opened under this process's identity rather than the binder
                // caller's. The finally block restores the caller identity even if the open fails.
                long callingId = Binder.clearCallingIdentity();
                try {
                    in = context.getContentResolver().openInputStream(attachmentUri);
                } finally {
                    Binder.restoreCallingIdentity(callingId);
                }
            }
            saveAttachment( context, in, msg, att, false/* don't update last attachment */);
        } catch (final FileNotFoundException e) {
            Logger2.errorWithCause(LOG_TAG, e, "Failed to open attachment stream");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static boolean isPackageArchive(final Attachment att) {
        // The comparison result is not used; package archives get no special handling
        "application/vnd.android.package-archive".equals(att.mimeType);
        return false;
    }

    /**
     * Updates only the in-memory attachment, with state 3 on success and 1 on IOException. Nothing
     * is written to the provider here.
     */
    public static void saveAttachment(final Context context, final InputStream in,
            final MessageValue msg, Attachment att, boolean update) {
        if (isPackageArchive(att)) {
            att.reserved = 1;
        }

        try {
            if (att.reserved == 0 || att.reserved == 2) {
                // Save it to the cache
                att.uri = AttachmentUtilities.writeAttachment( context, att, in);
            } else {
                if (!Utility.isExternalStorageMounted()) {
                    Logger2.warn(BuildFlags.TAG, "Trying to save an attachment without external storage?");
                    throw new IOException();
                }
                // Save it to downloads.
                att.uri = saveToDownloads( context, att, in);
            }

            att.state = 3;

            // The cast relies on type 1 attachments being MessageAttachmentValue instances.
            if (update && att.getType() == 1) {
                msg.addAttachment((MessageAttachmentValue) att);
            }
        } catch (final IOException e) {
            att.state = 1;
        }
    }

    public static void setContentLocation(final Attachment att, final String location) {
        att.sync1 = location;
    }

    /**
     * isContentIdBasedOnUrl must be non-null whenever id is non-empty, because it is unboxed. Flag
     * 0x800 is only ever set here, never cleared.
     */
    public static void setContentId(final Attachment att, final String id, final Boolean isContentIdBasedOnUrl) {
        att.sync2 = id;
        if (!TextUtils.isEmpty(id) && !isContentIdBasedOnUrl) {
            att.flags |= 0x800;
        }
    }

    public static void setContentType(final Attachment attachment, final String contentType) {
        attachment.remoteId = contentType;
    }

    public static void setContentBytes(final Attachment att, final byte[] data) {
        att.sync3 = new String(data);
    }

    /** Set pending message to error if attachment download failed */
    public static void setPendingMessageToError(Context context, long attachmentId) {
        ContentValues msgFields = MessageStore.getAttachmentStateValues( context, attachmentId);
        if ( msgFields == null) { return; }

        // Only update if in a send state
        long state = msgFields.getAsLong( "state");
        boolean isInSendState = ((state & 4L) != 0);
        if ( !isInSendState) { return; }

        long msgId = msgFields.getAsLong( "_id");

        MessageValue message = null;
        if (msgId != -1) {
            message = MessageValue.loadById(context, msgId, true);
        }
        if ( message != null) {
            message.setDeliveryState(32L);
            message.saveUpdate(context, true);
        } else {
            Logger2.debug(BuildFlags.TAG, "setPendingMessageToError: Couldn't find Message for attachment=%d", attachmentId);
        }
    }

    /**
     * Update the stored size of each attachment of a message from the current size of its file.
     *
     * @param context
     * @param messageId The ID of the message to update the attachment file record sizes
     * @return true if an attachment was updated, otherwise false indicating no changes
     */
    public static boolean updateAttachmentSizes(final Context context, long messageId) {
        File file;
        boolean dirty = false;
        ArrayList<BatchOperation> ops = new ArrayList<>();

        // One ContentValues object is reused for every attachment. Each changed attachment
        // overwrites the same two keys before its operation is built.
        ContentValues values = new ContentValues();
        final List<MessageAttachmentValue> atts = MessageAttachmentValue.getForMessage(context, messageId);
        for (Attachment att : atts) {
            final String uriString = att.uri;
            if (uriString == null || uriString.equals("")) {
                Logger2.error( LOG_TAG, "updateAttachmentSizes - mDataUri is null/empty for att mId : %d", att.id );
            } else {
                // get the current size of the file; if changed, update
                file = AttachmentUtilities.getAttachmentFile(context, Uri.parse(uriString));
                if (file.exists()) {
                    long oldSize = att.size;
                    long newSize = file.length();
                    Logger2.debug( LOG_TAG, "updateAttachmentSizes - att name : %s  msgId : %d  orig size : %d  new size : %d",
                            file.getName(), messageId, oldSize, newSize);
                    // only update if we have a difference
                    if (newSize != oldSize) {
                        values.put( "size", newSize);
                        // A size change also clears remote_id on the row.
                        values.putNull( "remote_id" );

                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(MessageContract.AttachmentTable.CONTENT_URI, att.id));
                        ops.add( new BatchOperation( builder.withValues(values).build()));

                        // Refresh the cached copy, if any
                        if (att.hasCachedFile()) {
                            // The cached copy is refreshed right away, before the batched size
                            // update is committed.
                            cacheAttachment( context, att);
                        }
                        dirty = true;
                    }
                }
            }
        }

        // commitOperations logs a failed commit itself and returns null.
        MessageStore.commitOperations( context, MessageContract.AUTHORITY, ops);

        return dirty;
    }

    /**
     * Returns true only after a full copy. An existing cache uri is reused, so repeated calls
     * overwrite the same cache entry. cachedFile is set only on the in-memory attachment.
     */
    public static boolean cacheAttachment(Context context, Attachment att) {
        if ((att == null) || (att.uri == null && att.getFile() == null)) {
            return false;
        }

        final Uri cacheUri;
        // Reuse the existing cache uri if the attachment was already cached
        if (att.hasCachedFile()) {
            cacheUri = Uri.parse(att.cachedFile);
        } else {
            cacheUri = generateCacheUri(att);
        }

        // Copy the file to cache using the generated cache URL
        InputStream in = null;
        OutputStream out = null;
        try {
            final ParcelFileDescriptor fd = att.getFile();
            if (fd != null) {
                in = new FileInputStream(fd.getFileDescriptor());
            } else {
                // Get the attachment from storage
                Uri dataFileUri = Uri.parse(att.uri);
                long callingId = Binder.clearCallingIdentity();
                try {
                    in = context.getContentResolver().openInputStream(dataFileUri);
                } finally {
                    Binder.restoreCallingIdentity(callingId);
                }
            }

            // Get the output stream to write to
            out = context.getContentResolver().openOutputStream(cacheUri);
            // Copy the file
            long read = 0;
            read = AttachmentUtilities.copyStream(in, out);
            // copyStream returns -1 when the copy did not complete, which is logged here as a
            // timeout.
            if (read != -1) {
                // Update cached uri for this attachment so we can find it subsequently
                att.cachedFile = cacheUri.toString();

                Logger2.verbose( LOG_TAG, "cacheAttachmentUri - copied src uri : %s", att.uri);
                Logger2.verbose( LOG_TAG, "cacheAttachmentUri -     to dst uri : %s", cacheUri);
                return true;
            } else {
                Logger2.error(BuildFlags.TAG, "Timed out reading attachment data %s", cacheUri);
            }
        } catch (final FileNotFoundException e) {
            Logger2.warn(LOG_TAG, "Failed to open attachment stream");
        } catch (Exception e) {
            Logger2.errorWithCause(BuildFlags.TAG, e, "Failed to cache attachment %s", cacheUri);
        } finally {
            IOUtils.closeQuietly(in);
            // A failure while closing the output is logged separately so it cannot mask the copy
            // result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger2.warnWithCause(LOG_TAG, e, "Failed to close output attachment stream");
                }
            }
        }
        return false;
    }

    /**
     * Sends a callback to the given {@link EmailServiceCallback} indicating the status of an attachment download process.
     *
     * @param tag TAG for log purposes
     * @param callback The {@link EmailServiceCallback} to make the callback into.
     * @param msgId The id of the message the attachment is a part of.
     * @param attachId The id of the attachment which is being downloaded.
     * @param status The download status of the attachment.
     * @param progress The download progress of the attachment.
     */
    public static void notifyAttachmentProgress(final String tag, final EmailServiceCallback callback,
            final long msgId, final long attachId, final int status, final int progress) {
        // Progress updates always report service 1.
        notifyAttachmentCallback(tag, callback, msgId, attachId, status, progress, 1);
    }

    /**
     * Sends a callback to the given {@link EmailServiceCallback} indicating the status of an attachment download process.
     * @param tag TAG for log purposes
     * @param callback The {@link EmailServiceCallback} to make the callback into.
     * @param msgId The id of the message the attachment is a part of.
     * @param attachId The id of the attachment which is being downloaded.
     * @param status The download status of the attachment.
     * @param progress The download progress of the attachment.
     * @param service Service Calling the function.
     */
    public static void notifyAttachmentCallback(final String tag, final EmailServiceCallback callback,
            final long msgId, final long attachId, final int status, final int progress, final int service) {
        if (callback != null) {
            try {
                Logger2.verbose(tag, "Attachment callback for attachment id:%d, status:%d", attachId, status);
                callback.onSyncComplete(msgId, attachId, status, progress, service);
            } catch (RemoteException re) {
                Logger2.errorWithCause(tag, re, "RemoteException performing attachment callback");
            }
        }
    }
}
