/*
 * Journaling deleter for audio. The parent removes items from the Android audio store, their files
 * and the local audio table, then journals each delete. This class supplies those URIs, the audio
 * journal columns and its logger name, and also clears orphaned artist, album and genre rows.
 */
package com.bridatix.asp.media.deleter;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioJournalDeleter extends JournalingMediaDeleter {

	private static final Logger logger = LoggerFactory.getLogger(AudioJournalDeleter.class);

	public AudioJournalDeleter(Device device) {
		super(device, ASPMediaStore.Audio.Media.CONTENT_URI, new ASPMediaStore.Audio.Journal(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}

	@Override
	protected final String getLogName() {
		return logger.getName();
	}

	/**
	 * Runs one unfiltered delete on each device-scoped orphan-clean URI for artists, albums and
	 * genres, and sums the row counts the provider reports.
	 */
	@Override
	public final int cleanOrphans(ContentResolver resolver) {
		final int deviceId = getDevice().getId();
		final Uri[] orphanAudioUris = { ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(deviceId),
				ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(deviceId),
				ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(deviceId) };
		int cleaned = 0;
		for (Uri uri : orphanAudioUris) {
			cleaned += resolver.delete(uri, null, null);
		}
		return cleaned;
	}

}
