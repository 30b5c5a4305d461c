/*
 * Parcelable with no fields. getDeviceInfo, getLocalDevice and getDeviceList hand back empty
 * instances, since neither writing nor reading the parcel moves any data.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device the host manager knows, as getDeviceInfo, getLocalDevice and getDeviceList return it.
 * No caller reads any of its fields, so it carries none through the parcel.
 */
public class DeviceInfo implements Parcelable {

    public static final Creator<DeviceInfo> CREATOR = new Creator() {
        // Ignores the parcel entirely and returns a new instance, matching writeToParcel, which
        // writes no bytes.
        public final Object createFromParcel(Parcel parcel) {
            return new DeviceInfo();
        }

        public final Object[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // The object writes no file descriptors, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
