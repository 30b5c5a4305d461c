/*
 * Parcelable carrying no data: writeToParcel is empty and createFromParcel ignores its parcel, so
 * the two stay symmetric.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One text-to-speech engine and language choice of the wearable. No caller reads any of its fields, so
 * it carries none through the parcel.
 */
public class TTSSetup implements Parcelable {

    public static final Creator<TTSSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new TTSSetup();
        }

        public final Object[] newArray(int size) {
            return new TTSSetup[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written, so no special-content flag applies.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
