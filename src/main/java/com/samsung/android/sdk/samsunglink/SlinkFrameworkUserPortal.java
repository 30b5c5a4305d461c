/*
 * Sends requests to a content provider through ContentResolver.call, always on the same
 * call-methods URI, with a method name, an optional string argument and optional extras.
 * getInstance creates one instance per process, and that instance holds the application context.
 * The three boolean methods read the provider's "method_result" flag from the returned Bundle and
 * report false when the call fails or returns nothing. The three void methods ignore the reply. An
 * IllegalArgumentException from the call is logged, not thrown; the log text ties it to a disabled
 * platform.
 */
package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SlinkFrameworkUserPortal {
	private final Context context;
	/**
	 * Created lazily by getInstance. The first non-null context decides which application context
	 * is held; later contexts are only checked for null.
	 */
	private static SlinkFrameworkUserPortal sInstance;

	public static synchronized SlinkFrameworkUserPortal getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (sInstance == null) {
            sInstance = new SlinkFrameworkUserPortal(context);
        }
		return sInstance;
	}

    /**
     * Because getApplicationContext is used, the singleton does not keep the activity or service
     * context that the first caller passed in.
     */
    private SlinkFrameworkUserPortal(Context c) {
        this.context = c.getApplicationContext();
    }
    
 	public boolean updateuserDeviceName(String deviceName, String imei) {
 		Bundle result = null;
 		Bundle extra = new Bundle();
 		extra.putString(
 				"com.samsung.android.sdk.samsunglink.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_NAME",
 				deviceName);
 		extra.putString(
 				"com.samsung.android.sdk.samsunglink.SamsungLinkMediaStore.CallMethods.UpdateUserDeviceName.EXTRA_DEVICE_IMEI",
 				imei);
 		try {
 			// The device name and IMEI travel in the extras Bundle, and the string argument is
 			// null. A NullPointerException here is also logged and leads to the false return
 			// below.
 			result = this.context.getContentResolver().call(
 					SlinkMediaStore.CallMethods.CONTENT_URI,
 					"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.UpdateUserDeviceName.NAME",
 					null, extra);
 		} catch (NullPointerException e) {
 			Log.e("slinklib",
 					"::updateuserDeviceName this.context.getContentResolver().call null");
 		} catch (IllegalArgumentException e) {
 			Log.e("slinklib",
 					"::updateuserDeviceName maybe platform is disabled");
 		}
 		if (result == null) {
 			Log.e("slinklib", "::updateuserDeviceName result is null");
 			return false;
 		}
 		return result.getBoolean("method_result");
 	}
 	
 	public boolean turnOnDevice(final String imei) {
 		Bundle result = null;
 		try {
 			// The IMEI is passed as the call's string argument, with no extras.
 			result = this.context
 					.getContentResolver()
 					.call(SlinkMediaStore.CallMethods.CONTENT_URI,
 							"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.TurnOnDevice.NAME",
 							imei, null);
 		} catch (IllegalArgumentException e) {
 			Log.e("slinklib", "::turnOnDevice maybe platform is disabled");
 		}
 		if (result == null) {
 			Log.e("slinklib", "::turnOnDevice result is null");
 			return false;
 		}
 		return result.getBoolean("method_result");
 	}

    public boolean deregisterDevice(long deviceId) {
        Bundle result = null;
        try {
            // The numeric id is sent as its decimal string, e.g. 42 becomes "42".
            result = this.context.getContentResolver().call(
                    SlinkMediaStore.CallMethods.CONTENT_URI,
                    "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.DeregisterDevice.NAME",
                    String.valueOf(deviceId), null);
		} catch (IllegalArgumentException e) {
			Log.e("slinklib", "::deregisterDevice maybe platform is disabled");
		}
		if (result == null) {
			Log.e("slinklib", "::deregisterDevice result is null");
			return false;
		}
        return result.getBoolean("method_result");
    }

	public void sendWakeupPushInBackground() {
		try {
			// Fire-and-forget: any reply Bundle is ignored, so the caller cannot learn whether the
			// push was sent.
			this.context
					.getContentResolver()
					.call(SlinkMediaStore.CallMethods.CONTENT_URI,
							"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SendWakeupPushInBackground.NAME",
					null, null);
		} catch (IllegalArgumentException e) {
			Log.e("slinklib",
					"::sendWakeupPushInBackground maybe platform is disabled");
		}
	}

	public void setDeviceInfo() {
		try {
			this.context.getContentResolver().call(
					SlinkMediaStore.CallMethods.CONTENT_URI,
					"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetDeviceInfo.NAME",
					null, null);
		} catch (IllegalArgumentException e) {
			Log.e("slinklib", "::setDeviceInfo maybe platform is disabled");
		}
	}

	public void reportUsageStat(int category) {
		try {
			// The category is sent as its decimal string, e.g. 3 becomes "3", and no result is
			// checked.
			this.context
					.getContentResolver()
					.call(SlinkMediaStore.CallMethods.CONTENT_URI,
							"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SendUsageStat.NAME",
							String.valueOf(category), null);
		} catch (IllegalArgumentException e) {
			Log.e("slinklib", "::reportUsageStat maybe platform is disabled");
		}
	}
}
