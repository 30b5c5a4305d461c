/*
 * Prefetches thumbnails for a remote device when an intent with the prefetch-device action
 * arrives. onHandleIntent queries the media store for that device's newest items, up to 50 of
 * them, and turns each row into an ImageInfo. It then queues a low-priority load with ImageWorker
 * for each item that is not already loading. In-flight requests live in a static map, guarded by
 * cacheLock, that persists across intents. Earlier requests for the same device that are absent
 * from the new list are cancelled, and each PrefetchCallback removes its own entry when its load
 * ends.
 */
package com.bridatix.asp.sync;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.media.ThumbnailCache;
import com.bridatix.asp.util.bitmap.ImageWorker;
import com.bridatix.asp.util.bitmap.RefCountedBitmap;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASPThumbnailPrefetcherService extends IntentService {
	private static final Logger logger = LoggerFactory.getLogger(ASPThumbnailPrefetcherService.class);
	/**
	 * Caps how many cursor rows become prefetch requests per intent; also the shared map's initial
	 * capacity.
	 */
	private static final int NUM_TO_PREFETCH = 50;

	/**
	 * Guards every access to prefetching, which onHandleIntent and the callbacks invoked by
	 * ImageWorker both touch.
	 */
	private static final ReentrantLock cacheLock = new ReentrantLock();
	/**
	 * Keys rely on ImageInfo equality, so an equal request from a later intent is not queued
	 * twice.
	 */
	private static final HashMap<ImageInfo, PrefetchCallback> prefetching = new HashMap<ImageInfo, PrefetchCallback>(NUM_TO_PREFETCH);

	private ImageWorker imageWorker;
	private int maxDimension;
	/**
	 * Set in onDestroy and polled between steps of onHandleIntent, so a running prefetch stops
	 * queuing work once the service is torn down.
	 */
	private boolean destroyed = false;

	public ASPThumbnailPrefetcherService() {
		super("ASPThumbnailPrefetcher");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		imageWorker = new ImageWorker(this, Looper.myLooper());
		destroyed = false;

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// The longer screen side is used for both desired width and height; a 1080x1920 display
		// gives 1920 for each.
		maxDimension = Math.max(metrics.heightPixels, metrics.widthPixels);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.bridatix.asp.sync.ASPThumbnailPrefetcherService.ACTION_PREFETCH_DEVICE".equals(intent.getAction())) {
			final Device deviceToPrefetch = DeviceDataModel.getInstance().getDeviceById(intent.getIntExtra("DEVICE_ID", 0));

			if (deviceToPrefetch == null) {
				logger.warn("Device was not found. Device id: {}", intent.getIntExtra("DEVICE_ID", 0));
				return;
			}

			boolean sfinderTriggered = false;
			try {
				sfinderTriggered = intent.getIntExtra("TRIGGER_BY_SFINDER", 0) == 1 ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
			}

			final Device localDevice = DeviceDataModel.getInstance().getLocalDevice();

			// The local device is skipped. A remote device needs Wi-Fi on both ends, except that a
			// web-storage device needs only local Wi-Fi. An SFINDER trigger overrides the failure
			// and goes on.
			if (deviceToPrefetch != localDevice) {
				if ((deviceToPrefetch.getNetworkMode() != SlinkNetworkMode.WIFI
						&& deviceToPrefetch.getTransportType() != SlinkDeviceTransportType.WEB_STORAGE)
						|| localDevice.getNetworkMode() != SlinkNetworkMode.WIFI) {
					logger.info("Device {} is not on WIFI or local device is not on WIFI. Giving up.", deviceToPrefetch.getName());

					if (sfinderTriggered == false)
						return;
					else
						logger.info("triggered by SFINDER=>prefetch more...");
				}
			} else {
				// the local device is not prefetched
				return;
			}

			final String[] projection = { "_id", "device_id", "source_media_id", "media_type", "full_uri", "_data",
					"_display_name", "transport_type", "orientation", "thumbnail_uri", "width", "height", "album_id" };
			final ArrayList<ImageInfo> imageInfos = new ArrayList<ImageInfo>(NUM_TO_PREFETCH);
			// Rows come newest first by date_added. Media types 1 and 3 are the MediaStore image
			// and video types, and the SFINDER query also admits type 2, audio.
			final Cursor cursor = !sfinderTriggered ?
					this.getContentResolver().query(ASPMediaStore.Files.CONTENT_URI, projection,
							"device_id=? AND (media_type=? OR media_type=?)", new String[] {
							Integer.toString(deviceToPrefetch.getId()), Integer.toString(1),
							Integer.toString(3) }, "date_added DESC") :

							this.getContentResolver().query(ASPMediaStore.Files.CONTENT_URI, projection,
									"device_id=? AND (media_type=? OR media_type=? OR media_type=? )", new String[] {
											Integer.toString(deviceToPrefetch.getId()), Integer.toString(1),
											Integer.toString(3), Integer.toString(2), }, "date_added DESC");
			if (cursor != null) {
				// Stops at 50 rows, at the end of the cursor, or once the service is destroyed.
				while (!destroyed && cursor.moveToNext() && imageInfos.size() < NUM_TO_PREFETCH) {
					final ImageInfo imageInfo = ImageInfo.fromCursor(cursor);
					imageInfo.setDesiredWidth(maxDimension);
					imageInfo.setDesiredHeight(maxDimension);
					// Only an image outside an SFINDER trigger gets a full-screen thumbnail;
					// everything else gets MINI.
					imageInfo.setThumbnailSize(imageInfo.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE && !sfinderTriggered ?
							ImageInfo.ThumbnailSize.FULL_SCREEN :
							ImageInfo.ThumbnailSize.MINI);
					imageInfos.add(imageInfo);
				}
				cursor.close();
			}

			if (!destroyed) {
				// Make sure the cache is set up so that the prefetching will work.
				ThumbnailCache.getInstance(this);
				deviceToPrefetch.getId();
				ThumbnailCache.initialize();

				cacheLock.lock();
				// Holds a snapshot, taken under the lock, of requests already running for this
				// device. Each one still in the new list is struck off below and the rest are
				// cancelled, so a device's queue follows its latest items.
				final HashMap<ImageInfo, PrefetchCallback> toCancel;
				try {
					toCancel = new HashMap<ImageInfo, PrefetchCallback>(prefetching.size());
					for (Map.Entry<ImageInfo, PrefetchCallback> entry : prefetching.entrySet()) {
						if (entry.getKey().getDeviceId() == deviceToPrefetch.getId()) {
							toCancel.put(entry.getKey(), entry.getValue());
						}
					}
				} finally {
					cacheLock.unlock();
				}

				for (int i = 0; i < imageInfos.size() && !destroyed; i++) {
					final ImageInfo info = imageInfos.get(i);
					cacheLock.lock();
					try {
						// put comes before loadImage, so even a callback that runs during
						// loadImage finds its entry; the lock is reentrant, so that callback can
						// take it.
						if (!prefetching.containsKey(info)) {
							logger.trace("Prefetching thumbnail: {}", info);
							final PrefetchCallback callback = new PrefetchCallback(info);
							prefetching.put(info, callback);

							imageWorker.loadImage(info, callback, ImageWorker.MemoryCheck.PRE_FETCH, ImageWorker.PRIORITY_LOW);
						} else {
							logger.trace("Already prefetching thumbnail: {}", info);
						}
						toCancel.remove(info);
					} finally {
						cacheLock.unlock();
					}
				}

				for (Map.Entry<ImageInfo, PrefetchCallback> entry : toCancel.entrySet()) {
					cacheLock.lock();
					try {
						// The removal is checked because a callback may already have dropped its
						// own entry; cancelLoad runs only for entries this pass removed.
						if (prefetching.remove(entry.getKey()) != null) {
							logger.trace("Cancelling thumbnail prefetch for: {}", entry.getKey());
							ImageWorker.cancelLoad(entry.getValue());
						}
					} finally {
						cacheLock.unlock();
					}
				}
			}
		} else {
			logger.warn("Unknown intent action: {}", intent.getAction());
		}
	}

	/**
	 * Ignores the bitmap and only clears its own map entry when ImageWorker ends the load through
	 * setBitmap or clear.
	 */
	private static final class PrefetchCallback implements ImageWorker.ImageWorkerClient {
		private final ImageInfo imageInfo;
		private Object tag;

		public PrefetchCallback(ImageInfo info) {
			imageInfo = info;
		}

		@Override
		public final void setBitmap(final RefCountedBitmap bitmap, int width) {
			removeSelf();
		}

		private void removeSelf() {
			cacheLock.lock();
			try {
				// The identity check stops an older callback from removing a newer one registered
				// under an equal ImageInfo.
				if (prefetching.get(imageInfo) == this) {
					prefetching.remove(imageInfo);
				}
			} finally {
				cacheLock.unlock();
			}
		}

		@Override
		public final void setTag(int offset, Object t) {
			tag = t;
		}

		@Override
		public final Object getTag(int offset) {
			return tag;
		}

		@Override
		public final void clear() {
			removeSelf();
		}

		@Override
		public final Point getTargetSize() {
			return null;
		}
	}
}
