/*
 * Deletes video rows using deleters picked per transport: SLINK gets a video deleter, local a
 * journal deleter, and web storage a caption-aware cloud deleter scoped to the video URI.
 */
package com.bridatix.asp.media;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.media.deleter.CaptionCloudDeleter;
import com.bridatix.asp.media.deleter.DeviceMediaDeleter;
import com.bridatix.asp.media.deleter.VideoDeleter;
import com.bridatix.asp.media.deleter.VideoJournalDeleter;

import org.apache.commons.lang3.ArrayUtils;

public final class VideoMediaLoadTask extends DeviceMediaLoadTask {
	/**
	 * Appended to the base projection, so each buffered row carries its caption locations to the
	 * deleter.
	 */
	private static final String[] EXTRA_COLUMNS = {
			"caption_uri",
			"caption_type",
			"caption_index_uri"
	};

	@Override
	protected final Uri getContentUri() {
		return ASPMediaStore.Video.Media.CONTENT_URI;
	}

	@Override
	protected final String[] getProjection() {
		return (String[]) ArrayUtils.addAll(super.getProjection(), EXTRA_COLUMNS);
	}

	@Override
	protected final DeviceMediaDeleter createSource(Device device) {
		DeviceMediaDeleter source = null;
		switch (device.getTransportType()) {
			case SLINK:
				source = new VideoDeleter(device);
				break;
			case LOCAL:
				source = new VideoJournalDeleter(device);
				break;
			case WEB_STORAGE:
				source = new CaptionCloudDeleter(device, ASPMediaStore.Video.Media.CONTENT_URI);
				break;
			// Other transports get no deleter, so their rows are buffered and dropped without
			// being deleted.
			default:
				break;
		}
		return source;
	}
}
