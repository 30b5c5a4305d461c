/*
 * Runs the deletion pass shared by the per-media-type tasks. The ids are queried against the
 * subclass's content URI in slices of 50, and rows are read in device order. Each run of rows for
 * one device is handed to a deleter that the subclass builds for that device. The buffer and the
 * current device and deleter persist across slices, so a device whose rows continue into the next
 * slice keeps accumulating. If a later slice returns to an earlier device, that device is flushed
 * again with a fresh deleter.
 */
package com.bridatix.asp.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.media.deleter.DeviceMediaDeleter;

import java.util.ArrayList;

public abstract class DeviceMediaLoadTask extends MediaLoadTask {
	private static final String[] DEFAULT_COLUMNS = new String[]{
			"device_id",
			"source_media_id",
			"media_type",
			"_data",
			"full_uri"
	};

	private Device device = null;
	private DeviceMediaDeleter source = null;

	protected abstract Uri getContentUri();

	protected abstract DeviceMediaDeleter createSource(Device device);

	protected String[] getProjection() {
		return DEFAULT_COLUMNS;
	}

	/**
	 * Queries up to 50 ids starting at startIndex, binding each one as a ? parameter, so the
	 * clause reads like source_id IN (?,?,?). For example, 120 ids give slices at 0, 50 and 100,
	 * and the last slice holds 20. Rows are appended to the shared buffer, and the method returns
	 * the count reported by deleters flushed during this slice.
	 */
	private int queryBatch(ContentResolver resolver, MediaLoadTask task, ArrayList<ContentValues> buffer, int startIndex) {
		int uris = 0;

		final int limit = 50;
		String ids[] = getMediaIds();
		int endIndex = Math.min(startIndex + limit, ids.length);
		StringBuilder where = new StringBuilder(limit * 2);
		String bind[] = new String[endIndex - startIndex];

		where.append(getSourceIdColumn()).append(" IN (");
		for (int i = startIndex; i < endIndex; i++) {
			bind[i - startIndex] = ids[i];
			if (i > startIndex) {
				where.append(',');
			}
			where.append('?');
		}
		where.append(')');

		Cursor cursor = resolver.query(getContentUri(), getProjection(), where.toString(), bind, getSortOrder());
		if (cursor != null) {
			try {
				// Cancellation stops reading further rows, and runQuery also skips its final flush
				// when cancelled.
				while (cursor.moveToNext() && !isCancelled()) {
					// Rows are sorted by device, so a switch marks the end of the previous group,
					// which must reach the old deleter before a new one replaces it.
					if (switchDeviceIfChanged(cursor)) {

						// When we get new device, flush the current batch
						if (this.source != null && buffer.size() > 0) {
							// Progress is raised to at least its value before the flush plus the
							// group size, so items the deleter did not report still count;
							// setProgress never lowers it.
							int saved = task.progress;
							uris += this.source.deleteMedia(task, resolver, buffer);
							this.source.cleanOrphans(resolver);
							task.setProgress(saved + buffer.size());
						}

						// Create a new source
						this.source = createSource(device);
						// Cleared even when nothing was flushed, so rows buffered while there was
						// no deleter are dropped at the next switch.
						buffer.clear();
					}

					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, values);

					// Save to buffer
					buffer.add(values);
				}
			} catch (InterruptedException e) {
				// Don't do anything. We'll get thrown out of the loop.
			} finally {
				cursor.close();
			}
		}
		return uris;
	}

	/**
	 * The ids this task was given to delete (numeric row ids, such as "_id"), as Longs.
	 */
	public final ArrayList<Long> getDeleteList() {
		// Long.valueOf throws NumberFormatException for any id that is not a decimal number.
		final ArrayList<Long> list = new ArrayList<Long>();
		for (String id : getMediaIds()) {
			list.add(Long.valueOf(id));
		}
		return list;
	}

	protected String getSortOrder() {
		return "device_id";
	}

	protected boolean switchDeviceIfChanged(Cursor cursor) {
		// The first row always counts as a switch, because device starts out null.
		if (device == null || device.getId() != CursorUtils.getInt(cursor, "device_id")) {
			device = DeviceDataModel.getInstance().getDeviceById(CursorUtils.getInt(cursor, "device_id"));
			return true;
		}
		return false;
	}

	@Override
	protected final int runQuery(ContentResolver resolver, MediaLoadTask task) {
		int total = 0;

		String ids[] = getMediaIds();
		// Buffer will grow if needed
		ArrayList<ContentValues> buffer = new ArrayList<ContentValues>(20);
		// Must equal the limit in queryBatch; otherwise ids would be skipped or queried twice.
		final int batchSize = 50;

		// Set initial possible progress value (media count)
		if (task != null) {
			// Progress runs from 0 up to the number of ids, not the number of rows.
			task.progress = 0;
			task.total = ids.length;
		}

		// Loop until out of IDs
		for (int i = 0; i < ids.length; i += batchSize) {
			total += queryBatch(resolver, task, buffer, i);
		}

		// Flush the final batch
		if (source != null && buffer.size() > 0 && !isCancelled()) {
			int saved = task.progress;
			try {
				total += this.source.deleteMedia(task, resolver, buffer);
				this.source.cleanOrphans(resolver);
			} catch (InterruptedException e) {
				// Ignore, we are out
			}
			task.setProgress(saved + buffer.size());
		}

		return total;
	}
}
