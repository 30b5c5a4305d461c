/*
 * Stores name/value pairs in the db_integrity table and keeps values in memory so repeated reads
 * can skip the database. Inserts and updates go through the base class first, and only a
 * successful write caches the pair. That pair lands in a map kept as the current data source's
 * state for this table, or in the shared valueCache when the query has no data source. getValue
 * checks the per-source map, then valueCache, then queries the table and caches any row it finds.
 * restoreState merges a HashMap table state into valueCache, and the single instance comes from
 * getInstance.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class DbIntegrityTable extends BaseDataModel {
	private static final String[] VALUE_PROJECTION = new String[]{"value"};
	/**
	 * Shared cache keyed by row name. A null value can be stored, and because lookups use
	 * containsKey, a cached null still counts as found and stops the search.
	 */
	private final HashMap<String, String> valueCache = new HashMap<String, String>();

	private static final class InstanceHolder {
		private static DbIntegrityTable instance = new DbIntegrityTable();
	}

	public static DbIntegrityTable getInstance() {
		return InstanceHolder.instance;
	}

	private DbIntegrityTable() {
	}

	@Override
	public Uri entryUri(final long id) {
		return null;
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.DatabaseIntegrity.CONTENT_URI;
	}

	@Override
	public Uri deviceUri(final long deviceId) {
		return null;
	}

	@Override
	public String getQueryTable() {
		return "db_integrity";
	}

	@Override
	public String getWriteTable() {
		return "db_integrity";
	}

	@Override
	protected String getIdColumn() {
		return null;
	}

	@Override
	public String getEntryMimeType() {
		return ASPMediaStore.DatabaseIntegrity.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return ASPMediaStore.DatabaseIntegrity.CONTENT_TYPE;
	}

	@Override
	public String[] getProjection(final QueryContext queryContext) {
		return null;
	}

	@Override
	public long insert(final QueryContext queryContext, final ContentValues values, final ContentValues processedValues) {
		final long retval = super.insert(queryContext, values, processedValues);
		// The pair is cached only when the base insert returns a nonzero result.
		if (retval != 0) {
			cacheValue(queryContext, values.getAsString("name"), values.getAsString("value"));
		}
		return retval;
	}

	/**
	 * A null or empty key is ignored. With a data source, the map is created on the first write
	 * and kept as that source's state, so those values stay apart from valueCache.
	 */
	private void cacheValue(final QueryContext queryContext, final String key, final String value) {
		if (StringUtils.isNotEmpty(key)) {
			if (queryContext.dataSource != null) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) queryContext.dataSource.getState(this);
				if (map == null) {
					map = new HashMap<String, String>();
					queryContext.dataSource.putState(this, map);
				}
				map.put(key, value);
			} else {
				valueCache.put(key, value);
			}
		}
	}

	@Override
	public int update(final QueryContext queryContext, final ContentValues values, final String where, final String[] selectionArgs,
					  final long mediaIdsHash, final ContentValues originalValues) {
		final int num = super.update(queryContext, values, where, selectionArgs, mediaIdsHash, originalValues);
		// The pair is cached only when exactly one row changed. If values carry no name, the key
		// is null and cacheValue skips it.
		if (num == 1) {
			cacheValue(queryContext, values.getAsString("name"), values.getAsString("value"));
		}
		return num;
	}

	public String getValue(final QueryContext queryContext, final String name) {
		String result = null;
		boolean found = false;
		//check the per source cache
		if (queryContext.dataSource != null) {
			@SuppressWarnings("unchecked")
			final HashMap<String, String> map = (HashMap<String, String>) queryContext.dataSource.getState(this);
			// containsKey, not a null test, is used so that a cached null value ends the lookup
			// here.
			if (map != null && map.containsKey(name)) {
				result = map.get(name);
				found = true;
			}
		}
		//check the permanent cache
		if (!found && valueCache.containsKey(name)) {
			result = valueCache.get(name);
			found = true;
		}
		//query the db
		if (!found) {
			// Only the first matching row is used, and its value also goes into valueCache. A miss
			// leaves result null and caches nothing, so every later call for that name queries
			// again.
			final Cursor cursor = queryContext.database.query("db_integrity",
					VALUE_PROJECTION,
					"name=?",
					new String[]{name},
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getString(0);
					valueCache.put(name, result);
				}
				cursor.close();
			}
		}
		return result;
	}

	@Override
	public void restoreState(final ASPMediaStoreProvider provider, final SQLiteDatabase writeDb, final Object tableState) {
		super.restoreState(provider, writeDb, tableState);
		// Any other kind of state is ignored. Entries overwrite valueCache values with the same
		// key.
		if (tableState instanceof HashMap) {
			@SuppressWarnings("unchecked")
			final HashMap<String, String> map = (HashMap<String, String>) tableState;
			for (final Map.Entry<String, String> e : map.entrySet()) {
				valueCache.put(e.getKey(), e.getValue());
			}
		}
	}
}
