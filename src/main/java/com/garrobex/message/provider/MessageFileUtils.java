package com.garrobex.message.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Pair;

import app.common.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.MessageContract;

/**
 * File helpers for the provider. Each account keeps three folders next to the database, named from
 * the decimal account id: "7.staging", "7.mime" and "7.body" for account 7. Content is written to
 * staging first and moved to its hashed mime or body location after the database interaction.
 */
public class MessageFileUtils {

    /**
     * Removes a body row whose file is gone and blanks the preview of its message. Any failure is
     * only logged, so callers never see an exception.
     */
    private static void cleanupBodyMetaData(SQLiteDatabase db, String id) {
        try {
            final String whereClause = "_id= ?";
            final String args[] = {id};

            // Must run before the delete: the message id is read from the body row, and once that
            // row is gone the lookup would return -1.
            long messageId = getMessageIdForBody(db, id);
            int deleted = db.delete("MessageBody", whereClause, args);
            Logger2.info("MessageProvider", "openFile cleanup body meta rows %d removed", deleted);

            // Also need to set the bodyPreview field in the message back to empty, since
            // its related body is now gone
            final ContentValues values = new ContentValues();
            values.put("body_preview", "");
            final String msgWhereClause = "_id= ?";
            final String msgArgs[] = {Long.toString(messageId)};
            int updated = db.update("Message", values, msgWhereClause, msgArgs);
            Logger2.info("MessageProvider", "openFile cleanup update msg preview rows %d changed", updated);
        } catch (Exception e) {
            Logger2.errorWithThrowable("MessageProvider", e, "Error in cleanupBodyMetaData");
        }
    }

    /**
     * Deletes the staging, mime and body folders associated with the provided account id.
     *
     * @param context   Context used to resolve the system paths of the account's storage.
     * @param accountId Account id to be resolved to the file paths used by that account.
     */
    public static void deleteMessageFiles(Context context, long accountId) {
        // A folder that does not exist is passed over, since deleteRecursively returns true for a
        // path it cannot list.
        deleteRecursively(context, getStagingFile(context, accountId));
        deleteRecursively(context, getMimeFile(context, accountId));
        deleteRecursively(context, getBodyFile(context, accountId));
    }

    /**
     * Removes the folders next to the database that are not associated with any existing account.
     */
    public static void cleanupStaleAccountFolders(Context context) {
        // Topmost dir contains all account folders
        File databasePath = context.getDatabasePath("MessageProvider.db");
        File root = databasePath.getParentFile();

        Logger2.debug("MessageProvider", "found the db root folder:%s", root.toString());

        // Nothing to work on, folder tree does not exist
        File[] files = root.listFiles();
        if (null == files) {
            return;
        }

        // We clean up only when we are able to get valid account id, else, keep everything
        String[] ids;
        try {
            ids = getExistingAccountIds(context);
        } catch (Exception e) {
            return;
        }

        // ids is never null here, because getExistingAccountIds either returns an array or throws.
        // With no accounts the array is empty, so every folder below is removed.
        if (ids == null) {
            Logger2.info("MessageProvider", "no valid accounts");
        } else {
            Logger2.info("MessageProvider", "found %d accounts: %s", ids.length, Arrays.toString(ids));
        }

        // For each folder, check if it is belong to any account
        for (File fi : files) {
            // Plain files in the root, such as the database itself, are never touched.
            if (!fi.isDirectory()) {
                continue;
            }
            final String fName = fi.getName();
            if (fName.isEmpty()) {
                continue;
            }

            boolean found = false;
            if (ids != null) {
                for (String id : ids) {
                    // The name must start with the id followed by a dot, so id "1" keeps
                    // "1.body" but not "21.body".
                    if (fName.startsWith(id + ".")) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                Logger2.info("MessageProvider", "Folder %s not associated with any account, remove it", fName);
                deleteRecursively(context, fi);
            }
        }
    }

    /**
     * Deletes children depth first, then the folder itself only if every child went. A path that
     * cannot be listed (missing, or a plain file) returns true without being deleted.
     */
    private static boolean deleteRecursively(Context context, File f) {
        Logger2.debug("MessageProvider", "deleting file of folder: %s", f.getAbsolutePath());
        File[] fis = f.listFiles();
        if (null == fis) {
            return true;
        }

        boolean all = true;
        for (File fi : fis) {
            boolean result = false;
            if (fi.isDirectory()) {
                result = deleteRecursively(context, fi);
            } else {
                Logger2.debug("MessageProvider", "deleting file %s", fi.getAbsolutePath());
                result = fi.delete();
            }

            if (!result) {
                Logger2.error("MessageProvider", "Failed to delete file: %s ", fi.getAbsolutePath());
            }

            // One failed child keeps this folder and every ancestor in place, while its siblings
            // are still deleted.
            all &= result;
        }

        if (all) {
            all = f.delete();
            if (!all) {
                Logger2.error("MessageProvider", "Failed to delete file: %s ", f.getAbsolutePath());
            }
        }

        return all;
    }

    /**
     * Queries the MessageBody table to get the account ID.
     *
     * @param db  a readable SQLiteDatabase.
     * @param uri URI to the message body
     * @return account id or -1 if unable to be found
     */
    public static long getBodyAccountId(
            SQLiteDatabase db,
            Uri uri
    ) {
        return queryLongColumn(db, "MessageBody", "account_id", uri);
    }

    /**
     * Queries the Message table to get the account ID.
     *
     * @param db  a readable SQLiteDatabase.
     * @param uri URI to the full message
     * @return account id or -1 if unable to be found
     */
    public static long getMessageAccountId(
            SQLiteDatabase db,
            Uri uri
    ) {
        return queryLongColumn(db, "Message", "account_id", uri);
    }

    /**
     * Reads a long column of the row whose id is the last path segment of the uri.
     *
     * @return the column value or -1 if no single row matches
     */
    private static long queryLongColumn(
            final SQLiteDatabase db,
            final String table,
            final String column,
            final Uri uri
    ) {
        // The uri's last path segment is used as the _id; "…/messagebody/42" looks up row 42.
        long value = -1L;
        try (
                Cursor cursor = db.query(table, new String[]{
                                column
                        }, "_id=?",
                        new String[]{
                                uri.getLastPathSegment()
                        }, null, null, null
                )
                ) {
            // Exactly one row must match. Zero rows or several leave -1.
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
                value = cursor.getLong(cursor.getColumnIndex(column));
            }
            return value;
        }
    }

