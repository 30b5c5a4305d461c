/*
 * Maps a telephony network type constant to a mobile network mode, and keeps a static flag that is
 * true only after one of UMTS, HSDPA, HSPA or HSPAP is mapped. The flag is shared by all callers.
 * It is read through getFallbackFlag and cleared by resetFallbackFlag, or by mapping LTE or any
 * type not listed.
 */
package com.bridatix.asp.network;

import android.telephony.TelephonyManager;

import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.util.DebugLog;

public final class MobileNetworkType {

        /**
         * A plain static field with no synchronization, shared across threads.
         */
        private static boolean sfallback_flag = false;

        public static SlinkNetworkMode modeForNetworkType(int networkType) {
        DebugLog.logInfo("NetworkType", "mobile type: " + networkType);
                // Every branch of the switch assigns type, so this starting value is never
                // returned as is.
                SlinkNetworkMode type = SlinkNetworkMode.MOBILE_2G;
        switch (networkType) {
            // these 3G types set the fallback flag, then share the 3G result below
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                        sfallback_flag = true;
            // the remaining 3G types leave the fallback flag unchanged
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                type = SlinkNetworkMode.MOBILE_3G;
                break;

            // LTE clears the flag, so a later read reports no fallback.
            case TelephonyManager.NETWORK_TYPE_LTE:
                        sfallback_flag = false;
                                type = SlinkNetworkMode.MOBILE_LTE;
                break;

            // For example, an unlisted type such as GPRS returns MOBILE_2G and clears the flag.
            default:
                sfallback_flag = false;
                                type = SlinkNetworkMode.MOBILE_2G;
                break;
        }
                return type;
    }

    public static boolean getFallbackFlag() {
            return sfallback_flag;
    }

    public static void resetFallbackFlag() {
            sfallback_flag = false;
    }
}
