package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.util.NetworkUtil;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the video URI info call with one nested bundle per access route (local file, SCS, same
 * access point, HTTP proxy). A route with no usable video URI is stored under its key as null.
 */
public class VideoUriInfoCallHandler implements CallHandler {
	private static final Logger LOG = LoggerFactory.getLogger(VideoUriInfoCallHandler.class);

	@Override
	public final Bundle call(Context serviceContext, String method, Bundle args) {
		LOG.trace("::call: entered");

		// The cursor lives in callParams so that the finally block closes whichever cursor
		// callParams holds when the call exits, including one set by changeToAvailableContents.
		CallParams callParams = new CallParams();
		Bundle result = null;
		try {
			// Get the record of the requested video content ID
			callParams.cursor = ContentUriHelper.queryContentById(
					serviceContext,
					args,
					"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVideoUriInfo.INTENT_ARG_CONTENT_ID",
					3, // video
					new String[] {"dup_id", "device_id", "full_uri",
							"source_media_id", "caption_uri", "caption_index_uri",
							"local_data", "local_caption_path", "local_caption_index_path",
							"caption_type"
					},
					"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVideoUriInfo.NAME");

			// No entry in the CP for this content ID
			if (callParams.cursor == null) {
				LOG.debug("::call: No cursor. Returning null");
				// A missing record, an unknown device or an empty full_uri all return null. Only a
				// missing data model returns an empty bundle, so callers can tell the two outcomes
				// apart.
				return null;
			}

			// DataModel not available
			DeviceDataModel dataModel = DeviceDataModel.getInstance();
			if (dataModel == null) {
				LOG.debug("::call: DataModel not available. Returning empty bundle");
				return new Bundle();
			}

			// Media store references a device which is no longer recognized. This is an error case
			callParams.device = ContentUriHelper.getDeviceFromCursor(callParams.cursor, dataModel);
			if (callParams.device == null) {
				LOG.debug("::call: No device. Returning null");
				return null;
			}

			LOG.debug("ORIGINAL - params.device.getPeerId() :" + callParams.device.getPeerId());
			LOG.debug("ORIGINAL - params.device.getDisplayName() : " + callParams.device.getDisplayName());

			callParams.fullUri = CursorUtils.getString(callParams.cursor, "full_uri");
			// No full_uri for this record
			if (TextUtils.isEmpty(callParams.fullUri)) {
				LOG.debug("::call: Empty FULL_URI column. Returning null.");
				return null;
			}

			callParams.transportType = callParams.device.getTransportType();
			callParams.captionUri = CursorUtils.getStringOrThrow(callParams.cursor, "caption_uri");
			callParams.captionIndexUri = CursorUtils.getStringOrThrow(callParams.cursor,
					"caption_index_uri");
			callParams.captionType = CursorUtils.getStringOrThrow(callParams.cursor,
					"caption_type");

			// set 다른 장치 if needed; the original params stay when no other record is returned
			// This returns the same object when the device is online or no online copy exists. It
			// returns null only when the online copy it picked has an empty full_uri.
			CallParams availableParams = changeToAvailableContents(serviceContext, callParams);
			if (availableParams != null) {
				callParams = availableParams;
			}

			result = new Bundle();

			// ----------------------------------------------------------------
			// Check for local content
			// ----------------------------------------------------------------
			Bundle localBundle = null;
			// Only a positive id yields a local bundle. The local bundle never carries an
			// optimized URI.
			long localId = CursorUtils.getLongOrThrow(callParams.cursor, "local_source_media_id");
			if (localId > 0) {
				Uri localDataUri = ContentUriHelper.mediaStoreUri(3, localId);
				String localCaptionPath = CursorUtils.getStringOrThrow(callParams.cursor, "local_caption_path");
				Uri localCaptionUri = ContentUriHelper.fileUri(localCaptionPath);
				String localCaptionIndexPath = CursorUtils.getStringOrThrow(callParams.cursor,
						"local_caption_index_path");
				Uri localCaptionIndexUri = ContentUriHelper.fileUri(localCaptionIndexPath);

				localBundle = toBundle(localDataUri, localCaptionUri, localCaptionIndexUri, null);
			}

			// ----------------------------------------------------------------
			// 同一APに対応
			// ----------------------------------------------------------------
			Bundle sameApBundle = null;
			if (callParams.transportType == SlinkDeviceTransportType.SLINK && NetworkUtil.isReachableLocally(callParams.device) && !callParams.device
					.hasPhysicalType(SlinkDevicePhysicalType.BLURAY)) {
				// Passing true selects the fixed 720x480 / 1228 profile and adds sameAP=true to
				// the query.
				ProxyParams sameApProxyParams = createProxyParams(callParams.device, true);
				String ip = callParams.device.getLocalIpAddress();
				Uri sameApFullUri = buildSameApUri(callParams.fullUri, ip, null);
				Uri sameApCaptionUri = buildSameApUri(callParams.captionUri, ip, null);
				Uri sameApCaptionIndexUri = buildSameApUri(callParams.captionIndexUri, ip, null);
				// The optimized URI exists only when the device is an HLS or TS server and the
				// local device is known.
				Uri sameApOptimizedFullUri =
						sameApProxyParams == null ? null : buildSameApUri(callParams.fullUri, ip, sameApProxyParams);

				sameApBundle = toBundle(sameApFullUri, sameApCaptionUri, sameApCaptionIndexUri, sameApOptimizedFullUri);
			}

			// ----------------------------------------------------------------
			// ClientServer (NTCL) URIs are only available for SLINK content
			// ----------------------------------------------------------------
			Bundle ntclBundle = null;
			if (callParams.transportType == SlinkDeviceTransportType.SLINK) {
				String peerId = callParams.device.getPeerId();

				// Passing false selects the 320x240 / 300 profile. The optimized SCS URI appends
				// the proxy format to the path, so "v/1" becomes "v/1.m3u8".
				ProxyParams ntclProxyParams = createProxyParams(callParams.device, false);
				ntclBundle = toBundle(buildScsUri(callParams.fullUri, peerId, null),
						buildScsUri(callParams.captionUri, peerId, null),
						buildScsUri(callParams.captionIndexUri, peerId, null),
						ntclProxyParams == null ? null
								: buildScsUri(callParams.fullUri, peerId, ntclProxyParams));
			}

			// ----------------------------------------------------------------
			// Proxy content is only available with SLINK and WEB_STORAGE
			// ----------------------------------------------------------------
			Bundle proxyBundle = null;
			switch (callParams.transportType) {
				case SLINK:
					if (callParams.transportType == SlinkDeviceTransportType.SLINK) {
						String peerId = callParams.device.getPeerId();
						ProxyParams localProxyParams = createProxyParams(callParams.device, false);
						Uri localFullUri = buildProxyUri(callParams.fullUri, peerId, null);
						Uri localCaptionUri = buildProxyUri(callParams.captionUri, peerId, null);
						Uri localCaptionIndexUri = buildProxyUri(callParams.captionIndexUri, peerId, null);

						Uri localOptimizedUri = localProxyParams != null
								? buildProxyUri(callParams.fullUri, peerId, localProxyParams)
								: null;
						proxyBundle =
								toBundle(localFullUri, localCaptionUri, localCaptionIndexUri, localOptimizedUri);
					}
					break;

				case WEB_STORAGE:
					if (callParams.transportType == SlinkDeviceTransportType.WEB_STORAGE) {
						// The caption and caption index get their own type codes and extensions.
						// The video passes null, so it gets no extension.
						String sourceMediaId = CursorUtils
								.getStringOrThrow(callParams.cursor, "source_media_id");
						int callParamsDeviceId = callParams.device.getId();
						Uri localFullUri = buildContentUri(callParams.fullUri, callParamsDeviceId, 3,
								sourceMediaId, null);
						Uri localCaptionUri = buildContentUri(callParams.captionUri, callParamsDeviceId,
								13, sourceMediaId, callParams.captionType);

						// Also return a local URI for the caption index.
						Uri localCaptionIndexUri = buildContentUri(callParams.captionIndexUri, callParamsDeviceId,
								14, sourceMediaId, "idx");
						proxyBundle = toBundle(localFullUri, localCaptionUri, localCaptionIndexUri, null);
					}
					break;

				default:
					// no proxy content
					break;
			}

			// Add the nested bundles to the result bundle using the appropriate key
			result.putBundle("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_HTTP_PROXY_INFO", proxyBundle);
			// scs.
			result.putBundle("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_SCS_INFO", ntclBundle);
			// same ap.
			result.putBundle("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_SAME_ACCESS_POINT_INFO", sameApBundle);
			result.putBundle("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_LOCAL_FILE_INFO", localBundle);

			LOG.trace("::call: local : {}", ObjectUtils.toString(localBundle, null));
			LOG.trace("::call: sameAP : {}", ObjectUtils.toString(sameApBundle, null));
			LOG.trace("::call: scs : {}", ObjectUtils.toString(ntclBundle, null));
			LOG.trace("::call: proxy : {}", ObjectUtils.toString(proxyBundle, null));

			return result;
		} finally {
			if (callParams.cursor != null) {
				callParams.cursor.close();
			}
		}
	}

