package com.samsung.android.sdk.samsunglink;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

/**
 * Stored by constant name in the "physical_type" column, so renaming a constant makes rows already
 * written read back as UNKNOWN.
 */
public enum SlinkDevicePhysicalType {
    /**
     * a phone device with an android OS
     */
    DEVICE_PHONE,

    /**
     * a tablet with an android OS
     */
    DEVICE_TAB,

    /**
     * a windows PC
     */
    PC,

    /**
     * bluray client
     */
    BLURAY,

    /**
     * camera client
     */
    CAMERA,

    /**
     * a special kind of PC
     */
    SPC,

    /**
     * TV client
     */
    TV,

    /**
     * a phone device with an Windows OS
     */
    DEVICE_PHONE_WINDOWS,

    /**
     * do not know the device type right now
     */
    UNKNOWN,

    /**
     * wearable device
     */
    WEARABLE_DEVICE;

    private static final String TAG = SlinkDevicePhysicalType.class.getSimpleName();

    /**
     * Returns a SlinkDevicePhysicalType from the given cursor. If data in the cursor has an unrecognized
     * physical type, getDevicePhysicalType returns UNKNOWN.<br>
     * Use this method to get the physical type in your Cursor loop.
     *
     * @param cursor cursor to read from
     * @return a {@link com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType}
     */
    public static SlinkDevicePhysicalType getDevicePhysicalType(Cursor cursor) {
        // A missing column throws IllegalArgumentException, which is not caught here.
        int devicePhysicalTypeIndex = cursor.getColumnIndexOrThrow("physical_type");
        SlinkDevicePhysicalType devicePhysicalType;
        try {
            // A cursor that is not on a row throws CursorIndexOutOfBoundsException, which also
            // maps to UNKNOWN.
            String devicePhysicalTypeString = cursor.getString(devicePhysicalTypeIndex);
            try {
                // valueOf is case-sensitive: "TV" gives TV, but "tv" gives UNKNOWN.
                devicePhysicalType = SlinkDevicePhysicalType.valueOf(devicePhysicalTypeString);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unrecognized value for devicePhysicalType: " + devicePhysicalTypeString, e);
                devicePhysicalType = UNKNOWN;
            } catch (NullPointerException e) {
                Log.w(TAG, "Unrecognized value for devicePhysicalType: " + devicePhysicalTypeString, e);
                devicePhysicalType = UNKNOWN;
            }
        } catch (CursorIndexOutOfBoundsException e) {
            Log.w(TAG, "Column index: " + devicePhysicalTypeIndex, e);
            devicePhysicalType = UNKNOWN;
        }
        return devicePhysicalType;
    }

    /**
     * Put this {@code SlinkDevicePhysicalType}'s values into the given {@code ContentValues} object.
     *
     * @param out values to write to
     */
    public final void toContentValues(ContentValues out) {
        // Writes name(), the exact form getDevicePhysicalType parses back.
        out.put("physical_type", name());
    }
}
