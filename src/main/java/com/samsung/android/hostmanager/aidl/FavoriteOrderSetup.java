/*
 * Empty parcelable for favourite ordering. Both directions of the parcel are no-ops, so a typed
 * list of these keeps its length across the binder but carries no contents.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The place of one favourite in the wearable's favourite order. No caller reads any of its fields, so
 * it carries none through the parcel.
 */
public class FavoriteOrderSetup implements Parcelable {

    public static final Creator<FavoriteOrderSetup> CREATOR = new Creator() {
        // Consumes nothing from the parcel, the mirror of the empty writeToParcel, so later reads
        // from the same parcel stay aligned.
        public final Object createFromParcel(Parcel parcel) {
            return new FavoriteOrderSetup();
        }

        public final Object[] newArray(int size) {
            // The returned array has size slots, all null until the caller fills them.
            return new FavoriteOrderSetup[size];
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
