/*
 * Singleton model for the KEYWORDS table that maps keyword text to integer ids.
 * getOrCreateKeywordId normalizes the text and checks an LRU cache, then a per-request map held in
 * the context's transient store, then the database. It inserts a row when the keyword is absent
 * and records the id in the transient map if a store exists, otherwise in the cache. restoreState
 * copies such a map into the cache, and deleteOrphans evicts cached orphan keywords before
 * deleting their rows.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.LruCache;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class KeywordModel extends BaseDataModel {

	/**
	 * Shared across all requests and limited to 750 keywords, since LruCache counts each entry as
	 * size 1 by default.
	 */
	private final LruCache<String, Integer> cache = new LruCache<String, Integer>(750);

	static final class InstanceHolder {
		/**
		 * Created on first getInstance, when the JVM initializes the holder class.
		 */
		static KeywordModel instance = new KeywordModel();
	}

	public static KeywordModel getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	public final Uri entryUri(final long id) {
		return buildEntryUri(id, "keywords");
	}

	@Override
	public final Uri deviceUri(final long id) {
		return buildDeviceUri(id, "keywords");
	}

	@Override
	public final Uri getContentUri() {
		return ASPMediaStore.Files.KeywordList.CONTENT_URI;
	}

	@Override
	public final String getQueryTable() {
		return "KEYWORDS";
	}

	@Override
	public final String getWriteTable() {
		return "KEYWORDS";
	}

	@Override
	public final String getEntryMimeType() {
		return ASPMediaStore.Files.KeywordList.ENTRY_CONTENT_TYPE;
	}

	@Override
	public final String getMimeType() {
		return ASPMediaStore.Files.KeywordList.CONTENT_TYPE;
	}

	@Override
	public final String[] getProjection(final QueryContext queryContext) {
		// Null asks the database for all columns.
		return null; // "*"
	}

	@SuppressWarnings("unchecked")
	public final Integer getOrCreateKeywordId(final QueryContext queryContext, final String value) {
		Integer id = null;
		if (!StringUtils.isEmpty(value)) {
			// Normalizes so " Beach " and "beach" share one id; Locale.US keeps case folding
			// independent of the device locale.
			final String keyword = value.trim().toLowerCase(Locale.US);

			// try transient store
			HashMap<String, Integer> map = null;
			if (queryContext.dataSource != null) {
				map = (HashMap<String, Integer>) queryContext.dataSource.getState(this);
			}
			// The global cache is checked before the request's own map.
			id = cache.get(keyword);
			if ((id == null) && (map != null)) {
				id = map.get(keyword);
			}

			if (id == null) {
				// query database
				final Cursor cursor = queryContext.database.query("KEYWORDS",
						new String[] { "_id" }, "keyword=?", new String[] { keyword }, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							id = cursor.getInt(0);
						}
					} finally {
						cursor.close();
					}
				}

				// keyword not found, so insert into table (get new id)
				if (id == null) {
					final ContentValues cv = new ContentValues();
					cv.put("keyword", keyword);
					// The long row id returned by insert is narrowed to int.
					id = (int) queryContext.database.insert("KEYWORDS", null, cv);
				}

				// put the keyword in the transient store, or else in the cache
				if ((map == null) && (queryContext.dataSource != null)) {
					map = new HashMap<String, Integer>(50);
					queryContext.dataSource.putState(this, map);
				}
				if (map != null) {
					map.put(keyword, id);
				} else {
					cache.put(keyword, id);
				}
			}
		}
		return id;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void restoreState(final ASPMediaStoreProvider asp, final SQLiteDatabase db, final Object state) {
		// Expects the HashMap that getOrCreateKeywordId placed in the transient store.
		final HashMap<String, Integer> map = (HashMap<String, Integer>) state;
		for (final Map.Entry<String, Integer> entry : map.entrySet()) {
			cache.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public final int deleteOrphans(final QueryContext queryContext, final String where, final String[] selectionArgs, final int visibility) {
		final StringBuilder q = new StringBuilder(100);

		// remove from cache all orphaned keywords matching where clause
		if (cache.size() > 0) {
			final Cursor cursor = queryContext.database.query("KEYWORD_ORPHANS", new String[] { "keyword" }, where, selectionArgs, null,
					null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					final String keyword = cursor.getString(0);
					cache.remove(keyword);
				}
				cursor.close();
			}
		}

		q.delete(0, q.length());
		// Builds "_id IN (SELECT _id FROM KEYWORD_ORPHANS) AND (where)". The same selectionArgs
		// bind to the where clause both here and in the orphan query above, so its columns must
		// exist in both KEYWORDS and KEYWORD_ORPHANS.
		q.append("_id IN (");
		q.append("SELECT _id");
		q.append(" FROM KEYWORD_ORPHANS)");
		if (StringUtils.isNotEmpty(where)) {
			q.append(" AND (").append(where).append(')');
		}

		// Returns the number of deleted rows; visibility is not used.
		return queryContext.database.delete("KEYWORDS", q.toString(), selectionArgs);
	}

	/**
	 * Private so that only the holder class creates the single instance.
	 */
	private KeywordModel() {
		// singleton
	}
}
