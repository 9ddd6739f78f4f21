package db.schema;

// this is a simple parser to scan for "standard" text sequences in SQL
class SqlTextReader {
    private int position = 0;
    /**
     * Inside a single-quoted literal, whitespace and case are kept.
     */
    private boolean inQuote = false;
    private boolean escaped = false;
    private final String text;

    public SqlTextReader(String text) {
        this.text = text;
    }

    private void skipWhitespace() {
        if (inQuote)
            return;

        while (position < text.length()) {
            char cur = text.charAt(position);
            if (!isWhitespace(cur))
                break;

            ++position;
        }
    }

    public boolean hasMore() {
        return position < text.length();
    }

    /**
     * Whitespace is skipped before and after each character, so hasMore turns false once only
     * trailing whitespace remains.
     */
    public char nextChar() {
        skipWhitespace();

        char cur = text.charAt(position);
        char next = (position < text.length() - 1) ? text.charAt(position + 1) : '\0';

        // this is a relatively simplistic quote parser; a doubled quote inside quotes is an escape

        if (inQuote && cur == '\'') {
            if (escaped)
                escaped = false;
            else if (next == '\'')
                escaped = true;
            else
                inQuote = false;
        } else if (!inQuote && cur == '\'') {
            inQuote = true;
        }

        ++position;
        skipWhitespace();

        // it doesn't make sense to upper case anything inside quotes
        return inQuote ? cur : Character.toUpperCase(cur);
    }

    /**
     * Carriage return is not whitespace here and is compared like any other character.
     */
    private static boolean isWhitespace(char c) { return c == ' ' || c == '\n' || c == '\t'; }
}
