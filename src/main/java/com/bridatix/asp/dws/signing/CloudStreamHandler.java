/*
 * Answers a streaming request for a file held by a cloud storage plugin of a known device. handle
 * reads the device id and the source fields from the query string and passes any Range or
 * Content-Range value to that device's CloudStorageSync. It wraps the returned stream in the
 * response, then merges headers and sets the status. Headers and a status from the plugin take
 * precedence, and defaults fill only the gaps it leaves. Any exception becomes a 500 whose
 * plain-text body is the exception text.
 */
package com.bridatix.asp.dws.signing;

import android.net.Uri;
import android.util.Log;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.AspLogLevels.LogLevel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.handlers.DlnaHeaderUtil;
import com.bridatix.asp.util.StreamEntity;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public final class CloudStreamHandler extends DlnaHeaderUtil implements HttpRequestHandler {
	private static LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

	@Override
	public final void handle(final HttpRequest request, final HttpResponse response, final HttpContext context)
		throws HttpException, IOException {
		// Start time for the elapsed-time log in finally, which runs on every return path.
		final long start = System.currentTimeMillis();

		String uri = request.getRequestLine().getUri();
		if (uri == null) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			response.setReasonPhrase("These are not the droids you are looking for.");

			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_CloudStreamHandler", "::handle:ERROR: received an empty request.");
			}
			return;
		}
		// Example: a query written as ?deviceId=7&amp;mediaType=1 becomes ?deviceId=7&mediaType=1,
		// so both parameters are found when parsed.
		if (uri.contains("&amp;")) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_CloudStreamHandler", "::handle:Replacing &amp; to work around a DLNA issue.");
			}

			uri = uri.replace("&amp;", "&");
		}
		if (logLevel.value() <= Log.INFO) {
			DebugLog.logInfo("mfl_CloudStreamHandler", "::handle:Request: " + uri);
		}

		String contentRange = null;
		// Content-Range is used if present, otherwise Range; only the first header's raw value is
		// kept, and it goes to the plugin unchanged.
		Header header = request.getFirstHeader("Content-Range");
		if (header == null) {
			header = request.getFirstHeader("Range");
		}
		if (header != null) {
			contentRange = header.getValue();
		}

		if (logLevel.value() <= Log.DEBUG) {
			for (final Header aHeader : request.getAllHeaders()) {
				DebugLog.logDebug("mfl_CloudStreamHandler", "::handle:RX Header >> " + aHeader.getName() + ": " + aHeader.getValue());
			}
		}

		final Uri requestUri = Uri.parse(uri);

		try {
			long deviceId;
			// A missing deviceId makes decode throw, which ends in the 500 branch below rather
			// than a 400.
			String decoded = URLDecoder.decode(requestUri.getQueryParameter("deviceId"), "UTF-8");
			try {
				// Only a non-numeric id gives 400 here, e.g. 'abc' is rejected while '42' looks up
				// device 42.
				deviceId = Long.parseLong(decoded);
			} catch (final NumberFormatException ex) {
				response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
				return;
			}

			final Device device = DeviceDataModel.getInstance().getDeviceById(deviceId);
			if (device == null) {
				response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
				return;
			}

			final CloudStorageSync cloudSync = device.getCloudStorageSync();
			if (cloudSync == null) {
				response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				response.setReasonPhrase("Internal Server Error");
				return;
			}

			String fileUrl = requestUri.getQueryParameter("sourceUrl");
			if (StringUtils.isNotEmpty(fileUrl)) {
				// Each '+' becomes a space, e.g. a sourceUrl ending in My+Clip.mp4 is requested as
				// My Clip.mp4; sourceId gets the same treatment below.
				fileUrl = fileUrl.replace('+', ' ');
			}
			String fileId = requestUri.getQueryParameter("sourceId");
			if (StringUtils.isNotEmpty(fileId)) {
				fileId = fileId.replace('+', ' ');
			}
			// A missing or non-numeric mediaType throws NumberFormatException, which the outer
			// catch turns into a 500.
			final int mediaType = Integer.parseInt(requestUri.getQueryParameter("mediaType"));

			if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo("mfl_CloudStreamHandler", "::handle:Requesting: id=" + fileId + "; url=" + fileUrl);
			}

			final CloudStreamInfo cloudStreamInfo;
			// An empty range value counts as none, so the two-argument getFile is used.
			if (StringUtils.isNotEmpty(contentRange)) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_CloudStreamHandler", "::handle:Content Range Request: " + contentRange);
				}
				cloudStreamInfo = cloudSync.getFile(mediaType, fileUrl, fileId, contentRange);
			} else {
				cloudStreamInfo = cloudSync.getFile(mediaType, fileUrl, fileId);
			}

			if (cloudStreamInfo == null) {
				if (logLevel.value() <= Log.ERROR) {
					DebugLog.logError("mfl_CloudStreamHandler", "::handle:No stream returned by plugin. [" + fileId + "]");
				}
				return;
			}

			final InputStream fileStream = cloudStreamInfo.getInputStream();
			if (fileStream == null) {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				response.setReasonPhrase("These are not the droids you are looking for..");

				if (logLevel.value() <= Log.ERROR) {
					DebugLog.logError("mfl_CloudStreamHandler", "::handle:ERROR: did not find a media stream");
				}
				return;
			}

			final String contentType = cloudStreamInfo.getContentType();
			final long contentLength = cloudStreamInfo.getContentLength();

			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_CloudStreamHandler", "::handle:contentType: " + contentType);
				DebugLog.logDebug("mfl_CloudStreamHandler", "::handle:contentLength: " + contentLength);
			}

			// The stream is read while the response is written, after handle returns;
			// contentLength is passed on exactly as the plugin reports it.
			final StreamEntity responseEntity = new StreamEntity(fileStream, contentLength);
			response.setEntity(responseEntity);

			// Plugin headers go in first, so the defaults below only fill gaps, e.g. a plugin's
			// Content-Length wins over contentLength.
			final List<Header> extraHeaders = cloudStreamInfo.getExtraHeaders();
			if (extraHeaders != null) {
				for (final Header extraHeader : extraHeaders) {
					response.addHeader(extraHeader);
				}
			}

			if (response.getFirstHeader(HTTP.CONTENT_LEN) == null) {
				response.addHeader(HTTP.CONTENT_LEN, String.valueOf(contentLength));
			}

			// Runs after the plugin headers and before the Content-Type default; DlnaHeaderUtil
			// decides what to add from the request and contentType.
			addContentFeaturesHeader(request, response, contentType);

			if (response.getFirstHeader(HTTP.CONTENT_TYPE) == null && StringUtils.isNotEmpty(contentType)) {
				response.addHeader(HTTP.CONTENT_TYPE, contentType);
			}

            // Checks the plugin's reported type, ignoring case, and then replaces every
            // Content-Type header, even one the plugin set, e.g. 'Audio/MP3' is sent as
            // audio/mpeg.
            if (StringUtils.equalsIgnoreCase("audio/mp3", contentType)) {
                response.removeHeaders(HTTP.CONTENT_TYPE);
                response.addHeader(HTTP.CONTENT_TYPE, "audio/mpeg");
            }


			// set Accept-Ranges based on plugin support of partial downloads.
			if (response.getFirstHeader("Accept-Ranges") == null && !cloudSync.isRangeDownloadSupported()) {
				// Set only when the plugin neither supports ranges nor supplied its own
				// Accept-Ranges.
				response.addHeader("Accept-Ranges", "none");
			}

			final int responseCode = cloudStreamInfo.getResponseCode();
			// A non-zero plugin code wins together with its message; with 0, a range request to a
			// plugin that supports ranges becomes 206, and otherwise the status is left as it was.
			if (responseCode != 0) {
				response.setStatusCode(responseCode);
				response.setReasonPhrase(cloudStreamInfo.getResponseMessage());
			} else if (StringUtils.isNotEmpty(contentRange) && cloudSync.isRangeDownloadSupported()) {
				response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
			}

			if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo("mfl_CloudStreamHandler", "::handle:sent response; status code " + response.getStatusLine().getStatusCode());
			}

			if (logLevel.value() <= Log.DEBUG) {
				for (final Header aHeader : response.getAllHeaders()) {
					DebugLog.logDebug("mfl_CloudStreamHandler", "::handle:TX Header >> " + aHeader.getName() + ": " + aHeader.getValue());
				}
			}
		} catch (final Exception ex) {
			if (logLevel.value() <= Log.ERROR) {
				DebugLog.logErrorWithThrowable("mfl_CloudStreamHandler", "Trouble with Cloud request", ex);
			}
			// Replaces any stream entity already set; the reason phrase carries the exception
			// message and the body carries its toString.
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			response.setReasonPhrase(ex.getMessage());
			response.setEntity(new StringEntity(ex.toString()));
			response.setHeader(HTTP.CONTENT_TYPE, "text/plain");
		} finally {
			if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo("mfl_CloudStreamHandler", "::handle:Cloud media response took " + (System.currentTimeMillis() - start)
					+ " ms");
			}
		}
	}
}
