/*
 * Reads a media type code from extras and translates it through a fixed table into a
 * Device.SyncedMediaType, which it hands to DeviceMetadataSyncManager. Codes outside the table are
 * logged as a warning and dropped, and the call always returns null.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.sync.DeviceMetadataSyncManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the media type that is synced first.
 */
public class SyncPriorityCommand implements CallHandler {
	private static final Logger LOG = LoggerFactory.getLogger(SyncPriorityCommand.class);

	/**
	 * Keys are the incoming media type codes: 1 images, 2 audio, 3 videos and 15 documents.
	 * SparseArray maps these int keys without boxing them.
	 */
	private static final SparseArray<Device.SyncedMediaType> SYNC_MEDIA_TYPES = new SparseArray<>(4);
	static {
		SYNC_MEDIA_TYPES.put(2, Device.SyncedMediaType.AUDIO);
		SYNC_MEDIA_TYPES.put(15, Device.SyncedMediaType.DOCUMENTS);
		SYNC_MEDIA_TYPES.put(1, Device.SyncedMediaType.IMAGES);
		SYNC_MEDIA_TYPES.put(3, Device.SyncedMediaType.VIDEOS);
	}

	@Override
	public boolean isAsync() {
		return false;
	}

	@Override
	public Bundle call(Context context, String method, Bundle extras) {
		// An absent argument gives 0, which has no table entry and so takes the warning branch.
		int mediaType = extras.getInt("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetSyncMediaTypePriority.INTENT_ARG_MEDIA_TYPE",
				0);
		final Device.SyncedMediaType syncMediaType = SYNC_MEDIA_TYPES.get(mediaType);
		if (syncMediaType == null) {
			LOG.warn("Ignoring invalid media type argument: {}", mediaType);
		} else {
			LOG.debug("Setting high priority media type to {}", syncMediaType);
			// The choice is saved through a static call, and the context argument is not used for
			// it.
			DeviceMetadataSyncManager.savePrioritizedMediaType(syncMediaType);
		}
		return null;
	}
}
