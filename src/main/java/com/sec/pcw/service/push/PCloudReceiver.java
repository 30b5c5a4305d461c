/*
 * Runs the push service's reactions to system and registration broadcasts, but only for the
 * primary user; for a guest it logs an error and returns before touching any state. After boot it
 * clears the C2DM, GCM, SPP, HTTP and token backoffs kept in PushPrefs, so no backoff stored
 * before the reboot carries over. Registration completed or canceled broadcasts are only logged.
 * An account-change broadcast is handed to a PushHandler.
 */
package com.sec.pcw.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.GuestUserCheck;
import com.sec.pcw.service.push.util.PushPrefs;
import com.sec.pcw.util.DebugLog;

public class PCloudReceiver extends BroadcastReceiver {

    /**
     * Gates the verbose user-id logging below: the login id is written only when this level's
     * value is at or below Log.VERBOSE.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_NTS;

    /*
     * (non-Javadoc)
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The guest check comes first so that a guest broadcast neither clears backoffs nor
        // reaches the PushHandler.
        if(!GuestUserCheck.isPrimaryUser(context)){
            DebugLog.logError("mfl_NTS_PCloudReceiver", "Because the user is a guest, and then exit the Samsung link.");
            return;
        }
        String action = intent.getAction();
        DebugLog.logDebug("mfl_NTS_PCloudReceiver", "onReceive - action: " + action);

        PushHandler handler = new PushHandler(context);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // All five backoffs are cleared together, so every push channel and the HTTP and token
            // requests start without a delay after boot.
            PushPrefs.clearC2dmBackoff(context);
            PushPrefs.clearGcmBackoff(context);
            PushPrefs.clearSppBackoff(context);
            PushPrefs.clearHttpBackoff(context);
            PushPrefs.clearTokenBackoff(context);
        } else if ("android.intent.action.REGISTRATION_COMPLETED".equals(action)) {
            Bundle bundle = intent.getExtras();
            String userId = bundle.getString("login_id");
            DebugLog.logDebug("mfl_NTS_PCloudReceiver", "ACTION_REGISTRATION_COMPLETED");

            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_NTS_PCloudReceiver", "::onReceive:userId: " + userId);
            }
        } else if ("android.intent.action.REGISTRATION_CANCELED".equals(action)) {
            Bundle bundle = intent.getExtras();
            String userId = bundle.getString("login_id");
            DebugLog.logDebug("mfl_NTS_PCloudReceiver", "ACTION_REGISTRATION_CANCELED");

            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_NTS_PCloudReceiver", "::onReceive:userId: " + userId);
            }
        } else if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action)) {
            // Only this branch uses the handler; an action matching no branch is ignored.
            handler.initGoogleAccount();
        }
    }

}
