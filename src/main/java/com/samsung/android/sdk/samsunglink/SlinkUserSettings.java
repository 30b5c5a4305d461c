/*
 * Keeps one shared instance per process that reads and writes two boolean user settings through
 * SlinkMediaStore.Settings, using the application's content resolver, and builds an explicit
 * intent for the registered-device list screen. getInstance must run first with a non-null
 * context; later calls return the same instance and ignore their context argument.
 */
package com.samsung.android.sdk.samsunglink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class SlinkUserSettings {

    /**
     * Indicates the activity that shows the registered device list
     */
    public static final String ACTION_REGISTERED_DEVICES_LIST = "com.samsung.android.sdk.samsunglink.register.RegisteredDevicesList";

    private static SlinkUserSettings sInstance;
    /**
     * Stores the application context rather than the caller's, so the long-lived singleton does
     * not hold on to an activity.
     */
    private final Context context;

    /**
     * Synchronized so that concurrent first calls create only one instance; a null context throws
     * even after the instance exists.
     */
    public static synchronized SlinkUserSettings getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new SlinkUserSettings(context);
        }

        return sInstance;
    }

    private SlinkUserSettings(final Context context) {
        this.context = context.getApplicationContext();
    }


    public boolean getVideoOptimizationEnabled() {
        return SlinkMediaStore.Settings.getBooleanSetting(context.getContentResolver(),
                "com.samsung.android.sdk.samsunglink.SlinkMediaStore.Settings.VIDEO_OPTIMIZATION");
    }

    public void setVideoOptimizationEnabled(final boolean enabled) {
        SlinkMediaStore.Settings.setSetting(context.getContentResolver(),
                "com.samsung.android.sdk.samsunglink.SlinkMediaStore.Settings.VIDEO_OPTIMIZATION", enabled);
    }

    public boolean getMarketingPushEnabled() {
        return SlinkMediaStore.Settings.getBooleanSetting(context.getContentResolver(),
                "com.samsung.android.sdk.samsunglink.SlinkMediaStore.Settings.MARKETING_PUSH");
    }

    /**
     * Writes the key that getMarketingPushEnabled reads, so both strings must stay identical.
     */
    public void setMargetingPushEnabled(final boolean enabled) {
        SlinkMediaStore.Settings.setSetting(context.getContentResolver(),
                "com.samsung.android.sdk.samsunglink.SlinkMediaStore.Settings.MARKETING_PUSH", enabled);
    }

	/**
	 * Create an intent to invoke the Samsung Link Device Registered activity
	 * @return The Intent to launch Samsung link registered device list UI.
	 */
	public Intent createRegisteredDevicesListActivityIntent() {
		final Intent intent = new Intent(ACTION_REGISTERED_DEVICES_LIST);
		// The explicit component makes the intent resolve only to that package's activity,
		// whatever else handles the action.
		intent.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.ui.RegisteredDevicesActivity"));
		SlinkCommonUtils.getInstance(context).addAppIdToIntent(intent);
		return intent;
	}
}
