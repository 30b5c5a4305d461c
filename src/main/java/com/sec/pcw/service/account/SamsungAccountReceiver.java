/*
 * Handles account sign-in and sign-out broadcasts, and only for the primary user. On sign-in, it
 * encrypts three device identifiers with NativeCall and stores them as contentKey, candidateKey
 * and registerID, which KeyProvider and AesCrypto later read back. It then starts a silent sign-in
 * outside the "cn" region. If already signed in and the first account's name differs from the
 * cached auth email, it resets credentials and does a master reset. On sign-out with no account of
 * that type left, it removes the three preferences and resets the same way.
 */
package com.sec.pcw.service.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AccessManager;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.util.GuestUserCheck;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.server.NativeCall;
import com.sec.pcw.service.device.DeviceInfo;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.DeviceUtil;

import org.apache.commons.lang3.StringUtils;

public class SamsungAccountReceiver extends BroadcastReceiver {

    private final String tag = "mfl_SamsungAccountReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Guest and secondary users return before the action is read, so no preferences are
        // written or cleared for them.
        if (!GuestUserCheck.isPrimaryUser(context)) {
            DebugLog.logError(tag, "Because the user is a guest, and then exit the Samsung link.");
            return;
        }

        String action = intent.getAction();
        DebugLog.logDebug(tag, "Received " + action);

        if ("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED".equals(action)) {
            DebugLog.logError(tag, "Received SAMSUNGACCOUNT_SIGNIN_COMPLETED.");

            // Each value is committed by its own editor. Because commit writes synchronously, each
            // key is on disk before the next one is written and before any reset below runs.
            String telephonyDeviceId = NativeCall.encrypt(DeviceUtil.getTelephonyDeviceId(context));
            SharedPreferences.Editor pEditor = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS).edit();
            pEditor.putString("contentKey", telephonyDeviceId);
            pEditor.commit();

            String exceptionalId = NativeCall.encrypt(DeviceUtil.getExceptionalId(context));
            pEditor = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS).edit();
            pEditor.putString("candidateKey", exceptionalId);
            pEditor.commit();

            String registerId = NativeCall.encrypt(DeviceUtil.getDeviceIdForContext(context));
            pEditor = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS).edit();
            pEditor.putString("registerID", registerId);
            pEditor.commit();

            /** auto registration in a silent way*/
            DebugLog.logDebug(tag, "start auto registration in a silent way.");
            String region = DeviceInfo.getRegionFromSalesCode();
            // The comparison ignores case, so "CN" and "cn" both skip the automatic sign-in.
            boolean isChinese = "cn".equalsIgnoreCase(region);
            // When not signed in, only non-"cn" regions sign in. When signed in, the first listed
            // account is compared with the cached auth info instead.
            if (!SlinkSignInUtils.getInstance(context).isSignedIn()) {
                if (!isChinese) {
                    SlinkSignInUtils.getInstance(context).signIn();
                }
            } else {
                AccountManager am = AccountManager.get(context);
                Account accounts[] = am.getAccountsByType("com.osp.app.signin");
                if (accounts.length > 0) {
                    AccessManager accessManager = AccessManager.getInstance(ServiceRegistry.getService(ASPApplication.class));
                    AuthInfo authInfoObj = accessManager.requestAuthInfo();
                    // The reset happens only when auth info exists, its email differs from the
                    // account name, and the application service is available. Returning here skips
                    // the closing log line.
                    if (authInfoObj != null && !StringUtils.equals(accounts[0].name, authInfoObj.getEmailId())) {
                        ASPApplication asp = ServiceRegistry.getService(ASPApplication.class);
                        if (asp != null) {
                            DebugLog.logDebug(tag, "Return auto registration in a silent way.");
                            AccessManager.getInstance(context).resetAccessCredential();
                            asp.masterReset();
                            return;
                        }
                    }
                }
            }
            DebugLog.logDebug(tag, "end auto registration in a silent way.");

        } else if ("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED".equals(action)) {

            AccountManager am = AccountManager.get(context);
            Account accounts[] = am.getAccountsByType("com.osp.app.signin");

            // Clearing happens only when no account of this type remains. If one still exists
            // after sign-out, stored keys and credentials are left as they are.
            if (accounts.length <= 0) {
                DebugLog.logDebug(tag, "No Samsung Account signed in. Executing master reset");
                SharedPreferences.Editor pEditor = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS).edit();
                pEditor.remove("contentKey");
                pEditor.commit();

                pEditor = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS).edit();
                pEditor.remove("candidateKey");
                pEditor.commit();

                pEditor = context.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS).edit();
                pEditor.remove("registerID");
                pEditor.commit();

                // The preferences are removed before the reset, so key lookups made afterwards
                // fall back to live device ids in KeyProvider and AesCrypto.
                ASPApplication asp = ServiceRegistry.getService(ASPApplication.class);
                AccessManager.getInstance(context).resetAccessCredential();
                asp.masterReset();
            }
        }
    }
}
