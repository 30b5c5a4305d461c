/*
 * Handles one provider call by passing a device id and an IP address from the extras straight to
 * DlnaUtils.sendDmrIp.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.sec.pcw.util.DlnaUtils;

/** SetAllowedDMRIP: tells the source device (over NTS) which renderer IP it may serve. */
public final class AllowDmrIpCommand implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		// extras must be non-null here; the SDK always sends both.
		DlnaUtils.sendDmrIp(extras.getInt("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetAllowedDMRIP.EXTRA_DEVICE_ID"),
				extras.getString("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetAllowedDMRIP.EXTRA_IP"));
		// No result bundle is built, so the caller always gets null, whatever the send did.
		return null;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
