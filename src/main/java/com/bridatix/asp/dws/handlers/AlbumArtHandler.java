/*
 * Serves an album art file to a download client, given a last path segment in URL-safe Base64 that
 * decodes to an album ID, a colon and a file path. The path is sent only when two checks pass: the
 * media store's album record must list it as that album's art, compared by canonical path, and the
 * file must exist. When either check fails, the album-art content URI is opened and closed once
 * and the check is repeated. A second failure becomes FileNotFoundException.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.datamodel.Device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;

public final class AlbumArtHandler extends BaseDownloadHandler {

	@Override
	protected DownloadSource openSource(HttpRequest request, Device device) throws IllegalArgumentException, IOException {
		// get the last path segment:
		// Segment is as follows:
		// [albumId as long]:[albumArtPath]
		// [albumId] is the media store ID of the album.
		// [albumArtPath] is the path of the album art file.

		Uri uri = Uri.parse(request.getRequestLine().getUri());
		String lastSegment = uri.getLastPathSegment();
		if (StringUtils.isEmpty(lastSegment)) {
			throw new IllegalArgumentException("Empty last URI segment.");
		}

		// Invalid Base64 makes decode throw IllegalArgumentException, which openSource declares.
		// Example: "42:/sdcard/a.jpg" decodes with its colon at index 2.
		String decoded = new String(Base64.decode(lastSegment, Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8");
		int sepIndex = decoded.indexOf(':');
		// A result of -1 (no colon) or 0 (empty ID) is rejected. Any later colon stays part of the
		// path.
		if (sepIndex <= 0) {
			throw new IllegalArgumentException("Invalid format for request.");
		}

		String albumIdString = decoded.substring(0, sepIndex);
		String path = decoded.substring(sepIndex + 1);
		
		// A non-numeric ID throws NumberFormatException, which is itself an
		// IllegalArgumentException.
		long albumId = Long.parseLong(albumIdString);
		
		ContentResolver resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
		Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);

		// the path must be the album art file recorded for this album
		File file = new File(path);
		if (!isAlbumArtOf(resolver, albumId, file)) {
			openAlbumArt(resolver, albumArtUri);
			if (!isAlbumArtOf(resolver, albumId, file)) {
				throw new FileNotFoundException();
			}
		}

		// check to see if we already have the file; if so, return it
		if (!file.exists()) {
			// This is the same open-and-recheck as above, here for a record that matches but whose
			// file is not on disk.
			openAlbumArt(resolver, albumArtUri);

			if (!file.exists()) {
				throw new FileNotFoundException();
			}
		}

		return new FileSource(path);
	}

	/**
	 * Opens the stream only to close it again, and nothing is read. Callers check again
	 * afterwards, relying on the open to leave the record and the file in place.
	 */
	private static void openAlbumArt(ContentResolver resolver, Uri albumArtUri) throws IOException {
		InputStream is = null;
		try {
			is = resolver.openInputStream(albumArtUri);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Returns false when the query yields no cursor, no row or an empty ALBUM_ART value. Otherwise
	 * it compares canonical paths, so "/sdcard/x/../a.jpg" matches "/sdcard/a.jpg".
	 */
	private static boolean isAlbumArtOf(ContentResolver resolver, long albumId, File file) throws IOException {
		String artPath = null;
		Cursor cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Albums.ALBUM_ART },
				MediaStore.Audio.Albums._ID + "=?", new String[] { Long.toString(albumId) }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					artPath = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return StringUtils.isNotEmpty(artPath) && new File(artPath).getCanonicalPath().equals(file.getCanonicalPath());
	}
	
	@Override
	protected String getLogTag() {
		return "mfl_AlbumArtHandler";
	}
}
