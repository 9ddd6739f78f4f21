package subjects;

import android.content.ContentValues;

import app.common.HashUtils;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

/**
 * Utility methods for working with text of email subjects.
 */
public final class SubjectUtils {
    private static final Random random = new Random();

    /**
     * Gives the text form of 128 random bytes, for example "[12, -7, ...]". It serves only as hash
     * input, so each call practically never repeats.
     */
    protected static String randomString() {
        final byte[] randomArray = new byte[128];
        random.nextBytes(randomArray);
        return Arrays.toString(randomArray);
    }

    /**
     * If the subject is not null and something remains after stripping its prefix,
     * return the hash of the stripped subject as the threading key. Otherwise hash a
     * random string and return that.
     *
     * @return Subject thread key
     */
    public static String getThreadKey(ContentValues cv) {
        // A null subject, or one made only of prefixes, gets a random key, so such messages never
        // share a thread.
        final String subject = cv.getAsString("subject");
        if (subject != null) {
            final String stripped = stripReplyPrefix(subject);
            if (!stripped.isEmpty()) {
                return HashUtils.hash(stripped);
            }
        }
        // Generate a 128-byte random string
        return HashUtils.hash(randomString());
    }

    /**
     * Given arguments ':' (normal colon) or '：' (fullwidth colon, U+FF1A), returns the
     * index of the first instance of the arguments in the given string. Returns -1 if
     * there are no instances of either.
     */
    protected static int indexOfSeparator(final String s, final int offset) {
        final int normalColon = s.indexOf(':', offset);
        // Searched as a string; U+FF1A is a single char, so the index works like the ':' search.
        final int fullWidthColon = s.indexOf("\uff1a", offset);

        if (normalColon == -1) {
            return fullWidthColon;
        } else if (fullWidthColon == -1) {
            return normalColon;
        } else {
            // When both colons occur, the earlier one ends the candidate prefix.
            return (normalColon < fullWidthColon) ? normalColon : fullWidthColon;
        }
    }

    /**
     * Strips the reply and forward prefixes from the email subject.
     *
     * @return Substring of the subject, starting after the prefix.
     */
    protected static String stripReplyPrefix(final String text) {
        final int prefixEnd = findPrefixEnd(text);
        // For example, "Re: Fwd: Hi" becomes "Hi". A subject with no recognised prefix comes back
        // whole.
        return text.substring(prefixEnd);
    }

    /**
     * Find the index of the end of the reply prefix in the subject string.
     *
     * @return The index of the end of the prefix, zero if no prefix was found
     */
    private static int findPrefixEnd(final String text) {
        int colonIndex = indexOfSeparator(text, 0);

        // If there is no colon, there is no prefix
        int prefixEnd = 0;

        while (colonIndex != -1) {
            // The candidate is the text between the previous prefix end and this colon, trimmed
            // and lower-cased, so "RE :" matches "re".
            final String candidatePrefix = text.substring(prefixEnd, colonIndex).trim().toLowerCase(Locale.getDefault());
            if (ReplyPrefixes.isReplyPrefix(candidatePrefix)) {
                // This prefix is recognized as a reply or forward prefix
                // Find the beginning of the text after the prefix: skip all spaces after colon
                prefixEnd = skipSpaces(text, colonIndex + 1);
                // The loop repeats for stacked prefixes. In "Re: Fwd: Hi", "re" moves the end to
                // 4, then "fwd" at the colon at 7 moves it to 9.
                colonIndex = indexOfSeparator(text, prefixEnd);
            } else {
                // Prefix not recognized, stop searching
                return prefixEnd;
            }
        }
        return prefixEnd;
    }

    private static int skipSpaces(final String s, int offset) {
        final int length = s.length();
        // Only ASCII spaces are skipped here. Other leading whitespace is removed later by trim()
        // on the next candidate.
        while (offset < length && s.charAt(offset) == ' ') {
            ++offset;
        }
        return offset;
    }

    /**
     * List of recognized reply and forward prefixes.
     */
    private static final class ReplyPrefixes {
        /**
         * Entries must be lower-case and untrimmed-free, because lookups use trimmed, lower-cased
         * candidates.
         */
        private static HashSet<String> replyPrefixes = Sets.newHashSet(
                "fw", "re", "fwd", "aw", "wg", "rv", "tr", "sv", "vs", "vl", "r", "rif",
                "fs", "vb", "res", "enc", "odp", "pd", "ynt", "ilt", "objet",
                "\u56DE\u590D".toLowerCase(Locale.SIMPLIFIED_CHINESE), // Simplified Chinese "reply"
                "\u7B54\u590D".toLowerCase(Locale.SIMPLIFIED_CHINESE), // Simplified Chinese "reply"
                "\u8F6C\u53D1".toLowerCase(Locale.SIMPLIFIED_CHINESE), // Simplified Chinese "forward"
                "\u56DE\u8986".toLowerCase(Locale.TRADITIONAL_CHINESE), // Traditional Chinese "reply"
                "\u8F49\u767C".toLowerCase(Locale.TRADITIONAL_CHINESE), // Traditional Chinese "forward"
                "\u8F49\u5BC4".toLowerCase(Locale.TRADITIONAL_CHINESE), // Traditional Chinese "forward"
                "accepted", "declined", "tentative");

        /**
         * Returns whether the supplied string is one of the recognized reply/forward prefixes.
         */
        public static boolean isReplyPrefix(final String prefixCandidate) {
            return replyPrefixes.contains(prefixCandidate);
        }
    }
}
