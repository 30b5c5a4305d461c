/*
 * Points the inherited delete handling at external image MediaStore rows, using DISPLAY_NAME as
 * the data column.
 */
package com.bridatix.asp.dws.handlers;

import android.net.Uri;
import android.provider.MediaStore;

public final class ImageQueryHandler
		extends BaseDeleteHandler {

	@Override
	protected Uri getContentUri() {
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	protected String getDataColumn() {
		return MediaStore.Images.ImageColumns.DISPLAY_NAME;
	}
}
