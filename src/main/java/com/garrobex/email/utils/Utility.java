package com.garrobex.email.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the mail code: first-row provider lookups and ActiveSync date-time strings.
 */
public final class Utility {

    /** 2024-05-06T07:08:09.123Z, the milliseconds and the zone optional; or the basic 20240506T070809Z. */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})-?(\\d{2})-?(\\d{2})(?:T(\\d{2}):?(\\d{2}):?(\\d{2})(?:\\.(\\d{1,3}))?)?Z?");

    private Utility() {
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
