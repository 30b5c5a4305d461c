/*
 * Abstract base for table-backed data models: each subclass names its query and write tables,
 * entry and device URIs, MIME types and projection. It inherits default query, insert, update and
 * delete calls that go straight to SQLiteDatabase on those tables. Every model method receives one
 * QueryContext holding the provider, database, request URI, mode, optional transient store and
 * pending-id lock. Hooks such as restoreState, deleteOrphans, openFile and getGroupBy default to
 * doing nothing, returning null or throwing, and subclasses override them as needed.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bridatix.asp.util.lock.ReentrantTokenReadWriteLock;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class BaseDataModel {

	/**
	 * Immutable bundle for one request; the first constructor fixes mode at 1 and takes a
	 * transient store, the second takes an explicit mode and leaves dataSource null, so readers of
	 * dataSource must handle null.
	 */
	public static final class QueryContext {
		public final ASPMediaStoreProvider provider;
		public final SQLiteDatabase database;
		public final Uri uri;
		public final int mode;
		public final ASPMediaStoreProvider.TransientStore dataSource;
		public final ReentrantTokenReadWriteLock<Long> pendingIds;

		public QueryContext(final ASPMediaStoreProvider provider, final SQLiteDatabase database, final Uri uri,
				final ASPMediaStoreProvider.TransientStore dataSource, final ReentrantTokenReadWriteLock<Long> pendingIds) {
			this.provider = provider;
			this.database = database;
			this.uri = uri;
			this.mode = 1;
			this.dataSource = dataSource;
			this.pendingIds = pendingIds;
		}

		public QueryContext(final ASPMediaStoreProvider provider, final SQLiteDatabase database, final Uri uri, final int mode,
				final ReentrantTokenReadWriteLock<Long> pendingIds) {
			this.provider = provider;
			this.database = database;
			this.uri = uri;
			this.mode = mode;
			this.dataSource = null;
			this.pendingIds = pendingIds;
		}
	}

	public abstract String getQueryTable();

	public abstract String getWriteTable();

	public abstract Uri entryUri(long id);

	public abstract Uri deviceUri(long id);

	public abstract Uri getContentUri();

	public abstract String getEntryMimeType();

	public abstract String getMimeType();

	public abstract String[] getProjection(QueryContext queryContext);

	/**
	 * Defaults to no join; DupAwareDataModel overrides this to return true.
	 */
	public boolean usesJoin() {
		return false;
	}

	public void restoreState(final ASPMediaStoreProvider asp, final SQLiteDatabase db, final Object state) {
		// default is to do nothing
	}

	public String getGroupBy() {
		return null;
	}

	public ParcelFileDescriptor openFile(final QueryContext queryContext, final long id) throws FileNotFoundException, InterruptedException {
		// default is to throw a FileNotFoundException
		throw new FileNotFoundException("No files available for Uri:" + queryContext.uri);
	}

	/**
	 * An override returning null makes collectIds add nothing.
	 */
	protected String getIdColumn() {
		return "device_id";
	}

	/**
	 * Runs SELECT DISTINCT on the id column of the query table for the given where clause and
	 * appends each value as a decimal string, e.g. rows with ids 3, 3, 7 add "3" and "7"; it does
	 * nothing when the id column or the list is null.
	 */
	public final void collectIds(final QueryContext queryContext, final String where, final String[] selectionArgs, final ArrayList<String> devices) {
		final String idColumn = getIdColumn();
		if ((idColumn != null) && (devices != null)) {
			final String[] projection = new String[] { "DISTINCT " + idColumn };

			final Cursor cursor = queryContext.database.query(getQueryTable(), projection, where, selectionArgs, null, null, null, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						// Values are read with getInt, so each id is taken as a 32-bit int before
						// being turned into text.
						devices.add(Integer.toString(cursor.getInt(0)));
					}
				} finally {
					// Closing in finally releases the cursor even if reading or adding throws.
					cursor.close();
				}
			}
		}
	}

	public int deleteOrphans(final QueryContext queryContext, final String where, final String[] selectionArgs, final int visibility) {
		// default is to do nothing
		return 0;
	}

	/**
	 * The default ignores dupId; note that orderBy precedes groupBy in this signature but is
	 * passed in SQLiteDatabase order, groupBy, having, orderBy.
	 */
	public Cursor query(final QueryContext queryContext, final String[] projection, final String where, final String[] selectionArgs, final String orderBy, final String groupBy,
			final String having, final String limit, final long dupId) {
		return queryContext.database.query(getQueryTable(), projection, where, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * originalValues is ignored here; SQLiteDatabase.insert returns the new row id, or -1 on
	 * error.
	 */
	public long insert(final QueryContext queryContext, final ContentValues values, final ContentValues originalValues) {
		return queryContext.database.insert(getWriteTable(), null, values);
	}

	public int update(final QueryContext queryContext, final ContentValues values, final String where, final String[] selectionArgs, final long id,
			final ContentValues originalValues) {
		return queryContext.database.update(getWriteTable(), values, where, selectionArgs);
	}

	public int delete(final QueryContext queryContext, final String where, final String[] selectionArgs) {
		return queryContext.database.delete(getWriteTable(), where, selectionArgs);
	}

	/**
	 * Produces provider authority, then baseUri, "/entry/", id; e.g. id 5 with "keywords" ends in
	 * "/keywords/entry/5".
	 */
	protected final static Uri buildEntryUri(final long id, final String baseUri) {
		return Uri.parse("content://com.samsung.android.sdk.samsunglink.provider.SLinkMedia/" + baseUri + "/entry/" + id);
	}

	/**
	 * Same shape as buildEntryUri with "/device/" in place of "/entry/".
	 */
	protected final static Uri buildDeviceUri(final long id, final String baseUri) {
		return Uri.parse("content://com.samsung.android.sdk.samsunglink.provider.SLinkMedia/" + baseUri + "/device/" + id);
	}
}
