/*
 * Turns a category name plus JSON filter strings into a JSON array string of the file paths of
 * matching local media. getContentList picks the content URI and sort order for the category and
 * builds a SQL selection from the filter helpers. It then queries the ContentResolver and passes
 * the cursor to addPathsFromCursor, which appends each row's data path to the shared paths array.
 * The genre helpers first run their own genre and member queries and turn the member ids into a
 * track id clause. Any exception on the way, including malformed JSON or missing keys, yields the
 * string ERROR.
 */
package com.sec.pcw.service.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.LanguageUtil;
import com.sec.pcw.util.LikePatternEscaper;

import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves a category filter into the list of file paths of the matching local media.
 */
public final class ContentListQuery {

	/**
	 * Obtained once in the constructor from the registered application; every query in this class
	 * goes through it.
	 */
	private final ContentResolver resolver;
	/**
	 * Collects the paths that addPathsFromCursor appends and getContentList serialises; nothing in
	 * this class clears it, so paths build up across calls on one instance.
	 */
	private final JSONArray paths;
	
	public ContentListQuery() {
		resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
		paths = new JSONArray();
	}
	
	/**
	 * Blank inputs are treated as absent. filter is a JSON object with "status" and "items";
	 * filterInformation is a JSON array of such objects that also carry an outer "id". Category
	 * matching ignores case. An unknown category returns ERROR only when some filter is present,
	 * because with neither filter the current paths are returned before the category is checked.
	 */
	public String getContentList(String category, String filter, String filterInformation, final String searchKeyword) {
		String result;

		JSONObject filterObj = null;
		JSONArray filterInfoArray = null;
		Cursor cursor = null;

		if (StringUtils.isBlank(filter)) {
			filter = null;
		}

		if (StringUtils.isBlank(filterInformation)) {
			filterInformation = null;
		}

		String keyword = searchKeyword;

		if (StringUtils.isBlank(searchKeyword)) {
			keyword = null;
		}

		try {
			// With neither filter given no query runs, so a fresh instance returns "[]".
			if (filter == null && filterInformation == null) {
				result = paths.toString();
			} else {
				if (filter != null) {
					filterObj = new JSONObject(filter);
				}

				if (filterInformation != null) {
					filterInfoArray = new JSONArray(filterInformation);
				}

				// SONG uses only the filter object; with filterInformation alone nothing is
				// queried and the current paths are returned.
				if ("SONG".equalsIgnoreCase(category)) {
					final String sortOrder = Common.trackSortOrder(-1);
					String where = null;

					if (filterObj != null) {
						where = "is_music = 1";

						final String itemFilter = buildItemFilter(filterObj, Media._ID);
						final String searchClause = buildLikeClause(keyword, Media.TITLE);

						// itemFilter is null only for an EXCLUDE with no items, which leaves every
						// music row selected.
						if (itemFilter != null) {
							where = "is_music = 1" + " AND " + itemFilter;
						}

						if (searchClause != null) {
							where = where + " AND " + searchClause;
						}

						cursor = resolver.query(Common.audioUri, Common.audioColumns, where, null, sortOrder);

						addPathsFromCursor(cursor, sortOrder);
					}
				}
				else if ("ALBUM".equalsIgnoreCase(category)) {
					final String sortOrder = Common.trackSortOrder(-1);
					String where = "is_music = 1";

					if (filterObj != null) {
						final String itemFilter = buildItemFilter(filterObj, AudioColumns.ALBUM_ID);
						final String searchClause = buildLikeClause(keyword, AlbumColumns.ALBUM);

						if (itemFilter != null) {
							where = "is_music = 1" + " AND " + itemFilter;
						}

						if (searchClause != null) {
							where = where + " AND " + searchClause;
						}
					}

					// SQL AND binds tighter than OR. With both filters, a row is returned when it
					// passes the is_music, item and search test or when it matches the nested
					// album clause. With only filterInformation, the nested clause narrows the
					// music rows instead.
					if (filterInfoArray != null && filterObj != null) {
						where = where + " OR " + buildNestedIdFilter(filterInfoArray, AudioColumns.ALBUM_ID);
					}
					else if (filterInfoArray != null) {
						where = where + " AND (" + buildNestedIdFilter(filterInfoArray, AudioColumns.ALBUM_ID) + ")";
					}

					cursor = resolver.query(Common.audioUri, Common.audioColumns, where, null, sortOrder);

					addPathsFromCursor(cursor, sortOrder);
				}
				else if ("ARTIST".equalsIgnoreCase(category)) {
					final String sortOrder = Common.trackSortOrder(-1);
					String where = "is_music = 1";

					if (filterObj != null) {
						final String itemFilter = buildItemFilter(filterObj, AudioColumns.ARTIST_ID);
						final String searchClause = buildLikeClause(keyword, AudioColumns.ARTIST);

						if (itemFilter != null) {
							where = "is_music = 1" + " AND " + itemFilter;
						}

						if (searchClause != null) {
							where = where + " AND " + searchClause;
						}
					}

					// Same combination as for albums, applied to the artist id.
					if (filterInfoArray != null && filterObj != null) {
						where = where + " OR " + buildNestedIdFilter(filterInfoArray, AudioColumns.ARTIST_ID);
					}
					else if (filterInfoArray != null) {
						where = where + " AND (" + buildNestedIdFilter(filterInfoArray, AudioColumns.ARTIST_ID) + ")";
					}

					cursor = resolver.query(Common.audioUri, Common.audioColumns, where, null, sortOrder);

					addPathsFromCursor(cursor, sortOrder);
				}
				else if ("GENRE".equalsIgnoreCase(category)) {
					final String sortOrder = Common.trackSortOrder(-1);
					String where = "is_music = 1";

					if (filterObj != null) {
						// The keyword filters genre names here, not track titles, and
						// buildGenreFilter folds it into its genre query.
						final String itemFilter = buildGenreFilter(filterObj, keyword);

						if (itemFilter != null) {
							where = "is_music = 1" + " AND " + itemFilter;
						}
					}

					// buildGenreMemberIdsClause returns a clause on track _id, so the genre
					// entries are resolved to concrete tracks before this query runs.
					if (filterInfoArray != null && filterObj != null) {
						where = where + " OR " + buildGenreMemberIdsClause(filterInfoArray);
					}
					else if (filterInfoArray != null) {
						where = where + " AND (" + buildGenreMemberIdsClause(filterInfoArray) + ")";
					}

					cursor = resolver.query(Common.audioUri, Common.audioColumns, where, null, sortOrder);

					addPathsFromCursor(cursor, sortOrder);
				}
				else if ("IMAGE".equalsIgnoreCase(category)) {
					final String sortOrder = Common.photoSortOrder(-1);

					// The item ids and keyword are optional; with an empty exclude list and no
					// keyword, the only condition left is the DCF test below.
					if (filterObj != null) {
						String where = buildItemFilter(filterObj, Media._ID);
						final String searchClause = buildLikeClause(keyword, MediaColumns.DISPLAY_NAME);

						if (where != null) {
							if (searchClause != null) {
								where = where + " AND " + searchClause;
							}
						}
						else {
							where = searchClause;
						}

						// DCF files are left out of the image list
						if (where != null) {
							where = where + " AND " + "UPPER(_display_name) NOT LIKE '%DCF'";
						}
						else {
							where = "UPPER(_display_name) NOT LIKE '%DCF'";
						}

						cursor = resolver.query(Common.imagesUri, Common.imageColumns, where, null, sortOrder);

						addPathsFromCursor(cursor, sortOrder);
					}
				}
				else if ("CLIP".equalsIgnoreCase(category)) {
					final String sortOrder = Common.fileSortOrder(-1);

					if (filterObj != null) {
						// A null where, from an empty exclude list without a keyword, selects
						// every video.
						String where = buildItemFilter(filterObj, Media._ID);
						final String searchClause = buildLikeClause(keyword, MediaColumns.DISPLAY_NAME);

						if (where != null) {
							if (searchClause != null) {
								where = where + " AND " + searchClause;
							}
						}
						else {
							where = searchClause;
						}

						cursor = resolver.query(Common.videosUri, Common.videoColumns, where, null, sortOrder);

						addPathsFromCursor(cursor, sortOrder);
					}
				}
				else if ("DOC".equalsIgnoreCase(category)) {
					final String sortOrder = Common.videoSortOrder(-1);

					if (filterObj != null) {
						// Documents are matched on their source_media_id column rather than _id.
						// The query below passes a null projection, so every column comes back,
						// including the data path.
						String where = buildItemFilter(filterObj, "source_media_id");
						final String searchClause = buildLikeClause(keyword, MediaColumns.DISPLAY_NAME);

						if (where != null) {
							if (searchClause != null) {
								where = where + " AND " + searchClause;
							}
						}
						else {
							where = searchClause;
						}

						// The documents URI is per device, so the local device id from
						// DeviceDataModel picks this device's documents.
						final Uri docsUri = ASPMediaStore.Documents.Media.getContentUriForDevice(DeviceDataModel.getInstance().getLocalDevice().getId());
						cursor = resolver.query(docsUri, null, where, null, sortOrder);

						addPathsFromCursor(cursor, sortOrder);
					}
				}
				else {
					result = "ERROR";
					return result;
				}

				result = paths.toString();
			}
		} catch (Exception e) {
			DebugLog.logWarning("mfl_APIGetContentList", e.getMessage());
			result = "ERROR";
		} finally {
			// Each category branch opens at most one cursor in this method, so closing the last
			// one assigned covers it.
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Builds an include (OR of equalities) or exclude (AND of inequalities) clause from the "items" ids.
	 * Returns null for an empty exclude list.
	 */
	private static String buildItemFilter(JSONObject filterObj, String columnName) throws Exception {
		// The builder starts with "(", so a length above 1 means a term is already written and a
		// joiner is needed. Example: items [3,5] on _id give "(_id = 3 OR _id = 5)" for INCLUDE
		// and "(_id <> 3 AND _id <> 5)" for EXCLUDE.
		StringBuilder stringBuilder;

		stringBuilder = new StringBuilder();

		// getJSONArray and getString throw when the key is missing; the exception reaches
		// getContentList and becomes ERROR.
		final JSONArray ids = filterObj.getJSONArray("items");
		final String status = filterObj.getString("status");
		final int numIds = ids.length();

		stringBuilder.append("(");

		if ("INCLUDE".equalsIgnoreCase(status)) {
			// An empty include list must match nothing, so it becomes "(column = -1)", an id no
			// row is expected to hold.
			if (numIds <= 0) {
				stringBuilder.append(columnName).append(" = ").append(-1).append(")");
				return stringBuilder.toString();
			}

			for (int i = 0; i < numIds; i++) {
				int id = ids.getInt(i);

				if (stringBuilder.length() > 1) {
					stringBuilder.append(" OR ");
				}

				stringBuilder.append(columnName).append(" = ").append(id);
			}
		}
		else if ("EXCLUDE".equalsIgnoreCase(status)) {
			// Returning null rather than an empty group lets callers drop the clause and keep all
			// rows.
			if (numIds <= 0) {
				return null;
			}

			for (int i = 0; i < numIds; i++) {
				int id = ids.getInt(i);

				if (stringBuilder.length() > 1) {
					stringBuilder.append(" AND ");
				}

				stringBuilder.append(columnName).append(" <> ").append(id);
			}
		}

		stringBuilder.append(")");

		return stringBuilder.toString();
	}

	/**
	 * Each entry is an object with an outer "id" in columnName, a status, and inner track ids in
	 * "items"; entries are parenthesised and joined with OR. Example: {id 7, EXCLUDE, items [2,4]}
	 * on album_id gives "((album_id = 7 AND _id <> 2) AND (album_id = 7 AND _id <> 4))".
	 */
	private static String buildNestedIdFilter(JSONArray filterArray, String columnName) throws Exception {
		StringBuilder stringBuilder;

		stringBuilder = new StringBuilder();

		final int filterArrayLength = filterArray.length();

		// An empty array selects nothing, using -1 as an id no row is expected to have.
		if (filterArrayLength <= 0) {
			stringBuilder.append(columnName).append(" = ").append(-1);
			return stringBuilder.toString();
		}

		for (int i = 0; i < filterArrayLength; i++) {
			JSONObject obj = filterArray.getJSONObject(i);
			int outerId = obj.getInt("id");
			String status = obj.getString("status");
			JSONArray ids = obj.getJSONArray("items");

			// Unlike buildItemFilter, this builder starts empty, so any content means a previous
			// entry needs an OR.
			if (stringBuilder.length() > 0) {
				stringBuilder.append(" OR ");
			}

			stringBuilder.append("(");

			if ("INCLUDE".equalsIgnoreCase(status)) {
				// An INCLUDE entry with no items closes its group with "column = -1" and returns
				// at once, so entries after it add nothing.
				if (ids.length() <= 0) {
					stringBuilder.append(columnName).append(" = ").append(-1).append(")");
					return stringBuilder.toString();
				}

				// isSet becomes 1 in the update step, so the OR joiner is skipped only before the
				// first pair.
				for (int n = 0, isSet = 0; n < ids.length(); n++, isSet = 1) {
					int filterInnerId = ids.getInt(n);

					if (isSet == 1) {
						stringBuilder.append(" OR ");
					}

					stringBuilder.append("(");
					stringBuilder.append(columnName).append(" = ").append(outerId);
					stringBuilder.append(" AND ");
					stringBuilder.append(Media._ID).append(" = ").append(filterInnerId);
					stringBuilder.append(")");
				}
			}
			else if ("EXCLUDE".equalsIgnoreCase(status)) {
				// An empty exclude list selects every row of that outer id.
				if (ids.length() <= 0) {
					stringBuilder.append(columnName).append(" = ").append(outerId);
				}

				// Each term repeats the outer id, so the inner exclusion applies only within that
				// album or artist.
				for (int k = 0, isSet = 0; k < ids.length(); k++, isSet = 1) {
					int filterInnerId = ids.getInt(k);

					if (isSet == 1) {
						stringBuilder.append(" AND ");
					}

					stringBuilder.append("(");
					stringBuilder.append(columnName).append(" = ").append(outerId);
					stringBuilder.append(" AND ");
					stringBuilder.append(Media._ID).append(" <> ").append(filterInnerId);
					stringBuilder.append(")");
				}
			}

			stringBuilder.append(")");
		}

		return stringBuilder.toString();
	}

	/**
	 * Looks up the matching genres and returns a clause selecting all of their member tracks.
	 */
	private String buildGenreFilter(JSONObject filterObj, String searchKeyword) throws Exception {
		// Works in two steps. The genres table is queried with the item filter on genre _id and a
		// LIKE on the genre name. Then each matching genre's members are queried on the external
		// volume, and their ids are joined as "_id = n" terms with OR. Example: matching genres
		// whose members are 11 and 12 give "(_id = 11 OR _id = 12)".
		StringBuilder stringBuilder;

		stringBuilder = new StringBuilder();

		Cursor genreCursor = null;
		Cursor memberCursor = null;

		try {
			// With an empty EXCLUDE list and no keyword, where stays null and every genre is read.
			String where = buildItemFilter(filterObj, Media._ID);
			final String searchClause = buildLikeClause(searchKeyword, MediaStore.Audio.Genres.NAME);

			if (searchClause != null) {
				if (where != null) {
					where = where + " AND " + searchClause;
				}
				else {
					where = searchClause;
				}
			}

			genreCursor = resolver.query(Common.genresUri, Common.playlistColumns, where, null, null);

			// No matching genre yields a clause that matches no track.
			if (genreCursor == null || genreCursor.moveToFirst() == false) {
				stringBuilder.append(MediaStore.Audio.Genres._ID + " = ").append(-1);
				return stringBuilder.toString();
			}

			stringBuilder.append("(");

			while (genreCursor.isAfterLast() == false) {
				int id = genreCursor.getInt(genreCursor.getColumnIndex(MediaColumns._ID));
				Uri memberUri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
				memberCursor = resolver.query(memberUri, new String[]{MediaColumns._ID}, null, null, null);

				if (memberCursor != null && memberCursor.moveToFirst()) {
					while (memberCursor.isAfterLast() == false) {
						// The builder starts with "(", so a length above 1 means a member id is
						// already written.
						if (stringBuilder.length() > 1) {
							stringBuilder.append(" OR ");
						}

						String memberId = memberCursor.getString(memberCursor.getColumnIndex(AudioColumns._ID));
						stringBuilder.append(Media._ID).append(" = ").append(memberId);
						memberCursor.moveToNext();
					}

					// A member cursor that had rows is closed here before the next genre's query
					// reassigns the variable; the finally block covers the last one.
					memberCursor.close();
				}

				genreCursor.moveToNext();
			}

			// Genres that exist but have no members leave just "(", so a no-match term is added
			// before closing.
			if (stringBuilder.length() <= 1) {
				stringBuilder.append(Media._ID).append(" = ").append(-1);
			}

			stringBuilder.append(")");
		} finally {
			if (genreCursor != null) {
				genreCursor.close();
			}

			if (memberCursor != null) {
				memberCursor.close();
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * For each genre entry, queries its members filtered by the given ids and returns a clause selecting them.
	 */
	private String buildGenreMemberIdsClause(JSONArray filterArray) throws Exception {
		// For each genre entry ({id, status, items}), formatBuilder holds a selection on that
		// genre's members table that keeps or drops the listed track ids. The member query runs
		// with it, and the surviving member ids are written to stringBuilder as one parenthesised
		// OR group per genre that has rows. The groups are joined with OR.
		StringBuilder stringBuilder;
		StringBuilder formatBuilder;

		stringBuilder = new StringBuilder();
		formatBuilder = new StringBuilder();

		Cursor memberCursor = null;
		// The label sits on the try statement, so break OuterLoop leaves the whole block, runs the
		// finally, and continues with the empty check below.
		OuterLoop:
			try {
				final int filterArrayLength = filterArray.length();

				if (filterArrayLength <= 0) {
					stringBuilder.append(Media._ID).append(" = ").append(-1);
					return stringBuilder.toString();
				}

				for (int i = 0; i < filterArrayLength; i++) {
					JSONObject obj = filterArray.getJSONObject(i);
					String status = obj.getString("status");
					JSONArray ids = obj.getJSONArray("items");
					int genreId = obj.getInt("id");

					Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);

					if ("INCLUDE".equalsIgnoreCase(status)) {
						// An INCLUDE entry with no items adds a no-match term and stops, so later
						// entries are skipped.
						if (ids.length() <= 0) {
							if (stringBuilder.length() > 0) {
								stringBuilder.append(" OR ");
							}

							stringBuilder.append(Media._ID).append(" = ").append(-1);
							break OuterLoop;
						}

						// Example: items [5,6] give the member selection "_id = 5 OR _id = 6";
						// under EXCLUDE they give "_id <> 5 AND _id <> 6".
						for (int k = 0, isSet = 0; k < ids.length(); k++, isSet = 1) {
							long filterInnerId = ids.getLong(k);

							if (isSet == 1) {
								formatBuilder.append(" OR ");
							}

							formatBuilder.append(Media._ID).append(" = ").append(filterInnerId);
						}
					}
					else if ("EXCLUDE".equalsIgnoreCase(status)) {
						// An empty exclude list selects every member of the genre.
						for (int k = 0, isSet = 0; k < ids.length(); k++, isSet = 1) {
							long filterInnerId = ids.getLong(k);

							if (isSet == 1) {
								formatBuilder.append(" AND ");
							}

							formatBuilder.append(Media._ID).append(" <> ").append(filterInnerId);
						}
					}

					// The previous entry's cursor is closed before the variable is reused.
					if (memberCursor != null) {
						memberCursor.close();
					}

					memberCursor = resolver.query(uri, new String[]{MediaColumns._ID}, formatBuilder.toString(), null, null);

					// Clearing here keeps one entry's selection from leaking into the next entry's
					// query.
					formatBuilder.delete(0, formatBuilder.length());

					if (memberCursor != null && memberCursor.moveToFirst()) {
						if (stringBuilder.length() > 0) {
							stringBuilder.append(" OR ");
						}

						stringBuilder.append("(");

						for (boolean isSet = false; memberCursor.isAfterLast() == false; isSet = true) {
							if (isSet) {
								stringBuilder.append(" OR ");
							}

							String id = memberCursor.getString(memberCursor.getColumnIndex((AudioColumns._ID)));
							stringBuilder.append(Media._ID).append(" = ").append(id);
							memberCursor.moveToNext();
						}

						stringBuilder.append(")");
					}
				}
			} finally {
				if (memberCursor != null) {
					memberCursor.close();
				}
			}

		// An empty builder means no entry had matching members; the no-match term keeps the
		// caller's "AND (...)" or "OR ..." well formed.
		if (stringBuilder.length() <= 0) {
			stringBuilder.append(Media._ID).append(" = ").append(-1);
		}

		return stringBuilder.toString();
	}

	/**
	 * Builds an OR of LIKE matches of the escaped keyword parts on the given column, or null without a keyword.
	 */
	private static String buildLikeClause(String searchKeyword, String columnName) {
		StringBuilder stringBuilder;

		stringBuilder = new StringBuilder();

		// A null keyword means no search, and callers then leave the clause out.
		if (searchKeyword == null) {
			return null;
		}

		// Each escaped part is wrapped in % for a substring match and quoted by
		// DatabaseUtils.sqlEscapeString, which doubles single quotes. ESCAPE '\' makes a backslash
		// take the next character literally. Example: part ab on title gives "(title LIKE '%ab%'
		// ESCAPE '\')".
		LikePatternEscaper escaper = new LikePatternEscaper(searchKeyword, true);
		final String[] args = escaper.getEscapedValues();

		for (int i = 0; i < args.length; i++) {
			// The first part opens the parenthesis and later parts are joined with OR, so a match
			// on any part selects the row.
			if (stringBuilder.length() > 0) {
				stringBuilder.append(" OR ");
			}
			else {
				stringBuilder.append("(");
			}
			stringBuilder.append(columnName).append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + args[i] + "%")).append(" ESCAPE '\\'");
		}

		stringBuilder.append(")");

		return stringBuilder.toString();
	}

	/**
	 * Rows are visited in the order of positions that LanguageUtil.sortCursorPositions returns for
	 * the given sort order. Each row's DATA column, the file path, is appended to paths. Returns
	 * whether the cursor had any row. A null cursor throws here, which getContentList reports as
	 * ERROR.
	 */
	private boolean addPathsFromCursor(Cursor cursor, String sortOrder) {
		if (cursor.moveToFirst()) {
			List<Integer> sortedPositions = LanguageUtil.sortCursorPositions(cursor, sortOrder);
			ListIterator<Integer> iterator = sortedPositions.listIterator(0);

			while (iterator.hasNext()) {
				cursor.moveToPosition(iterator.next());
				paths.put(cursor.getString(cursor.getColumnIndex(MediaColumns.DATA)));
			}

			return true;
		}

		return false;
	}

}
