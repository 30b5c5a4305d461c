package com.sec.pcw.util;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The LikePatternEscaper allows to escape multiple alternative
 * values to be used as SQL LIKE pattern in a separate utility class.
 */
public final class LikePatternEscaper
{

    /**
     * These constants are public but not final, so any caller can reassign them.
     */
    public static int PRIORITY_NONE = 0;
    public static int PRIORITY_LOW = 1;
    public static int PRIORITY_MEDIUM = 2;
    public static int PRIORITY_HIGH = 3;
    public static int PRIORITY_CRITICAL = 4;

    private final String[] escapedValues;

    /**
     * Constructs a new instance that escapes the given value according to
     * the given criteria and provides access to the resulting array of strings.
     *
     * @param value The value to escape as a single string with items separated by '|'
     * @param escapeQuotes <code>true</code> if single quotes needs to be escaped (e.g. for SQL)
     */
    public LikePatternEscaper(final String value, final boolean escapeQuotes)
    {
        // setup the escaped array
        ArrayList<String> escaped = new ArrayList<String>();

        // process the string if available
        if (StringUtils.isNotEmpty(value)) {

            // determine the escaped values separated by '|' char
            String[] ssplit = value.split("\\|");

            // escape each value first by means of a common String buffer
            StringBuilder buffer = new StringBuilder();

            // parse the substrings and escape each value if necessary
            for (int i = 0; i < ssplit.length; i++) {

                // delete previous contents of the buffer
                buffer.delete(0, buffer.length());

                // get the trimmed string to escape
                String string = ssplit[i].trim();

                // escape the string to be used for LIKE pattern matching techniques
                for (int j = 0; j < string.length(); j++) {

                    // get current char
                    char ch = string.charAt(j);

                    // check if character has to be escaped
                    switch (ch) {
                        // these special characters for SQL LIKE need an escape
                        case '%':
                        // '%' and '_' are LIKE wildcards. Prefixing them with a backslash only
                        // works if the query declares backslash as its escape character.
                        case '_':
                        // A literal backslash is doubled so that it is not read as the escape for
                        // the next character.
                        case '\\':
                            // also escape the backslash itself by an extra one
                            buffer.append('\\');
                            break;
                            // the tick char needs an escape next to the standard escape character
                        case '\'':
                            // check if the tick needs to be escaped for use in SQL
                            if (escapeQuotes) {
                                // The quote is doubled for SQL string literals, so "it's" becomes
                                // "it''s". With escapeQuotes false it is copied unchanged.
                                buffer.append('\'');
                            }
                            break;
                        default:
                            break;
                    }

                    // finally add character to the string
                    buffer.append(ch);
                }

                // add escaped value only if it is non-empty
                if (buffer.length() > 0) {
                    // Items that are empty after trimming are dropped, so " |50%|a_b" gives just
                    // "50\%" and "a\_b". A null or empty input gives an empty array.
                    escaped.add(buffer.toString());
                }
            }
        }

        // convert the list to an array
        escapedValues = escaped.toArray(new String[escaped.size()]);
    }

    /**
     * Retrieves the result of the escaped values.
     *
     * @return an array of substrings that are escaped.
     */
    public final String[] getEscapedValues()
    {
        // This returns the instance's own array, so changes made by a caller are visible to later
        // callers.
        return (escapedValues);
    }
}
