package com.sec.pcw.service.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.MediaUrls;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.LanguageUtil;
import com.sec.pcw.util.LikePatternEscaper;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a sorted, paged JSON representation of albums. If starting with an id,
 * it returns the albums after (or before) that album, or if not found, starts
 * with the first album in the list.
 */
public final class AlbumListBuilder {

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    private final boolean mediaScanning = false;
    private int albumCount = 0;
    private int totalSongCount = 0;

    /**
     * <h3>Sorts the album titles and returns when the next limit is met.</h3> Loads albums into
     * array relative to the given album.
     *
     * @param albumId     the id of the album the page is relative to
     * @param limit       the target number of albums in the list
     * @param sortOrder   the sort ordering
     * @param titleFilter Optional filter text. If given, titles MUST contain
     *                    at least one of its values
     * @return JSON representation of the albums.
     */
    public final String queryAlbumList(final int albumId,
                                       final int limit, final int sortOrder, final String titleFilter) {
        final ContentResolver resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();

        /*Prepare the selection statement if any filters are provided */
        StringBuilder selectionBuilder = new StringBuilder();
        // Title contains one or more strings:
        final List<String> selectionArgs = new ArrayList<String>();

        Cursor albumCursor = null;
        try {
            // The same sort string orders the provider query and is handed to
            // LanguageUtil.sortCursorPositions, whose list sets the order the page is read in.
            final String sort = Common.albumSortOrder(sortOrder);
            if (titleFilter == null) {
                albumCursor = resolver.query(Common.albumsUri, Common.albumColumns, null, null, sort);
            } else {
                // Each escaped value adds one OR'd LIKE term, so a title matching any value
                // passes. Values are bound through ? placeholders, and the ESCAPE clause makes a
                // backslash in them quote the next character.
                LikePatternEscaper likePatternEscaper = new LikePatternEscaper(titleFilter, false);
                String[] inAlbum = likePatternEscaper.getEscapedValues();
                int countOfTitles = inAlbum.length;
                for (int i = 0; i < countOfTitles; i++) {
                    if (selectionBuilder.length() > 0) {
                        selectionBuilder.append(" OR ");
                    }
                    selectionBuilder.append("album LIKE ? ESCAPE '\\'");
                    // Wrapping in % turns each value into a substring match, so "rock" becomes
                    // "%rock%".
                    selectionArgs.add("%" + inAlbum[i] + "%");
                }
                albumCursor = resolver.query(Common.albumsUri, Common.albumColumns, selectionBuilder.toString(),
                        selectionArgs.toArray(new String[selectionArgs.size()]), sort);
            }

            // Returning inside try means the finally closes the cursor only after the JSON is
            // built. There is no catch here, so query or cursor exceptions reach the caller.
            return buildAlbumList(albumCursor, albumId, limit, sort);
        } finally {
            if (albumCursor != null) {
                albumCursor.close();
            }
        }
    }

