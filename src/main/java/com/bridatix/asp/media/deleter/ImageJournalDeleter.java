/*
 * Binds the journaling deleter to images: the Android image store as the MediaStore target, the
 * local images table and the image journal columns.
 */
package com.bridatix.asp.media.deleter;

import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageJournalDeleter extends JournalingMediaDeleter {

	private static final Logger logger = LoggerFactory.getLogger(ImageJournalDeleter.class);

	public ImageJournalDeleter(Device device) {
		super(device, ASPMediaStore.Images.Media.CONTENT_URI, new ASPMediaStore.Images.Journal(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	/**
	 * Names the parent's stopwatch log output.
	 */
	@Override
	protected final String getLogName() {
		return logger.getName();
	}

}
