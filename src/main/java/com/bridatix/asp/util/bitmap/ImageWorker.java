/*
 * Loads bitmaps for UI clients on background threads and delivers them on a handler thread, the
 * main looper unless another is given. loadImage picks a LocalLoadTask when the image belongs to
 * the local device, reading MediaStore thumbnails or the original file, and a CacheLoadTask
 * otherwise, which decodes from the shared ThumbnailCache; both run on a static file queue served
 * by two threads. When the cache has nothing usable, the CacheLoadTask queues a RemoteLoadTask on
 * a separate queue with four threads, which downloads into the cache and then decodes. Each
 * client's tag holds a weak reference to its current task, and a result is delivered only while
 * that tag still points at the task that produced it, so newer requests and cancelLoad make older
 * results drop.
 */
package com.bridatix.asp.util.bitmap;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.media.thumbnails.ImageInfo.ThumbnailSize;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.media.ThumbnailCache;
import com.bridatix.asp.media.thumbnail.CloudThumbnailGetter;
import com.bridatix.asp.media.thumbnail.RemoteThumbnailGetter;
import com.bridatix.asp.media.thumbnail.ThumbnailCacheEntry;
import com.sec.pcw.util.DebugLog;
import com.samsung.android.sdk.samsunglink.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

import pcloud.net.nat.NetworkTraversal;

public final class ImageWorker {
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	private static final String TAG = "mfl_ImageWorker";

	private final Context appContext;
	private final Handler mainHandler;
	/**
	 * Id of the local device captured at construction, or -1 when there is none then; startTask
	 * compares image device ids against it, so a device registered later is not treated as local
	 * by this instance.
	 */
	private final int localDeviceId;

	public static final int[] sampleSizes = new int[4];

	static {
		for (int i = 0; i < sampleSizes.length; i++) {
			// Fills the array with 1, 2, 3, 4.
			sampleSizes[i] = i + 1;
		}
	}

	// Task priorities
	public static final int PRIORITY_HIGH = 5;
	public static final int PRIORITY_LOW = 6;

	/**
	 * Evaluates to 7, one more than the largest priority value, and is passed to both queues.
	 */
	private static final int QUEUE_CAPACITY = PRIORITY_LOW + 1;

	private static final ImageWorkerQueue fileQueue = new ImageWorkerQueue(QUEUE_CAPACITY);
	/**
	 * Two threads drain fileQueue, which holds local and cache-read tasks; four threads drain
	 * remoteQueue, which only receives the follow-up RemoteLoadTasks. All are started in the
	 * static block when the class loads and are shared by every ImageWorker instance.
	 */
	private static final ImageWorkerThread fileWorkers[] = new ImageWorkerThread[2];

	private static final ImageWorkerQueue remoteQueue = new ImageWorkerQueue(QUEUE_CAPACITY);
	private static final ImageWorkerThread remoteWorkers[] = new ImageWorkerThread[4];

	static {
		for (int i = 0; i < fileWorkers.length; i++) {
			fileWorkers[i] = new ImageWorkerThread(fileQueue);
			fileWorkers[i].start();
		}

		for (int i = 0; i < remoteWorkers.length; i++) {
			remoteWorkers[i] = new ImageWorkerThread(remoteQueue);
			remoteWorkers[i].start();
		}
	}

	// Target size of the first client that reports a valid one, used for all file decodes
	private static Point cachedSize = null;
	/**
	 * Synchronized because threads of both pools call it. The first client whose target size has
	 * both sides positive fixes the size for the life of the process: a client reporting 0x480 is
	 * ignored, and one reporting 320x480 afterwards sets it. Until then null is returned and
	 * passed on to the decoder.
	 */
	private static synchronized Point getCachedSize(ImageWorkerClient iwc) {
		if (cachedSize == null && iwc != null) {
			Point p = iwc.getTargetSize();
			if (p != null && p.x > 0 && p.y > 0) {
				cachedSize = new Point(p);
			}
		}
		return cachedSize;
	}

