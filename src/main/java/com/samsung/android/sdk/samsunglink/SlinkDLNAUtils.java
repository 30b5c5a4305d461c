/*
 * Sends requests to allow or clear a DMR IP address for a device to the Samsung Link content
 * provider. Each method packs a Bundle and calls ContentResolver.call on
 * SlinkMediaStore.CallMethods.CONTENT_URI. Calls go through a lazily created instance that keeps
 * only the application context.
 */
package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.os.Bundle;

public class SlinkDLNAUtils {

	public static final String EXTRA_DEVICE_ID = "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SlinkDLNAUtils.EXTRA_DEVICE_ID";
	public static final String EXTRA_IP = "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SlinkDLNAUtils.EXTRA_IP";
	public static final String NAME = "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SlinkDLNAUtils.NAME";

    private static SlinkDLNAUtils sInstance;
	private final Context context;
	
    public static synchronized SlinkDLNAUtils getInstance(Context context) {
    	// The null check comes before the instance check, so a null context throws even after the
    	// instance exists.
    	if(context == null ){
    		throw new NullPointerException("context is null");
    	}

    	if (sInstance == null) {
            sInstance = new SlinkDLNAUtils(context);
        }
        return sInstance;
    }
	
    private SlinkDLNAUtils(Context context) {
        this.context = context.getApplicationContext();
    }
    
    public void setAllowedDMRIP(int deviceId, String IP) {

        Bundle args = new Bundle();
        args.putInt("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetAllowedDMRIP.EXTRA_DEVICE_ID", deviceId);
        args.putString("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetAllowedDMRIP.EXTRA_IP", IP);
        // The returned Bundle is discarded, so the caller gets no result. Exceptions from call are
        // not caught here and reach the caller.
        context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetAllowedDMRIP.NAME", null, args);

    }
    
    /**
     * Only the device id is sent, so the provider must work out from the id alone which entry to
     * clear.
     */
    public void clearDMRIP(int deviceId) {

        Bundle args = new Bundle();
        args.putInt("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.ClearDMRIP.EXTRA_DEVICE_ID", deviceId);
        context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.ClearDMRIP.NAME", null, args);
    }

}
