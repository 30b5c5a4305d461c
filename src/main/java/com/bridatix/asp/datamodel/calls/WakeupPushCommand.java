/*
 * Fires UserPortalManager.sendWakeupPushToAllAsync and returns null at once with no result;
 * isAsync stays false because nothing in this handler waits.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.services.UserPortalManager;

/** SendWakeupPushInBackground: a wake-up push to every SLINK device of the account, sent in the background. */
public final class WakeupPushCommand implements CallHandler {
	@Override
	public final Bundle call(Context context, String method, Bundle extras) {
		UserPortalManager.getInstance(context).sendWakeupPushToAllAsync();
		return null;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
