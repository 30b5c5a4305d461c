/*
 * Dispatches on the intent action. SPP broadcasts are first filtered by app id, then split into
 * push messages and registration results; GCM broadcasts are told apart by their own action
 * strings. Empty registration ids and empty messages are dropped before any handler is made, and
 * each delivery gets a fresh PushMsgHandler. Failures are only logged.
 */
package com.sec.pcw.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sec.pcw.service.push.util.PushConst;
import com.sec.pcw.service.push.util.PushUtil;
import com.sec.pcw.util.DebugLog;

/**
 * Takes what the push clients deliver: registration ids and push messages from the SPP push client
 * (for this app's SPP app id) and from GCM. Ids go to PushMsgHandler.handleRegistrationId and
 * messages to handlePushMsg, under their push type. A registration id cancels the pending
 * registration retry of its type; a failed registration leaves that retry to fire.
 */
public class PushMsgReceiver extends BroadcastReceiver {

    private static final String TAG = "mfl_PushMsgReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.logDebug(TAG, "onReceive - action: " + action);

        if (PushConst.SppClient.ACTION_REGISTRATION_CHANGED.equals(action)
                || PushConst.SppClient.ACTION_PUSH_MESSAGE.equals(action)) {
            // Any broadcast whose app id is not this app's is ignored; a missing extra gives null,
            // which also fails the equals.
            if (!PushConst.SppClient.APP_ID.equals(intent.getStringExtra(PushConst.SppClient.EXTRA_APP_ID))) {
                return;
            }
            // Both SPP actions pass the app-id check, so push messages are split off here, and
            // everything after this is a registration change.
            if (PushConst.SppClient.ACTION_PUSH_MESSAGE.equals(action)) {
                handleMessage(context, intent.getStringExtra(PushConst.SppClient.EXTRA_MESSAGE), "SPP");
                return;
            }
            // A missing status extra is read as 0. Only a status mapping to SUCCESS hands on the
            // id; any other status only logs, leaving the scheduled retry pending.
            PushConst.SPPErrorCode status = PushConst.SPPErrorCode.fromValue(
                    intent.getIntExtra(PushConst.SppClient.EXTRA_STATUS, 0));
            if (status == PushConst.SPPErrorCode.SUCCESS) {
                handleRegistrationId(context, intent.getStringExtra(PushConst.SppClient.EXTRA_REGISTRATION_ID), "SPP",
                        "com.samsung.android.sdk.samsunglink.SPP_REGISTRATION_RETRY");
            } else {
                DebugLog.logError(TAG, "[SPP] registration failed: " + status);
            }
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            // GCM reports a failure through the error extra. Without one, the registration_id
            // extra is taken, and an empty id is ignored in handleRegistrationId.
            if (intent.getStringExtra("error") != null) {
                DebugLog.logError(TAG, "[GCM] registration failed: " + intent.getStringExtra("error"));
            } else {
                handleRegistrationId(context, intent.getStringExtra("registration_id"), "GCM",
                        "com.samsung.android.sdk.samsunglink.GCM_REGISTRATION_RETRY");
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            // GCM messages are read from the same extra name as SPP messages.
            handleMessage(context, intent.getStringExtra(PushConst.SppClient.EXTRA_MESSAGE), "GCM");
        }
    }

    private static void handleRegistrationId(Context context, String registrationId, String pushType, String retryAction) {
        // An answer without an id (an unregistration) changes nothing.
        if (TextUtils.isEmpty(registrationId)) {
            return;
        }
        // Cancelling first means the retry stays cancelled even if the handler then fails; the
        // retry is named only by an Intent carrying its action string.
        PushUtil.cancelRetry(context, new Intent(retryAction));
        new PushMsgHandler(context).handleRegistrationId(registrationId, pushType);
    }

    private static void handleMessage(Context context, String message, String pushType) {
        // A missing or empty message is logged and dropped, and no handler is created.
        if (TextUtils.isEmpty(message)) {
            DebugLog.logWarning(TAG, "[" + pushType + "] push without a message");
            return;
        }
        new PushMsgHandler(context).handlePushMsg(message, pushType);
    }
}
