/*
 * Passes a device name and an imei from the extras to UserPortalManager.updateUserDeviceName and
 * returns its boolean under method_result.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.services.UserPortalManager;

/** UpdateUserDeviceName: stores the name of the device with the given imei on the user portal. */
public final class DeviceNameCallHandler implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		// The SDK sends both extras under the older SamsungLinkMediaStore names.
		final String name = extras == null ? null : extras.getString("com.samsung.android.sdk.samsunglink.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_NAME");
		final String imei = extras == null ? null : extras.getString("com.samsung.android.sdk.samsunglink.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_IMEI");
		final Bundle result = new Bundle();
		// A fresh bundle on each call; true or false is whatever the portal update returned.
		result.putBoolean("method_result", UserPortalManager.getInstance(context).updateUserDeviceName(name, imei));
		return result;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
