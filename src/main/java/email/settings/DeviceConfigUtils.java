package email.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import app.common.Logger2;

/**
 * Helper class for interacting with the Device Configuration local content provider
 * to return info about blackberry device specific settings and behaviour.
 *
 */
public final class DeviceConfigUtils {

    private static final String LOG_TAG = "DeviceConfigUtils";
    private static final String DAS_AUTHORITY = "com.garrobex.deviceconfig.provider";
    private static final String DAS_PREFIX = "content://" + DAS_AUTHORITY + "/";
    private static final String DAS_ACCOUNT_SHORTCUT_URI = DAS_PREFIX + "pim/disableaccountshortcut";
    private static final String DAS_SIGNATURE_URI = DAS_PREFIX + "pim/enableshortsignature";
    private static final String SPRINT_AUTHORITY = "com.sprint.systempropertiesprovider";
    private static final String SPRINT_PREFIX = "content://" + SPRINT_AUTHORITY + "/";
    private static final String SPRINT_SIGNATURE_URI = SPRINT_PREFIX + "omadm";
    private static final String SPRINT_SIGNATURE_PATH = "./Customization/Exchange/Sign";
    private static final String INVALID_PARAM = "queryInt parameter %s cannot be null / empty";
    private static final String INVALID_CURSOR = "%s - null device config cursor for uri %s";
    private static final String INVALID_CONTEXT = "Null context in getSprintSignature in BBCI";


    /**
     * The comparison is case-sensitive; only the exact lowercase brand string matches.
     */
    public static boolean isBlackBerryDevice() {
        return "blackberry".equals(Build.BRAND);
    }

    /**
     * Returns true if the account shortcut bar item is to be disabled, false
     * otherwise.
     */
    public static boolean isAccountShortcutDisabled(final Context applicationContext) {
        // The default depends on the device. When isBlackBerryDevice() is true, no usable provider
        // answer leaves the shortcut enabled (0); elsewhere it is disabled (1).
        return queryInt(applicationContext, DAS_ACCOUNT_SHORTCUT_URI,
                isBlackBerryDevice() ? 0 : 1) == 1;
    }

    public static String getSprintSignature(final Context context) {
        String mailSignature = null;
        if (context == null) {
            Logger2.warn( LOG_TAG, INVALID_CONTEXT);
            return null;
        }
        // try-with-resources closes the cursor; a null cursor is allowed and simply yields no
        // rows.
        try (Cursor cursor = context.getContentResolver()
                .query(Uri.parse(SPRINT_SIGNATURE_URI), null, null,
                        new String[]{SPRINT_SIGNATURE_PATH}, null)) {
            // If several rows come back, the last row's value wins.
            while (cursor != null && cursor.moveToNext()) {
                mailSignature = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (final Exception e) {
            // Any exception is logged, and whatever was read before it is returned, possibly null.
            Logger2.error( LOG_TAG, e, "Unable to read Sprint signature in BBCI");
        }

        return mailSignature;
    }

    /**
     * Returns true if short signature is to be enabled, false otherwise.
     */
    public static boolean isShortSignatureEnabled(final Context applicationContext) {
        // Defaults to disabled when the provider gives no usable row.
        return queryInt(applicationContext, DAS_SIGNATURE_URI, 0) == 1;
    }

    /**
     * Queries the BB provider for the given uri and returns its results as an int.
     *
     * This is a utility method for queries that pass in zero selection and selection
     * arguments and return either a zero or one for the identifier.
     *
     * @param applicationContext application context needed to obtain the content resolver.
     * @param uri the uri to query.
     * @param defaultValue the default value.
     * @return the value as an int or the default value if it cannot be queried.
     */
    private static int queryInt(final Context applicationContext, final String uri,
            final int defaultValue) {
        // No context means no resolver, so the default is returned rather than failing.
        if (applicationContext == null) {
            return defaultValue;
        }

        // Unlike a null context, an empty uri is a caller error and throws. Exceptions from the
        // query itself are not caught here.
        if (uri == null || uri.isEmpty()) {
            throw new IllegalArgumentException(String.format(INVALID_PARAM, "uri"));
        }

        try (final Cursor cursor =
                applicationContext.getContentResolver()
                        .query(Uri.parse(uri), null, null, null, null)) {
            if (cursor != null) {
                // A row counts only if column 0 echoes the queried uri (ignoring case) and column
                // 1 is not null; otherwise the default is returned.
                if (cursor.moveToFirst()
                        && uri.equalsIgnoreCase(cursor.getString(0))
                        && !cursor.isNull(1)) {
                    return cursor.getInt(1);
                }
            }
            else {
                Logger2.info( LOG_TAG, INVALID_CURSOR,  Logger2.methodName(), uri);
            }
        }

        return defaultValue;
    }
}
