/*
 * Triggers UserPortalManager.reportUserDevice for this context; the method name and extras are not
 * read.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.services.UserPortalManager;

/** SetDeviceInfo: reports this device's info to the user portal (as the DEVICE_CHECK action does). */
public final class DeviceInfoReportCommand implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		UserPortalManager.getInstance(context).reportUserDevice();
		return null;
	}

	@Override
	public final boolean isAsync() {
		// One of the few handlers here marked async, and it returns nothing for a caller to wait
		// on.
		return true;
	}
}
