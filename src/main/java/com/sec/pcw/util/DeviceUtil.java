/*
 * Collects device facts for the rest of the program: a prefixed hardware identifier, network
 * state, screen size and radio MAC addresses. The identifier path runs getDeviceIdForContext
 * through getTelephonyManager, getImei and getPhoneType. Each of these first takes the standard
 * TelephonyManager answer, then for the model lists in DeviceModels swaps in a result from a
 * hidden method reached by reflection, keeping the standard answer if that call fails. Network
 * helpers read ConnectivityManager on each call and keep no cache; the only mutable shared state
 * is the Wi-Fi override flag read by isWifiConnected.
 */
package com.sec.pcw.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AccessManager;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.network.MobileNetworkType;
import com.bridatix.asp.util.AspCommonUtils;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.hybrid.auth.AuthInfo;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/*
 * Provides utility functions to fetch device information
 */
public final class DeviceUtil {
    
    /**
     * Gates the error logging in getNetworkStatus: the trace is written only when this level's
     * value is at most Log.ERROR.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    // When set, isWifiConnected() reports true regardless of the network state
    private static boolean wifiOverride = false;

    /**
     * Fixed lists of exact model strings that select device-specific ways of reading the
     * identifier. The model is read once when this nested class loads, and every comparison is
     * exact and case-sensitive.
     */
    public static final class DeviceModels {
        private static String model = android.os.Build.MODEL;

        public static boolean isModelGroupOne() {
            return model.equals("SHV-E120L") ||
                    model.equals("E120L") ||
                    model.equals("SHV-E140L") ||
                    model.equals("E140L") ||
                    model.equals("SHV-E160L") ||
                    model.equals("E160L") ||
                    model.equals("EK-KC120L") ||
                    model.equals("KC120L") ||
                    model.equals("SHV-E270L") ||
                    model.equals("E270L");
        }

        /**
         * Both sales-code checks read the system property afresh on every call and compare it
         * exactly.
         */
        public static boolean isKdiSalesCode() {
            return (SystemProperties.get("ro.csc.sales_code").equals("KDI"));
        }

        public static boolean isVzwSalesCode() {
            return (SystemProperties.get("ro.csc.sales_code").equals("VZW"));
        }

        /**
         * True for any model in group two or group three. getImei relies on this union, so
         * group-three models on KitKat or later take the same path as group two.
         */
        public static boolean isGroupTwoModel() {

            boolean isModelSupported = false;

            isModelSupported = (DeviceModels.isModelGroupTwo() || isModelGroupThree());

            return isModelSupported;

        }

        public static boolean isModelGroupTwo() {
            return model.equals("GT-N7102") ||
                    model.equals("GT-I9502") ||
                    model.equals("SM-N9002") ||
                    model.equals("SM-G9052");
        }

        public static boolean isModelGroupThree() {
            return model.equals("SM-G3812") ||
                    model.equals("SM-G3502U") ||
                    model.equals("SM-G3502");
        }

        public static boolean isModelGroupFour() {
            return model.equals("SM-G3819D") ||
                    model.equals("SM-G3819") ||
                    model.equals("SM-N9009") ||
                    model.equals("SM-G3556D");
        }
    }

    /**
     * Same as getDeviceIdForContext, using the application object held by ServiceRegistry as the
     * context.
     */
    public static String getDeviceId2() {
        return getDeviceIdForContext(ServiceRegistry.getService(ASPApplication.class));
    }

