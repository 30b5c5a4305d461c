package com.bridatix.asp.media.pipe;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.media.MediaItemKey;
import com.bridatix.asp.media.MediaTask;
import com.sec.pcw.util.DebugLog;

import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Base for media openers; openMedia lets only one open per MediaItemKey proceed at a time across
 * all instances.
 */
public abstract class MediaOpener {

	private static final String TAG = "mfl_MediaGetter";

	private final MediaItemKey item;
	private final ASPMediaStoreProvider provider;

	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_MEDIA_PROVIDER;

	private static HashMap<MediaItemKey, MediaTask> openRequests = new HashMap<MediaItemKey, MediaTask>();

	public MediaOpener(MediaItemKey item, ASPMediaStoreProvider provider) {
		this.item = item;
		this.provider = provider;
	}

	public final ParcelFileDescriptor openMedia() throws FileNotFoundException, InterruptedException {
		// look for identical media requests
		MediaTask task = null;
		boolean waiting = true;
		// After a wake-up another waiter may already have registered the item, so the lookup is
		// repeated.
		while (waiting) {
			synchronized (openRequests) {
				task = openRequests.get(item);
				if (task == null) {
					// register this request for the item
					task = new MediaTask(item);
					openRequests.put(item, task);
					waiting = false;
				}
			}
			// another request for the same item is still in progress
			if (waiting) {
				synchronized (task) {
					// wait to be woken up when that request finishes
					try {
						// skip the wait if that request already finished before the task lock was taken
						boolean pending;
						synchronized (openRequests) {
							pending = openRequests.get(item) == task;
						}
						if (pending) {
							task.wait();
						}
					} catch (InterruptedException e) {
						// An interrupt is only logged; the request keeps waiting for its turn.
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebugWithThrowable(TAG, "::openMedia: InterruptedException", e);
						}
					}
				}
			}
		}

		try {
			task.setItem(this);
			return openDescriptor();
		} finally {
			// The entry is removed before the task is released, even when openDescriptor throws,
			// so woken requests find the slot free.
			synchronized (openRequests) {
				openRequests.remove(item);
			}
			task.finish();
		}
	}

	protected abstract ParcelFileDescriptor openDescriptor() throws FileNotFoundException, InterruptedException;

	public final MediaItemKey getItem() {
		return item;
	}

	public final ASPMediaStoreProvider getProvider() {
		return provider;
	}

}
