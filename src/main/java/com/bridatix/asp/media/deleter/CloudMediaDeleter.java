/*
 * Deletes media kept in a device's cloud by asking its cloud sync to delete each file, then
 * removes the successfully deleted rows from the local table once the delete group finishes.
 * Subclasses give the media type code and may act per deleted file through onCloudFileDeleted. The
 * loop stops early when the cancellation token reports cancelled.
 */
package com.bridatix.asp.media.deleter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.sec.pcw.util.DebugLog;

import java.util.ArrayList;

public abstract class CloudMediaDeleter extends DeviceMediaDeleter {

	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CLOUD;

	public CloudMediaDeleter(Device device, Uri contentUri) {
		super(device, contentUri);
	}

	@Override
	public final int deleteMedia(CancellationToken cancelToken, ContentResolver resolver, ArrayList<ContentValues> values)
			throws InterruptedException {
		int deleted = 0;
		// Without a cloud sync nothing is attempted and 0 is returned.
		final CloudStorageSync cloudStorageSync = getDevice().getCloudStorageSync();
		if (cloudStorageSync != null) {
			final ArrayList<ContentValues> deletedFiles = new ArrayList<ContentValues>(values.size());
			int index;
			for (index = 0; index < values.size() && !cancelToken.isCancelled(); index++) {
				try {
					final String sourceMediaId = values.get(index).getAsString("source_media_id");
					String fullUri = values.get(index).getAsString("full_uri");
					if (cloudStorageSync.deleteFile(getMediaType(), fullUri, sourceMediaId)) {
						deleted++;
						deletedFiles.add(values.get(index));
						onCloudFileDeleted(cloudStorageSync, values.get(index));
					}
					cancelToken.onItemProcessed();
				} catch (Exception e) {
					if (logLevel.value() <= Log.ERROR) {
						DebugLog.logErrorWithThrowable("mfl_CloudStorageMediaDeleter",
								"::deleteMedia: Error trying to delete cloud file.", e);
					}
				}
			}

			// Local rows go only when at least one cloud delete succeeded and finishedDeleteGroup
			// returns true.
			if (deleted > 0 && cloudStorageSync.finishedDeleteGroup()) {
				deleteByMediaIds(resolver, deletedFiles);
			}

			// Thrown after local cleanup, and only when cancelling left items unvisited; a cancel
			// after the last item still returns the count.
			if (cancelToken.isCancelled() && index < values.size()) {
				throw new InterruptedException();
			}
		}

		return deleted;
	}

	protected abstract int getMediaType();

	protected void onCloudFileDeleted(CloudStorageSync cloudStorageSync, ContentValues contentValues) {
	}

}
