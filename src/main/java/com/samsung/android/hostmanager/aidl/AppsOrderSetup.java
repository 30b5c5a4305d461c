/*
 * Parcelable with no state. Writing adds nothing to the parcel and reading takes nothing from it,
 * so both sides of the binder stay in step.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The place of one app in the wearable's app order. No caller reads any of its fields, so it carries
 * none through the parcel.
 */
public class AppsOrderSetup implements Parcelable {

    /**
     * Because the Creator is raw, createFromParcel returns Object. Each call gives a new empty
     * instance, whatever the parcel holds.
     */
    public static final Creator<AppsOrderSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new AppsOrderSetup();
        }

        // Returns an array of size null slots for the caller to fill.
        public final Object[] newArray(int size) {
            return new AppsOrderSetup[size];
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
