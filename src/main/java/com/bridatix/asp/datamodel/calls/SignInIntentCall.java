package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridatix.asp.AccessManager;

public final class SignInIntentCall implements CallHandler {

    @Override
    public final boolean isAsync() {
        return false;
    }

    /**
     * Returns a Bundle with the following fields:
     * <ul>
     *     <li>{@link SlinkMediaStore.CallMethods.GetSamsungAccountSignInIntent#RESULT_INTENT}
     * </ul>
     *
     * @return Bundle with the entries specified above
     */
    @Override
    public final Bundle call(Context context, String method, Bundle extras) {
        // The account intent is stored as returned, so a null intent still yields a non-null
        // bundle holding a null entry.
        Intent intent = AccessManager.getInstance(context).getAccountIntent();
        Bundle ret = new Bundle();

        ret.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetSamsungAccountSignInIntent.RESULT_INTENT",
                intent);

        return ret;
    }
}
