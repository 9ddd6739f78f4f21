package setup;

import java.util.regex.Pattern;

/**
 * Tells HTML text from plain text.
 */
public final class HtmlUtils {
    private static final Pattern tag = Pattern.compile("<(!--|/?[a-zA-Z][a-zA-Z0-9]*)(\\s[^>]*)?/?>");

    private HtmlUtils() {
    }

    /**
     * True when the text holds at least one HTML tag or comment; null is not HTML.
     */
    public static boolean isHtml(String text) {
        return text != null && tag.matcher(text).find();
    }
}
