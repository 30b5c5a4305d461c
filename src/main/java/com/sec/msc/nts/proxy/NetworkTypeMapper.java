/*
 * Reduces a telephony network type number to a proxy category of 1, 2 or 3, never 0. The service
 * and the receiver call it only for connections that are neither Wi-Fi nor Ethernet.
 */
package com.sec.msc.nts.proxy;

public final class NetworkTypeMapper {
    /* Maps a TelephonyManager network type to the proxy's mobile network category:
     *
     * 3 : types 0, 1, 2, 7 and 11
     * 2 : type 13
     * 1 : type 14 and every other type
     */

    public static int toCategory(int current_networkType) {
        // Starts at 1 so negative and unlisted types fall through to it. For example, -1 returns 1
        // and 2 returns 3.
        int category = 1;
        if ((current_networkType <= 2 && current_networkType >= 0) ||
            current_networkType == 7 || current_networkType == 11) {
            category = 3;
        } else if(current_networkType == 14){
            category = 1;
        } else if(current_networkType == 13) {
            // LTE/LTE-Advanced is the successor to UMTS.
            category = 2;
        } else {
            // unknown type : consider it as General state.
            category = 1;
        }

        return category;
    }
}
