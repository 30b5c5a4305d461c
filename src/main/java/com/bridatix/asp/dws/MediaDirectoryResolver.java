/*
 * Maps a media type name, compared without regard to case, to the StorageHelper directory that
 * holds that kind of media, so "photo" and "PHOTO" both resolve to the photo directory.
 */
package com.bridatix.asp.dws;

import com.bridatix.storage.StorageHelper;

import java.io.File;

/**
 * Utility class to get the correct directory for
 * each media type
 *
 */
public final class MediaDirectoryResolver {
	
	public static File getDirectoryForType(
			final String mediaType) {
		
		/*
		 * Any other type falls back to getAppFilesDir
		 */
		File result = StorageHelper.getAppFilesDir();
		
		// Calling equalsIgnoreCase on the constant keeps a null mediaType from throwing; null
		// matches no branch and returns the app files directory.
		if ("PHOTO".equalsIgnoreCase(mediaType)) {
			result = StorageHelper.getPhotoDir(false);
		} else if ("VIDEO".equalsIgnoreCase(mediaType)) {
			result = StorageHelper.getVideoDir(false);
		} else if ("MUSIC".equalsIgnoreCase(mediaType)) {
			result = StorageHelper.getMusicDir(false);
		} else if ("DOC".equalsIgnoreCase(mediaType)) {
			result = StorageHelper.getDocumentsDir();
		}
		
		return result;
	}
}
