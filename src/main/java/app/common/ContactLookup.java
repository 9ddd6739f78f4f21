package app.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for message bodies (previews, search text, links) and the phone contact lookup.
 */
public final class ContactLookup {
    static final int PREVIEW_LENGTH = 200;

    private ContactLookup() {
    }

    /** True for an e-mail address. */
    public static boolean isValidEmail(String address) {
        return address != null && android.util.Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches();
    }

    /** True for typed text that is no e-mail address; empty text is not yet invalid. */
    public static boolean isInvalidEmail(String address) {
        return !android.text.TextUtils.isEmpty(address) && !isValidEmail(address);
    }

    /** True for typed text that is neither an e-mail address nor a user name (no spaces). */
    public static boolean isInvalidAddress(String address) {
        return !android.text.TextUtils.isEmpty(address) && !isValidEmail(address) && (address.contains("@") || address.trim().contains(" "));
    }

    /** The body as one line of plain text of at most maxLength characters. */
    public static String truncateBody(String body, boolean isPlain, int maxLength) {
        if (body == null) {
            return "";
        }
        String text = isPlain ? body : Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString();
        text = text.replace('\ufffc', ' ').replaceAll("\\s+", " ").trim();
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public static String previewFromHtml(String html) {
        return truncateBody(html, false, PREVIEW_LENGTH);
    }

    public static String previewFromText(String text) {
        return truncateBody(text, true, PREVIEW_LENGTH);
    }

    /** Wraps each match of the pattern in an anchor; null when there is no text. */
    public static String linkify(String html, Pattern pattern) {
        if (html == null) {
            return null;
        }
        Matcher m = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String link = m.group();
            String href = link.contains("://") ? link : "http://" + link;
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + href + "\">" + link + "</a>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The display name of the contact with this phone number, or null. */
    public static String lookupContactName(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
