/*
 * Empty Parcelable: writeToParcel writes nothing and CREATOR returns a new instance without
 * reading, so both sides agree on an empty form.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One font offered for the wearable. No caller reads any of its fields, so it carries none through the
 * parcel.
 */
public class FontsSetup implements Parcelable {

    public static final Creator<FontsSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new FontsSetup();
        }

        public final Object[] newArray(int size) {
            // Gives an array of nulls for the framework to fill as it reads elements.
            return new FontsSetup[size];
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
