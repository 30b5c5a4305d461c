/*
 * Stateless parcelable for a connected device. Serializing it writes nothing and deserializing it
 * reads nothing, so every instance that crosses the binder is identical.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device the host manager's connection manager reports as connected. No caller reads any of its
 * fields, so it carries none through the parcel.
 */
public class ConnectionManagerDeviceInfo implements Parcelable {

    public static final Creator<ConnectionManagerDeviceInfo> CREATOR = new Creator() {
        // A new empty instance is created without reading from the parcel. This matches the empty
        // writeToParcel, so values written after it still line up.
        public final Object createFromParcel(Parcel parcel) {
            return new ConnectionManagerDeviceInfo();
        }

        public final Object[] newArray(int size) {
            // Each of the size slots starts out null.
            return new ConnectionManagerDeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