    /**
     * Get the {@link File} for the given account's <i>.body</i> file.
     *
     * @param context   the {@link android.content.Context} for resolving system paths
     * @param accountId an account ID
     * @return the account's <i>.body</i> {@link File}
     */
    public static File getBodyFile(
            Context context,
            long accountId
    ) {
        return context.getDatabasePath(Long.toString(accountId) + ".body");
    }

    /**
     * Resolves the file for the stored MIME or body.
     *
     * @param context   the instance of the Android <code>Context</code> for resolving paths
     * @param accountId the account ID of the message or body
     * @param uri       the source <code>Uri</code> of the message or message body from which the
     *                  file path will be derived
     * @return the <code>File</code> of the mime or body, or <i>null</i> if unable to be resolved
     */
    public static File getContentPath(
            Context context,
            long accountId,
            Uri uri
    ) {
        File contentFile = null;
        // The first path segment picks the folder suffix. A uri with no path segments throws
        // IndexOutOfBoundsException from get(0), and other types return null.
        String type = uri.getPathSegments().get(0);
        if (type.equals("message")) {
            contentFile = getHashedContentFile(context, accountId, ".mime", uri);
        } else if (type.equals("messagebody")) {
            contentFile = getHashedContentFile(context, accountId, ".body", uri);
        } else {
            Logger2.warn("MessageProvider", "getContentPath called with no suffix match for uri %s", uri);
        }
        return contentFile;
    }

    /**
     * Returns ids of all active accounts.
     *
     * @param context context
     * @return array of account ids
     */
    protected static String[] getExistingAccountIds(Context context) throws Exception {
        Cursor accountCursor = null;
        String[] ids = null;
        try {
            accountCursor = context.getContentResolver().query(
                    AccountsContract.CONTENT_URI, new String[]{"_id"}, null, null, null);
            if (accountCursor == null) {
                Logger2.warn("MessageProvider", "null account cursor detected in getExistingAccounts");
                throw new Exception("null account cursor");
            }
            // The array is sized from the row count. It is filled with decimal ids so they compare
            // directly with folder names built by Long.toString.
            ids = new String[accountCursor.getCount()];
            int i = 0;
            while (accountCursor.moveToNext()) {
                ids[i] = Long.toString(accountCursor.getLong(0));
                i++;
            }
        } catch (Exception e) {
            Logger2.error("MessageProvider", "exception happen when fetching account ids:", e);
            // Rethrown so that cleanupStaleAccountFolders keeps every folder when the accounts
            // cannot be read.
            throw e;
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }

        return ids;
    }

