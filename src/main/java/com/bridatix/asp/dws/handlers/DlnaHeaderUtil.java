/*
 * Adds DLNA response headers based on the headers a client sent. It echoes the client's
 * transferMode.dlna.org header back. When the client asks for content features, it writes a
 * ContentFeatures.DLNA.ORG header whose profile is derived from the response content type.
 */
package com.bridatix.asp.dws.handlers;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class DlnaHeaderUtil
{
	
	protected static void addContentFeaturesHeader(HttpRequest request, HttpResponse response, String contentType)
	{
		// The client's header object is set on the response unchanged, so its name and value are
		// echoed back.
		Header ccHeader = request.getFirstHeader("transferMode.dlna.org");
		if(ccHeader != null)
			response.setHeader(ccHeader);
		
		{
			ccHeader = request.getFirstHeader("getcontentfeatures.dlna.org");
			if(ccHeader != null)
			{
				// The content type is split on ';' and the first piece mentioning image, audio or
				// video is used. For example, "video/mp4;foo" gives "video/mp4". The pieces are
				// compared without trimming.
				String []contentType_sub = contentType.split(";");
				String type = "";
				for (int i = 0; i < contentType_sub.length; i++) {
					if(contentType_sub[i].contains("image") || contentType_sub[i].contains("audio") || contentType_sub[i].contains("video"))
					{
						type = contentType_sub[i];
						break;
					}
				}


				// The MIME type is mapped to a DLNA profile name, and any type not listed falls
				// back to "*".
				String profile = null;
				if(type == null)
					profile = "*";
				else if (type.equalsIgnoreCase("video/mpeg") || type.equalsIgnoreCase("video/mpeg2"))
				{
					profile = "MPEG_PS_NTSC";
				}
				else if (type.equalsIgnoreCase("video/mp4"))
				{
					profile = "AVC_MP4_BL_CIF15_AAC_520";
				}
				else if (type.equalsIgnoreCase("video/3gpp"))
				{
					profile = "MPEG4_H263_MP4_P0_L10_AAC";
				}
				else if (type.equalsIgnoreCase("video/wmv"))
				{
					profile = "WMVMED_BASE";
				}
				else if (type.equalsIgnoreCase("video/x-msvideo"))
				{
					profile = "WMVMED_BASE";
				}
				else if (type.equalsIgnoreCase("video/x-ms-asf"))
				{
					profile = "WMVMED_BASE";
				}
				else if (type.equalsIgnoreCase("video/x-ms-wmv"))
				{
					profile = "WMVMED_BASE";
				}
				else if (type.equalsIgnoreCase("audio/x-ms-asf"))
				{
					profile = "WMABASE";
				}
				else if (type.equalsIgnoreCase("audio/mp3") || type.equalsIgnoreCase("audio/mpeg"))
				{
					profile = "MP3";
				}
				else if (type.equalsIgnoreCase("audio/vnd.dlna.adts"))
				{
					profile = "HEAAC_L3_ADTS";
				}
				else if (type.equalsIgnoreCase("audio/L16"))
				{
					profile = "LPCM";
				}
				else if (type.equalsIgnoreCase("image/png"))
				{
					profile = "PNG_LRG";
				}
				else if (type.equalsIgnoreCase("image/jpeg"))
				{
					profile = "JPEG_LRG";
				}
				else
				{
					profile = "*";
				}
				// Without a known profile the DLNA.ORG_PN field is left out
				if(profile.equalsIgnoreCase("*"))
				{
					// The OP, CI and FLAGS values are fixed strings and are the same in both
					// branches; only the PN field depends on the type.
					response.setHeader
					(
						"ContentFeatures.DLNA.ORG",
						String.format("DLNA.ORG_OP=%s;DLNA.ORG_CI=%s;DLNA.ORG_FLAGS=%s", 
								"01".toUpperCase(Locale.US),
								"0",
								"01500000000000000000000000000000".toUpperCase(Locale.US)
							)
					);
				}
				else
				{
					response.setHeader
					(
						"ContentFeatures.DLNA.ORG",
						String.format("DLNA.ORG_PN=%s;DLNA.ORG_OP=%s;DLNA.ORG_CI=%s;DLNA.ORG_FLAGS=%s", 
								profile.toUpperCase(Locale.US),
								"01".toUpperCase(Locale.US),
								"0",
								"01500000000000000000000000000000".toUpperCase(Locale.US)
							)
					);
				}
			}
		}
	}

}
