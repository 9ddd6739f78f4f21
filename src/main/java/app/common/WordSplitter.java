package app.common;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

/**
 * Splits search text into its words.
 */
public final class WordSplitter {
    /**
     * Splits on runs of whitespace and drops empty words.
     */
    public static final Splitter splitter = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings();

    private WordSplitter() {
    }
}
