/*
 * Converts the network_mode column between its stored text and these constants: getNetworkMode
 * reads it from the cursor's current row, toContentValues writes it back, and toString gives
 * display labels.
 */
package com.samsung.android.sdk.samsunglink;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

/** Values stored in the network_mode column. */
public enum SlinkNetworkMode {

    OFF, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_LTE, UNKNOWN, BLUETOOTH;

    private static final String TAG = SlinkNetworkMode.class.getSimpleName();
    
    public static SlinkNetworkMode getNetworkMode(Cursor networkCursor) {
        final String networkModeStr = networkCursor.getString(networkCursor.getColumnIndexOrThrow("network_mode"));
        // A null or empty column value gives OFF rather than UNKNOWN.
        SlinkNetworkMode networkMode = OFF;
        if( TextUtils.isEmpty(networkModeStr) == false ) {
            try {
                networkMode = SlinkNetworkMode.valueOf(networkModeStr);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unrecognized value for network mode: " + networkModeStr, e);
                // valueOf is case-sensitive, so "wifi" or "5G" both land here as UNKNOWN.
                networkMode = UNKNOWN;
            }
        }
        
        return networkMode;
    }
    
    @Override
    public String toString() {
        final String name;
        switch (this) {
            case MOBILE_2G:
                name = "2G";
                break;
            case MOBILE_3G:
                name = "3G";
                break;
            case MOBILE_LTE:
                name = "4G";
                break;
            default:
                // Only the three mobile modes get short labels; MOBILE_LTE prints "4G", WIFI
                // prints "WIFI".
                name = super.toString();
                break;
        }
        return name;
    }
    
    public void toContentValues(ContentValues values) {
        // name() is stored, not toString(), so getNetworkMode's valueOf reads it back; storing
        // "4G" would come back as UNKNOWN.
        values.put("network_mode", name());
    }
    
}
