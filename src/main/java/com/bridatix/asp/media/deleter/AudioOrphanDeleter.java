/*
 * Cloud-backed audio deleter. The parent deletes each file through the device's cloud sync and
 * then the matching local audio rows; this class supplies the media type code and clears orphaned
 * artist, album and genre rows for the device.
 */
package com.bridatix.asp.media.deleter;

import android.content.ContentResolver;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;

public final class AudioOrphanDeleter extends CloudMediaDeleter {

	public AudioOrphanDeleter(Device device) {
		super(device, ASPMediaStore.Audio.Media.CONTENT_URI);
	}

	@Override
	protected int getMediaType() {
		return 2;
	}

	@Override
	public int cleanOrphans(ContentResolver resolver) {
		final int deviceId = getDevice().getId();
		final Uri[] orphanAudioUris = { ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(deviceId),
				ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(deviceId),
				ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(deviceId) };
		int cleaned = 0;
		for (Uri uri : orphanAudioUris) {
			// A null selection deletes every row that the orphan-clean URI exposes for this
			// device.
			cleaned += resolver.delete(uri, null, null);
		}
		return cleaned;
	}

}
