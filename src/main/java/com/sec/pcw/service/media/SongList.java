/*
 * Builds one JSON page of music tracks from the audio MediaStore, optionally filtered by a search
 * string matched against title, album and artist. getSongList builds the selection and runs the
 * query, then buildSongArray orders the rows through LanguageUtil.sortCursorPositions. It finds
 * the row whose _id equals the offset and slices a window of limit rows after or before it.
 * buildSong turns each row into a JSONObject, and toJsonString wraps the rows with totalCount and
 * first/last-page flags. totalCount is instance state that buildSongArray writes and toJsonString
 * reads, and on an empty cursor it is left unchanged.
 */
package com.sec.pcw.service.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.util.SparseArray;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.MediaUrls;
import com.sec.pcw.service.device.DeviceInfo;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.GenreCache;
import com.sec.pcw.util.LanguageUtil;
import com.sec.pcw.util.LikePatternEscaper;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SongList {

    /**
     * Row count of the last non-empty query; toJsonString reports it as totalCount.
     */
    private int totalCount = 0;
    /**
     * Always reported as false in the "revision" field.
     */
    private final boolean revision = false;
    /**
     * Gates the verbose logging in buildSong and toJsonString.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    private final GenreCache genreResolver;
    private final ContentResolver resolver;

    /**
     * The resolver comes from the application service, and each instance gets its own GenreCache
     * for genre lookups.
     */
    public SongList() {
        this.resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
        this.genreResolver = new GenreCache();
    }

    /**
     * offset is a song _id, not a position, and the sign of limit picks whether the page runs
     * after or before that song.
     */
    public String getSongList(int offset, int limit, int sort, String searchString) {
        final Cursor songCur;
        Cursor outer = null;

        try {
            final String sortOptions = Common.trackSortOrder(sort);

            final StringBuilder where = new StringBuilder();
            where.append(AudioColumns.IS_MUSIC).append(" = 1");

            // Holds one bound value per ? in the selection, in the same order.
            final Vector<String> arguments = new Vector<String>();


            // Only a null searchString skips filtering; an empty string still takes the LIKE
            // branch.
            if (null == searchString) {
                songCur = outer = resolver.query(Common.audioUri,
                                                 Common.audioColumns,
                                                 where.toString(), null, sortOptions);
            } else{
                // Each escaped value adds a group of three LIKE tests, OR-ed with the other
                // groups; ESCAPE '\\' makes backslash the escape character inside the patterns.
                // E.g. values ["abc","de"] give six placeholders and args "%abc%" three times,
                // then "%de%" three times.
                final LikePatternEscaper escaper = new LikePatternEscaper(searchString, false);
                final String[] values = escaper.getEscapedValues();
                where.append(" AND (");
                for(int i = 0; i < values.length; i++) {
                    if (i > 0) {
                        where.append(" OR ");
                    }
                    where.append(MediaColumns.TITLE).append(" LIKE ? ESCAPE '\\'")
                         .append(" OR ").append(AudioColumns.ALBUM).append(" LIKE ? ESCAPE '\\'")
                         .append(" OR ").append(AudioColumns.ARTIST).append(" LIKE ? ESCAPE '\\'");
                    // The same pattern is added three times, once for each of the title, album and
                    // artist placeholders.
                    arguments.add("%" + values[i] + "%");
                    arguments.add("%" + values[i] + "%");
                    arguments.add("%" + values[i] + "%");
                }
                where.append(")");

                final String selection = where.toString();
                songCur = outer = resolver.query(Common.audioUri,
                                                 Common.audioColumns,
                                                 selection, 
                                                 arguments.toArray(new String[arguments.size()]), 
                                                 sortOptions);
            }

            // The page is built before the finally block closes the cursor, so every row is read
            // while the cursor is still open.
            return this.buildSongArray(songCur, offset, limit, sortOptions);
        } finally {
            if (outer != null) {
                outer.close();
            }
        }
    }
    
    
    /**
     * Indexes used here are positions in the sorted position list, not raw cursor positions.
     */
    private String buildSongArray(Cursor cursor, final int offset, final int limit, final String sortOptions){
    	JSONArray mSongsJA = new JSONArray();
    	int startIndex = -1;
    	int maxIndex = 0;

        // A null or empty cursor yields an empty songs array with both page flags true.
        if (null == cursor || !cursor.moveToFirst())
        {
        	return this.toJsonString(mSongsJA, true, true);
        }

        // get total count
        this.totalCount = cursor.getCount();

        // The list gives the cursor positions in display order for sortOptions; every paging index
        // below points into this list.
        ArrayList<Integer> cursorPositionList  = LanguageUtil.sortCursorPositions(cursor, sortOptions);
        ListIterator<Integer> lit = cursorPositionList.listIterator(0);
        
        // 1. point to the position of the song whose id matches the offset
        while (lit.hasNext()) {
        	cursor.moveToPosition(lit.next());
            // Matches against the _id column, so offset must be a song id.
            if (cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)) == offset) {
                // nextIndex() - 1 is the list index of the element just read.
                startIndex = lit.nextIndex() - 1;
                break;
            }
            cursor.moveToNext();
        }
        
        // 2. calculate end index
        // 2. 1) end index in case of positive limit(offset:N, limit:+ value) case
        // 2. 2) end index in case of negative limit(offset:N, limit:- value) case
        // 2. 3) if the offset was not found, the page starts at the first song
        if (limit > 0) {
            // Positive limit with a known offset: the page starts right after that song. E.g.
            // totalCount 10, match at 3, limit 4 gives start 4, end 8; limit 8 would give end 10.
            if (startIndex >= 0) {
                maxIndex=(startIndex+1 + limit < totalCount)? startIndex+1 + limit: totalCount;
                startIndex += 1;
            } else {
                // Offset not found: the page is the first limit songs, capped at totalCount.
                maxIndex = (limit >= this.totalCount)? this.totalCount : limit;
                startIndex = 0;
            }
        } else {
            // Zero or negative limit with a known offset: the page ends just before that song.
            // E.g. match at 5, limit -3 gives positions 2 to 4; limit -8 clamps start to 0; limit
            // 0 gives an empty page.
            if (startIndex >= 0) {
                maxIndex = startIndex; //end index
            	startIndex=(startIndex + limit > 0)? startIndex + limit : 0;
            } else {
            	// Offset not found with a non-positive limit: take the first |limit| songs, or all
            	// of them when |limit| reaches totalCount.
            	if (Math.abs(limit) < this.totalCount) {
            		maxIndex = Math.abs(limit);
            		startIndex = 0;
            	}
            	else {
            		maxIndex = totalCount;
            		startIndex = 0;
            	}
            } 
        }
        
        
        // Loaded once per page, so each song's album art is found by map lookup.
        SparseArray<String> albumArtMap = SongListBuilder.loadAlbumArtMap(resolver);
        
        // The reported "index" is the song's position in the sorted list.
        int currentIndex = startIndex;

        // 3. fill JSONArray using start index and end index.
        lit = cursorPositionList.listIterator(startIndex);
        // The iterator starts at startIndex, so lit.next() returns list entries startIndex to
        // maxIndex - 1, and each one moves the cursor to that row.
        for (int i = startIndex; i < maxIndex ; i++, currentIndex++) {
        	cursor.moveToPosition(lit.next());
        	JSONObject song = this.buildSong(cursor, currentIndex, albumArtMap);
        	mSongsJA.put(song);
        	cursor.moveToNext();
        }

        // First page when the window starts at 0, last page when it reaches totalCount; e.g.
        // positions 4 to 7 of 10 give false and false.
        return this.toJsonString(mSongsJA, (startIndex == 0), (maxIndex == totalCount));
    }

    /**
     * On any exception the fields already put stay in the object, later ones are missing, and the
     * object is still returned.
     */
    private JSONObject buildSong(Cursor cursor, final int index, SparseArray<String> albumArtMap) {
    	int songId = 0;
    	String songName = null;
    	JSONObject song = new JSONObject();        
        try {
            song.put("index",        index);
            songId = cursor.getInt(cursor.getColumnIndex(AudioColumns._ID));
            song.put("id",           songId);
            // The file path is sent only in the form produced by DeviceInfo.encryptString.
            song.put("uri",          DeviceInfo.encryptString(cursor.getString(cursor.getColumnIndex(AudioColumns.DATA))));
            songName = cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE));
            song.put("songTitle",    songName);
            song.put("artist",       cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST)));
            song.put("albumTitle",   cursor.getString(cursor.getColumnIndex(AudioColumns.ALBUM)));
            song.put("playingTime",  cursor.getLong(cursor.getColumnIndex(AudioColumns.DURATION)));
            // The index letter is derived from the title by LanguageUtil's locale rules.
            song.put("indexLetter", Character.toString(LanguageUtil.getLocaleIndexLetter(cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE)))));
            // Keeps only the last three digits of the track value, e.g. 2005 gives 5.
            song.put("trackNo",      (cursor.getInt(cursor.getColumnIndex(AudioColumns.TRACK)))%1000);
            // The genre is resolved per song id through this instance's GenreCache.
            song.put("genre",        this.genreResolver.getGenreName(songId));
            song.put("date",         cursor.getLong(cursor.getColumnIndex(AudioColumns.DATE_ADDED)));
            final int albumId = cursor.getInt(cursor.getColumnIndex(AudioColumns.ALBUM_ID));
            song.put("albumId", albumId);
            song.put("albumArt", MediaUrls.toDownloadPath(albumArtMap.get(albumId)));
            song.put("mimeType", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
            song.put("size", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));
            song.put("displayName", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
            song.put("mtime", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)));
        } catch (Exception e) {
        	// Only logged when logLevel is at or below VERBOSE.
        	if (logLevel.value() <= Log.VERBOSE) {
	            DebugLog.logVerbose("mfl_APIGetSongListById", "::buildSong:");
	            DebugLog.logVerbose("mfl_APIGetSongListById", "::buildSong:" + e.getMessage());
        	}
        }
        
        return song;
    }

    /**
     * Clients receive the key spellings "isFirstpage" and "isLastpage" as written, so renaming
     * them changes the output format.
     */
    private String toJsonString(final JSONArray jarray, boolean isFirstPage, boolean isLastPage) {
        JSONObject response = new JSONObject();
        try {
            response.put("songs", jarray);
            response.put("totalCount", totalCount);
            response.put("revision", this.revision);
            response.put("isFirstpage", isFirstPage);
            response.put("isLastpage", isLastPage);
        } catch (final JSONException e) {
        	if (logLevel.value() <= Log.VERBOSE) {
        		DebugLog.logVerbose("mfl_APIGetSongListById", "::toJSONStringGetSongList:" + e.getMessage());
        	}
        }
        // If a put fails, whatever fields were set are still serialized.
        return response.toString();
    }
}
