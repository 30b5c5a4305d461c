/*
 * Receives push messages and push registration IDs for the SPP, GCM and C2DM channels, and reports
 * back to the server. handlePushMsg splits a pipe-delimited message and checks its message ID and
 * client type. It routes the message to a DM, DS or WS handler, which broadcasts an intent or
 * starts a device list sync and returns a receive code. That code becomes a delivery report, which
 * is saved to shared preferences and then sent on a worker thread by requestDeliveryReport. A
 * successful response can trigger auto update handling, a notification through handleAction, or a
 * device list sync. Each instance's partial wake lock is acquired before a worker thread starts
 * and released in that thread's finally block.
 */
package com.sec.pcw.service.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.sync.DeviceListSyncManager;
import com.bridatix.asp.util.CacheDirectoryUtils;
import com.samsung.android.sdk.samsung.SamsungPrefs;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.service.push.spp.SppRegistrar;
import com.sec.pcw.service.push.util.NotificationItem;
import com.sec.pcw.service.push.util.PushPrefs;
import com.sec.pcw.service.push.util.PushUtil;
import com.sec.pcw.service.push.util.ResponseItem;
import com.sec.pcw.util.AccountUtil;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.PushXmlParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import pcloud.net.nat.NetworkTraversal;

public final class PushMsgHandler {

    private static class LOG {
        public static final String TAG = "mfl_PushMsgHandler";
    }

    /**
     * Compared against the android.util.Log priorities (VERBOSE 2, DEBUG 3, WARN 5, ERROR 6), so a
     * lower value enables more output; the extra verbose and debug lines are written only when the
     * value is at or below that priority.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * The application context, not the caller's, is kept because the worker threads started below
     * use it after the constructor's caller may be gone.
     */
    private final Context context;
    /**
     * Wake locks from newWakeLock are reference counted by default, so every acquireWakeLock must
     * be matched by exactly one releaseWakeLock; handlePushMsg can hold two counts at once, one
     * for the presence login thread and one for the delivery report thread.
     */
    private final PowerManager.WakeLock wakeLock;


