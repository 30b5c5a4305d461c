/*
 * Forwards the device id from the extras to DlnaUtils.clearDmrIp; it undoes for that device what
 * AllowDmrIpCommand sets.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.sec.pcw.util.DlnaUtils;

/** ClearDMRIP: tells the source device (over NTS) to forget the allowed renderer IP. */
public final class ClearDmrIpCommand implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		// extras must be non-null here; the SDK always sends the device id.
		DlnaUtils.clearDmrIp(extras.getInt("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.ClearDMRIP.EXTRA_DEVICE_ID"));
		// No result bundle; the caller only learns that the call returned.
		return null;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
