/*
 * Static network helpers for the application. They test whether a device's IP address falls inside
 * the subnet of the current Wi-Fi connection, report whether any network is connected or
 * connecting, keep the most recent core configuration in a shared volatile field, and check
 * whether the phone lacks a telephony radio. The subnet test builds a range from the Wi-Fi IP and
 * the DHCP netmask, both decoded by intToIpAddress, and isReachableLocally combines that test with
 * a flag on the device.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.datamodel.Device;
import com.solvalor.seclib.CoreConfig;
import com.samsung.android.sdk.samsunglink.network.SlinkScsCoreConfig;
import com.sec.pcw.util.DebugLog;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;

public final class NetworkUtil {

    /**
     * Written by both setLastCoreConfig overloads and read by getLastCoreConfig; volatile so a
     * reference set on one thread is seen by readers on other threads, with null meaning no
     * configuration or a cleared one.
     */
    private static volatile SlinkScsCoreConfig lastCoreConfig = null;

    /**
     * Returns true only when the address is non-blank, Wi-Fi connection info exists and the
     * address lies in the subnet built from the Wi-Fi IP and DHCP netmask; every other path,
     * including malformed input, ends in false.
     */
    private static boolean isLocalAddress(final String address) {

        DebugLog.logDebug("mfl_NetworkUtil", "isLocalAddress. Checking address:" + address);
        if (StringUtils.isNotBlank(address)) {
            final Context context = ServiceRegistry.getService(ASPApplication.class);
            try {
                final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                final WifiInfo wifiInfo = manager.getConnectionInfo();
                if (wifiInfo != null) {

                    final DhcpInfo mWifiDhcpInfo = manager.getDhcpInfo();

                    final String localAddress = intToIpAddress(wifiInfo.getIpAddress());
                    final String netMask = intToIpAddress(mWifiDhcpInfo.netmask);
                    final SubnetUtils sub = new SubnetUtils(localAddress, netMask);
                    final SubnetUtils.SubnetInfo info = sub.getInfo();

                    if (info.isInRange(address)) {
                        DebugLog.logDebug("mfl_NetworkUtil", "isLocalAddress: local address: " + localAddress
                            + ", check address: " + address + " are on the same subnet.");
                        return true;
                    } else {
                        DebugLog.logDebug(
                            "mfl_NetworkUtil",
                            "isLocalAddress: local address: " + localAddress + ", check address: "
                                + "are not on the same subnet.");
                    }

                } else {
                    DebugLog.logDebug("mfl_NetworkUtil", "isLocalAddress: WifiInfo null!");
                }

            } catch (final IllegalArgumentException e) {
                // SubnetUtils rejects malformed addresses; treat them as not local.
            }

        }
        return false;
    }

    /**
     * A network that is still connecting counts as connected; with no active network the result is
     * false.
     */
    public static boolean isNetworkConnected() {
        final Context context = ServiceRegistry.getService(ASPApplication.class);
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    private static String intToIpAddress(final int value) {
        return (value & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + ((value >> 16) & 0xFF) + "."
            + ((value >> 24) & 0xFF);
    }

    /**
     * Short-circuit order means a null device is never dereferenced, and the device's own flag is
     * read only once the subnet check passes.
     */
    public static boolean isReachableLocally(final Device device) {

        return device != null && isLocalAddress(device.getLocalIpAddress()) && device.isOnLocalNetwork();
    }

    public static SlinkScsCoreConfig getLastCoreConfig() {
        return lastCoreConfig;
    }

    public static void setLastCoreConfig(final String groupId, final String peerId, final String instanceId) {
        lastCoreConfig = new SlinkScsCoreConfig(groupId, peerId, instanceId);
        DebugLog.logInfo("INFO", "setLastCoreConfig peerids");
    }

    /**
     * Null clears the stored configuration; otherwise its three ids go through the string
     * overload, which builds a new config object.
     */
    public static void setLastCoreConfig(final CoreConfig coreConfig) {
        if (coreConfig == null) {
            lastCoreConfig = null;
            DebugLog.logInfo("INFO", "setLastCoreConfig NULL");
        } else {
            setLastCoreConfig(coreConfig.getGroup_id(), coreConfig.getPeer_id(), coreConfig.getInstance_id());
        }
    }

    /**
     * Any exception while reading the phone type, including one from a null manager, leaves the
     * result false, so the device is then treated as having telephony.
     */
    public static boolean hasNoTelephony(final Context context) {
        boolean hasNoTelephony = false;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
            hasNoTelephony = (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return hasNoTelephony;
    }
}
