/*
 * Sends the file of an image's mini thumbnail, taking the image's numeric media store ID from the
 * last URI path segment. The thumbnail is requested first so that it exists. Its DATA path is then
 * read from the thumbnails table and wrapped in a FileSource, and a missing path gives
 * FileNotFoundException.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.datamodel.Device;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;

public final class ImageThumbnailHandler extends BaseDownloadHandler {

	/**
	 * Projection for the thumbnail query; column 0 is the thumbnail's file path.
	 */
	private static final String[] dataColumns = new String[] { MediaStore.Images.ImageColumns.DATA };

	@Override
	protected DownloadSource openSource(HttpRequest request, Device device) throws IllegalArgumentException, IOException {
		// get the last path segment: this is the image id
		final Uri uri = Uri.parse(request.getRequestLine().getUri());
		String lastSegment = uri.getLastPathSegment();

		// A missing or non-numeric segment throws NumberFormatException.
		final int thumbnailId = Integer.parseInt(lastSegment);
		final ContentResolver resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();

		String fullPath = null;

		// request the mini thumbnail (bounds only) before looking up its path
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The returned bitmap is discarded, and inJustDecodeBounds limits decoding to the bounds.
		// The call serves to make the mini thumbnail and its row exist before the query below.
		MediaStore.Images.Thumbnails.getThumbnail(resolver, thumbnailId, MediaStore.Images.Thumbnails.MINI_KIND, options);

		final Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(resolver, thumbnailId, MediaStore.Images.Thumbnails.MINI_KIND, dataColumns);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					fullPath = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}

		// validate that we found the file
		if (StringUtils.isEmpty(fullPath)) {
			throw new FileNotFoundException();
		}

		// send the file to the client
		return new FileSource(fullPath);
	}
	
	@Override
	protected String getLogTag() {
		return "mfl_ImageThumbnailHandler";
	}
}
