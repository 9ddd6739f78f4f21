package com.garrobex.email.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the mail code: first-row provider lookups, ActiveSync date-time strings, string and file
 * helpers, the main thread's handler.
 */
public final class Utility {

    /** 2024-05-06T07:08:09.123Z, the milliseconds and the zone optional; or the basic 20240506T070809Z. */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})-?(\\d{2})-?(\\d{2})(?:T(\\d{2}):?(\\d{2}):?(\\d{2})(?:\\.(\\d{1,3}))?)?Z?");

    private Utility() {
    }

    public static final String[] EMPTY_STRINGS = new String[0];

    /** The email provider's Account and HostAuth tables (EmailContent.CONTENT_URI_BASE + "/account", "/hostauth"). */
    private static final Uri ACCOUNT_URI = Uri.parse("content://com.garrobex.email.provider/account");
    private static final Uri HOST_AUTH_URI = Uri.parse("content://com.garrobex.email.provider/hostauth");

    private static Handler mainHandler;

    public static boolean arrayContains(final String[] array, final String value) {
        for (final String element : array) {
            if (TextUtils.equals(element, value)) {
                return true;
            }
        }
        return false;
    }

    /** Joins the parts with the separator; null for no parts. */
    public static String combine(final String[] parts, final char separator) {
        if (parts == null) {
            return null;
        }
        return TextUtils.join(String.valueOf(separator), parts);
    }

    public static void cancelTask(final AsyncTask<?, ?, ?> task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A file named like the given one that does not exist yet in the directory: "a.txt", then "a-2.txt", "a-3.txt"... */
    public static File createUniqueFile(final File directory, final String filename) {
        File file = new File(directory, filename);
        if (!file.exists()) {
            return file;
        }
        final int dot = filename.lastIndexOf('.');
        final String name = dot > 0 ? filename.substring(0, dot) : filename;
        final String extension = dot > 0 ? filename.substring(dot) : "";
        for (int i = 2; i < Integer.MAX_VALUE; i++) {
            file = new File(directory, name + "-" + i + extension);
            if (!file.exists()) {
                return file;
            }
        }
        return null;
    }

    /** The part after the last "@", or null when there is none. */
    public static String getEmailDomain(final String emailAddress) {
        if (emailAddress == null) {
            return null;
        }
        final int at = emailAddress.lastIndexOf('@');
        return at < 0 ? null : emailAddress.substring(at + 1);
    }

    /** A server address as typed, trimmed and in lower case. */
    public static String normalizeAddress(final String address) {
        return address == null ? null : address.trim().toLowerCase(java.util.Locale.US);
    }

    /**
     * The email address of an account already set up: with an email address, the account of that
     * address; else one whose receive server is hostAddress and, when given, whose login is login.
     * Null when there is none.
     */
    /** An address the app restrictions name as the account to set up, which may be added whatever its domain. */
    public static boolean isExemptDomain(final Context context, final String emailAddress) {
        final String allowed = app.account.setup.AppRestrictions.getEmailAddressRestriction(context);
        return allowed != null && allowed.equalsIgnoreCase(emailAddress);
    }

    public static String findExistingAccount(final Context context, final String emailAddress,
            final String hostAddress, final String login) {
        if (!TextUtils.isEmpty(emailAddress)) {
            return getFirstRowString(context, ACCOUNT_URI, new String[] {"emailAddress"},
                    "emailAddress=? COLLATE NOCASE", new String[] {emailAddress}, null, 0);
        }
        if (TextUtils.isEmpty(hostAddress)) {
            return null;
        }
        final Cursor cursor = context.getContentResolver().query(HOST_AUTH_URI, new String[] {"accountKey", "login"},
                "address=? COLLATE NOCASE", new String[] {hostAddress}, null);
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                if (login == null || login.equalsIgnoreCase(cursor.getString(1))) {
                    final String found = getFirstRowString(context,
                            ContentUris.withAppendedId(ACCOUNT_URI, cursor.getLong(0)),
                            new String[] {"emailAddress"}, null, null, null, 0);
                    if (found != null) {
                        return found;
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    private static <T> T getFirstRow(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int column, T defaultValue, Class<T> type) {
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (c == null) {
            return defaultValue;
        }
        try {
            if (!c.moveToFirst() || c.isNull(column)) {
                return defaultValue;
            }
            Object value;
            if (type == Long.class) {
                value = c.getLong(column);
            } else if (type == Integer.class) {
                value = c.getInt(column);
            } else {
                value = c.getString(column);
            }
            return type.cast(value);
        } finally {
            c.close();
        }
    }

    public static String getFirstRowString(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int column) {
        return getFirstRowString(context, uri, projection, selection, selectionArgs, sortOrder, column, null);
    }

    public static String getFirstRowString(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int column, String defaultValue) {
        return getFirstRow(context, uri, projection, selection, selectionArgs, sortOrder, column, defaultValue,
                String.class);
    }

    public static int getFirstRowInt(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int column, int defaultValue) {
        return getFirstRow(context, uri, projection, selection, selectionArgs, sortOrder, column, defaultValue,
                Integer.class);
    }

    public static Long getFirstRowLong(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int column, Long defaultValue) {
        return getFirstRow(context, uri, projection, selection, selectionArgs, sortOrder, column, defaultValue,
                Long.class);
    }

    /** Milliseconds (UTC) of an ActiveSync date-time; 0 for text that is no date. */
    public static long parseDateTime(String date) {
        if (date == null) {
            return 0L;
        }
        Matcher m = DATE_TIME.matcher(date.trim());
        if (!m.matches()) {
            return 0L;
        }
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        long millis = cal.getTimeInMillis();
        if (m.group(7) != null) {
            String fraction = (m.group(7) + "00").substring(0, 3);
            millis += Integer.parseInt(fraction);
        }
        return millis;
    }

    public static long parseDateTimeToMillis(String date) {
        return parseDateTime(date);
    }
}
