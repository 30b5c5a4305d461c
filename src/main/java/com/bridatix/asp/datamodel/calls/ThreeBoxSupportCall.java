/*
 * Looks up the source and target ids from the extras and runs the two devices through isSupported,
 * returning the outcome under method_result.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

/**
 * Is3boxSupported (sent under its older name, with the device ids under older extra names): whether
 * files of the source device can be sent to the target device, by the rules the send-to screen
 * applies. Local on either side is a plain upload or download; between two remote devices both
 * must support three-box transfer, a web storage takes part only with a remote-wakeable device,
 * and never two web storages. An unknown device gives false.
 */
public final class ThreeBoxSupportCall implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		final DeviceDataModel model = DeviceDataModel.getInstance();
		// getLong gives 0 for a missing key, and an id that matches no device yields null here.
		final Device source = model.getDeviceById(extras.getLong("com.samsung.android.sdk.samsunglink.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_SOURCE_DEVICE_ID"));
		final Device target = model.getDeviceById(extras.getLong("com.samsung.android.sdk.samsunglink.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_TARGET_DEVICE_ID"));
		final Bundle result = new Bundle();
		// The null checks come first, so isSupported always receives two devices.
		result.putBoolean("method_result", source != null && target != null && isSupported(source, target));
		return result;
	}

	/**
	 * Order matters: a local device on either side short-circuits every other test, and a
	 * web-storage source is settled before the source's own three-box flag is read.
	 */
	private static boolean isSupported(Device source, Device target) {
		if (source.isLocal() || target.isLocal()) {
			return true;
		}
		if (source.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
			// Example: a web storage sending to a remote device with three-box transfer and remote
			// wake gives true; the same target without remote wake gives false, and so does a
			// web-storage target.
			return !target.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE) && target.isThreeBoxTransfer() && target.isRemoteWakeable();
		}
		// From here the source is remote and not web storage, so it must support three-box
		// transfer itself.
		if (!source.isThreeBoxTransfer()) {
			return false;
		}
		if (target.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
			// A regular source sending to web storage needs remote wake on top of its three-box
			// support; the storage's own flags are not read.
			return source.isRemoteWakeable();
		}
		// Two remote regular devices: both need three-box transfer.
		return target.isThreeBoxTransfer();
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