    /**
     * builds json album list response with given limit and offset.
     */
    private String buildAlbumList(Cursor albumCursor, int albumId, int limit, String sort) {
        final JSONArray albumList = new JSONArray();

        // A null or empty cursor yields an empty page marked both first and last, with the counts
        // taken from the fields as they stand.
        if (albumCursor == null || !albumCursor.moveToFirst()) {
            return toJsonString(albumList, true, true);
        }

        albumCount = albumCursor.getCount();

        // Sums NUMBER_OF_SONGS over every matched row, not just the page, and adds it to the
        // field.
        while (!albumCursor.isAfterLast()) {
            totalSongCount += albumCursor.getInt(albumCursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
            albumCursor.moveToNext();
        }

        // Each entry is a cursor row position. The list index is the album's place in sorted
        // order, and paging counts in that index.
        final List<Integer> albumPositions = LanguageUtil.sortCursorPositions(albumCursor, sort);
        int selectedAlbumIndex = -1;

        /*
         * Locate the album with the given ID.
         */
        final ListIterator<Integer> iterator = albumPositions.listIterator(0);

        while (iterator.hasNext()) {
            albumCursor.moveToPosition(iterator.next());
            if (albumCursor.getInt(albumCursor.getColumnIndex(MediaStore.Audio.Albums._ID)) == albumId) {
                // nextIndex() is one past the entry just returned, so a match on the third entry
                // gives 3 - 1 = 2.
                selectedAlbumIndex = iterator.nextIndex() - 1;
                break;
            }
            albumCursor.moveToNext();
        }

        // for n>0 get next n albums
        // for n<0 get n preceding albums
        // the list is always sorted the same way
        final int positionStart;

        // limit is renamed to be the target stop
        if (limit > 0) {
            // getting the next "limit" items

            if (selectedAlbumIndex >= 0) {
                // return the next limit albums after the selected one:
                positionStart = selectedAlbumIndex + 1;
                // Example: selected index 4, limit 10, 12 albums gives start 5 and stop min(15,
                // 12) = 12. A limit near Integer.MAX_VALUE overflows the sum to a negative stop,
                // which yields an empty page.
                limit = positionStart + limit;
                limit = limit < albumCount ? limit : albumCount;
            } else {
                // starting with the first item
                positionStart = 0;
                // For an unknown id the page starts at the top, so limit 10 with 6 albums stops at
                // 6.
                if (limit >= albumCount) {
                    limit = albumCount;
                }
            }
        } else {
            // getting the previous "limit" items

            if (selectedAlbumIndex >= 0) {
                // stop just before the selected album:
                positionStart = selectedAlbumIndex + limit > 0 ? selectedAlbumIndex + limit : 0;
                // Example: selected index 4 and limit -3 gives indexes 1 to 3, and limit -10 is
                // clamped to start 0. A limit of 0 makes start and stop both 4, which gives an
                // empty page.
                limit = selectedAlbumIndex;
            } else {
                // For an unknown id this returns the first |limit| albums. A limit of 0 gives an
                // empty page, and so does Integer.MIN_VALUE, whose Math.abs stays negative.
                if (Math.abs(limit) < albumCount) {
                    positionStart = 0;
                    limit = Math.abs(limit);
                } else {
                    positionStart = 0;
                    limit = albumCount;
                }
            }
        }

        // get the iterator for the first album of the page, then iterate
        // from there on
        final ListIterator<Integer> fromSelectionIterator = albumPositions.listIterator(positionStart);
        int cursorPosition;

        // The stop is already clamped to albumCount, so next() never runs past the list. idx is
        // the sorted index and is written out as "index".
        for (int idx = positionStart; idx < limit; idx++) {
            cursorPosition = fromSelectionIterator.next().intValue();
            albumCursor.moveToPosition(cursorPosition);
            albumList.put(buildAlbumJson(albumCursor, idx));
            albumCursor.moveToNext();
        }

        // isLastpage is true only when the stop reached albumCount. The stop of a backward page
        // from a known id is always below the count, so that page is never marked last.
        return toJsonString(albumList, positionStart == 0, limit == albumCount);
    }

    /**
     * build json object of single album object.
     *
     * @param cursor      album cursor.
     * @param albumIndex, index number of current album, used for pagination.
     */

    private static JSONObject buildAlbumJson(Cursor cursor, int albumIndex) {
        // Any exception while reading columns leaves a partly filled object, and that object is
        // still added to the page. The id is written as a string here.
        final JSONObject albumJson = new JSONObject();
        try {
            albumJson.put("index", albumIndex);
            albumJson.put("id", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums._ID)));
            albumJson.put("title", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM)));
            albumJson.put("artist", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST)));
            albumJson.put("numOfSongs", cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS)));
            albumJson.put("thumbnailUri", MediaUrls.toDownloadPath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART))));
            albumJson.put(
                    "indexLetter",
                    Character.toString(LanguageUtil.getLocaleIndexLetter(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM)))));
        } catch (final Exception e) {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_APIGetAlbumListById", "::buildAlbum:" + e.getMessage());
            }

        }
        return albumJson;
    }

    /**
     * build json string of selected album objects.
     *
     * @param albumList  list of albums in selected range.
     * @param firstpage, flag for checking if requested albums are at the first index.
     * @param lastpage,  flag for checking if requested albums are at the last index.
     */

    private String toJsonString(JSONArray albumList, boolean firstpage, boolean lastpage) {
        JSONObject result = new JSONObject();
        try {
            result.put("albums", albumList);
            result.put("totalCount", albumCount);
            result.put("totalSongCount", totalSongCount);
            result.put("isFirstpage", firstpage);
            result.put("isLastpage", lastpage);
            // mediaScan is always reported as false.
            result.put("mediaScan", mediaScanning);
            Common.putMediaRevisions(result);
        } catch (JSONException e) {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_APIGetAlbumListById", "::toJSONStringGetAlbumList:" + e.getMessage());
            }
        }

        return result.toString();
    }

}
