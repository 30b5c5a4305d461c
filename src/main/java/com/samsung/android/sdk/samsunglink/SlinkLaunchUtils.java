/*
 * Builds an explicit intent that opens a fixed activity of another package, aimed at a device and
 * a content type. Also defines broadcast action names and the content type codes used with that
 * intent.
 */
package com.samsung.android.sdk.samsunglink;

import android.content.ComponentName;
import android.content.Intent;

public class SlinkLaunchUtils {
	public static final String BROADCAST_SAMSUNG_LINK_STARTED = "com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.BROADCAST_SAMSUNG_LINK_STARTED";
	public static final String BROADCAST_SAMSUNG_LINK_EXITED = "com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.BROADCAST_SAMSUNG_LINK_EXITED";

	public static final String EXTRA_LAUNCH_TO_DEVICE_ID = "com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.EXTRA_LAUNCH_TO_DEVICE_ID";
	public static final String EXTRA_LAUNCH_TO_CONTENT_TYPE = "com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.EXTRA_LAUNCH_TO_CONTENT_TYPE";

	public static Intent createLaunchToDeviceIntent(long deviceId, long contentType) {
		Intent intent = new Intent("com.bridatix.asp.ui.MobileChargesNotificationActivity");
		// Setting the component makes the intent explicit, so only that activity can receive it.
		// Both extras are stored as longs, so a receiver must read them with getLongExtra.
		intent.setComponent(new ComponentName("com.sec.pcw", "com.bridatix.asp.ui.MobileChargesNotificationActivity"));
		intent.putExtra(EXTRA_LAUNCH_TO_DEVICE_ID, deviceId);
		intent.putExtra(EXTRA_LAUNCH_TO_CONTENT_TYPE, contentType);
		return intent;
	}

	private SlinkLaunchUtils() {
	}

    /**
     * Values for the contentType argument of createLaunchToDeviceIntent; e.g. MUSIC puts 2 in the
     * extra.
     */
    public static class LaunchToContentTypes {
        public static final long DEFAULT = -1;
        public static final long PHOTO = 1;
        public static final long MUSIC = 2;
        public static final long VIDEO = 3;
        public static final long DOCUMENT = 4;
        public static final long FILES = 5;
    }
}
