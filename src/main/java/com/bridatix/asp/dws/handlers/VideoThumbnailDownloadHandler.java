/*
 * Serves the mini thumbnail image of a video, which is selected by the numeric media id in the
 * last path segment of the request Uri. It asks MediaStore for the thumbnail and then looks up the
 * path of the thumbnail file in the video thumbnails table. It returns that file as a FileSource,
 * or throws FileNotFoundException if no path is found.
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

public final class VideoThumbnailDownloadHandler extends BaseDownloadHandler
{

	@Override
	protected String getLogTag()
	{
		return "mfl_VideoThumbnailHandler";
	}

	@Override
	protected DownloadSource openSource(HttpRequest request, Device myReceiver) throws IllegalArgumentException, IOException
	{
		String filePath = null;
		String mediaId = Uri.parse(request.getRequestLine().getUri()).getLastPathSegment();
		// A segment that is not numeric makes parseInt throw NumberFormatException, which is an
		// IllegalArgumentException.
		final int vId = Integer.parseInt(mediaId);

		ContentResolver cr = ServiceRegistry.getService(ASPApplication.class).getContentResolver();

		BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
		bitmapOption.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory

		// MediaStore.Video.Thumbnails.getThumbnail creates the MINI_KIND thumbnail if it does not
		// exist yet, so the query below can find a row. The decoded bitmap itself is not used.
		MediaStore.Video.Thumbnails.getThumbnail(cr, vId, MediaStore.Video.Thumbnails.MINI_KIND, bitmapOption);

		// Look up the thumbnail file of the video
		Cursor vCursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, PROJECTION, "video_id=?", new String[]
		{ mediaId }, null);
		if (vCursor != null)
		{
			try
			{

				// Only the first matching row's path is used.
				if (vCursor.moveToFirst())
				{
					filePath = vCursor.getString(0);
				}

			} finally
			{
				vCursor.close();
			}
		}

		if (StringUtils.isEmpty(filePath))
		{
			throw new FileNotFoundException();
		}
		return new FileSource(filePath);
	}

	private static final String[] PROJECTION =
	{ MediaStore.Video.Thumbnails.DATA };


}
