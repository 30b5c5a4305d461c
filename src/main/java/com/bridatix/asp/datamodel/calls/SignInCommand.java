/*
 * Starts a login through AccessManager, passing on whether a failure notification should be
 * posted, and returns null.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.AccessManager;

public final class SignInCommand implements CallHandler {
    @Override
    public Bundle call(Context context, String method, Bundle extras) {
        // The flag defaults to false when it is absent from extras.
        boolean postFailureNotification = extras.getBoolean("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SignIn.INTENT_ARG_POST_FAILURE_NOTIFICATION", false);
        AccessManager.getInstance(context).login(postFailureNotification);
        return null;
    }

    @Override
    public boolean isAsync() {
        return false;
    }
}
