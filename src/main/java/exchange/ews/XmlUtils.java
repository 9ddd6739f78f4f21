package exchange.ews;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text helpers for requests and responses: XML escaping, xs:dateTime and base64.
 */
public class XmlUtils {
    private XmlUtils() {
    }

    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&apos;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Parses xs:dateTime as EWS sends it ("2024-05-01T10:00:00Z", optional fraction, "Z" or an
     * offset, or no zone meaning UTC). Returns null for text that is not such a date.
     */
    /**
     * Writes a date as xs:dateTime in UTC.
     */
    static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * A date without time, such as a recurrence's "2006-10-05Z" or "2006-10-05-07:00": midnight UTC
     * of that day; null for null or short text.
     */
    static String formatDay(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static Date parseDay(String text) {
        return text == null || text.trim().length() < 10 ? null : parseDate(text.trim().substring(0, 10) + "T00:00:00Z");
    }

    public static Date parseDate(String text) {
        if (text == null || text.length() < 19) {
            return null;
        }
        String value = text.trim();
        String zone = "+0000";
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1);
        } else if (value.length() > 19 && (value.charAt(value.length() - 6) == '+' || value.charAt(value.length() - 6) == '-')) {
            zone = value.substring(value.length() - 6).replace(":", "");
            value = value.substring(0, value.length() - 6);
        }
        int dot = value.indexOf('.');
        if (dot > 0) {
            value = value.substring(0, dot);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value + zone);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String encodeBase64(byte[] data, int offset, int length) {
        return Base64.encodeToString(data, offset, length, Base64.NO_WRAP);
    }

    public static byte[] toBytes(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /**
     * Reads a sensitivity given as its MAPI number (0 to 3) or its name ("Private").
     */
    public static Sensitivity parseSensitivity(String text) {
        if (text == null || text.length() == 0) {
            return Sensitivity.NORMAL;
        }
        if (Character.isDigit(text.charAt(0))) {
            int value = Integer.parseInt(text);
            return value >= 0 && value < Sensitivity.values().length ? Sensitivity.values()[value] : Sensitivity.NORMAL;
        }
        return Sensitivity.valueOf(text.toUpperCase(java.util.Locale.US));
    }
}
