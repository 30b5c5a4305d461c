/*
 * Genre model that reads per-genre aggregate rows from GENRES_AGGREGATE, writes to GENRES, and
 * keeps an LRU cache of up to 50 genre keys mapped to row ids. getOrCreateGenreId resolves a name
 * through the cache, then the GENRES table, then an insert. GenreMemberTable uses it, and so does
 * deleteOrphans for the "<unknown>" genre. deleteOrphans moves a device's unassigned audio rows
 * into that genre, evicts the cached keys of genres about to be removed, and then deletes genres
 * that have no members. Queries group by _id and use the full or reduced column list depending on
 * the provider.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class GenreTable extends LruCachedTable<String> {
	private static final class InstanceHolder {
		private static GenreTable instance = new GenreTable();
	}
	
	public static GenreTable getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * _count counts member audio rows and dup_reduced_count counts distinct dup_id values, so
	 * duplicates of one item count once in the second column.
	 */
	public static final String[] fullProjection = {
			"_id",
			"name",
			"genre_key",
			"COUNT(audio_id) AS _count",
			"COUNT(DISTINCT dup_id) AS dup_reduced_count",
			"source_media_id",
			"album_id",
			"artist_id",
			"thumbnail_uri",
			"source_album_id",
			"device_id",
			"media_type",
			"local_source_album_id",
			};

	/**
	 * The same aggregates as fullProjection, without source_media_id, thumbnail_uri and
	 * source_album_id.
	 */
	public static final String[] reducedProjection = {
			"_id",
			"name",
			"genre_key",
			"COUNT(audio_id) AS _count",
			"COUNT(DISTINCT dup_id) AS dup_reduced_count",
			"album_id",
			"artist_id",
			"device_id",
			"media_type",
			"local_source_album_id",
			};

	/** Maximum cached elements count. */
	
	@Override
	protected int getCacheCapacity() {
		return 50;
	}
	
	/**
	 * Prevents instantiation of this class from outside.
	 */
	private GenreTable() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public Uri entryUri(final long id) {
		return buildEntryUri(id, "genre");
	}
	
	@Override
	public Uri deviceUri(long id) {
		return buildDeviceUri(id, "genre");
	}
	
	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Audio.Genres.CONTENT_URI;
	}

	/** {@inheritDoc} */
	@Override
	protected String getTableName() {
		return "GENRES_AGGREGATE";
	}

	/** {@inheritDoc} */
	@Override
	public String getWriteTable() {
		return "GENRES";
	}

	@Override
	public String getEntryMimeType() {
		return ASPMediaStore.Audio.Genres.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return ASPMediaStore.Audio.Genres.CONTENT_TYPE;
	}

	@Override
	public String[] getProjection(QueryContext qc) {
		return null;
	}

	/**
	 * Returns the ID of the genre with the specified name. If the genre does not already exist in
	 * the database, it will be added.
	 * @param qc the query context
	 * @param name the genre name
	 * @return the genre id
	 */
	public Integer getOrCreateGenreId(QueryContext qc, final String name) {
		Integer rowId = null;
		
		// A null or empty name returns null without touching the cache or database. A name made
		// only of spaces passes this check and is trimmed to an empty string.
		if (!StringUtils.isEmpty(name)) {
			final String genreName = name.trim();
			final String genreKey = ASPMediaStore.Audio.Genres.keyFor(genreName);
			
			// Lookups are keyed by the genre key, not the raw name, so names that map to the same
			// key share one row and one cache entry.
			rowId = getCachedId(qc, genreKey);
			if (rowId == null) {
				Cursor cursor = qc.database.query("GENRES", new String[] { "_id" }, "genre_key=?", new String[] { genreKey }, null, null, null);
				
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							rowId = cursor.getInt(0);
						}
					} finally {
						cursor.close();
					}
				}
				
				if (rowId == null) {
					// this is not a pre-existing genre
					final ContentValues values = new ContentValues();
					values.put("name", genreName);
					values.put("genre_key", genreKey);

					rowId = (int)qc.database.insert("GENRES", null, values);
				}
				
				putCachedId(qc, genreKey, rowId);
			}
		}
		return rowId;
	}

	/**
	 * Assigns all audio entries of the device that have no genre to the unknown genre
	 * and deletes all genres that have no member, except the unknown genre.
	 * 
	 * @param qc the query context
	 * @return the number of genres removed
	 */
	@Override
	public int deleteOrphans(QueryContext qc, String selection, String[] selectionArgs, int deviceId) {
		
		StringBuilder statementBuilder = new StringBuilder(100);

		// The unknown genre is fetched or created first because its id goes into both the INSERT
		// below and the delete exclusion.
		Integer unknownGenreId = getOrCreateGenreId(qc, "<unknown>");
		
		// Builds INSERT INTO GENRE_MEMBERS (genre_id,audio_id) SELECT unknownId,AUDIO._id FROM
		// AUDIO LEFT OUTER JOIN GENRE_MEMBERS, filtered to genre_id IS NULL and the given device,
		// so each audio row of the device without a member row joins the unknown genre.
		statementBuilder.append("INSERT INTO ");
		statementBuilder.append("GENRE_MEMBERS");
		statementBuilder.append(" (").append("genre_id").append(',');
		statementBuilder.append("audio_id").append(')');
		statementBuilder.append(" SELECT ").append(unknownGenreId).append(',')
				.append("AUDIO._id");
		statementBuilder.append(" FROM ").append("AUDIO");
		statementBuilder.append(" LEFT OUTER JOIN ").append("GENRE_MEMBERS");
		statementBuilder.append(" ON ").append("AUDIO").append('.').append("_id");
		statementBuilder.append('=').append("GENRE_MEMBERS").append('.').append("audio_id");
		statementBuilder.append(" WHERE ").append("genre_id").append(" IS NULL AND ");
		statementBuilder.append("AUDIO.").append("device_id").append('=').append(deviceId);

		qc.database.execSQL(statementBuilder.toString());
		
		// Eviction must read the orphan keys before the delete removes their rows; it is skipped
		// when the cache is empty because there is nothing to evict.
		if(cacheSize()>0){
			// The unknown id is appended last to bind the trailing _id!=? after the caller's
			// selection. With selection "device_id=?" and args ["3"], the arguments become ["3",
			// unknownId].
			String[] selectionArgs2  = ArrayUtils.add(selectionArgs, unknownGenreId.toString());
			statementBuilder.delete(0, statementBuilder.length()); // Clear out previous SQL
			if(StringUtils.isNotEmpty(selection)){
				statementBuilder.append('(').append(selection).append(") AND ");
			}
			
			statementBuilder.append("_id").append("!=?");			
			Cursor c = qc.database.query("GENRE_ORPHANS", new String[]{"genre_key"}, statementBuilder.toString(), selectionArgs2, null, null, null);

			// Get Genre keys that are orphaned and evict those keys from the cache
			if (c != null) {
				while (c.moveToNext()) {
					final String key = c.getString(0);
					evict(key);
				}
				c.close();
			}
		}
		
		statementBuilder.delete(0, statementBuilder.length()); // Clear out previous SQL
		
		// The delete condition is _id IN (genres with no GENRE_MEMBERS row) AND _id != unknownId
		// AND (selection). The unknown genre therefore survives even when empty, and the caller's
		// args bind only to its own selection.
		statementBuilder.append("_id").append(" IN (");
		statementBuilder.append("SELECT ").append("GENRES").append('.').append("_id");
		statementBuilder.append(" FROM ").append("GENRES");
		statementBuilder.append(" LEFT OUTER JOIN ").append("GENRE_MEMBERS");
		statementBuilder.append(" ON ").append("GENRES").append('.').append("_id");
		statementBuilder.append('=').append("genre_id");
		statementBuilder.append(" WHERE ").append("genre_id").append(" IS NULL");
		statementBuilder.append(')');
		
		statementBuilder.append(" AND (").append("GENRES").append('.').append("_id").append("!=").append(unknownGenreId).append(')');

		if(StringUtils.isNotEmpty(selection)){
			statementBuilder.append(" AND (").append(selection).append(')');
		}


		return qc.database.delete("GENRES", statementBuilder.toString(), selectionArgs);
	}

	@Override
	protected String getDefaultGroupBy() {
		// Grouping by _id collapses the joined member rows into one row per genre for the COUNT
		// aggregates.
		return "_id";
	}

	@Override
	protected String getDefaultSortOrder() {
		return "(title COLLATE LOCALIZED) = MIN(title)";
	}

	@Override
	protected String[] getProjection2(final QueryContext qc) {
		// The reduced list is used only when the provider asks for it and does not also require
		// the full one.
		if (qc.provider.usesReducedProjection() && !qc.provider.needsFullProjection()) {
			return reducedProjection;
		}
		return fullProjection;
	}

	@Override
	public boolean usesJoin() {
		return true;
	}
}
