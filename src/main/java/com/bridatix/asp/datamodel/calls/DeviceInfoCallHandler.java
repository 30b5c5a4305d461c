/*
 * Runs a device command given in the extras and returns the JSON response as a string. shutdown
 * and remotewakeup commands are PUT directly to the device, and remotewakeup also saves the on/off
 * flag. Wearables are answered locally when this device is their host, and otherwise through a GET
 * to the host device. All other devices get a plain GET. Any exception is logged and yields a null
 * result string.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.NtsUtils;
import com.samsung.android.sdk.samsung.wearable.WearableDeviceManager;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.service.device.DeviceInfo;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfoCallHandler implements CallHandler {

	private static final Logger logger = LoggerFactory.getLogger(DeviceInfoCallHandler.class);

	@Override
	public boolean isAsync() {
		return false;
	}

	@Override
	public Bundle call(final Context context, final String method, final Bundle extras) {
		logger.trace("::call: entered");
		// A missing device id reads as 0 from getLong, and the id is narrowed to int for the
		// lookup.
		final long deviceId = extras.getLong("INTENT_ARG_DEVICE_ID");
		final String type = extras.getString("INTENT_ARG_DEVICE_CMD");
		final DeviceDataModel dataModel = DeviceDataModel.getInstance();
		final Device device = dataModel.getDeviceById((int) deviceId);

		JSONObject jsonResponse = null;
		try {
			// startsWith matching lets the command carry a suffix, which is appended unchanged to
			// the request path.
			if (StringUtils.startsWith(type, "shutdown")) {
				jsonResponse = NtsUtils.getInstance().put(device, "api/pCloud/device/" +  type, new JSONObject());
			} else if (StringUtils.startsWith(type, "remotewakeup")) {
				jsonResponse = NtsUtils.getInstance().put(device, "api/pCloud/device/" +  type, new JSONObject());
				// Example: a command of remotewakeup/on sets the flag to true because
				// containsIgnoreCase matches ON in any case.
				device.setRemoteWakeup(StringUtils.containsIgnoreCase(type, "ON"));
			    device.save();
			} else if (device.hasTransportType(SlinkDeviceTransportType.WEARABLE)) {
				// When the local device hosts the wearable, its status is read from
				// WearableDeviceManager without any network request.
				if (dataModel.getLocalDevice().getPeerId().equals(device.getHostPeerId())) {
					final Device wearableDevice = WearableDeviceManager.getInstance(context.getApplicationContext()).getWearableDevice(device.getDeviceUniqueId());
					if (wearableDevice != null) {
						jsonResponse = DeviceInfo.getDeviceStatus(wearableDevice);
					}
				} else {
					final Device hostDevice = dataModel.getDeviceByUuid(device.getHostPeerId());
					// Colons are stripped from the unique id before it goes into the query string.
					String uniqueId = StringUtils.remove(device.getDeviceUniqueId(), ":");
					// The millisecond timestamp parameter makes each GET URL unique.
					jsonResponse = NtsUtils.getInstance().get(hostDevice, "api/pCloud/device/" + type + "?_=" + System.currentTimeMillis() + "&uniqueId=" + uniqueId);

					// Set network status off when the response has no network status
					if (!jsonResponse.has("networkStatus")) {
						device.setNetworkMode(SlinkNetworkMode.OFF);
						device.save();
					}
				}
			} else {
                jsonResponse = NtsUtils.getInstance().get(device, "api/pCloud/device/" +  type + "?_=" + System.currentTimeMillis());
			}
		} catch (Exception e) {
			logger.error("Error getting device info", e);
		}
		
		final Bundle results = new Bundle();
		// The Bundle is always returned; a failed or skipped request leaves the value null.
		results.putString("method_result_str", (jsonResponse == null ? null : jsonResponse.toString()));
		return results;
	}
}
