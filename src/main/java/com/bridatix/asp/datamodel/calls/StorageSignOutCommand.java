/*
 * Parses the method as a device id, looks that device up in DeviceDataModel and hands a matching
 * web-storage device to StorageSignInOutHelper.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.ui.StorageSignInOutHelper;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SignOutOfStorageService: the method is the decimal id of the web-storage device to sign out of
 * (the helper works on that device: plugin reset, storage logout, device removal). Ids of unknown
 * devices or of devices that are not web storage are ignored.
 */
public final class StorageSignOutCommand implements CallHandler {
	private static final Logger LOG = LoggerFactory.getLogger(StorageSignOutCommand.class);

	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		final long deviceId;
		try {
			// The id comes from the method name, not the extras: "42" gives 42, while "abc" fails.
			deviceId = Long.parseLong(method);
		} catch (NumberFormatException e) {
			// A non-numeric method becomes an IllegalArgumentException that keeps the parse error
			// as its cause, so the caller sees a bad argument.
			throw new IllegalArgumentException("Invalid storage device id " + method, e);
		}
		final Device device = DeviceDataModel.getInstance().getDeviceById(deviceId);
		// getTransportType must equal WEB_STORAGE exactly, unlike ThreeBoxSupportCall, which tests
		// hasTransportType.
		if (device == null || device.getTransportType() != SlinkDeviceTransportType.WEB_STORAGE) {
			LOG.warn("No web storage device with id {}", deviceId);
		} else {
			new StorageSignInOutHelper(context).signOutOfStorageService(device);
		}
		// Null in every case, so the caller cannot tell an ignored id from a sign-out.
		return null;
	}

	@Override
	public final boolean isAsync() {
		return true;
	}
}
