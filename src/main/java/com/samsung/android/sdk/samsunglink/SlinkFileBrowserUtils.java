/*
 * Wraps two Samsung Link provider calls for remote folders: reading the provider's file-browser
 * error code and sending a mkdir, rmdir or rename command. Both use ContentResolver.call on
 * SlinkMediaStore.CallMethods.CONTENT_URI through a lazily created instance that holds the
 * application context.
 */
package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SlinkFileBrowserUtils {
    /**
     * These codes are passed as cmd to mrrControlCommand and stored under INTENT_ARG_CMD.
     */
    public static final int REMOTE_FOLDER_MKDIR = 1;
    public static final int REMOTE_FOLDER_RMDIR = 2;
    public static final int REMOTE_FOLDER_RENAME = 3;

    private static SlinkFileBrowserUtils sInstance;
    private final Context context;

    public static synchronized SlinkFileBrowserUtils getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new SlinkFileBrowserUtils(context);
        }
        return sInstance;
    }

    private SlinkFileBrowserUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public int getErrorCode() {
        Bundle retValue = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetASP10FileBrowserErrorCode.NAME", null, null);
        if (retValue == null) {
            Log.e("slinklib", "::getErrorCode result is null");
            // A null reply is replaced by an empty Bundle, so getInt returns 0 instead of
            // throwing. Exceptions from call itself are not caught here.
            retValue = new Bundle();
        }
        return retValue.getInt("method_result");
    }

    public boolean mrrControlCommand(int deviceID, int cmd, String baseLoc, String newItemName, String oldItemName, boolean isFolder) {
        Bundle args = new Bundle();
        // The int id is widened and stored with putLong, so the provider has to read it as a long.
        args.putLong("INTENT_ARG_DEVICEID", deviceID);
        args.putInt("INTENT_ARG_CMD", cmd);
        args.putString("INTENT_ARG_BASELOCATION", baseLoc);
        args.putString("INTENT_ARG_NEWITEMNAME", newItemName);
        args.putString("INTENT_ARG_OLDITEMNAME", oldItemName);
        args.putBoolean("INTENT_ARG_ISFOLDER", isFolder);

        Bundle results = null;
        try {
            results = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.MRRControl.NAME", null, args);
        } catch (Exception e) {
            Log.e("slinklib", "Exception ::maybe platform disabled ");
            e.printStackTrace();
        }
        if (results == null) {
            Log.e("slinklib", "::mrrControlCommand result is null");
            return false;
        }
        // getBoolean returns false when the key is missing, so a reply without a result also
        // counts as failure.
        return results.getBoolean("method_result");
    }
}
