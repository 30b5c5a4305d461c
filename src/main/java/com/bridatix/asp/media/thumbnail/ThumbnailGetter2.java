package com.bridatix.asp.media.thumbnail;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.AspLogLevels.LogLevel;
import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.media.ThumbnailRequest;
import com.sec.pcw.util.DebugLog;

import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Base class for objects that fetch thumbnails. Manages multithreaded access
 * to provide a given thumbnail only once at a time. All instances handed out
 * for a given ImageInfo will block on one.
 */
public abstract class ThumbnailGetter2 {

	private static final LogLevel logLevel = AspLogLevels.LOGLEVEL_CACHE;

	/** In-progress thumbnail requests. */
	private static final HashMap<ImageInfo, ThumbnailRequest> inProgress = new HashMap<ImageInfo, ThumbnailRequest>();

	private final ImageInfo info;
	/**
	 * Never reset: once cancelled, any later open on this getter returns null.
	 */
	private boolean cancelled = false;
	private Thread worker = null;

	/**
	 * Create a thumbnail getter.
	 * 
	 * @param imageInfo
	 *            Copied, so later changes by the caller do not affect this
	 *            getter.
	 */
	public ThumbnailGetter2(ImageInfo imageInfo) {
		info = new ImageInfo(imageInfo);
	}

	public final ImageInfo getInfo() {
		return info;
	}

	/** Cancel the request. */
	public final void cancel() {
		// Makes onCancel run at most once per getter.
		if (!cancelled) {
			cancelled = true;
			onCancel();
		}
	}

	protected void onCancel() {
		// Do nothing.
	}

	/**
	 * Implement to load the thumbnail without first going to a local cache.
	 * 
	 * @return A cache entry with data, if the data was successfully loaded;
	 *         otherwise return null or leave the File empty.
	 * @throws Exception
	 *             If loading fails.
	 */
	protected abstract ThumbnailCacheEntry fetchRemote() throws Exception;

	/**
	 * Implement to load the thumbnail from the first-level cache.
	 * 
	 * @return A cache entry with data, if the data was found; otherwise return
	 *         null or leave the File empty.
	 */
	public abstract ThumbnailCacheEntry fetchCached();
	
	/**
	 * Implement to open a file descriptor for the thumbnail; called from
	 * {@link #openDescriptor} while this getter holds the request for its ImageInfo.
	 */
	protected abstract ParcelFileDescriptor loadDescriptor(ASPMediaStoreProvider provider, boolean small, boolean tiny, boolean widescreen, long groupId) throws FileNotFoundException, InterruptedException;

	/**
	 * Get a thumbnail from one of the implementations.
	 * 
	 * @return A fetched thumbnail, or null if it was cancelled.
	 * @throws FileNotFoundException
	 *             If no thumbnail could be fetched.
	 */
	public final ThumbnailCacheEntry openThumbnail() throws Exception {
		boolean waited = false;
		ThumbnailRequest request = null;
		// Claim the slot for info if it is free. Otherwise wait on the holder's request and look
		// again, because another waiter may claim the slot first. An interrupt is only logged, and
		// the loop continues.
		do {
			synchronized (inProgress) {
				request = inProgress.get(info);
				if (request == null) {
					request = new ThumbnailRequest(info, this);
					inProgress.put(info, request);
					waited = false;
				} else {
					waited = true;
				}
			}
			if (waited) {
				synchronized (request) {
					try {
						if (isStillHeld(request)) {
							request.wait();
						}
					} catch (InterruptedException e) {
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebugWithThrowable("mfl_ThumbnailGetter", "::openThumbnail: InterruptedException", e);
						}
					}
				}
			}
		} while (waited);

		ThumbnailCacheEntry entry;
		try {
			// Checked after the slot is claimed, so a getter cancelled while waiting does no
			// fetch. The finally still frees the slot.
			if (cancelled) {
				return null;
			} else {
				// Exposed through getWorkerThread only while this getter is fetching.
				worker = Thread.currentThread();
			}

			// Look only in the local file cache; do not go far for data. In
			// case the thumbnail is unacceptable, and a far fetch will be done,
			// there's no use in reading and copying a file of random size.
			boolean fileCacheIsAcceptable = false;
			entry = fetchCached();

			if (entry != null) {
				ImageInfo cacheInfo = entry.getInfo();
				// The cached copy is used only if its info can be read and it is at least as large
				// in both dimensions. Example: a cached 256x256 serves a 200x150 request but not a
				// 300x150 one.
				fileCacheIsAcceptable = cacheInfo != null && (cacheInfo.getDesiredHeight() >= info.getDesiredHeight() && cacheInfo.getDesiredWidth() >= info.getDesiredWidth());
			}

			if (!fileCacheIsAcceptable) {
				entry = fetchRemote();
			} else if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_ThumbnailGetter", "::openThumbnail: skipping far fetch because file cache has acceptable copy");
			}
		} finally {
			// The slot is removed before finish(), so woken waiters find it free when they look
			// again.
			synchronized (inProgress) {
				inProgress.remove(info);
			}
			request.finish();
			worker = null;
		}

		// A null entry and an entry without a file are both reported as FileNotFoundException.
		if (entry == null || entry.getFile() == null) {
			throw new FileNotFoundException("openThumbnail: result = " + entry + ", " + info);
		}
		return entry;
	}
	
	/**
	 * Uses the same slot protocol as openThumbnail but calls loadDescriptor. Returns null if
	 * cancelled.
	 */
	public final ParcelFileDescriptor openDescriptor(ASPMediaStoreProvider provider, boolean small, boolean tiny, boolean widescreen, long groupId) throws FileNotFoundException, InterruptedException {
        boolean waited = false;
        ThumbnailRequest request = null;
        do {
            synchronized (inProgress) {
                request = inProgress.get(info);
                if (request == null) {
                    request = new ThumbnailRequest(info, this);
                    inProgress.put(info, request);
                    waited = false;
                } else {
                    waited = true;
                }
            }
            if (waited) {
                synchronized (request) {
                    try {
                        if (isStillHeld(request)) {
                            request.wait();
                        }
                    } catch (InterruptedException e) {
                        if (logLevel.value() <= Log.DEBUG) {
                            DebugLog.logDebugWithThrowable("mfl_ThumbnailGetter", "::openThumbnail: InterruptedException", e);
                        }
                    }
                }
            }
        } while (waited);
        
        try {
            if(cancelled) {
                return null;
            } else {
                return loadDescriptor(provider, small, tiny, widescreen, groupId);
            }
        } finally {
            synchronized(inProgress) {
                inProgress.remove(info);
            }
            request.finish();
        }
	}
	
	private boolean isStillHeld(ThumbnailRequest request) {
		synchronized (inProgress) {
			return inProgress.get(info) == request;
		}
	}

	protected final Thread getWorkerThread() {
		return worker;
	}

}
