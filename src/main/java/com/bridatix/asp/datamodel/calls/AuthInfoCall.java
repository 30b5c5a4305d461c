/*
 * Reads the current AuthInfo from the AccessManager instance for this context and returns its
 * string form under method_result.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.AccessManager;
import com.sec.pcw.hybrid.auth.AuthInfo;

/**
 * GetAuthInfo: the account token's description (AuthInfo.toString, secrets masked), asking the
 * account service when no token is held; null when there is none.
 */
public final class AuthInfoCall implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		final AuthInfo authInfo = AccessManager.getInstance(context).getAuthInfo();
		final Bundle result = new Bundle();
		// With no token the key is still put, holding a null string, so the caller reads null from
		// method_result rather than finding the key absent.
		result.putString("method_result", authInfo == null ? null : authInfo.toString());
		return result;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
