/*
 * Turns a JSON delete request for audio into a list of DeleteSpec objects for the inherited delete
 * handling, against the external audio MediaStore table with TITLE as the data column. The
 * request's "view" picks the shape of the list. SONG passes its depth1 filter straight to the base
 * parser. ALBUM and ARTIST get one spec keyed on album or artist id for depth1, plus one spec per
 * depth2 filter scoped to a single album or artist. GENRE resolves every filter to song ids
 * through the genre members table and gathers them into one spec, and any other view yields null.
 */
package com.bridatix.asp.dws.handlers;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioQueryHandler
		extends BaseDeleteHandler {

	@Override
	protected Uri getContentUri() {
		return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	protected String getDataColumn() {
		return MediaStore.Audio.AudioColumns.TITLE;
	}

	@Override
	protected ArrayList<DeleteSpec> parseDeleteRequests(final JSONObject jsonReq) throws JSONException {
		final ArrayList<DeleteSpec> deleteSpecs;

		// getString throws JSONException when "view" is absent, so such a request fails instead of
		// reaching the null result.
		String view = jsonReq.getString("view");
		if ("SONG".equalsIgnoreCase(view)) {
			// SONG requires depth1, because getJSONObject throws if it is missing; the other views
			// read depth1 and depth2 with opt and skip whichever is absent.
			deleteSpecs = super.parseDeleteRequests(jsonReq.getJSONObject("depth1"));
		} else if ("ALBUM".equalsIgnoreCase(view) ||
				"ARTIST".equalsIgnoreCase(view) ||
				"GENRE".equalsIgnoreCase(view)) {

			final JSONObject depth1 = jsonReq.optJSONObject("depth1");
			final JSONArray depth2 = jsonReq.optJSONArray("depth2");

			// when deleting genres, we collect the song ids of each genre filter into a single delete spec.
			if ("GENRE".equalsIgnoreCase(view)) {
				final DeleteSpec deleteSpec = new DeleteSpec();
				// The genre spec matches rows by song _ID because collectGenreMemberIds has
				// already turned each genre filter into song ids. Include or exclude is resolved
				// inside that method, and include is never set on this spec.
				deleteSpec.idColumn = MediaStore.Audio.AudioColumns._ID;
				if (depth1 != null) {
					collectGenreMemberIds(depth1, deleteSpec.ids);
				}
				if (depth2 != null) {
					for (int ifil = 0; ifil < depth2.length(); ++ifil) {
						collectGenreMemberIds(depth2.getJSONObject(ifil), deleteSpec.ids);
					}
				}
				deleteSpecs = new ArrayList<DeleteSpec>(1);
				deleteSpecs.add(deleteSpec);
			} else {
				// set up one delete spec for the top level and one for each second level filter.
				deleteSpecs = new ArrayList<DeleteSpec>(20);
				String idColumn;
				String searchColumn;
				// Only ALBUM and ARTIST reach this branch, so anything that is not ALBUM uses the
				// artist columns.
				if ("ALBUM".equalsIgnoreCase(view)) {
					idColumn = MediaStore.Audio.AudioColumns.ALBUM_ID;
					searchColumn = MediaStore.Audio.AudioColumns.ALBUM;
				} else {
					idColumn = MediaStore.Audio.AudioColumns.ARTIST_ID;
					searchColumn = MediaStore.Audio.AudioColumns.ARTIST;
				}
				if (depth1 != null) {
					final DeleteSpec deleteSpec = new DeleteSpec();
					// For depth1 the items are album or artist ids matched against idColumn, and
					// applySearch may also match a name on searchColumn.
					deleteSpec.include = isIncluded(depth1);
					readItems(depth1, deleteSpec.ids);
					deleteSpec.idColumn = idColumn;
					applySearch(jsonReq, deleteSpec, searchColumn);
					deleteSpecs.add(deleteSpec);
				}
				if (depth2 != null) {
					for (int ifil = 0; ifil < depth2.length(); ++ifil) {
						final JSONObject filter = depth2.getJSONObject(ifil);
						final DeleteSpec deleteSpec = new DeleteSpec();
						deleteSpec.include = isIncluded(filter);
						// Each depth2 spec is limited to songs whose album or artist id equals the
						// filter's "id", which is required because getString throws without it.
						// Its items are song _IDs.
						deleteSpec.keyColumn = idColumn;
						deleteSpec.keyValue = filter.getString("id");
						deleteSpec.idColumn = MediaStore.Audio.AudioColumns._ID;
						readItems(filter, deleteSpec.ids);
						deleteSpecs.add(deleteSpec);
					}
				}
			}
		} else {
			deleteSpecs = null;
		}

		return deleteSpecs;
	}

	/**
	 * Appends to ids the AUDIO_ID of every genre-member row picked by one filter. If the filter
	 * has "search" text, a first query replaces the items with the ids of genres whose names
	 * contain it. With a non-empty "id", the items are song ids within that genre; otherwise they
	 * are genre ids. Example: no id, no search, items ["3","7"] and isIncluded true gives GENRE_ID
	 * IN (?,?) with args 3 and 7, adding every song of genres 3 and 7.
	 */
	private void collectGenreMemberIds(final JSONObject filter, final ArrayList<String> ids) throws JSONException {
		if (filter == null) {
			return;
		}

		final String[] idProjection = {MediaStore.Audio.Genres.Members.AUDIO_ID};
		// Appending "all" and "members" targets member rows across every genre, so a single query
		// can filter on GENRE_ID.
		final Uri genreMembersUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.buildUpon().
				appendPath("all").
				appendPath("members").
				build();

		final String genreId = filter.optString("id");
		final String namePattern = filter.optString("search");
		JSONArray nameMatchIds = filter.optJSONArray("items");
		// A missing "items" array is treated as an empty list.
		if (nameMatchIds == null) {
			nameMatchIds = new JSONArray();
		}
		boolean include = isIncluded(filter);
		final StringBuilder sb = new StringBuilder(100);
		final ArrayList<String> sqlArgValueList = new ArrayList<String>(20);
		String[] sqlArgs;

		// if there's a name pattern, first gather all matching genres
		if (StringUtils.isNotEmpty(namePattern)) {
			final String escapedNamePattern = escapeLike(namePattern);
			int numNames = 0;
			// The escaped pattern is bound as an argument and wrapped in % by SQL concatenation,
			// so genre names containing it anywhere match. ESCAPE declares backslash as the escape
			// character.
			sb.append(MediaStore.Audio.GenresColumns.NAME).append(" LIKE '%' || ? || '%' ESCAPE '\\' AND ");
			sqlArgValueList.add(escapedNamePattern);
			sb.append(MediaStore.Audio.Genres._ID);
			// In exclude mode the listed ids are genres to keep. For example, search "rock" with
			// items ["4"] selects every genre whose name contains rock except genre 4.
			if (!include) {
				sb.append(" NOT");
				// the matched genres are the ones to delete from here on
				include = true;
			}
			sb.append(" IN (");
			// Empty ids are skipped, and each ? is added together with its argument, so
			// placeholders stay aligned with the values after the pattern.
			for (int ifil = 0; ifil < nameMatchIds.length(); ++ifil) {
				final String id = nameMatchIds.getString(ifil);
				if (StringUtils.isNotEmpty(id)) {
					if (numNames > 0)
						sb.append(',');
					sb.append('?');
					sqlArgValueList.add(id);
					++numNames;
				}
			}
			sb.append(')');
			sqlArgs = sqlArgValueList.toArray(new String[sqlArgValueList.size()]);
			// The request's items are replaced by the genre ids found, so the members query below
			// uses those genre ids.
			nameMatchIds = new JSONArray();
			// With a null projection every column comes back, but only _ID is read.
			final Cursor cursor = contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null, sb.toString(), sqlArgs, null);
			if (cursor != null) {
				final int idColIdx = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
				while (cursor.moveToNext()) {
					nameMatchIds.put(cursor.getString(idColIdx));
				}
				cursor.close();
			}

			// reset for another query if needed
			sb.delete(0, sb.length());
			sqlArgValueList.clear();
		}

		// without a genre id, the items are genre ids rather than song ids
		if (StringUtils.isNotEmpty(genreId)) {
			// With a genre id the query becomes GENRE_ID = id AND AUDIO_ID [NOT] IN (items),
			// selecting songs of that one genre.
			sb.append(MediaStore.Audio.Genres.Members.GENRE_ID).append("=? AND ");
			sqlArgValueList.add(genreId);
			sb.append(MediaStore.Audio.Genres.Members.AUDIO_ID);
		} else {
			sb.append(MediaStore.Audio.Genres.Members.GENRE_ID);
		}

		// include can only still be false here when there was no search text.
		if (!include) {
			sb.append(" NOT");
		}
		sb.append(" IN (");

		int numIds = 0;
		for (int ifil = 0; ifil < nameMatchIds.length(); ++ifil) {
			final String id = nameMatchIds.getString(ifil);
			if (StringUtils.isNotEmpty(id)) {
				if (numIds > 0) {
					sb.append(',');
				}
				sb.append('?');
				sqlArgValueList.add(id);
				++numIds;
			}
		}

		sb.append(')');

		sqlArgs = sqlArgValueList.toArray(new String[sqlArgValueList.size()]);

		// Only AUDIO_ID is projected, so it is read as column 0.
		final Cursor cursor = contentResolver.query(genreMembersUri, idProjection, sb.toString(), sqlArgs, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Ids are read as int and stored as decimal text. A song belonging to several
					// selected genres is appended once per matching member row.
					ids.add(Integer.toString(cursor.getInt(0)));
				}
			} finally {
				cursor.close();
			}
		}
	}

}
