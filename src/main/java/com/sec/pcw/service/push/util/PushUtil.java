/*
 * Helpers for push registration: alarm-driven retries with doubling backoff, server URLs, and the
 * choice of which push types the device can use. retryHttpsRequest and retryTokenRequest read
 * their backoff from the preferences file that PushPrefs uses. They pass it to scheduleRetry,
 * which marks the action in progress and sets the alarm, and then they store the doubled value it
 * returns. cancelRetry clears both the alarm and the mark, and the PushPrefs clear*Backoff methods
 * reset the wait to its default. The register and delivery-report URLs come from AccessManager, or
 * from a host chosen by region when that fails.
 */
package com.sec.pcw.service.push.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.util.CacheDirectoryUtils;
import com.sec.pcw.service.device.DeviceInfo;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/***********************************************
 * Util class to have Push related common utility methods.
 ***********************************************/
public final class PushUtil {

    /**
     * Maps a retry intent action to whether a retry alarm for it is pending. scheduleRetry sets it
     * to true, cancelRetry sets it to false, and each access in this class locks the map first.
     */
    public static final HashMap<String, Boolean> inProgressActions = new HashMap<String, Boolean>();

    public static void retryHttpsRequest(final Context context, final String uri, final String pushType) {
        DebugLog.logDebug("mfl_PushUtil", "retryHttpsRequest - uri: " + uri); // @Debug
        // The uri and pushType ride as extras on the retry broadcast. PendingIntent matching
        // ignores extras, so a second HTTP retry scheduled before the first one fires replaces the
        // first one's extras and its alarm.
        final Intent httpRetryIntent = new Intent("com.samsung.android.sdk.samsunglink.HTTP_REQUEST_RETRY");
        httpRetryIntent.putExtra("uri", uri);
        httpRetryIntent.putExtra("pushType", pushType);

        // With no stored value, the first retry waits 1000 ms. The doubled value that comes back
        // is stored, so later waits are 2000 ms, then 4000 ms, and so on up to the cap.
        final int httpBackoff =
                scheduleRetry(context, httpRetryIntent,
                        context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).getInt(
                                "http_backoff", 1000));

