/*
 * Handles push retry broadcasts. For the C2DM, GCM and SPP registration-retry actions, it passes
 * PushUtil.cancelRetry a new intent with the same action and then asks PushMsgHandler for a new
 * registration id of that push type. For the HTTP request retry action, it reads the uri and
 * pushType extras and hands them to PushHandler.retryHttpsRequest. Any other action is ignored.
 */
package com.sec.pcw.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.service.push.util.PushUtil;
import com.sec.pcw.util.DebugLog;

public class RetryReceiver extends BroadcastReceiver {

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_NTS;

    /*
     * (non-Javadoc)
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PushHandler handler = new PushHandler(context);
        // The retry is cancelled before the new registration request, so the cancel applies to the
        // retry for this action and not to anything the new request schedules.
        if (intent.getAction().equals("com.samsung.android.sdk.samsunglink.C2DM_REGISTRATION_RETRY")) {
            PushUtil.cancelRetry(context, new Intent("com.samsung.android.sdk.samsunglink.C2DM_REGISTRATION_RETRY"));
            PushMsgHandler.requestPushRegistrationId(context, "C2DM");
        } else if (intent.getAction().equals("com.samsung.android.sdk.samsunglink.GCM_REGISTRATION_RETRY")) {
            PushUtil.cancelRetry(context, new Intent("com.samsung.android.sdk.samsunglink.GCM_REGISTRATION_RETRY"));
            PushMsgHandler.requestPushRegistrationId(context, "GCM");
        } else if (intent.getAction().equals("com.samsung.android.sdk.samsunglink.SPP_REGISTRATION_RETRY")) {
            PushUtil.cancelRetry(context, new Intent("com.samsung.android.sdk.samsunglink.SPP_REGISTRATION_RETRY"));
            PushMsgHandler.requestPushRegistrationId(context, "SPP");
        } else if (intent.getAction().equals("com.samsung.android.sdk.samsunglink.HTTP_REQUEST_RETRY")) {
            // getStringExtra returns null when an extra is absent, and that null is passed on to
            // retryHttpsRequest.
            String uri = intent.getStringExtra("uri");
            String pushType = intent.getStringExtra("pushType");

            DebugLog.logDebug("mfl_NTS_RetryReceiver", "ACTION_HTTP_REQUEST_RETRY");

            // The uri and push type are written only when the NTS level's value is at or below
            // Log.VERBOSE.
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_NTS_RetryReceiver", "::onReceive:uri: " + uri);
                DebugLog.logVerbose("mfl_NTS_RetryReceiver", "::onReceive:pushType: " + pushType);
            }
            handler.retryHttpsRequest(uri, pushType);
        }
    }
}
