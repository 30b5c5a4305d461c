package com.samsung.android.sdk.samsunglink;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * The SlinkCommonUtils is utility class for common component of Samsung Link SDK.
 * It provides how to set client application (like Gallery, Music, Video)
 */
public class SlinkCommonUtils {

    /**
     * Process-wide singleton that keeps only the application context, so no activity is retained.
     */
    private static SlinkCommonUtils mSInstance;
    private final Context mContext;
    private static final String TAG = SlinkCommonUtils.class.getSimpleName();
    private SlinkConstants.ClientApp mClientApp = SlinkConstants.ClientApp.NONE;

    /**
     * Return SlinkCommonUtils instance
     * @param context 	The context from the caller of this.
     * @return SlinkCommonUtils instance
     * @see Context
     * @see SlinkCommonUtils
     */

    public static synchronized SlinkCommonUtils getInstance(Context context) {
        if (mSInstance == null)
        {
            mSInstance = new SlinkCommonUtils(context);
        }
        return mSInstance;
    }

    private SlinkCommonUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * <p>Sets the EXTRA_APPLICATION_ID into the given Intent.  The EXTRA_APPLICATION_ID
     * contains the integer type Client Application ID.
     *
     * <p>The EXTRA_APPLICATION_ID  is used to route the Intents from the platform to the specific Client Application.
     *
     * @param intent The Intent from the Client Application to Samsung Link platform.
     */
    public void addAppIdToIntent(Intent intent)
    {
        // A resolved client app is cached, but NONE is not, so a failed lookup is tried again on
        // the next call.
        if(mClientApp == SlinkConstants.ClientApp.NONE)
            mClientApp = getClientApp(android.os.Process.myPid());
        Log.d(TAG, "::addAppIdToIntent() ClientApp: " + mClientApp);
        // The extra carries the enum's number, e.g. 201 for the gallery, or -1 when the caller is
        // unknown.
        intent.putExtra(SlinkConstants.APPLICATION_ID, mClientApp.getValue());
    }

    /**
     * Return the mapping value to EXTRA_APPLICATION_ID. Refer to {@link SlinkConstants.ClientApp}.
     * @param pid Established process id
     * @return One of values in {@link SlinkConstants.ClientApp}
     */
    public SlinkConstants.ClientApp getClientApp(int pid) {
        String processName = getProcessNameFromPid(pid);

        if (processName == null) {
            Log.w(TAG, "::getClientApp() : Unkown Client App");

            return SlinkConstants.ClientApp.NONE;
        }

        Log.v(TAG, "::getClientApp() : processName : " + processName);

        // Matching is by substring of the lowercased process name, so a sub-process such as
        // "com.sec.android.gallery3d:remote" also matches. Checks run in this order and the first
        // match wins.
        if (processName.toLowerCase().contains(SlinkConstants.SLINK_UI_APP_PACKAGE_NAME)) {
            return SlinkConstants.ClientApp.SLINK_UI_APP;
        } else if (processName.toLowerCase().contains(SlinkConstants.GALLERY_APP_PACKAGE_NAME)) {
            return SlinkConstants.ClientApp.GALLERY_APP;
        } else if (processName.toLowerCase().contains(SlinkConstants.VIDEO_APP_PACKAGE_NAME)
                || processName.toLowerCase().contains(SlinkConstants.VIDEO_PLAYER_APP_PACKAGE_NAME)) {
            // Both video package names map to the same id, 203.
            return SlinkConstants.ClientApp.VIDEO_APP;
        } else if (processName.toLowerCase().contains(SlinkConstants.MUSIC_APP_PACKAGE_NAME)) {
            return SlinkConstants.ClientApp.MUSIC_APP;
        } else if(processName.toLowerCase().contains(SlinkConstants.SAMSUNGLINK_EXAMPLE_APP_PACKAGE_NAME)) {
            return SlinkConstants.ClientApp.SLINK_PLATFORM_SAMPLE_APP;
        }
        Log.w(TAG, "::getClientApp() : Unkown Client App");

        return SlinkConstants.ClientApp.NONE;
    }

    /**
     * Return the process name for process id.
     * @param pid Established process id
     * @return process name
     */
    public String getProcessNameFromPid(int pid) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // Only processes the activity manager reports as running are searched; a pid not in that
        // list gives null.
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * Return the current process ID.
     * @return Process ID
     */
    public int getProcessId()
    {
        return android.os.Process.myPid();
    }
}