    /**
     * Builds the identifier as a type prefix, a colon and a number. The exception is cached auth
     * info that supplies a physical address, which is returned without a prefix. The order of
     * overrides matters: phone type sets the prefix first, then the group-one models replace both
     * prefix and number, and finally the two sales codes force the prefix to MEID while keeping
     * the number. Fallbacks to system properties apply only when no number was found.
     */
    public static String getDeviceIdForContext(Context context) {

        /*
         * creating device id like this <IMEI:IMEI number>
         * <MEID:MEID number>
         */
        String deviceId = null;
        // A null context yields null rather than an exception.
        if (context == null) {
            return deviceId;
        }
        final AccessManager am = AccessManager.getInstance(context);
        final AuthInfo authInfo = am != null ? am.getCachedAuthInfo() : null;
        // When the cached auth info is version-2 style and has a non-empty physical address, that
        // address is the whole result and no telephony call is made.
        if (null != authInfo && authInfo.isOspVersion2() && StringUtils.isNotEmpty(authInfo.getDevicePhysicalAddress())) {
            deviceId = authInfo.getDevicePhysicalAddress();
        } else {
            String deviceType = "NONE", imeiOrMeidNumber = null;

            try {
                TelephonyManager tm = getTelephonyManager(context);

                imeiOrMeidNumber = getImei(context);

                // PHONE_TYPE_NONE with a number present asks the hidden getCurrentPhoneType for
                // the live radio type. Any other unlisted type, such as SIP, leaves the prefix as
                // NONE, so a number 12345 would come out as "NONE:12345".
                switch (getPhoneType(context)) {
                    case TelephonyManager.PHONE_TYPE_NONE:
                        if (imeiOrMeidNumber != null) {
                            int currentPhoneType = (Integer) TelephonyManager.class.getMethod(
                                    "getCurrentPhoneType").invoke(tm);
                            if (currentPhoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                                deviceType = "MEID";
                            } else {
                                deviceType = "IMEI";
                            }
                        }
                        break;
                    case TelephonyManager.PHONE_TYPE_GSM:
                        deviceType = "IMEI";
                        break;
                    case TelephonyManager.PHONE_TYPE_CDMA:
                        deviceType = "MEID";
                        break;
                    default:
                        deviceType = "NONE";
                        break;
                }

                // Group-one models always report IMEI and take the number from the ril.IMEI
                // property. When that property reads "unknown" they fall back to the hidden
                // getImeiInCDMAGSMPhone. Either way this replaces whatever getImei returned.
                if (DeviceModels.isModelGroupOne()) {
                    deviceType = "IMEI";
                    imeiOrMeidNumber = SystemProperties.get("ril.IMEI", "unknown");
                    if ("unknown".equals(imeiOrMeidNumber)) {
                        imeiOrMeidNumber = (String) TelephonyManager.class.getMethod(
                                "getImeiInCDMAGSMPhone").invoke(tm);
                        deviceType = "IMEI";
                    }
                }

                // Only the prefix changes here; a number read as an IMEI keeps its digits under
                // the MEID label.
                if (DeviceModels.isKdiSalesCode() || DeviceModels.isVzwSalesCode()) {
                    deviceType = "MEID";
                }

            } catch (Exception e) {
                // Any failure from the reflective calls lands here and is only logged. Values set
                // before the failure are kept, and the fallbacks below still run if the number is
                // still null.
                DebugLog.logDebug("mfl_DeviceUtil",
                        "Call method handled from getDeviceID() : " + e.getMessage());
            }

            if (imeiOrMeidNumber == null) {

                // On releases before Ice Cream Sandwich, the radio properties are tried in order,
                // IMEI first and then MEID. Each is rejected when it reads "unknown" or is made
                // only of zeros, such as "000000".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    /* IMEI */
                    imeiOrMeidNumber = SystemProperties.get("ril.IMEI", "unknown");
                    if ("unknown".equals(imeiOrMeidNumber) || imeiOrMeidNumber.matches("0+")) {
                        imeiOrMeidNumber = null;
                    } else {
                        deviceId = "IMEI:" + imeiOrMeidNumber;
                    }

                    /* MEID */
                    if (imeiOrMeidNumber == null) {
                        imeiOrMeidNumber = SystemProperties.get("ril.MEID", "unknown");
                        if ("unknown".equals(imeiOrMeidNumber) || imeiOrMeidNumber.matches("0+")) {
                            imeiOrMeidNumber = null;
                        } else {
                            deviceId = "MEID:" + imeiOrMeidNumber;
                        }
                    }
                }

                /* TW ID */
                if (imeiOrMeidNumber == null) {
                    // Last resort, reached on newer releases or when both properties were
                    // rejected: the serial-number property, prefixed TWID. Because of the property
                    // default, a missing serial gives "TWID:unknown".
                    imeiOrMeidNumber =
                            SystemProperties.get("ro.serialno", "unknown");
                    // Keeps only the last 30 characters, so a 34-character serial loses its first
                    // 4.
                    if (imeiOrMeidNumber != null && imeiOrMeidNumber.length() > 30) {
                        imeiOrMeidNumber =
                                imeiOrMeidNumber
                                        .substring(imeiOrMeidNumber.length() - 30);
                    }

                    deviceId = "TWID:" + imeiOrMeidNumber;
                }
            } else {
                // Normal path: the prefix chosen above joined to the number found. A GSM phone
                // type and number 4455 give "IMEI:4455".
                deviceId = deviceType + ":" + imeiOrMeidNumber;
            }
        }

