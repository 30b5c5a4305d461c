/*
 * Returns AccessManager.isSignedIn for this context under method_result; it is the same check
 * NetworkLockCommand makes before starting the traversal core.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.AccessManager;

/** GetSignInStatus (sent under its older name): signed in with an account still on the device. */
public final class SignInStatusCall implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		final Bundle result = new Bundle();
		result.putBoolean("method_result", AccessManager.getInstance(context).isSignedIn());
		return result;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
