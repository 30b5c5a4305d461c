/*
 * Returns UpgradeManager.hasUpdate for this context under method_result, in a new bundle on each
 * call; the method name and extras are ignored.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.util.UpgradeManager;

/** IsUpgradeAvailable: the forced market update that the last update check found. */
public final class UpgradeAvailableCall implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		final Bundle result = new Bundle();
		result.putBoolean("method_result", UpgradeManager.getInstance(context).hasUpdate());
		return result;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
