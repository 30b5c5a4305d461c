/*
 * Fetches a thumbnail from a peer device over HTTP for ThumbnailGetter. It chooses between the
 * stored thumbnail URI and the full image URI with a server-side resize, then builds the request
 * URL. The request goes through a PeerHttpClient bound to the device's peer id. On a 200 response
 * it returns the body, wrapped in a stream that carries the entity's content length and shuts the
 * client down when closed; otherwise it returns null and closes the connection itself.
 */
package com.bridatix.asp.media.thumbnail;

import android.util.Log;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.media.ThumbnailCache;
import com.bridatix.asp.nts.NtsUtils;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import pcloud.net.http.PeerHttpClient;

public final class RemoteThumbnailGetter extends ThumbnailGetter {

	private static final String TAG = "mfl_ASP10RemoteThumbnailGetter";

	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CACHE;

	public RemoteThumbnailGetter(ImageInfo info, ThumbnailCache cache) {
		super(info, cache);
	}

	/**
	 * Ties the HTTP client's lifetime to the returned stream, since the client must stay open
	 * while the caller reads the body.
	 */
	private static final class ConnectionClosingStream extends SizedInputStream {

		private final HttpClient client;

		public ConnectionClosingStream(InputStream stream, HttpClient client) {
			super(stream);
			this.client = client;
		}

		@Override
		public final void close() throws IOException {
			try {
				super.close();
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	}

	@SuppressWarnings("resource")
	@Override
	protected final SizedInputStream fetchStream() throws Exception {
		SizedInputStream result = null;

		ImageInfo info = getInfo();
		Device device = DeviceDataModel.getInstance().getDeviceById(info.getDeviceId());

		if (device == null) {
			throw new IllegalArgumentException("Could not find device specified for " + info);
		}

		String baseUri;
		final boolean resize;
		// Only the larger side of each pair is compared. Example: desired 800x600 against a
		// 320x240 source thumb compares 800 with 320, so the full image is requested with a
		// resize. Desired 200x150 against the same thumb uses the thumb URI as is.
		if (StringUtils.isNotEmpty(info.getThumbUri()) && Math.max(info.getDesiredWidth(), info.getDesiredHeight()) <= Math.max(info.getSourceThumbWidth(),
				info.getSourceThumbHeight())) {
			// the source thumbnail is already large enough
			baseUri = info.getThumbUri();
			resize = false;
		} else {
			// ask the server to resize the full image
			baseUri = info.getRemoteUri();
			resize = true;
		}

		// Either branch can yield an empty URI, which ends the fetch with
		// IllegalArgumentException.
		if (StringUtils.isEmpty(baseUri)) {
			throw new IllegalArgumentException("No remote uri specified for " + info);
		}

		String remoteUrl;
		String fileName = "";
		try {
			// URL-encoding keeps spaces or ampersands in the name from breaking the query. A null
			// name becomes an empty string.
			fileName = URLEncoder.encode(StringUtils.defaultString(info.getFileName()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// ignore encoding error
		}
		// Example: with resize and a desired size of 640x480, "&resize=640x480" is appended right
		// after the mtime value. isThumbnail is FALSE only for the FULL_SCREEN size.
		remoteUrl = NtsUtils.getInstance().buildUrl(
				String.format("/%s?relay=%s&mtime=%s%s&fileName=%s&isThumbnail=%s&rotation=%s&orientation=%s", baseUri, "ON", String.valueOf(System.currentTimeMillis()),
							resize ? "&resize="+getInfo().getDesiredWidth()+"x"+getInfo().getDesiredHeight() : "",	fileName, 
							ImageInfo.ThumbnailSize.FULL_SCREEN.equals(info.getThumbnailSize()) ? "FALSE" : "TRUE", "OFF","0"));
		if (logLevel.value() <= Log.VERBOSE) {
			DebugLog.logVerbose(TAG, "Requesting thumbnail: " + remoteUrl);
		}

		HttpClient remoteRequestClient = new PeerHttpClient(device.getPeerId());

		HttpGet httpget = new HttpGet(remoteUrl);

		InputStream responseStream = null;
		try {
			HttpResponse httpResp = null;

			// trigger http request
			httpResp = remoteRequestClient.execute(httpget);

			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose(TAG, "Got response status line: " + httpResp.getStatusLine());
			}

			// A non-200 status is logged, not thrown. result stays null, so the finally block
			// closes the connection and the caller gets null.
			if (httpResp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug(TAG, "Received non-ok status for thumbnail http request: " + httpResp.getStatusLine());
				}
			} else {

				// get the Response entity that includes body as InputStream
				HttpEntity httpEntity = httpResp.getEntity();

				responseStream = httpEntity.getContent();

				// From here the returned stream owns the client.
				ConnectionClosingStream ret = new ConnectionClosingStream(responseStream, remoteRequestClient);
				// HttpEntity reports a negative length when it is unknown, matching
				// SizedInputStream's default of -1.
				ret.setLength(httpEntity.getContentLength());

				result = ret;
			}
		} finally {
			// Only when no stream is handed out, including when execute throws, are the body and
			// the client closed here.
			if (result == null) {
				IOUtils.closeQuietly(responseStream);
				remoteRequestClient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

}