    public PushMsgHandler(Context context) {
        this.context = context.getApplicationContext();
        this.wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "com.sec.pcw.push.PushMsgHandler");
    }


    /**
     * The new ID is saved when no ID is stored yet (an empty stored value) or when it differs from
     * the stored one; an equal ID leaves preferences unchanged. Server registration is then
     * attempted whether or not the ID changed. newRegistrationId must be non-null whenever an ID
     * is already stored, because equals is called on it.
     */
    public final void handleRegistrationId(String newRegistrationId, String pushType) {
        DebugLog.logInfo(LOG.TAG, "[" + pushType + "][handleRegistrationID]");

        String oldRegistrationId = PushPrefs.getRegistration(context, pushType);
        // Only the cached auth info is read here; unlike requestDeliveryReport, no fresh token is
        // requested.
        AuthInfo authInfo = AccessManager.getInstance(context).getCachedAuthInfo();
        boolean hasSavedToken = !(authInfo == null || authInfo.getToken() == null);
        boolean hasSamsungAccount = AccountUtil.hasSamsungAccount(context);

        if ("".equals(oldRegistrationId)) {
            PushPrefs.saveRegistration(context, newRegistrationId, pushType);
        } else if (!newRegistrationId.equals(oldRegistrationId)) {
            DebugLog.logWarning(LOG.TAG, "[" + pushType + "]Registration ID has been reissued");

            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(LOG.TAG, "::handleRegistrationID:[" + pushType + "]old Registration ID: " + oldRegistrationId);
                DebugLog.logVerbose(LOG.TAG, "::handleRegistrationID:[" + pushType + "]new Registration ID: " + newRegistrationId);
            }

            PushPrefs.saveRegistration(context, newRegistrationId, pushType);
        }

        // Without an account nothing is sent or recorded beyond the saved registration ID.
        if (hasSamsungAccount) {
            if (hasSavedToken) {
                DebugLog.logDebug(LOG.TAG, "[" + pushType + "]hasSamungAccount & hasSavedToken");
                // The push type is passed as dispatchMGRegistration's account argument, so
                // registration state is kept per push type.
                dispatchMGRegistration(pushType);
            } else {
                DebugLog.logDebug(LOG.TAG, "[" + pushType + "]Need to have token. will be registered when we get token");
                // Records push state 1, the same value dispatchMGRegistration records, so that
                // registration can be done once a token is obtained.
                PushPrefs.addPushState(context, 1);
            }
        }
    }

    /**
     * An empty, null or unrecognised push type does nothing. For each known type, an attempt whose
     * retry action is already in progress is skipped. Otherwise a retry intent is scheduled 120000
     * ms (two minutes) ahead and registration is started. GCM needs an account or a release newer
     * than KitKat, while C2DM needs an account.
     */
    public static void requestPushRegistrationId(Context context, String pushType) {
        DebugLog.logInfo(LOG.TAG, "[requestPushRegistrationID] - " + pushType);

        if (!TextUtils.isEmpty(pushType)) {

            if ("SPP".equals(pushType)) {
                if (PushUtil.isInProgress("com.samsung.android.sdk.samsunglink.SPP_REGISTRATION_RETRY")) {
                    DebugLog.logWarning(LOG.TAG, "[requestPushRegistrationID] - spp registration is in progress, so ignore action!!");
                } else {
                    // The retry is scheduled before registering, so if no registration ID ever
                    // arrives the retry action fires after two minutes; it is also what
                    // isInProgress checks to block duplicate requests.
                    PushUtil.scheduleRetry(context, new Intent("com.samsung.android.sdk.samsunglink.SPP_REGISTRATION_RETRY"), 120000);
                    SppRegistrar.register(context);
                }
            } else if ("GCM".equals(pushType)) {
                if (AccountUtil.hasGoogleAccount(context) || PushUtil.isHigherThanKitKat()) {
                    if (PushUtil.isInProgress("com.samsung.android.sdk.samsunglink.GCM_REGISTRATION_RETRY")) {
                        DebugLog.logWarning(LOG.TAG, "[requestPushRegistrationID] - gcm registration is in progress, so ignore action!!");
                    } else {
                        PushUtil.scheduleRetry(context, new Intent("com.samsung.android.sdk.samsunglink.GCM_REGISTRATION_RETRY"), 120000);
                        DebugLog.logDebug("GCMHandler", "certifyGCM: YOUR_GCM_SENDER_ID");
                        // GCM and C2DM use the same REGISTER service intent and differ only in the
                        // sender extra and the precondition checked above.
                        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
                        // The "app" extra is a broadcast PendingIntent wrapping an empty intent
                        // with request code 0; it only identifies the calling package to the
                        // registration service.
                        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
                        intent.putExtra("sender", "YOUR_GCM_SENDER_ID");
                        context.startService(intent);
                    }
                }
            } else if ("C2DM".equals(pushType)) {
                if (AccountUtil.hasGoogleAccount(context)) {
                    if (PushUtil.isInProgress("com.samsung.android.sdk.samsunglink.C2DM_REGISTRATION_RETRY")) {
                        DebugLog.logWarning(LOG.TAG, "[requestPushRegistrationID] - c2dm registration is in progress, so ignore action!!");
                    } else {
                        PushUtil.scheduleRetry(context, new Intent("com.samsung.android.sdk.samsunglink.C2DM_REGISTRATION_RETRY"), 120000);
                        DebugLog.logDebug("C2DMHandler", "certifyC2DM: c2dm-sender@mail.example");
                        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
                        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
                        intent.putExtra("sender", "c2dm-sender@mail.example");
                        context.startService(intent);
                    }
                }
            }

        }
    }

    /**
     * Unlike registration, deregistration has no in-progress guard and schedules no retry; GCM and
     * C2DM send the identical UNREGISTER intent.
     */
    public static void deregisterPushRegistrationId(Context context, String pushType) {
        DebugLog.logInfo(LOG.TAG, "[deregisterPushRegistrationID] - " + pushType);

        if (!TextUtils.isEmpty(pushType)) {

            if ("SPP".equals(pushType)) {
                SppRegistrar.unregister(context);
            } else if ("GCM".equals(pushType)) {
                DebugLog.logDebug("GCMHandler", "decertifyGCM");
                Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
                intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
                context.startService(intent);
            } else if ("C2DM".equals(pushType)) {
                DebugLog.logDebug("C2DMHandler", "decertifyC2DM");
                Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
                intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
                context.startService(intent);
            }

        }
    }


    /**
     * To check the message format and to handle the Push message.
     *
     * @param message received Push message
     */
    public final void handlePushMsg(String message, String pushType) {
        if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug(LOG.TAG, "[handlePushMsg] - Push Message.");
        }
        if (logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose(LOG.TAG, "[handlePushMsg] - Push Message " + message);
        }
        DebugLog.logDebug(LOG.TAG, "Push type " + pushType);

        // These defaults are what gets reported when parsing fails early: an empty message ID, and
        // action code CON, which leads to a presence login.
        String msgId = "";
        String rcvCode = "";
        String clientType = "";
        String actionCode = "CON";

        // A message without any '|' is rejected with RCV-0204 and an empty message ID, but a
        // delivery report is still sent.
        if (message.contains("|")) {
            // The bar is escaped because split takes a regex, and split drops trailing empty
            // fields. For example, "<30-char id>|WS|" becomes two fields, so handleWSMsg sees
            // length 2 and returns RCV-0203. "|WS" gives an empty message ID and RCV-0200.
            String[] protocol = message.split("\\|");
            msgId = protocol[0];

            if ("".equals(msgId)) {
                DebugLog.logError(LOG.TAG, "[" + pushType + "]Message ID is empty.");
                rcvCode = "RCV-0200";
            } else if (30 == msgId.length()) {
                // Guards against a message like "<id>|", which splits into a single field and is
                // then reported as an empty client type (RCV-0200).
                clientType = protocol.length > 1 ? protocol[1] : "";

                DebugLog.logDebug(LOG.TAG, "Push: clientType = " + clientType);
                if ("".equals(clientType)) {
                    DebugLog.logError(LOG.TAG, "[" + pushType + "]Client Type is empty.");
                    rcvCode = "RCV-0200";
                } else if (2 <= clientType.length() && 3 >= clientType.length()) {
                    if (clientType.startsWith("DM")) {
                        DebugLog.logDebug(LOG.TAG, "Handling DM Msg");
                        rcvCode = handleDMMsg(protocol);
                    } else if (clientType.startsWith("DS")) {
                        DebugLog.logDebug(LOG.TAG, "Handling DS Msg");
                        rcvCode = handleDSMsg(protocol);
                    } else if (clientType.startsWith("WS")) {
                        DebugLog.logDebug(LOG.TAG, "Handling WS Msg");
                        rcvCode = handleWSMsg(protocol);
                        // Only WS messages change the action code. The third field is taken
                        // whenever it exists, whatever handleWSMsg returned. Example:
                        // "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123|WS|DLR" has a 30-character ID and client
                        // type WS, giving RCV-0000 and action DLR, so no presence login is
                        // started.
                        if (protocol.length > 2) {
                            actionCode = protocol[2];
                        }
                    } else {
                        DebugLog.logError(LOG.TAG, "[" + pushType + "]Client Type is incorrect. Client Type: " + clientType);
                        rcvCode = "RCV-0201";
                    }
                } else {
                    DebugLog.logError(LOG.TAG, "[" + pushType + "]Client Type length is incorrect. Length: " + clientType.length());
                    rcvCode = "RCV-0202";
                }
            } else {
                DebugLog.logError(LOG.TAG, "[" + pushType + "]Message ID length is incorrect. Length: " + msgId.length());
                rcvCode = "RCV-0202";
            }
        } else {
            rcvCode = "RCV-0204";
            DebugLog.logError(LOG.TAG, "[" + pushType + "]There is no delimiter.");
        }

        // Every action code except AUL, NTF and DLR leads to a presence login, which runs on its
        // own thread in parallel with the delivery report thread started below.
        boolean needLoginPresence = shouldLoginToPresence(actionCode);
        if (needLoginPresence) {
            // Acquired on the calling thread before the worker starts, so the device cannot sleep
            // between here and the thread running; the finally block releases it even if the login
            // throws.
            acquireWakeLock();

            Thread task = new Thread(new Runnable() {
                public void run() {
                    try {
                        loginToPresence2();

                    } finally {
                        releaseWakeLock();
                    }
                }
            });
            task.start();
        }

        DebugLog.logDebug(LOG.TAG, "[dispatchDeliveryReport]");
        PushHttpsHandler httpsHandler = new PushHttpsHandler(context);
        // A report is built for every message, including rejected ones, so the server receives the
        // receive code even when msgId is empty.
        String deliveryReportString = httpsHandler.buildDeliveryReportXml(msgId, rcvCode, pushType);
        PushDbAdapter.DeliveryReport deliveryReport = new PushDbAdapter.DeliveryReport(deliveryReportString, actionCode);

        // Push state 2 is recorded before the report is sent; the send happens asynchronously
        // after this method returns.
        PushPrefs.addPushState(context, 2);

        // Keep the pending report so it can be sent again later
        SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
        // The body and action code are written under the two keys the pending report is read back
        // from; CacheDirectoryUtils.commitAsync is used so this method does not block on the disk
        // write.
        editor.putString("delivery_report_body", deliveryReport.getBody());
        editor.putString("delivery_report_action_code", deliveryReport.getActionCode());
        CacheDirectoryUtils.commitAsync(editor);
        requestDeliveryReport(deliveryReport, pushType);
    }

    /*
     * messageId|clientType|dmMessage
     */
    private String handleDMMsg(String[] protocol) {
        // Accepts exactly three fields, so a DM body that itself contains '|' splits into more
        // fields and is rejected with RCV-0203. A non-empty body is broadcast as UTF-8 bytes under
        // the "pdus" extra, and RCV-0000 means the broadcast was sent.
        String rcvCode = "RCV-0000";

        DebugLog.logDebug(LOG.TAG, "[handleDMMsg]");

        if (3 == protocol.length) {
            String dmMsg = protocol[2];

            if ("".equals(dmMsg)) {
                rcvCode = "RCV-0200";
                DebugLog.logError(LOG.TAG, "DM Message is empty");
            } else {
                DebugLog.logDebug(LOG.TAG, "[callDMClient]");
                Intent intent = new Intent("android.intent.action.IP_PUSH_DM_NOTI_RECEIVED");
                try {
                    // If the charset lookup throws, the error is logged and the intent is still
                    // broadcast, only without the "pdus" extra.
                    byte[] byteArrayData = dmMsg.getBytes("UTF8");
                    intent.putExtra("pdus", byteArrayData);
                } catch (UnsupportedEncodingException e) {
                    DebugLog.logError(LOG.TAG, "[callDMClient] " + e.toString());
                }
                context.sendBroadcast(intent);
            }
        } else {
            rcvCode = "RCV-0203";
            DebugLog.logError(LOG.TAG, "DM Protocol length is incorrect. Length: " + protocol.length);
        }

        return rcvCode;
    }


    /*
     * Five fields; the fourth is the action code and the fifth the action message.
     */
    private String handleDSMsg(String[] protocol) {
        // Needs exactly five fields. The action code at index 3 must be three characters (else
        // RCV-0202) and one of PAY, P01, M01 or C01 (else RCV-0201). The third field, index 2, is
        // not read here.
        String rcvCode = "RCV-0000";

        DebugLog.logDebug(LOG.TAG, "[handleDSMsg]");

        if (5 == protocol.length) {
            String actionCode = protocol[3];

            if ("".equals(actionCode)) {
                rcvCode = "RCV-0200";
                DebugLog.logError(LOG.TAG, "DS Action Code is empty." + "l");
            } else if (3 == actionCode.length()) {
                if ("PAY".equals(actionCode) || "P01".equals(actionCode) || "M01".equals(actionCode) || "C01".equals(actionCode)) {
                    String actionMsg = protocol[4];

                    if ("".equals(actionMsg)) {
                        rcvCode = "RCV-0200";
                        DebugLog.logError(LOG.TAG, "DS Message is empty.");
                    } else {
                        DebugLog.logDebug(LOG.TAG, "[callDSClient]");
                        Intent intent = new Intent("android.intent.action.IP_PUSH_DS_NOTI_RECEIVED");
                        // PAY sends the message as UTF-8 bytes. The other codes send it as an int,
                        // so for example "...|DS|x|P01|42" puts the integer 42 under
                        // "push_message".
                        if (actionCode.equals("PAY")) {
                            try {
                                byte[] byteArrayData = actionMsg.getBytes("UTF8");
                                intent.putExtra("push_message", byteArrayData);
                            } catch (UnsupportedEncodingException e) {
                                DebugLog.logError(LOG.TAG, "[callDSClient] " + e.toString());
                            }
                        } else {
                            try {
                                // A non-numeric message such as "4.2" or "abc" makes parseInt
                                // throw; the method then returns RCV-0201 immediately and nothing
                                // is broadcast.
                                intent.putExtra("push_message", Integer.parseInt(actionMsg));
                            } catch (NumberFormatException e) {
                                rcvCode = "RCV-0201";
                                DebugLog.logError(LOG.TAG, "[callDSClient] " + e.toString());
                                return rcvCode;
                            }
                        }
                        context.sendBroadcast(intent);
                    }
                } else {
                    rcvCode = "RCV-0201";
                    DebugLog.logError(LOG.TAG, "Action code is incorrect. Action code: " + actionCode);
                }

            } else {
                rcvCode = "RCV-0202";
                DebugLog.logError(LOG.TAG, "DS ActionCode length is incorrect. Length: " + actionCode.length());
            }
        } else {
            rcvCode = "RCV-0203";
            DebugLog.logError(LOG.TAG, "DS Protocol length is incorrect. Length: " + protocol.length);
        }

        return rcvCode;
    }


    /*
     * messageId|clientType|actionCode
     */
    private String handleWSMsg(String[] protocol) {
        // Needs exactly three fields. CON, SMS, AUL and NTF only return RCV-0000, and their
        // follow-up work happens after the delivery report in requestDeliveryReport. DLR also
        // starts a device list sync at once, and another sync can be started later if the report
        // response carries after-data for DLR.
        String rcvCode = "RCV-0000";

        DebugLog.logDebug(LOG.TAG, "[handleWSMsg]");

        if (3 == protocol.length) {
            String actionCode = protocol[2];

            DebugLog.logDebug(LOG.TAG, "handleWSMsg: actionCode = "
                    + actionCode);

            if ("".equals(actionCode)) {
                rcvCode = "RCV-0200";
                DebugLog.logError(LOG.TAG, "SV Action Code is empty");
            } else if ("CON".equals(actionCode)) {
                rcvCode = "RCV-0000";
                DebugLog.logDebug(LOG.TAG, "WS|CON");
            } else if ("DLR".equals(actionCode)) {
                rcvCode = "RCV-0000";

                DebugLog.logDebug(LOG.TAG, "WS|DLR");

                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug(LOG.TAG, "Need to send device list sync request");
                    DebugLog.logDebug(LOG.TAG, "Checking the context : " + context);
                }
                if (context != null)
                	DeviceListSyncManager.getInstance(context).start(new Intent("com.bridatix.asp.sync.DeviceListSyncManager.DEVICE_LIST_REQUEST_VIA_PUSH"));
            } else if ("SMS".equals(actionCode)) {
                rcvCode = "RCV-0000";
            } else if ("AUL".equals(actionCode)) {
                rcvCode = "RCV-0000";
                DebugLog.logDebug(LOG.TAG, "WS|AUL");
            } else if ("NTF".equals(actionCode)) {
                rcvCode = "RCV-0000";
                DebugLog.logDebug(LOG.TAG, "WS|NTF");
            } else {
                rcvCode = "RCV-0201";
                DebugLog.logError(LOG.TAG, "Action code is incorrect. Action code: " + actionCode);
            }
        } else {
            rcvCode = "RCV-0203";
            DebugLog.logError(LOG.TAG, "SV Protocol length is incorrect. Length: " + protocol.length);
        }
        return rcvCode;
    }


    /*
     * Shows a notification described by the XML action data of a push response.
     */
    public final void handleAction(String actionData) {
        try {
            // The entities are decoded with &amp; last, so "&amp;lt;" becomes the literal "&lt;"
            // rather than "<". An empty or null input is passed through unchanged.
            String decodedString = !TextUtils.isEmpty(actionData) ?
                    actionData.replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&amp;", "&")
                    : actionData;

            // The action data is parsed before the preference check below, but the result is only
            // logged until that check passes.
            NotificationItem notification = PushXmlParser.parseActionData(decodedString);
            DebugLog.logDebug(LOG.TAG, "[handleAction] actionData = " + (notification != null ? notification.toString() : "<null>"));

            // When the service-info preference is not checked, the method returns before any
            // validation or notification.
            if (!SamsungPrefs.getInstance(context).getServiceInfoChecked()) {
                DebugLog.logWarning(LOG.TAG, "[handleAction] marketing push is disabled. ignore action.n");
                return;
            }

            if (notification != null && notification.isValid()) {
                DebugLog.logDebug(LOG.TAG, "[ok] valid action data!!");
            } else {
                DebugLog.logWarning(LOG.TAG, "[ignored] invalid action data!!");
                return;
            }

            Intent openIntent = new Intent();
            // Type 1 opens the charges screen as a new, single-top task, and type 2 views the URL.
            // Any other type leaves the intent empty, so tapping the notification opens nothing
            // specific.
            switch (notification.getType()) {
                case 1:
                    openIntent.setAction("com.bridatix.asp.ui.MobileChargesNotificationActivity");
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
                case 2:
                    openIntent.setAction(Intent.ACTION_VIEW);
                    openIntent.setData(Uri.parse(notification.getUrl()));
                    // New-task and single-top flags are added only for URLs with this scheme
                    // prefix; other URLs are viewed with no flags.
                    if (notification.getUrl().startsWith("allshareplay://")) {
                        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    break;
                default:
                    ;
            }


            // URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters. A malformed
            // escape throws, the outer catch logs it, and no notification is shown.
            String title = URLDecoder.decode(notification.getTitle(), "UTF-8");
            String subText = notification.getSubText();
            if (subText != null) {
                subText = URLDecoder.decode(subText, "UTF-8");
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent whose intent
            // matches this one is reused and its extras are updated.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Context ctx = context;
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // Built through the legacy public Notification fields; FLAG_AUTO_CANCEL removes it
            // from the panel when it is tapped.
            Notification noti = new Notification();
            noti.icon = R.drawable.quickpanel_transfer_start;
            noti.flags = Notification.FLAG_AUTO_CANCEL;
            noti.tickerText = title;
            noti.contentIntent = contentIntent;

            noti.contentView = new RemoteViews(ctx.getPackageName(), R.layout.svu_uploader_error_notification);
            noti.contentView.setImageViewResource(R.id.svu_uploader_error_icon, R.drawable.quickpanel_transfer_start);
            noti.contentView.setTextViewText(R.id.svu_uploader_error_title, title);
            // The collapsed layout keeps its own default text when no sub-text was sent.
            if (subText != null) {
                noti.contentView.setTextViewText(R.id.svu_uploader_error_text, subText);
            }

            // The expanded bigContentView layout exists only from Jelly Bean (API 16) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.svu_uploader_error_notification_jb);
                remoteViews.setTextViewText(R.id.svu_uploader_error_title, title);
                remoteViews.setTextViewText(R.id.svu_uploader_error_text, subText);
                remoteViews.setImageViewResource(R.id.svu_uploader_error_icon, R.drawable.quickpanel_transfer_start);
                noti.bigContentView = remoteViews;
            }
            // The notification's hashCode is the notify ID, so each call usually posts a separate
            // notification instead of replacing the previous one.
            notificationManager.notify(noti.hashCode(), noti);

        } catch (Exception e) {
            // Every exception, including parse, decode and notify failures, is swallowed here. It
            // is logged only when ERROR logging is enabled.
            if (logLevel.value() <= Log.ERROR)
                DebugLog.logErrorWithThrowable(LOG.TAG, "::handleAction:", e);
        }
    }


    /**
     * Push state 1 is recorded on the caller's thread. The request is built, posted and parsed on
     * a new thread that holds no wake lock. A parse error, or a response that
     * handleRegistrationResponse rejects, marks this account unregistered, and success marks it
     * registered. A null response changes no mark and schedules no retry.
     */
    public final void dispatchMGRegistration(String account) {
        PushPrefs.addPushState(context, 1);

        DebugLog.logDebug(LOG.TAG, "[" + account + "][dispatchMGRegistration]");
        final String accountCopy = account;

        final PushHttpsHandler httpsHandler = new PushHttpsHandler(context);
        Thread task = new Thread(new Runnable() {
            public void run() {
                String xmlData = httpsHandler.buildRegisterRequest(accountCopy);
                String requestUrl = PushUtil.getRegisterUrl(context);
                String account = accountCopy;
                String responseData = null;
                responseData = httpsHandler.requestHttpOnSecurity(xmlData, requestUrl);
                if (responseData != null) {
                    ResponseItem response = PushXmlParser.parseResponse(responseData);
                    if (response.isException()) {
                        DebugLog.logError(LOG.TAG, "[" + account + "]XML Parse Exception: " + (response.getExceptionMessage()));
                        PushPrefs.markMgUnregistered(context, account);
                    } else {
                        boolean isSuccess = httpsHandler.handleRegistrationResponse(response, account);

                        DebugLog.logDebug(LOG.TAG, "[" + account + "]Https Request - isSuccess: " + isSuccess);
                        if (isSuccess) {
                            PushPrefs.markMgRegistered(context, account);
                        } else {
                            PushPrefs.markMgUnregistered(context, account);
                        }
                    }
                }
            }
        });
        task.start();
    }


    /**
     * The wake lock is taken before the thread starts and released in its finally block, which
     * covers every return path. With no token, the method returns without sending, saving or
     * retrying. A null HTTP response saves the report and schedules a retry. A successful response
     * with after-data acts on the report's action code.
     */
    public final void requestDeliveryReport(PushDbAdapter.DeliveryReport report, String pushType) {
        acquireWakeLock();

        PushHttpsHandler httpsHandler = new PushHttpsHandler(context);

        final PushHttpsHandler f_httpsHandler = httpsHandler;
        final PushDbAdapter.DeliveryReport f_report = report;
        final String f_pushType = pushType;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (logLevel.value() <= Log.DEBUG) {
                        DebugLog.logDebug(LOG.TAG, "[requestDeliveryReport] - report.");
                    }

                    if (logLevel.value() <= Log.VERBOSE) {
                        DebugLog.logVerbose(LOG.TAG, "[requestDeliveryReport] - report: " + f_report.toString());
                    }

                    // Unlike handleRegistrationId, a token is requested here through
                    // requestAuthInfo rather than only read from the cache.
                    AuthInfo authInfo = AccessManager.getInstance(context).requestAuthInfo();
                    if (authInfo == null || authInfo.getToken() == null) {
                        DebugLog.logWarning(LOG.TAG, "[requestDeliveryReport] AccessTokenInfo is empty");
                        return;
                    }

                    String msg = f_httpsHandler.requestHttpOnSecurity(f_report.getBody(), PushUtil.getDeliveryReportUrl(context));
                    if (logLevel.value() <= Log.VERBOSE) {
                        DebugLog.logVerbose(LOG.TAG, "[requestDeliveryReport] msg: " + msg);
                    }

                    if (msg != null) {
                        ResponseItem response = PushXmlParser.parseResponse(msg);
                        if (response.isException()) {
                            DebugLog.logError(LOG.TAG, "[requestDeliveryReport - XML Parse Exception] " + (response.getExceptionMessage()));
                        } else {
                            boolean isSuccess = f_httpsHandler.handleDeliveryResponse(response, f_report, f_pushType);

                            DebugLog.logDebug(LOG.TAG, "Https Request: " + isSuccess);
                            if (isSuccess) {
                                // Only responses that both succeed and carry after-data trigger
                                // follow-up work. CON and other action codes get none here.
                                if (response.hasAfterData()) {
                                    if ("AUL".equals(f_report.getActionCode())) {
                                        PushUtil.handleAutoUpdatePush();

                                    } else if ("NTF".equals(f_report.getActionCode())) {
                                        // The whole raw response is passed on; handleAction
                                        // decodes its XML entities and parses the action data from
                                        // it.
                                        PushMsgHandler.this.handleAction(msg);

                                    } else if ("DLR".equals(f_report.getActionCode())) {
                                        if (logLevel.value() <= Log.DEBUG) {
                                            DebugLog.logDebug(LOG.TAG, "Need to send device list sync request");
                                            DebugLog.logDebug(LOG.TAG, "Checking the context : " + context);
                                        }
                                        if (context != null)
                                        	DeviceListSyncManager.getInstance(context).start(new Intent("com.bridatix.asp.sync.DeviceListSyncManager.DEVICE_LIST_REQUEST_VIA_PUSH"));
                                    }
                                }
                            }
                        }
                    } else {
                        DebugLog.logError(LOG.TAG, "[requestDeliveryReport] - error in requestHttpOnSecurity");
                        // Only a missing HTTP response is retried. A response that fails to parse
                        // or that handleDeliveryResponse rejects is not saved here.
                        f_httpsHandler.saveDeliveryReport(f_report);
                        PushUtil.retryHttpsRequest(context, PushUtil.getDeliveryReportUrl(context), f_pushType);
                    }
                } finally {
                    releaseWakeLock();
                }
            }
        });

        thread.start();
    }

    /**
     * Runs on the worker thread started by handlePushMsg. An empty or null device list only
     * triggers a local refresh broadcast, and the login steps continue either way. The
     * registration check and network traversal initialization then run; an IOException from
     * initialization is logged, not thrown, so the caller's finally still releases the wake lock.
     */
    public final void loginToPresence2() {
        if (logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose(LOG.TAG, "Enter ::loginToPresence()");
        }

        // get the device list
        DeviceDataModel dm = DeviceDataModel.getInstance();
        List<Device> interestedDevices = dm.getDevicesByTransport(SlinkDeviceTransportType.SLINK);
        if (interestedDevices == null || interestedDevices.size() == 0) {
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug(LOG.TAG, "Need to get the latest device list since there must be new device in this Samsung account who sent me push");
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_REFRESH"));
        }

        PushHandler teslaPushHandler = new PushHandler(context);
        teslaPushHandler.ensureRegistration(context);

        try {
            NetworkTraversal.getInstance(context).startInitialization(true, true);
        } catch (IOException e) {
            if (logLevel.value() <= Log.WARN) {
                DebugLog.logWarning(LOG.TAG, "::loginToPresence: Exception while initializing NTS: " + e);
            }
        }
    }


    // AUL, NTF and DLR pushes do not need a presence login
    private boolean shouldLoginToPresence(String actionCode) {
        DebugLog.logVerbose(LOG.TAG, "Enter ::shouldLoginToPresence() : actionCode:" + actionCode);
        // Every code other than these three returns true, including the default CON, SMS, and
        // codes from malformed messages, so rejected pushes still trigger a presence login.
        boolean result = true;
        if ("AUL".equals(actionCode) || "NTF".equals(actionCode) || "DLR".equals(actionCode)) {
            result = false;
        } else {
            DebugLog.logDebug(LOG.TAG, "::shouldLoginToPresence() : actionCode:" + actionCode + " return true");
        }
        return result;
    }

    /**
     * Each call adds one count to the reference-counted lock and must be balanced by one
     * releaseWakeLock.
     */
    private void acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    /**
     * Package-private and called from the worker threads' finally blocks; each call removes
     * exactly one count added by acquireWakeLock.
     */
    final void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
