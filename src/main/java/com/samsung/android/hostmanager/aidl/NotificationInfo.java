/*
 * Parcelable with no fields whose parcel form is empty both ways, so reading one consumes nothing
 * and the parcel's next value follows at once.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One notification the host manager forwarded to the wearable. No caller reads any of its fields, so
 * it carries none through the parcel.
 */
public class NotificationInfo implements Parcelable {

    public static final Creator<NotificationInfo> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            // Returns a new object and takes no state from the sender, so identity is not kept
            // across the parcel.
            return new NotificationInfo();
        }

        public final Object[] newArray(int size) {
            return new NotificationInfo[size];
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
