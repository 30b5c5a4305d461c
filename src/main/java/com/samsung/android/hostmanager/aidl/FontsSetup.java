package com.samsung.android.hostmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One font offered for the wearable. Wire layout: fontName, packageName, selected, written and
 * read in this one order. Booleans travel as int 1/0.
 */
public class FontsSetup implements Parcelable {

    private String fontName;
    private String packageName;
    private boolean selected;

    public static final Creator<FontsSetup> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new FontsSetup(parcel);
        }

        public final Object[] newArray(int size) {
            return new FontsSetup[size];
        }
    };

    protected FontsSetup(Parcel parcel) {
        this.fontName = parcel.readString();
        this.packageName = parcel.readString();
        this.selected = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.fontName);
        parcel.writeString(this.packageName);
        parcel.writeInt(this.selected ? 1 : 0);
    }
}
