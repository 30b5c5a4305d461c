/*
 * Parses the query string of an incoming HTTP request's URI once, at construction, into immutable
 * id, paging, sort and search values that request handlers read back through the getters.
 */
package com.bridatix.asp.dws;

import android.net.Uri;

import com.bridatix.asp.SortOrderMapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;

public final class ListRequestParams {
    private final int id;
    private final int maxItems;
    private final int sort;
    private final String search;
    private final String fileName;
    private final String searchAll;

    public ListRequestParams(HttpRequest request) {
        Uri uri = Uri.parse(request.getRequestLine().getUri());
        // A missing or blank id or maxItems falls back to 0 or 50, but a present non-numeric value
        // such as maxItems=abc makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        id = Integer.parseInt(StringUtils.defaultIfBlank(uri.getQueryParameter("id"), "0"));
        maxItems = Integer.parseInt(StringUtils.defaultIfBlank(uri.getQueryParameter("maxItems"), "50"));
        searchAll = uri.getQueryParameter("searchAll");
        search = uri.getQueryParameter("search");
        fileName = uri.getQueryParameter("fileName");
        // The raw sort string, which may be null, is mapped to an int code by SortOrderMapper.
        sort = SortOrderMapper.getInstance().getCode(uri.getQueryParameter("sort"));
    }

    public final int getId() {
        return id;
    }

    public final int getMaxItems() {
        return maxItems;
    }

    public final int getSort() {
        return sort;
    }

    public final String getSearch() {
        return search;
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getSearchAll() {
        return searchAll;
    }
}
