/*
 * Static helpers the call handlers use to fetch media rows and turn them into URIs. The query
 * methods read the app media store's files table, filtered by ID or duplicate ID plus media type,
 * and return a cursor already on its first row, or null. The URI builders either compose scheme,
 * host, fixed port, path and query directly, or delegate to the registered streaming proxy server.
 * Callers own and must close any cursor returned.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.MediaStreamingProxyServer;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentUriHelper {
	private static final Logger LOG = LoggerFactory.getLogger(ContentUriHelper.class);

	/**
	 * Resolves the device_id column of the cursor's current row, so the cursor must already be
	 * positioned on a row.
	 */
	static Device getDeviceFromCursor(Cursor cursor, DeviceDataModel deviceDataModel) {
		return deviceDataModel.getDeviceById(CursorUtils.getIntOrThrow(cursor, "device_id"));
	}

	static Cursor queryContentById(Context context, Bundle args, String argId,
			int mediaType, String[] projection, String callId) {
		// A missing key is treated as a caller error and throws, rather than falling back to the 0
		// that getLong returns for absent keys.
		if (!args.containsKey(argId)) {
			throw new IllegalArgumentException(callId + " requires the extra: " + argId);
		}
		long id = args.getLong(argId);
		LOG.trace("::getContentRecord: Content ID {} requested", id);

		String[] whereArgs = new String[]{Long.toString(id), Integer.toString(mediaType)};
		String where = "_id=? AND media_type=?";
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(ASPMediaStore.Files.CONTENT_URI, projection, where, whereArgs, null);
		// A failed query and an empty result both collapse to null, closing any cursor that was
		// opened, so a non-null return always has a current row.
		if (cursor == null || !cursor.moveToFirst()) {
			LOG.debug("::getContentRecord: failed to find content with ID {}", id);
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return cursor;
	}

	static Cursor queryBestContent(Context context, long dupId, int mediaType, String[] projection) {
		LOG.trace("::getBestContentRecord: Content ID {} requested", dupId);
		String[] whereArgs = new String[]{Long.toString(dupId), Integer.toString(mediaType)};
		// Several rows may share a dup_id; the cursor starts at the first and callers may step
		// through the rest.
		String where = "dup_id=? AND media_type=?";
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(ASPMediaStore.Files.CONTENT_URI, projection, where, whereArgs, null);
		if (cursor == null || !cursor.moveToFirst()) {
			LOG.debug("::getBestContentRecord: failed to find content with ID {}", dupId);
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return cursor;
	}

	static Uri buildHttpUri(String authority, String path, String query) {
		String scheme = "http";
		int port = 16720;
		return buildUri(scheme, authority, port, path, query);
	}

	static Uri buildNtclUri(String authority, String path, String query) {
		String scheme = "ntcl";
		int port = 8080;
		return buildUri(scheme, authority, port, path, query);
	}

	private static Uri buildUri(String scheme, String authority, int port, String path,
			String query) {
		// The port is appended to the host, so authority "host" given to the http builder becomes
		// "host:16720". The encoded setters take path and query as given, without escaping them.
		authority = authority + ":";
		authority = authority + Integer.toString(port);

		return new Uri.Builder()
				.scheme(scheme)
				.encodedAuthority(authority)
				.encodedPath(path)
				.encodedQuery(query)
				.build();
	}

	/**
	 * 음. WebStorage 에 대한 Proxy URL 은 사실 cloudstream 이라 해야할 것 같은디...
	 */
	static Uri buildWebStorageUri(int deviceId, int type, String rootContentUrl, String fileId,
			String ext) {
		// Returns null instead of a URI whenever the proxy server is not registered or not yet
		// accepting.
		MediaStreamingProxyServer proxyServer = getProxyServer();
		if (proxyServer == null) {
			return null;
		}

		String buildCloudStreamUrl =
				proxyServer.buildCloudStreamUrl(String.valueOf(deviceId), type, rootContentUrl,
						fileId, ext);

		return Uri.parse(buildCloudStreamUrl);
	}

	static Uri buildProxyUri(String remotePeerId, String path, String query) {
		MediaStreamingProxyServer proxyServer = getProxyServer();
		if (proxyServer == null) {
			return null;
		}

		String buildNtsUrl = proxyServer.buildNtsStreamUrl(remotePeerId, path, query);

		return Uri.parse(buildNtsUrl);
	}

	private static MediaStreamingProxyServer getProxyServer() {
		MediaStreamingProxyServer proxyServer =
				ServiceRegistry.getService(MediaStreamingProxyServer.class);

		if (proxyServer == null) {
			LOG.debug(
					"::buildWebStorageProxyUri: MediaStreamingProxyServer does not exist yet. Returning null");
			return null;
		}

		// A registered server that is not accepting connections is handled the same way as an
		// absent one.
		if (!proxyServer.isAccepting()) {
			LOG.debug(
					"::buildWebStorageProxyUri: MediaStreamingProxyServer exists, but is not ready. Returning null");
			return null;
		}

		return proxyServer;
	}

	public static Uri fileUri(String path) {
		// Null or empty paths yield null instead of a file URI.
		return TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path));
	}

	public static Uri mediaStoreUri(int mediaType, long id) {
		Uri baseUri = null;
		switch (mediaType) {
			case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
				baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			// Any other media type leaves the base URI null, so the method returns null.
			default:
				break;
		}

		// Creates the final URI from the content type URI and the ID
		Uri result = null;
		// Zero or negative IDs also give null; a video with ID 42 becomes the external video
		// content URI with 42 appended as its last path segment.
		if (baseUri != null && id > 0) {
			Uri.Builder builder = baseUri.buildUpon();
			String idString = String.valueOf(id);
			builder.appendPath(idString);
			result = builder.build();
		}

		return result;
	}
}
