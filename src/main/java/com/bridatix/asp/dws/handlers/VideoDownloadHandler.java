/*
 * Chooses what a video download request serves for the inherited download handling. The last
 * segment of the request path is an encrypted file path. With query type=TS and a ".ts" ending,
 * the path without that suffix is decrypted, and the file is streamed through the video transcoder
 * at the requested resolution, bitrate and seek time. Otherwise the decrypted path is served as a
 * plain FileSource. TranscodedVideoStream wraps the transcoder's stream as a DownloadSource with
 * an MPEG transport stream MIME type and a duration header looked up in MediaStore.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.media.videotranscoder.TranscodedVideoInputStream;
import com.bridatix.asp.media.videotranscoder.VideoTranscodingManager;
import com.sec.pcw.service.device.DeviceInfo;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;

public final class VideoDownloadHandler
		extends BaseDownloadHandler {

	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

	@Override
	protected final DownloadSource openSource(final HttpRequest httpRequest, final Device device) throws IllegalArgumentException, IOException {
		DownloadSource source;

		final Uri requestUri = Uri.parse(httpRequest.getRequestLine().getUri());
		final String encryptedPath = requestUri.getLastPathSegment();
		final String operation = requestUri.getQueryParameter("type");

		// Both conditions are needed. A ".ts" segment without type=TS is decrypted whole, suffix
		// included, and served as a plain file.
		if ("TS".equals(operation) && encryptedPath.endsWith(".ts")) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_DownloadHandler", "::getDownloadContext: Transcoded video file requested");
			}

			ServiceRegistry.getService(VideoTranscodingManager.class);
			// When transcoding is unavailable, the request fails with IllegalArgumentException
			// before anything is decrypted.
			if (!VideoTranscodingManager.isAvailable()) {
				throw new IllegalArgumentException("Video transcoding is not supported");
			}

			// Drops the three characters of ".ts" before decrypting; for example "abc.ts" becomes
			// "abc".
			final String encodedPath = encryptedPath.substring(0, encryptedPath.length() - 3);
			final String decryptedPath = DeviceInfo.decryptString(encodedPath);
			final int seekTime = getSeekTimeFromRequest(httpRequest);
			source = openTranscodedFile(requestUri, decryptedPath, seekTime, device);

		} else {
			final String fsPath = DeviceInfo.decryptString(encryptedPath);
			source = new FileSource(fsPath);
		}

		return source;
	}

	/**
	 * Reads the X-ASP-SEEK-TIME header as an integer. A missing header or a non-numeric value
	 * gives 0; for example "abc" logs a warning and returns 0.
	 */
	private static int getSeekTimeFromRequest(final HttpRequest request) {
		int seekTime = 0;

		if (request != null) {
			Header seekTimeHeader = request.getFirstHeader("X-ASP-SEEK-TIME");
			if (seekTimeHeader != null) {
				String seekTimeString = seekTimeHeader.getValue();
				if (seekTimeString != null) {
					try {
						seekTime = Integer.parseInt(seekTimeString);
					} catch (NumberFormatException e) {
						if (logLevel.value() <= Log.WARN) {
							DebugLog.logWarning("mfl_DownloadHandler",
									"::getSeekTimeFromRequest: Could not parse integer seek time from X-ASP-SEEK-TIME header. Header value=" + seekTimeString);
						}
					}
				}
			}
		}

		return seekTime;
	}

	/**
	 * Checks in order that the file exists, then reads the optional bitrate, then requires a valid
	 * resolution, and only then opens the transcoder stream. A missing file throws
	 * FileNotFoundException, and a bad resolution or a failed transcode throws
	 * IllegalArgumentException.
	 */
	private static DownloadSource openTranscodedFile(final Uri uri, final String fsPath, final int seekTime, final Device device)
			throws IllegalArgumentException, FileNotFoundException {
		File file = new File(fsPath);
		if (!file.exists()) {
			if (logLevel.value() <= Log.WARN) {
				DebugLog.logWarning("mfl_DownloadHandler", " " + file.getAbsolutePath() + " does not exist");
			}

			throw new FileNotFoundException();
		}

		// openStream receives -1 when the bitrate parameter is missing or malformed.
		int targetBitrate = -1;
		final String absolutePath = file.getAbsolutePath();

		String resolutionParam = uri.getQueryParameter("resolution");
		Point resolution = parseResolution(resolutionParam);

		String bitrateParam = uri.getQueryParameter("bitrate");
		if (bitrateParam == null) {
			if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo("mfl_DownloadHandler", "::getTranscodedVideoFileContext: No bitrate query param found, using default bitrate for resolution");
			}
		} else {
			try {
				// For example, bitrate=1500 gives 1500000.
				targetBitrate = Integer.parseInt(bitrateParam) * 1000; // bitrate is given in kbps, convert to bps
			} catch (NumberFormatException nfe) {
				if (logLevel.value() <= Log.WARN) {
					DebugLog.logWarning(
							"mfl_DownloadHandler",
							"::getTranscodedVideoFileContext: Malformed bitrate query paramter for transcoded video request. Using default bitrate for resolution. - bitrateParam="
									+ bitrateParam + " uri=" + uri + " decrypted path=" + fsPath);
				}
			}
		}

		// Resolution is mandatory, unlike bitrate, so a missing or malformed value rejects the
		// request.
		if (resolution == null) {
			final String msg = "::getTranscodedVideoFileContext: Malformed resolution query paramter for transcoded video request - resolutionParam=" + resolutionParam + " uri=" +
					uri
					+ " decrypted path=" + fsPath;
			if (logLevel.value() <= Log.WARN) {
				DebugLog.logWarning("mfl_DownloadHandler", msg);
			}
			throw new IllegalArgumentException(msg);
		}

		final VideoTranscodingManager videoTranscodingManager = ServiceRegistry.getService(VideoTranscodingManager.class);
		final VideoTranscodingManager.OpenStreamResult openStreamResult =
				videoTranscodingManager.openStream(absolutePath, resolution.x, resolution.y, targetBitrate, seekTime, device);
		// Only OK returns a source, and TRANSCODER_BUSY throws ServiceUnavailableException. Every
		// other error falls through to the IllegalArgumentException below.
		switch (openStreamResult.error) {
			case OK:
				return new TranscodedVideoStream(openStreamResult.stream, absolutePath);
			case TRANSCODER_BUSY:
				throw new ServiceUnavailableException();
		}

		final String msg = "::getTranscodedVideoFileContext: Could not transcode source file - error=" + openStreamResult.error + " resolutionParam=" + resolutionParam +
				" bitrateParam=" + bitrateParam + " uri=" + uri + " decrypted path=" + fsPath;
		if (logLevel.value() <= Log.INFO) {
			DebugLog.logInfo("mfl_DownloadHandler", msg);
		}
		throw new IllegalArgumentException(msg);
	}

	/**
	 * Splits on lowercase "x" with limit -1, so trailing empty parts are kept. "1280x720" gives
	 * Point(1280, 720), while "1280x" fails to parse and "1280X720" has only one part; both return
	 * null.
	 */
	private static Point parseResolution(final String resolutionParam) {
		if (resolutionParam != null) {
			String[] args = resolutionParam.split("x", -1);
			if (args.length == 2) {
				try {
					int targetWidth = Integer.parseInt(args[0]);
					int targetHeight = Integer.parseInt(args[1]);
					return new Point(targetWidth, targetHeight);
				} catch (NumberFormatException nfe) {
					// error handled by returning null
				}
			}
		}
		return null;
	}

	@Override
	protected final String getLogTag() {
		return "mfl_DownloadHandler";
	}

	/**
	 * Once openStream hands out the stream, close() no longer closes it, so whoever received the
	 * stream owns it. If the stream was never opened, close() releases it.
	 */
	private static final class TranscodedVideoStream
			implements DownloadSource {

		private final TranscodedVideoInputStream transcodedStream;
		private final String durationText;
		private final String label;
		private final String[] durationColumns = {MediaStore.Video.VideoColumns.DURATION};
		private final String selectionClause = MediaStore.MediaColumns.DATA + "=?"; // lone argument will be an absolute path to the file
		private boolean closeOnRelease = true;

		public TranscodedVideoStream(final TranscodedVideoInputStream stream, final String fsPath) {
			transcodedStream = stream;
			label = "Transcoded file: " + fsPath;
			// The duration is looked up once, when the source is built.
			durationText = queryDuration(fsPath);
		}

		@Override
		public InputStream openStream() throws IOException {
			closeOnRelease = false;
			return transcodedStream;
		}

		@Override
		public long getLength() throws IOException {
			// The length is what the transcoder reports as available at the moment of the call,
			// not the size of the source file.
			return transcodedStream.getBytesAvailable();
		}

		@Override
		public final String getMimeType() {
			return "video/mp2t";
		}

		@Override
		public final String getPath() {
			return label;
		}

		@Override
		public final Iterable<Pair<String, String>> getExtraHeaders() {
			// Returns null rather than an empty list when no duration was found.
			ArrayList<Pair<String, String>> headers = null;

			if (durationText != null) {
				headers = new ArrayList<Pair<String, String>>();
				headers.add(new Pair<String, String>("X-ASP-DURATION-TIME", durationText));
			}

			return headers;
		}

		@Override
		public void close() {
			if (closeOnRelease) {
				IOUtils.closeQuietly(transcodedStream);
			}
		}

		/**
		 * Returns the DURATION column of the first Files row whose DATA equals the absolute path,
		 * as text. It returns null when the path is null, the cursor is null or no row matches.
		 */
		private String queryDuration(final String fsPath) {
			Cursor cursor = null;
			String duration = null;
			if (fsPath == null) {
				if (logLevel.value() <= Log.ERROR) {
					DebugLog.logError("mfl_DownloadHandler", "::getDurationForPath: Null sourcePath. Returning null duration");
				}
			} else {
				final String[] selectionValues = {new File(fsPath).getAbsolutePath()};
				ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
				try {
					cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), durationColumns, selectionClause, selectionValues, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							if (cursor.getCount() > 1 && logLevel.value() <= Log.ERROR) {
								DebugLog.logError("mfl_DownloadHandler", "::getDurationForPath: Found more than 1 file for path, returning first duration. Path=" + fsPath);
							}
							duration = cursor.getString(0);
						} else {
							if (logLevel.value() <= Log.WARN) {
								DebugLog.logWarning("mfl_DownloadHandler", "::getDurationForPath: Returning null duration. Couldn't find file for path=" + fsPath);
							}
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			return duration;
		}
	}
}
