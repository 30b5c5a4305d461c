/*
 * Reports NetworkTraversal.isInitialized for this context under method_result; it is a read-only
 * check that starts nothing, unlike NetworkLockCommand, which may bring the core up.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import pcloud.net.nat.NetworkTraversal;

/** IsInitialized: whether the NTS core is up (the state BROADCAST_INITIALIZING_STATE_CHANGED reports). */
public final class InitializedCall implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		final Bundle result = new Bundle();
		result.putBoolean("method_result", NetworkTraversal.getInstance(context).isInitialized());
		return result;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