    /**
     * Resolves the URI for a message body or message entry to the respective hashed content
     * file.  The files are located in accountId.body/XX/name or accountId.mime/XX/name, with
     * accountId being the related account's ID, XX being the two digit hex folder name derived
     * from the hash of the file name, and name being the last path segment of the uri.
     * The hashed folder is created when missing.
     *
     * @param context    a running application {@link Context} for resolving the file system paths
     * @param accountId  the account ID for building the account specific top level body/mime folder
     * @param filePrefix the suffix appended to the account ID (".body" or ".mime")
     * @param uri        the {@link Uri} of the message or message body entry
     * @return the resolved {@link File}, or null when the uri does not have two path segments
     * or its last path segment does not name a file directly inside the hashed folder
     */
    public static File getHashedContentFile(
            Context context,
            long accountId,
            String filePrefix,
            Uri uri
    ) {
        File contentFile = null;
        List<String> pathSegments = uri.getPathSegments();
        // Only uris with exactly two segments resolve, type and name, such as "messagebody/42".
        // The staged form with three segments gives null.
        if (pathSegments.size() == 2) {
            final File parentFile = context.getDatabasePath(
                    Long.toString(accountId) + filePrefix
            );
            final String filename = pathSegments.get(1);
            // % binds tighter than &, so this is (hashCode % 101) & 0xFF. A non-negative hash
            // gives 00 to 64, and a negative remainder from -1 to -100 becomes FF to 9C. For
            // example, "5" hashes to 53, giving folder "35", and a hash of -1 gives "FF". Changing
            // the formula would leave existing files in folders that are no longer looked up.
            String fileDir = String.format("%02X", filename.hashCode() % 101 & 0xFF);

            final File hashedFile = new File(parentFile, fileDir);
            // The folder is created before the name check below, so a rejected name can still
            // leave an empty hashed folder behind.
            if (!hashedFile.exists()) {
                hashedFile.mkdirs();
            }

            contentFile = new File(hashedFile, filename);
            // Rejects a name such as ".." whose canonical parent is not the hashed folder, so only
            // files directly inside it are returned.
            if (!isDirectChild(hashedFile, contentFile)) {
                Logger2.warn("MessageProvider", "Content file outside of its folder for uri %s", uri);
                contentFile = null;
            }
        }
        return contentFile;
    }

    /**
     * Checks that the file, once resolved, lies directly inside the given directory.
     */
    private static boolean isDirectChild(File dir, File file) {
        // Both sides are made canonical, which resolves ".." and symbolic links before comparing.
        // Any IOException counts as not inside.
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks up the message id of a body entry.
     *
     * @return the message id or -1 if unable to be found
     */
    private static long getMessageIdForBody(
            final SQLiteDatabase db,
            final String bodyId
    ) {
        long value = -1;
        try (
                Cursor cursor = db.query("MessageBody", new String[]{
                                "message_id"
                        }, "_id=?",
                        new String[]{
                                bodyId
                        }, null, null, null
                )
                ) {
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
                value = cursor.getLong(cursor.getColumnIndex("message_id"));
            }
            return value;
        }
    }

    /**
     * Get the {@link File} for the given account's <i>.mime</i> file.
     *
     * @param context   the {@link android.content.Context} for resolving system paths
     * @param accountId an account ID
     * @return the account's <i>.mime</i> {@link File}
     */
    public static File getMimeFile(
            Context context,
            long accountId
    ) {
        return context.getDatabasePath(Long.toString(accountId) + ".mime");
    }

    /**
     * Queries the MessageBody table for the entry and account IDs.
     *
     * @param db  a readable SQLiteDatabase.
     * @param uri URI to the message body
     * @return a {@link Pair} containing:
     * <ul>
     * <li>entry ID</li>
     * <li>corresponding account ID</li>
     * <ul>
     * or {@code null} if unable to be found
     */
    public static Pair<Long, Long> getBodyMetadata(
            SQLiteDatabase db,
            Uri uri
    ) {
        return queryMetadataPair(db, "MessageBody", "account_id", "message_body_uri", uri);
    }

