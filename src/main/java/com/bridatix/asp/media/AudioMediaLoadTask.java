/*
 * Deletes audio rows by pairing the app's audio media table with a deleter chosen from each
 * device's transport type. SLINK devices get a song deleter, local devices a journal deleter, and
 * web storage an orphan deleter.
 */
package com.bridatix.asp.media;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.media.deleter.AudioJournalDeleter;
import com.bridatix.asp.media.deleter.AudioOrphanDeleter;
import com.bridatix.asp.media.deleter.DeviceMediaDeleter;
import com.bridatix.asp.media.deleter.SongDeleter;

public final class AudioMediaLoadTask extends DeviceMediaLoadTask {
	@Override
	protected final Uri getContentUri() {
		return ASPMediaStore.Audio.Media.CONTENT_URI;
	}

	@Override
	protected final DeviceMediaDeleter createSource(Device device) {
		DeviceMediaDeleter source = null;
		switch (device.getTransportType()) {
			case SLINK:
				source = new SongDeleter(device);
				break;
			case LOCAL:
				source = new AudioJournalDeleter(device);
				break;
			case WEB_STORAGE:
				source = new AudioOrphanDeleter(device);
				break;
			// Any other transport yields null. The base class flushes only to a non-null deleter,
			// so such a device's rows are buffered but never deleted.
			default:
				break;
		}
		return source;
	}
}
