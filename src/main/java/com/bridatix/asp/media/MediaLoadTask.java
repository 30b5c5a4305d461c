/*
 * Background task base that settles which media to delete, runs the subclass's deletion query off
 * the main thread and relays the outcome to a ProgressListener. Either configure, with explicit
 * ids, or configureForMediaSet must be called before execute. In the media-set case,
 * doInBackground first collects the ids and a title from the set. Progress counts up to total
 * through setProgress and onItemProcessed, and each increase is published as the pair [progress,
 * total].
 */
package com.bridatix.asp.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.media.deleter.DeviceMediaDeleter;
import com.bridatix.asp.util.MediaSetQuery;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import java.util.LinkedList;
import java.util.List;

public abstract class MediaLoadTask extends AsyncTask<Context, Object, Object> implements DeviceMediaDeleter.CancellationToken {
	private String mediaIds[];
	private String sourceIdColumn;
	private SlinkMediaSet mediaSet;
	private ProgressListener listener;

	String title;
	protected int total = 0;
	protected int progress = 0;

	@Override
	protected Object doInBackground(Context... contexts) {
		Context context = contexts[0];

		// Retrieve media IDs from media set if required.
		if (mediaSet != null) {
			final FileTransferManager ftm = FileTransferManagerProvider.getInstance(context);
			final DeviceDataModel model = DeviceDataModel.getInstance();
			final List<String> list = new LinkedList<String>();

			new MediaSetQuery();
			MediaSetQuery.forEachRow(context.getContentResolver(), mediaSet, new String[]{sourceIdColumn, "device_id", OpenableColumns.DISPLAY_NAME}, new MediaSetQuery.CursorCallback() {
				@Override
				public boolean onCursor(Cursor cursor) {
					String id = cursor.getString(0);
					long deviceId = cursor.getLong(1);
					// Only the first row's display name becomes the title, and only when no title
					// was set; every id also has its device name recorded in the transfer manager.
					if (title == null) {
						title = cursor.getString(2);
					}

					list.add(id);
					ftm.updateDeviceName(model.getDeviceById(deviceId), id);
					return true;
				}
			});

			// An empty set gives an empty array, not null.
			mediaIds = list.toArray(new String[list.size()]);
		}

		// onFinished fires before deletion starts, reporting the id count; on the explicit-id path
		// the ids passed to configure must be non-null here.
		if (listener != null) {
			listener.onFinished(title, mediaIds.length);
		}

		return runQuery(contexts[0].getContentResolver(), this);
	}

	protected abstract int runQuery(ContentResolver resolver, MediaLoadTask task);

	@Override
	protected void onCancelled(Object result) {
		// AsyncTask still passes doInBackground's return value when cancelled, so this is the
		// runQuery count.
		Integer cnt = (Integer) result;
		if (listener != null) {
			// If progress already reached total, the work is treated as complete despite
			// cancellation and reported with onStart, as on a normal finish.
			if (progress < total) {
				listener.onCancelled();
			} else {
				listener.onStart(cnt);
			}
		}
	}

	protected void onPostExecute(Object result) {
		Integer cnt = (Integer) result;
		if (listener != null) {
			listener.onStart(cnt);
		}
	}

	protected void onProgressUpdate(Object[] values) {
		// Values come from setProgress and onItemProcessed, always as [progress, total].
		Integer[] progress = (Integer[]) values;
		if (listener != null) {
			listener.onProgress(progress[0], progress[1]);
		}
	}

	public final void configure(String sourceIdColumn, String ids[], String title, ProgressListener listener) {
		this.sourceIdColumn = sourceIdColumn;
		this.mediaIds = ids;
		this.listener = listener;
		this.title = title;
	}

	public final void configureForMediaSet(String sourceIdColumn, SlinkMediaSet mediaSet, ProgressListener listener) {
		this.mediaSet = mediaSet;
		this.sourceIdColumn = sourceIdColumn;
		this.listener = listener;
	}

	protected final String getSourceIdColumn() {
		return sourceIdColumn;
	}

	public final String[] getMediaIds() {
		return mediaIds;
	}

	// Called from subclasses
	protected final void setProgress(int progress) {
		// The new value is clamped to total and applied only when higher, so progress never moves
		// back; with total 10 and progress 6, setProgress(12) sets 10 and setProgress(5) does
		// nothing.
		progress = Math.min(progress, total);
		if (this.progress < progress) {
			this.progress = progress;
			publishProgress(new Integer[]{this.progress, total});
		}
	}

	@Override
	public final void onItemProcessed() {
		// Stops at total, so calls beyond that publish nothing.
		if (progress < total) {
			progress++;
			publishProgress(new Integer[]{progress, total});
		}
	}
}
