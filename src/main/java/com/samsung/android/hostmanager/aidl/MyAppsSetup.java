/*
 * Stateless Parcelable: nothing is written and nothing is read, so every unparceled instance is a
 * new empty object no matter what was sent.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app installed on the wearable and whether it is shown. No caller reads any of its fields, so it
 * carries none through the parcel.
 */
public class MyAppsSetup implements Parcelable {

    public static final Creator<MyAppsSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            // Adding fields would need a matching read here and a write in writeToParcel, in the
            // same order.
            return new MyAppsSetup();
        }

        public final Object[] newArray(int size) {
            return new MyAppsSetup[size];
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