        return deviceId;
    }

    /** Handling of exceptions has been done in private transparent functions */
    private static String getImei(Context context) {

        // The standard getDeviceId call sits outside the try, so a failure there propagates to the
        // caller. Only the model-specific overrides below are caught, and the standard value stays
        // in place if they throw.
        TelephonyManager tm = getTelephonyManager(context);
        String imei = tm.getDeviceId();

        try {
            // Branches are checked in order and at most one runs. Group four reads slot index 1
            // from the multi-SIM manager taken from the "phone_msim" service. Group two or three
            // on KitKat and later use getImeiInCDMAGSMPhone. Group three before KitKat uses
            // getDeviceIdDs with index 0.
            if (DeviceModels.isModelGroupFour()) {
                Class<?> multiSimClass = Class.forName("android.telephony.MSimTelephonyManager");
                Method method = multiSimClass.getMethod("getDeviceId",
                        new Class[] {
                            int.class
                        });
                imei = (String) method.invoke(context.getSystemService("phone_msim"),
                        new Object[] {
                            new Integer(1)
                        });
            } else if (DeviceModels.isGroupTwoModel() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                imei = (String) TelephonyManager.class.getMethod("getImeiInCDMAGSMPhone").invoke(tm);
            } else if (DeviceModels.isModelGroupThree() && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                imei = (String) TelephonyManager.class.getMethod("getDeviceIdDs", int.class).invoke(tm, new Integer(0));
            }

        } catch (Exception e) {
            DebugLog.logDebug("mfl_DeviceUtil",
                    "Call method handled from getDeviceIdWithException() : " + e.getMessage());
        }

        return imei;
    }

    /** Handling of exceptions has been done in private transparent functions */
    private static int getPhoneType(Context context) {

        TelephonyManager tm = getTelephonyManager(context);
        int phoneType = tm.getPhoneType();

        try {
            // Only group-four models override the standard phone type, reading it for slot index 1
            // through the multi-SIM class; on failure the standard value stays.
            if (DeviceModels.isModelGroupFour()) {
                Class<?> multiSimClass = Class.forName("android.telephony.MSimTelephonyManager");
                Method method = multiSimClass.getMethod("getCurrentPhoneType",
                        new Class[] {
                            int.class
                        });
                phoneType = (Integer) method.invoke(context.getSystemService("phone_msim"),
                        new Object[] {
                            new Integer(1)
                        });
            }
        } catch (Exception e) {
            DebugLog.logDebug("mfl_DeviceUtil",
                    "Call method handled from getPhoneTypeWithException() : " + e.getMessage());
        }

        return phoneType;
    }

    /** Handling of exceptions has been done in private transparent functions */
    private static TelephonyManager getTelephonyManager(Context context) {

        // Always starts from the context's telephony service, so a null context throws here.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Only group-two models before KitKat swap in the manager returned by the hidden
            // getFirst method. Group-three models are not included here, even though
            // isGroupTwoModel covers them.
            if (DeviceModels.isModelGroupTwo() && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Method method = TelephonyManager.class.getMethod("getFirst");
                tm = (TelephonyManager) method.invoke(tm);
            }
        } catch (Exception e) {
            DebugLog.logDebug("mfl_DeviceUtil",
                    "Call method handled from getTelephonyManagerWithException() : " + e.getMessage());
        }

        return tm;
    }

    /**
     * Returns the standard device id from the possibly model-specific manager, or null when
     * anything throws, including for a null context.
     */
    public static String getTelephonyDeviceId(Context context) {

        String deviceId = null;

        try {

            deviceId = getTelephonyManager(context).getDeviceId();

        } catch (Exception e) {
            DebugLog.logDebug("mfl_DeviceUtil",
                    "Call method handled from getTelephonyDeviceID() : " + e.getMessage());
        }

        return deviceId;
    }

    /**
     * Model-specific lookup kept separate from getDeviceIdForContext. The three models compared
     * here are exactly the group-three list, and they read index 0 through getDeviceIdDs. All
     * others take the ril.IMEI property, falling back to getImeiInCDMAGSMPhone when it reads
     * "unknown". Any exception leaves null, and both catch blocks log the same way.
     */
    public static String getExceptionalId(Context context) {

        String delegeteDeviceId = null;

        try {
            TelephonyManager tm = getTelephonyManager(context);
            String dk = android.os.Build.MODEL;
            if (dk.equals("SM-G3812") || dk.equals("SM-G3502U")
                    || dk.equals("SM-G3502")) {
                delegeteDeviceId = (String) TelephonyManager.class.getMethod("getDeviceIdDs", int.class)
                        .invoke(tm, 0);
            } else {
                delegeteDeviceId = SystemProperties.get("ril.IMEI", "unknown");
                if ("unknown".equals(delegeteDeviceId)) {
                    delegeteDeviceId = (String) TelephonyManager.class.getMethod(
                            "getImeiInCDMAGSMPhone").invoke(tm);
                }
            }

        } catch (NoSuchMethodException e) {
            DebugLog.logDebug("mfl_DeviceUtil",
                    "Call method handled from getExceptionalID() : " + e.getMessage());
        } catch (Exception e) {
            DebugLog.logDebug("mfl_DeviceUtil",
                    "Call method handled from getExceptionalID() : " + e.getMessage());
        }

        return delegeteDeviceId;

    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Maps the active network to a mode; no active network, or any state other than CONNECTED,
     * gives OFF.
     */
    public static SlinkNetworkMode getNetworkMode(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        SlinkNetworkMode networkType = SlinkNetworkMode.OFF;

        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {

            switch (activeNetwork.getType()) {

                // Bluetooth tethering and any unrecognised type in the default branch are both
                // reported as MOBILE_2G.
                case ConnectivityManager.TYPE_BLUETOOTH:
                    DebugLog.logDebug("mfl_DeviceUtil", "Network - bluetooth connected");
                    networkType = SlinkNetworkMode.MOBILE_2G;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    DebugLog.logDebug("mfl_DeviceUtil", "Network - MOBILE connected");
                    TelephonyManager tm = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // Mobile connections take their mode from the current telephony network type
                    // via MobileNetworkType.
                    networkType = MobileNetworkType.modeForNetworkType(tm.getNetworkType());
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    DebugLog.logDebug("mfl_DeviceUtil", "Network - wifi connected");
                    networkType = SlinkNetworkMode.WIFI;
                    break;
                default:
                    DebugLog.logError("mfl_DeviceUtil", "Unknown Network Type! type-"
                            + activeNetwork.getTypeName());
                    networkType = SlinkNetworkMode.MOBILE_2G;
                    break;

            }

        }

        return networkType;
    }

    /**
     * Reports the current network status
     * 
     * @return String - network
     */
    public static String getNetworkStatus() {
        // Unlike getNetworkMode, this checks the mobile and Wi-Fi networks separately and tests
        // mobile first, so a device connected to both reports the mobile label. Results are
        // "MOBILE_LTE", "3G", "2G", "WiFi" or "OFF". Any step that throws, for example with a null
        // context from the registry, gives "ERROR".
        Context context = ServiceRegistry.getService(ASPApplication.class);
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // check for any network availability
            String nw = "OFF";
            if (networkInfo != null && networkInfo.isConnected()) {
                // we have an MOBILE network type - check for protocol
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                SlinkNetworkMode sMode = MobileNetworkType.modeForNetworkType(tm
                        .getNetworkType());
                // Any mobile mode other than LTE and 3G, including unmapped ones, is labelled 2G.
                if (sMode == SlinkNetworkMode.MOBILE_LTE) {
                    nw = "MOBILE_LTE";
                } else if (sMode == SlinkNetworkMode.MOBILE_3G) {
                    nw = "3G";
                } else {
                    // all else
                    nw = "2G";
                }
            } else if (wifiInfo != null && wifiInfo.isConnected()) {
                // we have a WiFi connection type
                nw = "WiFi";
            }

            return nw;
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR
                    ) {
                DebugLog.logErrorWithThrowable("mfl_DeviceUtil", "::getNetworkStatus:", e);
            }
        }
        return "ERROR";
    }
    
    /**
     * Gets screen resolution in height x width format
     * 
     * @return String - screen resolution value
     */
    public static String getScreenResolution() {
        // Returns height before width, so a display 1080 wide and 1920 tall gives "1920x1080".
        Context context = ServiceRegistry.getService(ASPApplication.class);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        String covert = String.valueOf(height) + 'x' + String.valueOf(width);

        return covert;
    }

    public static boolean isWifiConnected() {
        // Evaluates as (status is WiFi || override) ? true : false. Because getNetworkStatus
        // prefers mobile, a device on both mobile and Wi-Fi returns false here unless the override
        // is set.
        return (getNetworkStatus().equals("WiFi")) || wifiOverride ? true : false;
    }

    /**
     * Sets a shared static flag with no synchronisation; it stays set until another call clears
     * it.
     */
    public static void setWifiOverride(boolean connected) {
        wifiOverride = connected;
    }

    /**
     * Removes every colon and right-pads with '0' to 36 characters, so "IMEI:123" becomes
     * "IMEI123" followed by 29 zeros. Longer values are not truncated, and null or empty input is
     * returned unchanged.
     */
    public static String formatIdentifier(String runningDeviceId) {

        // strip colons and pad with zeros to 36 characters
        if (!StringUtils.isEmpty(runningDeviceId)) {
            StringBuffer sb = new StringBuffer(runningDeviceId.replaceAll(":", ""));
            while (sb.length() < 36) {
                sb.append('0');
            }

            runningDeviceId = sb.toString();
        }

        return runningDeviceId;
    }

    /**
     * Get the wlan MAC Address for devices running M or later
     **/
    private static String getWlanMacAddress() {
        // Scans the interfaces for one named wlan0, ignoring case, and formats its hardware
        // address as upper-case hex pairs joined by colons; bytes 0x0A and 0x1B give "0A:1B".
        // Returns null if wlan0 is absent, has no hardware address, or any step throws.
        String macAddress = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                if (ni.getName().equalsIgnoreCase("wlan0")) {
                    byte[] hardwareAddress = ni.getHardwareAddress();
                    if (hardwareAddress == null) return null;
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : hardwareAddress) {
                        // Each byte adds two hex digits and a colon; the trailing colon is removed
                        // below.
                        buf.append(String.format("%02X:", aMac));
                    }
                    // Guards the empty-address case, where there is no trailing colon to delete.
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    macAddress = buf.toString();
                    break;
                }
            }
        } catch (Exception e) {
        }
        return macAddress;
    }


    /**
     * Reports the current wifi mac address
     *
     * @return String - wifi mac addr</br> null - return value
     */
    public static String getMacAddress(final Context aContext) {
        // From Marshmallow on, the address comes from the network interface scan instead of
        // WifiManager. Earlier releases read the current connection info and return null when it
        // is absent.
        if (AspCommonUtils.isMarshmallowOrLater()) {
            return getWlanMacAddress();
        } else {
            final WifiManager wm = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        }
    }

    /**
     * Reports the current bluetooth mac address
     * 
     * @return String - bt mac addr</br> null - return value
     */

    public static String getBluetoothMacAddress() {
        // Returns null, with a warning, when the device has no Bluetooth adapter or the adapter
        // reports no address.
        String macAddr = null;
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            DebugLog.logWarning("WARN", "getBtMacAddress mBtAdapter == null");
        } else {
            macAddr = mBtAdapter.getAddress();
            if (macAddr == null) {
                DebugLog.logWarning("WARN", "getBtMacAddress mBtAdapter.getAddress() == null");
            }
        }
        return macAddr;
    }

    /**
     * Reports the current p2p mac address
     * 
     * @return String - p2p mac addr</br> null - return value
     */
    public static String getP2pMacFromWifiMac(String wifiMac) {
        // Adds 2 to the first octet and lower-cases the whole address, so "00:11:22:33:44:55"
        // becomes "02:11:22:33:44:55". Null input returns null. If the first two characters are
        // not hex, the result is the empty string.
        if (wifiMac == null)
            return null;
        String outMac = "";
        // 1) convert wifi mac address to int
        Formatter fm = new Formatter();
        String sub1 = wifiMac.substring(0, 2);

        try {
            int hex1 = Integer.parseInt(sub1, 16);
            // 2) add 2 then convert back to hex
            fm.format("%02x", (hex1 + 2));
            // 3) concatenate the hex with the rest of the mac address
            outMac = fm.toString().toLowerCase(Locale.ENGLISH)
                    + wifiMac.substring(2, wifiMac.length()).toLowerCase(Locale.ENGLISH);
            outMac = outMac.toLowerCase(Locale.ENGLISH);
        } catch (NumberFormatException nfe) {
            DebugLog.logError("mfl_DeviceUtil", "getDeviceP2pMacFromWifiMac NumberFormatException");
        } finally {
            // Closed in finally so the Formatter is released on both the success and the
            // parse-failure path.
            fm.close();
        }
        DebugLog.logError("mfl_DeviceUtil", "getP2pMacFromWifiMac " + wifiMac + ">> change to >>"
                + outMac);
        return outMac;
    }

}