        final SharedPreferences.Editor editor =
                context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt("http_backoff", httpBackoff);
        CacheDirectoryUtils.commitAsync(editor);
    }

    public static void retryTokenRequest (final Context context) {
        DebugLog.logDebug("mfl_PushUtil", "retryTokenRequest"); // @Debug
        final Intent tokenRetryIntent = new Intent("com.samsung.android.sdk.samsunglink.TOKEN_RETRY");
        // The token retry carries no extras and uses its own "Token_backoff" chain, separate from
        // the HTTP one.
        final int tokenBackoff =
                scheduleRetry(context, tokenRetryIntent,
                        context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).getInt(
                                "Token_backoff", 1000));

        final SharedPreferences.Editor editor =
                context.getSharedPreferences("asp_push_pref_15", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt("Token_backoff", tokenBackoff);
        CacheDirectoryUtils.commitAsync(editor);
    }

    public static boolean isEnabled() {
        // This is a constant false, so handleAutoUpdatePush only logs.
        return false;
    }

    /**
     * Acts on an AUL (auto update) push once its delivery report is accepted. Updating by push is
     * off in this build (isEnabled), so the push is only logged.
     */
    public static void handleAutoUpdatePush() {
        DebugLog.logDebug("mfl_PushUtil", "handleAutoUpdatePush - enabled: " + isEnabled()); // @Debug
    }

    /**
     * @param action the action to check
     * @return true if an external action is in progress. false if the external action is
     *         not in progress.
     */

    public static boolean isInProgress(final String action) {
        boolean isInProgress=false;
        synchronized (inProgressActions) {
            // An action that was never scheduled gets null from the map and counts as not in
            // progress.
            final Boolean inProgress = inProgressActions.get(action);
            isInProgress=inProgress != null && inProgress;
        }
        DebugLog.logDebug("mfl_PushUtil", "::isInProgressRegistration: action : " + action + " : " +isInProgress); // @Debug
        return isInProgress;
    }

    public static int scheduleRetry(final Context context, final Intent intent, final int backoff) {
        DebugLog.logDebug("mfl_PushUtil", "Scheduling retry, backoff = " + backoff + "(" + intent.getAction() + ")"); // @Debug
        synchronized (inProgressActions) {
            // The action is marked before the alarm is set, so isInProgress reports true from the
            // moment of scheduling.
            inProgressActions.put(intent.getAction(), true);
        }
        // Request code 0 with intents that are equal by action yields the same PendingIntent, so
        // set replaces any earlier alarm for that action and cancelRetry can find it.
        // ELAPSED_REALTIME does not wake the device, so a retry that falls due during sleep fires
        // on the next wake.
        final PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context,
                0 /* requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + backoff,
                retryPendingIntent);

        // Double the backoff, capped at 12 hours
        int newBackoff = backoff * 2;
        // Stored backoffs never go over this cap, so backoff * 2 stays at or below 86400000, which
        // is well inside int range. For example, 40000000 doubles to 80000000 and is cut to
        // 43200000.
        if (newBackoff >= 43200000) {
            newBackoff = 43200000;
        }
        return newBackoff;
    }

    public static void cancelRetry(final Context context, final Intent intent) {
        DebugLog.logWarning("mfl_PushUtil", "action canceled (" + intent.getAction() + ")"); // @Debug
        synchronized (inProgressActions) {
            // The action is set to false rather than removed, and isInProgress reads either one as
            // false.
            inProgressActions.put(intent.getAction(), false);
        }
        // The caller must pass an intent with the same action as the scheduled one, or the
        // PendingIntent will not match and the alarm stays set.
        final PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context,
                0 /* requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(retryPendingIntent);
    }

    @Deprecated
    public static void sendDsRegistration(final Context context, final String userId) {
        DebugLog.logDebug("mfl_PushUtil", "sendRegistrationDSClient.");
        // Broadcast to any receiver of this action, with the user id as an extra.
        final Intent intent = new Intent("android.intent.action.SETTING_DS_USERID_RECEIVED");
        intent.putExtra("user_id", userId);
        context.sendBroadcast(intent);
    }

    @Deprecated
    public static void sendDsUnregistration(final Context context, final String userId) {
        DebugLog.logDebug("mfl_PushUtil", "sendUnregistrationDSClient.");
        final Intent intentSignOut = new Intent("android.intent.action.SETTING_DS_USERID_SIGNOUT");
        intentSignOut.putExtra("user_id", userId);
        context.sendBroadcast(intentSignOut);
    }

    public static String getRegisterUrl(final Context context) {
        // The path is appended to the framework server base that getServerUrl resolves.
        return getServerUrl(context, "smg/messaging/push/register");
    }

    public static String getDeliveryReportUrl (final Context context) {
        return getServerUrl(context, "smg/messaging/push/deliveryreport");
    }

    /**
     * The push requests go where the other server requests go (AccessManager.getFwkUrl: the
     * "fwkUrl" setting, else the region's host); the fixed host only when no host is known.
     */
    private static String getServerUrl(final Context context, final String path) {
        try {
            return AccessManager.getInstance(context).getFwkUrl(path);
        } catch (IOException e) {
            return String.format("https://%s/%s", getServerHost(context), path);
        }
    }

    /**
     * Get server host.
     *
     * @param context the context
     * @return the server host
     */
    private static String getServerHost(Context context) {

        String region = DeviceInfo.getServerRegion(context);
        // A null or empty region becomes "global" before the host lookup.
        if (TextUtils.isEmpty(region)) {
            region = "global";
        }
        DebugLog.logInfo("mfl_PushUtil", region);

        String serverHost = DeviceInfo.getAccessUrl("fwk", region);
        if (TextUtils.isEmpty(serverHost)) {
            serverHost = "push-server.example";
        }
        // The host is trimmed so that stray whitespace in a configured host does not end up in the
        // URL.
        return serverHost.trim();
    }
    
    public static String[] getPushTypeList(final Context context) {
        final String[] list = PushConst.PushTypes.types;
        final ArrayList<String> pushTypeList = new ArrayList<String>();
        final int listSize = list.length;
        for (int i=0; i<listSize; i++) {
            // SPP is listed only when a receiver for the SPP request action exists.
            if ("SPP" == list[i]) {
                if(isSppClientInstalled(context)) {
                    pushTypeList.add(list[i]);
                }
            } else if (!"GCM".equals(list[i]) && !"C2DM".equals(list[i])) {
                // Types other than SPP, GCM and C2DM are added without checks, but none of the
                // listed types reaches this branch.
                pushTypeList.add(list[i]);
            } else {
                // GCM and C2DM are skipped for the China sales region
                final String salesRegion = DeviceInfo.getRegionFromSalesCode();
                DebugLog.logInfo("mfl_PushUtil", "sales region : " + salesRegion);
                // For example, with the SPP client present and sales region "cn" the list is
                // ["SPP"], with no client outside "cn" it is ["GCM"], and with no client in "cn"
                // it is empty.
                if (!"cn".equals(salesRegion)) {
                    pushTypeList.add(list[i]);
                }
            }
        }
        final String[] strings = pushTypeList.toArray(new String[pushTypeList.size()]);
        DebugLog.logInfo("mfl_PushUtil", "getPushTypeList : " + Arrays.toString(strings));
        return strings;
    }

    /**
     * Checks if the spp push client is installed.
     *
     * @param context Context
     * @return true if the spp push client is installed, false otherwise
     */
    private static boolean isSppClientInstalled(final Context context) {
        boolean isInstalled = false;
        final Intent intent = new Intent();
        // The client counts as installed when at least one broadcast receiver resolves this
        // action.
        intent.setAction("com.sec.spp.action.SPP_REQUEST");
        List<ResolveInfo> list = null;
        // A null context leaves the result false without querying.
        if (context != null) {
            final PackageManager packageManager = context.getPackageManager();
            try {
                list = packageManager.queryBroadcastReceivers(intent, 0);
            } catch (final RuntimeException e) {
                DebugLog.logError("mfl_PushUtil",
                        "isSPPClientInstalled: queryBroadcastReceivers failed with intent=" + intent
                        + " Exception=" + e);
                e.printStackTrace();
            }
            // A failed query leaves the list null, so the result is false.
            isInstalled = ((list != null) && (list.size() > 0));
        }
        DebugLog.logInfo("mfl_PushUtil", "SPPPushClient is installed : " + isInstalled);
        return isInstalled;
    }
    
    public static String getPushServiceType(final String pushType) {
        if (!TextUtils.isEmpty(pushType)) {
            // Only GCM maps to "WSD". SPP, C2DM, any other name, null and empty all give "WS".
            if ("SPP".equals(pushType)) {
                return "WS";
            } else if ("GCM".equals(pushType)) {
                return "WSD";
            } else if ("C2DM".equals(pushType)) {
                // returns same with default value for the C2DM type
                return "WS";
            }
            // default value
            return "WS";
        }
        return "WS";
    }

    public static boolean isHigherThanKitKat() {
        boolean result = true;
        // SDK versions above 15 give true and versions below 15 give false. At SDK 15, RELEASE
        // "4.0.4" splits into three parts with 4 >= 4 and gives true, while "4.0.3" gives false,
        // and "4.0" has only two parts and gives false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            result = false;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                try {
                    // The dot is escaped because split takes a regex.
                    String splitedVersion[] = Build.VERSION.RELEASE.split ("\\.");
                    if (3 == splitedVersion.length && "4" .equals(splitedVersion[0])
                            && "0".equals(splitedVersion[1]) && 4 <= Integer.parseInt(splitedVersion[2])) {
                        result = true;
                    }
                } catch (Exception e) {
                    // unparsable version is treated as lower
                }
            }
        }
        DebugLog.logDebug("mfl_PushUtil", "[isHigherThanAndroid4_4_4] result : " + result);  // @Debug
        return result;
    }
}
