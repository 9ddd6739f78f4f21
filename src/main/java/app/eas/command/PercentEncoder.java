package app.eas.command;

import java.util.Objects;

/**
 * Abstract class that implements percent encoding
 *
 */

abstract class PercentEncoder {
    /**
     * @param sb String buffer of the URL being contructed
     * @param input string that needs to be appended on to the URL String after url encoding.
     */
    private void encodeInto(final StringBuilder sb, final String input)
    {
        // A null input throws before anything is appended to sb.
        Objects.requireNonNull(input);

        // A value of -1 means no run is pending. Unsafe characters are collected into a run so
        // that the whole run is converted to bytes together rather than one character at a time.
        int offset = -1;    // Start of the pending run of chars that need encoding
        for (int i = 0; i < input.length(); i++) {
            final char c = input.charAt(i);

            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || isSafeChar(c) || c == '%') {
                // Encode the section that was pending.
                if (offset != -1) {
                    appendEncodedBytes(sb, input.substring(offset, i));
                    offset = -1;
                }

                // A % is taken as the start of an already encoded %xy sequence
                if (c == '%') {
                    // A '%' not followed by two hex digits is itself encoded as %25.
                    if (i + 2 < input.length() && isHexDigit(input.charAt(i + 1))
                            && isHexDigit(input.charAt(i + 2))) {
                        sb.append(input, i, i + 3); // copy %xy sequence
                        i += 2;
                    } else {
                        sb.append("%25");
                    }
                } else {
                    // A space only gets here if isSafeChar(' ') returns true, and it is then
                    // written as '+'.
                    sb.append(((c == ' ') ? '+' : c));
                }
                continue;
            }
            if (offset == -1)
                offset = i;
        }

        // Flushes a run that reaches the end of the input.
        if (offset != -1) {
            appendEncodedBytes(sb, input.substring(offset, input.length()));
        }
    }

    private static boolean isHexDigit(final char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
    }

    private static void appendHexByte(final StringBuilder sb, final byte b) {
        sb.append('%');
        sb.append(EncodingUtils.toHex(b));
    }

    private static void appendEncodedBytes(final StringBuilder sb, final String offsetStr) {
        // Each byte becomes %XY, so a character that encodes to two bytes turns into six output
        // characters.
        for (final byte b : offsetStr.getBytes(EncodingUtils.CHARSET)) {
            appendHexByte(sb, b);
        }
    }

    /**
     * Encodes the input string and appends it to a string buffer that represents the URL
     */
    public final void encode(final StringBuilder sb, final String input) {
        encodeInto(sb, input);
    }

    /** Needs to be overriden in the implementing class.
     * @param c character input to the function
     *
     * @return true if character can be appended without encoding
     *
     */
    protected abstract boolean isSafeChar(char c);

}
