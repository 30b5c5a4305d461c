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
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a sorted, paged JSON representation of artists.
 */
public final class ArtistListBuilder {

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    private final boolean mediaScanning = false;
    /**
     * Resolved when the builder is constructed, and shared by the list query and the album-art
     * lookup.
     */
    private final ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
    /**
     * Maps artist name to album art. It is filled on the first thumbnail lookup and kept for the
     * life of this instance.
     */
    private Map<String, String> albumArtByArtist = null;
    private int artistCount = 0;
    private int totalSongCount = 0;

    /**
     * <h3>Sorts the artists titles and returns when the next limit is met.</h3> Loads artists into
     * array relative to the given artist.
     *
     * @param artistId    id of the artist the page is relative to
     * @param limit       the target number of artists in the list
     * @param sortOrder   the sort ordering
     * @param artistTitle Optional filter text. If given, artist names must contain at least one of its values.
     * @return JSON representation of the artists, or "ERROR" on failure.
     */
    public final String queryArtistList(final int artistId,
                                        final int limit, final int sortOrder, final String artistTitle) {

        Cursor artistCursor = null;

		/* Prepare the selection statement if any filters are provided */
        StringBuilder selectionBuilder = new StringBuilder();
        final List<String> selectionArgs = new ArrayList<String>();
        try {
            final String sort = Common.artistSortOrder(sortOrder);
            if (artistTitle == null) {
                artistCursor = contentResolver.query(Common.artistsUri, Common.artistColumns, null,
                        null, sort);
            } else {
                // Each escaped value adds one OR'd LIKE term bound through a placeholder, so an
                // artist matching any value passes. The backslash ESCAPE clause lets escaped
                // wildcard characters match literally.
                LikePatternEscaper likePatternEscaper = new LikePatternEscaper(artistTitle, false);
                String[] inArtist = likePatternEscaper.getEscapedValues();
                int countOfTitles = inArtist.length;
                for (int i = 0; i < countOfTitles; i++) {
                    if (selectionBuilder.length() > 0) {
                        selectionBuilder.append(" OR ");
                    }
                    selectionBuilder.append("artist LIKE ? ESCAPE '\\'");
                    // The % on both sides makes this a substring match on the artist name.
                    selectionArgs.add("%" + inArtist[i] + "%");
                }
                artistCursor = contentResolver.query(Common.artistsUri, Common.artistColumns, selectionBuilder.toString(),
                        selectionArgs.toArray(new String[selectionArgs.size()]), sort);
            }

            // Any exception from the query or from building the page is turned into the literal
            // "ERROR". This includes runtime errors escaping buildArtistJson. The finally still
            // closes the cursor.
            return buildArtistList(artistCursor, artistId, limit, sort);

        } catch (Exception e) {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_APIGetArtistListById", "::run:" + e.getMessage());
            }
            return "ERROR";
        } finally {
            if (artistCursor != null) {
                artistCursor.close();
            }
        }
    }

    /**
     * builds json artist list response with given limit and offset.
     */
    private String buildArtistList(Cursor artistCursor, int artistId, int limit, String sort) {
        final JSONArray artistList = new JSONArray();
        artistCount = 0;
        totalSongCount = 0;

        // A null or empty cursor gives an empty page that is both first and last.
        if (artistCursor == null || !artistCursor.moveToFirst()) {
            return toJsonString(artistList, true, true);
        }

        artistCount = artistCursor.getCount();

        // Adds NUMBER_OF_TRACKS for every matched artist, not just the page, to the field.
        while (!artistCursor.isAfterLast()) {
            totalSongCount += artistCursor.getInt(artistCursor
                    .getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
            artistCursor.moveToNext();
        }

        // Entries are cursor row positions listed in sorted order. Paging indexes into this list,
        // not into the cursor.
        final List<Integer> artistPositions = LanguageUtil.sortCursorPositions(artistCursor, sort);
        int selectedArtistIndex = -1;

        /*
         * Locate the artist with the given ID.
         */
        final ListIterator<Integer> iterator = artistPositions.listIterator(0);

        while (iterator.hasNext()) {
            artistCursor.moveToPosition(iterator.next());
            if (artistCursor.getInt(artistCursor.getColumnIndex(MediaStore.Audio.Artists._ID)) == artistId) {
                // nextIndex() is one past the entry just returned, so subtracting one gives the
                // matched artist's sorted index.
                selectedArtistIndex = iterator.nextIndex() - 1;
                break;
            }
            artistCursor.moveToNext();
        }

        // for n>0 get next n artists
        // for n<0 get n preceding artists
        // the list is always sorted the same way
        final int positionStart;

        // limit is renamed to be the target stop
        if (limit > 0) {
            // getting the next "limit" items

            if (selectedArtistIndex >= 0) {
                // return the next limit artists after the selected one:
                positionStart = selectedArtistIndex + 1;
                // Example: selected index 2, limit 5, 6 artists gives start 3 and stop min(8, 6) =
                // 6. A limit near Integer.MAX_VALUE overflows the sum negative and produces an
                // empty page.
                limit = positionStart + limit;
                limit = limit < artistCount ? limit : artistCount;
            } else {
                // starting with the first item
                positionStart = 0;
                // For an unknown id the page starts at index 0 and stops at min(limit,
                // artistCount).
                if (limit >= artistCount) {
                    limit = artistCount;
                }
            }
        } else {
            // getting the previous "limit" items

            if (selectedArtistIndex >= 0) {
                // stop just before the selected artist:
                positionStart = selectedArtistIndex + limit > 0 ? selectedArtistIndex + limit : 0;
                // Example: selected index 5 and limit -2 gives indexes 3 and 4. A limit of 0 gives
                // start = stop and an empty page.
                limit = selectedArtistIndex;
            } else {
                // For an unknown id this takes the first |limit| artists. Both 0 and
                // Integer.MIN_VALUE, whose Math.abs stays negative, give an empty page.
                if (Math.abs(limit) < artistCount) {
                    positionStart = 0;
                    limit = Math.abs(limit);
                } else {
                    positionStart = 0;
                    limit = artistCount;
                }
            }
        }

        // get the iterator for the first artist of the page, then iterate
        // from there on
        final ListIterator<Integer> fromSelectionIterator = artistPositions.listIterator(positionStart);
        int cursorPosition;

        // The stop never exceeds artistCount, so the iterator cannot run out inside this loop.
        for (int idx = positionStart; idx < limit; idx++) {
            cursorPosition = fromSelectionIterator.next().intValue();
            artistCursor.moveToPosition(cursorPosition);
            artistList.put(buildArtistJson(artistCursor, idx));
            artistCursor.moveToNext();
        }

        // A backward page from a known id stops at the selected index, which is below the count,
        // so it is never flagged as last.
        return toJsonString(artistList, positionStart == 0, limit == artistCount);
    }

    /** @return the album art of an album by the given artist, loading the album art map on first use. */
    private String getAlbumArtForArtist(String artist) {
        if (albumArtByArtist == null) {
            Cursor albumCursor = null;
            try {
                // Albums are queried unsorted. When one artist has several albums, the row read
                // last overwrites the earlier ones, so the chosen art follows provider order.
                albumCursor = contentResolver.query(Common.albumsUri, Common.albumColumns, null, null, null);
                // With no albums the map stays null, so every later call queries again and returns
                // an empty string.
                if (albumCursor == null || !albumCursor.moveToFirst()) {
                    DebugLog.logError("mfl_APIGetArtistListById", "getAlbumArtForArtist - cursor is null");
                    return "";
                }

                albumArtByArtist = new HashMap<String, String>(albumCursor.getCount());
                while (!albumCursor.isAfterLast()) {
                    String cursorArtist = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                    String albumArt = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    albumArtByArtist.put(cursorArtist, albumArt);
                    albumCursor.moveToNext();
                }
            } finally {
                if (albumCursor != null) {
                    albumCursor.close();
                }
            }
        }

        // An artist with no album row gets null here.
        return albumArtByArtist.get(artist);
    }

    /**
     * build json object of single artist object.
     *
     * @param cursor      artist cursor.
     * @param artistIndex, index number of current artist, used for pagination.
     */

    private JSONObject buildArtistJson(Cursor cursor, int artistIndex) {
        final JSONObject artistJson = new JSONObject();

        // Only JSONException is caught. A cursor error propagates and makes queryArtistList return
        // "ERROR". Unlike albums, the id is written as an int.
        try {
            artistJson.put("index", artistIndex);
            artistJson.put("id", cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
            artistJson.put("name", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
            artistJson.put("numOfSongs",
                    cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
            artistJson.put("numOfAlbums",
                    cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)));
            artistJson.put("indexLetter",
                    Character.toString(LanguageUtil.getLocaleIndexLetter(cursor
                            .getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)))));

            // add thumbnail uri
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
            String uri = getAlbumArtForArtist(artist);
            artistJson.put("thumbnailUri", MediaUrls.toDownloadPath(uri));
        } catch (JSONException e) {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_APIGetArtistListById", "::buildArtist:" + e.getMessage());
            }
        }
        return artistJson;
    }

    /**
     * build json string of selected artist objects.
     *
     * @param artistList list of artists in selected range.
     * @param firstpage, flag for checking if requested artists are at the first index.
     * @param lastpage,  flag for checking if requested artists are at the last index.
     */

    private String toJsonString(JSONArray artistList, boolean firstpage, boolean lastpage) {
        JSONObject result = new JSONObject();
        try {
            result.put("artists", artistList);
            result.put("totalCount", artistCount);
            result.put("totalSongCount", totalSongCount);
            result.put("isFirstpage", firstpage);
            result.put("isLastpage", lastpage);
            result.put("mediaScan", mediaScanning);
            Common.putMediaRevisions(result);
        } catch (JSONException e) {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_APIGetArtistListById",
                        "::toJSONStringGetArtistList:" + e.getMessage());
            }
        }
        return result.toString();
    }

}
