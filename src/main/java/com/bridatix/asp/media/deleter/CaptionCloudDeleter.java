/*
 * Cloud deleter for captions. After the parent deletes a main file, this class also deletes its
 * caption file and its caption index file, when their URIs are set, through the same cloud sync
 * and under the same source media id.
 */
package com.bridatix.asp.media.deleter;

import android.content.ContentValues;
import android.net.Uri;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.datamodel.Device;

import org.apache.commons.lang3.StringUtils;

public final class CaptionCloudDeleter extends CloudMediaDeleter {

	public CaptionCloudDeleter(Device device, Uri contentUri) {
		super(device, contentUri);
	}

	@Override
	protected int getMediaType() {
		return 3;
	}

	@Override
	protected void onCloudFileDeleted(CloudStorageSync cloudStorageSync, ContentValues contentValues) {
		// delete any current caption
		String sourceId = contentValues.getAsString("source_media_id");
		String uri = contentValues.getAsString("caption_uri");
		if (StringUtils.isNotEmpty(uri)) {
			// The boolean from deleteFile is not checked here, so a failed caption delete does not
			// change the parent's count.
			cloudStorageSync.deleteFile(13, uri, sourceId);
		}

		// delete any current caption index
		uri = contentValues.getAsString("caption_index_uri");
		if (StringUtils.isNotEmpty(uri)) {
			cloudStorageSync.deleteFile(14, uri, sourceId);
		}
	}

}
