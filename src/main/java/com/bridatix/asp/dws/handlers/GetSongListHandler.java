/*
 * Answers a song-list request with JSON text built by one of two list builders. Each handler is
 * created for one RequestType, which decides whether the numeric path segment before the last
 * filters songs by album, artist or genre. Count, sort and search values come from
 * ListRequestParams, and a non-empty searchAll switches to SongList and bypasses the type filter
 * altogether.
 */
package com.bridatix.asp.dws.handlers;

import android.net.Uri;

import com.bridatix.asp.dws.ListRequestParams;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.service.media.SongList;
import com.sec.pcw.service.media.SongListBuilder;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public final class GetSongListHandler implements HttpRequestHandler {

    public enum RequestType {
        ALBUM, ARTIST, GENRE, ALL
    }

    /**
     * Fixed at construction; decides which id the parent segment fills in.
     */
    private final RequestType requestType;

    public GetSongListHandler(RequestType requestType) {
        this.requestType = requestType;
    }

    @Override
    public final void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        final
        ListRequestParams listRequestParams = new ListRequestParams(request);

        Uri reqUri = Uri.parse(request.getRequestLine().getUri());
        int parentId = -1;

        List<String> reqSegments = reqUri.getPathSegments();
        if (reqSegments != null) {
            try {
                // The parent id is the second-to-last path segment: for /album/42/songs the
                // segments are album, 42 and songs, giving 42; a non-numeric segment leaves -1.
                parentId = Integer.valueOf(reqSegments.get(reqSegments.size() - 2));
            } catch (NumberFormatException e) {
                parentId = -1;
            }
        }

        final int id = listRequestParams.getId();
        final int maxItems = listRequestParams.getMaxItems();
        final String search = listRequestParams.getSearch();
        final int sort = listRequestParams.getSort();
        final String searchAll = listRequestParams.getSearchAll();

        String songList = null;
        // searchAll takes priority, so the request type and the plain search value are ignored in
        // this branch.
        if (StringUtils.isNotEmpty(searchAll)) {
            final SongList songListBuilder = new SongList();
            songList = songListBuilder.getSongList(id, maxItems, sort, searchAll);
        } else {
            final SongListBuilder songListBuilder = new SongListBuilder();
            int albumId = -1;
            int artistId = -1;
            int genreId = -1;
            // Only the id matching the request type gets parentId; the others stay -1, and ALL
            // leaves all three at -1.
            switch (this.requestType) {
                case ALBUM:
                    albumId = parentId;
                    break;
                case ARTIST:
                    artistId = parentId;
                    break;
                case GENRE:
                    genreId = parentId;
                    break;
                default:
                    // do nothing
            }
            songList = songListBuilder.getSongList(id, maxItems, sort, albumId, artistId, genreId, search);
        }
        // The JSON string becomes the response body; no status is set here.
        HttpEntity entity = new JsonEntity(songList);
        response.setEntity(entity);
    }
}
