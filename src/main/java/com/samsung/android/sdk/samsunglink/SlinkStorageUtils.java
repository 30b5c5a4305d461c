package com.samsung.android.sdk.samsunglink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SlinkStorageUtils {

    // Actions for managing storage accounts
    public static final String ACTION_ADD_WEB_STORAGE
            = "com.samsung.android.sdk.samsunglink.SlinkStorageUtils.ACTION_ADD_WEB_STORAGE";

    public static final String ACTION_CLOUD_AUTHENTICATION_EVENT_CALLBACK =
            "com.samsung.android.sdk.samsunglink.SlinkStorageUtils.ACTION_CLOUD_AUTHENTICATION_EVENT_CALLBACK";
    public static final String EXTRA_ORIGINAL_INTENT =
            "com.samsung.android.sdk.samsunglink.SlinkStorageUtils.EXTRA_ORIGINAL_INTENT";
    public static final String IS_AUTOUPLOAD_EXTRA_KEY =
            "com.samsung.android.sdk.samsunglink.SlinkStorageUtils.IS_AUTOUPLOAD_EXTRA_KEY";
    public static final String EXTRA_STORAGE_TYPE =
            "com.samsung.android.sdk.samsunglink.SlinkStorageUtils.EXTRA_STORAGE_TYPE";

    private static SlinkStorageUtils sInstance;

    private final Context context;

    /**
     * Lazily creates one shared instance; the lock keeps two racing first calls from building two.
     * A null context always throws, even once the instance exists, and later contexts are ignored.
     */
    public static synchronized SlinkStorageUtils getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new SlinkStorageUtils(context);
        }

        return sInstance;
    }

    private SlinkStorageUtils(final Context context) {
        // Keeping the application context stops this long-lived singleton from holding an
        // activity.
        this.context = context.getApplicationContext();
    }

    public void signOutOfStorageService(final int storageType) {
        try {
            // The storage type crosses the provider call as its decimal string, for example 3
            // becomes "3".
            context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI,
                    "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SignOutOfStorageService.NAME",
                    String.valueOf(storageType),
                    null);
        } catch (IllegalArgumentException ue) {
            // A provider that rejects the call is only logged, so sign-out then silently does
            // nothing.
            Log.e("slinklib"
                    , "::signOutOfStorageService maybe platform is disabled");
        }
    }

    /**
     * Create an intent to invoke the Samsung Link storage sign-in flow.
     * All parameters are optional.
     * @param storageType The storage provider to sign in to, or null.
     * @return The Intent to launch Samsung link storage sign-in UI.
     */
    public Intent createStorageSignInIntent(final String storageType) {
        final Intent intent = new Intent(ACTION_ADD_WEB_STORAGE);
        intent.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.ui.AddWebStorageActivity"));
        // A null storage type leaves the extra out entirely, rather than storing a null value.
        if (storageType != null) {
            intent.putExtra(EXTRA_STORAGE_TYPE, storageType);
        }
        SlinkCommonUtils.getInstance(context).addAppIdToIntent(intent);

        return intent;
    }

    /**
     * @param intent the intent that triggered a cloud auth event
     * @return Intent to be used when launching the Slink handler for a cloud auth event.
     */
    public Intent createCloudAuthenticationEventHandlerIntent(final Intent intent) {
        final Intent eventIntent = new Intent(ACTION_CLOUD_AUTHENTICATION_EVENT_CALLBACK);
        eventIntent.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.samsung.android.sdk.samsung.ui.CloudAuthenticationEventCallbackActivity"));
        // The triggering intent travels whole, as a nested parcelable extra.
        eventIntent.putExtra(EXTRA_ORIGINAL_INTENT, intent);
        SlinkCommonUtils.getInstance(context).addAppIdToIntent(eventIntent);
        return eventIntent;
    }
}
