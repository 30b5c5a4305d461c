/*
 * Serves image metadata and image file descriptors for single entries of a joined data model.
 * Every insert, update and delete is a no-op, and no content URIs are exposed. query either
 * cancels a thumbnail fetch that is in flight, found in the static activeTasks map by entry id,
 * media type and group id, or returns at most one metadata row read from ThumbnailCache. openFile
 * loads the entry through the subclass's table and projection, picks a thumbnail getter by the
 * device's transport type, and keeps that getter in activeTasks only while it opens the
 * descriptor, so a concurrent cancel query can reach it. URI query parameters steer both paths.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.android.internal.util.ArrayUtils;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.media.ThumbnailCache;
import com.bridatix.asp.media.thumbnail.CloudThumbnailGetter;
import com.bridatix.asp.media.thumbnail.LocalThumbnailGetter;
import com.bridatix.asp.media.thumbnail.RemoteThumbnailGetter;
import com.bridatix.asp.media.thumbnail.ThumbnailCacheEntry;
import com.bridatix.asp.media.thumbnail.ThumbnailGetter2;

import java.io.FileNotFoundException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class AbstractImageProvider extends BaseDataModel {
	/**
	 * Columns a caller may request from query. A null projection returns all of them in this
	 * order, and any other name is rejected with IllegalArgumentException.
	 */
	private static final String[] IMAGE_COLUMNS =
	{
		BaseColumns._ID,
		OpenableColumns.SIZE,
		MediaStore.Images.ImageColumns.WIDTH,
		MediaStore.Images.ImageColumns.HEIGHT,
		"full_width",
		"full_height",
		"thumb_width",
		"thumb_height",
		MediaStore.Images.ImageColumns.ORIENTATION
	};
	
	/**
	 * Getters that are opening a descriptor right now, keyed by entry. The map is static, so it is
	 * shared by all instances of every subclass. openFile adds and removes entries, and the cancel
	 * path of query removes and cancels them.
	 */
	private static ConcurrentHashMap<CacheKey, ThumbnailGetter2> activeTasks = new ConcurrentHashMap<CacheKey, ThumbnailGetter2>(); 
		
	@Override
	public final boolean usesJoin() {
		return true;
	}

    @Override
    public final Uri entryUri(final long id) {
        return null;
    }

    @Override
    public final Uri getContentUri() {
        return null;
    }

    @Override
    public final Uri deviceUri(final long id) {
        return null;
    }
	
    protected abstract String[] getProjection();
    
	@Override
	public final String[] getProjection(QueryContext qc) {
		return new String[]{"image/jpeg"};
	}

	/**
	 * Writes are not supported: delete, update and insert change nothing and report 0.
	 */
	@Override
	public final int delete(QueryContext qc, String localSelection, String[] localSelectionArgs) {
		return 0;
	}

	@Override
	public final int update(QueryContext qc, ContentValues localValues, String localSelection, String[] localSelectionArgs, long count, ContentValues items) {
		return 0;
	}

	@Override
	public final long insert(QueryContext qc, ContentValues localValues, ContentValues items) {
		return 0;
	}

	/**
	 * Requires an entry URI, with qc.mode equal to 2, and the limit argument carries the entry id.
	 * Returns null after a cancel request. Otherwise it returns a MatrixCursor with one row when
	 * the thumbnail cache holds an entry with image info for this id and media type, or with no
	 * rows when it does not.
	 */
	@Override
	public final Cursor query(QueryContext qc, String[] projection, String selection, String[] selectionArgs, String sortOrder, String groupBy, String having, String limitParam, long limit) {
		Cursor result = null;

		if (qc.mode != 2) throw new IllegalArgumentException("Only single entries may be queried. Please use an entry URI.");

		// cancel=true in the URI turns the query into a cancel request; any other value, or none,
		// builds the metadata row instead.
		boolean cancel = getBooleanParam(qc.uri, "cancel", false);
		if (cancel) {
			// cancel a running thumbnail request
			long itemId = limit;
			long groupId = getLongParam(qc.uri, "group_id");
			// Must equal the key openFile registered (same entry id, media type and group_id,
			// which is 0 when absent), or nothing is cancelled.
			CacheKey key = new CacheKey(itemId, getMediaType(), groupId);
			ThumbnailGetter2 tg = activeTasks.get(key);
			if (tg != null) {
				// Removing before cancelling means a later cancel request for the same key finds
				// nothing and does not cancel the getter again.
				activeTasks.remove(key);
				tg.cancel();
			}
		}
		else {
			if (projection != null) {
				for (String col : projection) {
					// A single unknown column fails the whole query before any cache lookup
					// happens.
					if (!ArrayUtils.contains(IMAGE_COLUMNS, col)) throw new IllegalArgumentException("Illegal Field: " + col);
				}
			} else {
				projection = IMAGE_COLUMNS;
			}
			
			MatrixCursor mc = new MatrixCursor(projection);
			result = mc;
			
			ThumbnailCache tc = ThumbnailCache.getInstance(qc.provider.getContext());
			long contentId = limit;
			
			int mediaType = getMediaType();
			
			// Looks up by content id and this subclass's media type. No entry, or an entry without
			// image info, leaves the cursor empty.
			ThumbnailCacheEntry e = tc.getFileById(contentId, mediaType);
			if (e != null) {
				// build row
				ImageInfo i = e.getInfo();
				
				if(null != i) {
					// Cells follow the requested projection order; e.g. the projection {height,
					// _id} gives the row {desired height, contentId}.
					Object[] row = new Object[projection.length];
					for(int j = 0; j < projection.length; j++) {
						if(BaseColumns._ID.equals(projection[j])) {
							row[j] = contentId;
						}
						else if(OpenableColumns.SIZE.equals(projection[j])) {
							// SIZE stays null when the cache entry has no file.
							if(null != e.getFile()) {
								row[j] = e.getFile().length();
							}
						}
						else if(MediaStore.Images.ImageColumns.WIDTH.equals(projection[j])) {
							row[j] = i.getDesiredWidth();
						}
						else if(MediaStore.Images.ImageColumns.HEIGHT.equals(projection[j])) {
							row[j] = i.getDesiredHeight();
						}
						else if("full_width".equals(projection[j])) {
							row[j] = i.getFullWidth();
						}
						else if("full_height".equals(projection[j])) {
							row[j] = i.getFullHeight();
						}
						else if(MediaStore.Images.ImageColumns.ORIENTATION.equals(projection[j])) {
							row[j] = i.getOrientation();
						}
						else if("thumb_width".equals(projection[j])) {
							row[j] = i.getThumbWidth();
						}
						else if ("thumb_height".equals(projection[j])) {
							row[j] = i.getThumbHeight();
						}
						else if("device_id".equals(projection[j])) {
							row[j] = i.getDeviceId();
						}
					}
					mc.addRow(row);
				}
			}
		}
		return result;
	}

	/**
	 * Reads one row from the subclass table by _ID with the subclass projection and turns it into
	 * ImageInfo. Returns null when no row matches or the query yields no cursor.
	 */
	protected ImageInfo loadImageInfo(QueryContext qc, long itemId) {
		// The read token on pendingIds is released in finally, even if the query throws.
		Long id = qc.pendingIds.acquireRead();
		SQLiteDatabase db = qc.database;
		try {
			ImageInfo i = null;
			
			String columns[] = getProjection();
			String selection = BaseColumns._ID + "=?";
			String selectionArgs[] = new String[]{Long.toString(itemId)}; 
			Cursor c = db.query(getQueryTable(), columns, selection, selectionArgs, null, null, null);
			if(null != c) {
				if(c.moveToFirst()) {
					i = ImageInfo.fromCursor(c);
				}
				c.close();
			}
			return i;
		} finally {
			qc.pendingIds.releaseRead(id);
		}
	}
	
	/**
	 * Opens a descriptor through a getter chosen by transport type. Throws FileNotFoundException
	 * when the record is missing or when the transport type is not LOCAL, SLINK or WEB_STORAGE.
	 */
	@Override
	public final ParcelFileDescriptor openFile(QueryContext qc, long id) throws FileNotFoundException, InterruptedException {
		ImageInfo i = loadImageInfo(qc, id);
		
		if (i == null) {
			throw new FileNotFoundException("Record not found for Uri: " + qc.uri);
		}
		
		ThumbnailGetter2 tg = null;
		// Both skip flags default to true, so the cache is neither read nor written unless the URI
		// sets skip_cache_get=false or skip_cache_put=false. The flags are inverted when passed to
		// openDescriptor.
		boolean disableCacheGet = getBooleanParam(qc.uri, "skip_cache_get", true);
		boolean disableCachePut = getBooleanParam(qc.uri, "skip_cache_put", true);
		boolean cacheOnly = getBooleanParam(qc.uri, "cache_only", false);
		long groupId = getLongParam(qc.uri, "group_id");
		
		// The default is Math.max(512, 384) = 512 pixels each way, and a non-numeric width or
		// height also falls back to 512.
		int width = getIntParam(qc.uri, "width", Math.max(512, 384));
		int height = getIntParam(qc.uri, "height", Math.max(512, 384));
		final ThumbnailCache thumbnailCache = ThumbnailCache.getInstance(qc.provider.getContext());

		// The desired size is set on the info before the getter is built from it.
		i.setDesiredWidth(width);
		i.setDesiredHeight(height);

		switch(i.getDeviceTransportType()) {
		case LOCAL:
			tg = new LocalThumbnailGetter(i);
			break;
		case SLINK:
			tg = new RemoteThumbnailGetter(i, thumbnailCache);
			break;
		case WEB_STORAGE:
			tg = new CloudThumbnailGetter(i, thumbnailCache);
			break;
		}
		if (tg == null) {
			throw new FileNotFoundException("No valid device found.");
		}
				
		// Keyed on the loaded info's content id and media type plus group_id; this is the key a
		// cancel query rebuilds.
		CacheKey cacheKey = new CacheKey(i, groupId);
		
		// Registered only after a getter exists, so a failed lookup leaves nothing behind. The
		// finally removes it whether openDescriptor returns or throws.
		activeTasks.put(cacheKey, tg);

		try {
			return tg.openDescriptor(qc.provider, !disableCacheGet, !disableCachePut, cacheOnly, groupId);
		} finally {
			activeTasks.remove(cacheKey);
		}
	}

	/**
	 * Any present value goes through Boolean.parseBoolean, so only "true" in any letter case gives
	 * true. For example, skip_cache_get=1 yields false, not the default.
	 */
	private static boolean getBooleanParam(Uri uri, String name, boolean def) {
		String s = uri.getQueryParameter(name);
		boolean result = def;
		if(null != s) {
			result = Boolean.parseBoolean(s);
		}
		return result;
	}

	/**
	 * Returns 0 when the parameter is absent or is not a valid long, e.g. group_id=abc gives 0.
	 */
	private static long getLongParam(Uri uri, String name) {
		long result = 0l;
		String s = uri.getQueryParameter(name);
		try {
			if(null != s) {
				result = Long.parseLong(s);
			}
		}
		catch(NumberFormatException e) {
		}
		return result;
	}
	
	/**
	 * Returns def when the parameter is absent or is not a valid int, e.g. width=300px gives def.
	 */
	private static int getIntParam(Uri uri, String name, int def) {
		String s = uri.getQueryParameter(name);
		int result = def;
		try {
			if(null != s) {
				result = Integer.parseInt(s);
			}
		}
		catch(NumberFormatException e) {
		}
		return result;
	}
	
	protected abstract int getMediaType();
	
	/**
	 * Identifies an in-flight thumbnail request by content id, media type and group id; equals
	 * compares all three fields.
	 */
	private static final class CacheKey {
		public final long contentId;
		public final int mediaType;
		public final long groupId;
		
		public CacheKey(ImageInfo i, long groupId) {
			this.groupId = groupId;
			this.contentId = i.getContentId();
			this.mediaType = i.getMediaType();
		}

		public CacheKey(long contentId, int mediaType, long groupId) {
			this.contentId = contentId;
			this.mediaType = mediaType;
			this.groupId = groupId;
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(contentId).append(contentId).append(groupId).toHashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			boolean result = o == this;
			if(!result) {
				CacheKey other = (CacheKey) o;
				result = other.contentId == contentId && other.groupId == groupId && other.mediaType == mediaType;
			}
			return result;
		}
	}
}
