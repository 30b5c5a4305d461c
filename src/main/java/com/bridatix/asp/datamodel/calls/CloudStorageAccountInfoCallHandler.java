/*
 * Returns account info for a storage provider type named in the extras. A null extras or a missing
 * provider type yields a null string, but a non-null Bundle is always returned with the
 * method_result_str key present.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.services.StorageGatewayManager;

public final class CloudStorageAccountInfoCallHandler implements CallHandler {

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public Bundle call(final Context context, final String method, final Bundle extras) {
        String providerType = (extras == null) ? null : extras.getString("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetCloudStorageAccountInfo.INTENT_ARG_PROVIDER_TYPE");
        final String result = (providerType == null) ? null : StorageGatewayManager.getInstance(context).getAccountInfo(providerType);
        final Bundle resultBundle = new Bundle();
        resultBundle.putString("method_result_str", result);
        return resultBundle;
    }
}
