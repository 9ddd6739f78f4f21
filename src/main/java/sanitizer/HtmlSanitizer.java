package sanitizer;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Turns a plain text body into safe HTML: markup characters are escaped and line breaks become
 * &lt;br&gt;. linkifyFilter is the pattern of the links that are made clickable afterwards.
 */
public final class HtmlSanitizer {
    public static final Pattern linkifyFilter = Patterns.WEB_URL;

    private HtmlSanitizer() {
    }

    public static String sanitize(String body, long messageId) {
        if (body == null) {
            return "";
        }
        return TextUtils.htmlEncode(body).replace("\r\n", "\n").replace("\n", "<br>");
    }
}
