/*
 * Empty parcelable for the host manager's clock interface. Since writeToParcel writes no bytes, a
 * list of these adds nothing to the parcel beyond what the list itself writes.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One clock face of the wearable; updateClocks sends the list back to the host manager. No caller
 * reads any of its fields, so it carries none through the parcel.
 */
public class ClocksSetup implements Parcelable {

    /**
     * Reads nothing from the parcel, matching writeToParcel, so the read position for the next
     * value is unchanged.
     */
    public static final Creator<ClocksSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new ClocksSetup();
        }

        public final Object[] newArray(int size) {
            return new ClocksSetup[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
