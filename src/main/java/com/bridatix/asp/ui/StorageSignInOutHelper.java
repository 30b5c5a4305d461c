/*
 * Signs a web-storage device out and removes it. It first stops the storage-type list sync. Then
 * it resets the device's cloud sync state, logs out through the storage gateway, clears the stored
 * credentials and removes the device. Each cleanup step has its own catch, so a failure in one
 * step is logged and the later steps still run. The finally block restarts the list sync with an
 * intent that carries SIGNOUT_BROADCAST_ACTION.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.services.StorageGatewayManager;
import com.bridatix.asp.sync.CloudStorageTypeListSyncManager;
import com.sec.pcw.util.DebugLog;

public class StorageSignInOutHelper {
    /**
     * Shared by all instances; every log call below is gated on its value, so raising it above
     * INFO silences the info messages.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CLOUD;
    private final Context context;

    /**
     * Built from the class name, so it reads
     * "com.bridatix.asp.ui.StorageSignInOutHelper_BROADCAST_SIGNOUT".
     */
    public static final String SIGNOUT_BROADCAST_ACTION = StorageSignInOutHelper.class.getName() + "_BROADCAST_SIGNOUT";

    public StorageSignInOutHelper(Context context) {
        super();
        this.context = context;
    }

    /**
     * Does the whole sign-out synchronously on the caller's thread, and the device must be
     * non-null.
     */
    public final void signOutOfStorageService(Device device) {
        if (logLevel.value() <= Log.INFO) {
            DebugLog.logInfo("mfl_StorageSignInOutHelper", "::signOutOfStorageService:Signing out of: " + device);
        }

        final CloudStorageTypeListSyncManager cloudStorageTypeListSyncManager = ServiceRegistry.getService(CloudStorageTypeListSyncManager.class);
        try {
            // Stopped before any cleanup, and restarted only in the finally block below, so the
            // restart happens on every exit path out of this try.
            cloudStorageTypeListSyncManager.stop(null);

            try {
                // A device without a sync object skips the reset; the other steps still run.
                final CloudStorageSync cloudStorageSync = device.getCloudStorageSync();
                if (cloudStorageSync != null) {
                    cloudStorageSync.reset();
                }
            } catch (Exception e) {
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logErrorWithThrowable("mfl_StorageSignInOutHelper", "::signOutOfStorageService:" + e.getMessage(), e);
                }
            }

            try {
                // clear the login and password of the storage account
                String webStorageType = device.getWebStorageType();
                // The user id and password are cleared only when logout returns normally, because
                // they share its try block.
                StorageGatewayManager.getInstance(context).logout(webStorageType);
                device.setWebStorageUserId(null);
                device.setWebStoragePw(null);
            } catch (Exception e) {
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logErrorWithThrowable("mfl_StorageSignInOutHelper", "::run:Failed to logout of " + device.getWebStorageType(), e);
                }
            }
            try {
                // Attempted even when the reset or the logout failed.
                device.remove();
            } catch (Exception e) {
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logErrorWithThrowable("mfl_StorageSignInOutHelper", "::signOutOfStorageService:" + e.getMessage(), e);
                }
            }
        } finally {
            // Runs even if stop() or a step throws an unchecked exception. The intent carries the
            // sign-out action so the restarted sync can tell why it was started.
            cloudStorageTypeListSyncManager.start(new Intent(SIGNOUT_BROADCAST_ACTION));
        }
        // Reached only when nothing escapes the try block.
        if (logLevel.value() <= Log.INFO) {
            DebugLog.logInfo("mfl_StorageSignInOutHelper", "::signOutOfStorageService:--- Signed out of: " + device);
        }
    }
}
