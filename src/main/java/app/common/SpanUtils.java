package app.common;

import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Range;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Utilities to work with spanned sequences.
 */
public final class SpanUtils {

    /**
     * Matches only LF, so CR characters are left in place.
     */
    private static final Pattern newlinePattern = Pattern.compile("\n");

    /**
     * Applies new URLSpan to a spanned sequence over the range and returns the applied range.
     *
     * @param sequence Sequence of characters to write spans to.
     * @param range    Range to apply spans to.
     * @param url      URL of the spans to apply.
     * @return Returns the range the span was applied to, widened over any existing URL spans.
     */
    public static Range<Integer> setUrlSpan(Spannable sequence, Range<Integer> range, final String url) {
        // An empty url leaves existing spans untouched and returns the range unchanged.
        if (TextUtils.isEmpty(url)) {
            return range;
        }

        // Take care of existing spans within the ranges.
        range = getSpanRangeUnion(sequence, range, URLSpan.class);
        // Runs after widening, so every overlapping URL span is replaced by one span. Example:
        // range [5,10] with an existing span [3,7] gives a single span over [3,10].
        removeSpans(sequence, range, URLSpan.class);

        // Exclusive on both ends, so text typed at either edge does not join the link.
        sequence.setSpan(new URLSpan(url), range.getLower(), range.getUpper(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return range;
    }


    /**
     * Returns a CharSequence based on HTML string or empty CharSequence.
     *
     * @param html HTML string to parse.
     * @return returns parsed CharSequence or empty CharSequence if html string was null.
     */
    public static CharSequence fromHtmlString(String html) {
        if (html == null) {
            return "";
        }
        // fromHtml can end with newlines produced by block elements; these are dropped.
        return trimTrailingWhitespace(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Converts plain text into html.
     * @param text Plain text.
     * @param convertNewlineToBreak converts any newlines to break elements.
     * @return Html text.
     */
    public static CharSequence textToHtml(String text, boolean convertNewlineToBreak) {
        if (text == null) {
            return "";
        }
        String html = text;
        if (convertNewlineToBreak) {
            // Done before parsing because HTML parsing collapses raw newlines into spaces.
            html = newlinePattern.matcher(html).replaceAll("<br>");
        }
        return fromHtmlString(html);
    }

    /**
     * Returns a valid Range regardless of whether the function arguments were valid.
     *
     * @param rangeStart Start of range.
     * @param rangeEnd   End of range.
     * @return Valid range.
     */
    public static Range<Integer> createRange(int rangeStart, int rangeEnd) {
        // Reversed bounds are swapped: createRange(8, 3) gives [3, 8].
        return rangeStart < rangeEnd ? Range.create(rangeStart, rangeEnd) : Range.create(rangeEnd, rangeStart);
    }

    /**
     * Returns the union of the class instance spans within a range.
     *
     * @param sequence Input sequence.
     * @param range    Find range.
     * @param tClass   Instance of class to search for.
     * @param <T>      Class of the object.
     * @return Returns the Range union of all elements that match the given class.
     */
    public static <T> Range<Integer> getSpanRangeUnion(Spanned sequence, Range<Integer> range, Class<T> tClass) {
        // getSpans is evaluated once with the incoming range, so spans touching only the widened
        // part are not merged in.
        for (Object span : sequence.getSpans(range.getLower(), range.getUpper(), tClass)) {
            int start = sequence.getSpanStart(span);
            int end = sequence.getSpanEnd(span);
            range = unionRange(range, Range.create(start, end));
        }
        return range;
    }

    public static String textToHtmlString(String text, boolean convertNewlineToBreak) {
        return textToHtml(text, convertNewlineToBreak).toString();
    }

    /**
     * Find the first class instance of the given class type.
     *
     * @param sequence Input sequence.
     * @param range    Find range.
     * @param tClass   Instance of class to search for.
     * @param <T>      Class of the object.
     * @return Returns first instance of the element given the class name, otherwise null.
     */
    public static <T> T findFirstSpan(Spanned sequence, Range<Integer> range, Class<T> tClass) {
        T[] spans = sequence.getSpans(range.getLower(), range.getUpper(), tClass);

        if (spans.length == 0) {
            return null;
        }

        // The first span in getSpans order, which need not be the leftmost one.
        return spans[0];
    }

    /**
     * If there is exactly 1 URLSpan then the URL is returned otherwise defaultUrl is returned.
     *
     * @param sequence Sequence input
     * @param range    Range of spans to search
     * @param defaultURL Default value to return
     * @return URL of the span, or the default value if there are 0 or more than 1 URL spans.
     */
    public static String getUrlOfSingleSpan(Spanned sequence, Range<Integer> range, String defaultURL) {
        URLSpan[] spans = sequence.getSpans(range.getLower(), range.getUpper(), URLSpan.class);
        return spans.length == 1 ? spans[0].getURL() : defaultURL;
    }

    /**
     * Returns true if the given instance was found the given range, uses Spanned.getSpans.
     *
     * @param sequence Input sequence.
     * @param range    Find range.
     * @param tClass   Instance of class to search for.
     * @param <T>      Class of the object.
     * @return Returns Returns true if the given instance was found the given range.
     */
    public static <T> boolean hasSpan(Spanned sequence, Range<Integer> range, Class<T> tClass) {
        return findFirstSpan(sequence, range, tClass) != null;
    }

    private static boolean isAssignableToAny(Object object, List<Class<?>> classes) {
        for (Class<?> clazz : classes) {
            // Subclasses of a listed class also count as matches.
            if (clazz.isAssignableFrom(object.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Includes any gap between the ranges: [1,3] and [6,8] give [1,8].
     */
    private static Range<Integer> unionRange(Range<Integer> range1, Range<Integer> range2) {
        return Range.create(
                Math.min(range1.getLower(), range2.getLower()),
                Math.max(range1.getUpper(), range2.getUpper()));
    }

    /**
     * Removes all spans that are not instances of the given classes.
     *
     * @param sequence Input sequence.
     * @param exceptClasses Classes of the spans to keep.
     */
    public static void removeSpansExcept(Spannable sequence, List<Class<?>> exceptClasses) {
        int length = sequence.length();
        // Iterates the array returned by getSpans, so removing spans does not affect the loop.
        for (Object span : sequence.getSpans(0, length, Object.class)) {
            if (!isAssignableToAny(span, exceptClasses)) {
                sequence.removeSpan(span);
            }
        }
    }

    /**
     * Removes Spans of a specified type with the given range.
     *
     * @param sequence Input sequence.
     * @param range    Find range.
     * @param tClass   Instance of class to search for.
     * @param <T>      Class of the object.
     */
    public static <T> void removeSpans(Spannable sequence, Range<Integer> range, Class<T> tClass) {
        for (Object span : sequence.getSpans(range.getLower(), range.getUpper(), tClass)) {
            sequence.removeSpan(span);
        }
    }

    public static String toHtml(Spanned sequence) {
        if (sequence == null) {
            return "";
        }
        // trim drops the surrounding whitespace, including the trailing newline that toHtml emits.
        return Html.toHtml(sequence, Html.FROM_HTML_MODE_LEGACY).trim();
    }

    /***
     * Converts to HTML string from a Spanned string
     *
     * @param sequence      Spanned string to convert to HTML
     * @param removeNewLine Whether to remove all the new line characters
     * @return Returns the html string
     */
    public static String toHtmlString(Spanned sequence, boolean removeNewLine) {
        if (sequence == null) {
            return "";
        }
        String html = toHtml(sequence);
        if (removeNewLine) {
            // Strips only LF; CR characters remain.
            html = newlinePattern.matcher(html).replaceAll("");
        }
        return html;
    }

    /**
     * @param sequence input sequence.
     * @return Returns sequence with the trailing whitespace removed.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence sequence) {
        if (sequence == null) {
            return "";
        }

        int i = sequence.length();

        // loop back to the first non-whitespace character
        while (--i >= 0 && Character.isWhitespace(sequence.charAt(i))) {
        }

        return sequence.subSequence(0, i + 1);
    }
}
