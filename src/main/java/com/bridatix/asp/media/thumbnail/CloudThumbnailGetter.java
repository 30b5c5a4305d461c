/*
 * Supplies thumbnail bytes for ThumbnailGetter from a cloud storage device. It looks up the device
 * by the image's device id, asks that device's CloudStorageSync for the thumbnail and wraps the
 * stream without a known length. A missing device, sync instance or stream yields null rather than
 * an exception.
 */
package com.bridatix.asp.media.thumbnail;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.media.ThumbnailCache;

import java.io.InputStream;

public final class CloudThumbnailGetter extends ThumbnailGetter {

	public CloudThumbnailGetter(ImageInfo info, ThumbnailCache cache) {
		super(info, cache);
	}

	@Override
	protected final SizedInputStream fetchStream() throws Exception {
		SizedInputStream result = null;

		ImageInfo info = getInfo();
		Device device = DeviceDataModel.getInstance().getDeviceById(info.getDeviceId());

		if (device != null) {
			CloudStorageSync css = device.getCloudStorageSync();
			if (css != null) {
				// Set before every getThumbnail call, so each request carries this preferred size.
				css.setPreferredThumbnailSize(512, 384);
				InputStream cloudStream = css.getThumbnail(info);
				result = (cloudStream != null) ? new SizedInputStream(cloudStream) : null;
			}
		}

		return result;

	}

	@Override
	protected final void onCancel() {
		super.onCancel();

		// After the base cancel handling, the thread running the fetch is interrupted if one is
		// recorded.
		Thread workerThread = getWorkerThread();
		if (workerThread != null) {
			workerThread.interrupt();
		}
	}
}
