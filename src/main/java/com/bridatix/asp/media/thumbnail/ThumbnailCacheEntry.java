/*
 * Describes one cached thumbnail file together with its ImageInfo. One constructor builds an
 * ImageInfo from one already in hand. The other keeps a separate file holding a serialised
 * ImageInfo and reads it lazily on the first getInfo call.
 */
package com.bridatix.asp.media.thumbnail;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.apache.commons.io.IOUtils;

public final class ThumbnailCacheEntry {

	private final File file;
	private final File cacheFile;
	private final long size;
	private ImageInfo info;

	public ThumbnailCacheEntry(ImageInfo info, File file) {
		// Stores a new ImageInfo built from the given one, not the caller's object.
		this.info = new ImageInfo(info);
		this.file = file;
		this.cacheFile = null;
		// size is taken when the entry is created. File.length returns 0 for a missing file.
		this.size = file.length();
	}

	public ThumbnailCacheEntry(File cacheFile, File file) {
		this.file = file;
		this.cacheFile = cacheFile;
		this.size = file.length();
	}

	public final ImageInfo getInfo() {
		if (info == null) {
			FileInputStream fstream = null;
			ObjectInputStream ostream = null;
			try {
				fstream = new FileInputStream(cacheFile);
				ostream = new ObjectInputStream(fstream);
				// Any read or deserialisation failure is swallowed and leaves info null, so
				// getInfo returns null and tries the read again on the next call.
				info = (ImageInfo) ostream.readObject();
			} catch (Exception e) {
			} finally {
				IOUtils.closeQuietly(ostream);
				IOUtils.closeQuietly(fstream);
			}
		}
		return info;
	}

	public final File getFile() {
		return file;
	}
}
