/*
 * Returns AspCommonUtils.isRequiredPermissionAvailable under method_result; the context and extras
 * are not passed on, so the answer depends only on that utility.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.util.AspCommonUtils;

/** IsPlatformPermissionsGranted: the runtime permissions the app cannot work without. */
public final class PermissionsGrantedCall implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		final Bundle result = new Bundle();
		result.putBoolean("method_result", AspCommonUtils.isRequiredPermissionAvailable());
		return result;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