	@Override
	public final boolean isAsync() {
		return false;
	}

	/**
	 * When the recorded device is offline, this looks up records sharing its dup_id. It switches
	 * to the first one whose device is known and online, overwriting fields of the passed object
	 * in place. captionType is not reread.
	 */
	private static CallParams changeToAvailableContents(Context context, CallParams callParams) {

		boolean hasAvailableDevice = false;

		DeviceDataModel dataModel = DeviceDataModel.getInstance();

		// do/while(false) lets the online check leave the block early with break.
		do {
			if (callParams.device.isOnline()) {
				break;
			}

			LOG.debug("::changeToAvailableContents: device is offline. so, try to search available device having same content.");

			long dupId = CursorUtils.getLongOrThrow(callParams.cursor, "dup_id");
			LOG.debug("::changeToAvailableContents: dup_id : " + dupId);

			Cursor cursor = ContentUriHelper.queryBestContent(
					context,
					dupId,
					3, // video
					new String[] {"dup_id", "device_id", "full_uri",
							"source_media_id", "caption_uri", "caption_index_uri",
							"local_data", "local_caption_path", "local_caption_index_path",
							"caption_type"
					}
			);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					Device device = ContentUriHelper.getDeviceFromCursor(cursor, dataModel);
					// Device no longer recognized
					if (device == null) {
						// In a do/while, continue jumps to the moveToNext() test, so rows with
						// unknown devices are skipped.
						continue;
					}

					if (device.isOnline()) {
						// The new cursor replaces the one in callParams, so the caller's finally
						// closes this one.
						callParams.cursor.close();
						callParams.cursor = cursor;
						callParams.device = device;

						hasAvailableDevice = true;
						LOG.debug("::changeToAvailableContents: Find presence device.");

						LOG.debug("::changeToAvailableContents: NEW - params.device.getPeerId() :" + callParams.device.getPeerId());
						LOG.debug("::changeToAvailableContents: NEW - params.device.getDisplayName() : " + callParams.device.getDisplayName());

						callParams.fullUri = CursorUtils.getString(cursor, "full_uri");
						// No full_uri for this record
						if (TextUtils.isEmpty(callParams.fullUri)) {
							LOG.debug("::changeToAvailableContents: Empty FULL_URI column. Returning null.");
							callParams = null;
							break;
						}

						callParams.transportType = callParams.device.getTransportType();
						callParams.captionUri = CursorUtils.getStringOrThrow(cursor, "caption_uri");
						callParams.captionIndexUri = CursorUtils.getStringOrThrow(cursor,
								"caption_index_uri");
						break;
					}

				} while (cursor.moveToNext());
			}

