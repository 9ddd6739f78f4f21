package messaging.store;

import android.net.Uri;

import java.util.Locale;

/**
 * This class contains methods for working with query parameters
 * ("URI params") on URIs.
 */
public class UriParams
{
    /**
     * Searches the encoded query portion of a given {@link Uri}
     * for the first occurrence of a query parameter with the given name.
     *
     * @param uri
     *    The {@link Uri} being searched
     * @param name
     *    The value of the {@code key} attribute of the query parameter
     *    that's being looked for
     * @return
     *    The URI-decoded value that matches the given {@code key},
     *    or {@code null} if the parameter was not found.
     */
    public static String getQueryParameter(Uri uri,
                                           String name)
    {
        String queryParams = uri.getEncodedQuery();

        if(queryParams == null)
        {
            return null;
        }

        int queryLength = queryParams.length();
        int nameLength = name.length();
        int index = 0;

        while(true)
        {
            // The name is matched as plain text in the encoded query, so it must be passed in
            // encoded form. Each search resumes past the previous match.
            index = queryParams.indexOf(name, index);

            if(index == -1)
            {
                return null;
            }

            boolean atParamStart = index == 0 || queryParams.charAt(index - 1) == '&';

            // A name at the very end of the query has no value, so the result is null.
            index += nameLength;

            if(queryLength == index)
            {
                return null;
            }

            // A match not at a parameter start or not followed by '=' (e.g. "id" at the start of
            // "idx=1") resumes the search after it.
            if(atParamStart && queryParams.charAt(index) == '=')
            {
                break;
            }
        }

        // The value runs to the next '&' or the end. E.g. "a=1&b=x%20y" with name "b" gives "x y".
        index++;
        int andIndex = queryParams.indexOf('&', index);
        String value = (andIndex == -1)
                ? queryParams.substring(index)
                : queryParams.substring(index, andIndex);

        return Uri.decode(value);
    }

    /**
     * Prefixes every word of the query that matches one of the given
     * columns with the given table name.
     *
     * @param query {@code StringBuilder} query to qualify.
     * @param map columns to qualify.
     * @param table name to qualify the columns with
     */
    public static void qualifyColumns(StringBuilder query,
                                      String[] map,
                                      String table)
    {
        // Word characters are lowercase letters, digits, '_' and '.'. So "t.id" is compared as one
        // word and does not match a bare "id" column, and uppercase letters or quotes end a word.
        StringBuilder currentWord = new StringBuilder();
        char[] query_charArray = query.toString().toCharArray();

        // The builder is rebuilt in place from the copied characters.
        query.delete(0, query.length());

        for(char letter : query_charArray)
        {
            if(letter == '.' ||
               letter == '_' ||
               letter >= '0' && letter <= '9' ||
               letter >= 'a' && letter <= 'z')
            {
                currentWord.append(letter);
            }
            else
            {
                flushWord(currentWord, query, map, table);

                query.append(letter);
            }
        }
        // Flushes a word that runs to the end of the input.
        flushWord(currentWord, query, map, table);
    }

    static void flushWord(StringBuilder currentWord, StringBuilder query,
                          String[] map, String table)
    {
        if(currentWord.length() == 0)
        {
            return;
        }

        String word = currentWord.toString();

        boolean isColumn = false;

        for(String column : map)
        {
            if(word.equals(column))
            {
                isColumn = true;
                break;
            }
        }

        if(isColumn)
        {
            // table is prepended as given, so it must carry its own separator: "m." turns "id"
            // into "m.id".
            query.append(table);
        }

        query.append(word);
        currentWord.delete(0, currentWord.length());
    }

    /**
     * Reads a boolean value from the query parameter with the given
     * {@code key}, returning the provided default value if the parameter
     * is not set. A query parameter is considered true if its value is
     * something other than {@code false} (ignoring case) or {@code 0}.
     *
     * @param uri
     *    The {@link Uri}
     * @param key
     *    The value of the {@code key} attribute of the query parameter
     * @param def
     *    The default value to return if the parameter was not found
     * @return
     *    {@code true} or {@code false} based on the rules described
     */
    public static boolean getBooleanQueryParameter(Uri uri, String key, boolean def)
    {
        String param = getQueryParameter(uri, key);

        if(param != null)
        {
            // Only "false" (any case) and "0" are false. Any other value, including "" or "no", is
            // true.
            def = !("false".equals(param.toLowerCase(Locale.US))
                    || "0".equals(param));
        }

        return def;
    }

    /**
     * Reads an int value from the query parameter with the given
     * {@code key}, returning the provided default value if the parameter
     * is not set or is not a number.
     *
     * @param uri
     * The {@link Uri}
     * @param key
     * The value of the {@code key} attribute of the query parameter
     * @param def
     * The default value to return if the parameter was not found
     * @return
     * value based on above rules
     */
    public static int getIntQueryParameter(Uri uri,
                                           String key,
                                           int def)
    {
        String param = getQueryParameter(uri, key);

        try
        {
            // A missing parameter yields null, and Integer.valueOf(null) throws
            // NumberFormatException, so def is also kept in that case.
            def = Integer.valueOf(param);
        }
        catch(NumberFormatException nfe)
        {
            // Leave def unchanged
        }

        return def;
    }
}
