/*
 * Answers a paged song-list request with a JSON string built from MediaStore audio rows.
 * getSongList turns the album, artist, genre and title filters into a parameterized selection and
 * runs one query. It passes the cursor to buildSongList, which orders row positions in memory,
 * finds the anchor song by its id and slices a page before or after it. Each row in the page
 * becomes an entry through buildSong, using an album-art map loaded once per page and the
 * GenreCache for genre names. toJsonString wraps the page with the totalCount that buildSongList
 * stored just before, so that order of calls matters.
 */
package com.sec.pcw.service.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.MediaUrls;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.GenreCache;
import com.sec.pcw.util.LanguageUtil;
import com.sec.pcw.util.LikePatternEscaper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SongListBuilder {
	/**
	 * Resolved once at construction from the registered application; the song query, the
	 * genre-member query and the album-art lookup all go through it.
	 */
	private final ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
	/**
	 * Supplies genre names keyed by song id, both for each entry's genre field and for the genre
	 * ordering in sortedPositions.
	 */
	private final GenreCache genreIndex;
	/**
	 * Never changes, so every response reports mediaScan as false.
	 */
	private final boolean mediaScan = false;
	/**
	 * Row count of the queried cursor, written by buildSongList before toJsonString reads it into
	 * the response.
	 */
	private int totalCount = 0;
	/**
	 * Verbose log lines are written only when this level's value is at or below Log.VERBOSE.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	public SongListBuilder() {
		genreIndex = new GenreCache();
	}

	/**
	 * startPosition is the _id of the anchor song, not an index. A positive howMany pages forward
	 * after the anchor and zero or negative pages backward before it. -1 in albumId, artistId or
	 * genreId means no filter on that field.
	 */
	public final String getSongList(int startPosition, int howMany, int sortOption, int albumId, int artistId, int genreId, String filterString) {
		Cursor songListCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			List<String> whereArgs = new ArrayList<String>();

			// The query sorts by the order for sortOption; options 7 and 8 are replaced further
			// down by an in-memory genre order.
			String orderBy = Common.trackSortOrder(sortOption);
			where.append("is_music = 1");

			// Ids of -1 become null, so a single null check below decides whether each filter
			// clause is added.
			String albumIdString = (albumId != -1) ? String.valueOf(albumId) : null;
			String artistIdString = (artistId != -1) ? String.valueOf(artistId) : null;
			String genreIdString = (genreId != -1) ? String.valueOf(genreId) : null;

			// With no filter, only the music-only condition is used and no selection arguments are
			// passed.
			if (filterString == null && albumIdString == null && artistIdString == null && genreIdString == null) {
				songListCursor = contentResolver.query(Common.audioUri, Common.audioColumns, where.toString(), null, orderBy);
			} else {
				if (filterString != null) {
					// Each escaped value gives one title LIKE term, ORed inside one parenthesized
					// group; ESCAPE makes a backslash in an argument mark the next character as
					// literal. Two values give (title LIKE ? OR title LIKE ?) with arguments %v1%
					// and %v2%.
					LikePatternEscaper escaper = new LikePatternEscaper(filterString, false);
					String[] escapedValues = escaper.getEscapedValues();
					where.append(" AND (");
					for (int i = 0; i < escapedValues.length; ++i) {
						if (i > 0) {
							where.append(" OR ");
						}
						where.append("title LIKE ? ESCAPE '\\'");
						whereArgs.add("%" + escapedValues[i] + "%");
					}
					where.append(")");
				}
				if (albumIdString != null) {
					where.append(" AND album_id = ?");
					whereArgs.add(albumIdString);
				}
				if (artistIdString != null) {
					where.append(" AND artist_id = ?");
					whereArgs.add(artistIdString);
				}
				if (genreIdString != null) {
					Cursor genreCursor = null;
					// Genre membership comes from a separate query on the genre's members table,
					// whose member ids are then matched against _id.
					Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
					String columnsToReturn[] = {android.provider.MediaStore.Audio.Media._ID};
					try {
						genreCursor = contentResolver.query(uri, columnsToReturn, null, null, null);
						// A genre with no members adds _id = -1, which matches no row, so the
						// result is empty instead of the genre filter being ignored.
						if (genreCursor == null || !genreCursor.moveToFirst()) {
							where.append(" AND _id = " + (-1));
						} else {
							where.append(" AND (");
							while (!genreCursor.isAfterLast()) {
								String id = genreCursor.getString(genreCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
								// isFirst keeps OR off the first term: three members give (_id = ?
								// OR _id = ? OR _id = ?).
								if (!genreCursor.isFirst()) {
									where.append(" OR ");
								}
								where.append("_id = ?");
								whereArgs.add(id);
								genreCursor.moveToNext();
							}
							where.append(")");
						}
					} catch (Exception e) {
						// A failure here is only logged and does not stop the main query.
						if (logLevel.value() <= Log.VERBOSE) {
							DebugLog.logVerbose("mfl_APIGetSongListById", "::run:" + e.getMessage());
						}
					} finally {
						if (genreCursor != null) {
							genreCursor.close();
						}
					}
				}
				// Arguments were added in the same order as their placeholders: title patterns,
				// album, artist, then genre members.
				songListCursor = contentResolver.query(Common.audioUri, Common.audioColumns, where.toString(), whereArgs.toArray(new String[whereArgs.size()]), orderBy);
			}
			// genre ordering is applied in memory, not by the query
			if (sortOption == 7) {
				// Only the orderBy passed to buildSongList changes; its "genre" text routes
				// ordering to sortedPositions, and DESC there reverses it.
				orderBy = "genre ASC";
			} else if (sortOption == 8) {
				orderBy = "genre DESC";
			}
			// The cursor stays open until buildSongList has read every row it needs, and is closed
			// in finally even on an exception.
			return buildSongList(songListCursor, startPosition, howMany, orderBy);
		} finally {
			if (songListCursor != null) {
				songListCursor.close();
			}
		}
	}

	/**
	 * Builds a list of cursor positions in display order, finds the anchor's index in it, computes
	 * the range fromIndex (inclusive) to toIndex (exclusive) and serializes the rows in that
	 * range.
	 */
	private String buildSongList(Cursor songListCursor, int startPosition, int howMany, String orderBy) {
		final JSONArray songsArray = new JSONArray();
		boolean isFirstPage = true;
		boolean isLastPage = true;

		// A null or empty cursor yields an empty songs array marked as both first and last page,
		// and totalCount is not updated.
		if (songListCursor == null || !songListCursor.moveToFirst()) {
			return toJsonString(songsArray, isFirstPage, isLastPage);
		}

		totalCount = songListCursor.getCount();

		int fromIndex = 0;
		int toIndex = 0;
		int rangeIndex = -1;
		ArrayList<Integer> rowIndexes = null;

		// The ordering is chosen from the orderBy text: genre orders use sortedPositions, album
		// orders LanguageUtil.groupCursorPositions, any other LanguageUtil.sortCursorPositions.
		if (orderBy.contains("genre")) {
			rowIndexes = sortedPositions(songListCursor, orderBy);
		} else if (orderBy.contains("album")) {
			rowIndexes = LanguageUtil.groupCursorPositions(songListCursor, orderBy);
		} else {
			rowIndexes = LanguageUtil.sortCursorPositions(songListCursor, orderBy);
		}

		final ListIterator<Integer> itr = rowIndexes.listIterator(0);

		// Linear search for the row whose _id equals startPosition; rangeIndex is its index in
		// rowIndexes (nextIndex minus one, since next already advanced), or stays -1 if absent.
		while (itr.hasNext()) {
			songListCursor.moveToPosition(itr.next());
			if (songListCursor.getInt(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID)) == startPosition) {
				rangeIndex = itr.nextIndex() - 1;
				break;
			}
			songListCursor.moveToNext();
		}

		// Forward page after the anchor, capped at totalCount: rangeIndex 4, howMany 10 and
		// totalCount 12 give 5 to 12. Without an anchor the page starts at 0, so howMany 10 gives
		// 0 to 10.
		if (howMany > 0) {
			if (rangeIndex >= 0) {
				fromIndex = rangeIndex + 1;
				toIndex = (fromIndex + howMany < totalCount) ? (fromIndex + howMany) : totalCount;
			} else {
				fromIndex = 0;
				toIndex = (howMany < totalCount) ? (howMany) : totalCount;
			}
		} else {
			// Backward page ending just before the anchor, clamped at 0: rangeIndex 4 and howMany
			// -10 give 0 to 4. howMany 0 with an anchor gives an empty range; without an anchor
			// the first |howMany| rows are taken.
			if (rangeIndex >= 0) {
				toIndex = rangeIndex;
				fromIndex = (rangeIndex + howMany > 0) ? (rangeIndex + howMany) : 0;
			} else {
				fromIndex = 0;
				toIndex = (Math.abs(howMany) < totalCount) ? (Math.abs(howMany)) : totalCount;
			}
		}

		// Loaded once per page, so buildSong looks art up by album id instead of querying for each
		// song.
		final SparseArray<String> albumArtUriCache = loadAlbumArtMap(contentResolver);

		// Get cursor via iterator
		final ListIterator<Integer> posItr = rowIndexes.listIterator(fromIndex);
		int j = fromIndex; // for index number
		// The hasNext check also ends the loop when rowIndexes holds fewer than toIndex entries,
		// as the genre order can. j is the row's index in the full ordered list and becomes each
		// entry's index field.
		while (posItr.hasNext() && j < toIndex) {
			songListCursor.moveToPosition(posItr.next());
			final JSONObject songJson = buildSong(songListCursor, j, albumArtUriCache);
			if (songJson != null) {
				songsArray.put(songJson);
			}
			songListCursor.moveToNext();
			++j;
		}

		isFirstPage = (fromIndex == 0);
		// Compared with the ordered list size, not totalCount, because the genre order may list
		// fewer rows than the cursor holds.
		isLastPage = (toIndex >= rowIndexes.size());

		return toJsonString(songsArray, isFirstPage, isLastPage);
	}

	/**
	 * Reads the current cursor row into one entry; rowCount is its index in the ordered list. A
	 * JSONException or NumberFormatException is logged and the entry is returned with the fields
	 * put so far.
	 */
	private JSONObject buildSong(Cursor songListCursor, int rowCount, final SparseArray<String> albumArtUriCache) {
		final JSONObject songJson = new JSONObject();
		try {
			songJson.put("index", rowCount);

			final int _id = songListCursor.getInt(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
			songJson.put("id", _id);
			final String data = songListCursor.getString(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
			final String uri = MediaUrls.toDownloadPath(data);
			songJson.put("uri", uri);
			songJson.put("songTitle", songListCursor.getString(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE)));
			songJson.put("artist", songListCursor.getString(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST)));
			songJson.put("albumTitle", songListCursor.getString(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM)));
			songJson.put("playingTime", songListCursor.getLong(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION)));
			String title = songListCursor.getString(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
			String indexLetter = Character.toString(LanguageUtil.getLocaleIndexLetter(title));
			songJson.put("indexLetter", indexLetter);
			// TRACK encodes the disc number in the thousands, so the remainder keeps only the
			// track number: 2005 gives 5.
			songJson.put("trackNo", songListCursor.getInt(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TRACK)) % 1000);
			// The genre comes from GenreCache by song id, not from a cursor column.
			final String genreName = genreIndex.getGenreName(_id);
			songJson.put("genre", genreName);
			songJson.put("date", songListCursor.getLong(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_ADDED)));
			final int albumId = songListCursor.getInt(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID));
			songJson.put("albumId", albumId);
			// SparseArray.get returns null for an album missing from the map, and that null is
			// what MediaUrls receives.
			final String albumArtUri = albumArtUriCache.get(albumId);
			songJson.put("albumArt", MediaUrls.toDownloadPath(albumArtUri));
			songJson.put("mimeType", songListCursor.getString(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.MIME_TYPE)));
			songJson.put("size", songListCursor.getLong(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.SIZE)));
			songJson.put("displayName", songListCursor.getString(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DISPLAY_NAME)));
			songJson.put("mtime", songListCursor.getLong(songListCursor.getColumnIndex(android.provider.MediaStore.Files.FileColumns.DATE_MODIFIED)));
		} catch (NumberFormatException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetSongListById", "::buildSong:");
				DebugLog.logVerbose("mfl_APIGetSongListById", "::buildSong:" + e.getMessage());
			}
		} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetSongListById", "::buildSong:");
				DebugLog.logVerbose("mfl_APIGetSongListById", "::buildSong:" + e.getMessage());
			}
		}
		return songJson;
	}

	/**
	 * Envelope holds songs, totalCount, the page flags, mediaScan and the fields added by
	 * Common.putMediaRevisions. A JSONException is logged and whatever was already put is
	 * returned.
	 */
	private String toJsonString(final JSONArray songsArray, final boolean isFirstPage, final boolean isLastPage) {
		final JSONObject mainObject = new JSONObject();
		try {
			mainObject.put("songs", songsArray);
			mainObject.put("totalCount", totalCount);
			mainObject.put("isFirstpage", isFirstPage);
			mainObject.put("isLastpage", isLastPage);
			mainObject.put("mediaScan", mediaScan);

			Common.putMediaRevisions(mainObject);

		} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetSongListById", "::toJSONStringGetSongList:" + e.getMessage());
			}
		}
		return mainObject.toString();
	}

	/**
	 * Entries of GenreCache's id-to-name map are sorted by genre name, reversed for DESC, and each
	 * entry's id is matched to the first cursor row with that _id. Each entry yields at most one
	 * position, rows whose id is not in the map are left out, and the scan restarts at the first
	 * row for every entry.
	 */
	private ArrayList<Integer> sortedPositions(Cursor songListCursor, String orderBy) {
		ArrayList<Integer> sortedIndexList = new ArrayList<Integer>();
		Map<Integer, String> genreMap = genreIndex.getGenreNames();

		List<Map.Entry<Integer, String>> genreEntries = new ArrayList<Map.Entry<Integer, String>>(genreMap.entrySet());

		Collections.sort(genreEntries, new Comparator<Map.Entry<Integer, String>>() {
			@Override
			public int compare(Map.Entry<Integer, String> arg0, Map.Entry<Integer, String> arg1) {
				// Collator follows English collation rules instead of char values, so "apple"
				// sorts before "Banana", while String.compareTo would put "Banana" first.
				return Collator.getInstance(Locale.ENGLISH).compare(arg0.getValue(), arg1.getValue());
			}

		});
		if (orderBy.contains("DESC")) {
			Collections.reverse(genreEntries);
		}
		for (Map.Entry<Integer, String> genreEntry : genreEntries) {
			// Rewinding for each entry leaves the cursor on an arbitrary row afterwards; the
			// caller repositions with moveToPosition before each read.
			songListCursor.moveToFirst();
			while (!songListCursor.isAfterLast()) {
				final int _id = songListCursor.getInt(songListCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
				if (_id == genreEntry.getKey()) {
					sortedIndexList.add(songListCursor.getPosition());
					break;
				}
				songListCursor.moveToNext();
			}

		}

		return sortedIndexList;
	}

	/**
	 * Maps each album id to its ALBUM_ART path from the MediaStore albums table. A null or empty
	 * result logs a warning and returns an empty map; a failing query propagates, and the cursor
	 * is closed in finally.
	 */
	public static SparseArray<String> loadAlbumArtMap(final ContentResolver cr) {
		SparseArray<String> albumArtMap = new SparseArray<String>();

		final String[] PROJECTION = new String[] { android.provider.MediaStore.Audio.Albums._ID, android.provider.MediaStore.Audio.Albums.ALBUM_ART };
		Uri uri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		Cursor albumArtCursor = null;
		try {
			albumArtCursor = cr.query(uri, PROJECTION, null, null, null);
			if (albumArtCursor != null && albumArtCursor.moveToFirst()) {
				// Recreated with the row count as initial capacity, sized for all albums.
				albumArtMap = new SparseArray<String>(albumArtCursor.getCount());
				int idIdx = albumArtCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
				int albumThumbUriIdx = albumArtCursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM_ART);
				while (!albumArtCursor.isAfterLast()) {
					// Keyed by the int album id, matching the ALBUM_ID that buildSong looks up.
					albumArtMap.put(albumArtCursor.getInt(idIdx), albumArtCursor.getString(albumThumbUriIdx));
					albumArtCursor.moveToNext();
				}
			} else {
				DebugLog.logWarning("mfl_APIGetSongListById", "cacheSongThumbList - cursor is null");
			}
		} finally {
			if (albumArtCursor != null) {
				albumArtCursor.close();
			}
		}
		return albumArtMap;
	}
}
