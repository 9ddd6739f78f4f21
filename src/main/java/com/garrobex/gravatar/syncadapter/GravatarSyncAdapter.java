package com.garrobex.gravatar.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import com.garrobex.common.log.Logger;
import com.garrobex.gravatar.GravatarSync;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Looks up the Gravatar of each contact email not looked up before and stores the avatar found as
 * the raw contact's photo. Emails without an avatar are remembered too; an email whose lookup
 * failed is tried again on the next sync.
 */
public class GravatarSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "GravatarSyncAdapter";

    public GravatarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        GravatarSync.setContext(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        File syncedFile = new File(context.getFilesDir(), GravatarSync.SYNCED_EMAILS_FILE);
        Set<String> synced = readSynced(syncedFile);
        String serverUrl = GravatarSync.getServerUrl(context);

        try (Cursor cursor = resolver.query(Email.CONTENT_URI, new String[] {Email.RAW_CONTACT_ID, Email.ADDRESS},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long rawContactId = cursor.getLong(0);
                String email = cursor.getString(1);
                if (email == null || synced.contains(normalize(email))) {
                    continue;
                }
                try {
                    byte[] avatar = fetchAvatar(serverUrl + md5Hex(normalize(email)) + "?d=404");
                    if (avatar != null) {
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                        values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                        values.put(Photo.PHOTO, avatar);
                        // The avatar replaces the photo the raw contact had.
                        resolver.delete(ContactsContract.Data.CONTENT_URI,
                                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE
                                        + "=?",
                                new String[] {String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE});
                        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                        syncResult.stats.numInserts++;
                    }
                    synced.add(normalize(email));
                } catch (IOException e) {
                    Logger.verbose(TAG, "Avatar lookup failed: %s", e);
                    syncResult.stats.numIoExceptions++;
                }
            }
        }
        writeSynced(syncedFile, synced);
        if (!syncResult.hasError()) {
            GravatarSync.setSyncUpToDate(context);
        }
    }

    /** The avatar's bytes, or null when the server has none for the hash (404). */
    private static byte[] fetchAvatar(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String normalize(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Set<String> readSynced(File file) {
        Set<String> synced = new LinkedHashSet<>();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                JSONArray array = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    synced.add(array.getString(i));
                }
            } catch (IOException | JSONException e) {
                Logger.verbose(TAG, "Unreadable synced emails, syncing all: %s", e);
            }
        }
        return synced;
    }

    private static void writeSynced(File file, Set<String> synced) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new JSONArray(synced).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.verbose(TAG, "Unable to keep synced emails: %s", e);
        }
    }
}
