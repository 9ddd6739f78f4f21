package text;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

/**
 * Text helpers for addresses.
 */
public final class TextUtils2 {

    private TextUtils2() {
    }

    /**
     * Formats the first address of an RFC 822 address list as "name &lt;address&gt;", or as the bare
     * address when it has no name.
     *
     * @return the formatted address, or the text unchanged when it holds no address
     */
    public static String formatAddress(String addresses) {
        final Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addresses);
        return tokens.length > 0 ? tokens[0].toString() : addresses;
    }
}
