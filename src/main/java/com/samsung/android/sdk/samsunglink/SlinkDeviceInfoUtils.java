package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

/**
 * The SlinkDeviceInfoUtils is utility class to get the device information.
 */
public class SlinkDeviceInfoUtils {

    private static SlinkDeviceInfoUtils sInstance;
    private final Context context;


    /**
     * Return SlinkDeviceInfoUtils instance
     *
     * @param context The context from the caller of this.
     * @return SlinkDeviceInfoUtils instance
     */
    public static synchronized SlinkDeviceInfoUtils getInstance(Context context) {
        // Only the first context passed is kept, as its application context; later ones are
        // ignored.
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new SlinkDeviceInfoUtils(context);
        }
        return sInstance;
    }

    private SlinkDeviceInfoUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * To get the device's information.
     * This method returns device's information as a String
     * @param deviceId Device key
     * @return String
     */
    public String getDeviceInfo(int deviceId) {
        // Uses the default command "info".
        return getDeviceInfo(deviceId, "info");
    }

    /**
     * To get the device's information.
     * This method returns device's information as a String with the device command.
     * @param deviceId Device key
     * @param cmd Command
     * @return String
     */
    public String getDeviceInfo(int deviceId, String cmd) {

        Bundle args = new Bundle();
        // The int id is stored as a long, so a reader must use getLong for this key.
        args.putLong("INTENT_ARG_DEVICE_ID", deviceId);
        args.putString("INTENT_ARG_DEVICE_CMD", cmd);

        Bundle results = null;
        // An IllegalArgumentException is logged and gives a null result; any other exception
        // propagates to the caller.
        try {
            results = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetDeviceInfo.NAME", null, args);
        } catch (IllegalArgumentException e) {
            Log.e("slinklib", "IllegalArgumentException ::maybe platform disabled ");
        }
        if (results == null) {
            Log.e("slinklib", "::getDeviceInfo result is null");
            return null;
        }
        return results.getString("method_result_str");
    }

    /**
     * Query the local Framework for the existence of SCS in this build.
     * @return boolean
     */
    public boolean doesLocalMultimediaFrameworkSupportSCS()
    {
    	// Checks only that the library file exists on the system partition; it is never loaded
    	// here.
    	return (new File("/system/lib/libSLinkNTSMngr_jni.so")).exists();
    }

    /**
     * Get device information of the given type.
     * @param infoType Request device informations.
     * @param devId Specific device ID
     * @return Bundle containing the result data
     */
    public Bundle getVersatileInformation(String infoType, int devId)
    {
        Bundle args = new Bundle();
        Bundle results = null;
        args.putString("INTENT_ARG_INFO_TYPE", infoType);
        // This key is INTENT_ARG_DEVICEID, without the underscore that getDeviceInfo uses.
        args.putLong("INTENT_ARG_DEVICEID", devId);
        try {
            // Unlike getDeviceInfo, every exception is caught here and becomes a null return.
            results = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetVersatileInformation.NAME", null, args);
        } catch (Exception e) {
            Log.e("slinklib", "Exception ::maybe platform disabled ");
        }
        if (results == null) {
            Log.e("slinklib", "::getDeviceInfo result is null");
            return null;
        } else {
            return results;
        }
    }
}
