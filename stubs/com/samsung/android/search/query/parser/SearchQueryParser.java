package com.samsung.android.search.query.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's search query parser, which stock Android lacks.
 * parse splits a query into its terms on white space: terms at even indexes, the operator joining
 * each term to the next at odd ones. A written AND or OR (any case) between two terms is that
 * operator; terms side by side are joined by AND.
 */
public class SearchQueryParser {

    public String[] parse(String query) {
        final List<String> out = new ArrayList<String>();
        String operator = null;
        for (String word : query.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            final String upper = word.toUpperCase(java.util.Locale.ROOT);
            if (upper.equals("AND") || upper.equals("OR")) {
                if (!out.isEmpty()) {
                    operator = upper;
                    continue;
                }
            }
            if (!out.isEmpty()) {
                out.add(operator == null ? "AND" : operator);
            }
            out.add(word);
            operator = null;
        }
        return out.toArray(new String[out.size()]);
    }
}
