/*
 * Serves caption files for video downloads. The last path segment of the request Uri carries an
 * encoded name, which is decoded into a file path while its extension is kept. The file is
 * returned as a CaptionResponse, whose MIME type falls back to a table of caption extensions when
 * the FileSource supertype reports none.
 */
package com.bridatix.asp.dws.handlers;

import android.net.Uri;

import com.bridatix.asp.datamodel.Device;
import com.sec.pcw.service.device.DeviceInfo;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;

public final class VideoCaptionDownloadHandler extends BaseDownloadHandler
{
	@Override
	protected String getLogTag()
	{
		return "mfl_VideoCaptionHandler";
	}

	@Override
	protected DownloadSource openSource(HttpRequest request, Device myReceiver) throws IllegalArgumentException, IOException
	{
		String encryptedDisplayName = Uri.parse(request.getRequestLine().getUri()).getLastPathSegment();
		String extension = "";

		// The text after the last dot is removed before decoding and appended again afterwards.
		// For example, "abc.srt" gives decryptString("abc") + ".srt".
		int dotPos = encryptedDisplayName.lastIndexOf('.');
		if (dotPos >= 0)
		{
			extension = encryptedDisplayName.substring(dotPos);
			encryptedDisplayName = encryptedDisplayName.substring(0, dotPos);
		}
		String path = DeviceInfo.decryptString(encryptedDisplayName) + extension;

		// An empty path is reported as a missing file, and the handler's caller receives a
		// FileNotFoundException.
		if (!StringUtils.isEmpty(path))
		{
			return new CaptionResponse(path);
		} else
		{
			throw new FileNotFoundException();
		}
	}

	private static final class CaptionResponse extends FileSource
	{

		/**
		 * The table stores pairs: even indexes hold extensions, including the dot, and the
		 * following odd index holds the matching MIME type.
		 */
		private static final String[] CAPTION_TYPES = 
			{ ".srt", "application/x-subrip",
			".smi", "application/smil+xml",
			".sub", "application/octet-stream",
			".ttxt", "text/xml", };

		public CaptionResponse(String filePath)
		{
			super(filePath);
		}

		@Override
		public String getMimeType()
		{
			String mimeType = super.getMimeType();
			if (StringUtils.isEmpty(mimeType))
			{
				// Used when no entry in the table matches the file's extension.
				mimeType = "application/octet-stream";

				//otherwise, identify type from the extension
				String fileName = this.getFile().getName();
				String extension = "";
				int dotPos = fileName.lastIndexOf('.');
				if (dotPos >= 0)
				{
					extension = fileName.substring(dotPos);
				}

				for (int lp = 0; lp < CAPTION_TYPES.length; lp += 2)
				{
					if (CAPTION_TYPES[lp].equalsIgnoreCase(extension))
					{
						mimeType = CAPTION_TYPES[lp + 1];
						break;
					}
				}
			}
			return mimeType;
		}

	}
}
