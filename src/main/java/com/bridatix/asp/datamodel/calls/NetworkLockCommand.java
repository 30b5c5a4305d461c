/*
 * Decides from the sign-in state and the local device's network mode whether to start
 * NetworkTraversal, then returns null.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import pcloud.net.nat.NetworkTraversal;

/**
 * NetworkLockRequested: sent by every SlinkWakeLock.acquire(), also when NTSLockService is already
 * bound (so its onBind does not run again). Like the network-change receiver of
 * LifecycleManagingNetworkTraversal, it brings the NTS core up when signed in and the local network
 * mode is not OFF; initializeInBackground does nothing when the core is already up.
 */
public final class NetworkLockCommand implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		final DeviceDataModel model = DeviceDataModel.getInstance();
		// The model and its local device are both null-checked, and either one missing skips the
		// start instead of failing the call.
		final Device local = model == null ? null : model.getLocalDevice();
		// All three conditions must hold; sign-in is tested first, so the network mode is only
		// read for a signed-in user.
		if (AccessManager.getInstance(context).isSignedIn() && local != null && local.getNetworkMode() != SlinkNetworkMode.OFF) {
			// Only asks for a start; whether the core is up is read separately through
			// IsInitialized.
			NetworkTraversal.getInstance(context).initializeInBackground();
		}
		return null;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
