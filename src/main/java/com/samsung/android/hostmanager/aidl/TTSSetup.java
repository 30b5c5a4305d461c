package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One text-to-speech engine and language choice of the wearable. Wire layout: engineName,
 * language, selected, written and read in this one order. Booleans travel as int 1/0.
 */
public class TTSSetup implements Parcelable {

    private String engineName;
    private String language;
    private boolean selected;

    public static final Creator<TTSSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new TTSSetup(parcel);
        }

        public final Object[] newArray(int size) {
            return new TTSSetup[size];
        }
    };

    protected TTSSetup(Parcel parcel) {
        this.engineName = parcel.readString();
        this.language = parcel.readString();
        this.selected = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.engineName);
        parcel.writeString(this.language);
        parcel.writeInt(this.selected ? 1 : 0);
    }
}
