/*
 * Passes the method string unchanged to UserPortalManager.sendPcWakeupPush and returns its boolean
 * under method_result; the imei is not checked here.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.services.UserPortalManager;

/** TurnOnDevice: the device's imei (its physical address) arrives as the method; asks the portal for a PC wake-up push. */
public final class TurnOnDeviceCallHandler implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		final Bundle result = new Bundle();
		result.putBoolean("method_result", UserPortalManager.getInstance(context).sendPcWakeupPush(method));
		return result;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
