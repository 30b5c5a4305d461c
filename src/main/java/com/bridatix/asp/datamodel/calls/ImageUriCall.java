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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the image URI info call synchronously for one content row. If that row's device is
 * offline, it may answer for another online device holding the same content.
 */
public class ImageUriCall implements CallHandler {
	private static final Logger log = LoggerFactory.getLogger(ImageUriCall.class);

	/**
	 * Struct used only to pass parameters internally
	 */
	private static final class CallParams {
		/**
		 * This may be replaced by the cursor from the same-content search. Whichever cursor is
		 * held at the end is the one closed in call().
		 */
		public Cursor cursor;
		public Device device;
		public String fullUri;
		public SlinkDeviceTransportType transportType;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}

	/**
	 * Returns a Bundle with the following fields:
	 * <ul>
	 * <li>{@link SlinkMediaStore.CallMethods.GetImageUriInfo#KEY_RESULT_HTTP_PROXY_URI KEY_RESULT_HTTP_PROXY_URI}
	 * <li>{@link SlinkMediaStore.CallMethods.GetImageUriInfo#KEY_RESULT_SCS_URI KEY_RESULT_SCS_URI}
	 * <li>{@link SlinkMediaStore.CallMethods.GetImageUriInfo#KEY_RESULT_SAME_ACCESS_POINT_URI KEY_RESULT_SAME_ACCESS_POINT_URI}
	 * <li>{@link SlinkMediaStore.CallMethods.GetImageUriInfo#KEY_RESULT_LOCAL_FILE_URI KEY_RESULT_LOCAL_FILE_URI}
	 * </ul>
	 *
	 * @return Returns null if no cursor was found, Bundle with no entries if data model was not available, or
	 * Bundle with the entries specified above if information was found.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		log.trace("::call: entered");
		Bundle result = null;

		CallParams params = new CallParams();

		try {
			// Extract the intent args
			params.cursor = ContentUriHelper.queryContentById(context, extras,
					"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetImageUriInfo.INTENT_ARG_CONTENT_ID", 1,
					new String[] { "dup_id", "device_id", "full_uri",
							"source_media_id", "local_source_media_id" },
					"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetImageUriInfo.NAME");
			// A missing content row gives null. This is distinct from the empty bundle returned
			// when the data model is absent.
			if (params.cursor == null) {
				log.debug("::call: No cursor. Returning null");
				return null;
			}

			// Get the device
			DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
			// Callers can tell "data model not ready" (empty bundle) from "content or device not
			// found" (null).
			if (deviceDataModel == null) {
				log.debug("::call: DataModel not available. Returning empty bundle");
				result = new Bundle();
				return result;
			}
			params.device = ContentUriHelper.getDeviceFromCursor(params.cursor, deviceDataModel);
			if (params.device == null) {
				log.debug("::call: No device. Returning null");
				return null;
			}

			log.debug("ORIGINAL - params.device.getPeerId() :" + params.device.getPeerId());
			log.debug("ORIGINAL - params.device.getDisplayName() :" + params.device.getName());

			// Get the full uri
			params.fullUri = CursorUtils.getString(params.cursor, "full_uri");
			if (TextUtils.isEmpty(params.fullUri)) {
				log.debug("::call: Empty FULL_URI column. Returning null.");
				return null;
			}
			params.transportType = params.device.getTransportType();

			// The helper updates params in place. It returns either that same object or null, so
			// the assignment only matters for the non-null case.
			CallParams availableParams = switchToAvailableSource(context, params);
			if (availableParams != null) {
				params = availableParams;
			}
			result = new Bundle();

			// Build the proxy uri for the transport type being used
			Uri httpProxyUri = null;
			// Only SLINK and WEB_STORAGE devices get a proxy URI. Any other transport type leaves
			// it null, but the key is still written.
			switch (params.transportType) {
				case SLINK:
					if (params.transportType == SlinkDeviceTransportType.SLINK) {
						httpProxyUri = ContentUriHelper.buildProxyUri(params.device.getPeerId(), params.fullUri, null);
					}
					break;
				case WEB_STORAGE:
					if (params.transportType == SlinkDeviceTransportType.WEB_STORAGE) {
						// Get the source media id and pass in as value for upper level handler
						final String srcId = CursorUtils.getStringOrThrow(params.cursor, "source_media_id");
						httpProxyUri = ContentUriHelper.buildWebStorageUri(params.device.getId(), 1,
								params.fullUri, srcId, null);
					}
					break;
				default:
					break;
			}

			// Each of the four keys is put even when its value is null, so a successful result
			// always carries all four.
			result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetImageUriInfo.KEY_RESULT_HTTP_PROXY_URI",
					httpProxyUri);

			// Save SCS URL
			Uri scsUri = null;
			if (params.transportType == SlinkDeviceTransportType.SLINK) {
				scsUri = ContentUriHelper.buildNtclUri(params.device.getPeerId(), params.fullUri, null);
			}
			result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetImageUriInfo.KEY_RESULT_SCS_URI",
					scsUri);

			// Save http url to device if reachable locally and not via a BluRay
			Uri httpUri = null;
			// A direct HTTP URI is built only for SLINK devices on the same local network, and
			// never for a Blu-ray device.
			if (params.transportType == SlinkDeviceTransportType.SLINK && NetworkUtil.isReachableLocally(params.device)
					&& !params.device.hasPhysicalType(SlinkDevicePhysicalType.BLURAY)) {
				httpUri = ContentUriHelper.buildHttpUri(params.device.getLocalIpAddress(), params.fullUri, null);
			}
			result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetImageUriInfo.KEY_RESULT_SAME_ACCESS_POINT_URI",
					httpUri);

			// Populate local uri for UHD viewer which can access local files directly
			result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetImageUriInfo.KEY_RESULT_LOCAL_FILE_URI",
					ContentUriHelper.mediaStoreUri(1, CursorUtils.getLongOrThrow(params.cursor, "local_source_media_id")));

			return result;
		} finally {
			// Runs on every exit path, including the early null and empty-bundle returns.
			if (params.cursor != null) {
				params.cursor.close();
			}
		}
	}

	/**
	 * Runs only when the current device is offline. It searches rows sharing the row's dup_id and
	 * takes the first whose device is online, overwriting cursor, device, full URI and transport
	 * type. If that row's full_uri is empty it returns null. If no online device is found, params
	 * come back unchanged.
	 */
	private static CallParams switchToAvailableSource(Context context, CallParams params) {
		boolean searchSameContentFlag = true;

		DeviceDataModel dataModel = DeviceDataModel.getInstance();
		if (!params.device.isOnline()) {
			log.debug("::changeToAvailableContents: device is offline. so, try to search available device having same content.");

			// Get DupID
			long DupId = CursorUtils.getLongOrThrow(params.cursor, "dup_id");

			Cursor cursor = ContentUriHelper.queryBestContent(context, DupId, 1, new String[] { "dup_id",
					"device_id", "full_uri", "source_media_id",
					"local_source_media_id" });

			log.debug("::changeToAvailableContents: dup_id : " + DupId);

			// The loop stops at the first online device, so the order of rows from
			// queryBestContent decides which copy is used.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// Get best device
					Device device = ContentUriHelper.getDeviceFromCursor(cursor, dataModel);
					if (device != null) {
						if (device.isOnline()) {
							// set new cursor and device
							params.cursor.close();
							params.cursor = cursor;
							params.device = device;
							log.debug("::changeToAvailableContents: Find presence device.");

							log.debug("::changeToAvailableContents: NEW - params.device.getPeerId() :" + params.device.getPeerId());
							log.debug("::changeToAvailableContents: NEW - params.device.getDisplayName() : " + params.device.getName());
							// Get the new full uri
							params.fullUri = CursorUtils.getString(params.cursor, "full_uri");
							if (TextUtils.isEmpty(params.fullUri)) {
								log.debug("::changeToAvailableContents: Empty FULL_URI column. Returning null.");
								return null;
							}
							params.transportType = params.device.getTransportType();
							searchSameContentFlag = false;
							break;
						}
					}
				} while (cursor.moveToNext());
			}

			if (searchSameContentFlag) {
				log.debug("::changeToAvailableContents: can't search available device having same content with dup id = " + DupId);
				if (cursor != null) {
					cursor.close();
				}
			}

		} else {
			searchSameContentFlag = false;
		}

		// TODO : if device is still offline, should throwing streaming failure exception?

		return params;
	}

}
