/*
 * Builds one page of the device's audio genres as a JSON string. queryGenres reads the matching
 * genres from the media store in LanguageUtil's sorted order. Each genre then gets a song count
 * from a fresh GenreCache and a distinct-album count from its member rows, and genres with no
 * songs are dropped. An anchor id and a signed count pick a slice of the remaining list, and
 * buildGenre adds each entry's thumbnail through getGenreThumbnail and the lazily filled albumArts
 * map. buildGenreListJson wraps the page with the totalCount and totalSongCount fields, which
 * getGenreList sets before calling it.
 */
package com.sec.pcw.service.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Genres;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.MediaUrls;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.GenreCache;
import com.sec.pcw.util.LanguageUtil;
import com.sec.pcw.util.LikePatternEscaper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public final class GenreList
{

    private static final String TAG = "mfl_APIGetGenreListById";

    /**
     * Verbose diagnostics in the catch blocks are written only when this level's value is at or
     * below Log.VERBOSE.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    private final boolean mediaScan = false;
    private final ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
    /**
     * Maps album id to album-art path for every album in the media store; it is filled on the
     * first getAlbumArt call that finds albums and reused for later lookups by this instance.
     */
    private Map<Integer, String> albumArts;
    /**
     * Replaced at the start of each getGenreList call, so song counts come from the cache built
     * for that call.
     */
    private GenreCache genreCache;
    /**
     * Number of genres with at least one song; buildGenreListJson reads it, so getGenreList must
     * set it first.
     */
    private int totalCount = 0;
    /**
     * Running sum of song counts added in getGenreList; genres with no songs add zero, so it
     * equals the sum over the genres that are kept.
     */
    private int totalSongCount = 0;

    public
    String getGenreList(int anchorId, int count, int order, String searchString)
    {
        genreCache = new GenreCache();
        String sortOrder = Common.nameSortOrder(order);
        ArrayList<GenreItem> filteredGenres = new ArrayList<>();
        JSONArray genres = new JSONArray();
        // Null when the genre query fails or yields no cursor; the final else then returns an
        // empty page flagged as both first and last.
        GenreItem[] allGenres = queryGenres(sortOrder, searchString);

        if(null != allGenres) {
            for(int i = 0; i < allGenres.length; i++) {
                int numOfSongs = countSongsInGenre(allGenres[i].genreId);
                totalSongCount += numOfSongs;
                int numOfAlbums = countAlbumsInGenre(allGenres[i].genreId);
                // Genres without songs are left out of filteredGenres, so they count toward
                // neither totalCount nor the page indexes.
                if (numOfSongs != 0) {
                    allGenres[i].songCount = numOfSongs;
                    allGenres[i].albumCount = numOfAlbums;
                    filteredGenres.add(allGenres[i]);
                }
            }

            totalCount = filteredGenres.size();

            // Defaults to the whole filtered list; the anchor lookup searches only genres that
            // have songs, so an anchor genre with zero songs is treated as not found.
            int index = -1,
                startPos = 0,
                endPos = totalCount;

            // Find the position corresponding to the anchorId.
            for(int i = 0; i < totalCount; i++) {
                if (filteredGenres.get(i).genreId == anchorId) {
                    index = i;
                    break;
                }
            }

            // A positive count pages forward from just after the anchor, or from the start when
            // there is no anchor; e.g. with 10 genres, an anchor at index 3 and count 4 give
            // startPos 4 and endPos 8, while count 20 stops at endPos 10.
            if(count > 0) {
                if(index >= 0) {
                    startPos = index + 1;
                    if (startPos + count < totalCount)
                        endPos = startPos + count;
                } else {
                    if(count < totalCount)
                        endPos = count;
                }
            } else {
                // A count of zero or less pages backward, ending just before the anchor and
                // starting |count| earlier but not below 0; e.g. an anchor at index 6 with count
                // -4 gives items 2 to 5. Without an anchor it returns the first |count| genres, or
                // all of them once |count| reaches totalCount, and a count of 0 yields an empty
                // page.
                if(index >= 0) {
                    endPos = index;
                    if(index + count > 0)
                        startPos = index + count;
                } else {
                    if(Math.abs(count) < totalCount) {
                        startPos = 0;
                        endPos = Math.abs(count);
                    }
                }
            }

            // The index passed to buildGenre is the position in the filtered, sorted list, not the
            // position within the page.
            for(int i = startPos; i < endPos; i++) {
                GenreItem item = filteredGenres.get(i);
                genres.put(buildGenre(item, i));
            }
            // The flags tell the caller whether the slice touches the start or the end of the
            // filtered list.
            return buildGenreListJson(
                    genres,
                    startPos == 0,
                    (endPos == totalCount)
                    );
        } else
            return buildGenreListJson(genres, true, true);
    }

    /**
     * Counts the entries of the cache's audio-genre map whose value equals genreId, so each key
     * mapped to this genre adds one; the whole map is scanned once per genre.
     */
    private int countSongsInGenre(int genreId) {
        Map<Integer, Integer> genreIds = genreCache.getAudioGenreIds();
        return (int) genreIds.entrySet().stream()
                .filter(entry -> entry.getValue().intValue() == genreId)
                .count();
    }

    /**
     * Uses the map's keys as a set of ALBUM_ID values from the genre's music members, so repeated
     * albums count once; e.g. member album ids 5, 5 and 9 give 2. A null cursor gives 0 and a
     * warning.
     */
    private int countAlbumsInGenre(int genreId) {
        Uri color;
        Cursor mCursor = null;
        String[] mProjection = { Genres.Members.ALBUM_ID };
        int numOfAlbums = 0;

        try {
            color = Genres.Members.getContentUri("external", genreId);
            mCursor = contentResolver.query(color, mProjection, "is_music = 1", null, null);
            if (mCursor != null) {
                Map<Integer, Integer> albumMap = new HashMap<>(mCursor.getCount());
                while (mCursor.moveToNext()) {
                    int albumId = mCursor.getInt(mCursor.getColumnIndex(Genres.Members.ALBUM_ID));
                    albumMap.put(albumId, 0);
                }
                numOfAlbums = albumMap.size();
            } else {
                DebugLog.logWarning(TAG, "getNumOfAlbumsForGenre - cursor is null");
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return numOfAlbums;
    }

    /**
     * Each escaped value from LikePatternEscaper becomes a "name LIKE ?" term, and the terms are
     * joined by OR; each argument is wrapped in % so it matches anywhere in the name. For example,
     * the values rock and pop give two terms with the arguments %rock% and %pop%.
     */
    private GenreItem[] queryGenres(String sortOrder, String searchString) {
        Cursor cursor = null;
        GenreItem[] genres = null;
        final String WHERE_CLAUSE_FORMAT = "name LIKE ? ESCAPE '\\'";
        StringBuilder whereClause = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>(30);

        try{
            if(searchString == null) {
                cursor = contentResolver.query(Common.genresUri, Common.playlistColumns, null, null, sortOrder);
            } else {
                final LikePatternEscaper escaper = new LikePatternEscaper(searchString, false);
                String[] mArgs = escaper.getEscapedValues();

                for(int i = 0; i < mArgs.length; i++) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(WHERE_CLAUSE_FORMAT);
                    selectionArgs.add("%" + mArgs[i] + "%");
                }
                cursor = contentResolver.query(Common.genresUri, Common.playlistColumns,
                        whereClause.toString(), selectionArgs.toArray(new String[selectionArgs.size()]),
                        sortOrder);
            }

            if(null != cursor) {
                // Rows are read in the order of the positions returned by
                // LanguageUtil.sortCursorPositions, not in cursor order, so the array holds the
                // sorted order that paging relies on.
                ListIterator iter = LanguageUtil.sortCursorPositions(cursor, sortOrder).listIterator(0);
                genres = new GenreItem[cursor.getCount()];
                int i = 0;
                while(iter.hasNext()) {
                    int cursorPosition = (int) iter.next();
                    cursor.moveToPosition(cursorPosition);
                    GenreItem item = new GenreItem();
                    item.genreId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                    item.name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                    genres[i++] = item;
                }
            }
        } catch(Exception e) {
            if(logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG,"::getAllGenreList:" + e.getMessage());
            }
        } finally {
            if(null != cursor) {
                cursor.close();
            }
        }

        return genres;
    }

    /**
     * Takes the album art of the genre's first member under the Common.trackSortOrder(24)
     * ordering; a genre with no members, or a null cursor, yields an empty string.
     */
    private String getGenreThumbnail(int genreId) {
        Uri color;
        Cursor mCursor = null;
        try{
            color = Genres.Members.getContentUri("external", genreId);
            String[] projection = {
                    Genres.Members.ALBUM_ID
            };
            String sortOrder = Common.trackSortOrder(24);
            mCursor = contentResolver.query(color, projection, null, null, sortOrder);
            if(mCursor != null
                    && mCursor.moveToFirst()){
                String imagePath = getAlbumArt(mCursor.getInt(mCursor
                        .getColumnIndex(Genres.Members.ALBUM_ID)));
                return imagePath;

            }
        } finally {
            if(mCursor != null){
                mCursor.close();
            }
        }
        return "";
    }
    /**
     * Builds albumArts once from all albums in the media store and answers from it afterwards; an
     * unknown album id or a missing art path gives an empty string.
     */
    private String getAlbumArt(int inAlbumId) {
        if(null == albumArts){
            String[] mAlbumArtColumns = {
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.AlbumColumns.ALBUM_ART
            };
            Uri mAlbumUri =
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            Cursor mCursor = null;
            try{
                mCursor = contentResolver.query(mAlbumUri, mAlbumArtColumns, null,
                        null, null);
                // Returning here leaves albumArts null, so the next call queries again.
                if(mCursor == null || !mCursor.moveToFirst()){
                    DebugLog.logError(TAG,
                            "cacheSongThumbList - cursor is null");
                    return "";
                }
                albumArts = new HashMap<>(mCursor.getCount());
                int albumIdColumn = mCursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                int albumArtColumn = mCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
                // The loop begins on the first row, which moveToFirst above already selected.
                while (!mCursor.isAfterLast()) {
                    albumArts.put(mCursor.getInt(albumIdColumn),
                            mCursor.getString(albumArtColumn));
                    mCursor.moveToNext();
                }
            } finally {
                if(mCursor != null){
                    mCursor.close();
                }
            }
        }
        String path = albumArts.get(inAlbumId);
        if(path == null){
            return "";
        }
        return path;
    }

    private
    JSONObject buildGenre(GenreItem genreItem, int index) {
        JSONObject genre = new JSONObject();
        try {
            genre.put("index", index);
            genre.put("id", genreItem.genreId);
            genre.put("name", genreItem.name);
            genre.put("numOfSongs", genreItem.songCount);
            genre.put("numOfAlbums", genreItem.albumCount);

            String thumbnailUri = getGenreThumbnail(genreItem.genreId);
            genre.put("thumbnailUri", MediaUrls.toDownloadPath(thumbnailUri));
        } catch (JSONException je) {
            if(logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG,"::buildGenre:" + je.getMessage());
            }
        }
        return genre;
    }

    /**
     * Reads the totalCount and totalSongCount fields, so it reports the values left by
     * getGenreList; mediaScan is always false in this class.
     */
    private
    String buildGenreListJson(JSONArray genres, boolean isFirstpage, boolean isLastpage) {
        JSONObject genreList = new JSONObject();

        try {
            genreList.put("genres", genres);
            genreList.put("totalCount", totalCount);
            genreList.put("totalSongCount", totalSongCount);
            genreList.put("isFirstpage", isFirstpage);
            genreList.put("isLastpage", isLastpage);
            genreList.put("mediaScan", mediaScan);
            Common.putMediaRevisions(genreList);
        } catch (JSONException je) {
            if(logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG,"::toJSONStringGenreItemList:" + je.getMessage());
            }
        }
        return genreList.toString();
    }

    /**
     * One genre row from queryGenres; getGenreList fills songCount and albumCount only for genres
     * it keeps in filteredGenres.
     */
    private static final class GenreItem {
        public int genreId;
        public String name;
        public int songCount;
        public int albumCount;

        private GenreItem() {
            // -1 marks an id that has not yet been read from the cursor.
            genreId = -1;
            name = null;
            songCount = 0;
            albumCount = 0;
        }
    }
}
