package app.common;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers the account code shares: network state, sync switch, id encoding.
 */
public class AccountSettings {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) { return isConnected(context); }
    public static boolean isConnectionAvailable(Context context) { return isConnected(context); }

    /** Certificates are fetched from the servers only while the device is online. */
    public static boolean isHarvestAllowed(Context context) { return isConnected(context); }

    /** The device-wide switch for automatic sync. */
    public static boolean isSyncEnabled(Context context) {
        return ContentResolver.getMasterSyncAutomatically();
    }

    /** A short number from the SHA-1 of the value, so the raw id never leaves the device. */
    public static String encode(String value) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            int hash = ((sha[0] & 0xff) << 24 | (sha[1] & 0xff) << 16 | (sha[2] & 0xff) << 8 | (sha[3] & 0xff))
                    & Integer.MAX_VALUE;
            return Integer.toString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
