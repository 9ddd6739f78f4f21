package mime;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Header values for MIME headers: printable ASCII stays as it is, other text becomes one UTF-8
 * base64 encoded word (RFC 2047). A phrase that holds specials is quoted.
 */
public final class HeaderEncoder {

    /** Where the value stands: unstructured text or a display-name phrase. */
    public enum TokenType {
        TEXT_TOKEN,
        PHRASE_TOKEN
    }

    private HeaderEncoder() {
    }

    /**
     * @param usedCharacters characters of the line already taken, such as the field name; a plain
     *                       value is not folded, so it only matters for encoded words' callers
     */
    public static String encodeValue(String text, TokenType type, int usedCharacters) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > 126 || (c < 32 && c != '\t')) {
                return "=?UTF-8?B?" + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "?=";
            }
        }
        if (type == TokenType.PHRASE_TOKEN && text.matches(".*[()<>@,;:\\\\\".\\[\\]].*")) {
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return text;
    }
}
