/*
 * Deletes image rows by pairing the images media table with a per-transport deleter. SLINK gets
 * the image deleter, local the journal deleter, and web storage a generic cloud deleter scoped to
 * the images URI.
 */
package com.bridatix.asp.media;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.media.deleter.DeviceMediaDeleter;
import com.bridatix.asp.media.deleter.GenericCloudDeleter;
import com.bridatix.asp.media.deleter.ImageDeleter;
import com.bridatix.asp.media.deleter.ImageJournalDeleter;

public final class ImageMediaLoadTask extends DeviceMediaLoadTask {
	@Override
	protected final Uri getContentUri() {
		return ASPMediaStore.Images.Media.CONTENT_URI;
	}

	@Override
	protected final DeviceMediaDeleter createSource(Device device) {
		DeviceMediaDeleter source = null;
		switch (device.getTransportType()) {
			case SLINK:
				source = new ImageDeleter(device);
				break;
			case LOCAL:
				source = new ImageJournalDeleter(device);
				break;
			case WEB_STORAGE:
				source = new GenericCloudDeleter(device, ASPMediaStore.Images.Media.CONTENT_URI);
				break;
			// Other transports get no deleter, so their rows are buffered and then dropped without
			// deletion.
			default:
				break;
		}
		return source;
	}
}