			if (!hasAvailableDevice) {
				LOG.debug("::changeToAvailableContents: can't search available device having same content with dup id = " + dupId);
				if (cursor != null) {
					cursor.close();
				}
			}
		} while (false);

		return callParams;
	}

	/**
	 * Builds a URI for video content <br>
	 * This uri uses the scs, <br>Use only for SLINK devices
	 *
	 * @param path         The relative path of the content. Required.
	 * @param remotePeerId The peer ID of the device. Required.
	 * @param proxyParams  The proxy params that describe the encoding that is being requested. Optional. If null,
	 *                     no query fields are added.
	 * @return the built URI
	 */
	private static Uri buildScsUri(String path, String remotePeerId, ProxyParams proxyParams) {
		// An empty path gives null, which makes toBundle drop the route. The query is passed
		// through unescaped.
		Uri result = null;
		if (!TextUtils.isEmpty(path)) {

			String query = proxyParams != null ? proxyParams.queryString : null;
			String newPath = appendProxyType(path, proxyParams);

			result = ContentUriHelper.buildNtclUri(remotePeerId, newPath, query);
		}

		return result;
	}

	/**
	 * Builds a URI for video content <br> This uri uses the same ap network,
	 * <br>Use only for SLINK devices
	 *
	 * @param path        The relative path of the content. Required.
	 * @param serverIp    The server ip of the remote device. Required.
	 * @param proxyParams The proxy params that describe the encoding that is being requested. Optional. If null,
	 *                    no query fields are added.
	 * @return the built URI
	 */
	private static Uri buildSameApUri(String path, String serverIp, ProxyParams proxyParams) {
		// Builds an http URI to serverIp on port 16720. An empty path gives null.
		Uri result = null;
		if (!TextUtils.isEmpty(path)) {

			String query = proxyParams != null ? proxyParams.queryString : null;
			String newPath = appendProxyType(path, proxyParams);

			result = ContentUriHelper.buildHttpUri(serverIp, newPath, query);
		}

		return result;
	}

	/**
	 * Builds a URI for video content stored in Web Storage, and available via a local proxy HTTP server <br>Use for
	 * Web Storage
	 *
	 * @param fullUri           The full URI from the media store
	 * @param deviceId          The device ID that stores this content
	 * @param type              The content type (VIDEO, etc)
	 * @param sourceMediaId     The source media ID for the content in the device
	 * @param extension         The file extension, without a ".".
	 *                          example "idx" for caption index. null for the video
	 * @return The new URI
	 */
	private static Uri buildContentUri(String fullUri, int deviceId, int type,
			String sourceMediaId, String extension) {
		Uri result = null;
		// An empty fullUri gives null, and so does a proxy server that is missing or not yet
		// accepting.
		if (!TextUtils.isEmpty(fullUri)) {
			result =
					ContentUriHelper.buildWebStorageUri(deviceId, type, fullUri, sourceMediaId, extension);
		}
		return result;
	}

	/**
	 * Builds a URI for video content served by the local proxy server
	 * <br>Use for SLINK
	 *
	 * @param path         The relative path of the content. Required.
	 * @param remotePeerId The peer ID of the device. Required.
	 * @param proxyParams  The proxy params that describe the encoding that is being requested. Optional. If null,
	 *                     no query fields are added.
	 * @return the built URI
	 */
	private static Uri buildProxyUri(String path, String remotePeerId, ProxyParams proxyParams) {
		Uri result = null;
		if (!TextUtils.isEmpty(path)) {

			// Without params the query is "". With format "ts" it becomes "proxy.ts?type=TS&...".
			// Unlike the SCS and same-AP builders, the path gets no format suffix here.
			String query = proxyParams == null ? "" : "proxy." + proxyParams.format + "?" + proxyParams.queryString;

			result = ContentUriHelper.buildProxyUri(remotePeerId, path, query);
		}

		return result;
	}

	/**
	 * Returns null when fullUri is null, so a route without a video URI reads as absent. The other
	 * entries may be null inside a non-null bundle.
	 */
	private static Bundle toBundle(Uri fullUri, Uri captionUri, Uri captionIndexUri,
			Uri optimizedFullUri) {
		Bundle result = null;

		// If there is no full URI, there is no bundle
		if (fullUri != null) {
			result = new Bundle();
			result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_VIDEO_URI", fullUri);
			result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_CAPTION_URI", captionUri);
			result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_CAPTION_INDEX_URI", captionIndexUri);
			result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_OPTIMIZED_VIDEO_URI", optimizedFullUri);
		}

		return result;
	}

	private static String appendProxyType(String path, ProxyParams proxyParams) {
		// With format "ts", "videos/7" becomes "videos/7.ts"; with null params the path is
		// unchanged.
		return (proxyParams != null) ? path + "." + proxyParams.format : path;
	}

	/**
	 * Returns null when the data model or local device is missing, or when the connected device is
	 * neither an HLS nor a TS server. HLS takes precedence when both apply.
	 */
	private static ProxyParams createProxyParams(Device connectedDevice, boolean type) {
		ProxyParams result = null;
		String bitrate;
		String format;
		String resolution;
		String connectedDeviceType;
		String deviceType = "";

		DeviceDataModel dataModel = DeviceDataModel.getInstance();

		Device targetDevice = dataModel == null ? null : dataModel.getLocalDevice();
		if (targetDevice != null) {
			ProxyParams proxyParams = new ProxyParams();

			if (connectedDevice.isHlsServer()) {
				format = "m3u8";
				connectedDeviceType = "HLS";
			} else if (connectedDevice.isTsServer()) {
				format = "ts";
				connectedDeviceType = "TS";
			} else {
				return result;
			}

			if (type) {
				resolution = "720x480";
				bitrate = "1228";
			} else {
				SlinkNetworkMode localInfo = targetDevice.getNetworkMode();
				SlinkNetworkMode connectdDeviceInfo = connectedDevice.getNetworkMode();

				boolean result1;
				boolean resultConnect;
				resultConnect = connectedDevice.hasPhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE)
						|| connectedDevice.hasPhysicalType(SlinkDevicePhysicalType.DEVICE_TAB);

				//local(target)=Wifi(O)/Mobile있으면 all 가능.
				//connect=Phone/Tablet이면 wifi 사용시 all 가능.
				if ((localInfo == SlinkNetworkMode.WIFI || localInfo == SlinkNetworkMode.MOBILE_LTE) &&
						(!resultConnect || connectdDeviceInfo == SlinkNetworkMode.WIFI)) {

					result1 = true;
				} else {
					result1 = false;
				}
				LOG.debug("::isGoodNetworkCondition: result = " + result1);
				resolution = result1 ? "320x240" : "320x240";
				bitrate = result1 ? "300" : "300";
			}

			// An HLS example: "type=HLS&resolution=320x240&bitrate=300", then "&sameAP=true" for
			// same-AP, then "&peerId=" plus the local device's peer ID.
			String queryString = deviceType + "type=" + connectedDeviceType + "&resolution=" + resolution + "&bitrate=" + bitrate;

			if (type) {
				queryString += "&sameAP=true";
			}

			// This is the local device's peer ID, not the connected device's.
			String peerId = targetDevice.getPeerId();
			queryString += "&peerId=" + peerId;

			proxyParams.queryString = queryString;
			proxyParams.format = format;

			result = proxyParams;
		}

		return result;
	}

	private static final class CallParams {
		public Cursor cursor;
		public Device device;
		public SlinkDeviceTransportType transportType;
		public String fullUri;
		public String captionUri;
		public String captionIndexUri;
		public String captionType;
	}

	private static final class ProxyParams {
		public String format;
		public String queryString;
	}
}
