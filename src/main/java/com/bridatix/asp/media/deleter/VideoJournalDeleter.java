/*
 * Journaling deleter for videos. Besides the parent's media store, file, local row and journal
 * steps, it deletes the caption and caption index files of each deleted video from disk.
 */
package com.bridatix.asp.media.deleter;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoJournalDeleter extends JournalingMediaDeleter {

	private static final Logger logger = LoggerFactory.getLogger(VideoJournalDeleter.class);
	/**
	 * Columns read as local file paths for each deleted item.
	 */
	private static final String[] captionColumns = { "caption_uri", "caption_index_uri" };

	public VideoJournalDeleter(Device device) {
		super(device, ASPMediaStore.Video.Media.CONTENT_URI, new ASPMediaStore.Video.Journal(),
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	}

	@Override
	protected final String getLogName() {
		return logger.getName();
	}

	/**
	 * The parent calls this only for items whose _data path was set; empty or missing caption
	 * paths are skipped, and absent files are left alone.
	 */
	@Override
	protected final void onItemDeleted(ContentValues cv) {
		for (int i = 0; i < captionColumns.length; i++) {
			final String p = cv.getAsString(captionColumns[i]);
			if (StringUtils.isNotEmpty(p)) {
				final File f = new File(p);
				if (f.exists()) {
					f.delete();
				}
			}
		}
	}

}