	// True if the cached image is smaller than the requested one
	private static boolean isCacheEntryTooSmall(final ImageInfo requested, final ImageInfo cached) {
		// A missing cached info counts as too small. Example: a request of 512x512 against a
		// cached 256x256 returns true, as does an equal size whose requested ThumbnailSize
		// compares greater than the cached one; RemoteLoadTask then discards the entry and fetches
		// again.
		return cached == null || requested.getDesiredBitmapWidth() > cached.getDesiredBitmapWidth()
				|| requested.getDesiredBitmapHeight() > cached.getDesiredBitmapHeight()
				|| requested.getThumbnailSize().compareTo(cached.getThumbnailSize()) > 0;
	}

	public ImageWorker() {
		// Uses the application registered in ServiceRegistry as context and delivers results on
		// the main looper.
		this(ServiceRegistry.getService(ASPApplication.class), Looper.getMainLooper());
	}

	public ImageWorker(final Context context, final Looper looper) {
		// Keeps the application context rather than the caller's, since the tasks built from it
		// outlive any single request.
		appContext = context.getApplicationContext();
		mainHandler = new Handler(looper);

		Device device = DeviceDataModel.getInstance().getLocalDevice();
		localDeviceId = (device == null) ? -1 : device.getId();
	}

	/**
	 * A null client is only logged. MEMORY_ONLY starts no work at all, while DEFAULT, PRE_FETCH
	 * and SKIP_MEMORY all start the same task; the value travels into the task, where PRE_FETCH
	 * stops the decode step.
	 */
	public final void loadImage(final ImageInfo imageInfo, final ImageWorkerClient client, final MemoryCheck memoryCheck, final int priority) {
		if (client == null) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose(TAG, "loadImage - ImageWorkerClient is null");
			}
		} else {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose(TAG, "loadImage - memoryCheck : " + memoryCheck + ", priority : " + priority);
			}
			switch (memoryCheck) {
			case MEMORY_ONLY:
				break;

			case PRE_FETCH:
			case SKIP_MEMORY:
				startTask(imageInfo, client, priority, memoryCheck);
				break;

			case DEFAULT:
			default:
				startTask(imageInfo, client, priority, memoryCheck);
				break;
			}
		}
	}

	private void startTask(final ImageInfo imageInfo, final ImageWorkerClient client, final int priority, final MemoryCheck memoryCheck) {
		// Device id equal to localDeviceId means MediaStore or the file itself; anything else goes
		// through the thumbnail cache first.
		final boolean isLocal = imageInfo.getDeviceId() == localDeviceId;

		final LoadTask task;
		if (isLocal) {
			if (logLevel.canLog(2)) {
				DebugLog.logVerbose(TAG, "Device is local.");
			}
			task = new LocalLoadTask(client, imageInfo, mainHandler, memoryCheck);
		} else {
			if (logLevel.canLog(2)) {
				DebugLog.logVerbose(TAG, "Device is remote.");
			}
			task = new CacheLoadTask(client, imageInfo, mainHandler, memoryCheck);
		}

		// The tag is set before queueing so it already names this task when the result comes back;
		// it also replaces any earlier task's tag, so an older pending load for the same client
		// drops its result in onPostExecute. Both task kinds go to fileQueue.
		client.setTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag, new WeakReference<>(task));
		fileQueue.put(task, priority);
	}

	/**
	 * Static, so it works without an ImageWorker instance. Cancelling first clears the task's
	 * client reference and sets its flag; removal then succeeds only if no worker has taken the
	 * task yet. A task already running still finishes fetchImage, but onPostExecute sees no client
	 * and delivers nothing. Both queues are tried because the client's current task can be in
	 * either.
	 */
	public static void cancelLoad(final ImageWorkerClient client) {
		if (client != null) {
			@SuppressWarnings("unchecked")
			final WeakReference<LoadTask> workerRef = (WeakReference<LoadTask>) client.getTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag);
			if (workerRef != null) {
				final LoadTask worker = workerRef.get();
				if (worker != null) {
					worker.cancel();

					if (fileQueue.remove3(worker)) {
						if (logLevel.canLog(2)) {
							DebugLog.logVerbose(TAG, "Task removed from FILE QUEUE: " + worker);
						}
					} else if (remoteQueue.remove3(worker)) {
						if (logLevel.canLog(2)) {
							DebugLog.logVerbose(TAG, "Task removed from REMOTE QUEUE: " + worker);
						}
					}
				}
			}
		}
	}

	/**
	 * Anything below FULL_SCREEN decodes as RGB_565, two bytes per pixel instead of the four of
	 * the default ARGB_8888, so a 512x512 thumbnail takes 512 KB instead of 1 MB.
	 */
	private static Options createDecodeOptions(final ImageInfo imageInfo) {
		final Options options = new Options();

		if (imageInfo.getThumbnailSize() != ThumbnailSize.FULL_SCREEN) {
			options.inPreferredConfig = Config.RGB_565;
		}

		// Use a cached buffer if this is an ImageWorkerThread
		if (Thread.currentThread() instanceof ImageWorkerThread) {
			// On a worker thread, that thread's buffer field becomes the decoder's scratch storage
			// instead of a fresh allocation per decode.
			options.inTempStorage = ((ImageWorkerThread) Thread.currentThread()).buffer;
		}

		return options;
	}

	public interface ImageWorkerClient {
		/**
		 * Called to get the tag for this client. The value given by the last call to setTag must be returned.
		 */

		public Object getTag(int key);

		/**
		 * Called to set a tag for this client. The given tag must be returned in getTag called immediately after.
		 */
		public void setTag(int key, Object tag);

		/**
		 * Called to clear the client when there is an error loading the image.
		 */
		public void clear();

		/**
		 * Called with bitmap on the handler's thread if getting the Bitmap is successful.
		 */
		public void setBitmap(RefCountedBitmap bitmap, int orientation);

		/**
		 * Only read through getCachedSize; a null or non-positive size leaves the shared size
		 * unset.
		 */
		public Point getTargetSize();
	}

	/**
	 * MEMORY_ONLY starts nothing, PRE_FETCH fills the file cache without decoding, and DEFAULT and
	 * SKIP_MEMORY take the same path in this class.
	 */
	public enum MemoryCheck {
		DEFAULT,
		MEMORY_ONLY,
		SKIP_MEMORY,
		PRE_FETCH
		;
	}

	/**
	 * Non-static, so each task uses its outer ImageWorker's context and handler. fetchImage runs
	 * on a worker thread, onPostExecute on the handler's thread; the client is held weakly so a
	 * queued task does not keep it reachable.
	 */
	abstract class LoadTask implements Runnable {
		private RefCountedBitmap result;

		private boolean cancelled = false;

		protected final Handler handler;
		protected final ImageInfo imageInfo;
		protected final WeakReference<ImageWorkerClient> clientRef;
		protected final MemoryCheck memoryCheck;

		private int priority;

		public LoadTask(final ImageWorkerClient client, final ImageInfo imageInfo, final Handler handler, final MemoryCheck memoryCheck) {
			// The task keeps its own ImageInfo instance built from the caller's rather than the
			// caller's object itself.
			this.imageInfo = new ImageInfo(imageInfo);
			this.clientRef = new WeakReference<>(client);
			this.handler = handler;
			this.memoryCheck = memoryCheck;
		}

		/**
		 * Synchronized with isCancelled because cancel runs on the caller's thread while the flag
		 * is read on worker and handler threads. After clearing, clientRef.get() returns null,
		 * which alone stops delivery.
		 */
		public final synchronized void cancel() {
			if (!cancelled) {
				clientRef.clear();
				this.cancelled = true;
			}
		}

		public final synchronized boolean isCancelled() {
			return this.cancelled;
		}

		/**
		 * Read by CacheLoadTask when it queues its remote follow-up, so the follow-up keeps this
		 * value.
		 */
		public final void setPriority(int priority) {
			this.priority = priority;
		}

		public final int getPriority() {
			return priority;
		}

		abstract protected RefCountedBitmap fetchImage();

		@Override
		public void run() {
			// Posting the result keeps every client call on the handler's thread; a null result is
			// posted as well and counts as a failure there.
			result = fetchImage();

			final Runnable postResult = new Runnable() {
				@Override
				public final void run() {
					onPostExecute(result);
				}
			};

			handler.post(postResult);
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() +
					" imageInfo:" +
					imageInfo;
		}

		/**
		 * Delivers only when the client is still reachable, the task is not cancelled and the
		 * client's tag still names this task; otherwise the bitmap is dropped. A null value goes
		 * to onFailed, which subclasses may override.
		 */
		protected void onPostExecute(final RefCountedBitmap value) {
			final ImageWorkerClient client = this.clientRef.get();

			RefCountedBitmap bg = value;
			if (bg != null) {
				// Holds a reference across the delivery; the finally block releases it on every
				// path, including the skipped cases and any exception thrown by the client.
				bg.acquire();
			}

			try {
				if (client == null) {
					if (logLevel.value() <= Log.VERBOSE) {
						DebugLog.logVerbose(TAG, "::onPostExecute client reference has gone away! imageInfo:" + this.imageInfo);
					}
				} else if (this.isCancelled()) {
					if (logLevel.value() <= Log.VERBOSE) {
						DebugLog.logVerbose(TAG, "::onPostExecute I have been cancelled! imageInfo:" + this.imageInfo);
					}
				} else {
					WeakReference<LoadTask> curWorkerRef = (WeakReference<LoadTask>) client.getTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag);
					// Identity check: a newer startTask or a remote follow-up replaces the tag,
					// and this older task must not overwrite the client's image.
					if (curWorkerRef == null || curWorkerRef.get() != this) {
						if (logLevel.value() <= Log.VERBOSE) {
							DebugLog.logVerbose(TAG, "::onPostExecute client's tag does not match me! imageInfo:" + this.imageInfo);
						}
					} else if (bg == null) {
						if (memoryCheck != MemoryCheck.PRE_FETCH && logLevel.value() <= Log.VERBOSE) {
							DebugLog.logVerbose(TAG, "::onPostExecute failed to get Bitmap. imageInfo:" + this.imageInfo);
						}
						this.onFailed(client);
					} else {
						final int orientation = bg.getImageInfo().getOrientation();
						final ImageInfo localImageInfo = new ImageInfo(bg.getImageInfo());

						client.setBitmap(bg, orientation);
					}
				}
			} finally {
				if (bg != null) {
					bg.release();
					bg = null;
				}
			}
		}

		protected void onFailed(final ImageWorkerClient loadClient) {
			loadClient.clear();
		}
	}

	/**
	 * Reads thumbnails or files of the local device. For PRE_FETCH it returns null without reading
	 * anything, which onPostExecute treats as a failure.
	 */
	private final class LocalLoadTask extends LoadTask {
		public LocalLoadTask(ImageWorkerClient client, ImageInfo imageInfo, Handler handler, final MemoryCheck memoryCheck) {
			super(client, imageInfo, handler, memoryCheck);
		}

		@Override
		protected final RefCountedBitmap fetchImage() {
			RefCountedBitmap result = null;

			if (memoryCheck != MemoryCheck.PRE_FETCH) {
				Bitmap newBitmap = null;
				ThumbnailCacheEntry cacheEntry = null;

				ThumbnailSize thumbSize = imageInfo.getThumbnailSize();
				// Requests above 384 pixels on their longer side are served from the full file: a
				// request of 400x300 has a maximum of 400 and switches to FULL_SCREEN. Only the
				// source changes; imageInfo keeps its size, so decode options and resampling below
				// still treat it as a thumbnail.
				if (thumbSize != ThumbnailSize.FULL_SCREEN) {
					final int maxSize = Math.max(imageInfo.getDesiredBitmapWidth(), imageInfo.getDesiredBitmapHeight());
					if (maxSize > 384) {
						thumbSize = ThumbnailSize.FULL_SCREEN;
					}
				}

				switch (imageInfo.getMediaType()) {
					case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE: {
						switch (thumbSize) {
							// MICRO requests pass no options, so decoder defaults apply; other
							// kinds use RGB_565 and the thread buffer.
							case MICRO: {
								newBitmap = MediaStore.Images.Thumbnails.getThumbnail(appContext.getContentResolver(), Integer.parseInt(imageInfo.getSourceMediaId()),
										MediaStore.Images.Thumbnails.MICRO_KIND, null);
								break;
							}
							// No bitmap here; the original file is decoded below through the cache
							// entry.
							case FULL_SCREEN: {
								cacheEntry = new ThumbnailCacheEntry(imageInfo, new File(imageInfo.getData()));
								break;
							}
							default: {
								newBitmap = MediaStore.Images.Thumbnails.getThumbnail(appContext.getContentResolver(), Integer.parseInt(imageInfo.getSourceMediaId()),
										MediaStore.Images.Thumbnails.MINI_KIND, createDecodeOptions(imageInfo));
								break;
							}
						}
						break;
					}
					case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO: {
						switch (thumbSize) {
							case MICRO: {
								newBitmap = MediaStore.Video.Thumbnails.getThumbnail(appContext.getContentResolver(), Integer.parseInt(imageInfo.getSourceMediaId()),
										MediaStore.Video.Thumbnails.MICRO_KIND, null);
								break;
							}
							// Videos have no FULL_SCREEN case, so a promoted video request still
							// gets the MINI_KIND thumbnail.
							default: {
								newBitmap = MediaStore.Video.Thumbnails.getThumbnail(appContext.getContentResolver(), Integer.parseInt(imageInfo.getSourceMediaId()),
										MediaStore.Video.Thumbnails.MINI_KIND, createDecodeOptions(imageInfo));
								break;
							}
						}
						break;
					}
					case ASPMediaStore.MediaTypes.ALBUM: {
						String filePath = null;
						// Looks up the art path by album id; a missing cursor, row or empty path
						// leaves both results null.
						final Cursor albumArtCursor = appContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Audio.Albums.ALBUM_ART },
								MediaStore.Audio.Albums._ID + "=?", new String[] {imageInfo.getSourceAlbumId()}, null);
						if (albumArtCursor != null) {
							try {
								if (albumArtCursor.moveToFirst()) {
									final int idx = albumArtCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
									filePath = albumArtCursor.getString(idx);

									if (filePath != null && filePath.length() != 0) {
										final File albumart = new File(filePath);
										if (!albumart.exists()) {
											// Opening the album art URI makes MediaStore generate the file
											final Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
													Long.parseLong(imageInfo.getSourceAlbumId()));
											try {
												// The stream is closed at once, since only its side
												// effect is wanted. A failure is only logged, and
												// the entry is still built on the path, so a file
												// that was never generated shows up in the decode
												// step below.
												IOUtils.closeQuietly(appContext.getContentResolver().openInputStream(uri));
											} catch (final Exception ex) {
												if (logLevel.value() <= Log.DEBUG) {
													DebugLog.logDebug(TAG, "::doInBackground:Trouble getting MediaStore to generate album art for " + imageInfo);
												}
											}
										}
										cacheEntry = new ThumbnailCacheEntry(imageInfo, albumart);
									}
								}
							} finally {
								albumArtCursor.close();
							}
						} else if (logLevel.value() <= Log.ERROR) {
							DebugLog.logError(TAG, "fetchImageHelper: album not found: " + imageInfo.getSourceAlbumId());
						}
					}
					break;
					default: {
						if (logLevel.canLog(3)) {
							DebugLog.logDebug(TAG, "unknown media type: " + imageInfo.getMediaType());
						}
						break;
					}
				}

				// A MediaStore bitmap is used as it is; a file entry is decoded only if the task
				// was not cancelled meanwhile.
				if (newBitmap != null) {
					result = new RefCountedBitmap(imageInfo, newBitmap);
				} else if (cacheEntry != null && !isCancelled()) {
					try {
						final Options options = createDecodeOptions(imageInfo);
						// Decodes against the shared size from the first client that reported one,
						// which need not be this client's size.
						Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(cacheEntry.getFile().getAbsolutePath(), imageInfo, options, getCachedSize(clientRef.get()));
						if (bitmap == null) {
							bitmap = null;
						} else {
							// Only non-full-screen requests are resampled, which includes requests
							// promoted above.
							if (imageInfo.getThumbnailSize() != ThumbnailSize.FULL_SCREEN) {
								final Bitmap resampled = ImageResizer.resampleBitmap(bitmap, imageInfo);
								bitmap = resampled;
							}

							result = new RefCountedBitmap(imageInfo, bitmap);
						}
					} catch (final OutOfMemoryError e) {
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebugWithThrowable(TAG, "::doInBackground:OutOfMemoryError " + this.imageInfo, e);
						}
					} catch (final Exception e) {
						if (logLevel.value() <= Log.ERROR) {
							DebugLog.logErrorWithThrowable(TAG, "::doInBackground: Exception", e);
						}
					}
				}
			}

			return result;
		}
	}

	/**
	 * Created only by CacheLoadTask after a cache miss and run on remoteQueue; it fills the
	 * ThumbnailCache from the remote device, then decodes from it like the cache path.
	 */
	private final class RemoteLoadTask extends LoadTask {
		public RemoteLoadTask(ImageWorkerClient client, ImageInfo imageInfo, Handler handler, final MemoryCheck memoryCheck) {
			super(client, imageInfo, handler, memoryCheck);
		}

		@Override
		protected final RefCountedBitmap fetchImage() {
			RefCountedBitmap result = null;

			try {
				// Any exception from the fetch is logged and becomes a null result.
				result = fetchRemoteBitmap();
			} catch (final FileNotFoundException ex) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug(TAG, "::doInBackground:Trouble getting remote thumbnail: FileNotFoundException: " + ex.getMessage());
				}
			} catch (final Exception e) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug(TAG, "::doInBackground:Trouble getting remote thumbnail" + e.getMessage());
				}
			}

			return result;
		}

		private RefCountedBitmap fetchRemoteBitmap() throws Exception {
			final Device remoteDevice = DeviceDataModel.getInstance().getDeviceById(imageInfo.getDeviceId());
			RefCountedBitmap result = null;

			// An unknown device or a cancelled task yields null without network access.
			if (remoteDevice == null) {
			} else if (this.isCancelled()) {
			} else {
				final ThumbnailCache cache = ThumbnailCache.getInstance(appContext);
				// The cache is checked again because an entry may have arrived since CacheLoadTask
				// missed; one that is too small is dropped so a larger one is fetched.
				ThumbnailCacheEntry cacheEntry = cache.getFile(imageInfo);

				if (cacheEntry != null && isCacheEntryTooSmall(imageInfo, cacheEntry.getInfo())) {
					cacheEntry = null;
				}

				if (cacheEntry == null) {
					switch (remoteDevice.getTransportType()) {
						case SLINK: {
							// For PRE_FETCH on an SLINK device, the fetch is skipped while
							// NetworkTraversal is not initialized.
							if (memoryCheck == MemoryCheck.PRE_FETCH && !NetworkTraversal.getInstance(appContext).isInitialized()) {
								DebugLog.logDebug(TAG, "Skipping remote image fetch because memory check is PRE_FETCH " +
										"and nts is not initialized");
								return result;
							}
							cacheEntry = new RemoteThumbnailGetter(imageInfo, cache).openThumbnail();
							break;
						}
						case WEB_STORAGE: {
							cacheEntry = new CloudThumbnailGetter(imageInfo, cache).openThumbnail();
							break;
						}
						default:
                            // Transports other than SLINK and WEB_STORAGE yield null.
                            return result;
					}
				}

				// PRE_FETCH ends here with a null result after the cache is filled; otherwise the
				// entry is decoded and resampled as in the other tasks.
				if (memoryCheck != MemoryCheck.PRE_FETCH && !this.isCancelled()) {
					try {
						final Options options = createDecodeOptions(imageInfo);
						Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(cacheEntry.getFile().getAbsolutePath(), imageInfo, options, getCachedSize(clientRef.get()));
						if (bitmap == null) {
							result = null;

							return result;
						}

						if (imageInfo.getThumbnailSize() != ThumbnailSize.FULL_SCREEN) {
							final Bitmap sampled = ImageResizer.resampleBitmap(bitmap, imageInfo);
							bitmap = sampled;
						}

						result = new RefCountedBitmap(imageInfo, bitmap);
					} catch (final OutOfMemoryError e) {
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebugWithThrowable(TAG, "::doGetImage:OutOfMemoryError " + this.imageInfo, e);
						}
					}
				} else if (memoryCheck == MemoryCheck.PRE_FETCH) {
					if (logLevel.value() <= Log.DEBUG) {
						DebugLog.logDebug(TAG, "::doGetImage: pre-fetch " + ((cacheEntry != null) ? "SUCCESS " : "FAILED ") + this.imageInfo);
					}
				}
			}

			return result;
		}
	}

	/**
	 * Decodes non-local images from the file cache and records in cacheMiss whether a remote fetch
	 * is still needed. No entry gives null with cacheMiss set; an entry that is too small is still
	 * decoded and shown while a larger one is fetched; a failed decode removes the entry and sets
	 * cacheMiss.
	 */
	private final class CacheLoadTask extends LoadTask {
		/**
		 * Written on the worker thread in fetchImage, read on the handler's thread in
		 * onPostExecute and onFailed.
		 */
		private boolean cacheMiss;

		public CacheLoadTask(ImageWorkerClient client, ImageInfo imageInfo, Handler handler, final MemoryCheck memoryCheck) {
			super(client, imageInfo, handler, memoryCheck);
		}

		@Override
		protected final RefCountedBitmap fetchImage() {
			RefCountedBitmap result = null;
            boolean skipMem = false;
			final ThumbnailCache cache = ThumbnailCache.getInstance(appContext);
			ThumbnailCacheEntry cacheEntry = cache.getFile(imageInfo);

			if (cacheEntry == null) {
				cacheMiss = true;
			} else {
				// The cached file is too small if its info can't be read, or it is narrower or
				// lower than requested
				final ImageInfo cachedInfo = cacheEntry.getInfo();
				// Compares desired width and height only, not desired bitmap size or ThumbnailSize
				// as isCacheEntryTooSmall does; a cached 200x200 against a request of 300x300 sets
				// cacheMiss.
				skipMem = cachedInfo == null || imageInfo.getDesiredWidth() > cachedInfo.getDesiredWidth()
						|| imageInfo.getDesiredHeight() > cachedInfo.getDesiredHeight();

				if (skipMem) {
					if (logLevel.value() <= Log.DEBUG) {
						DebugLog.logDebug(TAG, "file cache hit too small for " + imageInfo);
					}

					cacheMiss = true;
				}

				// A too-small entry is decoded anyway, so the client gets an image at once and is
				// upgraded by the remote result later.
				if (memoryCheck != MemoryCheck.PRE_FETCH) {
					try {
						final Options options = createDecodeOptions(imageInfo);
						Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(cacheEntry
								.getFile()
								.getAbsolutePath(), imageInfo, options, getCachedSize(clientRef.get()));
						if (bitmap == null) {
							result = null;
						} else {
							if (imageInfo.getThumbnailSize() != ThumbnailSize.FULL_SCREEN) {
								final Bitmap sampled = ImageResizer.resampleBitmap(bitmap, imageInfo);
								bitmap = sampled;
							}

							result = new RefCountedBitmap(imageInfo, bitmap);
						}

						if (result == null) {
							// We failed to load a bitmap from file cache, so flush this entry from the file cache.
							if (logLevel.value() <= Log.DEBUG) {
								DebugLog
										.logDebug(TAG, "::doInBackground:Failed to decode bitmap from file cache hit - removing from file cache " + this.imageInfo);
							}

							// With the entry gone, the follow-up RemoteLoadTask finds nothing in
							// the cache and downloads afresh.
							cache.remove(imageInfo);

							cacheMiss = true;
						}
					} catch (final OutOfMemoryError e) {
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebugWithThrowable(TAG, "::doInBackground:OutOfMemoryError " + this.imageInfo, e);
						}
					}
				} else {
					if (logLevel.value() <= Log.DEBUG) {
						// PRE_FETCH never decodes; if the entry was too small, cacheMiss still
						// starts the remote fetch that fills the cache.
						DebugLog.logDebug(TAG, "pre-fetch file in cache. Doing remote fetch:" + cacheMiss);
					}
				}
			}

			return result;
		}

		@Override
		protected final void onPostExecute(final RefCountedBitmap value) {
			// super runs first and leaves the tag unchanged, so the check below still finds this
			// task current unless the client was reassigned or cancelled meanwhile.
			super.onPostExecute(value);

			final ImageWorkerClient client = this.clientRef.get();
			if (client != null && !this.isCancelled()) {
				final WeakReference<?> curWorkerRef = (WeakReference<?>) client.getTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag);
				if (cacheMiss && curWorkerRef != null && curWorkerRef.get() == this) {
					// The follow-up keeps the same client, request, memory check and priority, and
					// takes over the tag, so cancelLoad and the tag check now refer to the remote
					// task.
					final LoadTask task = new RemoteLoadTask(client, imageInfo, mainHandler, memoryCheck);
					client.setTag(R.id.com_bridatix_asp_util_bitmap_ImageWorker_tag, new WeakReference<LoadTask>(task));

					remoteQueue.put(task, getPriority());
				}
			}
		}

		@Override
		protected final void onFailed(final ImageWorkerClient loadClient) {
			// On a cache miss the client is not cleared, because the remote task queued in
			// onPostExecute may still supply the image.
			if (!cacheMiss) {
				super.onFailed(loadClient);
			}
		}
	}
}
