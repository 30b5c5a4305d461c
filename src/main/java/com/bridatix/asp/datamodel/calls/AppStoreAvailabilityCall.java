/*
 * Answers the availability query with a fixed result: a new bundle holding false under
 * method_result, built the same way on every call whatever method name or extras arrive, and no
 * state is kept between calls.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

/**
 * GetUIAppAvailabilityInSamsungAppStore (sent under its older name). The app has no app-store
 * lookup, so like every store check here it answers "not available".
 */
public final class AppStoreAvailabilityCall implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		final Bundle result = new Bundle();
		result.putBoolean("method_result", false);
		return result;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
