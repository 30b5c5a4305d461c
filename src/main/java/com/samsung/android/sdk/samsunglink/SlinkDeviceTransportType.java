package com.samsung.android.sdk.samsunglink;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

/**
 * Stored by name in the "transport_type" column; renaming or removing a constant turns rows
 * already written into UNKNOWN.
 */
public enum SlinkDeviceTransportType {
    /**
     * the device is local to this Client device
     */
    LOCAL,

    /**
     * the device has Samsung Link services installed, but is not part
     * of a sync set yet
     */
    SLINK,

    /**
     * the device uses web storage services that is added
     * to this device.
     */
    WEB_STORAGE,

    /**
     * the device has Samsung Link services installed, but is not part
     * of a sync set yet and it's not yet a trusted device
     */
    UNREGISTERED,

    /**
     * unknown transport type
     */
    UNKNOWN,

    /**
     * wearable device
     */
    WEARABLE;

    private static final String TAG = SlinkDeviceTransportType.class.getSimpleName();

    /**
     * Returns a DeviceTransportType from the given cursor. If data in the cursor has an unrecognized
     * transport type, getDeviceTransportType returns UNKNOWN.<br>
     * Use this method to get the transport type in your Cursor loop.
     *
     * @param cursor cursor to read from
     * @return a DeviceTransportType
     */
    public static SlinkDeviceTransportType getDeviceTransportType(Cursor cursor) {
        // Unlike the physical type reader, a cursor that is not on a row is not caught here, and a
        // missing column throws.
        String deviceTransportTypeString = cursor.getString(cursor.getColumnIndexOrThrow("transport_type"));
        SlinkDeviceTransportType deviceTransportType;
        if (deviceTransportTypeString == null) {
            return UNKNOWN;
        }
        try {
            // An unrecognized or differently cased string falls back to UNKNOWN instead of failing
            // the cursor loop.
            deviceTransportType = SlinkDeviceTransportType.valueOf(deviceTransportTypeString);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unrecognized value for deviceTransportType: " + deviceTransportTypeString, e);
            deviceTransportType = UNKNOWN;
        }
        return deviceTransportType;
    }

    /**
     * Put this {@code SlinkDeviceTransportType}'s values into the given {@code ContentValues} object.
     *
     * @param out values to write to
     */
    public final void toContentValues(ContentValues out) {
        out.put("transport_type", name());
    }
}
