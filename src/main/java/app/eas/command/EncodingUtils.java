package app.eas.command;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Byte encoding helpers of the percent encoder (PercentEncoder).
 */
final class EncodingUtils {
    static final Charset CHARSET = StandardCharsets.UTF_8;

    private EncodingUtils() {
    }

    /** Two upper-case hex digits of the byte, as percent encoding writes them. */
    static String toHex(final byte b) {
        return String.format(Locale.US, "%02X", b & 0xff);
    }
}
