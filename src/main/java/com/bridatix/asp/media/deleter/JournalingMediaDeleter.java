/*
 * Deletes locally stored media in chunks of 50. Each chunk is removed from the Android media
 * store, then from disk, then from the local table, and finally each removal is journaled through
 * a batch on the media provider. Items the media store did not delete are dropped before the later
 * steps, so files and local rows are removed only for entries the store no longer holds.
 * Subclasses supply the URIs, the journal columns and a logger name, and can delete extra files
 * per item through onItemDeleted.
 */
package com.bridatix.asp.media.deleter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.JournalHelper;
import com.bridatix.asp.sync.DeviceNotificationManager;
import com.bridatix.asp.util.StopWatch;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class JournalingMediaDeleter extends DeviceMediaDeleter {

	/**
	 * journalColumns chooses the journal table for delete operations; externalUri is the Android
	 * media store collection targeted by id.
	 */
	private final ASPMediaStore.JournalColumns journalColumns;
	private final Uri externalUri;

	public JournalingMediaDeleter(Device device, Uri contentUri, ASPMediaStore.JournalColumns journalColumns, Uri externalUri) {
		super(device, contentUri);
		this.journalColumns = journalColumns;
		this.externalUri = externalUri;
	}

	protected abstract String getLogName();

	private int deleteChunk(ContentResolver resolver, ArrayList<ContentValues> values, int offset) {
		final int max = Math.min(values.size(), offset + 50);
		// For 120 values, offsets 0, 50 and 100 give counts of 50, 50 and 20.
		int count = max - offset;

		final StopWatch timer = new StopWatch(getLogName());
		final StopWatch innerTimer = new StopWatch(getLogName());
		timer.start("Total time for deleting " + count + " items.");

		// Arrays for deleting from MediaStore.
		final String[] paramArray = new String[count];
		final ArrayList<ContentValues> processed = new ArrayList<ContentValues>(count);

		final StringBuilder whereClause = new StringBuilder(100);
		// Source media ids are matched against the media store's _id column.
		whereClause.append("_id").append(" IN (");
		for (int i = offset; i < max; i++) {
			processed.add(values.get(i));
			paramArray[i - offset] = values.get(i).getAsString("source_media_id");
			if (i > offset) {
				whereClause.append(',');
			}
			whereClause.append('?');
		}
		whereClause.append(')');

		// Where clause is built, delete the items.
		innerTimer.start("Deleted " + count + " from MediaStore.");
		int deleted = resolver.delete(externalUri, whereClause.toString(), paramArray);
		innerTimer.stop();

		// Items still found in the MediaStore were not deleted, so they
		// are removed from the processed list.
		if (deleted != processed.size()) {
			final Cursor returned = resolver.query(externalUri, new String[] { "_id" },
					whereClause.toString(), paramArray, null);
			if (returned != null) {
				try {
					while (returned.moveToNext()) {
						int index = ArrayUtils.indexOf(paramArray, returned.getString(0));
						if (index >= 0) {
							// indexOf maps the surviving id back to its slot in this chunk, which
							// points at the same entry in values.
							processed.remove(values.get(offset + index));
						}
					}
				} finally {
					returned.close();
				}
			}
		}

		innerTimer.start("Deleted " + count + " files.");

		for (ContentValues cv : processed) {
			final String path = cv.getAsString("_data");
			// Items without a _data path are not passed to onItemDeleted, but they still reach the
			// local delete and the journal.
			if (StringUtils.isNotEmpty(path)) {
				final File f = new File(path);
				if (f.exists()) {
					f.delete();
				}

				onItemDeleted(cv);
			}
		}
		innerTimer.stop();

		// Skipped when every item survived, so nothing is removed locally, journaled or refreshed.
		if (processed.size() > 0) {
			innerTimer.start("Deleted " + count + " from ASPMediaStore.");
			// Remove deleted items from ASPMediaStore
			deleteByMediaIds(resolver, processed);
			innerTimer.stop();

			// Journal successful deletes
			innerTimer.start("Journaling " + count + " deletes.");
			final ArrayList<ContentProviderOperation> docDeleteOps = new ArrayList<ContentProviderOperation>(processed.size());
			for (int i = 0; i < processed.size(); i++) {
				docDeleteOps.add(JournalHelper.createDeleteOperation(journalColumns,
						processed.get(i).getAsString("source_media_id")));
			}
			try {
				// Journal errors are dropped; the local deletes above have already happened.
				resolver.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", docDeleteOps);
			} catch (RemoteException | OperationApplicationException e) {
			}
			innerTimer.stop();

			// Asks the device notification manager for a refresh after any chunk that removed
			// items.
			ServiceRegistry.getService(DeviceNotificationManager.class).scheduleRefresh();
		}

		timer.stop();

		// Returns the media store's count, not the size of processed.
		return deleted;
	}

	@Override
	public final int deleteMedia(CancellationToken cancelToken, ContentResolver resolver, ArrayList<ContentValues> values)
			throws InterruptedException {

		int totalDeleted = 0;
		// Chunks run in order, and each deleteChunk call reads its own 50-item window.
		for (int offset = 0; offset < values.size(); offset += 50) {
			totalDeleted += deleteChunk(resolver, values, offset);
		}
		return totalDeleted;
	}

	protected void onItemDeleted(ContentValues cv) {
	}

}
