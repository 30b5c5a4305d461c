package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SlinkFrameworkStorageGateway {
    private static SlinkFrameworkStorageGateway sInstance;

    private final Context context;

    /**
     * Use the factory method {@link #getInstance(Context)} to create the instance.
     * 
     * @param context the context to use
     */
    private SlinkFrameworkStorageGateway(final Context context) {
        // Only the application context is kept, because the singleton lives for the whole process.
        this.context = context.getApplicationContext();
    }

    /**
     * The first instance is reused. Later context arguments only pass the null check.
     */
    public static synchronized SlinkFrameworkStorageGateway getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new SlinkFrameworkStorageGateway(context);
        }

        return sInstance;
    }

    /**
     * Retrieve the account info for a cloud storage provider type (if one exists).
     * 
     * @param providerType a valid provider type to retrieve information about.
     * @return the account info, or null
     */
    public String accountInfo(final String providerType) {
        final Bundle extras = new Bundle();
        extras.putString("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetCloudStorageAccountInfo.INTENT_ARG_PROVIDER_TYPE", providerType);

        Bundle result = null;
        try {
            // A NullPointerException or IllegalArgumentException from the call is logged and leads
            // to a null return.
            result = this.context.getContentResolver().call(
                    SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetCloudStorageAccountInfo.NAME", null, extras);
        } catch (NullPointerException e) {
            Log.e("slinklib", "::accountInfo this.context.getContentResolver().call null");
        } catch (IllegalArgumentException iae) {
            // maybe platform is disabled
            Log.e("slinklib", "::accountInfo maybe platform is disabled");
        }

        // This reads "method_result_str", not the "method_result" key used by the boolean calls.
        // Null means no account or no answer.
        return result == null ? null : result.getString("method_result_str");
    }
}