    /**
     * Queries the Message table for the entry and account IDs.
     *
     * @param db  a readable SQLiteDatabase.
     * @param uri URI to the full message
     * @return a {@link Pair} containing:
     * <ul>
     * <li>entry ID</li>
     * <li>corresponding account ID</li>
     * <ul>
     * or {@code null} if unable to be found
     */
    public static Pair<Long, Long> getMessageMetadata(
            SQLiteDatabase db,
            Uri uri
    ) {
        return queryMetadataPair(db, "Message", "account_id", "message_mime_uri", uri);
    }

    /**
     * Queries the metadata for an entry.
     *
     * @return the entry ID and account ID, or {@code null} if no single row matches
     */
    private static Pair<Long, Long> queryMetadataPair(
            SQLiteDatabase db,
            String table,
            String accountColumn,
            String uriColumn,
            Uri uri
    ) {
        Pair<Long, Long> metadataPair = null;
        try (
                Cursor cursor = db.query(table, new String[]{
                                "_id", accountColumn
                        }, uriColumn + "=?",
                        new String[]{
                                uri.toString()
                        }, null, null, null
                )
                ) {
            // The match is on the full uri string in uriColumn, so the stored value must equal
            // uri.toString() exactly. No row or several rows give null.
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
                Long entryId = cursor.getLong(cursor.getColumnIndex("_id"));
                Long accountId = cursor.getLong(cursor.getColumnIndex(accountColumn));
                metadataPair = new Pair<Long, Long>(entryId, accountId);
            } else {
                Logger2.warn("MessageProvider", "Could not get metadata for URI: %s", uri);
            }
        }
        return metadataPair;
    }

    /**
     * Returns the staging {@link File} for the provided {@code accountId}.
     *
     * @param context   Context used to resolve the system paths of the account's storage.
     * @param accountId Account id to be resolved to the staging files path.
     * @return {@link File} pointing to staging directory for the account
     */
    public static File getStagingFile(
            Context context,
            long accountId
    ) {
        return context.getDatabasePath(Long.toString(accountId) + ".staging");
    }

    public static File getStagedFile(Context context, Uri uri) {
        File stagedFile = null;
        List<String> pathSegments = uri.getPathSegments();
        // Staged uris have three segments and the first is ignored: "x/7/abc" resolves to
        // "7.staging/abc" in the database folder.
        if (pathSegments.size() == 3) {
            String accountStagingFileName = pathSegments.get(1);
            File stagingDir = context.getDatabasePath(accountStagingFileName + ".staging");
            File root = context.getDatabasePath("MessageProvider.db").getParentFile();
            // The staging folder name comes from the uri, not from an account lookup. It is
            // therefore checked to sit directly in the database folder before mkdirs can create
            // anything.
            if (root == null || !isDirectChild(root, stagingDir)) {
                Logger2.warn("MessageProvider", "Staging folder outside of database folder for uri %s", uri);
                return null;
            }
            if (!stagingDir.exists()) {
                stagingDir.mkdirs();
            }
            stagedFile = new File(stagingDir, pathSegments.get(2));
            // The same check applies to the file name, so ".." or a name with a separator is
            // refused.
            if (!isDirectChild(stagingDir, stagedFile)) {
                Logger2.warn("MessageProvider", "Staged file outside of staging folder for uri %s", uri);
                stagedFile = null;
            }
        }
        return stagedFile;
    }

    /**
     * Called after performing a database interaction to move the staged file to the final
     * destination location.
     *
     * @param accountId the account ID of the entry
     * @param stagedUri the staged URI as a string
     * @param finalUri  the final URI of the entry
     */
    public static void moveStagedFile(
            Context context,
            long accountId,
            String stagedUri,
            Uri finalUri
    ) {
        // A null or empty stagedUri does nothing.
        if (!TextUtils.isEmpty(stagedUri)) {
            Uri stagedFileUri = Uri.parse(stagedUri);
            File stagedFile = getStagedFile(context, stagedFileUri);
            if (stagedFile != null && stagedFile.exists()) {
                File finalLocation = getContentPath(context, accountId, finalUri);
                if (finalLocation != null) {
                    // Any earlier content is removed first so the staged file takes its place. If
                    // the rename then fails, the old content is already gone, the staged file
                    // stays in staging, and only a log records it.
                    if (finalLocation.exists()) {
                        finalLocation.delete();
                    }
                    if (!stagedFile.renameTo(finalLocation)) {
                        Logger2.error("MessageProvider", "Cannot move staged file to hashed location (%s -> %s)",
                                stagedFile.getAbsolutePath(), finalLocation.getAbsolutePath());
                    }
                } else {
                    Logger2.warn("MessageProvider", "ContentPath was null for: %s", stagedUri);
                }
            } else {
                Logger2.warn("MessageProvider", "Content with URI inserted, but can't find file for: %s", stagedUri);
            }
        }
    }

    /**
     * Opens the mime file of a message. In write mode the staged file is opened; in read mode
     * the stored file of the message is opened, or the staged file when the message has no
     * entry yet.
     *
     * @param context  context
     * @param uri      uri
     * @param fileMode file mode
     * @return Parcel File Descriptor
     */
    public static ParcelFileDescriptor openMessageFile(
            SQLiteDatabase readableDb,
            Context context,
            Uri uri,
            String fileMode
    ) throws FileNotFoundException {
        ParcelFileDescriptor pfd = null;

        // Write is checked first, so "rw" opens the staged file. TRUNCATE discards whatever an
        // earlier write left there.
        if (fileMode.contains("w")) {
            // Incoming content should open a save interface and begin writing new content
            File stagedFile = getStagedFile(context, uri);
            if (stagedFile != null) {
                pfd =
                        ParcelFileDescriptor.open(
                                stagedFile,
                                ParcelFileDescriptor.MODE_READ_WRITE
                                        | ParcelFileDescriptor.MODE_TRUNCATE
                                        | ParcelFileDescriptor.MODE_CREATE
                        );
            }
        } else if (fileMode.contains("r")) {
            // Looks for a message row whose mime uri equals this uri. If one exists, its content
            // is opened via the final uri built from the row id, because the three-segment staged
            // uri would not resolve to a hashed path.
            Pair<Long, Long> metadata = getMessageMetadata(readableDb, uri);
            if (metadata != null) {
                Uri messageUri =
                        ContentUris.appendId(MessageContract.MessageTable.CONTENT_URI.buildUpon(), metadata.first).build();
                pfd =
                        ParcelFileDescriptor.open(
                                getContentPath(context, metadata.second, messageUri),
                                ParcelFileDescriptor.MODE_READ_ONLY
                        );
            } else {
                // check if staging file exists for this uri
                File stagingFile = getStagedFile(context, uri);
                // With no row yet, a staged file can still be read. If neither exists, null is
                // returned.
                if (stagingFile != null && stagingFile.exists()) {
                    pfd =
                            ParcelFileDescriptor.open(
                                    stagingFile,
                                    ParcelFileDescriptor.MODE_READ_ONLY
                            );
                }
            }
        }
        return pfd;
    }

    /**
     * Returns a read only ParcelFileDescriptor of the message's mime file, or null when the
     * mode does not contain "r" or the message's account is not found.
     *
     * @param context  context
     * @param uri      uri
     * @param fileMode file mode
     * @return Parcel File Descriptor
     */
    public static ParcelFileDescriptor openMessageFileReadOnly(
            SQLiteDatabase readableDb,
            Context context,
            Uri uri,
            String fileMode
    ) throws FileNotFoundException {
        ParcelFileDescriptor pfd = null;

        // The account comes from the Message row so the path uses that account's folders. -1 means
        // no single row matched, and null is returned.
        if (fileMode.contains("r")) {
            long accountId = MessageFileUtils.getMessageAccountId(readableDb, uri);
            if (accountId != -1) {
                pfd =
                        ParcelFileDescriptor.open(
                                getContentPath(context, accountId, uri),
                                ParcelFileDescriptor.MODE_READ_ONLY
                        );
            }
        }
        return pfd;
    }

    /**
     * Opens a body file. Write mode opens the staged file, or returns null when the uri does not
     * resolve. Read mode accepts a final uri with two segments or a staged uri with three; any
     * other shape gives null.
     */
    public static ParcelFileDescriptor openBodyFile(
            SQLiteDatabase readableDb,
            Context context,
            Uri uri,
            String fileMode
    ) throws FileNotFoundException {
        ParcelFileDescriptor pfd = null;

        if (fileMode.contains("w")) {
            // Incoming content should open a save interface and begin writing new content
            File stagedFile = getStagedFile(context, uri);
            if (stagedFile != null) {
                pfd =
                        ParcelFileDescriptor.open(
                                stagedFile,
                                ParcelFileDescriptor.MODE_READ_WRITE
                                        | ParcelFileDescriptor.MODE_TRUNCATE
                                        | ParcelFileDescriptor.MODE_CREATE
                        );
            }
        } else if (fileMode.contains("r")) {
            File contentFile = null;
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() == 2) { // File already created
                long accountId = MessageFileUtils.getBodyAccountId(readableDb, uri);
                if (accountId != -1) {
                    contentFile = getContentPath(context, accountId, uri);
                    pfd = ParcelFileDescriptor.open(contentFile, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } else if (pathSegments.size() == 3) {
                // Check if the message entry exists yet
                Pair<Long, Long> metadata = getBodyMetadata(readableDb, uri);
                if (metadata != null) {
                    // Build the final body URI to resolve the stored content path
                    Uri bodyUri =
                            ContentUris.appendId(MessageContract.BodyTable.CONTENT_URI.buildUpon(), metadata.first).build();
                    contentFile = MessageFileUtils.getContentPath(context, metadata.second, bodyUri);
                    // When the row exists but its file is missing, the row is removed together
                    // with its message's preview, and null is returned.
                    if (contentFile.exists()) {
                        pfd = ParcelFileDescriptor.open(contentFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    } else {
                        // "cleanup" the DB body meta data
                        MessageFileUtils.cleanupBodyMetaData(readableDb, metadata.first.toString());
                    }
                } else {
                    // check if staging file exists for this uri
                    File stagingFile = MessageFileUtils.getStagedFile(context, uri);
                    if (stagingFile != null && stagingFile.exists()) {
                        pfd =
                                ParcelFileDescriptor.open(
                                        stagingFile,
                                        ParcelFileDescriptor.MODE_READ_ONLY
                                );
                    }
                }
            }
        }
        return pfd;
    }

    /**
     * Removes staging files older than 24 hours.  This keeps up with incomplete/abandoned/aborted
     * downloads and uploads.
     *
     * @param context application context
     * @param db      SQLiteDatabase
     */
    public static void cleanupStagingFiles(Context context, SQLiteDatabase db) {
        Logger2.info("MessageProvider", "StreamingUtilities.performStagingCleanup()");
        // Only the ids returned by AccountCache.getAccountIds are scanned.
        for (Long accountId : AccountCache.getAccountIds(db)) {
            File accountStagingFile = getStagingFile(context, accountId);
            if (accountStagingFile.exists()) {
                Logger2.info("MessageProvider", "Looking for old files in:  %s", accountStagingFile.getAbsolutePath());
                File[] files = accountStagingFile.listFiles();
                long timestamp;
                for (File file : files) {
                    timestamp = System.currentTimeMillis() - file.lastModified();
                    // 86400000 ms is 24 h (24 × 60 × 60 × 1000). Age is measured from
                    // lastModified, and only entries directly in the staging folder are checked.
                    // The result of delete is not checked.
                    if (timestamp > 86400000L) {
                        Logger2.info("MessageProvider", "performStagingCleanup - removing: %s", file.getAbsolutePath());
                        file.delete();
                    }
                }
            } else {
                Logger2.info("MessageProvider", "No staging directory for account id %d", accountId);
            }
        }
    }

    /**
     * Returns a string value of the stream of the uri, up to maxStringLength characters.
     *
     * @param context         application context
     * @param uri             The uri providing the stream
     * @param maxStringLength The maximum number of characters to return
     * @return The text read from the stream, or null when the stream could not be read.
     */
    public static String readStreamAsString(Context context, Uri uri, long maxStringLength) {

        String textInStream = null;
        try {
            // The limit counts characters, not bytes. Decoding uses the platform default charset.
            try (InputStream is = context.getContentResolver().openInputStream(uri);
                 Reader reader = new InputStreamReader(is);
                 StringWriter writer = new StringWriter()) {
                long max = maxStringLength;
                long total = 0;
                char[] buffer = new char[2048];
                while (total <= max) {
                    int count = reader.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    // Do not read any more than max
                    if (total + count > max) {
                        count = (int) (max - total);
                    }
                    total += count;
                    writer.write(buffer, 0, count);
                }
                textInStream = writer.toString();
            }
        } catch (IOException e) {
            Logger2.errorWithThrowable("MessageProvider", e, "Could not read URI");
        }
        return textInStream;
    }
}
