package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.util.NetworkUtil;
import com.samsung.android.sdk.samsunglink.network.SlinkScsCoreConfig;

public final class ScsConfigCall implements CallHandler {

    @Override
    public final boolean isAsync() {
        return false;
    }

    /**
     * Returns a Bundle holding the last SCS core config under the "method_result" key.
     *
     * @return Bundle with the entry specified above
     */
    @Override
    public final Bundle call(Context context, String method, Bundle extras) {
        // The config is stored even if null, so the bundle always carries the method_result key.
        SlinkScsCoreConfig ret = NetworkUtil.getLastCoreConfig();
        Bundle bundle = new Bundle();

        bundle.putParcelable("method_result", ret);

        return bundle;
    }
}
