package app.cursor.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to parse a SQL order by clause.
 */
class SqlOrderParser
{
    /**
     * The regular expression pattern represeting any possible SQLite3 column reference.
     */
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("^[a-zA-Z_@#][a-zA-Z_@#\\.\\d\\$]*$");

    /**
     * Applies the collation string to the stat comparator.
     *
     * @param statComparator the comparator to apply collation to
     * @param collation      the collation name (NOCASE, LOCALIZED or BINARY)
     */
    private void applyCollation(ColumnComparator statComparator, String collation)
    {
        // NOCASE and LOCALIZED both set the flag, which makes ColumnComparator lower-case both
        // strings. BINARY leaves the flag as parseOrderTerm cleared it, so strings compare as given.
        if (collation.equalsIgnoreCase("NOCASE")) {
            statComparator.setIgnoreCase(true);
        } else if (collation.equalsIgnoreCase("LOCALIZED")) {
            statComparator.setIgnoreCase(true);
        } else if (!collation.equalsIgnoreCase("BINARY")) {
            // Any other collation name fails the whole term.
            throw new IllegalArgumentException("Unknown collation type: " + collation);
        }
    }

    /**
     * Parses the given text as a SQL column expression literal, as need to support registration of single
     * columns.  This does not support column expressions that result in reading, doing math, or
     * modifying the value in anyway. It also does not support parenthesis in the expression and
     * will fail if the column is bounded by single or double quotes.
     *
     * @param columnText the parsed column name
     *
     * @return a comparator for the column
     */
    private ColumnComparator parseColumn(String columnText)
    {
        final Matcher matcher = COLUMN_NAME_PATTERN.matcher(columnText);

        // The pattern is anchored at both ends, so find() accepts only a whole token. Quoted
        // names, expressions and parentheses fail.
        if (matcher.find()) {
            return new ColumnComparator(matcher.group());
        } else if (columnText.isEmpty()) {
            // Reached for an empty term, such as the middle of "a,,b".
            throw new IllegalArgumentException("No column provided");
        } else {
            throw new UnsupportedOperationException("Unparsable SQL column name: " + columnText);
        }
    }

    /**
     * Parses a comma separated list of column names or column expressions, possibly ordered as a series
     * of SQL order terms.
     *
     * @param orderByText the order by raw text without the ORDER BY keyword
     *
     * @return a list of comparators, one for each order item
     */
    public List<ColumnComparator> parseColumnList(String orderByText)
    {
        List<ColumnComparator> comparators = new ArrayList<ColumnComparator>();
        // Splits on commas that are not inside parentheses. Example: "a, b DESC" gives "a" and " b
        // DESC", and the tokenizer handles the surrounding whitespace.
        final String[] terms = orderByText.split(",(?![^\\(\\)]*\\))");

        for (String term : terms) {
            // Terms are kept in text order, which is their priority order.
            comparators.add(parseOrderTerm(term));
        }

        return comparators;
    }

    /**
     * Parses a single order term of the format:
     * COLUMN [ COLLATE NOCASE | LOCALIZED | BINARY ] [ ASC | DESC ]
     *
     * @param ordertext the order term text
     *
     * @return a comparator for the order term
     */
    public ColumnComparator parseOrderTerm(String ordertext)
    {
        final Tokenizer parser = new Tokenizer(ordertext);

        if (parser.hasNext()) {
            // The first non-empty token is always taken as the column.
            final ColumnComparator statComparator = parseColumn(parser.nextToken());
            statComparator.setIgnoreCase(false); // doesn't hurt if column is non-string

            // exit or check for collation
            if (parser.hasNext()) {
                String token = parser.nextToken();

                if (token.equalsIgnoreCase("COLLATE")) {
                    if (parser.hasNext()) {
                        // The collation may set the flag that was just cleared above.
                        applyCollation(statComparator, parser.nextToken());

                    } else {
                        throw new IllegalArgumentException("Incomplete COLLATE statement");
                    }

                    // An empty token stands for end of input and matches neither ASC nor DESC, so
                    // the order stays ascending.
                    token = parser.hasNext() ? parser.nextToken() : "";
                }

                // exit or look for ordering
                if (token.equalsIgnoreCase("ASC")) {
                    statComparator.setSortOrder(0);
                } else if (token.equalsIgnoreCase("DESC")) {
                    statComparator.setSortOrder(1);
                } else if (!token.isEmpty()) {
                    throw new IllegalArgumentException("Invalid trailing data: " + token);
                }
            }

            // Anything left after the column, COLLATE and order tokens is rejected.
            if (parser.hasNext()) {
                throw new IllegalArgumentException("Invalid trailing data: " + parser.remainingText());
            }

            return statComparator;

        } else {
            throw new IllegalArgumentException("Invalid SQL column: " + ordertext);
        }
    }

    /**
     * Simple tokenizer class - does not have a sense of order by keywords.
     */
    private static class Tokenizer
    {
        /**
         * The list of parsed tokens
         */
        private List<String> tokens;
        /**
         * The position of the next token to be read
         */
        private int position = 0;

        /**
         * Constructs a tokenizer for the given text
         *
         * @param ordertext the text to parse
         */
        public Tokenizer(String ordertext)
        {
            // Leading whitespace yields an empty first token, which nextToken skips.
            final String[] tokenArg = ordertext.split("\\s+");
            // A fixed-size view of the array; the tokens are only read.
            tokens = Arrays.asList(tokenArg);
        }

        /**
         * Reads the remaining non-whitespace text.
         *
         * @return the final text without whitespace
         */
        public String remainingText()
        {
            // Tokens are joined without separators, and the result is used only in error text.
            final StringBuilder sb = new StringBuilder();

            while (hasNext()) {
                sb.append(nextToken());
            }

            return sb.toString();
        }

        public boolean hasNext()
        {
            // Can be true while only empty tokens remain, so nextToken may still return an empty
            // string.
            return (position < tokens.size());
        }

        public String nextToken()
        {
            String nextToken = "";

            // Skips empty tokens and returns an empty string when none are left.
            while (hasNext() && nextToken.isEmpty()) {
                nextToken = tokens.get(position);
                position++;
            }

            return nextToken;
        }
    }
}
